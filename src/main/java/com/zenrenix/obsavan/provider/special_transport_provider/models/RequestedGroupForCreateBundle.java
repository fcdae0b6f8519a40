package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A requested crew group of a bundle being created, with the chosen crew's car, driver and crew.
 */
@Keep
public class RequestedGroupForCreateBundle extends RequestedGroup {

    @SerializedName("car_id")
    private final long carId;

    @SerializedName("driver_id")
    private final int driverId;

    @SerializedName("crew_id")
    private final int crewId;

    public RequestedGroupForCreateBundle(Integer crewGroupId, String startTime, String finishTime, long carId, int driverId, int crewId) {
        super(crewGroupId, startTime, finishTime);
        this.carId = carId;
        this.driverId = driverId;
        this.crewId = crewId;
    }
}
