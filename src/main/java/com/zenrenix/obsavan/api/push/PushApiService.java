/*
 * Registers, checks and unregisters a device under device_info. POST sends a JSON body, while GET
 * and DELETE put device_id in the path; none of these calls sends a header.
 */
package com.zenrenix.obsavan.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PushApiService {

    @POST("device_info")
    Call<JsonObject> registerDevice(@Body JsonObject body);

    @GET("device_info/{device_id}")
    Call<JsonObject> checkDevice(@Path("device_id") String deviceId);

    @DELETE("device_info/{device_id}")
    Call<JsonObject> unregisterDevice(@Path("device_id") String deviceId);

}
