package ru.evravik.guide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Оценка расстояния и времени пешком, а также обновление текущей геопозиции
 * через системный LocationManager.
 */
final class Geo {
    /** Извилистость маршрута относительно «по прямой». */
    static final double DIST_K = 1.3;
    /** Средняя скорость пешехода, м/мин (≈ 4.8 км/ч). */
    static final double WALK_MS = 80;

    /** Последняя известная позиция. */
    static Location me;

    /** Последнее сообщение о состоянии геолокации. */
    static String state = "";

    private static final List<Listener> listeners = new ArrayList<>();
    private static LocationManager locationManager;
    private static boolean running;

    interface Listener {
        void onLocation(Location location);
        void onState(String message);
    }

    static void add(Listener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void remove(Listener listener) {
        listeners.remove(listener);
    }

    static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Включить обновления, если пользователь дал разрешение. */
    static void start(Context context) {
        // Repeated calls are no-ops while running. Without permission it returns silently and
        // leaves state unchanged.
        if (running || !hasPermission(context)) {
            return;
        }
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            notifyState("Определение местоположения недоступно на этом устройстве.");
            return;
        }

        // Stays false when both providers are disabled. running then stays false too, so a later
        // start (on resume, after GPS is turned on) requests the updates again.
        boolean requested = false;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS reports every 2 s or 3 m of movement; the network provider every 4 s or 10
                // m.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3f,
                        locationListener, Looper.getMainLooper());
                requested = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 10f,
                        locationListener, Looper.getMainLooper());
                requested = true;
            }
            // Picks the newest cached fix across both providers. It is applied only while no
            // position is known, so it never replaces a live one.
            Location last = null;
            for (String provider : new String[]{
                    LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location cached = locationManager.getLastKnownLocation(provider);
                    if (cached != null && (last == null || cached.getTime() > last.getTime())) {
                        last = cached;
                    }
                } catch (Exception ignored) {
                    // Ошибка одного провайдера не мешает проверить остальные.
                }
            }
            if (last != null && me == null) {
                locationListener.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            notifyState("Нет доступа к местоположению.");
            return;
        }

        running = requested;
        // When a position already exists, the current accuracy message is kept instead of
        // "Определяю".
        notifyState(requested
                ? (me == null ? "Определяю местоположение…" : state)
                : "Включите геолокацию (GPS) в настройках телефона.");
    }

    /** Приостановить обновления без сброса последней известной позиции. */
    static void stop() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception ignored) { }
        }
        running = false;
    }

    static boolean running() {
        return running;
    }

    private static final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location next) {
            // Берём более точную позицию, но короткий овершут GPS не перетягивает карту.
            if (me == null || next.getAccuracy() <= me.getAccuracy() + 30f
                    || next.getTime() - me.getTime() > 12000
                    || next.getProvider().equals(me.getProvider())) {
                me = next;
                state = "Вы на карте · точность ±" + Math.round(next.getAccuracy()) + " м";
                // Iterates over a copy so a listener may remove itself during the callback.
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onLocation(next);
                }
            }
        }

        @Override public void onProviderEnabled(String provider) { }

        @Override public void onProviderDisabled(String provider) { }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    static void notifyState(String message) {
        state = message;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onState(message);
        }
    }

    /** Расстояние между точками по прямой, в метрах (формула гаверсинуса). */
    static double dist(double[] a, double[] b) {
        // Mean Earth radius in metres. Inputs are {lat, lng} in degrees.
        double R = 6371000;
        double r = Math.PI / 180;
        double dLat = (b[0] - a[0]) * r;
        double dLng = (b[1] - a[1]) * r;
        double lat1 = a[0] * r;
        double lat2 = b[0] * r;
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return R * 2 * Math.asin(Math.sqrt(h));
    }

    /** Позиция пользователя в виде {@code {lat, lng}} либо {@code null}, если позиции нет. */
    static double[] meLL() {
        // Returns a new array on each call.
        return me == null ? null : new double[]{me.getLatitude(), me.getLongitude()};
    }

    /** Расстояние от пользователя до {@code ll} в метрах; -1 — позиция ещё не определена. */
    static double distMe(double[] ll) {
        if (me == null || ll == null) {
            return -1;
        }
        return dist(meLL(), ll);
    }

    /** {@code 640 → "640 м"}, {@code 1420 → "1,4 км"}. */
    static String fmtDist(double m) {
        if (m < 950) {
            // Rounds to 10 m: 643 → "640 м". Below 10 km one decimal is shown with a comma; from
            // 10 km on, whole kilometres: 12600 → "13 км".
            return Math.round(m / 10) * 10 + " м";
        }
        double km = m / 1000;
        String s = km < 10
                ? String.format(Locale.US, "%.1f", km)
                : String.valueOf(Math.round(km));
        return s.replace('.', ',') + " км";
    }

    /** Время пешком, минуты: дистанция × {@link #DIST_K}, делённая на скорость. */
    static int walkMin(double m) {
        // 1000 m × 1.3 / 80 = 16.25 → 16 min. Never less than 1, so 0 m still gives "1 мин".
        return (int) Math.max(1, Math.round(m * DIST_K / WALK_MS));
    }

    /** Минуты → «14 мин» / «1 ч 11 мин». */
    static String fmtMin(int m) {
        if (m < 60) {
            return m + " мин";
        }
        int h = m / 60;
        int r = m % 60;
        // 71 → "1 ч 11 мин"; 120 → "2 ч", with no zero minutes.
        return h + " ч" + (r != 0 ? " " + r + " мин" : "");
    }

    /** Готовая строка для плашек «1,4 км · 5 мин пешком» либо пустая строка. */
    static String distLabel(double[] ll) {
        double m = distMe(ll);
        // The -1 from distMe, meaning no position or no coordinates, becomes an empty label.
        return m < 0 ? "" : fmtDist(m) + " · " + walkMin(m) + " мин пешком";
    }
}
