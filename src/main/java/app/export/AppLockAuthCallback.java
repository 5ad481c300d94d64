/*
 * Receives the outcome of a BiometricPrompt started by AppLockController and reports it to that
 * controller, which either ends authentication or moves to the device credential screen.
 */
package app.export;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import java.util.Arrays;

public final class AppLockAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final AppLockController controller;

    public AppLockAuthCallback(AppLockController appLockController) {
        this.controller = appLockController;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        // Errors are ignored once the controller is disposed or the credential screen has been
        // launched, so a late prompt error cannot end an authentication the credential screen now
        // handles.
        if (!this.controller.disposed && !this.controller.credentialLaunched) {
            // On API 28 these error codes switch to the device credential screen
            if (Build.VERSION.SDK_INT != 28 || !Arrays.asList(new Integer[]{11, 12, 7}).contains(Integer.valueOf(errorCode))) {
                this.controller.finishAuth(false);
            } else {
                this.controller.fallbackToCredential();
            }
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        // finishAuth itself ignores the call after disposal.
        this.controller.finishAuth(true);
    }
}
