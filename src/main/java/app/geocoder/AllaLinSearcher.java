/*
 * Runs a text search through GeocoderClient and turns the addresses array of the reply into
 * SuggestedAddress objects tagged with the TAXI_MASTER source. searchAddresses chains
 * requestSearch and parseAddresses. Because requestSearch substitutes an empty JsonObject for a
 * failed request, a failed search ends as an empty list rather than null. Only entries of kind
 * point, street or house carry text fields and a position; other entries still appear in the list
 * as UNKNOWN with empty strings.
 */
package app.geocoder;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import java.util.ArrayList;

import logging.ErrorLogger;

import retrofit2.Response;

import geoclient.GeocoderClient;

public abstract class AllaLinSearcher {

    /**
     * Passes every argument unchanged to GeocoderClient.forwardGeocode and returns the reply body.
     */
    public static JsonObject requestSearch(String searchText, String embeddedCoordinates,
                                            String tag, boolean house, boolean point,
                                            boolean street, boolean city, int maxCount,
                                            double lat, double lon, double radius,
                                            boolean regional, String providerType) {

        JsonObject result;

        Response<JsonObject> response = GeocoderClient.getInstance()
                .forwardGeocode(searchText, embeddedCoordinates, tag, house, point, street, city,
                        maxCount, lat, lon, radius, regional, providerType);

        // When there is no response or the body is empty, an empty JsonObject is returned instead
        // of null, so parseAddresses finds no addresses key and yields an empty list.
        if (response != null && response.body() != null) {
            result = response.body();
        } else {
            result = new JsonObject();
            ErrorLogger.getInstance().logError(AllaLinSearcher.class, "geocoder_api",
                    "response или response.body = null");
        }

        return result;
    }

    /**
     * The returned list may be partial: an exception thrown mid-loop is logged by the outer catch,
     * and the entries added before it are kept.
     */
    public static ArrayList parseAddresses(@Nullable JsonObject response) {
        ArrayList<SuggestedAddress> list = new ArrayList<>();
        if (response == null) { return list; }
        try {
            // If addresses exists but is not an array, getAsJsonArray throws and the result is an
            // empty list.
            JsonArray addresses = response.getAsJsonArray("addresses");
            if (addresses == null) { return list; }
            if (!addresses.isJsonArray()) { return list; }
            for (JsonElement el : addresses) {
                // An element that is not a JSON object fails this cast, which stops the loop at
                // that element.
                JsonObject addressObj = (JsonObject) el;

                String kind = null;

                if (addressObj.get("kind") != null) {
                    kind = addressObj.get("kind").getAsString();
                }

                // Определяем тип адреса
                SuggestedAddress.AddressType addressType;
                String addressKind = kind == null ? "" : kind;
                switch (addressKind) {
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
                        addressType = SuggestedAddress.AddressType.UNKNOWN;
                        break;
                }

                JsonElement city = addressObj.get("city");
                JsonElement street = addressObj.get("street");
                JsonElement house = addressObj.get("house");
                JsonElement point = addressObj.get("point");
                JsonElement latitude = addressObj.get("lat");
                JsonElement longitude = addressObj.get("lon");

                String streetStr = "";
                String houseStr = "";
                String pointStr = "";
                String cityStr = "";
                GeoPosition position = null;

                // A null or unrecognised kind leaves all strings empty and position null, even if
                // the element has those fields.
                if (kind != null) {
                    if (kind.equals("point") || kind.equals("street") || kind.equals("house")) {
                        cityStr = city != null ? city.getAsString() : "";
                        streetStr = street != null ? street.getAsString() : "";
                        houseStr = house != null ? house.getAsString() : "";
                        pointStr = point != null ? point.getAsString() : "";
                        double lat = 0.0;
                        double lon = 0.0;
                        // Each coordinate is parsed in its own try block, so a bad lat or lon is
                        // logged and replaced by 0.0 without dropping the entry.
                        try {
                            lat = latitude != null ? latitude.getAsDouble() : 0.0;
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logException(e);
                        }
                        try {
                            lon = longitude != null ? longitude.getAsDouble() : 0.0;
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logException(e);
                        }
                        position = new GeoPosition(lat, lon);
                    }
                }

                pointStr = kind != null && kind.equals("point") && point != null
                        ? point.getAsString()
                        : pointStr;
                // Street results never carry a position. For example,
                // {"kind":"street","city":"A","street":"B","lat":1,"lon":2} yields city A, street
                // B, type STREET and a null position, even though lat and lon were parsed.
                GeoPosition tempPosition =
                        addressType == SuggestedAddress.AddressType.STREET ? null : position;
                SuggestedAddressZenreNix suggAddr = new SuggestedAddressZenreNix(streetStr,
                        houseStr, cityStr, pointStr, tempPosition, addressType,
                        GeocodingFacade.GeocodingSource.TAXI_MASTER, null);
                list.add(suggAddr);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
        return list;
    }

    public static ArrayList searchAddresses(String searchText, String embeddedCoordinates,
                                            String tag, boolean house, boolean point, boolean street,
                                            boolean city, int maxCount, double lat, double lon,
                                            double radius, boolean regional, String providerType) {
        ArrayList suggAddrs = null;
        JsonObject jsonAddrs = requestSearch(searchText, embeddedCoordinates, tag, house, point,
                street, city, maxCount, lat, lon, radius, regional, providerType);
        // requestSearch never returns null, so this branch always runs and the method returns a
        // list.
        if (jsonAddrs != null) {
            suggAddrs = parseAddresses(jsonAddrs);
        }
        return suggAddrs;
    }
}
