/*
 * Back-press callback that is enabled from construction, so it takes every back press while
 * registered. Each press walks the WebView history back one page, and only an empty history
 * finishes the activity.
 */
package app.export;

import androidx.activity.OnBackPressedCallback;

import com.alvifen.app.MainActivity;

/**
 * Back press: goes back in the WebView's history when it can, otherwise leaves the activity.
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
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
