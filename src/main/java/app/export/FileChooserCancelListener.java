/*
 * When the upload dialog is cancelled, any pending WebView file callback gets a null answer and is
 * then cleared. This ends the request with no files and leaves no stale callback for the next
 * chooser.
 */
package app.export;

import android.content.DialogInterface;

import com.alvifen.app.MainActivity;

public final class FileChooserCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public FileChooserCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = null;
    }
}
