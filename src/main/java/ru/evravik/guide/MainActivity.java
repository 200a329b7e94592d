/*
 * Builds a single-activity tourist guide UI in code: a top bar with back and locate buttons, a
 * content frame with a floating banner, and a five-tab bottom bar. Each tab keeps one cached root
 * Screen, and a stack of Screens holds the current tab's history. showTop swaps the top screen's
 * view into the content frame, then updates the title and back button. The activity registers
 * itself with Geo in onCreate and unregisters in onDestroy; each location fix goes to the visible
 * screen and the map, then is checked against sights to raise a one-time "nearby" banner. Other
 * helpers start external intents for links, dialing, navigation and sharing, and open a
 * full-screen photo viewer.
 */
package ru.evravik.guide;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Контейнер вкладок, нижняя навигация, баннер, диалоги. */
public class MainActivity extends AppCompatActivity implements Geo.Listener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to results
     * carrying this code.
     */
    private static final int REQ_LOC = 77;
    /**
     * Used by showBanner for its auto-hide timer; removeCallbacksAndMessages(null) there clears
     * every task on this handler, so anything else posted here would be cancelled too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView titleView, backBtn, locBtn;
    private FrameLayout content;
    private LinearLayout banner;
    private final List<TextView> tabViews = new ArrayList<>();
    /**
     * Indexed by tab position 0..4, matching the rows of the tab definitions in onCreate; roots
     * are created on first open and then reused, so a tab keeps its state across switches.
     */
    private final Screen[] tabRoots = new Screen[5];
    /**
     * After openTab the bottom entry is always the tab root and the last entry is the visible
     * screen; showTop reads the last entry and assumes the list is not empty.
     */
    private final List<Screen> stack = new ArrayList<>();
    private int currentTab = 0;
    /**
     * Ids of sights already announced; nothing in this class clears it, so each sight raises the
     * nearby banner at most once per activity instance.
     */
    private final Set<String> alerted = new HashSet<>();
    /**
     * Assigned only when the map tab root is created, so it stays null until tab 1 is first
     * opened; callers outside showOnMap and showRouteOnMap check for null.
     */
    MapScreen mapScreen;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Img.init(this);
        LinearLayout root = Ui.vbox(this); root.setBackgroundColor(Ui.CREAM);

        // верхняя панель
        LinearLayout bar = Ui.hbox(this); bar.setBackgroundColor(Ui.BRICK);
        bar.setPadding(Ui.dp(6), 0, Ui.dp(6), 0);
        backBtn = barButton("‹", 28); backBtn.setOnClickListener(v -> back());
        titleView = Ui.h(this, "Зарайск — гид туриста", 19); titleView.setTextColor(Ui.WHITE);
        titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
        locBtn = barButton("📍", 20); locBtn.setOnClickListener(v -> onLocateTapped());
        // The title gets weight 1 with zero width, so it takes the space left between the two
        // fixed 44dp buttons and ellipsizes long titles.
        bar.addView(backBtn, Ui.lp(Ui.dp(44), Ui.dp(44))); bar.addView(titleView, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(locBtn, Ui.lp(Ui.dp(44), Ui.dp(44)));
        root.addView(bar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(54)));

        // контент + плавающий баннер
        FrameLayout cw = new FrameLayout(this);
        content = new FrameLayout(this);
        cw.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden and becomes visible only through showBanner; gravity BOTTOM makes it float
        // over the lower edge of the content.
        banner = Ui.hbox(this); banner.setBackground(Ui.shape(Ui.INK, 16, 0, 0));
        banner.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(10), Ui.dp(10)); banner.setVisibility(View.GONE);
        FrameLayout.LayoutParams lpb = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lpb.setMargins(Ui.dp(10), 0, Ui.dp(10), Ui.dp(10));
        cw.addView(banner, lpb);
        // Weight 1 with zero height lets the content area fill whatever the top bar and bottom
        // tabs leave.
        root.addView(cw, Ui.lpw(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // нижняя навигация
        LinearLayout tabs = Ui.hbox(this); tabs.setBackgroundColor(Ui.WHITE);
        String[][] def = {{"🧭", "Обзор"}, {"🗺️", "Карта"}, {"🥾", "Маршрут"}, {"⭐", "Мои места"}, {"☰", "Ещё"}};
        // The loop bound 5 must stay equal to the rows in def and the size of tabRoots, or openTab
        // and createRoot go out of range.
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            TextView t = Ui.tv(this, def[i][0] + "\n" + def[i][1], 11.5f, Ui.MUTED, Typeface.BOLD);
            t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
            t.setOnClickListener(v -> openTab(idx));
            tabs.addView(t, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); tabViews.add(t);
        }
        View div = new View(this); div.setBackgroundColor(Ui.LINE);
        root.addView(div, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(tabs, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        Updater.autoCheck(this);
        // The listener is added before Geo.start so the first fix already reaches onLocation;
        // openTab(0) runs last because it needs content, titleView and backBtn in place.
        Geo.add(this);
        if (Geo.hasPermission(this)) Geo.start(this);
        openTab(0);
    }

    private TextView barButton(String t, float sp) { TextView v = Ui.tv(this, t, sp, Ui.WHITE, Typeface.BOLD); v.setGravity(Gravity.CENTER); return v; }

    // ------- навигация -------
    void openTab(int i) {
        currentTab = i;
        for (int k = 0; k < tabViews.size(); k++) tabViews.get(k).setTextColor(k == i ? Ui.BRICK : Ui.MUTED);
        // Only the visible screen gets onHide; screens below it were already hidden when something
        // was pushed over them.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).onHide();
        stack.clear();
        if (tabRoots[i] == null) tabRoots[i] = createRoot(i);
        stack.add(tabRoots[i]);
        showTop();
    }
    /**
     * Maps tab index to its root screen; index 0 and any unknown index fall through to the home
     * screen.
     */
    private Screen createRoot(int i) {
        switch (i) {
            case 1: mapScreen = new MapScreen(this); return mapScreen;
            case 2: return new PlanScreen(this);
            case 3: return new MineScreen(this);
            case 4: return new MoreScreen(this, "");
            default: return new HomeScreen(this);
        }
    }
    void push(Screen s) {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).onHide();
        stack.add(s); showTop();
    }
    /**
     * Pops one screen when deeper than the root; at the root of a non-home tab it switches to tab
     * 0; at the home root it does nothing, which onBackPressed relies on to leave the activity.
     */
    void back() {
        if (stack.size() > 1) {
            stack.get(stack.size() - 1).onHide();
            stack.remove(stack.size() - 1); showTop();
        } else if (currentTab != 0) {
            openTab(0);
        }
    }
    private void showTop() {
        Screen s = stack.get(stack.size() - 1);
        content.removeAllViews();
        View v = s.getView();
        // A view may have only one parent, so a cached view still attached elsewhere is detached
        // before being added here.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        content.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView.setText(s.title());
        backBtn.setVisibility(s.root() ? View.INVISIBLE : View.VISIBLE);
        s.onShow();
        // Any banner is hidden on every screen change, but its pending timer stays posted.
        banner.setVisibility(View.GONE);
    }
    void setTitle(Screen s) {
        // Only the visible screen may change the bar title, so a background screen finishing late
        // cannot overwrite it.
        if (!stack.isEmpty() && stack.get(stack.size() - 1) == s) titleView.setText(s.title());
    }
    void openSight(String id) { Data.Sight s = Data.byId.get(id); if (s != null) push(new SightScreen(this, s)); }
    void openPerson(String id) { Data.Person p = Data.personById.get(id); if (p != null) push(new PersonScreen(this, p)); }
    /**
     * openTab(1) creates the map root if needed, so mapScreen is non-null by the time focus or
     * showRoute runs.
     */
    void showOnMap(String id) { openTab(1); mapScreen.focus(id); }
    void showRouteOnMap(List<String> ids) { openTab(1); mapScreen.showRoute(ids); }

    /**
     * Back leaves the activity only when the stack holds one screen and the home tab is selected;
     * otherwise it navigates inside the app.
     */
    @Override public void onBackPressed() { if (stack.size() > 1 || currentTab != 0) back(); else super.onBackPressed(); }

    // ------- геолокация -------
    void requestLocation() {
        if (Geo.hasPermission(this)) Geo.start(this);
        else ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
    }
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        super.onRequestPermissionsResult(code, p, res);
        if (code == REQ_LOC) {
            // Permission is checked again rather than trusting res, so a grant of either fine or
            // coarse location counts as Geo.hasPermission defines it.
            if (Geo.hasPermission(this)) Geo.start(this);
            else Geo.notifyState("Доступ к местоположению запрещён. Разрешите его в настройках приложения.");
        }
    }
    /**
     * The map tab opens even while a permission request is pending; on another tab the tap
     * switches to the map, and on the map tab it centers on the user.
     */
    private void onLocateTapped() {
        if (!Geo.hasPermission(this)) requestLocation();
        else if (!Geo.running()) Geo.start(this);
        if (currentTab != 1) openTab(1); else if (mapScreen != null) mapScreen.centerOnMe();
    }

    // ------- Geo.Listener -------
    @Override public void onLocation(Location l) {
        locBtn.setTextColor(Ui.WHITE); locBtn.setBackground(Ui.shape(Ui.BLUE, 22, 0, 0));
        if (!stack.isEmpty()) stack.get(stack.size() - 1).onLocation();
        // The map is notified separately only when it is not on top, since the line above already
        // reached it in that case.
        if (mapScreen != null && (stack.isEmpty() || stack.get(stack.size() - 1) != mapScreen)) mapScreen.onLocation();
        checkProximity();
    }
    @Override public void onState(String state) { if (mapScreen != null) mapScreen.onGeoState(state); }

    /** Подсказка «рядом с тобой» — по точкам, у которых есть координаты. */
    private void checkProximity() {
        // Skipped when alerts are off in Store or no fix exists yet.
        if (!Store.alerts() || Geo.me == null) return;
        // The starting value 1e12 is far above any real distance, so the first sight with
        // coordinates always becomes the candidate.
        Data.Sight near = null; double best = 1e12;
        for (Data.Sight s : Data.sights) {
            if (s.ll == null) continue;
            double d = Geo.distMe(s.ll);
            if (d < best) { best = d; near = s; }
        }
        // Only the single nearest sight is considered: with sights at 45 and 80, the one at 45 is
        // below 60 and is announced unless its id is already in alerted.
        if (near != null && best < 60 && !alerted.contains(near.id)) {
            alerted.add(near.id); final Data.Sight target = near;
            showBanner("📍 Вы рядом: " + near.title, "Открыть", () -> openSight(target.id));
        }
    }

    void showBanner(String text, String actionText, Runnable action) {
        // The banner's children are rebuilt on each call, so a new message replaces the previous
        // one rather than stacking.
        banner.removeAllViews();
        TextView t = Ui.tv(this, text, 14.5f, Ui.WHITE, Typeface.NORMAL);
        banner.addView(t, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView btn = Ui.btnGold(this, actionText);
        btn.setOnClickListener(v -> { banner.setVisibility(View.GONE); action.run(); });
        banner.addView(btn, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView close = Ui.tv(this, "×", 24, 0xFFBBBBBB, Typeface.NORMAL); close.setPadding(Ui.dp(12), 0, Ui.dp(6), 0);
        close.setOnClickListener(v -> banner.setVisibility(View.GONE));
        banner.addView(close);
        banner.setVisibility(View.VISIBLE);
        // The previous timer is cancelled first, so a banner shown shortly after another still
        // stays up the full 12000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> banner.setVisibility(View.GONE), 12000);
    }

    // ------- инструменты -------
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    void openUrl(String u) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
        catch (ActivityNotFoundException e) { toast("Не нашлось приложения для этой ссылки."); }
    }
    void dial(String number) {
        // Every character except plus and digits is stripped, e.g. "+7 (000) 12-34" becomes
        // "tel:+70001234".
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replaceAll("[^+\\d]", "")))); }
        catch (ActivityNotFoundException e) { toast("Не удалось открыть набор номера."); }
    }
    /** Навигация через системный geo:-интент. */
    void route(double[] ll, String name) {
        // The coordinates appear twice: as the geo point and again in q with the encoded name as
        // the label.
        Uri g = Uri.parse("geo:" + ll[0] + "," + ll[1] + "?q=" + ll[0] + "," + ll[1] + "(" + Uri.encode(name) + ")");
        try { startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, g), "Открыть в навигаторе")); }
        catch (ActivityNotFoundException e) { openUrl("https://yandex.ru/maps/?rtext=~" + ll[0] + "," + ll[1] + "&rtt=pd"); }
    }
    void routeYandex(List<double[]> pts, String mode) {
        StringBuilder sb = new StringBuilder("https://yandex.ru/maps/?rtext=");
        // At most the first 10 points are used, joined by '~', e.g. two points give
        // "rtext=lat1,lon1~lat2,lon2".
        for (int i = 0; i < pts.size() && i < 10; i++) {
            if (i > 0) sb.append('~');
            sb.append(pts.get(i)[0]).append(',').append(pts.get(i)[1]);
        }
        // "car" selects "auto", and any other mode selects "pd"; mode must not be null because
        // equals is called on it.
        sb.append("&rtt=").append(mode.equals("car") ? "auto" : "pd");
        openUrl(sb.toString());
    }
    void share(String text) {
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Поделиться"));
    }

    /** Фото на весь экран, листание свайпом, подпись + автор под каждой фотографией. */
    void showPhotos(List<String> keys, List<String> captions, int startAt) {
        Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout fr = new FrameLayout(this); fr.setBackgroundColor(0xFF000000);

        ViewPager2 pager = new ViewPager2(this);
        pager.setAdapter(new PhotoPagerAdapter(keys, false, null));
        // This first call can run before the adapter has items attached; the post after dlg.show
        // repeats it.
        pager.setCurrentItem(startAt, false);
        fr.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView cap = Ui.tv(this, "", 14, Ui.WHITE, Typeface.NORMAL);
        cap.setBackgroundColor(0xAA000000);
        cap.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(14));
        fr.addView(cap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        TextView close = Ui.tv(this, "×", 30, Ui.WHITE, Typeface.NORMAL); close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.shape(0x66000000, 22, 0, 0)); close.setOnClickListener(v -> dlg.dismiss());
        FrameLayout.LayoutParams lpc = new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44), Gravity.TOP | Gravity.END);
        lpc.setMargins(0, Ui.dp(30), Ui.dp(12), 0);
        fr.addView(close, lpc);

        ViewPager2.OnPageChangeCallback onPage = new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int pos) {
                // Captions may be null or shorter than keys, and a null entry prints as empty;
                // keys must have an entry at every page position.
                String c = (captions != null && pos < captions.size()) ? captions.get(pos) : "";
                String[] cr = Data.credits.get(keys.get(pos));
                // The page counter is one-based, e.g. position 2 of five photos ends with "(3/5)";
                // the credit line appears only when Data.credits has the key.
                cap.setText((c == null ? "" : c) + (cr != null ? "\nФото: " + cr[0] + " · " + cr[1] : "")
                        + "  (" + (pos + 1) + "/" + keys.size() + ")");
            }
        };
        pager.registerOnPageChangeCallback(onPage);

        dlg.setContentView(fr);
        Window w = dlg.getWindow();
        if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dlg.show();
        // The start page is set again once the dialog is shown and the pager is attached.
        pager.post(() -> pager.setCurrentItem(startAt, false));
        // подпись к стартовой фотографии
        onPage.onPageSelected(startAt);
    }

    @Override protected void onResume() { super.onResume(); if (mapScreen != null) mapScreen.onActivityResume();
        // Location updates are restarted on resume if permission exists and Geo is not already
        // running.
        if (Geo.hasPermission(this) && !Geo.running()) Geo.start(this); }
    @Override protected void onPause() { super.onPause(); if (mapScreen != null) mapScreen.onActivityPause(); }
    /**
     * The listener is removed before Geo.stop, then the map releases its resources.
     */
    @Override protected void onDestroy() { super.onDestroy(); Geo.remove(this); Geo.stop(); if (mapScreen != null) mapScreen.onActivityDestroy(); }
}
