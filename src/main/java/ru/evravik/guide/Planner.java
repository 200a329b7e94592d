/*
 * Plans a day route over Data.Sight entries, using the static tables PRIO (priority) and MINS
 * (visit minutes), which the static initializer fills once. build filters Data.sights by category,
 * mode and distance, then greedily picks sights by priority per minute of cost until the budget
 * runs out. It reorders the picks with order (nearest neighbour, then 2-opt), times them with
 * timeline, and drops the lowest-priority stops while the total runs more than 8% over the budget.
 * fromIds times a fixed list of ids in the given order, and PRESETS holds such lists.
 */
package ru.evravik.guide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Дневной планировщик: жадный маршрут по приоритету с учётом времени/категорий
 * (с 2-опт локальной оптимизацией).
 */
final class Planner {
    /**
     * Priority per sight id. prio gives ids not listed here 3, which is below every listed value
     * (the lowest listed is 4), so unlisted sights always rank last.
     */
    static final Map<String, Integer> PRIO = new HashMap<>();
    /**
     * Visit length in minutes per sight id. This table also covers ids that have no priority
     * entry, such as kazan and beach; visit gives unlisted ids 15.
     */
    static final Map<String, Integer> MINS = new HashMap<>();
    static {
        for (String p : ("kremlin:10,nikolsky:8,predtecha:8,museum:8,water-tower:8,"
            + "darovoe:7,trinity:6,towers:6,stoyanka:6,golubkina:6,"
            + "kupel:5,annunciation:5,kurgan:5,trade-rows:4,bakhrushin:5,"
            + "princes:5,pozharsky:4,ilya:4,merchant:5,"
            + "kirov-park:4,osyotr:4,park:4,sssr-museum:5").split(",")) {
            // Each entry is "id:number". put overwrites, so a repeated id would keep its last
            // value.
            String[] kv = p.split(":"); PRIO.put(kv[0], Integer.parseInt(kv[1]));
        }
        for (String p : ("kremlin:25,nikolsky:20,predtecha:15,museum:60,towers:15,"
            + "princes:10,pozharsky:5,stoyanka:15,trinity:15,ilya:10,"
            + "kazan:10,annunciation:15,kurgan:10,trade-rows:10,water-tower:40,"
            + "golubkina:35,bakhrushin:40,sssr-museum:40,darovoe:120,kupel:20,"
            + "osyotr:15,kirov-park:20,park:20,besp:40,leonov:10,"
            + "meretskov-monument:10,matchet:10,merchant:30,beach:30").split(",")) {
            String[] kv = p.split(":"); MINS.put(kv[0], Integer.parseInt(kv[1]));
        }
    }

    static int prio(Data.Sight s) { return PRIO.containsKey(s.id) ? PRIO.get(s.id) : 3; }
    static int visit(Data.Sight s) { return MINS.containsKey(s.id) ? MINS.get(s.id) : 15; }

    /**
     * Returns travel minutes between two points. In car mode, only distances over 700 use the 420
     * divisor plus a fixed 3, so a scaled distance of 4200 gives 13. Every other case uses the
     * walking divisor and is floored at 1 minute.
     */
    static int leg(double[] a, double[] b, String mode) {
        double m = Geo.dist(a, b);
        if (mode.equals("car") && m > 700) return (int) Math.round(m * Geo.DIST_K / 420) + 3;
        return (int) Math.max(1, Math.round(m * Geo.DIST_K / Geo.WALK_MS));
    }

    /** Жадный порядок ближайшего соседа + лёгкая 2-опт оптимизация. */
    static List<Data.Sight> order(double[] start, List<Data.Sight> list) {
        // Works on a copy, so the caller's list is left unchanged.
        List<Data.Sight> left = new ArrayList<>(list), route = new ArrayList<>();
        double[] cur = start;
        while (!left.isEmpty()) {
            // Strict < means that on equal distances the earliest remaining sight wins.
            double best = 1e12; int bi = 0;
            for (int i = 0; i < left.size(); i++) {
                double d = Geo.dist(cur, left.get(i).ll);
                if (d < best) { best = d; bi = i; }
            }
            Data.Sight s = left.remove(bi); route.add(s); cur = s.ll;
        }
        // 2-opt
        int n = route.size(); boolean improved = true;
        while (improved) { improved = false;
            // Reversing positions i..k swaps edges (a,b) and (c,d) for (a,c) and (b,d). The route
            // is open, so when k is last there is no d and only the entry edge counts. Passes
            // repeat until one finds no gain; with 0 or 1 stops the loops do nothing.
            for (int i = 0; i < n - 1; i++) for (int k = i + 1; k < n; k++) {
                double[] a = i == 0 ? start : route.get(i - 1).ll;
                double[] b = route.get(i).ll;
                double[] c = route.get(k).ll;
                double[] d = k == n - 1 ? null : route.get(k + 1).ll;
                double before = Geo.dist(a, b) + (d != null ? Geo.dist(c, d) : 0);
                double after = Geo.dist(a, c) + (d != null ? Geo.dist(b, d) : 0);
                // A gain must exceed 1 distance unit, so near-zero float differences cannot keep
                // the loop going forever.
                if (after < before - 1) {
                    // subList is a view, so the reversal writes straight into route.
                    Collections.reverse(route.subList(i, k + 1));
                    improved = true;
                }
            }
        }
        return route;
    }

    /**
     * leg and visit are minutes; arrive is minutes from the start until reaching this stop.
     */
    static class Stop { Data.Sight s; int leg; int visit; int arrive; }
    /**
     * total is the end minute of the last visit, and dist is the raw sum of Geo.dist over every
     * leg.
     */
    static class Result { List<Stop> stops = new ArrayList<>(); int total; double dist; String mode; }

    /** Собрать расписание: старт → далее по порядку списка, с визитами и переходами. */
    static Result timeline(double[] start, List<Data.Sight> sights, String mode) {
        Result r = new Result(); r.mode = mode;
        double[] cur = start; int t = 0;
        for (Data.Sight s : sights) {
            Stop st = new Stop(); st.s = s;
            st.leg = leg(cur, s.ll, mode);
            st.visit = visit(s);
            r.dist += Geo.dist(cur, s.ll);
            // Example: leg 5, visit 25, then leg 10 gives arrivals at 5 and 40, with t at 30 after
            // the first visit.
            t += st.leg; st.arrive = t; t += st.visit;
            cur = s.ll; r.stops.add(st);
        }
        r.total = t; return r;
    }

    /** Маршрут из заданного списка id → timeline. */
    static Result fromIds(double[] start, List<String> ids, String mode) {
        List<Data.Sight> sights = new ArrayList<>();
        // Unknown ids and sights without coordinates are skipped. The rest keep the given order,
        // with no reordering.
        for (String id : ids) { Data.Sight s = Data.byId.get(id); if (s != null && s.ll != null) sights.add(s); }
        return timeline(start, sights, mode);
    }

    /** Жадный авто-маршрут под бюджет (минуты). */
    static Result build(double[] start, int budgetMin, String mode, Set<String> cats, boolean elderly) {
        // elderly ignores cats and keeps only the museum and temple categories. Walk mode also
        // drops sights farther than 2600 from the start.
        List<Data.Sight> pool = new ArrayList<>();
        for (Data.Sight s : Data.sights) {
            if (s.ll == null) continue;
            if (elderly ? !(s.cat.equals("museum") || s.cat.equals("temple")) : !cats.contains(s.cat)) continue;
            if (mode.equals("walk") && Geo.dist(start, s.ll) > 2600) continue;
            pool.add(s);
        }
        double[] cur = start; int remaining = budgetMin; List<Data.Sight> chosen = new ArrayList<>();
        while (!pool.isEmpty()) {
            Data.Sight pick = null; double best = -1; int bestCost = 0;
            for (Data.Sight s : pool) {
                // Cost is measured from the last pick, not from the final route order, which is
                // why the total is checked again after reordering. Example value: priority 10, leg
                // 5, visit 25 gives 25.1 / 22.5 ≈ 1.12.
                int lg = leg(cur, s.ll, mode), vis = visit(s), need = lg + vis;
                if (need > remaining) continue;
                double value = Math.pow(prio(s), 1.4) / (lg + vis * 0.5 + 5);
                if (pick == null || value > best) { best = value; pick = s; bestCost = need; }
            }
            // Stops once no remaining sight fits in the minutes left.
            if (pick == null) break;
            chosen.add(pick); remaining -= bestCost; cur = pick.ll; pool.remove(pick);
        }
        List<Data.Sight> ordered = order(start, chosen);
        Result res = timeline(start, ordered, mode);
        // усечь, если вышли за бюджет (оставляем ядро)
        while (ordered.size() > 1 && res.total > budgetMin * 1.08) {
            // Reordering from start can change the leg times, so the loop removes the
            // lowest-priority sight (the first one among ties) while the total exceeds 1.08 ×
            // budget, for example 259.2 for 240. It always keeps at least one sight.
            Data.Sight worst = Collections.min(ordered, new Comparator<Data.Sight>() {
                @Override
                public int compare(Data.Sight a, Data.Sight b) { return Planner.prio(a) - Planner.prio(b); } });
            List<Data.Sight> sub = new ArrayList<>(ordered); sub.remove(worst);
            ordered = order(start, sub); res = timeline(start, ordered, mode);
        }
        return res;
    }

    /** Готовые пакеты. */
    static class Preset { String name, desc; String[] ids; Preset(String n, String d, String... i) { name = n; desc = d; ids = i; } }
    /**
     * Each preset lists sight ids in visiting order. Passed through fromIds, that order is kept
     * and ids missing from Data.byId are dropped.
     */
    static final Preset[] PRESETS = new Preset[] {
        new Preset("Классика на день", "Кремль, площадь, купеческие улицы",
            "kremlin", "pozharsky", "trade-rows", "trinity", "merchant", "golubkina", "annunciation"),
        new Preset("История и храмы", "Соборы, курган, источник",
            "kremlin", "nikolsky", "predtecha", "trinity", "ilya", "kazan", "annunciation", "kurgan"),
        new Preset("С детьми", "Парки, пляж, музей СССР",
            "sssr-museum", "park", "osyotr", "beach", "besp"),
        new Preset("Вечерняя прогулка", "Подсветка башни, набережная",
            "trinity", "water-tower", "kirov-park", "osyotr", "park"),
    };
}
