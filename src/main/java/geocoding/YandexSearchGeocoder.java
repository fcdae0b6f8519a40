/*
 * Runs an address search through ApiProvider and turns every object in the response into a
 * SuggestedAddressYandex. A failed request yields an empty list.
 */
package geocoding;

import androidx.annotation.Nullable;

import api.ApiProvider;

import com.google.gson.JsonElement;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressYandex;

import java.util.ArrayList;

import logging.ErrorLogger;
import retrofit2.Response;

public abstract class YandexSearchGeocoder {
    public static final YandexResponseParser parser = new YandexResponseParser();

    @Nullable
    public static JsonElement requestSearch(String query, String searchRange, String lang) {
        Response<JsonElement> response = ApiProvider.getInstance().searchAddresses(query, searchRange, lang);
        if (response == null || response.body() == null || !response.isSuccessful()) {
            ErrorLogger.getInstance().logError(YandexSearchGeocoder.class, "YANDEX_API", "response is null");
            return null;
        }
        return response.body();
    }

    /**
     * Parses all featureMember entries, not just the first; a null body from requestSearch gives
     * an empty list.
     */
    public static ArrayList<SuggestedAddressYandex> searchAddresses(final String query, final String searchRange, final String lang) {
        JsonElement jsonElement = requestSearch(query, searchRange, lang);
        ArrayList<SuggestedAddressYandex> resultArray = parser.parseAllGeoObjects(jsonElement);
        return resultArray;
    }
}
