/*
 * Handles several activity results, chosen by mode: 0 and 1 answer the WebView's pending file
 * chooser with a picked document, 2 finishes a camera capture, 3 registers the push token, and any
 * other mode suggests the nearest city when the Boolean is true. Modes 0 and 1 always clear
 * filePathCallback after answering, so each chooser request is answered once.
 */
package app.export;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;

import com.alvifen.app.MainActivity;
import util.DocumentSniffer;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

public final class FileChooserCallback implements ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    public FileChooserCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        Uri uri;
        switch (this.mode) {
            case 0:
                uri = (Uri) obj;
                ValueCallback<Uri[]> pickCallback = this.activity.filePathCallback;
                if (pickCallback != null) {
                    // A cancelled pick arrives as null and is passed on as null, which WebView
                    // treats as a cancelled chooser.
                    pickCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
                }
                this.activity.filePathCallback = null;
                return;
            case 1:
                uri = (Uri) obj;
                // Only PDF, PNG and JPEG are accepted; e.g. a text/plain URI, or one whose type
                // the resolver cannot tell, is answered as a cancel.
                if (uri != null && !Arrays.asList(new String[]{"application/pdf", "image/png", "image/jpeg"}).contains(this.activity.getContentResolver().getType(uri))) {
                    uri = null;
                }
                ValueCallback<Uri[]> documentCallback = this.activity.filePathCallback;
                if (documentCallback != null) {
                    documentCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
                }
                this.activity.filePathCallback = null;
                return;
            case 2:
                boolean captured = ((Boolean) obj).booleanValue();
                MainActivity mainActivity = this.activity;
                Uri captureUri = mainActivity.captureUri;
                if (captureUri != null) {
                    // Revokes both read and write grants (flags 1|2) on the capture URI, whether
                    // or not a photo was taken.
                    mainActivity.revokeUriPermission(captureUri, 3);
                }
                File file = this.activity.captureFile;
                MainActivity captureActivity = this.activity;
                // The capture fields are cleared before the result is handled, so a later capture
                // starts fresh.
                captureActivity.captureFile = null;
                captureActivity.captureUri = null;
                if (captured && file != null) {
                    MainActivity currentActivity = this.activity;
                    DocumentSniffer sniffer = currentActivity.urlValidator;
                    WebView webView = currentActivity.web;
                    // The photo is kept only if the page URL still passes the validator and
                    // chooserEpoch equals the stored privacy_epoch, which defaults to 0. Otherwise
                    // the file is deleted and the chooser cancelled.
                    if (sniffer.isAllowed(webView.getUrl()) && this.activity.chooserEpoch == currentActivity.getSharedPreferences("alvifen_device", 0).getLong("privacy_epoch", 0L)) {
                        // The photo is processed off the main thread into a new randomly named
                        // .jpg beside it; filePathCallback is neither answered nor cleared here.
                        new Thread(new CaptureJob(file, new File(file.getParentFile(), UUID.randomUUID().toString() + ".jpg"), this.activity)).start();
                        return;
                    }
                }
                // A rejected or cancelled capture deletes the temporary file and answers the
                // chooser with null.
                if (file != null) {
                    file.delete();
                }
                ValueCallback<Uri[]> captureCallback = this.activity.filePathCallback;
                if (captureCallback != null) {
                    captureCallback.onReceiveValue(null);
                }
                this.activity.filePathCallback = null;
                return;
            case 3:
                ((Boolean) obj).booleanValue();
                // Runs whether the Boolean is true or false.
                this.activity.registerPushToken();
                return;
            default:
                boolean granted = ((Boolean) obj).booleanValue();
                if (granted) {
                    this.activity.suggestNearestCity();
                } else {
                    this.activity.showToast("शहर खुद चुनें।");
                }
                return;
        }
    }
}
