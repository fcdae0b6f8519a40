/*
 * Helpers for new-address data: filtering addresses by state and coordinates, converting them to
 * map positions, wrapping geocoder suggestions as AddressBeforeCreating, testing whether a
 * suggestion lies inside a polygon, and parsing polygon JSON into positions. parsePoints produces
 * the List<MapGeoPosition> shape that isInsidePolygon takes as its area. All methods are static
 * and keep no state.
 */
package com.zenrenix.obsavan.provider.new_addresses.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public abstract class NewAddressUtils {
    /**
     * Returns null for a null or empty input but an empty list when nothing matches. Null entries,
     * entries without coordinates and entries in another state are skipped.
     */
    public static List<MapGeoPosition> toGeoPositions(List<NewAddress> addresses,
                                                      NewAddress.NewAddressState state) {

        if (!ArrayUtils.isNullOrEmpty(addresses)) {
            List<MapGeoPosition> geoPositions = new ArrayList<>();

            MapGeoPosition geoPosition;
            for (NewAddress address : addresses) {
                if (address != null && address.hasCoordinates() && address.getState() == state) {
                    geoPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    geoPositions.add(geoPosition);
                }
            }

            return geoPositions;
        }

        return null;
    }

    /**
     * Applies the same test as toGeoPositions, so for the same input the two lists have equal
     * length and matching order.
     */
    public static List<NewAddress> filterByState(List<NewAddress> addresses,
                                                 NewAddress.NewAddressState state) {

        if (!ArrayUtils.isNullOrEmpty(addresses)) {
            List<NewAddress> filtered = new ArrayList<>();

            for (NewAddress address : addresses) {
                if (address != null && address.hasCoordinates() && address.getState() == state) {
                    filtered.add(address);
                }
            }

            return filtered;
        }

        return null;
    }

    /**
     * Unlike the two methods above, this returns an empty list, not null, for a null or empty
     * input. Suggestions without coordinates are skipped.
     */
    public static List<AddressBeforeCreating> toAddressesBeforeCreating(
            List<SuggestedAddress> addresses) {

        if (!ArrayUtils.isNullOrEmpty(addresses)) {
            List<AddressBeforeCreating> addressesBeforeCreating = new ArrayList<>();

            AddressBeforeCreating addressBeforeCreating;

            for (SuggestedAddress address : addresses) {
                if (address != null && address.withCoordinates()) {
                    addressBeforeCreating = new AddressBeforeCreating(address);
                    addressesBeforeCreating.add(addressBeforeCreating);
                }
            }

            return addressesBeforeCreating;
        }

        return new ArrayList<>();
    }

    // Ray casting: the result flips for every polygon edge crossed by a ray from the address
    public static boolean isInsidePolygon(SuggestedAddress address, List<MapGeoPosition> area) {
        double currentLat;
        double currentLon;
        double nextLat;
        double nextLon;

        boolean oddNodes = false;

        // j trails i and starts at the last vertex, so the closing edge from the last point back
        // to the first is tested too, and the area need not repeat its first point. An empty area
        // runs no iterations and returns false.
        for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
            currentLat = area.get(i).getLatitude();
            currentLon = area.get(i).getLongitude();

            nextLat = area.get(j).getLatitude();
            nextLon = area.get(j).getLongitude();

            // The edge must straddle the address latitude. The strict ">" counts a vertex lying
            // exactly on that latitude on one side only, and it guarantees nextLat != currentLat
            // before the division. The interpolated longitude is where the edge meets that
            // latitude, and the flip happens when the address lies west of it. Example: square
            // (0,0),(0,2),(2,2),(2,0) with address (1,1): only edge (2,2)-(0,2) gives a crossing
            // at lon 2 with 1 < 2, so the result is true.
            if ((currentLat > address.getLatitude()) != (nextLat > address.getLatitude())
                    && (address.getLongitude()
                    < (((address.getLatitude() - currentLat) * (nextLon - currentLon))
                    / (nextLat - currentLat) + currentLon))) {

                oddNodes = !oddNodes;
            }
        }

        return oddNodes;
    }

    /**
     * Expects {"points":[{"lat":..,"lon":..},...]}. It returns null for null input or when
     * "points" is missing or not an array. JSON null yields an empty list.
     */
    public static List<MapGeoPosition> parsePoints(String jsonRaw) {
        if (jsonRaw != null) {
            List<MapGeoPosition> points = new ArrayList<>();

            JsonElement jsonRawElement = JsonParser.parseString(jsonRaw);

            if (jsonRawElement != null && !jsonRawElement.isJsonNull()) {
                JsonObject jsonObject = jsonRawElement.getAsJsonObject();

                if (jsonObject != null && !jsonObject.isJsonNull()) {
                    JsonElement pointsArrayElement = jsonObject.get("points");

                    if (pointsArrayElement != null && pointsArrayElement.isJsonArray()) {

                        JsonArray pointsArray = pointsArrayElement.getAsJsonArray();

                        if (pointsArray != null) {
                            JsonObject latLonJsonObject;
                            double lat;
                            double lon;

                            for (JsonElement pointJsonElement : pointsArray) {
                                if (pointJsonElement != null && pointJsonElement.isJsonObject()) {
                                    latLonJsonObject = pointJsonElement.getAsJsonObject();

                                    // A point with a missing or non-numeric lat or lon is logged
                                    // and skipped, so one bad entry does not discard the whole
                                    // area.
                                    try {
                                        lat = latLonJsonObject.get("lat").getAsDouble();
                                        lon = latLonJsonObject.get("lon").getAsDouble();

                                        points.add(new MapGeoPosition(lat, lon));
                                    } catch (Exception e) {
                                        ErrorLogger.getInstance().logException(e);
                                    }
                                }
                            }
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }

            return points;
        }

        return null;
    }
}
