package settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.zenrenix.obsavan.ObsavanApplication;

import app.preferences.AppPreferences;

/**
 * The installed app's version and the device it runs on, as ApplicationProvider reports them.
 */
public class VersionInfo {

    /** The installed version code, or 0 when the package lookup fails. */
    public int getVersionCode() {
        try {
            return AppPreferences.getAppVersionCode(ObsavanApplication.instance());
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
