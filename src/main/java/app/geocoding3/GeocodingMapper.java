/*
 * Sends a coordinate-based address search to a remote API and turns the JSON reply into an
 * AddressSearchResult. searchAddresses passes the position and search flags to buildSearchRequest,
 * which sends the request synchronously and returns the body or null. parseSearchResponse then
 * maps the "data" object's "addresses" and "entrance_points" arrays into SuggestedAddressZenreNix
 * and EntrancePoint objects. Every parsed address is tagged with the TAXI_MASTER source.
 */
package app.geocoding3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressSearchResult;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class GeocodingMapper {
    /**
     * Latitude and longitude are turned into strings here and parsed back to doubles in
     * buildSearchRequest. A failed request ends in parseSearchResponse(null), which gives an empty
     * result rather than null.
     */
    public static AddressSearchResult searchAddresses(GeoPosition geoPosition, double radius, boolean searchInGoogle, boolean searchInTm, boolean searchInDb, boolean search2Gis, boolean searchInMapmd, boolean searchInDadata, boolean getAllAddresses, double entrancePointsRadius)  {
        JsonObject response = buildSearchRequest(radius,
                String.valueOf(geoPosition.getLatitude()),
                String.valueOf(geoPosition.getLongitude()),
                searchInGoogle,
                searchInTm,
                searchInDb,
                search2Gis,
                searchInMapmd,
                searchInDadata,
                getAllAddresses,
                entrancePointsRadius);

        return parseSearchResponse(response);
    }


    public static JsonObject buildSearchRequest(double radius,
                                                            String lat,
                                                            String lon,
                                                            boolean searchInGoogle,
                                                            boolean searchInTm,
                                                            boolean searchInDb,
                                                            boolean search2Gis,
                                                            boolean searchInMapmd,
                                                            boolean searchInDadata,
                                                            boolean getAllAddresses,
                                                            double entrancePointsRadius)
    {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("radius", radius);
        // Double.valueOf throws NumberFormatException on a non-numeric string, and nothing in this
        // method catches it.
        jsonObject.addProperty("lat", Double.valueOf(lat));
        jsonObject.addProperty("lon", Double.valueOf(lon));
        jsonObject.addProperty("search_in_google", searchInGoogle);
        jsonObject.addProperty("search_in_tm", searchInTm);
        jsonObject.addProperty("search_in_db", searchInDb);
        jsonObject.addProperty("search_in_2gis", search2Gis);
        jsonObject.addProperty("search_in_mapmd", searchInMapmd);
        jsonObject.addProperty("search_in_dadata", searchInDadata);
        jsonObject.addProperty("entrance_points_radius", entrancePointsRadius);
        jsonObject.addProperty("get_all_addresses_in_radius", getAllAddresses);

        // The call blocks until the reply arrives. A missing response or body is logged under the
        // "TAXI_MASTER" label and turned into a null return.
        Response<JsonObject> response = ObsavanApiClient.getInstance().forwardGeocodeWithTM(jsonObject);

        if (response != null && response.body() != null) {
            return response.body();
        } else {
            ErrorLogger.getInstance().logError(GeocodingMapper.class, "TAXI_MASTER", "response или response.body null");
            return null;
        }
    }

    /**
     * Never returns null. A null input, a missing "data" object or any exception during parsing
     * returns the result as it stood at that point.
     */
    public static AddressSearchResult parseSearchResponse(JsonObject jsonObject) {
        AddressSearchResult addressSearchResult = new AddressSearchResult();
        // Declared outside the loop but set on every branch below, so no address inherits the type
        // of the previous one.
        SuggestedAddress.AddressType addressType = null;

        if (jsonObject == null) {
            return addressSearchResult;
        }

        ArrayList<SuggestedAddress> suggestedAddresses = new ArrayList<>();

        try {
            // If "data" is present but not an object, getAsJsonObject throws. The catch below
            // handles it.
            JsonObject addressesAndEntrancePoints = jsonObject.getAsJsonObject("data");

            if (addressesAndEntrancePoints == null) {
                return addressSearchResult;
            }

            JsonArray addressesArray = addressesAndEntrancePoints.getAsJsonArray("addresses");
            if (addressesArray != null) {
                for (JsonElement jsonElement : addressesArray) {
                    // A non-object element makes this cast throw and ends parsing through the
                    // catch block, unlike the entrance-point loop, which skips such elements.
                    JsonObject addressJsonObject = (JsonObject) jsonElement;

                    String city = getStringOrNull(addressJsonObject, "city");
                    String street = getStringOrNull(addressJsonObject, "street");
                    String house = getStringOrNull(addressJsonObject, "house");
                    // The entrance label of an address comes from the "point" key.
                    String entrance = getStringOrNull(addressJsonObject, "point");
                    String addressTypeString = getStringOrNull(addressJsonObject, "kind");
                    // A missing or JSON-null "lat" or "lon" becomes 0.0, which places the address
                    // at coordinates (0, 0).
                    double latitude = getDoubleOrZero(addressJsonObject, "lat");
                    double longitude = getDoubleOrZero(addressJsonObject, "lon");

                    if (addressTypeString != null) {
                        // The match is exact and case-sensitive: "house" maps to HOUSE, but
                        // "House" or any other unknown kind leaves the type null.
                        switch (addressTypeString) {
                            case "point":
                                addressType = SuggestedAddress.AddressType.POINT;
                                break;
                            case "street":
                                addressType = SuggestedAddress.AddressType.STREET;
                                break;
                            case "house":
                                addressType = SuggestedAddress.AddressType.HOUSE;
                                break;
                            default:
                                addressType = null;
                                break;
                        }
                    } else {
                        addressType = null;
                    }

                    GeoPosition geoPosition = new GeoPosition(latitude, longitude);

                    SuggestedAddressZenreNix suggestedAddressTM = new SuggestedAddressZenreNix(
                            street,
                            house,
                            city,
                            entrance,
                            geoPosition,
                            addressType,
                            GeocodingFacade.GeocodingSource.TAXI_MASTER,
                            null);

                    suggestedAddresses.add(suggestedAddressTM);

                    // The same list is set after each element, so if a later element throws, the
                    // addresses parsed so far are still in the result. An empty array never calls
                    // setAddresses.
                    addressSearchResult.setAddresses(suggestedAddresses);
                }
            }

            JsonArray entrancePointsArray = addressesAndEntrancePoints.getAsJsonArray("entrance_points");

            // When the array is absent, the method returns without calling setSuggestions, so the
            // suggestions keep whatever default AddressSearchResult has.
            if (entrancePointsArray == null || !entrancePointsArray.isJsonArray() || entrancePointsArray.isJsonNull()) {
                return addressSearchResult;
            }

            ArrayList<EntrancePoint> entrancePointResults = new ArrayList<>();
            for (JsonElement jsonElement : entrancePointsArray) {
                // Null and non-object elements are skipped here instead of aborting the whole
                // parse.
                if (jsonElement == null || !jsonElement.isJsonObject() || jsonElement.isJsonNull()) {
                    continue;
                }

                JsonObject entrancePointJsonObject = (JsonObject) jsonElement;

                String name = getStringOrNull(entrancePointJsonObject, "name");
                String address = getStringOrNull(entrancePointJsonObject, "address");
                double latitude = getDoubleOrZero(entrancePointJsonObject, "lat");
                double longitude = getDoubleOrZero(entrancePointJsonObject, "lon");

                EntrancePoint entrancePoint = new EntrancePoint(name, address, latitude, longitude);

                entrancePointResults.add(entrancePoint);
            }

            // Set even when no element was usable, giving an empty list.
            addressSearchResult.setSuggestions(entrancePointResults);

        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);

            return addressSearchResult;
        }
        return addressSearchResult;
    }

    private static String getStringOrNull(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        // getAsString throws on a nested object or array, and that exception reaches the catch in
        // parseSearchResponse.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static double getDoubleOrZero(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        // A value that is not numeric, such as "abc", makes getAsDouble throw. Like other
        // failures, this is caught by the caller's catch block.
        return element == null || element.isJsonNull() ? 0.0 : element.getAsDouble();
    }
}
