/*
 * Drives the app lock: authenticate() opens a BiometricPrompt, or the device credential screen
 * below API 28 or when the prompt sends it there, and every outcome ends in finishAuth(), which
 * updates the DualFlag state, saves the enabled setting and reports to the callback. The callback
 * receives true while authentication runs and the state's isComplete() value otherwise. The
 * credential screen's result goes to a ResultHandler built with this controller.
 */
package app.export;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.Toast;

import android.hardware.biometrics.BiometricManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;

import com.alvifen.app.MainActivity;
import common.ResultHandler;

import java.util.concurrent.Executor;

public final class AppLockController {
    public final MainActivity activity;
    /**
     * Blocks repeated authenticate() calls until finishAuth() clears it.
     */
    public boolean authInProgress;
    public final ActivityResultLauncher credentialLauncher;
    public final WebStateAction callback;
    public CancellationSignal cancellationSignal;
    public boolean credentialLaunched;
    public boolean disposed;
    /**
     * Requested enabled value, applied and saved only on success; null means just unlock.
     */
    public Boolean pendingResult;
    public final SharedPreferences prefs;
    public final DualFlag state;

    public AppLockController(MainActivity mainActivity, WebStateAction stateAction) {
        this.activity = mainActivity;
        this.callback = stateAction;
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("alvifen_app_lock", 0);
        this.prefs = sharedPreferences;
        boolean enabled = sharedPreferences.getBoolean("enabled", false);
        DualFlag flag = new DualFlag();
        flag.enabled = enabled;
        // Both flags start from the saved setting: stored true gives enabled and locked true, so
        // an enabled lock starts locked.
        flag.locked = enabled;
        this.state = flag;
        // AndroidX requires registerForActivityResult before the activity is STARTED, so this
        // controller must be created during early setup.
        this.credentialLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this));
    }

    public final void fallbackToCredential() {
        Intent intent = this.activity.getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent("Unlock AlviFen", "Confirm your device lock");
        // A null intent means no device credential can be confirmed, so authentication fails at
        // once.
        if (intent == null) {
            finishAuth(false);
            return;
        }
        // Set before launch so AppLockAuthCallback stops reacting to prompt errors; reset if
        // launching throws.
        this.credentialLaunched = true;
        try {
            this.credentialLauncher.launch(intent);
        } catch (Exception unused) {
            this.credentialLaunched = false;
            finishAuth(false);
        }
    }

    public final void authenticate() {
        if (!this.authInProgress && !this.disposed) {
            MainActivity mainActivity = this.activity;
            boolean deviceSecure = mainActivity.getSystemService(KeyguardManager.class).isDeviceSecure();
            if (!deviceSecure) {
                // With no secure lock screen nothing can be confirmed, so any pending change is
                // dropped and the current state is reported.
                Toast.makeText(mainActivity, "Set a secure device PIN or password to use app lock.", 1).show();
                this.pendingResult = null;
                this.callback.invoke(this.state.isComplete());
                return;
            }
            this.authInProgress = true;
            this.callback.invoke(Boolean.TRUE);
            // Without BiometricPrompt the device credential screen is used instead
            if (Build.VERSION.SDK_INT < 28) {
                fallbackToCredential();
                return;
            }
            Executor executor = Build.VERSION.SDK_INT >= 28 ? ContextCompat.getMainExecutor(mainActivity) : ExecutorCompat.create(new Handler(mainActivity.getMainLooper()));
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(mainActivity).setTitle("Unlock AlviFen").setSubtitle("Confirm your device lock");
            if (Build.VERSION.SDK_INT >= 30) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else if (Build.VERSION.SDK_INT >= 29) {
                builder.setDeviceCredentialAllowed(true);
            } else {
                // On API 28 the prompt needs a negative button, since device credential cannot be
                // allowed there; Cancel counts as failure.
                builder.setNegativeButton("Cancel", executor, new AppLockCancelListener(this));
            }
            this.cancellationSignal = new CancellationSignal();
            BiometricPrompt prompt = builder.build();
            CancellationSignal signal = this.cancellationSignal;
            prompt.authenticate(signal, executor, new AppLockAuthCallback(this));
        }
    }

    public final void finishAuth(boolean succeeded) {
        if (!this.disposed) {
            this.authInProgress = false;
            DualFlag flag = this.state;
            if (succeeded) {
                Boolean bool = this.pendingResult;
                if (bool != null) {
                    boolean booleanValue = bool.booleanValue();
                    flag.enabled = booleanValue;
                    flag.locked = booleanValue;
                    this.prefs.edit().putBoolean("enabled", booleanValue).apply();
                }
                // Example: pendingResult TRUE sets both flags, saves enabled=true, then clears
                // locked and shows App lock enabled; with null, success only clears locked.
                flag.locked = false;
                if (bool != null) {
                    Toast.makeText(this.activity, bool.booleanValue() ? "App lock enabled" : "App lock disabled", 0).show();
                }
            }
            // Failure also drops the pending change.
            this.pendingResult = null;
            this.callback.invoke(flag.isComplete());
        }
    }
}
