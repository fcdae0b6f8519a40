/*
 * Wraps the injected AllaLinApiService in two blocking geocoding calls, one reverse by coordinates
 * and one forward by text. Each method builds a Retrofit call with some fixed arguments, registers
 * it with GeocodingManager and logs the request under the DOUBLE_GIS_API tag. It then runs the
 * call synchronously on the calling thread and returns the raw response, or null when execution
 * throws. apiService must be set before either method runs, either by the constructor's injection
 * or by AllaLinClientInjector.
 */
package app.allalin;

import app.geocoding.GeocodingManager;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.double_gis.AllaLinApiService;

import logging.ErrorLogger;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Клиент для обращения к геоЛокации AllaLin
 */
public class AllaLinClient {
    public AllaLinApiService apiService;

    public static AllaLinClient instance;

    /**
     * Lazily creates one shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static AllaLinClient getInstance() {
        if (instance == null) instance = new AllaLinClient();

        return instance;
    }

    public AllaLinClient() {
        injectDependencies();
    }

    public final void injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectAllaLinClient(this);
    }

    /**
     * The call is registered as the main call before execution. An HTTP error status still comes
     * back as a Response; only a thrown exception yields null, after it is logged.
     */
    public Response reverseGeocode(String lat, String lon, String radius, String key, String locale, String sort, String type) {
        Call<JsonObject> call = apiService.reverseGeocodeWithAllaLin(lat, lon, "1", radius,
                "items.address,items.adm_div,items.geometry.selection,items.point", key, locale, sort, type);

        GeocodingManager.getInstance().setMainCall(call);

        ErrorLogger.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");

        Response<JsonObject> response = null;

        try {
            response = call.execute();

            ErrorLogger.getInstance().logResponse(response, "DOUBLE_GIS_API");
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }

    public Response forwardGeocode(String text, String city, Integer pageSize, String highPrecision, String reverseGeocoding, String types, String isStrict,
                                   String fields, String key, String locale, String viewPoint0, String viewPoint1, String format, String searchType) {
        // This call is registered as the suggest call rather than the main one. Otherwise it
        // follows the same log, execute and null-on-exception flow as reverseGeocode.
        Call<JsonObject> call = apiService.forwardGeocodeWithAllaLin(text, city, pageSize, highPrecision, reverseGeocoding, types, isStrict,
                "1", fields, "json", key, locale, viewPoint0, viewPoint1, format, searchType);

        GeocodingManager.getInstance().setSuggestCall(call);

        ErrorLogger.getInstance().logRequest(call.request(), "DOUBLE_GIS_API");

        Response<JsonObject> response = null;

        try {
            response = call.execute();

            ErrorLogger.getInstance().logResponse(response, "DOUBLE_GIS_API");
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }

        return response;
    }
}
