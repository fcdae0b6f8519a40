/*
 * Gson model for the create-order-bundle reply. The payload sits in a nested "data" object, and
 * the getters read through it.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CreateOrderBundleResponse extends ResponseBase {

    /**
     * The private constructor and static extractors keep the time and bundle id readable only
     * through the outer getters. Gson still fills the object by reflection.
     */
    @Keep
    public static class Data {
        @SerializedName("nearest_available_time_iso8601")
        private String nearestAvailableTime;

        @SerializedName("order_bundle_id")
        private int orderBundleId;

        @SerializedName("vehicles")
        List<VehicleItem> vehicles = new ArrayList<>();

        private Data() {
        }

        public static String extractNearestAvailableTime(Data data) {
            return data.nearestAvailableTime;
        }

        public static int extractOrderBundleId(Data data) {
            return data.orderBundleId;
        }
    }

    @SerializedName("data")
    private Data data;

    public CreateOrderBundleResponse() {
    }

    /**
     * Each getter needs data to be present. When the reply has no "data" object, these calls throw
     * NullPointerException.
     */
    public String getNearestAvailableTime() {
        return Data.extractNearestAvailableTime(data);
    }

    public int getOrderBundleId() {
        return Data.extractOrderBundleId(data);
    }

    public List<VehicleItem> getVehicles() {
        return data.vehicles;
    }

}
