package com.zenrenix.obsavan.api.router;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Retrofit service used to probe whether a server address answers.
 */
public interface RouterService {
    @GET
    Call<JsonObject> getRoute(@Url String url);
}
