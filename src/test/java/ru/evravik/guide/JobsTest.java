/*
 * Acceptance tests, one per user task. Each starts the app and works it only through visible
 * labels, then checks titles, shown texts, started intents, toasts and the persisted Store. Most
 * rest on the bundled data.json (29 sights and the counts it yields), so a changed label or data
 * entry shows up as a failed lookup. Location tests either grant permission before start, so
 * tracking begins with the activity, or grant it afterwards and replay onRequestPermissionsResult
 * with request code 77. The update test serves descriptors from a local HTTP server and polls with
 * await, because Updater's real threads are not waited for by idle.
 */
package ru.evravik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** One short test a job of shared/JOBS.md, through the app's own screens. */
public class JobsTest extends GuideTest {

    @Test public void startsOnHomeAndEachTabOpensItsScreen() {
        start();
        assertEquals(29, Data.sights.size());
        // The tile cache must sit under the app's own files folder.
        assertEquals(new File(act.getFilesDir(), "osmdroid/tiles"), Configuration.getInstance().getOsmdroidTileCache());
        // A default uncaught-exception handler has to be installed by the time the app starts.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertEquals("Зарайск — гид туриста", title());
        assertTrue(shows("Найдено: 29"));
        // The leading newline matches only the bottom tab labels, whose text carries the name on a
        // second line. A title such as "Карта города" does not contain "\nКарта", so the tab is
        // what gets tapped.
        String[][] tabs = {{"\nКарта", "Карта города"}, {"\nМаршрут", "Умный маршрут"}, {"\nМои места", "Мои места"},
                {"\nЕщё", "Ещё"}, {"\nОбзор", "Зарайск — гид туриста"}};
        for (String[] t : tabs) {
            click(t[0]);
            assertEquals(t[1], title());
        }
    }

    @Test public void searchesAndFiltersSightsAndOpensOne() throws Exception {
        start();
        // The view with id 1010 must show some text on the home screen.
        assertFalse(((TextView) act.findViewById(1010)).getText().toString().isEmpty());
        EditText search = first(EditText.class);
        RecyclerView list = first(RecyclerView.class);
        search.setText("Зарайская стоянка");
        // frame measures and lays out the list at once without idling the looper, so rows are
        // bound before any queued work runs.
        frame(list);   // typed on before its photo is decoded: the row shows a sight without a photo
        search.setText("Наследие Бахрушиных");
        frame(list);
        // Real time for a background photo decode begun for the earlier query to finish; idle then
        // delivers its result. The first row must still hold no drawable afterwards.
        Thread.sleep(500);
        idle();
        assertNull(first(list.getChildAt(0), ImageView.class).getDrawable());
        // This word is not in the kremlin's title, so the search must look past titles to find the
        // single match.
        search.setText("прямоугольник");
        idle();
        assertTrue(shows("Найдено: 1"));
        assertTrue(shows("Зарайский кремль"));
        search.setText("ничего такого");
        idle();
        assertTrue(shows("Ничего не найдено. Попробуйте другой запрос или фильтр."));
        // The query is cleared before the category filters, so their counts (4, then 9) come from
        // the filters and the data alone.
        search.setText("");
        click("Музеи");
        assertTrue(shows("Найдено: 4"));
        click("Если дождь");
        assertTrue(shows("Найдено: 9"));
        click("Все");
        search.setText("Голубкин");
        idle();
        click("Дом-музей А. С. Голубкиной");
        assertEquals("Дом-музей А. С. Голубкиной", title());
    }

    /** A frame of the list at once, as the phone draws one between two letters. */
    static void frame(View v) {
        // Exact specs at the current size, then layout in place: the same pass a drawn frame would
        // make, with no change of bounds.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    @Test public void putsTheNearestFirst() {
        start();
        click("Сначала ближайшие");
        // Without permission the first tap only toasts and asks for it.
        assertTrue(toast().startsWith("Включите определение местоположения"));
        assertNotNull(shadowOf(act).getLastRequestedPermission());
        grantLocation();
        // Request code 77 and a grant result of 0 (PERMISSION_GRANTED) replay the user accepting
        // the dialog.
        act.onRequestPermissionsResult(77, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        fix(54.7575, 38.8770);
        click("Сначала ближайшие");
        assertTrue(shows("Ближе всего к вам"));
        // After this tap the third text below the heading is not the nearest sight; after the next
        // tap both the text right under the heading and the third one are Троицкая церковь, so the
        // nearest sight leads both the heading block and the sorted list.
        assertFalse(texts().get(texts().indexOf("Ближе всего к вам") + 3).equals("Троицкая церковь"));
        click("Сначала ближайшие");
        List<String> t = texts();
        int near = t.indexOf("Ближе всего к вам");
        assertEquals("Троицкая церковь", t.get(near + 1));
        assertEquals("Троицкая церковь", t.get(near + 3));
        assertTrue(shows("мин пешком"));
    }

    @Test public void showsASightPage() {
        // Granted before start, so location tracking is running when the sight page opens.
        grantLocation();
        start();
        click("Зарайский кремль");
        // The fix comes after the page is open, so the "От вас" distance line must appear on an
        // already shown page.
        fix(54.7575, 38.8770);
        assertEquals("Зарайский кремль", title());
        for (String s : new String[]{"🏰 Кремль · каменная крепость XVI века", "🕰 1528–1531", "📍 От вас: ",
                "Интересно знать", "👤 Дмитрий Пожарский — князь, воевода", "Никольский собор  ·  ",
                "🏛️ Музей-заповедник «Зарайский кремль»  ·  ", "• Архив путеводителя (CC BY 4.0)"}) {
            assertTrue(s, shows(s));
        }
        // This sight's entry is expected to be absent from the kremlin's related list.
        assertFalse(shows("Памятник князю Фёдору, Евпраксии и Ивану  ·  "));
        click("Проложить путь");
        // The route intent carries the sight's own coordinates in a geo: URI.
        assertTrue(started().getData().toString().startsWith("geo:54.7614,38.8843?q="));
        click("Поделиться");
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).startsWith("Зарайский кремль — каменная крепость XVI века"));
        click("На карте");
        assertEquals("Карта города", title());
        assertTrue(shows("Подробнее"));
    }

    @Test public void showsPhotosFullScreen() {
        start();
        click("Зарайский кремль");
        ViewPager2 pager = first(ViewPager2.class);
        // Switches to the second photo without animation, so the pager's inner RecyclerView
        // already holds a holder for position 1.
        pager.setCurrentItem(1, false);
        idle();
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Caption plus position out of the total, here the second of three photos.
        assertTrue(shows("Стены кремля  (2/3)"));
        first(ViewPager2.class).setCurrentItem(0, false);
        idle();
        assertTrue(shows("Зарайский кремль\nФото: Архив путеводителя · CC BY 4.0  (1/3)"));
        click("×");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void keepsFavourites() {
        start();
        // The first star on the home list belongs to the first row, the kremlin.
        click("☆");
        assertTrue(Store.isFav("kremlin"));
        click("Избранное");
        assertTrue(shows("Найдено: 1"));
        click("\nМои места");
        assertTrue(shows("Зарайский кремль"));
        // Unstarring from Мои места empties the favourites list there at once.
        click("★");
        assertTrue(shows("Пока пусто."));
        click("\nОбзор");
        click("Все");
        click("Никольский собор");
        // On a sight page the star button carries a text label, and it changes to read as saved.
        click("☆ В избранное");
        assertTrue(shows("★ В избранном"));
        assertTrue(Store.isFav("nikolsky"));
    }

    @Test public void keepsTheTouristPassport() {
        start();
        click("\nКарта");
        click("\nОбзор");
        click("Зарайский кремль");
        click("Я здесь был");
        assertEquals("Отмечено в вашем «паспорте туриста»", toast());
        assertTrue(shows("✓ Я здесь был"));
        click("\nКарта");
        Bitmap icon = null;
        for (Marker m : markers()) {
            // The kremlin marker is picked by its exact coordinates, the same ones the geo: intent
            // above carries.
            if (m.getPosition().getLatitude() == 54.7614 && m.getPosition().getLongitude() == 38.8843) {
                icon = ((BitmapDrawable) m.getIcon()).getBitmap();
            }
        }
        // the check's green badge in the top right corner
        assertEquals(Ui.GREEN, icon.getPixel(icon.getWidth() - Math.round(icon.getWidth() * 0.2f) - 1, 3));
        click("\nМои места");
        assertTrue(shows("Посещено мест: 1 из 29"));
        // One visited place out of 29 gives progress 1, so the bar's maximum must be the sight
        // count.
        assertEquals(1, first(ProgressBar.class).getProgress());
        assertTrue(shows("🥾 Первые шаги"));
        click("Сбросить отметки");
        assertTrue(shows("Посещено мест: 0 из 29"));
        assertFalse(shows("Первые шаги"));
    }

    @Test public void showsTheCityMap() {
        start();
        click("\nКарта");
        // With no layers switched on, each of the 29 sights has exactly one visible marker.
        assertEquals(29, markers().size());
        tapMap(Data.byId.get("kurgan").ll);
        assertTrue(shows("🕯️ Курган"));
        assertTrue(shows("Подробнее"));
        // A tap on an empty spot closes the info bubble.
        tapMap(new double[]{54.75, 38.80});
        assertFalse(shows("Подробнее"));
        click("Где поесть");
        // Food places add three markers; a second tap on "Где поесть" removes them again, and
        // hotels add two, giving 31.
        assertEquals(32, markers().size());
        tapMap(Data.food.get(0).ll);
        assertTrue(shows("☕ Кафе на Советской"));
        click("Позвонить");
        assertEquals("tel:+70000000001", started().getData().toString());
        click("Где поесть");
        click("Отели");
        assertEquals(31, markers().size());
        MapView map = first(MapView.class);
        double zoom = map.getZoomLevelDouble();
        click("＋");
        // Two fake seconds let the zoom animation finish before the level is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(map.getZoomLevelDouble() > zoom);
        ctl.pause().stop().destroy();
        ctl = null;
        // ctl is nulled so reset does not destroy the activity a second time.
        assertNull(map.getTileRequestCompleteHandler());   // the kept map is released with the activity
    }

    @Test public void findsMyLocation() {
        start();
        click("📍");
        assertEquals("Карта города", title());
        String[] perms = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, perms[0]);
        // −1 is PERMISSION_DENIED for both requested permissions.
        act.onRequestPermissionsResult(77, perms, new int[]{-1, -1});
        assertTrue(shows("📍 Доступ к местоположению запрещён."));
        grantLocation();
        ShadowLocationManager lm = shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are off, so the grant that follows must end in the enable-GPS hint rather
        // than a fix.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        act.onRequestPermissionsResult(77, perms, new int[]{0, 0});
        assertTrue(shows("📍 Включите геолокацию (GPS) в настройках телефона."));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);   // the user turns GPS on and comes back
        // Pause and resume stand in for returning from settings; the location check reruns on
        // resume.
        ctl.pause().resume();
        fix(54.7575, 38.8770);
        assertTrue(shows("📍 Вы на карте · точность ±12 м"));
        // One more than the 29 sights: the user's own position marker.
        assertEquals(30, markers().size());
        MapView map = first(MapView.class);
        map.getController().setCenter(new GeoPoint(54.70, 38.80));
        click("🎯");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The map is moved away first, so 🎯 must bring the centre back to the fix, within 0.0005°
        // on each axis.
        assertEquals(54.7575, map.getMapCenter().getLatitude(), 0.0005);
        assertEquals(38.8770, map.getMapCenter().getLongitude(), 0.0005);
    }

    @Test public void saysWhenYouAreNearASight() {
        grantLocation();
        start();
        // This fix lies close enough to the beach to raise the nearby banner.
        fix(54.7665, 38.8915);
        assertTrue(shows("📍 Вы рядом: Городской пляж"));
        click("Открыть");
        assertEquals("Городской пляж", title());
    }

    @Test public void buildsASmartRoute() {
        grantLocation();
        start();
        // A fix far from every sight: starting from there, no sight fits the default time.
        fix(55.7558, 37.6173);
        click("\nМаршрут");
        click("Где я сейчас");
        click("✨ Составить маршрут");
        assertTrue(shows("За это время ничего не успеть."));
        click("От кремля");
        click("✨ Составить маршрут");
        // "От кремля" starts at the kremlin, and the default budget is three hours.
        assertTrue(shows("Маршрут на 3 ч"));
        assertTrue(view(" мест · около ").getText().toString().endsWith(" пешком"));
        // Travel minutes, viewing minutes and the finish time as H:MM.
        assertTrue(view("в пути ").getText().toString().matches("в пути \\d+ мин · осмотр ~\\d+ мин · к \\d+:\\d\\d"));
        click("1 ч");
        click("На машине");
        click("Кремль");
        click("✨ Составить маршрут");
        // Composing a route stores the chosen hours as minutes, the travel mode and the
        // categories, without the one switched off.
        assertEquals(60, Store.planMinutes());
        assertEquals("car", Store.planMode());
        assertFalse(Store.planCats().contains("kremlin"));
    }

    @Test public void walksAReadyMadeRoute() {
        start();
        click("\nМаршрут");
        click("На машине");
        click("Классика на день");
        assertTrue(view(" мест · около ").getText().toString().endsWith(" на машине"));
        List<String> t = texts();
        int at = t.indexOf("Прогулка «Классика на день»");
        List<String> stops = new ArrayList<>();
        // Collects, in screen order, the texts after the route heading that equal a sight title,
        // and maps them to ids. The list must match the preset's ids in both members and order.
        for (String s : t.subList(at, t.size())) for (Data.Sight x : Data.sights) if (x.title.equals(s)) stops.add(x.id);
        assertEquals(Arrays.asList(Planner.PRESETS[0].ids), stops);
    }

    @Test public void actsOnARoute() {
        start();
        click("\nМаршрут");
        click("✨ Составить маршрут");
        // The stop count is the first word of the summary line.
        int n = Integer.parseInt(view(" мест · около ").getText().toString().split(" ")[0]);
        click("Открыть в Яндекс.Картах");
        String url = started().getData().toString();
        assertTrue(url.startsWith("https://yandex.ru/maps/?rtext=") && url.endsWith("&rtt=pd"));
        // Yandex route points are joined by '~', so n stops give n pieces; rtt=pd is the
        // pedestrian mode.
        assertEquals(n, url.split("~").length);
        click("Поделиться");
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).startsWith("Маршрут по Зарайску"));
        click("Сохранить");
        assertEquals("Маршрут сохранён — он появится в «Моих местах»", toast());
        // The saved route keeps every stop of the shown one.
        assertEquals(n, Store.routeIds().size());
        click("Показать на карте");
        assertEquals("Карта города", title());
        // Shown on the map as one polyline with a point per stop.
        assertEquals(n, routeLine().getActualPoints().size());
        click("\nМои места");
        assertTrue(shows("💾 Сохранённый маршрут"));
        click("Показать на карте");
        assertEquals(n, routeLine().getActualPoints().size());
        // Destroying and starting a new activity shows that the saved route outlives the activity.
        ctl.pause().stop().destroy();
        start();
        click("\nМаршрут");
        assertTrue(shows("Ваш сохранённый маршрут"));
    }

    private Polyline routeLine() {
        Polyline line = null;
        // Keeps the last Polyline overlay, or null if there is none.
        for (Overlay o : first(MapView.class).getOverlays()) if (o instanceof Polyline) line = (Polyline) o;
        return line;
    }

    @Test public void listsPlacesToEatAndStay() {
        grantLocation();
        start();
        // A fix near the town centre, so the cards can show walking minutes.
        fix(54.7585, 38.8765);
        click("\nЕщё");
        click("Где поесть и остановиться");
        for (String s : new String[]{"☕ Кафе на Советской", "📌 ул. Советская", "Обновлено: декабрь 2026", "🛏️ Где остановиться",
                "🏨 Гостиница у реки", "мин пешком"}) {
            assertTrue(s, shows(s));
        }
        click("Позвонить");
        // Calling opens the dialer, not a direct call.
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        click("Сайт");
        assertEquals("https://guide.example/cafe", started().getData().toString());
        click("Путь");
        // Path builds a geo: URI at the place's coordinates.
        assertTrue(started().getData().toString().startsWith("geo:54.7588,38.878?q="));
    }

    @Test public void showsPeople() {
        start();
        click("\nЕщё");
        click("Люди Зарайска");
        assertTrue(shows("Кирилл Мерецков"));
        click("Анна Голубкина");
        assertEquals("Анна Голубкина", title());
        for (String s : new String[]{"скульптор · 1864–1927", "Уроженка Зарайска", "Голубкина училась", "Родилась в семье",
                "Интересно знать", "Фотографии"}) {
            assertTrue(s, shows(s));
        }
        // A related sight on a person's page opens that sight's own page.
        click("Дом-музей А. С. Голубкиной — дом-музей");
        assertEquals("Дом-музей А. С. Голубкиной", title());
    }

    @Test public void showsHistory() {
        start();
        click("\nЕщё");
        click("История города");
        List<String> t = texts();
        // The text right after the first year must be the first timeline entry's event.
        assertEquals(Data.timeline.get(0)[1], t.get(t.indexOf("1146") + 1));
        assertTrue(shows("1980"));
    }

    @Test public void showsHowToGetThereAndWhatToTaste() {
        start();
        click("\nЕщё");
        click("Как добраться");
        assertTrue(shows("🚆 Электричка и автобус"));
        assertTrue(shows("Что попробовать"));
        assertTrue(shows("Сбитень"));
    }

    @Test public void showsAboutWithTheCrashLog() {
        start();
        // Written before the screen opens, so the About page must show the entry.
        CrashLog.write(new IllegalStateException("test crash"));
        click("\nЕщё");
        click("О приложении");
        assertTrue(shows("Версия 1.0."));
        assertTrue(shows("test crash"));
        assertTrue(shows("• Архив путеводителя (CC BY 4.0)\n• Архив путеводителя\n• Фото-заглушка (CC0)"));
        click("Очистить журнал");
        assertEquals("Журнал очищен", toast());
        // Clearing removes the log's contents, not just the shown text.
        assertEquals("", CrashLog.read());
    }

    @Test public void checksForUpdates() throws Exception {
        // Port 0 lets the system pick a free port, read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // same.json is built inline at version 1; every other path is served from the
            // stubs/update folder relative to the working directory.
            byte[] b = path.equals("/same.json")   // a descriptor at the installed version
                    ? "{\"versionCode\": 1, \"versionName\": \"1.0\", \"apk\": \"guide-1.1.apk\"}".getBytes("UTF-8")
                    : Files.readAllBytes(Paths.get("stubs/update", path));
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            start();
            click("\nЕщё");
            // Set after start and before the tap, since Updater reads the property on each check.
            System.setProperty("guide.update", base + "/update.json");
            click("Проверить обновления (версия 1.0)");
            assertEquals("Проверяю…", toast());
            // await polls, because the descriptor is fetched on a real thread and the dialog
            // appears only once its post runs.
            AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Версия 1.1. Загрузить и установить?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent install = await(() -> shadowOf(act).getNextStartedActivity());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The content URI is under the package's fileprovider authority and names the cache
            // file updates/update.apk.
            assertEquals("content://ru.evravik.guide.fileprovider/updates/update.apk", install.getData().toString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertTrue(new File(act.getCacheDir(), "updates/update.apk").exists());

            System.setProperty("guide.update", base + "/same.json");
            click("Проверить обновления");
            // The predicate skips earlier toasts such as "Проверяю…" and waits for the one that
            // reports the result.
            assertEquals("У вас последняя версия 1.0.", await(() -> toast().startsWith("У вас") ? toast() : null));
            // With the server stopped the next manual check fails to connect.
            server.stop(0);
            click("Проверить обновления");
            assertEquals("Не удалось проверить обновления.", await(() -> toast().startsWith("Не удалось") ? toast() : null));
            // Cleared so the silent check below can be shown to toast nothing at all.
            ShadowToast.reset();
            Updater.check(act, false);   // the silent check at start
            // Real time for the check's thread to fail, then idle runs anything it posted.
            Thread.sleep(500);
            idle();
            assertNull(toast());
        } finally {
            server.stop(0);
            System.clearProperty("guide.update");
        }
    }

    /** Waits for what the app's background thread hands to the main thread. */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        // Up to 100 rounds of idling and a 50 ms real sleep, about 5 s of wall time, before the
        // wait gives up.
        for (int i = 0; i < 100; i++) {
            idle();
            T t = what.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test public void goesBack() {
        start();
        click("Зарайский кремль");
        // ‹ is the top bar's back button.
        click("‹");
        assertEquals("Зарайск — гид туриста", title());
        click("\nКарта");
        // Back from a tab returns to the home tab.
        act.onBackPressed();
        assertEquals("Зарайск — гид туриста", title());
        click("Зарайский кремль");
        act.onBackPressed();
        assertEquals("Зарайск — гид туриста", title());
        assertFalse(act.isFinishing());
        // Back on the home screen with nothing above it finishes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test public void logsCrashesAndHandsThemOn() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // Installed before CrashLog.init, so init finds it as the handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        start();
        CrashLog.init(act.getApplication());
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        // join makes sure the thread has died and the handlers have run before the checks.
        t.join();
        assertEquals("boom", handed.get(0).getMessage());
        assertTrue(CrashLog.read().contains("IllegalStateException: boom"));
    }
}
