/*
 * Serves two map tasks: scaling icons by the current zoom level, and deciding whether an order's
 * pickup point lies outside the area served. getZoomValue parses the settings object through
 * parseZoomMap, picks the entry for the zoom level with getZoomEntry and clamps the answer to a
 * percentage. Each instance caches the parsed settings in its zoomMap field. isDepartureOutOfArea
 * prefers the selected city's circle, then the map-center check, and otherwise the plain
 * service-area check.
 */
package com.zenrenix.obsavan.provider.map_provider.internal;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.lang.reflect.Type;
import java.util.Map;

import geo.CoordinateChecker;
import geometry.CityGeometry;
import app.map2.MapSettings;
import app.vtm.selection.VtmCityManager;

public class MapProviderHelper {

    /**
     * Cache for parseZoomMap. It stays null until a parse gives a non-empty map, and after that
     * this class never replaces it.
     */
    public Map zoomMap = null;

    /**
     * Gives a percentage from 1 to 100, with 100 for no settings, no entry or an out-of-range
     * value. Example: with {"zoom_12": 80}, zoom 12 gives 80 and zoom 13 gives 100; a stored 150
     * or 0 also gives 100.
     */
    public int getZoomValue(Object zoomSettings, int currentZoom) {
        if (zoomSettings == null) {
            return 100;
        }
        
        Map zoomMap = parseZoomMap(zoomSettings);
        if (zoomMap == null) {
            return 100;
        }

        Integer entry = getZoomEntry(zoomMap, currentZoom);
        if (entry == null || entry <= 0 || entry > 100) {
            return 100;
        } else {
            return entry;
        }
    }

    public Integer getZoomEntry(Map zoomSettings, int currentZoom) {
        final String fieldName;
        // Levels 18 and up share one key and levels 10 and below share another, while 11 to 17
        // each have their own. For example, 20 reads zoom_18_plus, 7 reads zoom_10 and 14 reads
        // zoom_14.
        if (currentZoom >= 18) {
            fieldName = "zoom_18_plus";
        } else if (currentZoom <= 10) {
            fieldName = "zoom_10";
        } else {
            fieldName = "zoom_" + currentZoom;
        }
        
        // A missing key gives null, which getZoomValue turns into 100.
        return (Integer) zoomSettings.get(fieldName);
    }

    @SuppressWarnings("unchecked")
    public final Map parseZoomMap(Object zoomSettings) {

        if (zoomSettings == null) {
            return null;
        }
        
        // The first non-empty parse is cached, and later calls return it even when zoomSettings
        // differs. An empty result is not cached, so the next call parses again.
        if (zoomMap != null && !zoomMap.isEmpty()) {
            return zoomMap;
        }
        
        // Serializing the settings object and reading it back as Map<String, Integer> turns a map
        // or an object with matching fields into string keys with Integer values.
        Gson gson = new Gson();
        String jsonString = gson.toJson(zoomSettings);

        Type type = new TypeToken<Map<String, Integer>>(){}.getType();
        Map map = gson.fromJson(jsonString, type);

        if (map != null && !map.isEmpty()) {
            zoomMap = map;
        }

        return zoomMap;
    }

    /**
     * Returns true whenever the pickup cannot be placed: no order, no departure address, or
     * latitude and longitude both 0. A point with only one coordinate at 0 is still checked.
     */
    public boolean isDepartureOutOfArea(UncreatedOrder order, boolean checkCenter, double tse) {
        if (order == null) return true;
        AddressBeforeCreating departureAddress = order.getDepartureAddress();

        if (departureAddress == null) return true;
        if (departureAddress.getLatitude() == 0 && departureAddress.getLongitude() == 0) return true;

        boolean isDepartureOutOfCityCircle;
        // заказы по центру радиусом города
        CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
        // The city circle needs a centre and a radius above 0. Otherwise the checks fall through
        // to the map-center branch or to the plain service-area check.
        if ((cityInfo != null) && (cityInfo.getCityCircle() != null) && (cityInfo.getCityCircle().centerExists())
                && (cityInfo.getCityCircle().getRadius() > 0)) {
            Location pickupLocation = new Location("");
            pickupLocation.setLatitude(departureAddress.getLatitude());
            pickupLocation.setLongitude(departureAddress.getLongitude());
            isDepartureOutOfCityCircle = CityGeometry.isOutsideCity(pickupLocation, cityInfo);
        } else if (checkCenter) {
            // проверка по радиусу от центра карты
            MapGeoPosition position = MapSettings.getInstance().getCenterPosition();
            // The map center and tse only gate this check, and tse is not used as a distance. The
            // coordinates checked are the departure's alone. Without a map center that has
            // coordinates, or with tse of 0 or less, the departure counts as outside.
            if (position != null && position.withCoordinates() && tse > 0) {
                isDepartureOutOfCityCircle = CoordinateChecker.isOutsideServiceArea(departureAddress.getLatitude(),
                        departureAddress.getLongitude());
            } else {
                isDepartureOutOfCityCircle = true;
            }
        } else {
            isDepartureOutOfCityCircle = CoordinateChecker.isOutsideServiceArea(departureAddress.getLatitude(),
                    departureAddress.getLongitude());
        }

        return isDepartureOutOfCityCircle;
    }
}
