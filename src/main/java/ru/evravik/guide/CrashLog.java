package ru.evravik.guide;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Локальный журнал необработанных ошибок: при вылете сведения дописываются в файл
 * и могут быть прочитаны при следующем запуске.
 */
final class CrashLog {
    private static File file;

    static void init(Context ctx) {
        file = new File(ctx.getFilesDir(), "crash.log");
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the previous handler instead of replacing it, so the default crash handling still
        // runs after the log is written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            write(e);
            if (prev != null) {
                prev.uncaughtException(t, e);   // дальше — прежнему обработчику
            }
        });
    }

    static void write(Throwable e) {
        // Does nothing before init has set the file.
        if (file == null) {
            return;
        }
        // Appends, so the file keeps growing across crashes until clear() deletes it.
        try (PrintWriter pw = new PrintWriter(new FileWriter(file, true))) {
            pw.println("=== " + new Date());
            e.printStackTrace(pw);
        } catch (Exception ignored) {
            // не смогли записать лог — не страшно
        }
    }

    /** Последние ~6 КБ журнала (ошибка хранится в самом его конце). */
    static String read() {
        if (file == null || !file.exists()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // Reads only the tail: a 10000-byte log skips 4000 bytes and returns the last 6000.
            int want = (int) Math.min(file.length(), 6000);
            byte[] buf = new byte[want];
            in.skip(file.length() - want);
            int n = in.read(buf);
            in.close();
            // An empty file makes read return -1; the max turns that into an empty string.
            return new String(buf, 0, Math.max(n, 0), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void clear() {
        if (file != null) {
            file.delete();
        }
    }
}
