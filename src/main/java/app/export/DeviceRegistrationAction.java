/*
 * Hands a push token to the loaded web page as a JSON registration object. The page receives it
 * only while the WebView's current URL passes the activity's URL validator. The script checks that
 * window.AlviFenRegisterDevice exists before calling it, so pages without that function are left
 * untouched. Either way invoke returns Unit.
 */
package app.export;

import android.webkit.WebView;

import com.alvifen.app.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import util.DocumentSniffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRegistrationAction implements Function1, OnCompleteListener<String> {
    public final MainActivity activity;
    public final String installationId;
    public final boolean permissionEnabled;

    public DeviceRegistrationAction(MainActivity mainActivity, String installationId, boolean permissionEnabled) {
        this.activity = mainActivity;
        this.installationId = installationId;
        this.permissionEnabled = permissionEnabled;
    }

    /**
     * The Firebase token task's listener: a fetched token is passed on, a failed fetch is dropped.
     */
    @Override
    public final void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            invoke(task.getResult());
        }
    }

    @Override
    public final Object invoke(Object obj) {
        String token = (String) obj;
        MainActivity mainActivity = this.activity;
        DocumentSniffer sniffer = mainActivity.urlValidator;
        WebView webView = mainActivity.web;
        if (sniffer.isAllowed(webView.getUrl())) {
            String jSONObject;
            try {
                // JSONObject escapes the strings, so its output can be placed in the script as an
                // object literal; e.g. token abc, id x1 and no permission give
                // {"token":"abc","installation_id":"x1","permission":"blocked"}.
                jSONObject = new JSONObject().put("token", token).put("installation_id", this.installationId).put("permission", this.permissionEnabled ? "enabled" : "blocked").toString();
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            WebView registerWebView = this.activity.web;
            // No callback is passed, so the script's result is discarded.
            registerWebView.evaluateJavascript("window.AlviFenRegisterDevice && window.AlviFenRegisterDevice(" + jSONObject + ");", null);
            return Unit.INSTANCE;
        } else {
            return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
