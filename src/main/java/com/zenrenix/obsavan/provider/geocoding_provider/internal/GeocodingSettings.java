/*
 * Static accessors that read single customization values from CustomizationManager by fixed key.
 * Nothing is cached here, so every call reads afresh and a changed customization is seen on the
 * next call. Each key string must match the name stored in the customization data, since the
 * getters look values up by that name.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import app.customization.CustomizationManager;

import java.util.ArrayList;

public abstract class GeocodingSettings {

    /**
     * Returns the raw ArrayList from getStringArray, so element types are not checked at compile
     * time.
     */
    public static ArrayList getPriorityCityList() {
        return CustomizationManager.getInstance().getStringArray("priority_city_list");
    }

    public static int getMaxSearchedItemsCount() {
        return CustomizationManager.getInstance().getInt("max_searched_items_count");
    }

    public static boolean isSendGeocodingPreferredLanguage() {
        return CustomizationManager.getInstance().getBoolean("send_geocoding_preferred_language");
    }

    public static boolean isFilterAddressesBySelectedCity() {
        return CustomizationManager.getInstance().getBoolean("filter_addresses_by_selected_city");
    }

    public static boolean isGeocodingDirectToTm() {
        return CustomizationManager.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    /**
     * The map centre coordinates come back as strings, unlike the polygon points, which are
     * doubles, so any numeric use needs parsing.
     */
    public static String getMapLatitude() {
        return CustomizationManager.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return CustomizationManager.getInstance().getString("map_longitude");
    }

    public static double getYandexSearchLatOffset() {
        return CustomizationManager.getInstance().getDouble("yandex_search_lat_offset");
    }

    public static double getYandexSearchLonOffset() {
        return CustomizationManager.getInstance().getDouble("yandex_search_lon_offset");
    }

    public static String getYandexSearchApiKey() {
        return CustomizationManager.getInstance().getString("yandex_search_api_key");
    }

    /**
     * This key is passed to GisSearchApi by AddressSearcher.searchAllaLin.
     */
    public static String getTwoGisSearchApiKey() {
        // The key is read anew on each searchAllaLin call, so a changed value takes effect on the
        // next search.
        return CustomizationManager.getInstance().getString("twogis_search_api_key");
    }

    /**
     * Read by GeocodingHelper.getPoint1Coordinates, which treats 0 in either coordinate as unset.
     */
    public static double getTwoGisPolygonPoint1Lat() {
        return CustomizationManager.getInstance().getDouble("twogis_polygon_point1_lat");
    }

    public static double getTwoGisPolygonPoint1Lon() {
        return CustomizationManager.getInstance().getDouble("twogis_polygon_point1_lon");
    }

    public static int getTwoGisRegionId() {
        return CustomizationManager.getInstance().getInt("twogis_region_id");
    }

    public static String getTwoGisRegionName() {
        return CustomizationManager.getInstance().getString("twogis_region_name");
    }

    /**
     * The pin search radius is an int, whereas the min and max searching meters and the geoservice
     * radius are doubles.
     */
    public static int getPinSearchRadius() {
        return CustomizationManager.getInstance()
            .getInt("pin_search_radius");
    }

    public static boolean isStrictSearchInGoogle() {
        return CustomizationManager.getInstance().getBoolean("strict_search_in_google");
    }

    public static boolean isTwoGisShowRegion() {
        return CustomizationManager.getInstance().getBoolean("twogis_show_region");
    }

    /**
     * Read by GeocodingHelper.getPoint2Coordinates under the same rule that zero means unset.
     */
    public static double getTwoGisPolygonPoint2Lat() {
        return CustomizationManager.getInstance().getDouble("twogis_polygon_point2_lat");
    }

    public static double getTwoGisPolygonPoint2Lon() {
        return CustomizationManager.getInstance().getDouble("twogis_polygon_point2_lon");
    }

    public static String getTmAddress() {
        return CustomizationManager.getInstance().getString("tm_address");
    }

    public static int getGeocodingSource() {
        // Returns a raw int; GeocodingSource.fromCode maps an int to a constant and gives UNKNOWN
        // for any value it does not list.
        return CustomizationManager.getInstance().getInt("geocoding_source");
    }

    public static int getMinCharsForSearch() {
        return CustomizationManager.getInstance().getInt("min_chars_for_search");
    }

    public static double getMinSearchingMeters() {
        return CustomizationManager.getInstance().getDouble("min_searching_meters");
    }

    public static double getMaxSearchingMeters() {
        return CustomizationManager.getInstance().getDouble("max_searching_meters");
    }

    public static double getGeoserviceGeocodingRadius() {
        return CustomizationManager.getInstance().getDouble("geoservice_geocoding_radius");
    }
}
