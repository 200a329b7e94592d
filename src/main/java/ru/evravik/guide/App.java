package ru.evravik.guide;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

/**
 * Стартовая инициализация: лог ошибок, интерфейс, хранилище сохранений,
 * данные путеводителя и кэш офлайн-карты.
 */
public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        // Data.load below throws on a broken data.json, so the handler must already be installed
        // for that crash to reach the log.
        CrashLog.init(this);   // первым — ловит ошибки всего остального старта
        Ui.init(this);
        Store.init(this);
        Data.load(this);

        // OSMdroid: кэш тайлов в приватную папку приложения (офлайн-карта)
        IConfigurationProvider cfg = Configuration.getInstance();
        // Runs before the setters so the values set below win over whatever the shared preferences
        // held.
        cfg.load(this, PreferenceManager.getDefaultSharedPreferences(this));
        cfg.setUserAgentValue("ZaraykGuide/1.0 (ru.evravik.guide)");
        File base = new File(getFilesDir(), "osmdroid");
        base.mkdirs();
        cfg.setOsmdroidBasePath(base);
        File tiles = new File(base, "tiles");
        tiles.mkdirs();
        cfg.setOsmdroidTileCache(tiles);
        // The tile cache may grow to 300 MB, then is trimmed back to 250 MB.
        cfg.setTileFileSystemCacheMaxBytes(300L * 1024 * 1024);
        cfg.setTileFileSystemCacheTrimBytes(250L * 1024 * 1024);
    }
}
