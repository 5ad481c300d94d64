/*
 * Connects the WebView's browser-side events to the activity. Web permission requests are all
 * denied, and load progress drives the progress bar. For file uploads, the page URL and accept
 * types are checked first, and then the callback is stored on the activity, replacing any older
 * one. A capture-enabled image request goes straight to the camera. Otherwise a dialog lists the
 * matching options, and its click and cancel listeners take over.
 */
package app.export;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvifen.app.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams params) {
        MainActivity activity = this.activity;
        java.util.Set<String> allowed = kotlin.collections.SetsKt.setOf(new String[]{
            "image/*", "image/png", "image/jpeg", "application/pdf", ".pdf", ".png", ".jpg", ".jpeg"
        });
        // A rejected request still gets a null answer and returns true, which ends it without
        // files instead of leaving the page waiting.
        if (!activity.urlValidator.isAllowed(webView.getUrl())) {
            callback.onReceiveValue(null);
            return true;
        }
        // Any non-blank accept type outside the allowed set rejects the request
        for (String accept : params.getAcceptTypes()) {
            // Types are lowercased before the check, so IMAGE/PNG passes, while video/mp4 ends the
            // request.
            if (!kotlin.text.StringsKt.isBlank(accept)
                    && !allowed.contains(accept.toLowerCase(java.util.Locale.ROOT))) {
                callback.onReceiveValue(null);
                return true;
            }
        }
        // Only one pending callback is kept. An older one is answered with null before it is
        // replaced.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        // Records the stored privacy epoch, or 0 if it is unset, at the moment the chooser opens.
        activity.chooserEpoch = activity.getSharedPreferences("alvifen_device", Context.MODE_PRIVATE)
                .getLong("privacy_epoch", 0L);

        boolean wantsImage = false;
        for (String t : params.getAcceptTypes()) {
            // A blank accept type counts as an image, so a page that gives an empty type string is
            // offered photo options.
            if (kotlin.text.StringsKt.isBlank(t) || t.startsWith("image/") || kotlin.collections.SetsKt.setOf(new String[]{".jpg", ".jpeg", ".png"}).contains(t)) {
                wantsImage = true; break;
            }
        }
        boolean wantsPdf = false;
        for (String t : params.getAcceptTypes()) {
            if ("application/pdf".equals(t) || ".pdf".equals(t)) { wantsPdf = true; break; }
        }

        if (wantsImage && params.isCaptureEnabled()) {
            MainActivity.startCameraCapture(activity);
            return true;
        }

        java.util.ArrayList<String> options = new java.util.ArrayList<>();
        if (wantsImage) options.addAll(java.util.Arrays.asList(new String[]{"Take photo", "Choose image"}));
        if (wantsPdf) options.add("Choose document");
        // Reached when the accept list is empty, since neither loop then sets a flag. The stored
        // callback is answered and cleared so nothing stays pending.
        if (options.isEmpty()) {
            if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Upload file");
        CharSequence[] items = options.toArray(new String[0]);
        DialogInterface.OnClickListener listener = new ChooserOptionListener(options, activity);
        builder.setItems(items, listener);
        builder.setOnCancelListener(new FileChooserCancelListener(activity));
        builder.create().show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        MainActivity activity = this.activity;
        View progress = activity.progress;
        // Any value below 100 keeps the bar visible, and 100 hides it.
        progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        ProgressBar bar = activity.progress;
        bar.setProgress(newProgress);
    }
}
