/*
 * Routes address lookups to a geocoding strategy chosen from a stored source code, then
 * post-processes text and descriptor searches. Each public search asks GeocodingFacade, obtained
 * once in the constructor, for results; the position and text searches switch on getProviderType()
 * to pick the facade method and radii. searchAddresses then filters by the selected city's circle
 * or by a circle around the map center. After that it optionally filters by city and street, sorts
 * with a query-specific comparator, truncates text searches and filters by route mode. It clears
 * sortInfo last, so the per-sort data never stays on returned items. One shared instance is
 * created lazily by getInstance.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade.GeocodingSource;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.geocoding.GeocodingManager;
import geometry.CityGeometry;
import logging.ErrorLogger;
import app.map2.MapSettings;
import app.map.descriptor.PointFocus;
import app.vtm.selection.VtmCityManager;

/**
 * Address search entry point.
 * <p>
 * Selects the search strategy of {@link GeocodingFacade} based on the active
 * {@link GeocodingSettings#getGeocodingSource() geocoding source} setting,
 * then filters and sorts the results of text searches.
 */
public class AddressSearchManager {

    /**
     * Shared instance, null until the first getInstance call creates it; being public and
     * non-final, it can also be replaced directly.
     */
    public static AddressSearchManager instance = null;

    /**
     * Every search in this class goes through this facade; it is fixed at construction, so later
     * facade instance changes are not seen here.
     */
    public final GeocodingFacade providers;

    public AddressSearchManager() {
        providers = GeocodingFacade.getInstance();
    }

    /**
     * Lazy creation: the first call builds the manager and later calls return that same object
     * while the field stays non-null.
     */
    public static AddressSearchManager getInstance() {
        if (instance == null) {
            instance = new AddressSearchManager();
        }
        return instance;
    }

    /**
     * Nulls the per-address sort data used by the comparator; a null or empty list is a no-op.
     * searchAddresses calls it only after sorting, truncation and route filtering are all done.
     */
    public final void clearSortInfo(ArrayList<SuggestedAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) return;
        for (SuggestedAddress address : addresses) {
            address.sortInfo = null;
        }
    }

    /**
     * Resolves current geocoding provider from global settings.
     */
    public GeocodingSource getProviderType() {
        // The setting holds a code that fromCode maps to an enum constant; both dispatching search
        // methods switch on this value on every call, so a settings change takes effect on the
        // next search.
        return GeocodingSource.fromCode(GeocodingSettings.getGeocodingSource());
    }

    /**
     * Builds a "street house" query from the search descriptor when no text query is given.
     */
    public final String buildStreetWithHouse(final String addressStr, final AddressForOnlyHousesSearch searchAddress){
        /*
        if the search originated from text, addressStr already contains the raw text
         */
        if (addressStr != null) {
            // Text input wins: the raw text is returned unchanged even when a descriptor with a
            // house is also given.
            return addressStr;
        }

        /*
        формируем строку «улица дом», если задан дом
         */
        if (searchAddress == null){
            // Neither text nor descriptor: the result is null, since addressStr is null on this
            // path.
            return addressStr;
        }

        // Without a house name the method returns null, so the GOOGLE search then receives no
        // query string rather than a bare street.
        String houseMaybe = searchAddress.getHouseNameIfHas();
        if (houseMaybe == null || houseMaybe.isEmpty()){
            return addressStr;
        }

        // Joins original street name and house with one space, for example street "Main" and house
        // "12" give "Main 12".
        return String.format(
                "%1$s %2$s",
                searchAddress.getOriginalStreetName(),
                houseMaybe
        );

    }

    /**
     * Finds addresses by coordinates, dispatching to {@link GeocodingFacade}
     * based on the configured geocoding source.
     *
     * @param geoPos        The geographic position to search around.
     * @param bStreetPrior  Flag passed through to the provider.
     * @param orderByDistance Flag passed through to the provider.
     * @param onlyNearest   Flag passed through to the provider.
     * @return Array of suggested addresses near the given position. Never null.
     */
    public ArrayList<SuggestedAddress> findAddressesByPosition(GeoPosition geoPos, boolean bStreetPrior, boolean orderByDistance, boolean onlyNearest) {
        ArrayList<SuggestedAddress> items;
        // Each case picks one facade method and passes the search radius configured for the source
        // or sources involved. Cases that combine two sources with their own radii pass two radius
        // arguments, and only some methods receive the three ordering flags.
        switch (getProviderType()) {
            case YANDEX:
                // YANDEX is the only case given just the position: no radius and no flags.
                items = providers.searchMapAddresses(geoPos);
                break;
            case LOCAL:
                // LOCAL-based cases pass only a radius; the bStreetPrior, orderByDistance and
                // onlyNearest flags are ignored for them.
                items = providers.searchNearbyCityOnly(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.LOCAL));
                break;
            case TAXI_MASTER:
                items = providers.searchNearbyCombined(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TAXI_MASTER),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case LOCAL_THEN_YANDEX:
                items = providers.searchNearbyMapFallback(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                items = providers.searchNearbyOther(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TAXI_MASTER),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case LOCAL_AND_YANDEX:
                items = providers.searchNearbyLocalThenMap(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.LOCAL));
                break;
            case TAXI_MASTER_AND_YANDEX:
                items = providers.searchNearbyAlt(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TAXI_MASTER),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case DOUBLE_GIS:
                items = providers.searchNearbyMapOnly(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.DOUBLE_GIS));
                break;
            case GOOGLE:
                items = providers.searchNearbyAlt2(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.GOOGLE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TM_GEO_SERVICE:
                items = providers.searchNearbyTmSearch(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TM_GEO_SERVICE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                items = providers.searchNearbyPoi(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TM_GEO_SERVICE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                // Two radii are passed, the TM_GEO_SERVICE one first and the TAXI_MASTER one
                // second, matching the order in the case name.
                items = providers.searchNearbyTmAndMapDetailed(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TM_GEO_SERVICE),
                        providers.getSearchRadiusForSource(GeocodingSource.TAXI_MASTER),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                items = providers.searchNearbyMixed(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TM_GEO_SERVICE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                items = providers.searchNearbyTmAndAllaLin(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TM_GEO_SERVICE),
                        providers.getSearchRadiusForSource(GeocodingSource.GOOGLE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                // The radius here comes from the GOOGLE setting, not the TAXI_MASTER one.
                items = providers.searchNearbyTmAlt(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.GOOGLE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                items = providers.searchNearbyTmAndMap(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TM_GEO_SERVICE),
                        providers.getSearchRadiusForSource(GeocodingSource.GOOGLE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                items = providers.searchNearbyFallback(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.LOCAL),
                        providers.getSearchRadiusForSource(GeocodingSource.DOUBLE_GIS));
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                items = providers.searchNearbyTmThenAllaLin(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TAXI_MASTER),
                        providers.getSearchRadiusForSource(GeocodingSource.DOUBLE_GIS),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TAXI_MASTER_AND_MAP_MD:
                // This case and TAXI_MASTER_AND_DA_DATA also take the GOOGLE radius even though
                // GOOGLE is not in their case names.
                items = providers.searchNearbyYandex(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.GOOGLE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                items = providers.searchNearbyTm(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.TAXI_MASTER),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            case TAXI_MASTER_AND_DA_DATA:
                items = providers.searchNearbyLocal(geoPos,
                        providers.getSearchRadiusForSource(GeocodingSource.GOOGLE),
                        bStreetPrior, orderByDistance, onlyNearest);
                break;
            default:
                // A source with no case here performs no search and yields an empty list.
                items = new ArrayList<>();
        }
        // Guarantees a non-null list even when the chosen facade method returns null.
        return items != null ? items : new ArrayList<>();
    }

    /**
     * Searches for addresses matching the given request, dispatching to {@link GeocodingFacade}
     * based on the configured geocoding source.
     *
     * @param strAddress     The search text (null when searching by object).
     * @param objAddress     The address-for-houses-only search descriptor (null when searching by text).
     * @param focusPoint     The focused point passed to the route-mode filter.
     * @param strCityHint    Passed through to the provider.
     * @param bSaveOnly      Flag passed through to the provider.
     * @param strTagInfoId   Passed through to the provider.
     * @return An array of suggested addresses. Never null.
     */
    public ArrayList<SuggestedAddress> searchAddresses(String strAddress,
                                                       AddressForOnlyHousesSearch objAddress,
                                                       PointFocus focusPoint,
                                                       String strCityHint,
                                                       boolean bSaveOnly,
                                                       String strTagInfoId) {
        ArrayList<SuggestedAddress> items;
        // Same dispatch idea as the position search, but keyed to text or descriptor input;
        // several cases forward the city hint, save flag and tag id, while others drop them.
        switch (getProviderType()) {
            case TM_GEO_SERVICE:
                items = providers.searchHouseWithoutPrice(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case GOOGLE:
                // GOOGLE is the only source that gets a single combined query string instead of
                // the text and descriptor separately; see buildStreetWithHouse for when that
                // string is null.
                items = providers.searchSuggestedAddresses(
                        buildStreetWithHouse(strAddress, objAddress),
                        strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                items = providers.searchAddressesInCity(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case YANDEX:
                // YANDEX, DOUBLE_GIS and the LOCAL-based sources receive only the text and the
                // descriptor.
                items = providers.searchStreetOnly(strAddress, objAddress);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                items = providers.searchAddressesFallback(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TAXI_MASTER_AND_YANDEX:
                items = providers.searchAddressesAlt(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case DOUBLE_GIS:
                items = providers.searchHouses(strAddress, objAddress);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                items = providers.searchAddressesFull(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                items = providers.searchAddressesShort(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                items = providers.searchAddressesForOffice(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                items = providers.searchAddressesAlt2(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case LOCAL_AND_YANDEX:
                items = providers.searchHousesLocal(strAddress, objAddress);
                break;
            case LOCAL_THEN_YANDEX:
                items = providers.searchHousesTm(strAddress, objAddress);
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                items = providers.searchHousesAllaLin(strAddress, objAddress);
                break;
            case LOCAL:
                items = providers.searchHousesByPrefix(strAddress, objAddress);
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                items = providers.searchAddressesAllaLin(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                // The same facade method serves TAXI_MASTER_AND_GOOGLE and TAXI_MASTER; only the
                // third argument differs, true here and false below.
                items = providers.searchHousesWithFlags(strAddress, objAddress, true, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TAXI_MASTER:
                items = providers.searchHousesWithFlags(strAddress, objAddress, false, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TAXI_MASTER_AND_MAP_MD:
                items = providers.searchAddresses(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                items = providers.searchHousesAlt(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            case TAXI_MASTER_AND_DA_DATA:
                items = providers.searchHousesLocalAlt(strAddress, objAddress, strCityHint, bSaveOnly, strTagInfoId);
                break;
            default:
                // Unknown source: empty list, so the post-processing below is skipped by its
                // emptiness check.
                items = new ArrayList<>();
        }

        // Фильтруем по кругу выбранного города или по радиусу вокруг центра карты
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        // Geographic filtering runs only when a city is selected; with no selected city every
        // result goes on to the later steps.
        if (selectedCity != null && items != null) {
            CityInfo.CityCircle circle = selectedCity.getCityCircle();
            if (circle != null && circle.isValid()) {
                List<SuggestedAddress> filtered = new ArrayList<>();
                for (SuggestedAddress address : items) {
                    // An address is kept when its coordinates fall inside the circle, or when it
                    // is a street, whatever its coordinates; null entries are always dropped.
                    if ((address != null && address.withCoordinates() && CityGeometry.isInsideCircle(address.getLatitude(), address.getLongitude(), circle))
                            || (address != null && address.isStreet())) {
                        filtered.add(address);
                    }
                }
                // Clearing and refilling keeps the same list object, so the list returned by the
                // facade is changed in place.
                items.clear();
                items.addAll(filtered);
            } else {
                // A missing or invalid city circle falls back to a circle around the current map
                // center with the configured search radius.
                MapGeoPosition center = MapSettings.getInstance().getCenterPosition();
                double radiusMeters = GeocodingManager.getInstance().getSearchRadiusMeters();
                // If the map center has no coordinates or the radius is not positive, no
                // geographic filter is applied at all.
                if (center.withCoordinates() && radiusMeters > 0) {
                    // The radius is truncated to whole meters by the int cast, for example 1500.9
                    // becomes 1500.
                    CityInfo.CityCircle mapCircle = new CityInfo.CityCircle(
                            center.getLatitude(), center.getLongitude(), (int) radiusMeters, 0);
                    List<SuggestedAddress> filtered = new ArrayList<>();
                    for (SuggestedAddress address : items) {
                        if ((address != null && address.withCoordinates() && CityGeometry.isInsideCircle(address.getLatitude(), address.getLongitude(), mapCircle))
                                || (address != null && address.isStreet())) {
                            filtered.add(address);
                        }
                    }
                    items.clear();
                    items.addAll(filtered);
                }
            }
        }

        // Everything below works only on a non-empty list, so an empty result is returned without
        // sorting or cleanup.
        if (items != null && !items.isEmpty()) {
            // Filter by selected city name and house street
            boolean shouldFilterByCity = GeocodingSettings.isFilterAddressesBySelectedCity()
                    || GeocodingSettings.isStrictSearchInGoogle();
            if (shouldFilterByCity) {
                // The query core is taken from the upper-cased text; a descriptor-only search
                // passes an empty query.
                String queryHouse = (strAddress != null)
                        ? AddressSortHelper.extractQueryCore(strAddress.toUpperCase())
                        : "";
                items = AddressSortHelper.filterByCityAndStreet(items, queryHouse);
            }

            // Sort results with the comparator built for the query
            String searchText = (strAddress != null) ? strAddress
                    : ((objAddress != null) ? (objAddress.getCityName() != null ? objAddress.getCityName() + " " : "") + objAddress.getOriginalStreetName() : "");
            // Hyphens become spaces so that, for example, "Rue-de-Paris" is compared as "Rue de
            // Paris".
            searchText = searchText.replace("-", " ");
            // The comparator is built from the current items and the query, so it must be created
            // after all filtering that changes the list.
            Comparator<SuggestedAddress> comparator = AddressSortHelper.createSuggestionComparator(items, searchText);
            try {
                // Collections.sort declares no checked exceptions, so SearchCanceledException
                // reaches this catch only as an unchecked exception thrown from the comparator.
                Collections.sort(items, comparator);
            } catch (SearchCanceledException e) {
                ErrorLogger.getInstance().logError(e);
                // A cancelled search is logged and yields an empty list, discarding any partial
                // results.
                return new ArrayList<>();
            } catch (IllegalArgumentException e) {
                // Collections.sort throws IllegalArgumentException when the comparator breaks its
                // contract; the list is then returned as it stands, skipping truncation, the route
                // filter and sortInfo cleanup.
                return items;
            }

            // Truncate the results of text searches
            if (objAddress == null && strAddress != null) {
                items = AddressSortHelper.truncateToLimit(items);
            }

            // Filter by route mode
            items = AddressSortHelper.filterByRouteMode(items, focusPoint);

            // Cleanup: clear sort info after sorting is complete
            clearSortInfo(items);
        }

        // Also covers a null list coming back from the filter helpers.
        return items != null ? items : new ArrayList<>();
    }

    /**
     * Finds addresses within a given radius around a position.
     * Delegates to {@link GeocodingFacade#searchInRadius}.
     *
     * @param geoPos             The center position.
     * @param flRadiusM          The search radius.
     * @param bOnlyHous          Flag passed through to the provider.
     * @param bCheckAdjacentCity Flag passed through to the provider.
     * @param bSaveOnly          Flag passed through to the provider.
     * @return An array of suggested addresses within the radius. Never null.
     */
    public ArrayList<SuggestedAddress> findAddressesInRadius(GeoPosition geoPos, double flRadiusM, boolean bOnlyHous, boolean bCheckAdjacentCity, boolean bSaveOnly) {
        // Goes straight to the facade with the radius unchanged: no source dispatch, no geographic
        // filter, no sorting and no sortInfo cleanup.
        ArrayList<SuggestedAddress> items = providers.searchRawResults(geoPos, flRadiusM,
                bOnlyHous, bCheckAdjacentCity, bSaveOnly);
        return items != null ? items : new ArrayList<>();
    }

    /**
     * Delegates to {@link GeocodingFacade#searchAddressesWithCity}.
     *
     * @param objAddress      The address-for-houses-only search descriptor; may be null.
     * @return An array of suggested addresses.
     */
    public ArrayList<SuggestedAddress> searchAddressesWithFilters(String cityQuery,
                                                                   String selectedCityRaw,
                                                                   AddressForOnlyHousesSearch objAddress,
                                                                   String strAddress,
                                                                   boolean allowPOI,
                                                                   boolean includeHouses,
                                                                   boolean usePhoneSort,
                                                                   boolean receive_sector,
                                                                   String searchId) {
        // Forwards every argument, with a fixed false in fourth position; unlike the other
        // searches, the facade's result is returned without a null replacement.
        return providers.searchAddressesWithCity(cityQuery, selectedCityRaw, objAddress, false,
                strAddress, allowPOI, includeHouses, usePhoneSort,
                receive_sector, searchId);
    }
}
