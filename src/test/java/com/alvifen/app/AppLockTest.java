/*
 * Checks the app lock under Robolectric. Each case seeds the lock preference and the keyguard's
 * secure flag, builds MainActivity, then drives BiometricPrompt through its shadow. It asserts the
 * overlay, the WebView's visibility and accessibility, and the toasts. system() delivers each
 * prompt outcome and idles the main looper, so posted callbacks run before the next assertion. The
 * API 28 case lowers SDK_INT to reach the credential-screen fallback.
 */
package com.alvifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.view.View;

import app.export.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * commit() writes the flag synchronously, so it is stored before setup() builds the activity.
     */
    private ActivityController<MainActivity> start(boolean enabled, boolean secure) {
        RuntimeEnvironment.getApplication().getSharedPreferences("alvifen_app_lock", 0).edit().putBoolean("enabled", enabled).commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Returns whether the lock overlay shows, and also asserts that the WebView agrees. While
     * locked it is INVISIBLE and hidden from accessibility services with NO_HIDE_DESCENDANTS;
     * otherwise it is VISIBLE with AUTO.
     */
    private static boolean locked(MainActivity activity) {
        boolean shown = ((View) activity.unlockController.callback.first).getVisibility() == View.VISIBLE;
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE, activity.web.getVisibility());
        assertEquals(shown ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, activity.web.getImportantForAccessibility());
        return shown;
    }

    /**
     * Idling after the outcome runs whatever the app's callback posted to the main looper before
     * the caller asserts.
     */
    private static void system(Runnable result) {
        result.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Full cycle: the page enables the lock, leaving the app locks it, a cancelled prompt keeps it
     * locked, a retry unlocks it, and the page disables the lock again.
     */
    @Test
    public void pageEnablesLockWhichLocksOnLeaveAndUnlocks() throws Exception {
        ActivityController<MainActivity> controller = start(false, true);
        MainActivity activity = controller.get();
        MainActivityTest.finishPreloader(activity);
        // The disable request arrives while the enable prompt is still open. pendingResult stays
        // TRUE, so the second request does not replace the first, and the success below enables
        // the lock.
        BridgeTest.post(activity, "{\"type\":\"enableAppLock\"}");
        BridgeTest.post(activity, "{\"type\":\"disableAppLock\"}");
        assertEquals(Boolean.TRUE, activity.unlockController.pendingResult);
        system(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertTrue(activity.getSharedPreferences("alvifen_app_lock", 0).getBoolean("enabled", false));
        assertEquals("App lock enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(locked(activity));

        // Pausing and resuming stands for leaving the app and coming back; with the lock enabled,
        // that alone brings the overlay back.
        controller.pause().resume();
        assertTrue(locked(activity));
        // Error 5 is BiometricPrompt's BIOMETRIC_ERROR_CANCELED, and after it the overlay stays
        // up.
        system(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "canceled"));
        assertTrue(locked(activity));
        ((android.view.ViewGroup) activity.unlockController.callback.first).getChildAt(1).performClick();
        // The click on the overlay's second child just above started a new prompt, and this
        // success answers it and unlocks.
        system(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertFalse(locked(activity));

        // Disabling also needs a successful prompt. Only after it is the stored flag false and the
        // disabled toast shown.
        BridgeTest.post(activity, "{\"type\":\"disableAppLock\"}");
        system(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertFalse(activity.getSharedPreferences("alvifen_app_lock", 0).getBoolean("enabled", true));
        assertEquals("App lock disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coldStartWithLockAsksToUnlock() {
        // With the flag already stored on a secure device, the first setup shows the overlay and
        // opens a prompt by itself.
        MainActivity activity = start(true, true).get();
        assertTrue(locked(activity));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        system(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertFalse(locked(activity));
    }

    @Test
    public void withoutSecureLockRequestsAreDropped() {
        // Without a secure device lock the request is dropped: a toast asks for a PIN or password,
        // no pendingResult is kept, and the overlay stays shown.
        MainActivity activity = start(true, false).get();
        assertEquals("Set a secure device PIN or password to use app lock.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.unlockController.pendingResult);
        assertTrue(locked(activity));
    }

    @Test
    public void api28FallsBackToTheCredentialScreen() {
        ActivityController<MainActivity> controller = start(true, true);
        AppLockController lock = controller.get().unlockController;
        // SDK_INT is set by reflection. Saving it first and restoring it in finally keeps later
        // code on the real level even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Error 7, BIOMETRIC_ERROR_LOCKOUT, on API 28 switches to the device-credential
            // screen, which credentialLaunched records.
            new AppLockAuthCallback(lock).onAuthenticationError(7, "lockout");
            assertTrue(lock.credentialLaunched);
            // A cancel that arrives after the switch must not end the attempt, so authInProgress
            // stays true.
            new AppLockAuthCallback(lock).onAuthenticationError(5, "late");
            assertTrue(lock.authInProgress);
            Intent credential = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            // RESULT_OK for the credential intent reaches the activity's result callback, which
            // clears credentialLaunched and removes the overlay.
            shadowOf(controller.get()).receiveResult(credential, Activity.RESULT_OK, null);
            assertFalse(lock.credentialLaunched);
            assertFalse(locked(controller.get()));

            controller.pause().resume();
            // Calling the cancel listener with no dialog ends the attempt and leaves the overlay
            // shown.
            new AppLockCancelListener(lock).onClick(null, 0);
            assertFalse(lock.authInProgress);
            assertTrue(locked(controller.get()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // After the activity is destroyed, a late success is not applied, and authInProgress stays
        // true.
        controller.pause().resume().pause().stop().destroy();
        new AppLockAuthCallback(lock).onAuthenticationSucceeded(null);
        assertTrue(lock.authInProgress);
    }
}
