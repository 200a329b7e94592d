/*
 * Loads the guide content once from assets/data.json into static collections and then answers
 * lookups from them. load reads the whole asset, parses the root object and fills, in order,
 * sights with byId, people with personById, food and hotels through venues, then timeline, tastes,
 * routes, captions, credits, updated and center. The arrays A, P, F, H and T must be present,
 * while the other sections are optional. load only appends to the collections and never clears
 * them.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Контент путеводителя. Разбирается из assets/data.json.
 * Данные статические, поэтому хранятся в простых списках и полях.
 */
final class Data {

    /**
     * Holds five of the seven CATS keys; food and hotel are not included.
     */
    static final String[] CAT_KEYS = {"kremlin", "temple", "museum", "memorial", "city"};
    /** category key -> label, emoji, color hex */
    static final Map<String, String[]> CATS = new LinkedHashMap<>();
    static {
        // Each value is {label, emoji, color hex}, read by index in Sight.catName, catEmoji, color
        // and Venue.color. LinkedHashMap keeps this insertion order when iterating.
        CATS.put("kremlin", new String[]{"Кремль", "🏰", "#7A2A1E"});
        CATS.put("temple", new String[]{"Храмы", "⛪", "#2F5D4E"});
        CATS.put("museum", new String[]{"Музеи", "🏛️", "#8A5A1E"});
        CATS.put("memorial", new String[]{"Память и легенды", "🕯️", "#5B3A7A"});
        CATS.put("city", new String[]{"Город и природа", "🌳", "#2A5F8A"});
        CATS.put("food", new String[]{"Где поесть", "🍽️", "#C0561A"});
        CATS.put("hotel", new String[]{"Отели", "🛏️", "#1F7A7A"});
    }

    /**
     * ll stays null when the JSON has no "ll" or it holds fewer than two numbers.
     */
    static class Sight {
        String id, cat, title, tag, era, text, img, emoji;
        double[] ll;
        List<String> facts = new ArrayList<>();
        /** дополнительные ключи фото карточки (вместе с img) */
        List<String> gallery = new ArrayList<>();

        /**
         * Puts img first, then the gallery keys, skipping null, empty and repeated ones. For
         * example, img "a" with gallery ["a","b",""] gives ["a","b"].
         */
        List<String> photoKeys() {
            List<String> k = new ArrayList<>();
            if (img != null && !img.isEmpty()) k.add(img);
            for (String g : gallery) {
                if (g != null && !g.isEmpty() && !k.contains(g)) k.add(g);
            }
            return k;
        }
        /**
         * These three assume cat is a CATS key; for any other value CATS.get returns null and the
         * index access throws NullPointerException.
         */
        String catEmoji() { return CATS.get(cat)[1]; }
        String catName() { return CATS.get(cat)[0]; }
        /**
         * Color.parseColor turns "#RRGGBB" into an opaque ARGB int.
         */
        int color() { return Color.parseColor(CATS.get(cat)[2]); }
    }

    static class Person {
        String id, name, role, years, img, lead, text;
        List<String> bio = new ArrayList<>();
        List<String> facts = new ArrayList<>();
        List<String[]> see = new ArrayList<>();    // {id, label}
        List<String[]> photos = new ArrayList<>(); // {k, cap}
    }

    /**
     * kind is always "food" or "hotel", set by venues. Unlike Sight.color, color() returns the raw
     * hex string.
     */
    static class Venue {
        // n, a, d, p, u — одноимённые ключи из JSON
        String kind, id, n, tag, a, d, ico, p, u;
        double[] ll;
        String color() { return CATS.get(kind)[2]; }
    }

    static final List<Sight> sights = new ArrayList<>();
    /**
     * A repeated id keeps both sights in the list, but the map holds only the later one.
     */
    static final Map<String, Sight> byId = new HashMap<>();
    static final List<Person> people = new ArrayList<>();
    static final Map<String, Person> personById = new HashMap<>();
    static final List<Venue> food = new ArrayList<>();
    static final List<Venue> hotels = new ArrayList<>();
    /**
     * Each entry holds the first two strings of one inner array of T.
     */
    static final List<String[]> timeline = new ArrayList<>();
    static final List<String[]> tastes = new ArrayList<>();    // {t, s}
    static final List<String[]> routes = new ArrayList<>();    // {ico, t, s}
    static final Map<String, String> captions = new HashMap<>();
    /**
     * Each value is {a, l} taken from the object stored under that key in R.
     */
    static final Map<String, String[]> credits = new LinkedHashMap<>();
    /**
     * Stays "" when the JSON has no UPD.
     */
    static String updated = "";
    /**
     * Default map centre, replaced only when MC holds at least two numbers.
     */
    static double[] center = {54.7585, 38.8765};

    static void load(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("data.json");
            // The loop ends when read returns -1 at end of stream; bytes are collected before
            // decoding.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            in.close();
            // Decoding all bytes at once keeps multi-byte UTF-8 characters that straddle the 16 KB
            // buffer boundary intact.
            JSONObject root = new JSONObject(bo.toString("UTF-8"));

            // getString and getJSONArray throw on a missing key, so id, cat and title are required
            // for each sight. The optString calls without a default yield "" instead.
            JSONArray A = root.getJSONArray("A");
            for (int i = 0; i < A.length(); i++) {
                JSONObject o = A.getJSONObject(i);
                Sight s = new Sight();
                s.id = o.getString("id");
                s.cat = o.getString("cat");
                s.title = o.getString("title");
                s.tag = o.optString("tag");
                s.era = o.optString("era");
                s.text = o.optString("text");
                s.img = o.optString("img", "");
                s.emoji = o.optString("emoji", "");
                fill(o.optJSONArray("facts"), s.facts);
                fill(o.optJSONArray("gallery"), s.gallery);
                s.ll = ll(o.optJSONArray("ll"));
                sights.add(s);
                byId.put(s.id, s);
            }

            JSONArray P = root.getJSONArray("P");
            for (int i = 0; i < P.length(); i++) {
                JSONObject o = P.getJSONObject(i);
                Person p = new Person();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.role = o.optString("role");
                p.years = o.optString("years");
                p.img = o.optString("img");
                p.lead = o.optString("lead");
                p.text = o.optString("text");
                fill(o.optJSONArray("bio"), p.bio);
                fill(o.optJSONArray("facts"), p.facts);
                // In each see entry, id is required and label is optional.
                JSONArray see = o.optJSONArray("see");
                if (see != null) {
                    for (int j = 0; j < see.length(); j++) {
                        JSONObject x = see.getJSONObject(j);
                        p.see.add(new String[]{x.getString("id"), x.optString("label")});
                    }
                }
                JSONArray ph = o.optJSONArray("photos");
                if (ph != null) {
                    for (int j = 0; j < ph.length(); j++) {
                        JSONObject x = ph.getJSONObject(j);
                        p.photos.add(new String[]{x.getString("k"), x.optString("cap")});
                    }
                }
                people.add(p);
                personById.put(p.id, p);
            }

            // F and H are required; their entries get ids from position, so the third hotel
            // becomes "hotel-2".
            venues(root.getJSONArray("F"), "food", food);
            venues(root.getJSONArray("H"), "hotel", hotels);

            JSONArray T = root.getJSONArray("T");
            for (int i = 0; i < T.length(); i++) {
                JSONArray item = T.getJSONArray(i);
                timeline.add(new String[]{item.getString(0), item.getString(1)});
            }
            // TASTES may be absent, but each of its entries needs both t and s.
            JSONArray TASTES = root.optJSONArray("TASTES");
            if (TASTES != null) {
                for (int i = 0; i < TASTES.length(); i++) {
                    JSONObject x = TASTES.getJSONObject(i);
                    tastes.add(new String[]{x.getString("t"), x.getString("s")});
                }
            }
            JSONArray ROUTES = root.optJSONArray("ROUTES");
            if (ROUTES != null) {
                for (int i = 0; i < ROUTES.length(); i++) {
                    JSONObject x = ROUTES.getJSONObject(i);
                    // ico is optional; t and s are required.
                    routes.add(new String[]{x.optString("ico"), x.getString("t"), x.getString("s")});
                }
            }
            JSONObject C = root.optJSONObject("C");
            if (C != null) {
                // names() returns null for an empty object, which the null check covers.
                JSONArray keys = C.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        captions.put(keys.getString(i), C.getString(keys.getString(i)));
                    }
                }
            }
            JSONObject R = root.optJSONObject("R");
            if (R != null) {
                JSONArray keys = R.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); i++) {
                        JSONObject x = R.getJSONObject(keys.getString(i));
                        credits.put(keys.getString(i),
                                new String[]{x.optString("a"), x.optString("l")});
                    }
                }
            }
            updated = root.optString("UPD");
            double[] mc = ll(root.optJSONArray("MC"));
            if (mc != null) {
                center = mc;
            }
        } catch (Exception e) {
            // Any parse or read failure becomes an unchecked exception. Because App.onCreate calls
            // load, a broken data.json stops the app at start.
            throw new RuntimeException("Не удалось прочитать data.json", e);
        }
    }

    private static void venues(JSONArray a, String kind, List<Venue> out) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Venue v = new Venue();
            v.kind = kind;
            // The id depends on array order, so reordering F or H changes the ids.
            v.id = kind + "-" + i;
            v.n = o.getString("n");
            v.tag = o.optString("tag");
            v.a = o.optString("a");
            v.d = o.optString("d");
            v.ico = o.optString("ico");
            v.p = o.optString("p", "");
            v.u = o.optString("u", "");
            v.ll = ll(o.optJSONArray("ll"));
            out.add(v);
        }
    }

    /**
     * A null array leaves out unchanged, so optional lists keep their empty default.
     */
    private static void fill(JSONArray a, List<String> out) throws Exception {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getString(i));
        }
    }

    /**
     * Only the first two numbers are used: [54.75, 38.87, 120] gives {54.75, 38.87}, and [54.75]
     * gives null.
     */
    private static double[] ll(JSONArray a) throws Exception {
        return (a == null || a.length() < 2) ? null
                : new double[]{a.getDouble(0), a.getDouble(1)};
    }

    /** Подпись к фото по ключу; если нет — переданный запасной текст. */
    static String caption(String key, String fallback) {
        String c = captions.get(key);
        // Also returns fallback when key is null, since HashMap.get(null) finds no entry here.
        return c != null ? c : fallback;
    }

    /** Люди, которые связаны с объектом (поле «see»). */
    static List<Person> peopleFor(String placeId) {
        // The break adds each person at most once even if several see entries match. The result
        // follows the order of people.
        List<Person> out = new ArrayList<>();
        for (Person p : people) {
            for (String[] s : p.see) {
                if (s[0].equals(placeId)) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }
}
