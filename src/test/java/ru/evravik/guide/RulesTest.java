/*
 * Tests of the rules behind the screens: Geo's distances and formats, Planner's budgets, radius,
 * rain filter, leg times and ordering, Store persistence, Data.load's defaults, CrashLog's tail,
 * the home filter and the nearby banner. Several run without start(), relying on Data already
 * filled by the application's onCreate. Some rewrite Data.sights or byId directly and leave reset
 * to clear them afterwards. Distances rest on one degree of latitude being about 111195 m, so an
 * offset of 65 / 111195.0 degrees puts a point about 65 m north.
 */
package ru.evravik.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
public class RulesTest extends GuideTest {

    @Test public void geoMeasuresAndFormats() {
        // One degree of latitude along a meridian, within 1 m.
        assertEquals(111195, Geo.dist(new double[]{54, 38}, new double[]{55, 38}), 1);
        assertEquals("950 м", Geo.fmtDist(949));
        // Below 950 m in metres; from 950 m in kilometres with one decimal and a comma, from 10 km
        // in whole kilometres.
        assertEquals("1,0 км", Geo.fmtDist(950));
        assertEquals("9,9 км", Geo.fmtDist(9940));
        assertEquals("10 км", Geo.fmtDist(10000));
        assertEquals("59 мин", Geo.fmtMin(59));
        assertEquals("1 ч", Geo.fmtMin(60));
        assertEquals("1 ч 11 мин", Geo.fmtMin(71));
        // A walk of 0 m still counts as one minute.
        assertEquals(1, Geo.walkMin(0));
        assertEquals(16, Geo.walkMin(1000));
        // Empty while there is no fix.
        assertEquals("", Geo.distLabel(Data.byId.get("kremlin").ll));
    }

    @Test public void plannerKeepsToBudgetRadiusRainAndLegs() {
        double[] k = Data.byId.get("kremlin").ll;
        HashSet<String> all = new HashSet<>(Arrays.asList(Data.CAT_KEYS));
        for (int budget : new int[]{60, 120, 180, 240, 360}) {
            Planner.Result r = Planner.build(k, budget, "walk", all, false);
            assertFalse(r.stops.isEmpty());
            // Each build may overrun its budget by at most 8%: 180 minutes allows up to 194.4.
            assertTrue(r.total <= budget * 1.08);
        }
        // With the same large budget, a sight left out on foot is reached by car, so the search
        // radius depends on the mode.
        assertFalse(ids(Planner.build(k, 3000, "walk", all, false)).contains("darovoe"));
        assertTrue(ids(Planner.build(k, 3000, "car", all, false)).contains("darovoe"));
        // With the rain flag set, only museums and temples are picked.
        for (Planner.Stop s : Planner.build(k, 3000, "walk", all, true).stops) {
            assertTrue(s.s.cat.equals("museum") || s.s.cat.equals("temple"));
        }
        assertTrue(Planner.build(k, 3000, "walk", new HashSet<>(Collections.singleton("memorial")), false).stops.size() > 1);
        assertEquals(Arrays.asList("kremlin", "trinity"),
                ids(Planner.fromIds(k, Arrays.asList("kremlin", "nope", "trinity"), "walk")));

        double[] a = {54.0, 38.0};
        // 0.0126° of latitude is about 1401 m.
        assertEquals(7, Planner.leg(a, new double[]{54.0126, 38.0}, "car"));      // 1401 m by car
        assertEquals(23, Planner.leg(a, new double[]{54.0126, 38.0}, "walk"));
        // 0.005° is about 556 m; a leg this short is timed on foot even in car mode, 9 minutes
        // against 7 for the longer drive.
        assertEquals(9, Planner.leg(a, new double[]{54.005, 38.0}, "car"));       // 556 m: on foot

        // By car a leg over 700 m is quicker than a shorter one: put in order by distance, the picks
        // overrun their budget by more than 8%, and the sight of lower priority is dropped.
        Data.sights.clear();
        // 690 m is under 700 m, so this leg counts as on foot, while the 1380 m one counts as
        // driven.
        Data.sights.add(sight("matchet", "М", new double[]{54.0 + 690 / 111195.0, 38.0}));
        Data.sights.add(sight("princes", "П", new double[]{54.0 + 1380 / 111195.0, 38.0}));
        assertEquals(Collections.singletonList("princes"), ids(Planner.build(a, 38, "car", all, false)));
    }

    private static Data.Sight sight(String id, String title, double[] ll) {
        // Every text field is set empty and the category is memorial, so the sight passes the
        // category filters used here; ll may be null.
        Data.Sight s = new Data.Sight();
        s.id = id; s.cat = "memorial"; s.title = title; s.tag = ""; s.era = ""; s.text = ""; s.img = ""; s.ll = ll;
        return s;
    }

    private static List<String> ids(Planner.Result r) {
        List<String> out = new ArrayList<>();
        for (Planner.Stop s : r.stops) out.add(s.s.id);
        return out;
    }

    @Test public void plannerOrderIsNeverLongerThanTheGreedyOne() {
        // A fixed seed keeps the 40 rounds the same on every run.
        Random rnd = new Random(7);
        double[] start = Data.center;
        for (int round = 0; round < 40; round++) {
            List<Data.Sight> pick = new ArrayList<>(Data.sights);
            Collections.shuffle(pick, rnd);
            // Each round takes 3 to 12 sights, since nextInt(10) gives 0 to 9.
            pick = pick.subList(0, 3 + rnd.nextInt(10));
            List<Data.Sight> left = new ArrayList<>(pick);
            double greedy = 0;
            double[] cur = start;
            while (!left.isEmpty()) {
                Data.Sight best = left.get(0);
                // Greedy nearest neighbour from the start point, keeping the first of equal
                // distances; its total distance is the bound Planner.order must meet.
                for (Data.Sight s : left) if (Geo.dist(cur, s.ll) < Geo.dist(cur, best.ll)) best = s;
                greedy += Geo.dist(cur, best.ll);
                cur = best.ll;
                left.remove(best);
            }
            List<Data.Sight> order = Planner.order(start, pick);
            assertEquals(new HashSet<>(pick), new HashSet<>(order));
            // Same sights, no lost or added ones, and a route no longer than the greedy one, with
            // 1e-6 m allowed for rounding.
            assertTrue(Planner.timeline(start, order, "walk").dist <= greedy + 1e-6);
        }
    }

    @Test public void storeKeepsTogglesRoutesAndPlanDefaults() {
        // Before anything is chosen, the plan's categories default to all of them.
        assertEquals(new HashSet<>(Arrays.asList(Data.CAT_KEYS)), Store.planCats());
        start();
        click("☆");
        // The star is set in one activity and checked in a new one.
        ctl.pause().stop().destroy();
        start();
        assertTrue(shows("★"));
        Store.saveRoute(Arrays.asList("kremlin", "trinity"), "car", 95);
        assertEquals(Arrays.asList("kremlin", "trinity"), Store.routeIds());
        assertEquals("car", Store.routeMode());
        assertEquals(95, Store.routeTotal());
        // Saving an empty list overwrites the earlier route.
        Store.saveRoute(new ArrayList<String>(), "walk", 0);
        assertTrue(Store.routeIds().isEmpty());
    }

    @Test public void dataLoadsOptionalPartsAndFallsBack() throws Exception {
        // Empties the data the application already loaded, so the counts below come only from this
        // document.
        reset();
        Data.load(withData("{\"A\": [{\"id\": \"a\", \"cat\": \"city\", \"title\": \"A\", \"ll\": [54.1, 38.1]},"
                + " {\"id\": \"b\", \"cat\": \"city\", \"title\": \"B\", \"ll\": [54.1]}],"
                + " \"P\": [{\"id\": \"p\", \"name\": \"P\", \"see\": [{\"id\": \"a\"}], \"photos\": [{\"k\": \"x\"}]}],"
                + " \"F\": [], \"H\": [], \"T\": [[\"1146\", \"t\"]], \"R\": {\"x\": {\"a\": \"Автор\"}}}"));
        assertEquals(2, Data.sights.size());
        assertArrayEquals(new double[]{54.1, 38.1}, Data.byId.get("a").ll, 0);
        // A sight with a single coordinate gets a null position, not a half-filled array.
        assertNull(Data.byId.get("b").ll);
        assertEquals("", Data.byId.get("a").img);
        // Links and photos become [id, caption] pairs, with an empty caption when none is given.
        assertArrayEquals(new String[]{"a", ""}, Data.people.get(0).see.get(0));
        assertArrayEquals(new String[]{"x", ""}, Data.people.get(0).photos.get(0));
        assertEquals(Collections.singletonList(Data.people.get(0)), Data.peopleFor("a"));
        assertTrue(Data.tastes.isEmpty() && Data.routes.isEmpty() && Data.captions.isEmpty());
        assertEquals("запасная", Data.caption("x", "запасная"));
        assertArrayEquals(new String[]{"Автор", ""}, Data.credits.get("x"));
        assertEquals("", Data.updated);
        // The document has no centre, so the default town centre is kept.
        assertArrayEquals(new double[]{54.7585, 38.8765}, Data.center, 0);
        try {
            // A document with only A, P, F and H does not load, and the failure carries the
            // user-facing message.
            Data.load(withData("{\"A\": [], \"P\": [], \"F\": [], \"H\": []}"));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Не удалось прочитать data.json", e.getMessage());
        }
    }

    /** The app's context with {@code json} as its assets/data.json. */
    private static Context withData(String json) throws Exception {
        // Packs json as assets/data.json into a temporary zip that the AssetManager can mount.
        File zip = File.createTempFile("data", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("assets/data.json"));
            z.write(json.getBytes("UTF-8"));
        }
        // A fresh AssetManager is built and given the zip through reflection, since that
        // constructor and addAssetPath are not public API.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        // Only getAssets is replaced; every other call goes to the real application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    @Test public void crashLogReadsTheTailAndClears() throws Exception {
        // Five crash entries make the file grow past 6000 characters.
        for (int i = 0; i < 5; i++) CrashLog.write(new IllegalStateException("crash " + i));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
        String whole = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(whole.length() > 6000);
        // read returns only the last 6000 characters of the file.
        assertEquals(whole.substring(whole.length() - 6000), CrashLog.read());
        CrashLog.clear();
        assertEquals("", CrashLog.read());
    }

    @Test public void homeFilterTreatsSpacesEmptyMatchesAndUnknownDistances() {
        // A sight without coordinates is put first in the data before the screen loads it.
        Data.Sight x = sight("x", "Собор без координат", null);
        Data.sights.add(0, x);
        Data.byId.put("x", x);
        grantLocation();
        start();
        first(EditText.class).setText("   ");
        idle();
        // A query of only spaces counts as empty, so all 30 sights are listed.
        assertTrue(shows("Найдено: 30"));
        assertTrue(shows("Зарайск"));
        click("Избранное");
        // No favourites are set, so the filter finds nothing and the empty notice shows.
        assertTrue(shows("Найдено: 0"));
        assertTrue(shows("Ничего не найдено."));
        click("Все");
        fix(54.7611, 38.8846);
        click("Сначала ближайшие");
        first(EditText.class).setText("собор");
        idle();
        List<String> rows = new ArrayList<>();
        for (String t : texts()) if (Data.byId.containsKey(id(t))) rows.add(id(t));
        // Matches are sorted by distance from the fix, and the sight with no known distance comes
        // last.
        assertEquals(Arrays.asList("predtecha", "kremlin", "nikolsky", "x"), rows);
    }

    private static String id(String title) {
        // Maps a shown text to a sight id, or "" for texts that are no title.
        for (Data.Sight s : Data.sights) if (s.title.equals(title)) return s.id;
        return "";
    }

    @Test public void bannerNeedsSixtyMetresComesOncePerSightAndObeysTheSwitch() {
        grantLocation();
        start();
        double[] k = Data.byId.get("kurgan").ll;
        // 65 m from the kurgan is outside the banner's reach.
        fix(k[0] + 65 / 111195.0, k[1]);
        assertFalse(shows("Вы рядом"));
        // 50 m is inside it.
        fix(k[0] + 50 / 111195.0, k[1]);
        assertTrue(shows("📍 Вы рядом: Курган"));
        click("×");
        // Moving about 1.1 km away and back does not raise the banner for the same sight a second
        // time.
        fix(k[0] + 0.01, k[1]);
        fix(k[0], k[1]);
        assertFalse(shows("Вы рядом"));
        click("\nЕщё");
        // Turning the switch off is stored at once.
        first(Switch.class).performClick();
        assertFalse(Store.alerts());
        double[] b = Data.byId.get("beach").ll;
        // Even right at another sight, no banner shows while alerts are off.
        fix(b[0], b[1]);
        assertFalse(shows("Вы рядом"));
    }
}
