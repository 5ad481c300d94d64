/*
 * Keeps the WebView on the allowed site and handles links that point elsewhere. Both navigations
 * and individual resource requests are checked with the activity's URL validator. Off-site links
 * are acted on only when tapped in the main frame: they go to the dialer, a payment app or a
 * custom tab after format checks, and other schemes get a toast. Main-frame load errors and every
 * SSL error show the retry view, and a lost renderer closes the activity. A finished page on
 * certain paths either clears user data or re-registers the push token.
 */
package app.export;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.alvifen.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

// ─── WebView Client ───────────────────────────────────────────────────────────

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        MainActivity activity = this.activity;
        // Returning false lets the WebView load the URL itself. Every other path returns true, so
        // an off-site URL never loads inside the view, even when it is ignored.
        if (activity.urlValidator.isAllowed(request.getUrl().toString())) return false;
        // Links outside the allowed site are only handled when the user tapped them
        if (request.isForMainFrame() && request.hasGesture()) {
            Uri url = request.getUrl();
            try {
                String scheme = url.getScheme();
                String lower = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
                if (lower != null) {
                    switch (lower) {
                        case "tel": {
                            String number = url.getSchemeSpecificPart();
                            // Example: tel:+1234567890 passes with 10 digits after the optional
                            // plus. tel:12, or a number containing spaces or dashes, fails, and
                            // nothing happens.
                            if (number.matches("^\\+?[0-9]{3,15}$")) {
                                activity.startActivity(new Intent(Intent.ACTION_DIAL, url));
                            }
                            break;
                        }
                        case "upi": {
                            // Each check below breaks out silently, with no toast, when the link
                            // does not fit.
                            if (!"pay".equals(url.getHost())) break;
                            String pa = url.getQueryParameter("pa");
                            if (pa == null || !Pattern.compile("^[A-Za-z0-9._-]{2,100}@[A-Za-z]{2,40}$").matcher(pa).matches()) break;
                            if (!"INR".equals(url.getQueryParameter("cu"))) break;
                            String am = url.getQueryParameter("am");
                            // The amount allows up to seven whole digits and two decimals, so
                            // am=250.50 passes, while am=250.505 or am=12345678 fails.
                            if (am == null || !Pattern.compile("^[0-9]{1,7}(?:\\.[0-9]{1,2})?$").matcher(am).matches()) break;
                            // Only payment links with known query parameters are passed on
                            Set<String> known = kotlin.collections.SetsKt.setOf(new String[]{"pa", "pn", "am", "cu", "tr"});
                            Set<String> names = url.getQueryParameterNames();
                            boolean hasUnknown = false;
                            for (String n : names) {
                                if (!known.contains(n)) { hasUnknown = true; break; }
                            }
                            if (!hasUnknown) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                            }
                            break;
                        }
                        case "https": {
                            // Opened in a custom tab unless the URL carries user info
                            if (url.getHost() != null && new URI(url.toString()).getUserInfo() == null) {
                                CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().build();
                                Intent authIntent = tabsIntent.intent;
                                authIntent.setData(url);
                                activity.startActivity(authIntent, tabsIntent.startAnimationBundle);
                            }
                            break;
                        }
                        default:
                            activity.showToast("यह लिंक ऐप में स्वीकार नहीं है।");
                            break;
                    }
                } else {
                    activity.showToast("यह लिंक ऐप में स्वीकार नहीं है।");
                }
            } catch (ActivityNotFoundException e) {
                // ActivityNotFoundException means no installed app accepts the intent. For upi
                // links, the toast points the user to paying on the website instead.
                activity.showToast("upi".equalsIgnoreCase(url.getScheme()) ? "UPI ऐप उपलब्ध नहीं है। वेबसाइट पर QR से भुगतान करें।" : "लिंक स्वीकार नहीं हुआ।");
            } catch (Exception ignored) {
                activity.showToast("लिंक स्वीकार नहीं हुआ।");
            }
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        MainActivity activity = this.activity;
        // A null return lets the request load normally. Any resource outside the allowed site,
        // such as a script or image, gets an empty 403 response instead.
        if (activity.urlValidator.isAllowed(request.getUrl().toString())) return null;
        return new WebResourceResponse(
                "text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN, "Blocked",
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        MainActivity activity = this.activity;
        // Errors from subframes and subresources are ignored, so one failed embedded item does not
        // show the retry view.
        if (request.isForMainFrame()) {
            View retry = activity.retry;
            retry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MainActivity activity = this.activity;
        // Cancelling refuses the connection. The retry view appears for every SSL error, whether
        // or not it comes from the main frame.
        handler.cancel();
        View retry = activity.retry;
        retry.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        MainActivity activity = this.activity;
        // The WebView cannot be reused once its renderer is gone. Returning true reports the crash
        // as handled, so the app process is not killed along with it.
        view.destroy();
        activity.finish();
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity activity = this.activity;
        View progress = activity.progress;
        progress.setVisibility(View.GONE);
        if (activity.urlValidator.isAllowed(url)) {
            String path = Uri.parse(url).getPath();
            Set<String> logoutPaths = kotlin.collections.SetsKt.setOf(new String[]{"/login", "/patient/verify", "/admin-login", "/doctor-login"});
            // Paths must match exactly, so /login clears user data, but /login/ or /login?x=1 with
            // a different path does not.
            if (logoutPaths.contains(path)) {
                activity.clearUserData();
            } else if (activity.getSharedPreferences("alvifen_device", Context.MODE_PRIVATE)
                    .getBoolean("refresh_pending", false)) {
                // Runs only when the refresh_pending preference is true. It defaults to false when
                // the key is unset.
                activity.registerPushToken();
            }
        }
    }
}
