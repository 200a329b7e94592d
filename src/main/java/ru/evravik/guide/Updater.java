/*
 * Checks a JSON version descriptor and, when it names a higher versionCode than the installed
 * package, offers a dialog that downloads the APK into the cache and hands it to the system
 * installer. check reads the descriptor on a fresh thread and posts the parsed values to the
 * main-thread Handler, where offer compares versions. download likewise reads on a background
 * thread and posts install back to the main thread. The manual flag is passed down the chain, so
 * only a check started by the button reports an up-to-date version or a failure.
 */
package ru.evravik.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Проверка обновлений: описание версии с сервера (versionCode, versionName, apk),
 * загрузка APK в кэш и передача его системному установщику через FileProvider.
 * Адрес описания — системное свойство guide.update.
 */
final class Updater {
    /**
     * Bound to the main looper: the background threads post every dialog, toast and install
     * through it, because views and startActivity must run on the main thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Static, so it lasts for the life of the process rather than of one activity. It is set
     * before the check runs, so a silent check that fails is not retried on the next activity.
     */
    private static boolean autoChecked;

    static String currentName(Context ctx) { return info(ctx).versionName; }

    /**
     * Looks up this package's own PackageInfo. Any lookup failure is rethrown unchecked, so
     * currentName and offer need no throws clause.
     */
    private static PackageInfo info(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Тихая проверка — один раз за запуск приложения. */
    static void autoCheck(MainActivity act) {
        // The flag is tested and set on the calling thread before the worker thread starts.
        if (autoChecked) return;
        autoChecked = true;
        check(act, false);
    }

    /** manual — проверка по кнопке: только она сообщает «последняя версия» и ошибки. */
    static void check(final MainActivity act, final boolean manual) {
        new Thread(() -> {
            try {
                // The property is read on every call, so it can be changed between checks; the
                // default address is used only while it is unset.
                URL url = new URL(System.getProperty("guide.update", "https://guide.example/update.json"));
                JSONObject o = new JSONObject(new String(read(url), "UTF-8"));
                int code = o.getInt("versionCode");
                String name = o.getString("versionName");
                // The apk field is resolved against the descriptor's URL. A descriptor at
                // …/update.json with "apk": "guide-1.1.apk" yields …/guide-1.1.apk in the same
                // folder, and an absolute URL in the field is taken as is.
                URL apk = new URL(url, o.getString("apk"));
                ui.post(() -> offer(act, code, name, apk, manual));
            } catch (Exception e) {
                // Network errors, malformed JSON and missing keys all land here. A silent check
                // drops them without a word.
                if (manual) ui.post(() -> act.toast("Не удалось проверить обновления."));
            }
        }).start();
    }

    private static void offer(MainActivity act, int code, String name, URL apk, boolean manual) {
        // The activity may have finished while the thread was reading, and building a dialog on it
        // would then fail.
        if (act.isFinishing()) return;
        // An equal code counts as up to date. A descriptor with versionCode 1 against an installed
        // 1 only toasts, and only when manual.
        if (code <= info(act).versionCode) {
            if (manual) act.toast("У вас последняя версия " + currentName(act) + ".");
            return;
        }
        new AlertDialog.Builder(act)
                .setTitle("Доступно обновление")
                .setMessage("Версия " + name + ". Загрузить и установить?")
                .setPositiveButton("Обновить", (d, w) -> download(act, apk))
                .setNegativeButton("Позже", null)
                .show();
    }

    private static void download(MainActivity act, URL apk) {
        // Shown on the main thread at once, before the worker thread starts.
        act.toast("Загружаю обновление…");
        new Thread(() -> {
            try {
                File dir = new File(act.getCacheDir(), "updates");
                // The result of mkdirs is ignored. If the folder cannot be made, FileOutputStream
                // throws and the failure toast appears.
                dir.mkdirs();
                // The file name is fixed, so each download overwrites the previous one.
                File f = new File(dir, "update.apk");
                // read holds the whole APK in memory before it is written out.
                try (OutputStream out = new FileOutputStream(f)) { out.write(read(apk)); }
                ui.post(() -> install(act, f));
            } catch (Exception e) {
                ui.post(() -> act.toast("Не удалось загрузить обновление."));
            }
        }).start();
    }

    private static void install(MainActivity act, File apk) {
        // FileProvider maps the cache file to a content URI under the authority package name +
        // ".fileprovider". It throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // The installer reads the file through the URI, so it needs this temporary read grant.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(i);
    }

    /**
     * Collects the whole response in 16 KiB chunks until read returns -1 at end of stream. The
     * stream is closed by try-with-resources on both success and failure.
     */
    private static byte[] read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
