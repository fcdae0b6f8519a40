/*
 * Holds the display density and zoom limits shared by both tile sources. They are computed once,
 * when the class loads, from the app's display metrics and MapSettings, so later changes to those
 * settings do not reach these fields.
 */
package com.zenrenix.obsavan.provider.map_provider.internal;

import com.zenrenix.obsavan.ObsavanApplication;

import app.map2.MapSettings;

public abstract class MapTileConstants {

    public static final int DISPLAY_DENSITY_DPI = ObsavanApplication.instance()
            .getResources().getDisplayMetrics().densityDpi;

    public static final int MAP_MAX_ZOOM = MapSettings.getInstance().getMaxZoom();

    public static final int MAP_MIN_ZOOM = MapSettings.getInstance().getMinZoom();
}
