/*
 * Plays the WebView provider's part for the page-to-app bridge. post() wraps a JSON string and a
 * reply proxy in boundary interfaces and calls WebViewBridge.onPostMessage with a chosen origin
 * and main-frame flag. Each case then reads what the bridge left behind: device preferences,
 * cookies, cache files, the pending payment, evaluated JavaScript, toasts and permission requests.
 * Most cases call finishPreloader first, because the first case shows a message posted before it
 * has no effect.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.createInvocationHandlerFor;

import android.Manifest;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import app.export.FileChooserCallback;
import app.webbridge.WebViewBridge;

import com.razorpay.PaymentData;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Every case posts from ORIGIN unless it tests rejection. CHOOSE is the toast the location
     * case expects whenever no city can be offered.
     */
    static final String ORIGIN = "https://health-portal.example", CHOOSE = "शहर खुद चुनें।";

    /** Does the WebView provider's part: hands the bridge a page message as boundary objects. */
    static void post(MainActivity activity, String origin, boolean mainFrame, String json) {
        // Only getData carries content; the message has no payload, no ports and no features.
        WebMessageBoundaryInterface message = new WebMessageBoundaryInterface() {
            public String getData() { return json; }
            public InvocationHandler getMessagePayload() { return null; }
            public InvocationHandler[] getPorts() { return new InvocationHandler[0]; }
            public String[] getSupportedFeatures() { return new String[0]; }
        };
        JsReplyProxyBoundaryInterface reply = new JsReplyProxyBoundaryInterface() {
            public void postMessage(String m) { }
            public void postMessageWithPayload(InvocationHandler p) { }
            // getOrCreatePeer calls the factory each time it is asked and turns any failure into a
            // test error.
            public Object getOrCreatePeer(Callable<Object> create) {
                try { return create.call(); } catch (Exception e) { throw new AssertionError(e); }
            }
            public String[] getSupportedFeatures() { return new String[0]; }
        };
        // createInvocationHandlerFor wraps each boundary object as the InvocationHandler the
        // webkit boundary passes around. A new bridge is built for every message, so no bridge
        // instance outlives a single post.
        new WebViewBridge(new FileChooserCallback(activity, 5)).onPostMessage(activity.web,
                createInvocationHandlerFor(message), Uri.parse(origin), mainFrame, createInvocationHandlerFor(reply));
    }

    /**
     * Shorthand for a main-frame message from ORIGIN.
     */
    static void post(MainActivity activity, String json) {
        post(activity, ORIGIN, true, json);
    }

    /**
     * JUnit makes a new instance for each test method, so every case starts with its own activity
     * and preferences.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final SharedPreferences device = activity.getSharedPreferences("alvifen_device", 0);

    @Test
    public void onlyTrustedWellFormedMessagesAct() throws Exception {
        String logout = "{\"type\":\"logout\"}";
        // This logout is posted before the preloader finishes, so it is not acted on.
        post(activity, logout);
        MainActivityTest.finishPreloader(activity);
        // Each of these is refused: a foreign origin, a subframe, a logout with an extra
        // 500-character pad field, malformed JSON and an unknown type.
        post(activity, "https://evil.example", true, logout);
        post(activity, ORIGIN, false, logout);
        post(activity, "{\"type\":\"logout\",\"pad\":\"" + "x".repeat(500) + "\"}");
        post(activity, "{type:logout");
        post(activity, "{\"type\":\"shutdown\"}");
        // privacy_epoch rises by one for an accepted logout. It is 0 after the seven posts above
        // and 1 after the valid one below.
        assertEquals(0, device.getLong("privacy_epoch", 0));
        post(activity, logout);
        assertEquals(1, device.getLong("privacy_epoch", 0));
    }

    @Test
    public void languageIsStoredAndTakenOnlyAtTheLanguageStep() throws Exception {
        MainActivityTest.finishPreloader(activity);
        // Only the first choice, made at the startup flow's language step, sets
        // startupFlow.language. The later "en" is still stored in preferences, while the
        // unsupported "fr" is neither taken nor stored.
        post(activity, "{\"type\":\"languageSelected\",\"language\":\"hi\"}");
        assertEquals("hi", activity.startupFlow.language);
        post(activity, "{\"type\":\"languageSelected\",\"language\":\"en\"}");
        post(activity, "{\"type\":\"languageSelected\",\"language\":\"fr\"}");
        assertEquals("hi", activity.startupFlow.language);
        assertEquals("en", activity.getSharedPreferences("alvifen_preferences", 0).getString("language", null));
    }

    @Test
    public void logoutAndAssociationManageDeviceData() throws Exception {
        MainActivityTest.finishPreloader(activity);
        // An association of 44 characters ("ab12" times 11) stores nothing. Below, 48 characters
        // ("ab12" times 12) is accepted, marks the device associated and stores refresh_pending as
        // false.
        post(activity, "{\"type\":\"deviceAssociation\",\"association\":\"" + "ab12".repeat(11) + "\"}");
        assertFalse(device.contains("association"));
        post(activity, "{\"type\":\"deviceAssociation\",\"association\":\"" + "ab12".repeat(12) + "\"}");
        assertTrue(device.getBoolean("associated", false));
        assertFalse(device.getBoolean("refresh_pending", true));
        // An exports file and a session cookie are created, so the logout below can be seen
        // removing them along with the association keys and the WebView cache.
        File export = new File(activity.getCacheDir(), "exports/a.pdf");
        export.getParentFile().mkdirs();
        export.createNewFile();
        CookieManager.getInstance().setCookie(ORIGIN, "session=1");
        post(activity, "{\"type\":\"logout\"}");
        assertNull(CookieManager.getInstance().getCookie(ORIGIN));
        assertFalse(export.exists());
        assertFalse(device.contains("association"));
        assertFalse(device.getBoolean("associated", true));
        assertTrue(shadowOf(activity.web).wasClearCacheCalled());
    }

    @Test
    public void razorpayOpensCheckoutOnceAndConfirmsOnce() throws Exception {
        MainActivityTest.finishPreloader(activity);
        // The two %d slots take booking_id and amount; the rest of the order is fixed.
        String order = "{\"type\":\"razorpay\",\"booking_id\":%d,\"payment_kind\":\"service\",\"amount\":%d,"
                + "\"currency\":\"INR\",\"key\":\"rzp_test_Abc1\",\"order_id\":\"order_Xy9\"}";
        // 9007199254740992 is 2^53, one past JavaScript's largest safe integer 2^53 − 1. An amount
        // of 10000001 is also refused. After both, no payment is pending.
        post(activity, String.format(order, 9007199254740992L, 5000));
        post(activity, String.format(order, 42, 10000001));
        assertNull(activity.pendingPayment);
        post(activity, String.format(order, 42, 5000));
        assertEquals("service", activity.pendingPayment.label);
        // The checkout activity starts through the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        // A second order while one is pending is ignored, so bookingId stays 42.
        post(activity, String.format(order, 43, 5000));
        assertEquals(42, activity.pendingPayment.bookingId);

        PaymentData data = new PaymentData();
        ReflectionHelpers.setField(data, "signature", "sig");
        // A success builds a JavaScript call into the page carrying booking id, payment id and
        // signature as JSON. The "window.X && window.X(...)" form does nothing on a page without
        // that function.
        activity.onPaymentSuccess("pay_1", data);
        assertEquals("window.AlviFenConfirmServicePayment && window.AlviFenConfirmServicePayment("
                + "{\"booking_id\":42,\"payment_id\":\"pay_1\",\"signature\":\"sig\"});", shadowOf(activity.web).getLastEvaluatedJavascript());
        // An empty script resets the shadow's last evaluated value. The repeated success below
        // then adds no script, because the first success consumed the pending payment.
        activity.web.evaluateJavascript("", null);
        activity.onPaymentSuccess("pay_1", data);
        assertEquals("", shadowOf(activity.web).getLastEvaluatedJavascript());

        post(activity, String.format(order, 44, 5000));
        // An error callback (code 2) drops the pending payment without sending any confirmation.
        activity.onPaymentError(2, "cancelled", null);
        assertNull(activity.pendingPayment);
    }

    @Test
    public void locationSuggestsTheNearestCityWithinReach() throws Exception {
        MainActivityTest.finishPreloader(activity);
        // The outcome of each post depends on the permission and on the age and position of the
        // last known network fix.
        String location = "{\"type\":\"location\"}";
        post(activity, location);
        // Without the grant, the bridge asks for coarse location. Answering DENIED through
        // onRequestPermissionsResult ends in the CHOOSE toast.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(CHOOSE, ShadowToast.getTextOfLatestToast());

        // With the permission granted but no last known location, a different toast appears that
        // ends in the same instruction.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        post(activity, location);
        assertEquals("जगह उपलब्ध नहीं है। शहर खुद चुनें।", ShadowToast.getTextOfLatestToast());
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(26.85);
        fix.setLongitude(80.95);
        // A fix 16 minutes old is refused as stale, so the age limit is under 16 minutes.
        fix.setTime(System.currentTimeMillis() - 16 * 60000L);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        post(activity, location);
        assertEquals("पुरानी जगह उपलब्ध है। शहर खुद चुनें।", ShadowToast.getTextOfLatestToast());
        // The same fix stamped with the current time is used, and the guarded suggestion function
        // is called with the nearest city's name.
        fix.setTime(System.currentTimeMillis());
        post(activity, location);
        assertEquals("window.AlviFenLocationSuggestion && window.AlviFenLocationSuggestion(\"लखनऊ\");",
                shadowOf(activity.web).getLastEvaluatedJavascript());
        // Moving the fix to 28.61, 77.21 puts it out of reach of every city the app offers, so the
        // CHOOSE toast returns.
        fix.setLatitude(28.61);
        fix.setLongitude(77.21);
        post(activity, location);
        assertEquals(CHOOSE, ShadowToast.getTextOfLatestToast());
    }
}
