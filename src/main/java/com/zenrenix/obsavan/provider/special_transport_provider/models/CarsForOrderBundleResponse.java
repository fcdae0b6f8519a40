/*
 * Gson model for the server's reply about vehicles available for an order bundle. It is only read,
 * and CarsForOrderBundle copies every field out of it.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CarsForOrderBundleResponse {

    @SerializedName("duration")
    private int duration;

    @SerializedName("incorrect_data")
    private boolean incorrectData;

    @SerializedName("incorrect_data_message")
    private String incorrectDataMsg;

    /**
     * Kept as raw text. CarsForOrderBundle parses it later into a Calendar and a time zone.
     */
    @SerializedName("nearest_available_time_iso8601")
    private String nearestAvailableTime;

    @SerializedName("priority")
    private int priority;

    @SerializedName("start_time_iso8601")
    private String startTimeFromTM;

    @SerializedName("success")
    private boolean success;

    /**
     * Defaults to an empty list when the key is absent. An explicit JSON null still sets it to
     * null, which CarsForOrderBundle checks before use.
     */
    @SerializedName("vehicles")
    private List<VehicleItem> vehicles = new ArrayList<>();

    /**
     * Defaults to true, so a reply without this key allows manual selection. Gson keeps
     * initialized defaults like this because a no-argument constructor exists.
     */
    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode = true;

    public CarsForOrderBundleResponse() {
    }

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    public List<VehicleItem> getVehicles() {
        return vehicles;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }
}
