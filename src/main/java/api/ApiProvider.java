/*
 * Runs geocoding and locator requests on the calling thread through the Retrofit service injected
 * into the shared instance. Every request passes through execute, which logs the outcome. The two
 * geocoder methods then retype the JsonObject reply as a JsonElement reply through asElement,
 * while locate returns it unchanged.
 */
package api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.yandex.YandexApiService;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingSettings;
import com.zenrenix.obsavan.provider.location_provider.internal.YandexLocatorHelper;

import java.io.IOException;

import logging.ErrorLogger;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Synchronous access to the geocoder and locator service (YandexApiService, whose base address is
 * the geocode_maps_yandex_url setting). Each method returns null when no exchange finished.
 */
public class ApiProvider {

    public static final String GEOCODER_PATH = "";
    public static final String LOCATOR_PATH = "locator";
    public static final String FORMAT = "json";

    /**
     * Made on the first getInstance call and kept from then on.
     */
    private static ApiProvider instance;

    public YandexApiService service;

    public ApiProvider() {
        // Has the application's component set the injected fields, service among them, which every
        // request method below calls.
        ObsavanApplication.getInstance().injector.component.injectApiProvider(this);
    }

    /**
     * Synchronized, so two threads asking at once still share one instance.
     */
    public static synchronized ApiProvider getInstance() {
        if (instance == null) {
            instance = new ApiProvider();
        }
        return instance;
    }

    public Response<JsonObject> locate(JsonObject query) {
        return execute(service.getLocationWithYandexLocator(LOCATOR_PATH, "application/json",
                YandexLocatorHelper.YANDEX_LOCATOR_KEY, query));
    }

    /**
     * lonLat is "longitude,latitude".
     */
    public Response<JsonElement> reverseGeocode(String lonLat) {
        return asElement(execute(service.reverseGeocodeWithYandex(GEOCODER_PATH, lonLat, null, null, null, FORMAT, null,
                GeocodingSettings.getYandexSearchApiKey())));
    }

    public Response<JsonElement> searchAddresses(String query, String searchRange, String lang) {
        return asElement(execute(service.forwardGeocodeWithYandex(GEOCODER_PATH, query, FORMAT, lang,
                GeocodingSettings.getYandexSearchApiKey())));
    }

    /**
     * Blocks until the reply comes. On Android's main thread the call throws
     * NetworkOnMainThreadException, which the RuntimeException branch logs before returning null.
     */
    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "yandex_api");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    private static Response<JsonElement> asElement(Response<JsonObject> response) {
        if (response == null) {
            return null;
        }
        // A successful reply keeps its body and raw response under the wider type. A failed one is
        // rebuilt from its error body, so its body() is null.
        return response.isSuccessful() ? Response.success((JsonElement) response.body(), response.raw())
                : Response.error(response.errorBody(), response.raw());
    }
}
