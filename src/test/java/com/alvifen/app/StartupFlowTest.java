/*
 * Checks MainActivity's startup. A stored language becomes a cookie before the landing page loads,
 * and a failed preloader still leads to the page. Recreation either skips or resumes the
 * preloader, and deep links pass only trusted paths through the next parameter. It also checks
 * DocumentSniffer's origin rule directly. Most cases call MainActivityTest.finishPreloader,
 * because the page loads only when startup ends.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.webkit.CookieManager;

import app.export.ResultErrorHandler;
import util.DocumentSniffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {
    /**
     * The page that loads when no trusted deep link is given.
     */
    static final String LANDING = "https://health-portal.example/app/patient";

    private static MainActivity startWithLanguage(String language) throws Exception {
        // Written before the activity is built, because the stored language takes effect during
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("alvifen_preferences", 0).edit().putString("language", language).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.finishPreloader(activity);
        return activity;
    }

    @Test
    public void storedLanguageSetsCookieBeforeLoading() throws Exception {
        MainActivity activity = startWithLanguage("hi");
        // The value hi is kept and sent to the site as the alvifen_language cookie.
        assertTrue(CookieManager.getInstance().getCookie("https://health-portal.example").contains("alvifen_language=hi"));
        assertEquals(View.GONE, activity.startupLayout.getVisibility());
        assertEquals(LANDING, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test
    public void unsupportedStoredLanguageCountsAsNone() throws Exception {
        MainActivity activity = startWithLanguage("fr");
        // fr is not supported, so the flow holds no language and sets no cookie. The page still
        // loads.
        assertNull(activity.startupFlow.language);
        assertNull(CookieManager.getInstance().getCookie("https://health-portal.example"));
        assertEquals(LANDING, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test
    public void failedPreloaderStillMovesOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Feeds the preloader a load failure. Idling the main looper then lets the fallback hide
        // the startup layout and load the page.
        new ResultErrorHandler(activity).onResult(new IllegalStateException("no composition"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.startupLayout.getVisibility());
        assertEquals(LANDING, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test
    public void recreationResumesOrSkipsThePreloader() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.finishPreloader(controller.get());
        // Once the preloader has finished, a recreated activity has no preloader view and loads
        // the page at once.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertNull(recreated.preloaderView);
        assertEquals(LANDING, shadowOf(recreated.web).getLastLoadedUrl());

        Bundle saved = new Bundle();
        // A saved progress of 0.5 makes the new preloader resume from at least that point.
        saved.putFloat("logo_progress", 0.5f);
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        MainActivityTest.idleUntil(() -> resumed.preloaderView.getComposition() != null);
        assertTrue(resumed.preloaderView.getProgress() >= 0.5f);
    }

    @Test
    public void deepLinksKeepOnlyTrustedPaths() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://health-portal.example/bookings/42?x=1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity activity = controller.get();
        // The query is dropped and the path travels URL-encoded in next. A foreign host or a null
        // link gives the bare landing page.
        assertEquals(LANDING + "?next=%2Fbookings%2F42", activity.launchUrl);
        assertEquals(LANDING, activity.buildLaunchUrl("https://evil.example/bookings/42"));
        assertEquals(LANDING, activity.buildLaunchUrl(null));

        // A link that arrives before startup ends is held until the preloader finishes. After
        // that, new links load at once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://health-portal.example/orders/7")));
        assertNull(shadowOf(activity.web).getLastLoadedUrl());
        MainActivityTest.finishPreloader(activity);
        assertEquals(LANDING + "?next=%2Forders%2F7", shadowOf(activity.web).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://health-portal.example/notifications")));
        assertEquals(LANDING + "?next=%2Fnotifications", shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test
    public void onlyHttpsOnTheAppOriginIsTrusted() {
        // Only https on the app host passes, with no port or the default 443, and with no user
        // info.
        DocumentSniffer sniffer = new DocumentSniffer(14);
        assertTrue(sniffer.isAllowed("https://health-portal.example/app"));
        assertTrue(sniffer.isAllowed("https://health-portal.example:443/"));
        for (String url : new String[]{"http://health-portal.example/app", "https://health-portal.example.evil.example/",
                "https://health-portal.example:8443/", "https://user@health-portal.example/", null}) {
            assertFalse(url, sniffer.isAllowed(url));
        }
    }
}
