package app.timezone;

import settings.SettingsStorage;

public abstract class ServerTimeZone {

    /**
     * Reads the integer stored under "server_time_zone". No conversion or check happens here.
     */
    public static int getServerTimeZoneOffset() {
        return SettingsStorage.getInstance().getInt("server_time_zone");
    }
}
