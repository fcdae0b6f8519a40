/*
 * Gson fills the fields by their SerializedName keys, and nothing else can set them, since the
 * class has only getters. A key missing from the JSON leaves its field at the Java default: 0 for
 * the numbers and null for state.
 */
package com.zenrenix.obsavan.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A crew's position as a crews_info entry gives it; CrewInfo(CrewInfoResponse) copies it.
 */
@Keep
public class CrewInfoResponse {

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("state")
    private String state;

    /**
     * A lat or lon of 0 can mean the key was missing or the server really sent 0; this class does
     * not tell the two apart.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("driver_id")
    private int driverId;

    public int getCrewId() {
        return crewId;
    }

    public String getState() {
        return state;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getDriverId() {
        return driverId;
    }
}
