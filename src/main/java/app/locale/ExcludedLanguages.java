/*
 * Returns the raw customization string stored under the exclude_languages key.
 */
package app.locale;

import app.customization.CustomizationManager;

public abstract class ExcludedLanguages {

    public static String getExcludedLanguages() {
        return CustomizationManager.getInstance().getString("exclude_languages");
    }

}
