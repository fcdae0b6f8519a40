package com.zenrenix.obsavan.api.tmgeoservice;

import network.ServiceConfigHolder;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit service of the TM geoservice, which the main API's host serves. The app declares no
 * request of its own on it; GeoserviceClient holds it for the app's graph.
 */
public interface TMGeoserviceApiService {

    static TMGeoserviceApiService create() {
        return new Retrofit.Builder()
                .baseUrl(ServiceConfigHolder.getInstance().getConfig().buildBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TMGeoserviceApiService.class);
    }
}
