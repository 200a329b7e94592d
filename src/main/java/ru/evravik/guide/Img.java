/*
 * Loads JPEG images from assets into ImageViews, decoding on a pool of three threads with
 * power-of-two subsampling and keeping results in an LRU cache sized by memory. init() must be
 * called first, because decode() reads assets through the stored application context. load() tags
 * the view with the path and uses the cache when it can; otherwise it queues a decode and posts
 * the bitmap back to the main thread, but only if the tag still matches.
 */
package ru.evravik.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Загрузка изображений из assets: ленивая декодировка + кэш. */
final class Img {
    private static Context app;
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> cache;
    static {
        // One seventh of the maximum heap, in KB; a 256 MB heap gives 37449. sizeOf counts in KB
        // to match.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 7);
        cache = new LruCache<String, Bitmap>(kb) {
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
        };
    }

    static void init(Context c) { app = c.getApplicationContext(); }

    /** Нормализация пути: "/" заменяется на "_". */
    static String flat(String p) { return p.replace('/', '_'); }

    /**
     * A slash becomes a double underscore, so t("a/b") gives img/t/a__b.jpg.
     */
    private static String name(String p) { return p.replace("/", "__"); }
    static String p(String rel) { return "img/p/" + name(rel) + ".jpg"; }
    static String t(String rel) { return "img/t/" + name(rel) + ".jpg"; }

    static void load(final ImageView view, final String assetPath, final int targetW) {
        // No picture: the tag is cleared too, so an older pending decode cannot fill this view.
        if (assetPath == null) { view.setTag(null); view.setImageDrawable(null); return; }
        view.setTag(assetPath);
        Bitmap cached = cache.get(assetPath);
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageDrawable(null);
        pool.execute(new Runnable() { public void run() {
            final Bitmap bmp = decode(assetPath, targetW);
            if (bmp != null) cache.put(assetPath, bmp);
            ui.post(new Runnable() { public void run() {
                // The tag check drops results for a view that was reassigned to another path in
                // the meantime.
                if (assetPath.equals(view.getTag()) && bmp != null) view.setImageBitmap(bmp);
            }});
        }});
    }

    private static Bitmap decode(String path, int targetW) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            InputStream is = app.getAssets().open(path);
            BitmapFactory.decodeStream(is, null, o); is.close();
            int s = 1;
            while (o.outWidth / (s * 2) >= targetW) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
            InputStream is2 = app.getAssets().open(path);
            Bitmap b = BitmapFactory.decodeStream(is2, null, o2); is2.close();
            return b;
        } catch (Exception e) { return null; }
    }
}
