/*
 * Gathers addresses near a position from several sources: LocalAddressSearch city data,
 * GeocodingMapper.searchAddresses with different flag sets, GisSearchApi, YandexReverseGeocoder
 * and AllaLinReverseGeocoder. The composite methods follow two patterns. In a merge, the second
 * source is always queried and its results are appended. In a fallback, the second source is
 * queried only when the first list is empty. Helpers such as searchLocalAndYandex,
 * searchMapAddresses and searchSuggestedAddress are public and reused as building blocks, so
 * changing one alters every composite that calls it. No fields are kept; the only side effect is
 * the entrance points written to OrderFacade.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import android.os.SystemClock;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressSearchResult;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;

import app.geocoder.AllaLinReverseGeocoder;
import geocoding.YandexReverseGeocoder;
import app.geocoding2.GisSearchApi;
import app.geocoding.local.LocalAddressSearch;
import app.geocoding.GeocodingManager;
import app.geocoding3.GeocodingMapper;
import app.order.OrderFacade;

import java.util.ArrayList;

/**
 * Builds lists of nearby SuggestedAddress for a position from several geocoders. Most methods
 * return the list ordered by AddressSortHelper.sortByDistance against position. When supportStops
 * is set and entrance points are supported, GeocodingMapper suggestions are stored in
 * OrderFacade as entrance points. If one method runs several such searches, the last write
 * wins.
 */
public class AddressSearcher {

    /**
     * Runs both searches unconditionally, so the map reverse geocoder is called even when the city
     * data already returned hits. The concatenated list is sorted again as a whole because each
     * part was sorted only on its own.
     */
    public ArrayList searchLocalWithMap(GeoPosition position, double radius) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchCityAddresses(position, radius);
        suggestedAddresses.addAll(searchMapAddresses(position));

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * Fallback: GisSearchApi is queried only when the city search within currentRadius finds
     * nothing, and then with the wider maxRadius, which searchAllaLin truncates to an int (750.9
     * becomes 750).
     */
    public ArrayList searchLocalThenAllaLin(GeoPosition position, double currentRadius, double maxRadius) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchCityAddresses(position, currentRadius);
        if (suggestedAddresses.isEmpty()) {
            suggestedAddresses.addAll(searchAllaLin(position, maxRadius)); // ищем по 2gis
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * The map reverse geocoder runs only on an empty city result. When the position is not near
     * the current position it sleeps a second and adds nothing, so an empty answer here can take
     * about a second longer.
     */
    public ArrayList searchLocalThenMap(GeoPosition position, double radius) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchCityAddresses(position, radius);
        if (suggestedAddresses.isEmpty()) {
            suggestedAddresses.addAll((searchMapAddresses(position)));
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * The query matches searchLocalAndYandex except that the third flag after shouldSearchPoi is
     * true. Entrance points are taken from the suggestions of the same result, while the returned
     * list comes from its addresses.
     */
    public ArrayList searchZenreNix(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            false,
            true,
            shouldSearchPoi,
            false,
            false,
            true,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        // Both conditions must hold; with supportStops false, OrderFacade keeps whatever entrance
        // points an earlier search stored.
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return AddressSortHelper.sortByDistance(position, addressSearchResult.getAddresses());
    }

    /**
     * Always appends the map reverse geocode to the searchLocalAndYandex results. supportStops
     * only matters inside searchLocalAndYandex, because the map search never writes entrance
     * points.
     */
    public ArrayList searchZenreNixWithMap(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchLocalAndYandex(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
        suggestedAddresses.addAll(searchMapAddresses(position));

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * GisSearchApi is asked only when the first query is empty, and then with defaultRadius
     * instead of currentRadius. Entrance points can only come from the first query, since the
     * GisSearchApi path does not touch OrderFacade.
     */
    public ArrayList searchZenreNixThenAllaLin(GeoPosition position,
        double currentRadius,
        double defaultRadius, boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchLocalAndYandex(position, currentRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses.isEmpty()) {
            suggestedAddresses.addAll(searchAllaLin(position, defaultRadius)); // ищем по 2gis
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * Same shape as searchZenreNixThenAllaLin, but the fallback is the map reverse geocoder, which
     * takes no radius.
     */
    public ArrayList searchZenreNixThenMap(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchLocalAndYandex(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses.isEmpty()) {

            suggestedAddresses.addAll(searchMapAddresses(position));
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * Its flags differ from searchLocalAndYandex only in the first boolean before shouldSearchPoi,
     * which is true here.
     */
    public ArrayList searchYandex(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            true,
            true,
            shouldSearchPoi,
            false,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return AddressSortHelper.sortByDistance(position, addressSearchResult.getAddresses());
    }


    /**
     * Its flags differ from searchLocalAndYandex only in the second flag after shouldSearchPoi,
     * which is true here.
     */
    public ArrayList searchZenreNixOnly(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            false,
            true,
            shouldSearchPoi,
            false,
            true,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return AddressSortHelper.sortByDistance(position, addressSearchResult.getAddresses());
    }

    /**
     * Its flags differ from searchLocalAndYandex only in the first flag after shouldSearchPoi,
     * which is true here.
     */
    public ArrayList searchZenreNixExtended(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            false,
            true,
            shouldSearchPoi,
            true,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return AddressSortHelper.sortByDistance(position, addressSearchResult.getAddresses());
    }


    /**
     * searchSuggestedAddress yields null or at most one address, so null is replaced by a fresh
     * list before appending. Map results are added whenever they are non-empty, which makes this a
     * merge: for example, one suggested hit plus three map hits gives four entries sorted
     * together.
     */
    public ArrayList searchZenreNixAndMap(GeoPosition position, double radius,
        boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchSuggestedAddress(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses == null) {
            suggestedAddresses = new ArrayList<>();
        }
        ArrayList<SuggestedAddress> mapAddresses = searchMapAddresses(position);
        if (mapAddresses != null && !mapAddresses.isEmpty()) {
            suggestedAddresses.addAll(mapAddresses);
        }
        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * Same null handling as searchZenreNixAndMap, but the map search runs only when
     * searchSuggestedAddress found nothing. The result is therefore either the single suggested
     * address or the map list, never both.
     */
    public ArrayList searchZenreNixThenMapAlt(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchSuggestedAddress(position, radius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses == null) {
            suggestedAddresses = new ArrayList<>();
        }
        if (suggestedAddresses.isEmpty()) {
            suggestedAddresses.addAll(searchMapAddresses(position));
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }


    /**
     * Both queries run: searchSuggestedAddress with currentRadius, then searchLocalAndYandex with
     * defaultRadius. When both write entrance points, the second call's suggestions stay in
     * OrderFacade. The lists are concatenated without removing duplicates.
     */
    public ArrayList searchZenreNixAndLocal(GeoPosition position,
        double currentRadius, double defaultRadius, boolean shouldSearchPoi, boolean useGoogleLegacy,
        boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchSuggestedAddress(position, currentRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses == null) {
            suggestedAddresses = new ArrayList<>();
        }

        ArrayList<SuggestedAddress> localAddresses = searchLocalAndYandex(position, defaultRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (localAddresses != null && !localAddresses.isEmpty()) {
            suggestedAddresses.addAll(localAddresses);
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * The second query uses defaultRadius and the same flag set as searchLocalOnly. It is reached
     * only when searchSuggestedAddress returned null, and its entrance points then replace any
     * stored by the first step.
     */
    public ArrayList searchZenreNixThenGoogle(GeoPosition position, double currentRadius,
        double defaultRadius, boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchSuggestedAddress(position, currentRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses == null) {
            suggestedAddresses = new ArrayList<>();
        }
        if (suggestedAddresses.isEmpty()) {
            AddressSearchResult searchResult = GeocodingMapper.searchAddresses(position,
                defaultRadius,
                true,
                false,
                shouldSearchPoi,
                false,
                false,
                false,
                useGoogleLegacy,
                GeocodingManager.getInstance().getEntranceRadius());
            if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
                OrderFacade.getInstance().setEntrancePoints(searchResult.getSuggestions());
            }
            suggestedAddresses.addAll(searchResult.getAddresses());
        }
        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * Both queries run every time, not only on an empty first result. yandexMapRadius feeds
     * searchSuggestedAddress, and twoGisRadius feeds a GeocodingMapper query with the same flags
     * as searchLocalOnly.
     */
    public ArrayList searchSuggestedThenZenreNix(GeoPosition position,
        double yandexMapRadius, double twoGisRadius, boolean shouldSearchPoi, boolean useGoogleLegacy,
        boolean supportStops) {
        ArrayList<SuggestedAddress> suggestedAddresses = searchSuggestedAddress(position,
            yandexMapRadius, shouldSearchPoi, useGoogleLegacy, supportStops);
        if (suggestedAddresses == null) {
            suggestedAddresses = new ArrayList<>();
        }

        AddressSearchResult searchResult = GeocodingMapper.searchAddresses(position,
            twoGisRadius,
            true,
            false,
            shouldSearchPoi,
            false,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (searchResult != null) {
            if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
                OrderFacade.getInstance().setEntrancePoints(searchResult.getSuggestions());
            }
            if (!searchResult.getAddresses().isEmpty()) {
                suggestedAddresses.addAll(searchResult.getAddresses());
            }
        }

        return AddressSortHelper.sortByDistance(position, suggestedAddresses);
    }

    /**
     * Baseline flag set that several composites reuse: of the two booleans before shouldSearchPoi
     * only the second is true, and all three after it are false. The other GeocodingMapper
     * searches here are described by how they differ from this set.
     */
    public ArrayList searchLocalAndYandex(GeoPosition position, double radius, boolean shouldSearchPoi,
        boolean useGoogleLegacy, boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            false,
            true,
            shouldSearchPoi,
            false,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return AddressSortHelper.sortByDistance(position, addressSearchResult.getAddresses());
    }

    /**
     * Reads from LocalAddressSearch with the application instance as context; GeocodingMapper is
     * not called, so entrance points are untouched.
     */
    public ArrayList searchCityAddresses(GeoPosition position, double radius) {
        return AddressSortHelper.sortByDistance(position,
            LocalAddressSearch.findNearbyAddresses(position, radius, ObsavanApplication.instance()));
    }

    /**
     * The location string puts longitude first, joined with Double.toString: lat 50.25, lon 30.5
     * gives "30.5,50.25". The radius is truncated to an int, so 99.9 becomes 99. The remaining
     * literals and nulls are passed positionally, together with the key from GeocodingSettings.
     */
    public ArrayList searchAllaLin(GeoPosition position, double radius) {
        return AddressSortHelper.sortByDistance(position,
            GisSearchApi.searchAddresses(null,
                position.getLongitude() + "," + position.getLatitude(),
                (int) radius,
                "items.address,items.adm_div,items.point,items.full_address_name,items.geometry.selection",
                "attraction,building,street,gate,parking,adm_div.place",
                "discovery",
                "distance",
                "10",
                null,
                null,
                GeocodingSettings.getTwoGisSearchApiKey(),
                null,
                null,
                null));
    }

    /**
     * Reverse-geocodes only when YandexReverseGeocoder.isNearCurrentPosition accepts the position.
     */
    public ArrayList searchMapAddresses(GeoPosition position) {
        if (YandexReverseGeocoder.isNearCurrentPosition(position)) {
            return AddressSortHelper.sortByDistance(position, YandexReverseGeocoder.reverseGeocode(position));
        }

        // Otherwise blocks the calling thread for one second before returning an empty raw list,
        // so a caller on the UI thread would stall for that second.
        SystemClock.sleep(1000);
        return new ArrayList();
    }


    /**
     * Returns at most one address: the AllaLinReverseGeocoder hit if there is one, otherwise the
     * first address of the GeocodingMapper result in that result's own order, not by distance.
     * Returns null when both find nothing, and the composite callers replace that null with an
     * empty list.
     */
    public ArrayList searchSuggestedAddress(GeoPosition position,
        double radius, boolean shouldSearchPoi, boolean useGoogleLegacy, boolean supportStops) {
        // The radius is truncated to an int here, so 120.7 is passed as 120. A hit returns before
        // GeocodingMapper runs, so OrderFacade entrance points stay unchanged in that case.
        SuggestedAddress mapAddresses = AllaLinReverseGeocoder.reverseGeocode(position, (int) radius);
        if (mapAddresses != null) {
            // Double-brace initialisation builds an anonymous ArrayList subclass that holds the
            // one found address.
            return new ArrayList<SuggestedAddress>() {{
                add(mapAddresses);
            }};
        }

        AddressSearchResult searchResult = GeocodingMapper.searchAddresses(position,
            radius,
            false,
            true,
            shouldSearchPoi,
            false,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (searchResult != null) {
            if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
                OrderFacade.getInstance().setEntrancePoints(searchResult.getSuggestions());
            }
            if (!searchResult.getAddresses().isEmpty()) {
                return new ArrayList<SuggestedAddress>() {{
                    add((SuggestedAddress) searchResult.getAddresses().get(0));
                }};
            }
        }

        return null;    // если вообще ничего не нашли, то возвращаем null
    }

    /**
     * Flags: the first is true, the second false, and all three after shouldSearchPoi false. The
     * same set is used by the fallback in searchZenreNixThenGoogle and by the second query of
     * searchSuggestedThenZenreNix.
     */
    public ArrayList searchLocalOnly(
        GeoPosition position,
        double radius,
        boolean shouldSearchPoi,
        boolean useGoogleLegacy,
        boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            true,
            false,
            shouldSearchPoi,
            false,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return AddressSortHelper.sortByDistance(position, addressSearchResult.getAddresses());
    }

    /**
     * Both booleans before shouldSearchPoi are false here. Unlike the other GeocodingMapper
     * searches, the addresses are returned as given, without AddressSortHelper.sortByDistance.
     */
    public ArrayList searchRawResults(
        GeoPosition position,
        double radius,
        boolean shouldSearchPoi,
        boolean useGoogleLegacy,
        boolean supportStops) {
        AddressSearchResult addressSearchResult = GeocodingMapper.searchAddresses(position,
            radius,
            false,
            false,
            shouldSearchPoi,
            false,
            false,
            false,
            useGoogleLegacy,
            GeocodingManager.getInstance().getEntranceRadius());
        if (supportStops && GeocodingManager.getInstance().isEntrancePointSupported()) {
            OrderFacade.getInstance().setEntrancePoints(addressSearchResult.getSuggestions());
        }
        return addressSearchResult.getAddresses();
    }
}
