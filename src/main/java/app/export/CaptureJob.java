/*
 * Background job that decodes the camera's capture and re-encodes it as a new JPEG at quality 90,
 * then gives the page's pending file chooser its FileProvider uri. The file work runs on the
 * calling thread. Only the answer is posted to the UI thread, and filePathCallback is read and
 * cleared there, so this job touches that field on the UI thread only.
 */
package app.export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.alvifen.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Turns a camera capture into a new JPEG (re-encoding it keeps only the pixels), deletes the
 * capture, then on the main thread answers and clears the pending file chooser with the new file's
 * FileProvider uri, or with null when the capture could not be read or written.
 */
public final class CaptureJob implements Runnable {
    public final File capture;
    public final File output;
    public final MainActivity activity;

    public CaptureJob(File capture, File output, MainActivity activity) {
        this.capture = capture;
        this.output = output;
        this.activity = activity;
    }

    @Override
    public void run() {
        Uri uri = null;
        try {
            // decodeFile returns null for a missing or undecodable file, which leaves uri null and
            // ends in a null answer.
            Bitmap bitmap = BitmapFactory.decodeFile(capture.getPath());
            if (bitmap != null) {
                try (FileOutputStream out = new FileOutputStream(output)) {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        // The authority is the package name plus ".files", the same one
                        // FileUploadTest uses to build provider uris.
                        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", output);
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception, including getUriForFile rejecting the output path, clears uri so the
            // chooser still gets an answer.
            uri = null;
        } finally {
            // The camera's original file is removed on success and on failure alike.
            capture.delete();
        }
        if (uri == null) {
            // Without a uri the new JPEG is never handed out, so a partly written file is removed
            // as well.
            output.delete();
        }
        // The lambda cannot capture uri because it is reassigned above, so the value is copied
        // into an effectively final local.
        Uri result = uri;
        activity.runOnUiThread(() -> {
            ValueCallback<Uri[]> callback = activity.filePathCallback;
            if (callback != null) {
                callback.onReceiveValue(result != null ? new Uri[]{result} : null);
            }
            // The field is cleared even when it was already null, so one chooser request is
            // answered at most once.
            activity.filePathCallback = null;
        });
    }
}
