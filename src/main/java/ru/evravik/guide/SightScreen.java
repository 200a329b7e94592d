/*
 * Builds the scrollable detail page for one sight and keeps its live parts current. build()
 * stacks, top to bottom: an optional photo pager with a page counter, a category/title/era header,
 * a distance line, the story text and facts, action buttons, linked people, up to four nearest
 * other sights and photo credits. The favorite and visited buttons and the distance line are kept
 * in fields so updateButtons() and refreshDist() can rewrite them later. onShow() calls both once
 * a view exists, and onLocation() refreshes only the distance. Toggle clicks write to Store first
 * and then relabel the buttons from Store.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sight page: photo slideshow, category, distance, story, facts, actions, people, nearby. */
class SightScreen extends Screen {
    /**
     * The sight being shown, fixed for the life of the screen and read by every section and click
     * handler.
     */
    private final Data.Sight s;
    /**
     * All three are null until build() runs. refreshDist() checks distView for null, but
     * updateButtons() assumes favBtn and visBtn already exist.
     */
    private TextView distView, favBtn, visBtn;

    SightScreen(MainActivity a, Data.Sight s) { super(a); this.s = s; }

    @Override String title() { return s.title; }

    @Override View build() {
        Context c = act;
        ScrollView sv = new ScrollView(c);
        LinearLayout col = Ui.vbox(c);
        sv.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // hero slideshow; captions are handed to the full-screen photo viewer
        List<String> keys = s.photoKeys();
        // Captions line up with keys by index, so the viewer's position i gets the caption of the
        // same photo.
        final List<String> capList = new ArrayList<>();
        for (String k : keys) capList.add(Data.caption(k, s.title));
        // With no photos the whole hero block is skipped, and the credits loop below then has
        // nothing to list.
        if (!keys.isEmpty()) {
            FrameLayout hero = new FrameLayout(c);
            ViewPager2 pager = new ViewPager2(c);
            // Tapping page i opens the full-screen viewer at index i, using the same key and
            // caption lists.
            pager.setAdapter(new PhotoPagerAdapter(keys, true,
                    i -> act.showPhotos(keys, capList, i)));
            hero.addView(pager, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The counter starts on the first page, so three photos show "1 / 3".
            TextView counter = Ui.tv(c, "1 / " + keys.size(), 12.5f, Ui.WHITE, Typeface.BOLD);
            counter.setBackground(Ui.shape(0x99000000, 12, 0, 0));
            counter.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
            cp.setMargins(0, 0, Ui.dp(12), Ui.dp(12));
            hero.addView(counter, cp);
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                // ViewPager2 reports zero-based positions, so p = 2 of three photos renders "3 /
                // 3".
                @Override public void onPageSelected(int p) { counter.setText((p + 1) + " / " + keys.size()); }
            });
            // The hero has a fixed height of 250dp, and the pager fills it through MATCH_PARENT.
            col.addView(hero, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(250)));
        }

        LinearLayout body = Ui.vbox(c);
        body.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(24));
        col.addView(body, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The tag suffix is added only when the tag is non-empty, so no stray separator appears.
        String cat = s.catEmoji() + " " + s.catName() + (s.tag.isEmpty() ? "" : " · " + s.tag);
        body.addView(Ui.tv(c, cat, 13, Ui.BRICK, Typeface.BOLD));
        body.addView(Ui.h(c, s.title, 25));
        if (!s.era.isEmpty()) body.addView(Ui.tv(c, "🕰 " + s.era, 14, Ui.MUTED, Typeface.NORMAL));

        // live distance
        distView = Ui.tv(c, "", 14, Ui.BLUE, Typeface.BOLD);
        body.addView(distView);

        TextView text = Ui.tv(c, s.text, 16, Ui.INK, Typeface.NORMAL);
        text.setLineSpacing(0, 1.2f);
        text.setPadding(0, Ui.dp(12), 0, Ui.dp(6));
        body.addView(text);

        // The facts card is added only when there is at least one fact. Each fact becomes its own
        // bulleted line.
        if (!s.facts.isEmpty()) {
            LinearLayout fbox = Ui.card(c);
            fbox.setBackground(Ui.shape(0xFFFFF7E0, 16, 0xFFECD9A0, 1));
            fbox.addView(Ui.h(c, "Интересно знать", 16));
            for (String f : s.facts) {
                TextView ft = Ui.tv(c, "•  " + f, 14.5f, Ui.INK, Typeface.NORMAL);
                ft.setPadding(0, Ui.dp(5), 0, 0);
                fbox.addView(ft);
            }
            body.addView(fbox, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 6));
        }

        // action row: on map / route
        LinearLayout row = Ui.hbox(c);
        TextView onMap = Ui.btnDark(c, "🗺 На карте");
        // The map button always passes the id, while the route button below does nothing when the
        // sight has no coordinates.
        onMap.setOnClickListener(v -> act.showOnMap(s.id));
        TextView route = Ui.btnLine(c, "🧭 Проложить путь");
        route.setOnClickListener(v -> {
            if (s.ll != null) act.route(s.ll, s.title);
        });
        // Both buttons have width 0 and weight 1, so they split the row equally around an 8dp
        // spacer. The second row repeats this layout.
        row.addView(onMap, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.space(c, 1), Ui.lp(Ui.dp(8), 1));
        row.addView(route, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 8));

        // fav / visited toggles
        LinearLayout row2 = Ui.hbox(c);
        favBtn = Ui.btnLine(c, "");
        // The toggle is persisted first, and updateButtons() then rereads Store, so the label
        // reflects the stored state.
        favBtn.setOnClickListener(v -> { Store.toggleFav(s.id); updateButtons(); });
        visBtn = Ui.btnLine(c, "");
        visBtn.setOnClickListener(v -> {
            // toggleVisited returns the new state, so the toast appears only when marking a visit,
            // not when unmarking one.
            boolean nowVisited = Store.toggleVisited(s.id);
            if (nowVisited) act.toast("Отмечено в вашем «паспорте туриста»");
            updateButtons();
        });
        row2.addView(favBtn, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row2.addView(Ui.space(c, 1), Ui.lp(Ui.dp(8), 1));
        row2.addView(visBtn, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row2, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 8));

        TextView share = Ui.btnLine(c, "📤 Поделиться");
        // The tag is included even when empty, in which case the first line ends with a bare dash
        // after the title.
        share.setOnClickListener(v -> act.share(
                s.title + " — " + s.tag + "\n" + s.text
                        + "\n\nЗарайск, Московская область · https://guide.example"));
        body.addView(share, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // linked people
        List<Data.Person> persons = Data.peopleFor(s.id);
        // The heading and rows appear only when people are linked. Each row opens that person by
        // id.
        if (!persons.isEmpty()) {
            body.addView(sectionTitle(c, "Связанные люди"));
            for (Data.Person per : persons) {
                TextView pv = Ui.tv(c, "👤 " + per.name + " — " + per.role,
                        15, Ui.BRICK, Typeface.BOLD);
                pv.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
                pv.setOnClickListener(v -> act.openPerson(per.id));
                body.addView(pv);
            }
        }

        // nearby
        if (s.ll != null) {
            List<Data.Sight> near = new ArrayList<>();
            // This sight is excluded by reference, as is any sight without coordinates.
            for (Data.Sight o : Data.sights) if (o != s && o.ll != null) near.add(o);
            // Sorts nearest first. Geo.dist is recomputed for both sides on every comparison.
            Collections.sort(near, new Comparator<Data.Sight>() {
                @Override public int compare(Data.Sight x, Data.Sight y) {
                    return Double.compare(Geo.dist(s.ll, x.ll),
                            Geo.dist(s.ll, y.ll));
                }
            });
            body.addView(sectionTitle(c, "Рядом"));
            // At most four entries are shown, or fewer if fewer candidates exist. With no
            // candidates the heading still appears on its own.
            for (int i = 0; i < Math.min(4, near.size()); i++) {
                Data.Sight o = near.get(i);
                double m = Geo.dist(s.ll, o.ll);
                TextView ov = Ui.tv(c,
                        o.catEmoji() + " " + o.title + "  ·  " + Geo.fmtDist(m),
                        15, Ui.BRICK, Typeface.BOLD);
                ov.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
                ov.setOnClickListener(v -> act.openSight(o.id));
                body.addView(ov);
            }
        }

        // photographer credits
        StringBuilder credits = new StringBuilder();
        for (String k : keys) {
            // The first element is the author and the second an optional note. For example, ["A",
            // "B"] gives "• A (B)". Keys with no entry, or with an empty author, are skipped.
            String[] cr = Data.credits.get(k);
            if (cr != null && !cr[0].isEmpty())
                credits.append("• ").append(cr[0]).append(cr[1].isEmpty() ? "" : " ("
                        + cr[1] + ")").append('\n');
        }
        if (credits.length() > 0) {
            body.addView(sectionTitle(c, "Авторы фотографий"));
            // trim() removes the trailing newline left by the last entry.
            TextView ct = Ui.tv(c, credits.toString().trim(), 12, Ui.MUTED, Typeface.NORMAL);
            body.addView(ct);
        }
        // Sets the initial toggle labels now that favBtn and visBtn are assigned.
        updateButtons();
        return sv;
    }

    /**
     * Serif 18sp heading whose 20dp top padding separates it from the section above.
     */
    private TextView sectionTitle(Context c, String t) {
        TextView tv = Ui.h(c, t, 18);
        tv.setPadding(0, Ui.dp(20), 0, Ui.dp(2));
        return tv;
    }

    private void updateButtons() {
        favBtn.setText(Store.isFav(s.id) ? "★ В избранном" : "☆ В избранное");
        visBtn.setText(Store.isVisited(s.id) ? "✓ Я здесь был" : "Я здесь был");
    }

    @Override void onShow() {
        // onShow() can run before build(), so it waits for a view. It then re-reads Store so the
        // labels match the persisted state whenever the page is shown.
        if (view != null) { updateButtons(); refreshDist(); }
    }

    @Override void onLocation() { refreshDist(); }

    private void refreshDist() {
        if (distView == null) return;
        // An empty label hides the line completely. Otherwise the label is shown after the prefix.
        String d = Geo.distLabel(s.ll);
        distView.setText(d.isEmpty() ? "" : "📍 От вас: " + d);
        distView.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
