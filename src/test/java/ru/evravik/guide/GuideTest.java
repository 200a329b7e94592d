/*
 * Base of the Robolectric UI tests: it boots MainActivity, drives the fake main looper and finds
 * views by the text they show, so subclasses act like a user tapping labels. Views are searched
 * from root(), which is the latest showing dialog or else the activity window, and the text
 * lookups walk the tree depth-first in child order, skipping any view that is not VISIBLE. Helpers
 * that post work (click, fix, tapMap) end with idle(), so that work has run before the next
 * assertion.
 */
package ru.evravik.guide;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the program joins it and works its screens through their own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GuideTest {
    /**
     * Set by start. reset tears it down after the test; tests that destroy the activity themselves
     * set it to null so it is not torn down twice.
     */
    ActivityController<MainActivity> ctl;
    MainActivity act;

    void start() {
        // setup runs create, start, post-create, resume and visible, so the window is laid out
        // before any view lookup.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle();
    }

    /** The app's static state outlives a test in Robolectric; App.onCreate loads data.json again. */
    @After public void reset() {
        // Skipped when no activity was started or the test already destroyed it.
        if (ctl != null) ctl.pause().stop().destroy();
        Data.sights.clear(); Data.byId.clear(); Data.people.clear(); Data.personById.clear();
        Data.food.clear(); Data.hotels.clear(); Data.timeline.clear(); Data.tastes.clear();
        Data.routes.clear(); Data.captions.clear(); Data.credits.clear();
        // Clears the last fix and the location state text, so no position carries over into the
        // next test.
        Geo.me = null; Geo.state = "";
    }

    /**
     * Advances the fake clock by 300 ms and runs every main-thread task due in that time. It does
     * not wait for real background threads; JobsTest.await covers those.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix, as the phone's LocationManager reports it. */
    void fix(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // Geo asks GPS for a fix every 2 s
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The 12 m accuracy is what the map later reports as ±12 m. Both timestamps are set to
        // now, so the fix carries a current age on both clocks.
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(12); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered through the shadow LocationManager as if the GPS provider had reported it,
        // then idled so the app's listeners run.
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing, because a dismissed dialog stays the latest
        // one.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : act.getWindow().getDecorView();
    }

    /** Texts of the visible TextViews, in screen order. */
    List<String> texts() { List<String> out = new ArrayList<>(); collect(root(), out, null); return out; }

    /**
     * Recursion stops at the first view that is not VISIBLE, so texts inside hidden or gone
     * containers are left out. Either output list may be null when only the other one is wanted.
     */
    static void collect(View v, List<String> texts, List<TextView> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            if (texts != null) texts.add(((TextView) v).getText().toString());
            if (views != null) views.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }

    TextView view(String part) {
        List<TextView> views = new ArrayList<>();
        collect(root(), null, views);
        // Exact matches are tried first, so "Все" finds the label that reads exactly that before
        // any longer text that merely contains it. Only then is the first substring match in
        // screen order taken.
        for (TextView t : views) if (t.getText().toString().equals(part)) return t;
        for (TextView t : views) if (t.getText().toString().contains(part)) return t;
        return null;
    }

    boolean shows(String part) { return view(part) != null; }

    /** Taps the view that shows {@code part}: the first of it and its parents that listens to clicks. */
    void click(String part) {
        View v = view(part);
        // The failure message lists the visible texts, to show what the screen actually held.
        assertNotNull("no view with " + part + " in " + texts(), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    <T extends View> T first(Class<T> c) { return first(root(), c); }

    static <T extends View> T first(View v, Class<T> c) {
        // Only the candidate's own visibility is checked, and the search still descends into
        // groups whatever their visibility. The walk is pre-order, so an outer or earlier match
        // wins over a later one.
        if (c.isInstance(v) && v.getVisibility() == View.VISIBLE) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Visible markers on the map. */
    List<Marker> markers() {
        List<Marker> out = new ArrayList<>();
        for (Overlay o : first(MapView.class).getOverlays()) {
            // Markers faded to alpha 0 count as hidden and are left out.
            if (o instanceof Marker && ((Marker) o).getAlpha() > 0) out.add((Marker) o);
        }
        return out;
    }

    /** A finger's tap on the map at {@code ll}, handed to its overlays as MapView does. */
    void tapMap(double[] ll) {
        MapView map = first(MapView.class);
        // markers learn where they stand on screen when they are drawn
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // Projects the point with the map's current centre and zoom into pixels within the map
        // view.
        Point p = map.getProjection().toPixels(new GeoPoint(ll[0], ll[1]), null);
        // Down time, event time and meta state are 0; only the position matters to the overlays'
        // hit test.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0);
        // Skips MapView's gesture detection and calls the overlay manager directly, as MapView
        // does once a single tap is confirmed.
        map.getOverlayManager().onSingleTapConfirmed(e, map);
        idle();
    }

    /** The title in the top bar. */
    String title() {
        ViewGroup content = act.findViewById(android.R.id.content);
        // Depends on the layout being content → first child → top bar, with the title at index 1
        // of the bar. Reordering the bar's children breaks every title check.
        ViewGroup bar = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return ((TextView) bar.getChildAt(1)).getText().toString();
    }

    Intent started() {
        Intent i = shadowOf(act).getNextStartedActivity();
        // Share actions go through a chooser, and unwrapping it lets tests check the inner intent.
        // Each call consumes the next started activity, so every action's intent is read once.
        return i != null && Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    /**
     * Null when no toast has been shown since the last ShadowToast reset.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
