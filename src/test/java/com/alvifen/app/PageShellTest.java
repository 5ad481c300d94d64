/*
 * Calls the WebViewClient and WebChromeClient that MainActivity installs on its WebView directly,
 * with hand-built requests, instead of loading pages. JUnit makes a new instance for each test
 * method, so every test gets a fresh activity with its own client and ShadowActivity. Started
 * activities and toasts are read back through Robolectric shadows.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.*;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PageShellTest {
    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Only the URL, the frame flag and the gesture flag vary. The request is never a redirect,
        // is always GET and has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebViewClient client = shadowOf(activity.web).getWebViewClient();
    private final ShadowActivity shadow = shadowOf(activity);

    /**
     * The client must consume every tapped link. The result is the intent it started, or null when
     * it started nothing.
     */
    private Intent tap(String url) {
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url, true, true)));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void tappedLinksLeaveTheAppOnlyByTheirRules() {
        // A same-origin link returns false, so the WebView navigates by itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://health-portal.example/x", true, true)));
        assertEquals(Intent.ACTION_DIAL, tap("tel:+911234567890").getAction());
        assertNull(tap("tel:12"));
        // A payment link with the usual fields opens a viewer, but one that carries an extra url
        // parameter is refused.
        assertEquals(Intent.ACTION_VIEW, tap("upi://pay?pa=clinic.pay@okbank&pn=Clinic&am=250.50&cu=INR").getAction());
        assertNull(tap("upi://pay?pa=clinic.pay@okbank&am=250&cu=INR&url=x"));
        // Other https hosts open in a Custom Tab, which the session extra identifies. A URL with
        // user info is refused.
        Intent tab = tap("https://maps.example/clinic");
        assertEquals(Uri.parse("https://maps.example/clinic"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertNull(tap("https://user@maps.example/"));
        // Unsupported schemes such as mailto start nothing and show the refusal toast that is
        // checked next.
        assertNull(tap("mailto:care@health-portal.example"));
        assertEquals("यह लिंक ऐप में स्वीकार नहीं है।", ShadowToast.getTextOfLatestToast());
        // Without a user gesture, even an allowed dial link is consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("tel:+911234567890", true, false)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void paymentLinkWithoutAppShowsToast() {
        // Makes Robolectric throw when no installed activity resolves an intent, so the payment
        // link finds no handler.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(tap("upi://pay?pa=clinic.pay@okbank&am=250&cu=INR"));
        assertEquals("UPI ऐप उपलब्ध नहीं है। वेबसाइट पर QR से भुगतान करें।", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subresourcesOutsideTheOriginAreBlocked() {
        // Off-origin subresources get a 403 response. A null result for same-origin ones lets the
        // WebView load them normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(activity.web, request("https://tracker.example/p.js", false, false));
        assertEquals(403, blocked.getStatusCode());
        assertNull(client.shouldInterceptRequest(activity.web, request("https://health-portal.example/app.js", false, false)));
    }

    @Test
    public void loadErrorsShowRetryAndRetryReloads() {
        // An error on a subresource leaves the retry panel hidden. Only a main-frame error shows
        // it.
        client.onReceivedError(activity.web, request("https://health-portal.example/img.png", false, false), null);
        assertEquals(View.GONE, activity.retry.getVisibility());
        client.onReceivedError(activity.web, request("https://health-portal.example/", true, false), null);
        assertEquals(View.VISIBLE, activity.retry.getVisibility());
        // Clicking child index 1 of the retry panel hides the panel and reloads exactly once.
        activity.retry.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.retry.getVisibility());
        assertEquals(1, shadowOf(activity.web).getReloadInvocations());

        boolean[] cancelled = {false};
        // The SSL error is cancelled, not proceeded with, and it also shows the retry panel.
        client.onReceivedSslError(activity.web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://health-portal.example/"));
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, activity.retry.getVisibility());

        shadowOf(activity.web).getWebChromeClient().onProgressChanged(activity.web, 40);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        shadowOf(activity.web).getWebChromeClient().onProgressChanged(activity.web, 100);
        assertEquals(View.GONE, activity.progress.getVisibility());

        // A lost render process is reported as handled by returning true, and the activity
        // finishes.
        assertTrue(client.onRenderProcessGone(activity.web, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedPagesClearDataOnLoginOrReRegister() {
        // Finishing a login page, here one with a query, raises privacy_epoch from 0 to 1.
        client.onPageFinished(activity.web, "https://health-portal.example/login?x=1");
        assertEquals(1, activity.getSharedPreferences("alvifen_device", 0).getLong("privacy_epoch", 0));
        // With refresh_pending set, the next login page leaves the epoch at 1. It tries to
        // re-register instead, which without Firebase only shows the configuration toast.
        activity.getSharedPreferences("alvifen_device", 0).edit().putBoolean("refresh_pending", true).commit();
        client.onPageFinished(activity.web, "https://health-portal.example/login/");
        assertEquals(1, activity.getSharedPreferences("alvifen_device", 0).getLong("privacy_epoch", 0));
        assertEquals("Notifications के लिए Firebase configuration आवश्यक है।", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPermissionRequestsAreDenied() {
        boolean[] denied = {false};
        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://health-portal.example"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        // Back walks the WebView history while there is any, and finishes the activity once there
        // is none.
        shadowOf(activity.web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentStaysInsideTheSystemBars() {
        View root = (View) activity.web.getParent();
        // System-bar insets of 63 at the top and 126 at the bottom become the padding of the
        // WebView's parent.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build());
        assertEquals(63, root.getPaddingTop());
        assertEquals(126, root.getPaddingBottom());
    }
}
