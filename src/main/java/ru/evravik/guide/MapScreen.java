/*
 * Builds a city map screen on osmdroid, with sight markers that always show, food and hotel
 * markers switched on and off by chips, a "me" dot with an accuracy circle, a location status
 * strip and a bottom card that opens when a marker is tapped. build creates every view and overlay
 * once and stores them in fields. focus, showRoute, onLocation, onGeoState and onShow later work
 * on those fields and return early, defer or build first while they are still null. Venue and
 * route overlays are inserted at the current index of the accuracy polygon, so they always draw
 * below the accuracy circle and the me marker. The first location fix recenters the map only near
 * Data.center, and later fixes pan the map only in follow mode.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * «Карта города» — OpenStreetMap через osmdroid, тайлы грузятся по сети.
 * Маркеры — эмодзи в кружках. Чипы: «где поесть» / отели. Кнопка 🎯 — центр на
 * моём местоположении с отслеживанием и слоем точности. Центр карты — центр города,
 * к пользователю карта переходит только если он рядом с Зарайском.
 */
class MapScreen extends Screen {
    /**
     * Created in build and null before it; most entry points check it before touching overlays or
     * the controller.
     */
    private MapView map;
    private LinearLayout card;          // всплывающая карточка по тапу на маркер
    private Marker meMarker;
    private Polygon accuracy;
    /**
     * Route overlays are replaced as a set by drawRoute, which removes the previous line and
     * markers before adding new ones.
     */
    private final List<Marker> routeMarkers = new ArrayList<>();
    private Polyline routeLine;
    private TextView followBtn;
    private TextView foodChip, hotelChip;
    private TextView status;

    /**
     * One marker per sight that has coordinates, in Data.sights order; onShow relies on this order
     * to pair markers with sights by a running index.
     */
    private final List<Marker> sightMarkers = new ArrayList<>();
    private final List<Marker> foodMarkers = new ArrayList<>();
    private final List<Marker> hotelMarkers = new ArrayList<>();
    /**
     * When true, every location fix after the first pans the map to the user; a one-finger drag
     * and focus clear it, and 🎯 toggles it.
     */
    private boolean follow = false;
    private boolean showFood = false, showHotels = false;
    /**
     * Set on the first fix after build and never reset, so automatic centering on the user happens
     * at most once.
     */
    private boolean centeredOnce = false;

    MapScreen(MainActivity a) { super(a); }

    @Override String title() { return "Карта города"; }
    @Override boolean root() { return true; }

    /**
     * Holds a sight id passed to focus before the map existed; build consumes it at its end.
     */
    private String pendingFocus;
    private List<String> routeIds = new ArrayList<>();   // последний запрошенный маршрут

    @Override
    View build() {
        MainActivity a = act;
        FrameLayout root = new FrameLayout(a);

        // ── карта osmdroid — тайлы MAPNIK с серверов OSM ──
        map = new MapView(a);
        // экран карты кэшируется между вкладками: при уходе с вкладки карту не уничтожаем
        map.setDestroyMode(false);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        map.setMinZoomLevel(4.0);
        map.setMaxZoomLevel(19.5);
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.getController().setZoom(15.4);
        map.getController().setCenter(new GeoPoint(Data.center[0], Data.center[1]));
        // ручное перетаскивание выключает режим следования
        map.setOnTouchListener((v, ev) -> {
            // Only a single-pointer drag cancels following, so a two-finger pinch keeps it;
            // returning false leaves the gesture to MapView.
            if (ev.getAction() == MotionEvent.ACTION_MOVE && follow && ev.getPointerCount() == 1)
                setFollow(false);
            return false;
        });
        root.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ── слушатель тапов: по пустой карте закрываем карточку ──
        map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            // Returning false does not consume the tap, so the card closes and the tap stays
            // unhandled here.
            @Override public boolean singleTapConfirmedHelper(GeoPoint p) { hideCard(); return false; }
            @Override public boolean longPressHelper(GeoPoint p) { return false; }
        }));

        // ── маркеры достопримечательностей ──
        for (Data.Sight s : Data.sights) {
            // Sights without coordinates get no marker; onShow must skip them the same way to keep
            // indexes aligned.
            if (s.ll == null) continue;
            Bitmap bmp = Ui.marker(s.catEmoji(), s.color(), 38, Store.isVisited(s.id));
            Marker m = marker(s.ll, bmp, s.id);
            sightMarkers.add(m);
        }
        for (Data.Venue v : Data.food) {
            if (v.ll == null) continue;
            // Venue ids get an "f:" or "h:" prefix so showCard can tell food and hotel keys from
            // plain sight ids.
            Marker m = marker(v.ll, Ui.marker("🍽️", Color.parseColor(v.color()), 32, false), "f:" + v.id);
            foodMarkers.add(m);
        }
        for (Data.Venue v : Data.hotels) {
            if (v.ll == null) continue;
            Marker m = marker(v.ll, Ui.marker("🛏️", Color.parseColor(v.color()), 32, false), "h:" + v.id);
            hotelMarkers.add(m);
        }
        // достопримечательности всегда видны
        for (Marker m : sightMarkers) map.getOverlays().add(m);

        // ── слои точности и «я» ──
        accuracy = new Polygon(map);
        accuracy.getFillPaint().setColor(0x222F6FED);
        accuracy.getOutlinePaint().setColor(0x552F6FED);
        accuracy.getOutlinePaint().setStrokeWidth(2f);
        accuracy.setVisible(false);
        map.getOverlays().add(accuracy);

        meMarker = new Marker(map);
        // The me marker has no click listener and no info window, so tapping it opens no card.
        meMarker.setIcon(new BitmapDrawable(act.getResources(), Ui.meDot(34)));
        meMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        meMarker.setInfoWindow(null);
        meMarker.setVisible(false);
        map.getOverlays().add(meMarker);

        // чипы «где поесть / отели» в левом верхнем углу
        LinearLayout chipsRow = Ui.hbox(a);
        chipsRow.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), 0);
        foodChip = Ui.chip(a, "🍽️ Где поесть", false);
        hotelChip = Ui.chip(a, "🛏️ Отели", false);
        // Each chip flips its flag, restyles itself and adds or removes its markers; the flag and
        // the overlay set change together.
        foodChip.setOnClickListener(v -> { showFood = !showFood; Ui.setChip(foodChip, showFood); toggle(foodMarkers, showFood); });
        hotelChip.setOnClickListener(v -> { showHotels = !showHotels; Ui.setChip(hotelChip, showHotels); toggle(hotelMarkers, showHotels); });
        chipsRow.addView(foodChip);
        chipsRow.addView(Ui.space(a, 1), Ui.lp(Ui.dp(8), 1));
        chipsRow.addView(hotelChip);
        root.addView(chipsRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        // ── правый стек кнопок (+/−/🎯) ──
        LinearLayout stack = Ui.vbox(a);
        stack.addView(roundBtn(a, "＋", () -> map.getController().zoomIn()));
        stack.addView(roundBtn(a, "－", () -> map.getController().zoomOut()));
        followBtn = roundBtn(a, "🎯", () -> {
            // Without a fix it only asks for location, and the dot appears later through
            // onLocation. With a fix it toggles follow and then centers in either case, so
            // switching follow off still centers once.
            if (Geo.me == null) { act.requestLocation(); act.toast("Определяю ваше местоположение…"); }
            else { setFollow(!follow); centerOnMe(); }
        });
        stack.addView(followBtn);
        FrameLayout.LayoutParams stlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        stlp.setMargins(0, 0, Ui.dp(10), Ui.dp(40));
        root.addView(stack, stlp);

        // ── плашка статуса геолокации + карточка маркера ──
        LinearLayout bottom = Ui.vbox(a);
        status = Ui.tv(a, "", 12.5f, Color.WHITE, Typeface.BOLD);
        status.setBackground(Ui.shape(0xCC2A211C, 14, 0, 0));
        status.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
        status.setVisibility(View.GONE);
        bottom.addView(status, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 10, 0, 10, 6));

        card = Ui.vbox(a);
        card.setBackground(Ui.shape(Color.WHITE, 16, Ui.LINE, 1));
        card.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        card.setVisibility(View.GONE);
        // A clickable card takes touches itself, so taps on it do not reach the map and close it
        // through the events overlay.
        card.setClickable(true);
        bottom.addView(card, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 10, 0, 10, 10));
        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Geo state or a fix may have arrived before build, when status was still null; this
        // replays them now that the views exist.
        if (!Geo.state.isEmpty()) onGeoState(Geo.state);
        if (Geo.me != null) updateMe();
        // pendingFocus is cleared before calling focus so that focus can store it again if it
        // still defers.
        if (pendingFocus != null) { String id = pendingFocus; pendingFocus = null; focus(id); }
        return root;
    }

    /**
     * Makes one 46dp button with a rounded white background and an 8dp bottom gap that spaces the
     * vertical stack.
     */
    private TextView roundBtn(Context ctx, String label, Runnable onClick) {
        TextView b = Ui.tv(ctx, label, 20, Ui.BRICK, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.shape(Color.WHITE, 24, Ui.LINE, 1.5f));
        b.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(46), Ui.dp(46));
        lp.setMargins(0, 0, 0, Ui.dp(8));
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * The id is captured by the click listener, and returning true consumes the click so only the
     * custom card reacts.
     */
    private Marker marker(double[] ll, Bitmap bmp, String id) {
        Marker m = new Marker(map);
        m.setPosition(new GeoPoint(ll[0], ll[1]));
        m.setIcon(new BitmapDrawable(act.getResources(), bmp));
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        m.setInfoWindow(null);   // используем свою карточку внизу, не стандартный bubble
        m.setOnMarkerClickListener((mm, mv) -> { showCard(id); return true; });
        return m;
    }

    /**
     * Removing each marker first means a marker is never added twice. When on, it is reinserted at
     * the index of accuracy, so with overlays [events, sights…, accuracy, me] it lands just before
     * accuracy.
     */
    private void toggle(List<Marker> list, boolean on) {
        for (Marker m : list) {
            map.getOverlays().remove(m);
            if (on) map.getOverlays().add(map.getOverlays().indexOf(accuracy), m);
        }
        map.invalidate();
    }

    private void hideCard() { card.setVisibility(View.GONE); }

    /**
     * Rebuilds the card from scratch each time it opens; a key with a venue prefix takes the venue
     * branch, and any other key is looked up as a sight id.
     */
    private void showCard(final String key) {
        MainActivity a = act;
        card.removeAllViews();
        card.setVisibility(View.VISIBLE);
        if (key.startsWith("f:") || key.startsWith("h:")) {
            Data.Venue found = null;
            boolean isFood = key.startsWith("f:");
            // Scans only the list chosen by the prefix but accepts either prefix on a match; if
            // ids repeat, the last match wins.
            for (Data.Venue x : (isFood ? Data.food : Data.hotels))
                if (("f:" + x.id).equals(key) || ("h:" + x.id).equals(key)) found = x;
            if (found == null) return;
            final Data.Venue v = found;
            card.addView(Ui.h(a, v.ico + " " + v.n, 17));
            card.addView(Ui.tv(a, v.tag + (v.a.isEmpty() ? "" : " · " + v.a), 13.5f, Ui.MUTED, Typeface.NORMAL));
            // An empty distance label leaves out the distance line.
            String ds = Geo.distLabel(v.ll);
            if (!ds.isEmpty()) card.addView(Ui.tv(a, "📍 " + ds, 13.5f, Ui.BLUE, Typeface.BOLD));
            LinearLayout rowb = Ui.hbox(a);
            TextView route = Ui.btnDark(a, "🧭 Путь"); route.setOnClickListener(x -> act.route(v.ll, v.n));
            rowb.addView(route, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The call button and its spacer are added only when the phone string is non-empty, so
            // otherwise the route button fills the row.
            if (!v.p.isEmpty()) {
                TextView call = Ui.btnLine(a, "📞 Позвонить"); call.setOnClickListener(x -> act.dial(v.p));
                rowb.addView(Ui.space(a, 1), Ui.lp(Ui.dp(8), 1)); rowb.addView(call, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            card.addView(rowb, Ui.margins(Ui.lp(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 0));
            return;
        }
        // Sight keys are the raw ids used by Data.byId.
        Data.Sight s = Data.byId.get(key);
        if (s == null) return;
        card.addView(Ui.h(a, s.catEmoji() + " " + s.title, 17));
        card.addView(Ui.tv(a, s.tag + (s.era.isEmpty() ? "" : " · " + s.era), 13.5f, Ui.MUTED, Typeface.NORMAL));
        String d = Geo.distLabel(s.ll);
        if (!d.isEmpty()) card.addView(Ui.tv(a, "📍 " + d, 13.5f, Ui.BLUE, Typeface.BOLD));
        LinearLayout rowb = Ui.hbox(a);
        TextView open = Ui.btnDark(a, "Подробнее"); open.setOnClickListener(x -> act.openSight(s.id));
        TextView route = Ui.btnLine(a, "🧭 Путь"); route.setOnClickListener(x -> act.route(s.ll, s.title));
        rowb.addView(open, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        rowb.addView(Ui.space(a, 1), Ui.lp(Ui.dp(8), 1));
        rowb.addView(route, Ui.lpw(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(rowb, Ui.margins(Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 0));
    }

    /** Центрирует карту на объект и открывает его карточку (можно звать до построения карты — запомнит). */
    void focus(String sightId) {
        if (map == null || view == null) { pendingFocus = sightId; return; }   // вью ещё не готова
        Data.Sight s = Data.byId.get(sightId);
        // Unknown sights and sights without coordinates are ignored without moving the map.
        if (s == null || s.ll == null) return;
        // Following is turned off so the next fix does not pan away from the focused sight.
        setFollow(false);
        map.getController().setZoom(17.0);
        map.getController().animateTo(new GeoPoint(s.ll[0], s.ll[1]));
        showCard(sightId);
    }

    // ── маршрут по остановкам ──
    /** Запоминает остановки маршрута (routeIds) и рисует его; если экран ещё не построен — строит его.
     *  Ошибка отрисовки пишется в CrashLog и показывается тостом. */
    void showRoute(List<String> ids) {
        // Copied, so later changes to the caller's list do not alter the stored route.
        routeIds = new ArrayList<>(ids);
        if (view == null) getView();          // если экран ещё не построен — создаём
        try { drawRoute(); }
        catch (RuntimeException e) { CrashLog.write(e); act.toast("Не удалось нарисовать маршрут: " + e); }
    }

    /** Рисует линию маршрута с пронумерованными маркерами и подгоняет зум под его границы. */
    private void drawRoute() {
        if (map == null) return;
        // Old route overlays are removed before new ones are drawn, so repeated calls never stack
        // lines.
        if (routeLine != null) map.getOverlays().remove(routeLine);
        for (Marker m : routeMarkers) map.getOverlays().remove(m);
        routeMarkers.clear();
        // An empty route only clears the old one and redraws.
        if (routeIds.isEmpty()) { map.invalidate(); return; }

        List<GeoPoint> pts = new ArrayList<>();
        // When a fix exists the line starts at the user's position, which also counts toward the
        // bounds below.
        if (Geo.me != null) pts.add(new GeoPoint(Geo.me.getLatitude(), Geo.me.getLongitude()));
        int n = 0;
        for (final String id : routeIds) {
            Data.Sight sk = Data.byId.get(id);
            // n counts only drawn stops, so numbers stay contiguous: ids [a, unknown, c] give
            // markers 1 and 2.
            if (sk == null || sk.ll == null) continue;
            n++;
            pts.add(new GeoPoint(sk.ll[0], sk.ll[1]));
            Marker m = new Marker(map);
            m.setPosition(new GeoPoint(sk.ll[0], sk.ll[1]));
            m.setIcon(new BitmapDrawable(act.getResources(), Ui.numMarker(n, 26)));
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            m.setInfoWindow(null);
            m.setOnMarkerClickListener((mm, mv) -> { showCard(id); return true; });
            routeMarkers.add(m);
        }
        routeLine = new Polyline(map);
        routeLine.setPoints(pts);
        routeLine.getOutlinePaint().setColor(0xCCC8A04A);
        routeLine.getOutlinePaint().setStrokeWidth(9f);
        routeLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
        // The line goes in first at accuracy's index, then each marker at the new index of
        // accuracy, so markers draw above the line and everything stays below accuracy.
        int idx = map.getOverlays().indexOf(accuracy);
        map.getOverlays().add(idx, routeLine);
        for (Marker m : routeMarkers) map.getOverlays().add(map.getOverlays().indexOf(accuracy), m);

        // With a single point, such as one stop and no fix, the current zoom and center stay as
        // they are.
        if (pts.size() > 1) {
            // Границы маршрута и зум, при котором он целиком влезает на экран.
            double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
            for (GeoPoint p : pts) { if (p.getLatitude() > maxLat) maxLat = p.getLatitude(); if (p.getLatitude() < minLat) minLat = p.getLatitude();
                if (p.getLongitude() > maxLon) maxLon = p.getLongitude(); if (p.getLongitude() < minLon) minLon = p.getLongitude(); }
            double cLat = (minLat + maxLat) / 2, cLon = (minLon + maxLon) / 2;
            // зум по большему размаху (долгота с коэффициентом 0.6) с запасом, в пределах 11–17.5
            double span = Math.max(maxLat - minLat, (maxLon - minLon) * 0.6);
            double zoom = Math.max(11, Math.min(17.5, span <= 0 ? 17 : Math.log(360.0 / (span * 1.6 * 2.2)) / Math.log(2)));
            map.getController().setZoom(zoom);
            map.getController().setCenter(new GeoPoint(cLat, cLon));
        }
        map.invalidate();
    }

    void centerOnMe() {
        if (map == null || Geo.me == null) return;
        map.getController().animateTo(new GeoPoint(Geo.me.getLatitude(), Geo.me.getLongitude()));
        // Zooms in only when below 16 and never zooms out of a closer view.
        if (map.getZoomLevelDouble() < 16) map.getController().setZoom(16.5);
    }

    private void setFollow(boolean on) {
        follow = on;
        if (followBtn != null) {
            // Blue filled when following, white with a line border otherwise; a null button means
            // build has not run yet.
            followBtn.setBackground(Ui.shape(on ? Ui.BLUE : Color.WHITE, 24, on ? Ui.BLUE : Ui.LINE, 1.5f));
            followBtn.setTextColor(on ? Color.WHITE : Ui.BRICK);
        }
    }

    private void updateMe() {
        if (map == null || Geo.me == null) return;
        GeoPoint p = new GeoPoint(Geo.me.getLatitude(), Geo.me.getLongitude());
        meMarker.setPosition(p);
        meMarker.setVisible(true);
        // osmdroid's pointsAsCircle takes a radius in meters, and the value is floored at 8 so a
        // very precise fix still shows a visible circle.
        accuracy.setPoints(Polygon.pointsAsCircle(p, Math.max(8f, Geo.me.getAccuracy())));
        accuracy.setVisible(true);
        if (!centeredOnce) {
            centeredOnce = true;
            // центрируем на себя только если рядом с городом; иначе держим центр города
            if (Geo.dist(Geo.meLL(), Data.center) < 15000) {
                map.getController().setZoom(16.0);
                map.getController().setCenter(p);
            }
        } else if (follow) {
            map.getController().animateTo(p);
        }
        map.invalidate();
    }

    @Override void onLocation() {
        updateMe();
        // Any fix shows the status strip with the current Geo.state text, even before onGeoState
        // is called.
        if (status != null) { status.setText("📍 " + Geo.state); status.setVisibility(View.VISIBLE); }
    }

    @Override void onGeoState(String s) {
        if (status == null) return; // экран ещё не построен — статус покажем при build
        status.setText("📍 " + s);
        // An empty state hides the strip, so clearing the state removes it.
        status.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override void onShow() {
        // отметки посещённых могли измениться — перекрасить маркеры достопримечательностей
        if (map == null) return;
        // i advances only for sights with coordinates, mirroring the build loop, so the i-th
        // marker always belongs to the same sight.
        int i = 0;
        for (Data.Sight s : Data.sights) {
            if (s.ll == null) continue;
            Marker m = sightMarkers.get(i++);
            m.setIcon(new BitmapDrawable(act.getResources(), Ui.marker(s.catEmoji(), s.color(), 38, Store.isVisited(s.id))));
        }
        // подсказка включить геолокацию
        if (!Geo.hasPermission(act))
            onGeoState("Разрешите доступ к местоположению, чтобы видеть себя на карте — нажмите 🎯");
        map.invalidate();
    }

    /** Жизненный цикл карты привязан к Activity (onResume/onPause). */
    void onActivityResume() { if (map != null) map.onResume(); }
    void onActivityPause() { if (map != null) map.onPause(); }
    /** Карта не уничтожается при уходе с вкладки, поэтому освобождаем её вместе с Activity. */
    void onActivityDestroy() { if (map != null) map.onDetach(); }
}
