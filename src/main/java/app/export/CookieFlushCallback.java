/*
 * When the value arrives and the activity is not destroyed, persists cookies, hides the startup
 * layout and loads the launch URL in the WebView; the received value itself is ignored.
 */
package app.export;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alvifen.app.MainActivity;

public final class CookieFlushCallback implements ValueCallback {
    public final MainActivity activity;

    public CookieFlushCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.destroyed) {
            // Writes the current cookies to storage before the page load starts.
            CookieManager.getInstance().flush();
            View view = mainActivity.startupLayout;
            view.setVisibility(8);
            WebView webView = mainActivity.web;
            webView.loadUrl(mainActivity.launchUrl);
        }
    }
}
