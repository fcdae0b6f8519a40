/*
 * Static reads of two CustomizationManager values: an entrance point radius integer and an on/off
 * flag.
 */
package app.geocoding;

import app.customization.CustomizationManager;

public abstract class EntrancePointSettings {

	public static int getEntrancePointRadius() {
		return CustomizationManager.getInstance().getInt("entrance_point_radius");
	}

	public static boolean isEntrancePointsEnabled() {
		return CustomizationManager.getInstance().getBoolean("use_entrance_points");
	}
}
