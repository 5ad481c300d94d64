/*
 * Drives MainActivity's startup preloader to its end under Robolectric, and checks that the
 * startup layout then hides and the launch URL loads. finishPreloader makes the window visible,
 * waits a bounded time for the composition that loads off the main thread, then advances the fake
 * clock. Other test classes reuse these helpers.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Lets the preloader load (on Lottie's own thread) and play to its end. */
    static void finishPreloader(MainActivity activity) throws InterruptedException {
        // Reports the window as visible first, so the preloader view can play once its composition
        // arrives.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idleUntil(() -> activity.preloaderView.getComposition() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Runs the main looper until the condition holds, giving other threads up to 20 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 10 ms give the 20 s bound. On timeout the loop just returns, and the
        // caller's assertions then fail.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** FileProvider keeps its roots for the whole JVM, while each test has its own cache dir. */
    static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void preloaderEndLoadsLaunchUrl() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.startupLayout.getVisibility());
        finishPreloader(activity);
        assertEquals(View.GONE, activity.startupLayout.getVisibility());
        assertEquals("https://health-portal.example/app/patient", shadowOf(activity.web).getLastLoadedUrl());
    }
}
