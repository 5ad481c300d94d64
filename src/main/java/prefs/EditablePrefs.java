/*
 * Wraps SharedPreferences. put writes one string through a new editor and apply(), so the value is
 * readable at once and is written to disk asynchronously.
 */
package prefs;

import android.content.SharedPreferences;

/**
 * A string setting store over SharedPreferences.
 */
public final class EditablePrefs {
    public final SharedPreferences preferences;

    public EditablePrefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public final void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
