/*
 * Turns a coordinate into one SuggestedAddress. requestReverseGeocode fetches a JsonObject through
 * GeocoderClient, and parseAddress maps its address object to a SuggestedAddressZenreNix tagged
 * with the TM_GEO_SERVICE source. Failures at either step end as null rather than an exception, so
 * reverseGeocode returns null for a missing response, a missing address object or malformed JSON.
 */
package app.geocoder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressZenreNix;

import logging.ErrorLogger;

import retrofit2.Response;

import app.geocoding3.GeocodingMapper;

import geoclient.GeocoderClient;

public abstract class AllaLinReverseGeocoder {
    @Nullable
    public static SuggestedAddress reverseGeocode(@NonNull GeoPosition position, int radius) {
        return parseAddress(requestReverseGeocode(position.getLatitude(),
                position.getLongitude(), radius));
    }

    @Nullable
    public static JsonObject requestReverseGeocode(double latitude, double longitude, int radius) {
        JsonObject result;
        Response<JsonObject> response = GeocoderClient.getInstance().reverseGeocode(latitude, longitude, radius);

        if (response != null && response.body() != null) {
            result = response.body();
        } else {
            result = null;
            ErrorLogger.getInstance().logError(GeocodingMapper.class, "geocoder_api",
                    "response или response.body = null");
        }
        return result;
    }

    /**
     * Missing fields fall back to empty strings and 0.0 coordinates. For example,
     * {"address":{"kind":"house","city":"A","lat":55.1}} gives a HOUSE address in city A at (55.1,
     * 0.0), with empty street, house and point.
     */
    public static SuggestedAddress parseAddress(@Nullable JsonObject response) {
        if (response == null) { return null; }
        try {
            // getAsJsonObject throws if address is present but is not an object; the catch below
            // turns that into null.
            JsonObject addressObj = response.getAsJsonObject("address");
            if (addressObj == null) { return null; }

            JsonElement kindJsonElm = addressObj.get("kind");
            String kind = kindJsonElm != null ? kindJsonElm.getAsString() : "";

            JsonElement cityJsonElm = addressObj.get("city");
            String city = cityJsonElm != null ? cityJsonElm.getAsString() : "";

            JsonElement streetJsonElm = addressObj.get("street");
            String street = streetJsonElm != null ? streetJsonElm.getAsString() : "";

            JsonElement houseJsonElm = addressObj.get("house");
            String house = houseJsonElm != null ? houseJsonElm.getAsString() : "";

            JsonElement pointJsonElm = addressObj.get("point");
            String point = pointJsonElm != null ? pointJsonElm.getAsString() : "";

            JsonElement latJsonElm = addressObj.get("lat");
            double lat = latJsonElm != null ? latJsonElm.getAsDouble() : 0.0;

            JsonElement lonJsonElm = addressObj.get("lon");
            double lon = lonJsonElm != null ? lonJsonElm.getAsDouble() : 0.0;

            SuggestedAddress.AddressType kindType;
            // Any kind other than point, street or house, including a missing one, becomes
            // UNKNOWN.
            switch (kind) {
                case "point":
                    kindType = SuggestedAddress.AddressType.POINT;
                    break;
                case "street":
                    kindType = SuggestedAddress.AddressType.STREET;
                    break;
                case "house":
                    kindType = SuggestedAddress.AddressType.HOUSE;
                    break;
                default:
                    kindType = SuggestedAddress.AddressType.UNKNOWN;
                    break;
            }

            GeoPosition addressPosition = new GeoPosition(lat, lon);

            return new SuggestedAddressZenreNix(
                    street,
                    house,
                    city,
                    point,
                    addressPosition,
                    kindType,
                    GeocodingFacade.GeocodingSource.TM_GEO_SERVICE,
                    null
            );
        } catch (Exception e) {
            // A field holding JSON null or a non-primitive value makes getAsString or getAsDouble
            // throw. That lands here, and the whole address is discarded.
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }
}
