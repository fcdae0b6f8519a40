/*
 * Keeps a navigation-block flag and a settings dialog timeout in app preferences. The flag reads
 * false and the timeout reads -1 until they are stored, and clearing removes the flag key rather
 * than writing false.
 */
package app.location2;

import app.preferences.AppPreferences;

public abstract class NavigationBlockSettings {
	private static final String SETTINGS_DIALOG_TIMEOUT_KEY = "SettingsDialogTimeout";
	private static final String NAVIGATION_BLOCK_KEY = "block_aut0_navigation";

	public static boolean isNavigationBlocked() {
		return AppPreferences.getBoolean2(NAVIGATION_BLOCK_KEY);
	}

	public static void setSettingsDialogTimeout(long timeout) {
		AppPreferences.putLong(SETTINGS_DIALOG_TIMEOUT_KEY, timeout);
	}

	public static void setNavigationBlock() {
		AppPreferences.putBoolean(NAVIGATION_BLOCK_KEY, true);
	}

	public static void clearNavigationBlock() {
		AppPreferences.remove(NAVIGATION_BLOCK_KEY);
	}

	public static long getSettingsDialogTimeout() {
		return AppPreferences.getLong2(SETTINGS_DIALOG_TIMEOUT_KEY);
	}
}
