/*
 * Rebuilds a scrolling column of cards from the sight list in Data and the saved state in Store: a
 * visit-progress card with a grid of sight circles, achievements, a saved-route card, the
 * favourites list and a reset button. build creates the ScrollView and container and fills it
 * once; onShow fills it again so the screen reflects changes made elsewhere. fill is also handed
 * to each favourite row and called after clearing visits, so every change redraws the whole column
 * from scratch rather than patching views.
 */
package ru.evravik.guide;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// ===================== ЭКРАН «МОИ»: МЕСТА / ИЗБРАННОЕ / МАРШРУТ =====================
class MineScreen extends Screen {
    /**
     * Stays null until build runs, which is why onShow checks it before filling.
     */
    private LinearLayout box;

    MineScreen(MainActivity a) {
        super(a);
    }

    @Override
    boolean root() {
        return true;
    }

    @Override
    String title() {
        return "Мои места";
    }

    @Override
    View build() {
        ScrollView sv = new ScrollView(act);
        box = Ui.vbox(act);
        box.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(24));
        sv.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fill();
        return sv;
    }

    @Override
    void onShow() {
        // onShow can come before build, and fill would fail on a null container.
        if (box != null) {
            fill();
        }
    }

    private void fill() {
        MainActivity c = act;
        // Clearing first keeps repeated fills from stacking duplicate cards.
        box.removeAllViews();
        int taken = 0;
        int total = 0;
        // One pass counts visited and total sights; taken is reused by the achievements and the
        // reset button below.
        for (Data.Sight s : Data.sights) {
            total++;
            if (Store.isVisited(s.id)) {
                taken++;
            }
        }
        // --- паспорт (прогресс)
        LinearLayout passport = Ui.card(c);
        passport.setBackground(Ui.shape(0xFFFFF7E0, 16, 0xFFECD9A0, 1));
        passport.addView(Ui.h(c, "🛂 Паспорт туриста", 19));
        passport.addView(Ui.tv(c, "Посещено мест: " + taken + " из " + total
                + ". Отмечайте их кнопкой «Я здесь был» на странице места.", 14, Ui.MUTED, Typeface.NORMAL));
        ProgressBar pb = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // The max is at least 1, so with no sights the bar gets max 1 and progress 0 instead of a
        // zero range.
        pb.setMax(Math.max(1, total));
        pb.setProgress(taken);
        passport.addView(pb, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(10)), 0, 8, 0, 8));
        // сетка кружков по местам, по 6 в ряд
        LinearLayout grid = Ui.vbox(c);
        int col = 0;
        LinearLayout row = null;
        for (Data.Sight s : Data.sights) {
            // A new row starts whenever col is a multiple of 6, so 14 sights give rows of 6, 6 and
            // 2; col starts at 0, so row is set before the first cell is added.
            if (col % 6 == 0) {
                row = Ui.hbox(c);
                grid.addView(row, Ui.margins(Ui.lp(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 6));
            }
            boolean v = Store.isVisited(s.id);
            TextView cell = Ui.tv(c, v ? s.catEmoji() : "·", 20, v ? Ui.WHITE : Ui.MUTED, Typeface.NORMAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(Ui.shape(v ? s.color() : 0xFFEFE6D0, 22, 0, 0));
            // The lambda captures this sight's s, so each circle opens its own sight.
            cell.setOnClickListener(x -> act.openSight(s.id));
            LinearLayout.LayoutParams cp = Ui.lp(Ui.dp(44), Ui.dp(44));
            cp.setMargins(0, 0, Ui.dp(6), 0);
            row.addView(cell, cp);
            col++;
        }
        passport.addView(grid);
        box.addView(passport, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 10));

        // --- достижения
        List<String> ach = new ArrayList<>();
        // The thresholds add up: with 7 visited places only the first two entries are listed.
        if (taken >= 1) {
            ach.add("🥾 Первые шаги — первое посещённое место");
        }
        if (taken >= 5) {
            ach.add("🧭 Следопыт — 5 мест");
        }
        if (taken >= 10) {
            ach.add("📜 Краевед — 10 мест");
        }
        if (taken >= 20) {
            ach.add("🏆 Знаток Зарайска — 20 мест");
        }
        // Category achievements depend on all, which needs every sight of that category visited.
        if (all("kremlin")) {
            ach.add("🏰 Хранитель кремля — всё про кремль");
        }
        if (all("temple")) {
            ach.add("⛪ Паломник — все храмы");
        }
        if (all("museum")) {
            ach.add("🏛️ Музейный завсегдатай — все музеи");
        }
        // The achievements card is added only when at least one entry was earned.
        if (!ach.isEmpty()) {
            LinearLayout ab = Ui.card(c);
            ab.addView(Ui.h(c, "Достижения", 17));
            for (String a : ach) {
                TextView t = Ui.tv(c, a, 14.5f, Ui.INK, Typeface.NORMAL);
                t.setPadding(0, Ui.dp(5), 0, 0);
                ab.addView(t);
            }
            box.addView(ab, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 10));
        }
        // --- сохранённый маршрут
        List<String> rt = Store.routeIds();
        // The route card appears only when Store holds a saved route; rt is captured for the map
        // button.
        if (!rt.isEmpty()) {
            LinearLayout rb = Ui.card(c);
            rb.addView(Ui.h(c, "💾 Сохранённый маршрут", 17));
            rb.addView(Ui.tv(c, rt.size() + " мест · около "
                    + Geo.fmtMin(Store.routeTotal()), 13.5f, Ui.MUTED, Typeface.NORMAL));
            TextView bm = Ui.btnDark(c, "\ud83d\uddfa Показать на карте");
            bm.setOnClickListener(x -> act.showRouteOnMap(rt));
            rb.addView(bm, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));
            box.addView(rb, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 10));
        }
        // --- избранное
        box.addView(Ui.h(c, "⭐ Избранное", 19));
        int favs = 0;
        for (Data.Sight s : Data.sights) {
            if (!Store.isFav(s.id)) {
                continue;
            }
            favs++;
            View r = SightRow.create(c);
            // Passing fill lets the row redraw the screen, so a sight whose star is removed drops
            // out of the list at once.
            SightRow.bind(r, s, act, this::fill);
            r.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            box.addView(r);
        }
        // With no favourites the heading is followed by a hint instead of an empty list.
        if (favs == 0) {
            box.addView(Ui.tv(c, "Пока пусто. Нажимайте ☆ у мест, которые хотите не потерять.", 14.5f, Ui.MUTED, Typeface.NORMAL), Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 6, 0, 0));
        }
        // The reset button appears only when something is visited; after clearing, fill redraws
        // with taken 0, so the button itself disappears.
        if (taken > 0) {
            TextView reset = Ui.btnLine(c, "Сбросить отметки «был здесь»");
            reset.setOnClickListener(x -> {
                Store.clearVisited();
                fill();
            });
            box.addView(reset, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 16, 0, 0));
        }
    }

    /**
     * Stops with false at the first unvisited sight of the category; total > 0 makes a category
     * with no sights return false, so it never grants an achievement.
     */
    private boolean all(String cat) {
        int total = 0;
        for (Data.Sight s : Data.sights) {
            if (s.cat.equals(cat)) {
                total++;
                if (!Store.isVisited(s.id)) {
                    return false;
                }
            }
        }
        return total > 0;
    }
}
