/*
 * A language code and an on/off flag. The supported codes are "hi" and "en".
 */
package app.export;

import java.util.Set;

public final class LocaleSettings {
    public static final Set SUPPORTED_LOCALES = kotlin.collections.SetsKt.setOf(new String[]{"hi", "en"});
    public String language;
    public boolean enabled;
}
