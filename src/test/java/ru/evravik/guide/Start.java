/*
 * Robolectric smoke run that builds MainActivity and lets its pending main-thread work finish. It
 * then prints the visible texts and any latest alert dialog message, and renders the decor view to
 * a PNG. Reading texts and drawing come after the looper loop so they see the settled screen.
 */
package ru.evravik.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric: App from the manifest, MainActivity on a phone-sized
 * screen; prints the texts of the first screen and writes target/start.png. Run by start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of 100 ms sleep plus idling the main looper give background work about two
        // seconds to post results back before anything is read.
        for (int i = 0; i < 20; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        View root = act.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        GuideTest.collect(root, texts, null);
        // Empty texts are skipped and newlines flattened, so each text prints as one line.
        for (String t : texts) if (!t.isEmpty()) System.out.println(t.replace('\n', ' '));
        // Only the most recently shown dialog is reported; null means none appeared.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        if (update != null) System.out.println("dialog: " + shadowOf(update).getMessage());
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
        // is zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The target directory must already exist, or opening the stream throws; PNG ignores the
        // quality value of 100.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
