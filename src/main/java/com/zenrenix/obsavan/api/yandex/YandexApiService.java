/*
 * Declares Retrofit calls to Yandex location services: one POST to the locator and two GETs for
 * reverse and forward geocoding. Each call takes its full endpoint as an @Url argument and returns
 * the raw reply as a Gson JsonObject, so the caller checks the response and reads its fields
 * itself.
 */
package com.zenrenix.obsavan.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {

    @POST
    Call<JsonObject> getLocationWithYandexLocator(
            @Url String url,
            @Header("Content-Type") String contentType,
            @Query("apikey") String apiKey,
            @Body JsonObject body);

    @GET
    Call<JsonObject> reverseGeocodeWithYandex(
            @Url String url,
            @Query("geocode") String lonLat,
            @Query("ll") String ll,
            @Query("spn") String spn,
            @Query("rspn") String rspn,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apiKey
    );

    @GET
    Call<JsonObject> forwardGeocodeWithYandex(
            @Url String url,
            @Query("geocode") String address,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apiKey
    );
}
