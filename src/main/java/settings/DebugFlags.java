/*
 * Logging is on when the IsLoggingEnabled preference is true or the is_option_active resource flag
 * is set; signature follows the sig preference, which defaults to false.
 */
package settings;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import app.preferences.AppPreferences;

public abstract class DebugFlags {
  public static boolean isLoggingEnabled() {
    return AppPreferences.getBooleanOrDefault("IsLoggingEnabled", false)
        || ObsavanApplication.instance().getResources().getBoolean(R.bool.is_option_active);
  }

  public static boolean isSignatureEnabled() {
    return AppPreferences.getBooleanOrDefault("sig", false);
  }
}
