/*
 * Persists user state in one private SharedPreferences file: favorite and visited sight ids as
 * string sets, an alerts flag, the last plan settings, and the last built route. init() must run
 * before any other method, because every accessor dereferences the static sp. Set entries are
 * copied into a fresh HashSet when read and written back whole, so callers can change what they
 * receive without touching the stored data. The route is stored as a single comma-joined string.
 */
package ru.evravik.guide;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Persistent user state: favorites, visited places (tourist passport), preferences. */
final class Store {
    /**
     * Null until init(), so any accessor called earlier throws NullPointerException.
     */
    private static SharedPreferences sp;

    static void init(Context ctx) {
        sp = ctx.getSharedPreferences("evravik", Context.MODE_PRIVATE);
    }

    // ---- favorites & visited (sets of sight ids) ----
    static boolean isFav(String id) { return set("fav").contains(id); }

    static boolean isVisited(String id) { return set("vis").contains(id); }

    /** @return true if now favorite */
    static boolean toggleFav(String id) { return toggle("fav", id); }

    /** @return true if now marked visited */
    static boolean toggleVisited(String id) { return toggle("vis", id); }

    static int visitedCount() { return set("vis").size(); }

    /**
     * Removes the key entirely, so visitedCount() drops to 0 and every isVisited() check returns
     * false.
     */
    static void clearVisited() { sp.edit().remove("vis").apply(); }

    private static Set<String> set(String key) {
        // Copies the set because the instance returned by getStringSet must not be modified. An
        // absent key yields an empty set.
        return new HashSet<>(sp.getStringSet(key, new HashSet<String>()));
    }

    private static boolean toggle(String key, String id) {
        Set<String> s = set(key);
        boolean nowOn;
        // For example, with {a}, toggling a leaves {} and returns false, while toggling b gives
        // {a, b} and returns true.
        if (s.contains(id)) { s.remove(id); nowOn = false; } else { s.add(id); nowOn = true; }
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a read right after sees the new set.
        sp.edit().putStringSet(key, s).apply();
        return nowOn;
    }

    // ---- preferences ---
    static boolean alerts() { return sp.getBoolean("alerts", true); }

    static void setAlerts(boolean on) { sp.edit().putBoolean("alerts", on).apply(); }

    // ---- last plan ----
    static int planMinutes() { return sp.getInt("plan_min", 180); }

    static String planMode() { return sp.getString("plan_mode", "walk"); }

    static String planStart() { return sp.getString("plan_start", "kremlin"); }

    static boolean planRain() { return sp.getBoolean("plan_rain", false); }

    /**
     * The default is every category key, so with no saved plan all categories count as selected.
     */
    static Set<String> planCats() {
        Set<String> def = new HashSet<>();
        for (String c : Data.CAT_KEYS) def.add(c);
        return new HashSet<>(sp.getStringSet("plan_cats", def));
    }

    static void savePlan(int minutes, String mode, String start, boolean rain, Set<String> cats) {
        sp.edit().putInt("plan_min", minutes).putString("plan_mode", mode)
                .putString("plan_start", start).putBoolean("plan_rain", rain)
                .putStringSet("plan_cats", cats).apply();
    }

    // ---- last built route (ordered ids) ----
    static void saveRoute(List<String> ids, String mode, int totalMin) {
        sp.edit().putString("route_ids", join(ids)).putString("route_mode", mode)
                .putInt("route_total", totalMin).apply();
    }

    static List<String> routeIds() {
        String v = sp.getString("route_ids", "");
        List<String> out = new ArrayList<>();
        // An empty stored value yields an empty list, because "".split would give one empty id.
        // Ids must not contain commas, since join() uses a comma as the separator.
        if (!v.isEmpty()) for (String p : v.split(",")) out.add(p);
        return out;
    }

    static String routeMode() { return sp.getString("route_mode", "walk"); }

    static int routeTotal() { return sp.getInt("route_total", 0); }

    /**
     * For example, [a, b, c] becomes "a,b,c", and an empty list becomes "".
     */
    static String join(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) { if (i > 0) sb.append(','); sb.append(ids.get(i)); }
        return sb.toString();
    }

}
