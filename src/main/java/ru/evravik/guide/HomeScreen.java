/*
 * Builds the guide's home screen: a search field, a row of category chips, a result counter with a
 * nearest-first toggle, and a RecyclerView of sights. Each input (typing, a chip tap, the sort
 * toggle, showing the screen, a location update) leads to refresh(). refresh() runs filtered()
 * over Data.sights, adds header items when no query or category is active, and hands the mixed
 * list to the inner Adapter. query, cat and sortNear are the shared filter state. build() must run
 * before refresh() because it creates adapter and count, which is why onShow and onLocation check
 * adapter first.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Главный экран: поиск, фильтры, карточка "ближайшее место", счётчик. */
class HomeScreen extends Screen {

    /**
     * Raw search text as typed; it is trimmed and lower-cased only when filtering.
     */
    private String query = "";
    /**
     * Selected chip key; "all", "fav" and "rain" are handled specially in filtered(), and any
     * other key is compared with Sight.cat.
     */
    private String cat = "all";
    private boolean sortNear = false;
    private Adapter adapter;
    private TextView count, sortChip;
    /**
     * catChips and catKeys are parallel lists filled in the same loop, so catChips.get(i) is the
     * chip for catKeys.get(i) in updateChips().
     */
    private final List<TextView> catChips = new ArrayList<>();
    private final List<String> catKeys = new ArrayList<>();
    /**
     * Time of the last refresh from any cause, in milliseconds; onLocation uses it to throttle
     * rebuilds.
     */
    private long lastRefresh = 0;

    HomeScreen(MainActivity a) { super(a); }

    String title() { return "Зарайск — гид туриста"; }
    boolean root() { return true; }

    /**
     * Creates the view tree, storing adapter, count and sortChip in fields, and ends with a first
     * refresh() so the list is filled before the view is returned.
     */
    View build() {
        Context ctx = act;
        LinearLayout root = Ui.vbox(ctx);
        root.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), 0);

        // поиск
        EditText search = new EditText(ctx);
        search.setHint("🔎  Поиск: собор, музей, парк…");
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setTextSize(16);
        search.setBackground(Ui.shape(Ui.WHITE, 14, Ui.LINE, 1.5f));
        search.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(14), Ui.dp(11));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Each keystroke stores the text and rebuilds the list at once.
            public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); refresh(); }
            public void afterTextChanged(Editable s) {}
        });
        root.addView(search, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // чипы категорий
        LinearLayout chips = Ui.hbox(ctx);
        // Each pair is {key, label}; the chip whose key equals the current cat starts highlighted.
        String[][] cs = {{"all", "Все"}, {"kremlin", "🏰 Кремль"}, {"temple", "⛪ Храмы"}, {"museum", "🏛\uFE0F Музеи"}, {"memorial", "🕯\uFE0F Память"}, {"city", "🌳 Город и природа"}, {"rain", "🌧\uFE0F Если дождь"}, {"fav", "⭐ Избранное"}};
        for (String[] it : cs) {
            TextView chip = Ui.chip(ctx, it[1], it[0].equals(cat));
            // Copied to a final local so that each click lambda captures its own key.
            final String key = it[0];
            chip.setOnClickListener(v -> { cat = key; updateChips(); refresh(); });
            LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, Ui.dp(8), 0);
            chips.addView(chip, lp);
            catChips.add(chip); catKeys.add(key);
        }
        LinearLayout.LayoutParams hp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.setMargins(0, Ui.dp(10), 0, Ui.dp(6));
        root.addView(Ui.hscroll(ctx, chips), hp);

        // строка: счётчик + сортировка
        LinearLayout row = Ui.hbox(ctx);
        count = Ui.tv(ctx, "", 13, Ui.MUTED, Typeface.NORMAL);
        row.addView(count, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sortChip = Ui.chip(ctx, "📍 Сначала ближайшие", false);
        sortChip.setOnClickListener(v -> {
            sortNear = !sortNear;
            // Turning sorting on without a known position requests location; until Geo.me is set,
            // filtered() keeps priority order, and onLocation re-sorts later.
            if (sortNear && Geo.me == null) { act.requestLocation(); act.toast("Включите определение местоположения — места выстроятся по расстоянию."); }
            Ui.setChip(sortChip, sortNear); refresh();
        });
        row.addView(sortChip);
        LinearLayout.LayoutParams rp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, 0, 0, Ui.dp(6));
        root.addView(row, rp);

        // список
        RecyclerView rv = new RecyclerView(ctx);
        rv.setLayoutManager(new LinearLayoutManager(ctx));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        rv.setClipToPadding(false);
        rv.setPadding(0, 0, 0, Ui.dp(14));
        // Zero height with weight 1 lets the list fill the space left below the search field,
        // chips and counter row.
        root.addView(rv, Ui.lpw(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        refresh();
        return root;
    }

    /**
     * Highlights only the chip whose key equals cat and clears the others.
     */
    private void updateChips() {
        for (int i = 0; i < catChips.size(); i++) Ui.setChip(catChips.get(i), catKeys.get(i).equals(cat));
    }

    void onShow() { if (adapter != null) refresh(); }
    /**
     * A rebuild happens only when more than 4000 ms have passed since the last refresh of any
     * cause; for example, an update arriving 2500 ms after a keystroke is ignored.
     */
    void onLocation() { if (System.currentTimeMillis() - lastRefresh > 4000 && adapter != null) refresh(); }

    /**
     * Keeps the sights that pass the category test and the text test, then sorts them by distance
     * or by priority.
     */
    private List<Data.Sight> filtered() {
        String q = query.trim().toLowerCase();
        List<Data.Sight> out = new ArrayList<>();
        for (Data.Sight s : Data.sights) {
            // "fav" keeps only sights that Store reports as favourites.
            if (cat.equals("fav") && !Store.isFav(s.id)) continue;
            // "rain" keeps only museums and temples.
            if (cat.equals("rain") && !(s.cat.equals("museum") || s.cat.equals("temple"))) continue;
            // A real category skips sights of other categories; a sight whose cat is not a key of
            // Data.CATS passes this test under every chip.
            if (Data.CATS.containsKey(s.cat) && !cat.equals("all") && !cat.equals("fav") && !cat.equals("rain") && !s.cat.equals(cat)) continue;
            if (!q.isEmpty()) {
                // Case-insensitive substring search over the title, tag, text and facts joined by
                // spaces; for example, " Музей " becomes "музей" and matches any sight whose
                // joined text contains it.
                String hay = (s.title + " " + s.tag + " " + s.text + " " + android.text.TextUtils.join(" ", s.facts)).toLowerCase();
                if (!hay.contains(q)) continue;
            }
            out.add(s);
        }
        // Distance order needs both the toggle and a known position; otherwise priority order is
        // used.
        if (sortNear && Geo.me != null) {
            Collections.sort(out, new Comparator<Data.Sight>() { public int compare(Data.Sight a, Data.Sight b) {
                double da = Geo.distMe(a.ll); double db = Geo.distMe(b.ll);
                // A negative distance means unknown, and mapping it to 1e9 puts such sights after
                // all measured ones.
                da = da < 0 ? 1e9 : da; db = db < 0 ? 1e9 : db;
                return Double.compare(da, db);
            }});
        } else {
            // Descending Planner.prio: a sight with prio 5 comes before one with prio 3.
            Collections.sort(out, new Comparator<Data.Sight>() { public int compare(Data.Sight a, Data.Sight b) { return Planner.prio(b) - Planner.prio(a); }});
        }
        return out;
    }

    /**
     * Replaces the adapter's whole item list and updates the counter; the items mix Sight objects,
     * the marker strings HERO, TIP and EMPTY, and a NearItem, which Adapter maps to view types.
     */
    void refresh() {
        lastRefresh = System.currentTimeMillis();
        List<Data.Sight> list = filtered();
        List<Object> items = new ArrayList<>();
        // Header cards appear only with an empty query and the "all" category, so any filter puts
        // results at the top.
        boolean plain = query.trim().isEmpty() && cat.equals("all");
        if (plain) {
            items.add("HERO");
            items.add("TIP");
            if (Geo.me != null) {
                Data.Sight best = null; double bd = 1e12;
                // Searches all sights, not the filtered list, and skips negative (unknown)
                // distances; the start value 1e12 is larger than any real distance.
                for (Data.Sight s : Data.sights) { double d = Geo.distMe(s.ll); if (d >= 0 && d < bd) { bd = d; best = s; } }
                if (best != null) items.add(new NearItem(best));
            }
        }
        items.addAll(list);
        // The EMPTY marker shows a message row instead of a blank list.
        if (list.isEmpty()) items.add("EMPTY");
        adapter.items = items;
        adapter.notifyDataSetChanged();
        // Counts only matching sights, not header items.
        count.setText("Найдено: " + list.size());
    }

    // ---- шапка, советы, «ближайшее» ----
    private static String timeTip() {
        // Chooses the tip by local hour: before 10, 10 to 16, 17 to 20, and 21 or later; for
        // example, 16:59 gives the museum tip and 17:00 the evening tip.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 10) return "🌅 Раннее утро. Музеи обычно открываются около 10:00 — пока прогуляйтесь по набережной и снаружи осмотрите кремль.";
        if (h < 17) return "☀\uFE0F Самое время для музеев и башни. Начните с музея «Зарайский кремль», затем поднимитесь на смотровую площадку водонапорной башни.";
        if (h < 21) return "🌇 Вечер. Хороший час для фото: золотой свет на стенах кремля, подсветка Троицкой церкви и водонапорной башни, закат у реки.";
        return "🌙 Поздний вечер. Музеи закрыты, но центр подсвечен: загляните к водонапорной башне, Троицкой колокольне и в парки.";
    }

    /**
     * Wrapper that gives the nearest sight its own view type, separate from an ordinary Sight row.
     */
    private static class NearItem { final Data.Sight s; NearItem(Data.Sight s) { this.s = s; } }

    /**
     * Header card: a 170 dp picture overlaid by a gradient at the bottom holding the title and a
     * subtitle with the sight count.
     */
    private View hero(Context ctx) {
        FrameLayout fl = new FrameLayout(ctx);
        ImageView iv = new ImageView(ctx); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Img.load(iv, Img.t("hero-aerial"), 440);
        fl.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(170)));
        LinearLayout shade = Ui.vbox(ctx);
        shade.setPadding(Ui.dp(16), Ui.dp(10), Ui.dp(16), Ui.dp(14));
        shade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0xCC140A05}));
        TextView h1 = Ui.h(ctx, "Зарайск", 28); h1.setTextColor(Ui.WHITE);
        TextView sub = Ui.tv(ctx, Data.sights.size() + " мест, карта с вашим положением и умный маршрут. Работает без интернета.", 13.5f, 0xFFFFF3DD, Typeface.NORMAL);
        shade.addView(h1); shade.addView(sub);
        fl.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(170), Gravity.BOTTOM));
        fl.setBackground(Ui.shape(0xFF222222, 18, 0, 0));
        // Clipping to the 18 dp rounded outline also rounds the corners of the image, which the
        // background shape alone does not clip.
        fl.setClipToOutline(true);
        fl.setOutlineProvider(new android.view.ViewOutlineProvider() { public void getOutline(View v, android.graphics.Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(18)); } });
        LinearLayout wrap = Ui.vbox(ctx);
        wrap.setPadding(0, Ui.dp(2), 0, Ui.dp(10));
        wrap.addView(fl, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(170)));
        return wrap;
    }

    private View tipCard(Context ctx) {
        TextView tip = Ui.tv(ctx, timeTip(), 14.5f, Ui.INK, Typeface.NORMAL);
        // Id 1010 lets onBindViewHolder find this text and reset the tip to the current hour
        // whenever the row is rebound.
        tip.setId(1010);
        tip.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        tip.setBackground(Ui.shape(0xFFFFF7E0, 14, 0xFFECD9A0, 1));
        LinearLayout wrap = Ui.vbox(ctx);
        wrap.setPadding(0, 0, 0, Ui.dp(10));
        wrap.addView(tip, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    private View nearCard(Context ctx) {
        LinearLayout card = Ui.hbox(ctx);
        card.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        card.setBackground(Ui.shape(Ui.WHITE, 14, Ui.LINE, 1));
        // nearCard builds only an empty layout; bindNear fills ids 1001 to 1003.
        ImageView iv = new ImageView(ctx); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setId(1001);
        card.addView(iv, Ui.lp(Ui.dp(62), Ui.dp(62)));
        LinearLayout txt = Ui.vbox(ctx); txt.setPadding(Ui.dp(12), 0, 0, 0);
        TextView lbl = Ui.tv(ctx, "Ближе всего к вам", 12.5f, Ui.MUTED, Typeface.NORMAL);
        TextView title = Ui.h(ctx, "", 16); title.setId(1002);
        TextView dist = Ui.tv(ctx, "", 13, Ui.BLUE, Typeface.BOLD); dist.setId(1003);
        txt.addView(lbl); txt.addView(title); txt.addView(dist);
        card.addView(txt, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout wrap = Ui.vbox(ctx);
        wrap.setPadding(0, 0, 0, Ui.dp(10));
        wrap.addView(card);
        return wrap;
    }

    /**
     * An empty img passes null, so Img.load clears the picture; tapping the card opens the sight.
     */
    private void bindNear(View v, final Data.Sight s) {
        Img.load((ImageView) v.findViewById(1001), s.img.isEmpty() ? null : Img.t(s.img), 200);
        ((TextView) v.findViewById(1002)).setText(s.title);
        ((TextView) v.findViewById(1003)).setText(Geo.distLabel(s.ll));
        v.setOnClickListener(vv -> act.openSight(s.id));
    }

    /** Список главного экрана: шапка, совет, ближайшее место, места или пустое состояние. */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * refresh() replaces this list as a whole before calling notifyDataSetChanged.
         */
        List<Object> items = new ArrayList<>();
        /**
         * Type codes: 0 hero, 1 tip, 2 sight, 3 nearest, 4 empty; any string other than HERO or
         * TIP counts as empty.
         */
        public int getItemViewType(int p) {
            Object o = items.get(p);
            if (o instanceof Data.Sight) return 2;
            if (o instanceof NearItem) return 3;
            String s = (String) o;
            return s.equals("HERO") ? 0 : s.equals("TIP") ? 1 : 4; // 4 = EMPTY
        }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
            Context ctx = parent.getContext();
            View v;
            if (t == 0) v = hero(ctx);
            else if (t == 1) v = tipCard(ctx);
            else if (t == 3) v = nearCard(ctx);
            else if (t == 4) { TextView tv = Ui.tv(ctx, "Ничего не найдено. Попробуйте другой запрос или фильтр.", 15, Ui.MUTED, Typeface.NORMAL); tv.setPadding(Ui.dp(8), Ui.dp(20), Ui.dp(8), Ui.dp(20)); v = tv; }
            else v = SightRow.create(ctx);
            // RecyclerView needs its own LayoutParams type for item views: full width and natural
            // height.
            v.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Anonymous subclass because ViewHolder is abstract; views are looked up by id at bind
            // time rather than kept in the holder.
            return new RecyclerView.ViewHolder(v) { };
        }
        public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {
            Object o = items.get(p);
            View v = h.itemView;
            // When SightRow runs this callback, the list is rebuilt only while the favourites
            // filter is active, so it matches the current favourites.
            if (o instanceof Data.Sight) SightRow.bind(v, (Data.Sight) o, act, new Runnable() { public void run() { if (cat.equals("fav")) refresh(); } });
            else if (o instanceof NearItem) bindNear(v, ((NearItem) o).s);
            else if (v.findViewById(1010) != null) { ((TextView) v.findViewById(1010)).setText(timeTip()); }
        }
        public int getItemCount() { return items.size(); }
    }
}
