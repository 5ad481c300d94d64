/*
 * Handles the Cancel button that AppLockController adds to the prompt on API 28, treating the
 * click as a failed authentication.
 */
package app.export;

import android.content.DialogInterface;

public final class AppLockCancelListener implements DialogInterface.OnClickListener {
    public final AppLockController controller;

    public AppLockCancelListener(AppLockController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.controller.finishAuth(false);
    }
}
