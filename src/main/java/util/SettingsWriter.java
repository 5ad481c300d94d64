/*
 * Callback type for writing one string setting. An implementation receives the EditablePrefs store
 * and the value, and KEY is the shared key name.
 */
package util;

import prefs.EditablePrefs;

/**
 * The caller's writer of a string setting, handed the store that already holds the value under
 * KEY.
 */
public interface SettingsWriter {
    String KEY = "web_state";

    void write(EditablePrefs prefs, String value);
}
