/*
 * Builds lists of address suggestions for typed or structured queries by combining several
 * geocoding back ends. Free text is first parsed into a HeuristicAddress by AddressParser. The
 * parsed or structured address is then sent to a remote search (GeocodingApi, AllaLinSearcher,
 * GisSearchClient, YandexSearchGeocoder) or to LocalAddressSearch2, and the results are filtered
 * by address type with AddressSortHelper. The composite methods chain a primary search with a
 * secondary one, appending the second list either always or only when the first comes back empty.
 * The only instance state, houseSearch, is written when a house search receives a structured
 * address and is read by later text-only house searches, so the order of calls on one instance
 * changes the city hint that gets sent.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import android.location.Location;
import android.text.TextUtils;

import app.geocoding3.GeocodingApi;
import app.geocoder.AllaLinSearcher;
import app.geocoding2.GisSearchApi;
import app.geocoding2.GisSearchClient;
import app.geocoding.local.LocalAddressSearch2;
import app.geocoding.GeocodingManager;
import geocoding.YandexSearchGeocoder;

import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;

public class GeocodingSearcher {
    /**
     * Result limit for GisSearchClient: the configured item count capped at 100, kept as a string;
     * a setting of 250 gives "100" and 40 gives "40".
     */
    public static final String resultLimit;
    /**
     * Distance argument for every GeocodingApi call: ten times the configured item count, with no
     * cap; a setting of 40 gives "400".
     */
    public static final String searchDistance;
    /**
     * Passed as the final argument of each AllaLinSearcher call.
     */
    public static final String searchMethod;
    // Last house search; follow-up queries starting with the same word reuse its city.
    public AddressForOnlyHousesSearch houseSearch;

    static {
        // All three values are read once, when the class loads, so later changes to
        // GeocodingSettings do not reach them.
        resultLimit = String.valueOf(Math.min(GeocodingSettings.getMaxSearchedItemsCount(), 100));
        searchDistance = String.valueOf(GeocodingSettings.getMaxSearchedItemsCount() * 10);
        searchMethod = ObsavanApiParamsKeeper.geocoderSearchMethod();
    }

    public ArrayList<SuggestedAddress> searchWithOptions(String query, String city, AddressForOnlyHousesSearch addressForOnlyHousesSearch, boolean isFallback, String options, boolean extended, boolean withStreets, boolean withHouses, boolean withCities, String fullText) {
        // Passes the city, flags, options and fullText to GeocodingApi.searchAddressesWithFlags
        // with the shared searchDistance; the first two arguments are null, and the one true and
        // three false literals sit in fixed positions of that call.
        return GeocodingApi.searchAddressesWithFlags(null, null, city, searchDistance, isFallback, true, extended, withStreets, withHouses, withCities, false, false, false, options, fullText);
    }

    /**
     * House search around a given point; both location and addressForOnlyHousesSearch are
     * dereferenced, so neither may be null. When the address has no city name, the known city
     * names are joined with commas and sent as a list instead of a single city; when it has one,
     * the list argument is null. The limit is a fixed 100, the radius is the one configured for
     * TM_GEO_SERVICE, and the house flag is set only when the address carries a house name.
     */
    public final ArrayList<SuggestedAddress> searchNearLocation(AddressForOnlyHousesSearch addressForOnlyHousesSearch, Location location, String options, boolean extended, String fullText) {
        ArrayList cityNames = HeuristicAddressHelper.getKnownCityNames();
        ArrayList<SuggestedAddress> searchAddresses = AllaLinSearcher.searchAddresses(HeuristicAddressHelper.getHouseSearchText(addressForOnlyHousesSearch), HeuristicAddressHelper.nullToEmpty(addressForOnlyHousesSearch.getCityName()), TextUtils.isEmpty(addressForOnlyHousesSearch.getCityName()) ? TextUtils.join(",", cityNames) : null, false, true, false, false, 100, location.getLatitude(), location.getLongitude(), HeuristicAddressHelper.getSearchRadiusForService(GeocodingFacade.GeocodingSource.TM_GEO_SERVICE), !TextUtils.isEmpty(addressForOnlyHousesSearch.getHouseNameIfHas()), searchMethod);
        // Only a null reply triggers the fallback, which is a structured searchHouseAddress run
        // with isFallback set; an empty list is returned as it is.
        return searchAddresses != null ? searchAddresses : searchHouseAddress(null, addressForOnlyHousesSearch, true, options, extended, fullText);
    }

    public final int getSearchLimit() {
        // One and a half times the configured item count, truncated and never below 100: 40 gives
        // 60, which is raised to 100; 45 gives 67.5, which becomes 67 and then 100; 200 gives 300.
        return Math.max((int) (GeocodingSettings.getMaxSearchedItemsCount() * 1.5d), 100);
    }

    public final String getCityNames() {
        // A null return means no list of allowed cities is sent to the search.
        if (GeocodingSettings.isFilterAddressesBySelectedCity()) {
            return TextUtils.join(",", HeuristicAddressHelper.getKnownCityNames());
        }
        return null;
    }

    /**
     * Free-text search through AllaLinSearcher, centered on a location resolved from the parsed
     * query.
     */
    public final ArrayList<SuggestedAddress> searchByText(String query, String options, boolean extended, String fullText) {
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(query, AddressParser.createPatternSet(), currentCityName);
        Location resolveLocation = HeuristicAddressHelper.resolveLocation(parseHeuristicAddress);
        String cityIfInAddress = HeuristicAddressHelper.getCityIfInAddress(parseHeuristicAddress, query);
        // A city written in the query is sent as the single city, and the known-city list is then
        // null; without one, the list from getCityNames is used and may itself be null. Both
        // house-related flags are set only when the parser found a house number.
        ArrayList<SuggestedAddress> searchAddresses = AllaLinSearcher.searchAddresses(HeuristicAddressHelper.formatAddress(parseHeuristicAddress), !TextUtils.isEmpty(cityIfInAddress) ? cityIfInAddress : null, TextUtils.isEmpty(cityIfInAddress) ? getCityNames() : null, true, !TextUtils.isEmpty(parseHeuristicAddress.getHouse()), true, false, getSearchLimit(), resolveLocation.getLatitude(), resolveLocation.getLongitude(), HeuristicAddressHelper.getSearchRadius(GeocodingFacade.GeocodingSource.TM_GEO_SERVICE), !TextUtils.isEmpty(parseHeuristicAddress.getHouse()), searchMethod);
        // Only a null reply triggers the fallback, a searchHouseAddress call for the raw query
        // with isFallback set.
        return searchAddresses != null ? searchAddresses : searchHouseAddress(query, null, true, options, extended, fullText);
    }

    public ArrayList<SuggestedAddress> searchCombined(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch) {
        // searchLocal must return a non-null list here, because the Yandex results are appended to
        // it unconditionally and without removing duplicates.
        ArrayList<SuggestedAddress> searchLocal = searchLocal(query, addressForOnlyHousesSearch);
        searchLocal.addAll(searchStreetsByName(query, addressForOnlyHousesSearch));
        return searchLocal;
    }

    public ArrayList<SuggestedAddress> searchWithCityFallback(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, double radius) {
        // The 2GIS suggestions are fetched only when the local list is empty but non-null. No
        // structured address is passed, so searchSuggestions takes its free-text path; a null
        // local list is returned unchanged.
        ArrayList<SuggestedAddress> searchLocal = searchLocal(query, addressForOnlyHousesSearch);
        if (searchLocal != null && searchLocal.isEmpty()) {
            ArrayList<SuggestedAddress> searchSuggestions = searchSuggestions(query, null);
            if (!(searchSuggestions == null || searchSuggestions.isEmpty())) {
                searchLocal.addAll(searchSuggestions);
            }
        }
        return searchLocal;
    }

    public ArrayList<SuggestedAddress> searchWithStreetFallback(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch) {
        ArrayList<SuggestedAddress> searchLocal = searchLocal(query, addressForOnlyHousesSearch);
        // Yandex is queried only when nothing was found locally; searchLocal is assumed to return
        // non-null.
        if (searchLocal.isEmpty()) {
            searchLocal.addAll(searchStreetsByName(query, addressForOnlyHousesSearch));
        }
        return searchLocal;
    }

    public ArrayList<SuggestedAddress> searchHouseStrict(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        // Delegates unchanged; the strict variant differs from searchHouseAddress in its flags,
        // removes the city hint from anywhere in fullText, and always sends the street text and
        // house part.
        return searchHouseAddressStrict(query, addressForOnlyHousesSearch, options, extended, fullText);
    }

    public ArrayList<SuggestedAddress> searchHouseLoose(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        return searchHouseAddressLoose(query, addressForOnlyHousesSearch, options, extended, fullText);
    }

    public ArrayList<SuggestedAddress> searchHouseCity(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        return searchHouseAddressCity(query, addressForOnlyHousesSearch, options, extended, fullText);
    }

    public ArrayList<SuggestedAddress> searchHouseWithStreets(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        // Both searches always run. The Yandex search receives fullText rather than query, which
        // only matters when there is no structured address; its results are appended only when the
        // house list is non-null.
        ArrayList<SuggestedAddress> searchHouseAddress = searchHouseAddress(query, addressForOnlyHousesSearch, false, options, extended, fullText);
        ArrayList<SuggestedAddress> searchStreetsByName = searchStreetsByName(fullText, addressForOnlyHousesSearch);
        if (searchHouseAddress != null) {
            searchHouseAddress.addAll(searchStreetsByName);
        }
        return searchHouseAddress;
    }

    public ArrayList<SuggestedAddress> searchHouseWithCityFallback(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, double radius, String options, boolean extended, String fullText) {
        ArrayList<SuggestedAddress> searchHouseAddress = searchHouseAddress(query, addressForOnlyHousesSearch, false, options, extended, fullText);
        // The 2GIS suggestions are fetched only when the house search returned an empty, non-null
        // list.
        if (searchHouseAddress != null && searchHouseAddress.isEmpty()) {
            ArrayList<SuggestedAddress> searchSuggestions = searchSuggestions(query, null);
            if (!(searchSuggestions == null || searchSuggestions.isEmpty())) {
                searchHouseAddress.addAll(searchSuggestions);
            }
        }
        return searchHouseAddress;
    }

    public ArrayList<SuggestedAddress> searchHouseWithStreetFallback(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        ArrayList<SuggestedAddress> searchHouseAddress = searchHouseAddress(query, addressForOnlyHousesSearch, false, options, extended, fullText);
        // The Yandex street search runs only when the house search returned an empty, non-null
        // list.
        if (searchHouseAddress != null && searchHouseAddress.isEmpty()) {
            searchHouseAddress.addAll(searchStreetsByName(query, addressForOnlyHousesSearch));
        }
        return searchHouseAddress;
    }

    public ArrayList<SuggestedAddress> searchAddressWithParts(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        // With neither a query nor a structured address there is nothing to search, so an empty
        // list is returned instead of null.
        if (query == null && addressForOnlyHousesSearch == null) {
            return new ArrayList<>();
        }
        ArrayList<SuggestedAddress> searchAddress = searchAddress(query, addressForOnlyHousesSearch, options, extended, fullText);
        // searchByStreetPart returns null when query is null, which happens when only a structured
        // address was given; that is why both lists are null-checked before they are merged.
        ArrayList<SuggestedAddress> searchByStreetPart = searchByStreetPart(query, options, extended, fullText);
        if (!(searchAddress == null || searchByStreetPart == null || searchByStreetPart.isEmpty())) {
            searchAddress.addAll(searchByStreetPart);
        }
        return searchAddress;
    }

    public ArrayList<SuggestedAddress> searchAddressWithHouses(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        ArrayList<SuggestedAddress> searchAddress = searchAddress(query, addressForOnlyHousesSearch, options, extended, fullText);
        // The house search runs with isFallback off and is appended only when both lists are
        // non-null.
        ArrayList<SuggestedAddress> searchHouseAddress = searchHouseAddress(query, addressForOnlyHousesSearch, false, options, extended, fullText);
        if (searchAddress != null && searchHouseAddress != null) {
            searchAddress.addAll(searchHouseAddress);
        }
        return searchAddress;
    }

    public ArrayList<SuggestedAddress> searchAddressWithStreets(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        ArrayList<SuggestedAddress> searchAddress = searchAddress(query, addressForOnlyHousesSearch, options, extended, fullText);
        ArrayList<SuggestedAddress> searchStreetsByName = searchStreetsByName(query, addressForOnlyHousesSearch);
        // Street results are appended only when both lists exist and the street list has entries.
        if (!(searchAddress == null || searchStreetsByName == null || searchStreetsByName.isEmpty())) {
            searchAddress.addAll(searchStreetsByName);
        }
        return searchAddress;
    }

    public ArrayList<SuggestedAddress> searchAddressWithPartsFallback(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        if (query == null && addressForOnlyHousesSearch == null) {
            return new ArrayList<>();
        }
        ArrayList<SuggestedAddress> searchAddress = searchAddress(query, addressForOnlyHousesSearch, options, extended, fullText);
        // The nested negation means the street-part search runs only when searchAddress returned a
        // non-null, empty list.
        if (!(searchAddress == null || !searchAddress.isEmpty())) {
            ArrayList<SuggestedAddress> searchByStreetPart = searchByStreetPart(query, options, extended, fullText);
            if (searchByStreetPart != null) {
                searchAddress.addAll(searchByStreetPart);
            }
        }
        return searchAddress;
    }

    public ArrayList<SuggestedAddress> searchAddressWithStreetsFallback(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        ArrayList<SuggestedAddress> searchAddress = searchAddress(query, addressForOnlyHousesSearch, options, extended, fullText);
        // The nested negation means the Yandex street search runs only when searchAddress returned
        // a non-null, empty list.
        if (!(searchAddress == null || !searchAddress.isEmpty())) {
            ArrayList<SuggestedAddress> searchStreetsByName = searchStreetsByName(query, addressForOnlyHousesSearch);
            if (searchStreetsByName != null) {
                searchAddress.addAll(searchStreetsByName);
            }
        }
        return searchAddress;
    }

    /**
     * Suggestion search through GisSearchClient. It builds the request text, chooses between a
     * region id and the current coordinates, sends the request, and then filters the result by
     * address type.
     */
    public ArrayList<SuggestedAddress> searchSuggestions(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch) {
        String searchText;
        String regionId;
        int hasCoordinates;
        String requestRegionId;
        String requestCoordinates;
        String apiKey = GeocodingManager.getInstance().getApiKey();
        String regionCode = GeocodingManager.getInstance().getRegionCode();
        String currentCoordinates = GisSearchApi.getCurrentCoordinates();
        // With only a structured address, the text is the optional city, a space, the street and a
        // trailing ", ": city "Springfield" and street "Oak Street" give "Springfield Oak Street,
        // ", and no city gives "Oak Street, ".
        if (query == null && addressForOnlyHousesSearch != null) {
            searchText = (addressForOnlyHousesSearch.getCityName() != null ? addressForOnlyHousesSearch.getCityName() + " " : "") + addressForOnlyHousesSearch.getOriginalStreetName() + ", ";
        } else if (addressForOnlyHousesSearch != null || query == null) {
            searchText = query;
        } else {
            // A plain query is prefixed with the manager's last search text when there is one:
            // last text "Springfield" and query "Oak Street 5" give "Springfield Oak Street 5".
            String lastSearchText = GeocodingManager.getInstance().getLastSearchText();
            if (lastSearchText == null || lastSearchText.isEmpty()) {
                searchText = query;
            } else {
                searchText = lastSearchText + " " + query;
            }
        }
        // Coordinates with key and region replace the region id in the request.
        if (TextUtils.isEmpty(currentCoordinates) || TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(regionCode)) {
            // The numeric 2GIS region id from settings, converted to a string.
            regionId = String.valueOf(GeocodingSettings.getTwoGisRegionId());
            hasCoordinates = 0;
        } else {
            regionId = null;
            hasCoordinates = 1;
        }
        // Exactly one of region id and coordinates ends up non-null in the request.
        if (hasCoordinates == 0) {
            requestRegionId = regionId;
            requestCoordinates = null;
        } else {
            requestRegionId = null;
            requestCoordinates = currentCoordinates;
        }
        // The 2GIS key from settings is always sent; the manager's API key and region code are
        // sent only together with the coordinates.
        ArrayList<SuggestedAddress> searchAddresses = GisSearchClient.searchAddresses(searchText, requestRegionId, resultLimit, GeocodingSettings.getTwoGisSearchApiKey(), requestCoordinates, hasCoordinates != 0 ? apiKey : null, hasCoordinates != 0 ? regionCode : null);
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(searchText, AddressParser.createPatternSet(), currentCityName);
        if (addressForOnlyHousesSearch != null) {
            // With a structured address the list is filtered by POINT and HOUSE, whatever the
            // parsed text contains.
            return AddressSortHelper.filterByAddressType(searchAddresses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.HOUSE);
        }
        // A plain query with no parsed house number is filtered by POINT and STREET; a query with
        // one is returned unfiltered.
        return TextUtils.isEmpty(parseHeuristicAddress.getHouse()) ? AddressSortHelper.filterByAddressType(searchAddresses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET) : searchAddresses;
    }

    public ArrayList<SuggestedAddress> searchByStreetPart(String query, String options, boolean extended, String fullText) {
        if (query == null) {
            // Callers rely on this null and check for it before merging.
            return null;
        }
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(query, AddressParser.createPatternSet(), currentCityName);
        String composeCityHint = HeuristicAddressHelper.composeCityHint(query, parseHeuristicAddress);
        // When fullText starts or ends with the city hint, every occurrence of the hint is
        // removed. With fullText "Springfield Oak Street 5" and hint "Springfield", the result is
        // " Oak Street 5", leading space kept.
        if (fullText != null && composeCityHint != null && (fullText.startsWith(composeCityHint) || fullText.endsWith(composeCityHint))) {
            fullText = fullText.replace(composeCityHint, "");
        }
        // When fullText is present the structured query string is null, so the service gets only
        // the free text; otherwise the string from buildSearchString is sent. The house flag is
        // set only when the parser found a house number.
        return GeocodingApi.searchAddresses(fullText != null ? null : buildSearchString(parseHeuristicAddress, query), null, !TextUtils.isEmpty(composeCityHint) ? composeCityHint : null, searchDistance, true, false, extended, false, !TextUtils.isEmpty(parseHeuristicAddress.getHouse()), false, false, options, fullText);
    }

    public ArrayList<SuggestedAddress> searchLocal(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch) {
        ArrayList<SuggestedAddress> result;
        if (addressForOnlyHousesSearch != null) {
            // A structured address goes straight to the local house lookup, with no parsing and no
            // type filter.
            result = LocalAddressSearch2.findHouses(addressForOnlyHousesSearch.getCityName(), addressForOnlyHousesSearch.getOriginalStreetName(), addressForOnlyHousesSearch.getHouseNameIfHas());
        } else {
            String currentCityName = AddressParser.getCurrentCityName();
            HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(query, AddressParser.createPatternSet(), currentCityName);
            // Removes the parsed city from the street text before the local lookup, so a city
            // typed into the query does not end up as part of the street.
            parseHeuristicAddress.setStreet(AddressParser.stripCityName(parseHeuristicAddress.getStreet(), parseHeuristicAddress.getCity()));
            result = LocalAddressSearch2.findLocalAddresses(parseHeuristicAddress);
            // Without a house number the local result is filtered by POINT and STREET.
            if (TextUtils.isEmpty(parseHeuristicAddress.getHouse())) {
                result = AddressSortHelper.filterByAddressType(result, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
        }
        return result;
    }

    /**
     * House search through GeocodingApi. The first block picks the search text and city hint and
     * keeps houseSearch up to date. A structured address is searched directly and filtered by
     * HOUSE. Free text is parsed, split into street text and house part, stripped of the city
     * hint, and sent.
     */
    public ArrayList<SuggestedAddress> searchHouseAddress(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, boolean isFallback, String options, boolean extended, String fullText) {
        String searchText;
        String cityHint;
        String savedFirstWord;
        String housePart;
        if (addressForOnlyHousesSearch != null) {
            // Stores the structured address so that later text-only calls can reuse its city.
            this.houseSearch = addressForOnlyHousesSearch;
            cityHint = null;
            searchText = query;
        } else {
            // Falls back to fullText only when query is null and fullText is not.
            String text = (query != null || fullText == null) ? query : fullText;
            AddressForOnlyHousesSearch previousSearch = this.houseSearch;
            if (previousSearch == null || previousSearch.getOriginalStreetName() == null) {
                searchText = text;
                cityHint = null;
            } else {
                // If the saved street has no space, savedFirstWord stays null, and the check below
                // then always clears houseSearch.
                int indexOf = this.houseSearch.getOriginalStreetName().indexOf(" ");
                if (indexOf != -1) {
                    savedFirstWord = this.houseSearch.getOriginalStreetName().substring(0, indexOf);
                } else {
                    savedFirstWord = null;
                }
                // cityHint first holds the first word of the text to compare it with the saved street
                int indexOf2 = text != null ? text.indexOf(" ") : -1;
                if (indexOf2 != -1) {
                    searchText = text;
                    cityHint = text.substring(0, indexOf2);
                } else {
                    searchText = text;
                    cityHint = null;
                }
                // The first words must match after trimming, ignoring case. With saved street "Oak
                // Street" in city "Springfield", the text "Oak 10" matches on "Oak" and the hint
                // becomes "Springfield"; the text "Elm 3", or a single word such as "Oak", clears
                // houseSearch and leaves the hint null.
                if (savedFirstWord == null || cityHint == null || !savedFirstWord.trim().equalsIgnoreCase(cityHint.trim())) {
                    this.houseSearch = null;
                    cityHint = null;
                } else {
                    cityHint = this.houseSearch.getCityName();
                }
            }
        }
        // Checked a second time because the first block only recorded the structured address; this
        // branch returns early and skips parsing.
        if (addressForOnlyHousesSearch != null) {
            String cityName = addressForOnlyHousesSearch.getCityName() != null ? addressForOnlyHousesSearch.getCityName() : null;
            String originalStreetName = addressForOnlyHousesSearch.getOriginalStreetName();
            // A missing house name is sent as an empty string rather than null.
            String houseNameIfHas = addressForOnlyHousesSearch.getHouseNameIfHas() != null ? addressForOnlyHousesSearch.getHouseNameIfHas() : "";
            return AddressSortHelper.filterByAddressType(GeocodingApi.searchAddresses(originalStreetName, houseNameIfHas, cityName, searchDistance, isFallback, true, extended, true, false, false, false, options, fullText), SuggestedAddress.AddressType.HOUSE);
        }
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(searchText, AddressParser.createPatternSet(), currentCityName);
        String streetText = buildSearchString(parseHeuristicAddress, searchText);
        // An empty house always gives a null house part, since every string ends with "". With
        // street "Oak", house "10" and part "2", the street text "Oak 10" already ends with "10",
        // so the house part is null. It becomes "10 2" only when the full search string is used
        // and does not end with the house.
        if (streetText.endsWith(parseHeuristicAddress.getHouse().trim())) {
            housePart = null;
        } else {
            housePart = parseHeuristicAddress.getHouse().trim() + " " + parseHeuristicAddress.getPart().trim();
        }
        // A hint taken from the previous structured search has priority; otherwise the hint is
        // composed from the current text.
        if (cityHint == null) {
            cityHint = HeuristicAddressHelper.composeCityHint(searchText, parseHeuristicAddress);
        }
        // replace removes every occurrence of the hint, not just the one at the start or end that
        // allowed it.
        if (fullText != null && cityHint != null && (fullText.startsWith(cityHint) || fullText.endsWith(cityHint))) {
            fullText = fullText.replace(cityHint, "");
        }
        // With fullText, the street argument is null and the house part is sent if it is
        // non-empty. Without fullText, the street text is sent and the house argument is null.
        ArrayList<SuggestedAddress> searchAddresses = GeocodingApi.searchAddresses(fullText != null ? null : streetText, (fullText == null || TextUtils.isEmpty(housePart)) ? null : housePart, !TextUtils.isEmpty(cityHint) ? cityHint : null, searchDistance, isFallback, true, extended, true, false, false, false, options, fullText);
        // Without a parsed house number the result is filtered by POINT and STREET.
        if (TextUtils.isEmpty(parseHeuristicAddress.getHouse())) {
            return AddressSortHelper.filterByAddressType(searchAddresses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return searchAddresses;
    }

    /**
     * Same preparation and houseSearch handling as searchHouseAddress. Here isFallback is always
     * false and the eleventh argument is true in both calls; the structured call also clears the
     * eighth.
     */
    public ArrayList<SuggestedAddress> searchHouseAddressStrict(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        String searchText;
        String cityHint;
        String savedFirstWord;
        String housePart;
        if (addressForOnlyHousesSearch != null) {
            this.houseSearch = addressForOnlyHousesSearch;
            cityHint = null;
            searchText = query;
        } else {
            String text = (query != null || fullText == null) ? query : fullText;
            AddressForOnlyHousesSearch previousSearch = this.houseSearch;
            if (previousSearch == null || previousSearch.getOriginalStreetName() == null) {
                searchText = text;
                cityHint = null;
            } else {
                int indexOf = this.houseSearch.getOriginalStreetName().indexOf(" ");
                if (indexOf != -1) {
                    savedFirstWord = this.houseSearch.getOriginalStreetName().substring(0, indexOf);
                } else {
                    savedFirstWord = null;
                }
                int indexOf2 = text != null ? text.indexOf(" ") : -1;
                if (indexOf2 != -1) {
                    searchText = text;
                    cityHint = text.substring(0, indexOf2);
                } else {
                    searchText = text;
                    cityHint = null;
                }
                if (savedFirstWord == null || cityHint == null || !savedFirstWord.trim().equalsIgnoreCase(cityHint.trim())) {
                    this.houseSearch = null;
                    cityHint = null;
                } else {
                    cityHint = this.houseSearch.getCityName();
                }
            }
        }
        if (addressForOnlyHousesSearch != null) {
            String cityName = addressForOnlyHousesSearch.getCityName() != null ? addressForOnlyHousesSearch.getCityName() : null;
            String originalStreetName = addressForOnlyHousesSearch.getOriginalStreetName();
            String houseNameIfHas = addressForOnlyHousesSearch.getHouseNameIfHas() != null ? addressForOnlyHousesSearch.getHouseNameIfHas() : "";
            return AddressSortHelper.filterByAddressType(GeocodingApi.searchAddresses(originalStreetName, houseNameIfHas, cityName, searchDistance, false, true, extended, false, false, false, true, options, fullText), SuggestedAddress.AddressType.HOUSE);
        }
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(searchText, AddressParser.createPatternSet(), currentCityName);
        String streetText = buildSearchString(parseHeuristicAddress, searchText);
        if (streetText.endsWith(parseHeuristicAddress.getHouse().trim())) {
            housePart = null;
        } else {
            housePart = parseHeuristicAddress.getHouse().trim() + " " + parseHeuristicAddress.getPart().trim();
        }
        if (cityHint == null) {
            cityHint = HeuristicAddressHelper.composeCityHint(searchText, parseHeuristicAddress);
        }
        // Unlike the other house variants, the hint is removed when it appears anywhere in
        // fullText, not only at its start or end.
        if (fullText != null && cityHint != null && fullText.contains(cityHint)) {
            fullText = fullText.replace(cityHint, "");
        }
        // The street text and house part are sent even when fullText is present.
        ArrayList<SuggestedAddress> searchAddresses = GeocodingApi.searchAddresses(streetText, !TextUtils.isEmpty(housePart) ? housePart : null, !TextUtils.isEmpty(cityHint) ? cityHint : null, searchDistance, false, true, extended, true, false, false, true, options, fullText);
        if (TextUtils.isEmpty(parseHeuristicAddress.getHouse())) {
            return AddressSortHelper.filterByAddressType(searchAddresses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return searchAddresses;
    }

    /**
     * Same preparation and houseSearch handling as searchHouseAddress. Here isFallback is false
     * and the ninth argument is true in both calls, and the street text and house part are always
     * sent alongside fullText.
     */
    public ArrayList<SuggestedAddress> searchHouseAddressLoose(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        String searchText;
        String cityHint;
        String savedFirstWord;
        String housePart;
        if (addressForOnlyHousesSearch != null) {
            this.houseSearch = addressForOnlyHousesSearch;
            cityHint = null;
            searchText = query;
        } else {
            String text = (query != null || fullText == null) ? query : fullText;
            AddressForOnlyHousesSearch previousSearch = this.houseSearch;
            if (previousSearch == null || previousSearch.getOriginalStreetName() == null) {
                searchText = text;
                cityHint = null;
            } else {
                int indexOf = this.houseSearch.getOriginalStreetName().indexOf(" ");
                if (indexOf != -1) {
                    savedFirstWord = this.houseSearch.getOriginalStreetName().substring(0, indexOf);
                } else {
                    savedFirstWord = null;
                }
                int indexOf2 = text != null ? text.indexOf(" ") : -1;
                if (indexOf2 != -1) {
                    searchText = text;
                    cityHint = text.substring(0, indexOf2);
                } else {
                    searchText = text;
                    cityHint = null;
                }
                if (savedFirstWord == null || cityHint == null || !savedFirstWord.trim().equalsIgnoreCase(cityHint.trim())) {
                    this.houseSearch = null;
                    cityHint = null;
                } else {
                    cityHint = this.houseSearch.getCityName();
                }
            }
        }
        if (addressForOnlyHousesSearch != null) {
            String cityName = addressForOnlyHousesSearch.getCityName() != null ? addressForOnlyHousesSearch.getCityName() : null;
            String originalStreetName = addressForOnlyHousesSearch.getOriginalStreetName();
            String houseNameIfHas = addressForOnlyHousesSearch.getHouseNameIfHas() != null ? addressForOnlyHousesSearch.getHouseNameIfHas() : "";
            return AddressSortHelper.filterByAddressType(GeocodingApi.searchAddresses(originalStreetName, houseNameIfHas, cityName, searchDistance, false, true, extended, true, true, false, false, options, fullText), SuggestedAddress.AddressType.HOUSE);
        }
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(searchText, AddressParser.createPatternSet(), currentCityName);
        String streetText = buildSearchString(parseHeuristicAddress, searchText);
        if (streetText.endsWith(parseHeuristicAddress.getHouse().trim())) {
            housePart = null;
        } else {
            housePart = parseHeuristicAddress.getHouse().trim() + " " + parseHeuristicAddress.getPart().trim();
        }
        if (cityHint == null) {
            cityHint = HeuristicAddressHelper.composeCityHint(searchText, parseHeuristicAddress);
        }
        if (fullText != null && cityHint != null && (fullText.startsWith(cityHint) || fullText.endsWith(cityHint))) {
            fullText = fullText.replace(cityHint, "");
        }
        ArrayList<SuggestedAddress> searchAddresses = GeocodingApi.searchAddresses(streetText, !TextUtils.isEmpty(housePart) ? housePart : null, !TextUtils.isEmpty(cityHint) ? cityHint : null, searchDistance, false, true, extended, true, true, false, false, options, fullText);
        if (TextUtils.isEmpty(parseHeuristicAddress.getHouse())) {
            return AddressSortHelper.filterByAddressType(searchAddresses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return searchAddresses;
    }

    /**
     * Same preparation and houseSearch handling as searchHouseAddress. Here isFallback is false
     * and the tenth argument is true in both calls, and the free-text argument is derived from the
     * query rather than taken from fullText.
     */
    public ArrayList<SuggestedAddress> searchHouseAddressCity(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        String searchText;
        String cityHint;
        String savedFirstWord;
        String housePart;
        if (addressForOnlyHousesSearch != null) {
            this.houseSearch = addressForOnlyHousesSearch;
            cityHint = null;
            searchText = query;
        } else {
            String text = (query != null || fullText == null) ? query : fullText;
            AddressForOnlyHousesSearch previousSearch = this.houseSearch;
            if (previousSearch == null || previousSearch.getOriginalStreetName() == null) {
                searchText = text;
                cityHint = null;
            } else {
                int indexOf = this.houseSearch.getOriginalStreetName().indexOf(" ");
                if (indexOf != -1) {
                    savedFirstWord = this.houseSearch.getOriginalStreetName().substring(0, indexOf);
                } else {
                    savedFirstWord = null;
                }
                int indexOf2 = text != null ? text.indexOf(" ") : -1;
                if (indexOf2 != -1) {
                    searchText = text;
                    cityHint = text.substring(0, indexOf2);
                } else {
                    searchText = text;
                    cityHint = null;
                }
                if (savedFirstWord == null || cityHint == null || !savedFirstWord.trim().equalsIgnoreCase(cityHint.trim())) {
                    this.houseSearch = null;
                    cityHint = null;
                } else {
                    cityHint = this.houseSearch.getCityName();
                }
            }
        }
        if (addressForOnlyHousesSearch != null) {
            String cityName = addressForOnlyHousesSearch.getCityName() != null ? addressForOnlyHousesSearch.getCityName() : null;
            String originalStreetName = addressForOnlyHousesSearch.getOriginalStreetName();
            String houseNameIfHas = addressForOnlyHousesSearch.getHouseNameIfHas() != null ? addressForOnlyHousesSearch.getHouseNameIfHas() : "";
            // The structured call sends the query, not fullText, as its final argument.
            return AddressSortHelper.filterByAddressType(GeocodingApi.searchAddresses(originalStreetName, houseNameIfHas, cityName, searchDistance, false, true, extended, false, false, true, false, options, searchText), SuggestedAddress.AddressType.HOUSE);
        }
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(searchText, AddressParser.createPatternSet(), currentCityName);
        String streetText = buildSearchString(parseHeuristicAddress, searchText);
        if (streetText.endsWith(parseHeuristicAddress.getHouse().trim())) {
            housePart = null;
        } else {
            housePart = parseHeuristicAddress.getHouse().trim() + " " + parseHeuristicAddress.getPart().trim();
        }
        if (cityHint == null) {
            cityHint = HeuristicAddressHelper.composeCityHint(searchText, parseHeuristicAddress);
        }
        String strippedText = searchText;
        // The hint is removed from the search text only when both are non-null and the text starts
        // or ends with the hint. With "Springfield Oak 10" and hint "Springfield", the result is "
        // Oak 10".
        if (!(searchText == null || cityHint == null || (!searchText.startsWith(cityHint) && !searchText.endsWith(cityHint)))) {
            strippedText = searchText.replace(cityHint, "");
        }
        ArrayList<SuggestedAddress> searchAddresses = GeocodingApi.searchAddresses(streetText, !TextUtils.isEmpty(housePart) ? housePart : null, !TextUtils.isEmpty(cityHint) ? cityHint : null, searchDistance, false, true, extended, true, false, true, false, options, strippedText);
        if (TextUtils.isEmpty(parseHeuristicAddress.getHouse())) {
            return AddressSortHelper.filterByAddressType(searchAddresses, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return searchAddresses;
    }

    /**
     * General address search. A structured address goes through the nearby search, with a house
     * search as fallback, and is filtered to houses; free text goes through searchByText and is
     * filtered by city and type.
     */
    public ArrayList<SuggestedAddress> searchAddress(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch, String options, boolean extended, String fullText) {
        ArrayList<SuggestedAddress> houseResults;
        if (query == null && addressForOnlyHousesSearch == null) {
            return new ArrayList<>();
        }
        String currentCityName = AddressParser.getCurrentCityName();
        HeuristicAddress parseHeuristicAddress = AddressParser.parseHeuristicAddress(query, AddressParser.createPatternSet(), currentCityName);
        // The query is parsed even for a structured address, since the resolved location centers
        // the nearby search.
        Location resolveLocation = HeuristicAddressHelper.resolveLocation(parseHeuristicAddress);
        if (addressForOnlyHousesSearch != null) {
            ArrayList<SuggestedAddress> searchNearLocation = searchNearLocation(addressForOnlyHousesSearch, resolveLocation, options, extended, fullText);
            // Falls back to the house search when the nearby search returns null or an empty list.
            if (searchNearLocation == null || searchNearLocation.isEmpty()) {
                houseResults = searchHouseAddress(query, addressForOnlyHousesSearch, false, options, extended, fullText);
            } else {
                houseResults = searchNearLocation;
            }
            // Results are first matched against the requested street and then filtered by HOUSE.
            return AddressSortHelper.filterByAddressType(AddressSortHelper.filterByStreetSearch(houseResults, addressForOnlyHousesSearch), SuggestedAddress.AddressType.HOUSE);
        }
        ArrayList<SuggestedAddress> searchByText = searchByText(query, options, extended, fullText);
        // The city filter applies when the settings demand it or when the query itself names a
        // city.
        if (GeocodingSettings.isFilterAddressesBySelectedCity() || HeuristicAddressHelper.isCityInAddress(parseHeuristicAddress, query)) {
            searchByText = AddressSortHelper.filterByHeuristicCity(searchByText, parseHeuristicAddress, query);
        }
        // The query is parsed again with the same inputs; the result is used only to check for a
        // house number.
        if (TextUtils.isEmpty(AddressParser.parseHeuristicAddress(query, AddressParser.createPatternSet(), currentCityName).getHouse())) {
            return AddressSortHelper.filterByAddressType(searchByText, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return searchByText;
    }

    /**
     * Yandex search centered on the manager's coordinate and position strings. The geocoder result
     * is copied into a new ArrayList, which is the list returned.
     */
    public ArrayList<SuggestedAddress> searchStreetsByName(String query, AddressForOnlyHousesSearch addressForOnlyHousesSearch) {
        if (addressForOnlyHousesSearch != null) {
            // A structured address becomes its street plus an optional space and house name: "Oak
            // Street" and "10" give "Oak Street 10".
            ArrayList<SuggestedAddress> searchAddresses = new ArrayList<>(YandexSearchGeocoder.searchAddresses(addressForOnlyHousesSearch.getOriginalStreetName() + (addressForOnlyHousesSearch.getHouseNameIfHas() != null ? " " + addressForOnlyHousesSearch.getHouseNameIfHas() : ""), GeocodingManager.getInstance().getCoordinatesString(), GeocodingManager.getInstance().getPositionString()));
            // Filtered by city only when the structured address names one.
            return addressForOnlyHousesSearch.getCityName() != null ? AddressSortHelper.filterByCity(searchAddresses, addressForOnlyHousesSearch.getCityName()) : searchAddresses;
        }
        return new ArrayList<>(YandexSearchGeocoder.searchAddresses(query, GeocodingManager.getInstance().getCoordinatesString(), GeocodingManager.getInstance().getPositionString()));
    }

    /**
     * Street plus a space and the house when one was parsed: "Oak" and "10" give "Oak 10", and
     * "Oak" with no house stays "Oak". When the parsed address asks for the whole string, the
     * string built from the query replaces this.
     */
    public final String buildSearchString(HeuristicAddress heuristicAddress, String query) {
        String streetWithHouse = heuristicAddress.getStreet() + (TextUtils.isEmpty(heuristicAddress.getHouse()) ? "" : " " + heuristicAddress.getHouse());
        return heuristicAddress.needToUseAllString() ? heuristicAddress.getSearchString(query) : streetWithHouse;
    }
}
