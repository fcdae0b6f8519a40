/*
 * Reads map-related customization values, one key per getter, from the CustomizationManager
 * singleton. Nothing is cached here, so each call returns whatever the manager holds at that
 * moment. getCustomMapSource feeds CustomMapSources. getIconsZoom returns a raw object that
 * MapProviderHelper.getZoomValue turns into a map of zoom keys to percentages.
 */
package com.zenrenix.obsavan.provider.map_provider.internal;

import app.customization.CustomizationManager;

public abstract class MapPreferences {

    public static String getCustomMapSource() {
        return CustomizationManager.getInstance().getString("custom_map_source");
    }

    /**
     * Returned as a plain Object; MapProviderHelper.parseZoomMap converts it into a Map<String,
     * Integer> through a Gson round trip.
     */
    public static Object getIconsZoom() {
        return CustomizationManager.getInstance().getObject("icons_zoom");
    }

    public static int getMapZoom() {
        return CustomizationManager.getInstance().getInt("map_zoom");
    }

    public static String getMapLatitude() {
        return CustomizationManager.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return CustomizationManager.getInstance().getString("map_longitude");
    }

    public static int getMapType() {
        return CustomizationManager.getInstance().getInt("map_type");
    }

    public static int getMapMaxZoom() {
        return CustomizationManager.getInstance().getInt("map_max_zoom");
    }

    public static int getMapMinZoom() {
        return CustomizationManager.getInstance().getInt("map_min_zoom");
    }

    public static int getTaxiServiceRadius() {
        return CustomizationManager.getInstance().getInt("radius_of_taxi_service");
    }

    public static boolean isOfflineMapLibraryEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_offline_map_library");
    }

    public static boolean isMapZoomLimitsEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_map_zoom_limits");
    }
}
