/*
 * Builds the route-planning screen. Chips for time budget, travel mode, start point, interest
 * categories and a rain flag are seeded from Store and kept in fields. A button passes those
 * fields to Planner.build, while preset cards pass fixed id lists to Planner.fromIds. Either path
 * stores a Planner.Result in last, and render turns it into numbered stop rows with map, Yandex
 * Maps, save and share actions. Chip clicks only change a field and call refreshChips; nothing is
 * persisted until compute calls Store.savePlan. build must run first, because refreshChips,
 * compute and render all use views it creates.
 */
package ru.evravik.guide;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PlanScreen extends Screen {

    /**
     * Order matters: refreshChips pairs minChips.get(i) with MINUTES[i]. A stored planMinutes
     * missing from this list leaves every time chip unselected, yet compute still plans with it.
     */
    private static final int[] MINUTES = {60, 120, 180, 240, 360};

    private int minutes = Store.planMinutes();
    private String mode = Store.planMode();
    private String start = Store.planStart();
    private boolean rain = Store.planRain();
    /**
     * Category chips change this set in place; compute stores a copy but passes the live set to
     * Planner.build.
     */
    private final Set<String> cats = Store.planCats();

    private final List<TextView> minChips = new ArrayList<>();
    private final List<TextView> catChips = new ArrayList<>();
    private final List<TextView> modeChips = new ArrayList<>();
    private final List<TextView> startChips = new ArrayList<>();
    private TextView rainChip;
    private LinearLayout result;

    /**
     * The route currently shown; several action listeners read it at click time rather than
     * capturing it when rendered.
     */
    private Planner.Result last;

    PlanScreen(MainActivity a) { super(a); }

    @Override String title() { return "Умный маршрут"; }
    @Override boolean root() { return true; }
    @Override void onShow() { }

    @Override
    View build() {
        ScrollView sc = new ScrollView(act);
        LinearLayout l = Ui.vbox(act);
        l.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(24));
        sc.addView(l, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // hero text
        l.addView(Ui.tv(act, "Скажите, сколько у вас времени, — приложение выберет "
                        + "самое интересное и выстроит удобный порядок обхода.",
                14.5f, Ui.MUTED, Typeface.NORMAL));

        // --- time ---
        l.addView(label("Сколько времени есть?"));
        LinearLayout times = Ui.hbox(act);
        for (final int m : MINUTES) {
            TextView c = Ui.chip(act, Geo.fmtMin(m), m == minutes);
            // Each lambda captures its own m, so a click sets exactly that chip's value before all
            // chips are repainted.
            c.setOnClickListener(v -> { minutes = m; refreshChips(); });
            addChip(times, c);
            minChips.add(c);
        }
        l.addView(Ui.hscroll(act, times));

        // --- mode ---
        l.addView(label("Как передвигаетесь?"));
        LinearLayout modes = Ui.hbox(act);
        // Index order must match refreshChips, which treats modeChips index 0 as "walk" and index
        // 1 as "car".
        final String[][] modeDefs = {
                {"walk", "🚶 Пешком"}, {"car", "🚗 На машине"}};
        for (final String[] md : modeDefs) {
            TextView c = Ui.chip(act, md[1], md[0].equals(mode));
            c.setOnClickListener(v -> { mode = md[0]; refreshChips(); });
            addChip(modes, c);
            modeChips.add(c);
        }
        l.addView(modes);

        // --- start ---
        l.addView(label("Откуда начнёте?"));
        LinearLayout starts = Ui.hbox(act);
        final String[][] startDefs = {
                {"kremlin", "🏰 От кремля"}, {"me", "📍 Где я сейчас"}};
        // Same index contract as the modes: startChips index 0 is "kremlin" and index 1 is "me".
        for (final String[] sd : startDefs) {
            TextView c = Ui.chip(act, sd[1], sd[0].equals(start));
            c.setOnClickListener(v -> {
                start = sd[0];
                // The chip becomes selected even without a fix; until Geo.me is set, startPoint
                // keeps falling back to the kremlin.
                if (start.equals("me") && Geo.me == null) {
                    act.requestLocation();
                    act.toast("Определяю ваше местоположение. Если его нет — "
                            + "маршрут начнётся от кремля.");
                }
                refreshChips();
            });
            addChip(starts, c);
            startChips.add(c);
        }
        l.addView(starts);

        // --- categories ---
        l.addView(label("Что интересно?"));
        LinearLayout cs = Ui.hbox(act);
        for (final String ck : Data.CAT_KEYS) {
            TextView c = Ui.chip(act, Data.CATS.get(ck)[1] + " " + Data.CATS.get(ck)[0],
                    cats.contains(ck));
            // The tag carries the category key so refreshChips can test membership straight from
            // the view.
            c.setTag(ck);
            c.setOnClickListener(v -> {
                // Removal only happens while more than one category is selected, so a click never
                // empties the set.
                if (cats.contains(ck)) { if (cats.size() > 1) cats.remove(ck); }
                else cats.add(ck);
                refreshChips();
            });
            addChip(cs, c);
            catChips.add(c);
        }
        l.addView(Ui.hscroll(act, cs));

        // --- rain ---
        rainChip = Ui.chip(act, "🌧️ Идёт дождь — только под крышей", rain);
        rainChip.setOnClickListener(v -> { rain = !rain; refreshChips(); });
        l.addView(rainChip, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 0));

        // --- compute ---
        TextView go = Ui.btnDark(act, "✨ Составить маршрут");
        go.setTextSize(16);
        go.setOnClickListener(v -> compute());
        l.addView(go, Ui.margins(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 16, 0, 0));

        // --- ready-made walks ---
        l.addView(label("Готовые прогулки"));
        for (final Planner.Preset pr : Planner.PRESETS) {
            LinearLayout card = Ui.card(act);
            card.addView(Ui.h(act, pr.name, 16));
            card.addView(Ui.tv(act, pr.desc, 13.5f, Ui.MUTED, Typeface.NORMAL));
            card.setOnClickListener(v -> {
                List<String> ids = new ArrayList<>();
                // The preset ids are copied into a fresh list and planned with the mode chosen
                // now; none of this is saved.
                for (String id : pr.ids) ids.add(id);
                last = Planner.fromIds(startPoint(), ids, mode);
                render("Прогулка «" + pr.name + "»");
            });
            l.addView(card, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 0, 0, 8));
        }

        // результат
        result = Ui.vbox(act);
        l.addView(result, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 14, 0, 0));

        // если есть сохранённый маршрут — показать его
        if (!Store.routeIds().isEmpty()) {
            // A saved route is rebuilt with its saved mode, not the mode chip, but from the start
            // point currently selected.
            last = Planner.fromIds(startPoint(), Store.routeIds(),
                    Store.routeMode());
            render("Ваш сохранённый маршрут");
        }
        return sc;
    }

    private TextView label(String s) {
        TextView t = Ui.h(act, s, 16);
        t.setPadding(0, Ui.dp(16), 0, Ui.dp(8));
        return t;
    }

    private void addChip(LinearLayout row, TextView c) {
        LinearLayout.LayoutParams p = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, Ui.dp(8), 0);
        row.addView(c, p);
    }

    /**
     * Repaints every chip from the fields, so any click leaves the whole row consistent without
     * tracking the previous selection.
     */
    private void refreshChips() {
        for (int i = 0; i < minChips.size(); i++)
            Ui.setChip(minChips.get(i), MINUTES[i] == minutes);
        Ui.setChip(modeChips.get(0), mode.equals("walk"));
        Ui.setChip(modeChips.get(1), mode.equals("car"));
        Ui.setChip(startChips.get(0), start.equals("kremlin"));
        Ui.setChip(startChips.get(1), start.equals("me"));
        for (TextView c : catChips)
            Ui.setChip(c, cats.contains(c.getTag()));
        Ui.setChip(rainChip, rain);
    }

    private double[] startPoint() {
        // Fallback chain: the device location when "me" is chosen and a fix exists, else the
        // kremlin sight's coordinates, else Data.center if that sight or its coordinates are
        // missing.
        if (start.equals("me") && Geo.me != null) return Geo.meLL();
        Data.Sight k = Data.byId.get("kremlin");
        return (k != null && k.ll != null) ? k.ll : Data.center;
    }

    private void compute() {
        // The choices are persisted before planning, and the copied set keeps the stored snapshot
        // separate from later chip clicks.
        Store.savePlan(minutes, mode, start, rain, new HashSet<>(cats));
        last = Planner.build(startPoint(), minutes, mode, cats, rain);
        // An empty plan shows a hint instead of calling render, which would only clear the area
        // and stay blank.
        if (last.stops.isEmpty()) {
            result.removeAllViews();
            result.addView(Ui.tv(act, "За это время ничего не успеть. Увеличьте время "
                    + "или смените способ передвижения.", 15, Ui.MUTED, Typeface.NORMAL));
        } else {
            render("Маршрут на " + Geo.fmtMin(minutes));
        }
    }

    private void render(String title) {
        result.removeAllViews();
        // Old rows and buttons are removed first, so a null or empty result leaves the area blank.
        if (last == null || last.stops.isEmpty()) return;

        result.addView(Ui.h(act, title, 20));
        result.addView(Ui.tv(act, last.stops.size() + " мест · около "
                        + Geo.fmtMin(last.total) + " · " + Geo.fmtDist(last.dist)
                        + (last.mode.equals("car") ? " на машине" : " пешком"),
                14, Ui.BRICK, Typeface.BOLD));

        for (int i = 0; i < last.stops.size(); i++) {
            final Planner.Stop s = last.stops.get(i);
            LinearLayout row = Ui.hbox(act);
            row.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
            row.setBackground(Ui.shape(Ui.WHITE, 14, Ui.LINE, 1));

            // Stops are numbered from 1, so the first row shows "1".
            TextView num = Ui.tv(act, String.valueOf(i + 1), 15, 0xFF2A1A0C, Typeface.BOLD);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.shape(Ui.GOLD, 16, 0, 0));
            row.addView(num, Ui.lp(Ui.dp(32), Ui.dp(32)));

            LinearLayout col = Ui.vbox(act);
            col.setPadding(Ui.dp(12), 0, 0, 0);
            col.addView(Ui.h(act, s.s.title, 15.5f));
            // s.arrive goes through clock as minutes since the walk began; for example, 85 is
            // shown as "к 1:25".
            col.addView(Ui.tv(act, "в пути " + Geo.fmtMin(s.leg) + " · осмотр ~"
                    + Geo.fmtMin(s.visit) + " · к " + clock(s.arrive), 12.5f,
                    Ui.MUTED, Typeface.NORMAL));
            row.addView(col, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(v -> act.openSight(s.s.id));
            result.addView(row, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));
        }

        result.addView(Ui.tv(act, "«К 0:25» — это время с начала прогулки.", 11.5f,
                Ui.MUTED, Typeface.NORMAL), Ui.margins(Ui.lp(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 6, 0, 0));

        // действия
        final List<String> ids = new ArrayList<>();
        // The id list is built once per render and shared by the map and save listeners.
        for (Planner.Stop s : last.stops) ids.add(s.s.id);

        TextView map = Ui.btnDark(act, "🗺 Показать на карте");
        map.setOnClickListener(v -> act.showRouteOnMap(ids));
        result.addView(map, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 12, 0, 0));

        TextView ya = Ui.btnLine(act, "🧭 Открыть в Яндекс.Картах");
        ya.setOnClickListener(v -> {
            List<double[]> pts = new ArrayList<>();
            // Current location is added only if start is "me" at click time and a fix exists; the
            // stops' own coordinates follow in order.
            if (start.equals("me") && Geo.me != null) pts.add(Geo.meLL());
            for (Planner.Stop s : last.stops) pts.add(s.s.ll);
            act.routeYandex(pts, last.mode);
        });
        result.addView(ya, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));

        LinearLayout bottom = Ui.hbox(act);
        TextView save = Ui.btnLine(act, "💾 Сохранить");
        save.setOnClickListener(v -> {
            // Saves this render's ids together with the mode and total time of whatever route is
            // in last when tapped.
            Store.saveRoute(ids, last.mode, last.total);
            act.toast("Маршрут сохранён — он появится в «Моих местах»");
        });
        TextView share = Ui.btnLine(act, "📤 Поделиться");
        share.setOnClickListener(v -> {
            StringBuilder sb = new StringBuilder("Маршрут по Зарайску ("
                    + Geo.fmtMin(last.total) + "):\n");
            for (int i = 0; i < last.stops.size(); i++)
                sb.append(i + 1).append(". ").append(last.stops.get(i).s.title)
                        .append('\n');
            // Trimming drops the newline appended after the last stop.
            act.share(sb.toString().trim());
        });
        bottom.addView(save, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An 8dp spacer sits between the two buttons, which share the row by equal weight.
        bottom.addView(Ui.space(act, 1), Ui.lp(Ui.dp(8), 1));
        bottom.addView(share, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        result.addView(bottom, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));
    }

    /** "0:25" из количества минут. */
    private static String clock(int mins) {
        // Hours come from integer division, and minutes are zero-padded below 10; for example, 65
        // gives 1 and 5, so the result is "1:05".
        return (mins / 60) + ":" + ((mins % 60) < 10 ? "0" : "") + (mins % 60);
    }
}
