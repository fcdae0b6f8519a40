/*
 * Forwards its search methods to one of two long-lived delegates: text queries go to the
 * GeocodingSearcher in searchExecutor, and position-based queries go to AddressSearcher. The
 * shared instance is created by the first getInstance call and reused afterwards, so both
 * delegates live as long as it does. Facade method names do not mirror the delegate names, so the
 * routing is noted per method. GeocodingSource lists the numeric codes of source choices, and
 * fromCode maps an int back to a constant.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;

import java.util.ArrayList;

public class GeocodingFacade {
    public static GeocodingFacade instance;
    /**
     * Handles every text-query method; it is final, so it is created with the facade and never
     * replaced.
     */
    public final GeocodingSearcher searchExecutor = new GeocodingSearcher();
    /**
     * Handles every position-based method; it holds no fields and shares no state with
     * searchExecutor.
     */
    public final AddressSearcher addressSearcher = new AddressSearcher();

    public static GeocodingFacade getInstance() {
        if (instance == null) {
            instance = new GeocodingFacade();
        }
        return instance;
    }

    public ArrayList searchAddresses(String searchQuery, AddressForOnlyHousesSearch oldAddress, String city,
        boolean showPrice, String officeId) {
        return searchExecutor.searchHouseCity(searchQuery, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchAddressesFallback(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchHouseWithStreets(searchQuery, oldAddress, city, showPrice, officeId);
    }

    /**
     * The radius is not a parameter: it is looked up from HeuristicAddressHelper for DOUBLE_GIS on
     * every call and inserted after oldAddress.
     */
    public ArrayList searchAddressesAllaLin(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchHouseWithCityFallback(searchQuery,
            oldAddress, getSearchRadiusForSource(GeocodingSource.DOUBLE_GIS),
            city, showPrice, officeId);
    }

    public ArrayList searchAddressesAlt(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchHouseWithStreetFallback(searchQuery, oldAddress, city, showPrice,
            officeId);
    }

    /**
     * Delegates to HeuristicAddressHelper; both AllaLin methods here call it with DOUBLE_GIS.
     */
    public double getSearchRadiusForSource(GeocodingSource source) {
        return HeuristicAddressHelper.getSearchRadiusForService(source);
    }

    public ArrayList searchAddressesAlt2(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city,
        boolean showPrice, String officeId) {
        return searchExecutor.searchAddressWithParts(searchQuery, oldAddress, city, showPrice, officeId);
    }

    /**
     * Reaches searchLocalThenAllaLin: city data within currentRadius first, then GisSearchApi with
     * maxRadius only if that list is empty.
     */
    public ArrayList searchNearbyFallback(GeoPosition position,
        double currentRadius, double maxRadius) {
        return addressSearcher.searchLocalThenAllaLin(position, currentRadius, maxRadius);
    }

    public ArrayList searchNearbyLocal(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        // Routes to searchZenreNix, whose query differs from searchNearbyCombined only in the
        // last boolean before useGoogleLegacy.
        return addressSearcher.searchZenreNix(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixExtended, whose query sets the first flag after shouldSearchPoi.
     */
    public ArrayList searchNearbyTm(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixExtended(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    public ArrayList searchNearbyYandex(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        // Routes to searchZenreNixOnly. searchYandex is reached through searchNearbyTmAlt.
        return addressSearcher.searchZenreNixOnly(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixThenAllaLin: GisSearchApi is queried only on an empty first result,
     * with defaultRadius truncated to an int.
     */
    public ArrayList searchNearbyTmThenAllaLin(GeoPosition position,
        double currentRadius, double defaultRadius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixThenAllaLin(position, currentRadius, defaultRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchLocalWithMap, which runs the map reverse geocoder every time, not only as a
     * fallback.
     */
    public ArrayList searchNearbyLocalThenMap(GeoPosition position, double radius) {
        return addressSearcher.searchLocalWithMap(position, radius);
    }

    /**
     * The fallback variant: searchLocalThenMap calls the map geocoder only when the city result is
     * empty.
     */
    public ArrayList searchNearbyMapFallback(GeoPosition position, double radius) {
        return addressSearcher.searchLocalThenMap(position, radius);
    }

    /**
     * Reaches searchYandex, the query whose first flag before shouldSearchPoi is true.
     */
    public ArrayList searchNearbyTmAlt(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchYandex(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixWithMap: searchLocalAndYandex results plus an unconditional map
     * reverse geocode, which can add a one-second sleep.
     */
    public ArrayList searchNearbyAlt(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixWithMap(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixThenMap: the map reverse geocode runs only when searchLocalAndYandex
     * found nothing.
     */
    public ArrayList searchNearbyOther(GeoPosition position,
        double radius, boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixThenMap(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchSuggestedThenZenreNix: currentRadius feeds searchSuggestedAddress and
     * defaultRadius feeds the second GeocodingMapper query, and both always run.
     */
    public ArrayList searchNearbyTmAndAllaLin(GeoPosition position,
        double currentRadius, double defaultRadius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchSuggestedThenZenreNix(position, currentRadius, defaultRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixAndLocal: at most one suggested address merged with
     * searchLocalAndYandex results over defaultRadius.
     */
    public ArrayList searchNearbyTmAndMapDetailed(GeoPosition position,
        double currentRadius, double defaultRadius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixAndLocal(position, currentRadius, defaultRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixAndMap, which replaces a null from searchSuggestedAddress with an
     * empty list before merging in map results.
     */
    public ArrayList searchNearbyMixed(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixAndMap(position, radius, shouldSearchPoi,
            useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixThenGoogle: the second query runs, with defaultRadius, only when the
     * suggested-address step finds nothing.
     */
    public ArrayList searchNearbyTmAndMap(GeoPosition position, double currentRadius,
        double defaultRadius, boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixThenGoogle(position, currentRadius, defaultRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchZenreNixThenMapAlt: either the one suggested address or, failing that, the map
     * reverse geocode.
     */
    public ArrayList searchNearbyPoi(GeoPosition position,
        double radius, boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchZenreNixThenMapAlt(position, radius, shouldSearchPoi,
            useGoogleLegacy, supportStops);
    }

    /**
     * Reaches searchAllaLin, which queries GisSearchApi rather than the map reverse geocoder.
     */
    public ArrayList searchNearbyMapOnly(GeoPosition position, double radius) {
        return addressSearcher.searchAllaLin(position, radius);
    }

    public ArrayList searchSuggestedAddresses(String searchQuery, String city, boolean showPrice,
        String officeId) {
        return searchExecutor.searchByStreetPart(searchQuery, city, showPrice, officeId);
    }

    public ArrayList searchHouses(String searchQuery, AddressForOnlyHousesSearch oldAddress) {
        return searchExecutor.searchSuggestions(searchQuery, oldAddress);
    }

    /**
     * Reaches searchLocalOnly, whose flags match the second query of searchSuggestedThenZenreNix.
     */
    public ArrayList searchNearbyAlt2(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchLocalOnly(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    public ArrayList searchHousesByPrefix(String prefix, AddressForOnlyHousesSearch oldAddress) {
        return searchExecutor.searchLocal(prefix, oldAddress);
    }

    public ArrayList searchHousesLocal(String searchQuery, AddressForOnlyHousesSearch oldAddress) {
        return searchExecutor.searchCombined(searchQuery, oldAddress);
    }

    public ArrayList searchHousesWithFlags(String prefix, AddressForOnlyHousesSearch oldAddress,
        boolean housesOnly, String city, boolean showPrice, String officeId) {
        return searchExecutor.searchHouseAddress(prefix, oldAddress, housesOnly, city, showPrice, officeId);
    }

    public ArrayList searchHousesAllaLin(String searchQuery, AddressForOnlyHousesSearch oldAddress) {
        // Uses the same HeuristicAddressHelper DOUBLE_GIS radius as searchAddressesAllaLin.
        return searchExecutor.searchWithCityFallback(searchQuery, oldAddress, getSearchRadiusForSource(GeocodingSource.DOUBLE_GIS));
    }

    public ArrayList searchHousesTm(String searchQuery, AddressForOnlyHousesSearch oldAddress) {
        return searchExecutor.searchWithStreetFallback(searchQuery, oldAddress);
    }

    public ArrayList searchHousesLocalAlt(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchHouseStrict(searchQuery, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchHousesAlt(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchHouseLoose(searchQuery, oldAddress, city, showPrice, officeId);
    }

    /**
     * Reaches searchCityAddresses; GeocodingMapper is not called, so OrderFacade entrance points
     * are untouched.
     */
    public ArrayList searchNearbyCityOnly(GeoPosition position, double radius) {
        return addressSearcher.searchCityAddresses(position, radius);
    }

    /**
     * Reaches searchLocalAndYandex, the baseline flag set that the other GeocodingMapper searches
     * vary.
     */
    public ArrayList searchNearbyCombined(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchLocalAndYandex(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Passes searchSuggestedAddress through directly, so unlike the other nearby searches this can
     * return null. Any list it returns holds at most one address.
     */
    public ArrayList searchNearbyTmSearch(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchSuggestedAddress(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Exposes the map reverse geocoder directly; when the position is not near the current one, it
     * returns an empty list after a one-second sleep.
     */
    public ArrayList searchMapAddresses(GeoPosition position) {
        return addressSearcher.searchMapAddresses(position);
    }

    public ArrayList searchHouseWithoutPrice(String prefix, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchAddress(prefix, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchAddressesInCity(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchAddressWithHouses(searchQuery, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchAddressesForOffice(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchAddressWithStreets(searchQuery, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchAddressesFull(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchAddressWithPartsFallback(searchQuery, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchAddressesShort(String searchQuery, AddressForOnlyHousesSearch oldAddress,
        String city, boolean showPrice, String officeId) {
        return searchExecutor.searchAddressWithStreetsFallback(searchQuery, oldAddress, city, showPrice, officeId);
    }

    public ArrayList searchStreetOnly(String prefix, AddressForOnlyHousesSearch oldAddress) {
        return searchExecutor.searchStreetsByName(prefix, oldAddress);
    }

    /**
     * The result is not distance-sorted, unlike the other GeocodingMapper-backed searches.
     */
    public ArrayList searchRawResults(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        return addressSearcher.searchRawResults(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
    }

    /**
     * Argument order differs from the other text searches: city comes before oldAddress and is
     * passed on in that order.
     */
    public ArrayList searchAddressesWithCity(String searchQuery, String city,
        AddressForOnlyHousesSearch oldAddress, boolean showPrice, String officeId, boolean searchHouses,
        boolean searchStreets, boolean searchPoi, boolean searchCities, String language) {
        return searchExecutor.searchWithOptions(searchQuery, city, oldAddress, showPrice, officeId, searchHouses, searchStreets, searchPoi, searchCities, language);
    }

    /**
     * Codes run from -1 to 20 without gaps, one per constant.
     */
    public enum GeocodingSource {
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15),
        LOCAL_THEN_DOUBLE_GIS(16),
        TAXI_MASTER_THEN_DOUBLE_GIS(17),
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM(18),
        TAXI_MASTER_AND_MAP_MD(19),
        TAXI_MASTER_AND_DA_DATA(20);

        /**
         * The value each constant is matched on in fromCode.
         */
        public final int code;

        GeocodingSource(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(). An unlisted code such as 21 or -5 yields UNKNOWN, and so does
         * -1, so the two cases cannot be told apart from the result.
         */
        public static GeocodingSource fromCode(int code) {
            for (GeocodingSource value : GeocodingSource.values()) {
                if (value.getCode() == code) {
                    return value;
                }
            }

            return UNKNOWN;
        }

        /**
         * Builds a new array on each call, in declaration order and with the same contents as
         * values(), so a caller changing it affects no other caller.
         */
        public static GeocodingSource[] getAll() {
            return new GeocodingSource[]{
                UNKNOWN,
                YANDEX,
                LOCAL,
                TAXI_MASTER,
                LOCAL_THEN_YANDEX,
                TAXI_MASTER_THEN_YANDEX,
                LOCAL_AND_YANDEX,
                TAXI_MASTER_AND_YANDEX,
                DOUBLE_GIS,
                GOOGLE,
                TM_GEO_SERVICE,
                TM_GEO_SERVICE_AND_TAXI_MASTER,
                TM_GEO_SERVICE_THEN_YANDEX,
                TM_GEO_SERVICE_AND_YANDEX,
                TM_GEO_SERVICE_AND_GOOGLE,
                TAXI_MASTER_AND_GOOGLE,
                TM_GEO_SERVICE_THEN_GOOGLE,
                LOCAL_THEN_DOUBLE_GIS,
                TAXI_MASTER_THEN_DOUBLE_GIS,
                TAXI_MASTER_AND_DOUBLE_GIS_BY_TM,
                TAXI_MASTER_AND_MAP_MD,
                TAXI_MASTER_AND_DA_DATA
            };
        }

        public int getCode() {
            return code;
        }
    }
}
