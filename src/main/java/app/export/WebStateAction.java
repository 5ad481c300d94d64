/*
 * Function object whose mode picks the behaviour and how first, second and the argument are cast.
 * Mode 0 switches between an overlay layout and the activity's WebView; any other mode stores a
 * settings value and passes it to a SettingsWriter. Arguments of the wrong type throw
 * ClassCastException.
 */
package app.export;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alvifen.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import prefs.EditablePrefs;
import util.SettingsWriter;

public final class WebStateAction implements Function1 {
    public final Object first;
    public final Object second;
    public final int mode;

    public WebStateAction(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Object second = this.second;
        Object first = this.first;
        switch (mode) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) first;
                MainActivity mainActivity = (MainActivity) second;
                boolean booleanValue = ((Boolean) obj).booleanValue();
                // True shows the layout and makes the WebView INVISIBLE and hidden, with its
                // descendants, from accessibility; false sets the layout GONE and restores the
                // WebView.
                linearLayout.setVisibility(booleanValue ? 0 : 8);
                WebView webView = mainActivity.web;
                webView.setVisibility(booleanValue ? 4 : 0);
                WebView accessibleWebView = mainActivity.web;
                accessibleWebView.setImportantForAccessibility(booleanValue ? 4 : 0);
                return Unit.INSTANCE;
            default:
                SettingsWriter writer = (SettingsWriter) first;
                String value = (String) second;
                EditablePrefs editablePrefs = (EditablePrefs) obj;
                editablePrefs.put(SettingsWriter.KEY, value);
                writer.write(editablePrefs, value);
                return null;
        }
    }
}
