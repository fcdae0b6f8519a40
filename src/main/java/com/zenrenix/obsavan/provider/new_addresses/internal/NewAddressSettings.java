/*
 * Reads the new-address feature settings from CustomizationManager by fixed keys, querying the
 * singleton again on every call so that no value is cached. getAreas turns each configured area
 * object into a polygon of map positions using NewAddressUtils.parsePoints.
 */
package com.zenrenix.obsavan.provider.new_addresses.internal;

import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.customization.CustomizationManager;

public abstract class NewAddressSettings {
    /**
     * Returns an empty list, never null, when no areas are configured.
     */
    public static List<List<MapGeoPosition>> getAreas() {
        List<List<MapGeoPosition>> areas = new ArrayList<>();

        ArrayList<Object> objects = CustomizationManager
                .getInstance()
                .getObjectArray("client_new_addresses_areas");

        if (!ArrayUtils.isNullOrEmpty(objects)) {
            for (Object object : objects) {
                if (object != null) {

                    // Each entry is parsed from its toString() text, so the configured object must
                    // print as JSON with a "points" array.
                    List<MapGeoPosition> areasCoordinates =
                            NewAddressUtils.parsePoints(object.toString());

                    // Areas that parse to null or to no valid points are dropped, so every list
                    // returned contains at least one position.
                    if (!ArrayUtils.isNullOrEmpty(areasCoordinates)) {

                        areas.add(areasCoordinates);
                    }

                }
            }
        }

        return areas;
    }

    public static String getComment() {
        return CustomizationManager
                .getInstance()
                .getString("client_new_addresses_comment");
    }

    public static int getBonusSum() {
        return CustomizationManager
                .getInstance()
                .getInt("client_new_addresses_bonus_sum");
    }

    public static boolean isUsePoints() {
        return CustomizationManager
                .getInstance()
                .getBoolean("client_new_addresses_use_points");
    }

    public static boolean isShowDbHousesAndPointsOnMap() {
        return CustomizationManager
                .getInstance()
                .getBoolean("show_db_houses_and_points_on_map");
    }
}
