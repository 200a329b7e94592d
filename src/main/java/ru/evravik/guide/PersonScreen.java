/*
 * Builds a scrollable page for one person, stacking optional sections in a fixed order: main
 * photo, name, role line, lead, text and bio paragraphs, facts card, sight links and a photo
 * gallery. Each section is added only when its source field on the person is non-empty. Every view
 * goes into one vertical column wrapped in a ScrollView. Taps on photos pass key and caption lists
 * plus a start index to act.showPhotos, and taps on sight rows pass the sight id to act.openSight.
 */
package ru.evravik.guide;

import android.graphics.Outline;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Страница человека Зарайска: фото, био, факты, достопримечательности, галерея. */
class PersonScreen extends Screen {

    /**
     * The person whose fields decide which sections build() creates; it is set once in the
     * constructor.
     */
    private final Data.Person p;

    PersonScreen(MainActivity a, Data.Person p) {
        super(a);
        this.p = p;
    }

    @Override String title() { return p.name; }

    /**
     * Builds a new view tree on each call and returns the ScrollView, not the inner column.
     */
    @Override
    View build() {
        MainActivity a = act;
        ScrollView scroll = new ScrollView(a);
        LinearLayout col = Ui.vbox(a);
        col.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(24));
        // WRAP_CONTENT height lets the column grow taller than the screen, so the ScrollView has
        // something to scroll.
        scroll.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // An empty img key skips the whole block, so no main photo and no click target appear.
        if (!p.img.isEmpty()) {
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.shape(Ui.PAPER, 16, 0, 0));
            iv.setClipToOutline(true);
            // The outline is rebuilt from the view's current width and height, so the 16dp rounded
            // clip follows the size the layout gives it.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(16));
                }
            });
            Img.load(iv, Img.p(p.img), 900);
            // нажатие открывает фото в просмотрщике
            List<String> keys = new ArrayList<>(); List<String> caps = new ArrayList<>();
            // One-element lists make the viewer open this single photo at index 0, with the
            // person's name as its caption.
            keys.add(p.img); caps.add(p.name);
            iv.setOnClickListener(v -> act.showPhotos(keys, caps, 0));
            col.addView(iv, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(240)));
        }

        col.addView(Ui.h(a, p.name, 25), Ui.margins(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 12, 0, 0));
        // The " · years" suffix is added only when years is non-empty; otherwise the line shows
        // the role alone.
        col.addView(Ui.tv(a, p.role + (p.years.isEmpty() ? "" : " · " + p.years), 14, Ui.BRICK, Typeface.BOLD));
        if (!p.lead.isEmpty()) {
            TextView lead = Ui.tv(a, p.lead, 16.5f, Ui.INK, Typeface.ITALIC);
            lead.setPadding(0, Ui.dp(10), 0, Ui.dp(4));
            col.addView(lead);
        }
        // The text paragraph comes first, then each bio entry in list order, all styled by para().
        if (!p.text.isEmpty()) col.addView(para(p.text));
        for (String b : p.bio) col.addView(para(b));

        // Интересно знать
        if (!p.facts.isEmpty()) {
            LinearLayout fb = Ui.card(a);
            fb.setBackground(Ui.shape(0xFFFFF7E0, 16, 0xFFECD9A0, 1));
            fb.addView(Ui.h(a, "Интересно знать", 16));
            for (String f : p.facts) {
                TextView tv = Ui.tv(a, "•  " + f, 14.5f, Ui.INK, Typeface.NORMAL);
                tv.setPadding(0, Ui.dp(5), 0, 0);
                fb.addView(tv);
            }
            col.addView(fb, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 12, 0, 6));
        }

        // ссылки на достопримечательности
        if (!p.see.isEmpty()) {
            TextView sh = Ui.h(a, "Что посмотреть в Зарайске", 18);
            sh.setPadding(0, Ui.dp(16), 0, Ui.dp(2));
            col.addView(sh);
            // Each entry holds a sight id at [0] and a note at [1], which may be empty.
            for (final String[] s : p.see) {
                final Data.Sight sg = Data.byId.get(s[0]);
                // Ids missing from Data.byId are skipped, so the row is dropped rather than
                // failing on a null sight.
                if (sg == null) continue;
                // For an empty note, no " — " suffix is added and only the emoji and title show.
                TextView tv = Ui.tv(a, sg.catEmoji() + " " + sg.title + (s[1].isEmpty() ? "" : " — " + s[1]), 15, Ui.BRICK, Typeface.BOLD);
                tv.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
                tv.setOnClickListener(v -> act.openSight(s[0]));
                col.addView(tv);
            }
        }

        // галерея
        if (!p.photos.isEmpty()) {
            TextView gh = Ui.h(a, "Фотографии", 18);
            gh.setPadding(0, Ui.dp(16), 0, Ui.dp(6));
            col.addView(gh);
            final List<String> keys = new ArrayList<>();
            final List<String> caps = new ArrayList<>();
            // Entries are split into two parallel lists that share indices, so thumbnail i opens
            // the viewer at the same photo and caption.
            for (String[] g : p.photos) { keys.add(g[0]); caps.add(g[1]); }
            LinearLayout row = Ui.hbox(a);
            for (int i = 0; i < keys.size(); i++) {
                // A per-iteration final copy of i, so each click listener keeps its own start
                // index.
                final int idx = i;
                ImageView iv = new ImageView(a);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(Ui.shape(Ui.PAPER, 10, 0, 0));
                Img.load(iv, Img.p(keys.get(i)), 400);
                iv.setOnClickListener(v -> act.showPhotos(keys, caps, idx));
                LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(140), Ui.dp(110));
                lp.setMargins(0, 0, Ui.dp(8), 0);
                row.addView(iv, lp);
            }
            // The row goes inside a horizontal scroller, so thumbnails past the screen width can
            // still be reached.
            col.addView(Ui.hscroll(a, row));
        }
        return scroll;
    }

    /**
     * Shared paragraph style: 15.5 text, line height times 1.2, and an 8dp gap above.
     */
    private TextView para(String s) {
        TextView t = Ui.tv(act, s, 15.5f, Ui.INK, Typeface.NORMAL);
        t.setLineSpacing(0, 1.2f);
        t.setPadding(0, Ui.dp(8), 0, 0);
        return t;
    }
}
