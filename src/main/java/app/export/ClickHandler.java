/*
 * Click listener whose mode picks the action: 0 restarts the startup flow at progress 0, 1 hides
 * the retry view and reloads the WebView, and any other value starts app lock authentication.
 */
package app.export;

import android.view.View;
import android.webkit.WebView;

import com.alvifen.app.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ClickHandler(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                mainActivity.updateStartupFlow(0.0f);
                return;
            case 1:
                View retryView = mainActivity.retry;
                retryView.setVisibility(8);
                WebView webView = this.activity.web;
                webView.reload();
                return;
            default:
                AppLockController appLockController = mainActivity.unlockController;
                // Authentication starts only when a controller exists and its state's isComplete()
                // returns true; otherwise the click does nothing.
                if (appLockController != null && appLockController.state.isComplete()) {
                    appLockController.authenticate();
                    return;
                }
                return;
        }
    }
}
