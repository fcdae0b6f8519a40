/*
 * Returns the integer customization value stored under "server_time_zone".
 */
package app.timezone;

import app.customization.CustomizationManager;

public abstract class ServerTimeZone {

    public static int getServerTimeZoneOffset() {
        return CustomizationManager.getInstance().getInt("server_time_zone");
    }
}
