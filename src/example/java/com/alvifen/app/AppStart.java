/*
 * Builds MainActivity from a launcher intent, or from a view intent when the url property is
 * given, and lets the preloader finish. It then reports the first visible layer, checked in the
 * order lock, startup, retry, and falls back to web when none of them shows. Last, it renders the
 * decor view into a bitmap sized from the window. Each step reads state that the step before it
 * left behind, so the steps must run in this order.
 */
package com.alvifen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README), not a test of a job and left out of the test run: Robolectric is the
 * app's host. It creates the application from the manifest, launches MainActivity with the deep
 * link given as -Durl=..., shows the window and runs the main looper so the preloader can finish,
 * then prints the layer on screen and the URL the WebView was asked to load, and saves the window
 * as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The default is an empty string when no property is passed, so the launcher intent stays
        // and startup runs without a deep link.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // setup() runs create, start, post-create, resume and visible in order, so the window is
        // attached before its views are read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainActivityTest.finishPreloader(activity);
        // The first element of the unlock controller's callback pair is read as the lock screen's
        // view. The checks below go in priority order, so a visible lock is reported even if the
        // startup layout is also visible.
        View lock = (View) activity.unlockController.callback.first;
        String layer = lock.getVisibility() == View.VISIBLE ? "lock"
                : activity.startupLayout.getVisibility() == View.VISIBLE ? "startup"
                : activity.retry.getVisibility() == View.VISIBLE ? "retry" : "web";
        System.out.println("layer on screen: " + layer);
        System.out.println("WebView asked to load: " + shadowOf(activity.web).getLastLoadedUrl());
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already
        // have a size here. ARGB_8888 keeps the alpha channel in the saved image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the encoder ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved: " + png.getAbsolutePath());
    }
}
