/*
 * Callback for the device-credential screen's result. It clears credentialLaunched before
 * reporting, then calls finishAuth with true only for RESULT_OK, so RESULT_CANCELED or any other
 * code counts as a failure. AppLockTest's API 28 case reaches it through receiveResult.
 */
package common;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.export.AppLockController;

/**
 * Result of the device-credential screen: the credential screen no longer holds the attempt, which
 * ends as passed on RESULT_OK and as failed otherwise.
 */
public final class ResultHandler implements ActivityResultCallback<ActivityResult> {
    public final AppLockController controller;

    public ResultHandler(AppLockController controller) {
        this.controller = controller;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        controller.credentialLaunched = false;
        controller.finishAuth(result.getResultCode() == Activity.RESULT_OK);
    }
}
