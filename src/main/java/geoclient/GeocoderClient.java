/*
 * Builds one Retrofit service over the geocoder base URL and runs each request on the calling
 * thread. forwardGeocode passes every search option, reverseGeocode only the point and radius, and
 * geocode only the point, leaving the other query parameters null so Retrofit drops them. execute
 * turns an I/O or runtime failure into a logged null, while an HTTP error status still comes back
 * as a Response.
 */
package geoclient;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import java.io.IOException;

import logging.ErrorLogger;
import network.HttpClientFactory;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Synchronous client of the taxi service's geocoder (setting geocoder_url): address search, the
 * address at a point, and the point's time zone. Each call returns null when no exchange finished.
 */
public class GeocoderClient {

    /**
     * Volatile so the double-checked lazy init in getInstance publishes a fully built client to
     * other threads.
     */
    public static volatile GeocoderClient instance;

    public final GeocoderApiService apiService;

    public static GeocoderClient getInstance() {
        if (instance == null) {
            synchronized (GeocoderClient.class) {
                if (instance == null) {
                    instance = new GeocoderClient();
                }
            }
        }
        return instance;
    }

    /** Goes through the main API's HTTP client, which trusts the service's bundled certificate. */
    public GeocoderClient() {
        // When the factory yields no builder, a plain OkHttpClient is used instead.
        OkHttpClient.Builder httpClient = new HttpClientFactory().createBuilder();
        apiService = new Retrofit.Builder()
                .baseUrl(ObsavanApplication.instance().getString(R.string.geocoder_url))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient != null ? httpClient.build() : new OkHttpClient())
                .build()
                .create(GeocoderApiService.class);
    }

    public Response<JsonObject> forwardGeocode(String searchText, String embeddedCoordinates, String tag,
                                               boolean house, boolean point, boolean street, boolean city,
                                               int maxCount, double lat, double lon, double radius,
                                               boolean regional, String providerType) {
        return execute(apiService.search(ObsavanApiParamsKeeper.geocoderSearchMethod(), searchText,
                embeddedCoordinates, tag, house, point, street, city, maxCount, lat, lon, radius, regional,
                providerType));
    }

    /**
     * Only the point and radius are sent; geocode below differs only by leaving out the radius.
     */
    public Response<JsonObject> reverseGeocode(double lat, double lon, double radius) {
        return execute(apiService.search(ObsavanApiParamsKeeper.geocoderSearchMethod(), null, null, null,
                null, null, null, null, null, lat, lon, radius, null, null));
    }

    public Response<JsonObject> geocode(double lat, double lon) {
        return execute(apiService.search(ObsavanApiParamsKeeper.geocoderSearchMethod(), null, null, null,
                null, null, null, null, null, lat, lon, null, null, null));
    }

    /**
     * Runs the call synchronously; a non-2xx status is not an exception here, so only transport or
     * runtime failures give null.
     */
    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            return call.execute();
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }
}
