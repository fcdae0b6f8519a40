/*
 * Reads the authentication and alarm flags, the alarm timeout and the video settings array from
 * CustomizationManager by fixed keys. The ArrayList is returned raw, so callers must cast its
 * elements themselves.
 */
package app.settings;

import java.util.ArrayList;

import app.customization.CustomizationManager;

public abstract class SettingsReader {

    public static boolean requiresAuthentication() {
        return CustomizationManager.getInstance().getBoolean("require_code_or_fingerprint_or_face_id");
    }

    public static boolean isAlarmsEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_alarms");
    }

    public static int getAlarmTimeout() {
        return CustomizationManager.getInstance().getInt("alarm_timeout");
    }

    public static ArrayList getVideoSettings() {
        return CustomizationManager.getInstance().getObjectArray("video_settings");
    }

}
