/*
 * Retrofit interface for two geocoding endpoints: one looks up objects around a coordinate and the
 * other searches by text. Both return the raw JSON body as a Gson JsonObject for the caller to
 * read.
 */
package com.zenrenix.obsavan.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AllaLinApiService {

    /**
     * Objects near a point. Retrofit leaves out query parameters whose value is null.
     */
    @GET("3.0/items/geocode")
    Call<JsonObject> reverseGeocodeWithAllaLin(
            @Query("lat") String lat,
            @Query("lon") String lon,
            @Query("page") String page,
            @Query("radius") String radius,
            @Query("fields") String fields,
            @Query("key") String key,
            @Query("locale") String locale,
            @Query("sort") String sort,
            @Query("type") String type
    );

    /**
     * Each parameter goes out as a query field under its annotation's name, so viewPoint0 and
     * viewPoint1 are sent as viewpoint1 and viewpoint2. pageSize is the only Integer parameter.
     */
    @GET("3.0/items")
    Call<JsonObject> forwardGeocodeWithAllaLin(
            @Query("q") String text,
            @Query("city_id") String city,
            @Query("page_size") Integer pageSize,
            @Query("high_precision") String highPrecision,
            @Query("reverse_geocoding") String reverseGeocoding,
            @Query("type") String types,
            @Query("is_strict") String isStrict,
            @Query("page") String page,
            @Query("fields") String fields,
            @Query("output") String output,
            @Query("key") String key,
            @Query("locale") String locale,
            @Query("viewpoint1") String viewPoint0,
            @Query("viewpoint2") String viewPoint1,
            @Query("format") String format,
            @Query("search_type") String searchType
    );
}
