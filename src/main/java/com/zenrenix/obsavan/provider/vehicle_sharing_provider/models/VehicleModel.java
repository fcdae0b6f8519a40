/*
 * Holds a vehicle id and number read by Gson from the car and num fields; nothing in the class
 * assigns them, so without deserialization they stay 0 and null.
 */
package com.zenrenix.obsavan.provider.vehicle_sharing_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class VehicleModel {

    @SerializedName("car")
    private long car;

    @SerializedName("num")
    private String num;

    public long getCar() {
        return car;
    }

    public String getNum() {
        return num;
    }

    @Override
    @NonNull
    public String toString() {
        return "VehicleModel{" +
                "car=" + car +
                ", num='" + num + '\'' +
                '}';
    }

    public boolean isValid() {
        // A car id of zero or below counts as invalid.
        return car > 0;
    }
}
