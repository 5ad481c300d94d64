/*
 * A Runnable, so it can be posted to the main thread, where a Toast must be shown. It shows one
 * long toast with a fixed message, the text ExportTest checks as FAILED.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Main-thread notice that a document download failed.
 */
public final class ExportNotifier implements Runnable {
    public final Context context;

    /** The kind tags the caller; every kind shows the same notice. */
    public ExportNotifier(Context context, int kind) {
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(context, "दस्तावेज़ डाउनलोड नहीं हो सका।", Toast.LENGTH_LONG).show();
    }
}
