/*
 * Returns the language code of the system Resources configuration, not the app's.
 */
package app.locale;

import android.content.res.Resources;

public abstract class DeviceLocale {

    public static String getDeviceLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }
}
