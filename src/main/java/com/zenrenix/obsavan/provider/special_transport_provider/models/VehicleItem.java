/*
 * Read-only record of one car and its crew as Gson parses it: car details, crew and driver ids, an
 * availability flag and a time window. There are no setters, so values come only from
 * deserialization, and absent keys leave the defaults of false, 0 or null.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class VehicleItem {
    @SerializedName("available")
    private boolean available;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    /**
     * crewId and driverId are long here, while crewGroupId is int.
     */
    @SerializedName("crew_id")
    private long crewId;
    /**
     * Bound to driver_name, although the field and its getter are spelled driveName and
     * getDriveName.
     */
    @SerializedName("driver_name")
    private String driveName;
    @SerializedName("driver_id")
    private long driverId;
    /**
     * Start and finish times stay as unparsed strings, so callers must convert them themselves.
     */
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("finish_time_iso8601")
    private String finishTime;

    public String getCarColor() {
        return carColor;
    }

    public long getCarId() {
        return carId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public long getCrewId() {
        return crewId;
    }

    public String getDriveName() {
        return driveName;
    }

    public long getDriverId() {
        return driverId;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isAvailable() {
        return available;
    }
}
