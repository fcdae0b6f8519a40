/*
 * Reverse-geocodes a position by sending its coordinates through ApiProvider and parsing only the
 * first object from the response body with a shared parser. A failed request gives an empty list
 * rather than null. It also tests whether a position falls inside a box around the map centre
 * sized by GeocodingManager settings.
 */
package geocoding;

import androidx.annotation.Nullable;

import api.ApiProvider;
import app.geocoding.GeocodingManager;
import app.map2.MapSettings;

import com.google.gson.JsonElement;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressYandex;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;

import logging.ErrorLogger;
import retrofit2.Response;

public abstract class YandexReverseGeocoder {

    /**
     * Shared by all calls; the parser keeps no fields.
     */
    public static final YandexResponseParser parser = new YandexResponseParser();

    public static ArrayList<SuggestedAddressYandex> reverseGeocode(final GeoPosition geoPosition) {
        JsonElement arrayElement = requestReverseGeocode(geoPosition);
        ArrayList<SuggestedAddressYandex> list = parser.parseFirstGeoObject(arrayElement);
        return list;
    }

    @Nullable
    public static JsonElement requestReverseGeocode(final GeoPosition geoPosition) {
        // Longitude comes first. For example, latitude 55.75 and longitude 37.62 give
        // "37.62,55.75".
        String location = String.format("%1$s,%2$s", geoPosition.getLongitude(), geoPosition.getLatitude());
        Response<JsonElement> response = ApiProvider.getInstance().reverseGeocode(location);
        // A null response, a null body and a non-successful status are all logged with the same
        // message and return null, which the parser turns into an empty list.
        if (response == null || response.body() == null || !response.isSuccessful()) {
            ErrorLogger.getInstance().logError(YandexReverseGeocoder.class, "YANDEX_API", "response is null");
            return null;
        }
        return response.body();
    }

    /**
     * The latitude half-width is the search scale and the longitude half-width is the primary
     * longitude. The bounds are strict, so a point exactly on an edge is outside. For example,
     * centre latitude 55.0 with scale 0.5 accepts only latitudes between 54.5 and 55.5. A null or
     * coordinate-less position or map centre gives false.
     */
    public static boolean isNearCurrentPosition(final GeoPosition geoPosition) {
        boolean result = false;
        if (geoPosition != null && geoPosition.withCoordinates()) {
            final MapGeoPosition currentPosition = MapSettings.getInstance().getCenterPosition();
            if (currentPosition != null && currentPosition.withCoordinates()) {
                double geocodingRange = GeocodingManager.getInstance().getSearchScale();
                double longitudeRange = GeocodingManager.getInstance().getPrimaryLongitude();
                double maxLat = currentPosition.getLatitude() + geocodingRange;
                double minLat = currentPosition.getLatitude() - geocodingRange;
                double minLng = currentPosition.getLongitude() - longitudeRange;
                double maxLng = currentPosition.getLongitude() + longitudeRange;
                double geocodingPositionLatitude = geoPosition.getLatitude();
                double geocodingPositionLongitude = geoPosition.getLongitude();
                result = (geocodingPositionLatitude < maxLat && geocodingPositionLatitude > minLat
                    && geocodingPositionLongitude > minLng && geocodingPositionLongitude < maxLng);
            }
        }
        return result;
    }

}
