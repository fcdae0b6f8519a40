/*
 * Reads two location settings from the shared customization store: whether to locate by GPS, and
 * which location API to use.
 */
package app.location2;

import app.customization.CustomizationManager;

public abstract class LocationFeatureFlags {

    public static boolean isGpsLocationEnabled() {
        return CustomizationManager.getInstance().getBoolean("get_location_by_gps");
    }

    public static int getLocationApiType() {
        return CustomizationManager.getInstance().getInt("android_location_api");
    }

}
