package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.alvifen.app.MainActivity;

/**
 * Back press: goes back in the WebView's history when it can, otherwise leaves the activity.
 */
public final class w_2 extends OnBackPressedCallback {
    public final MainActivity activity;

    public w_2(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.web.canGoBack()) {
            activity.web.goBack();
        } else {
            activity.finish();
        }
    }
}
