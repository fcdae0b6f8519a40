/*
 * Gson fills the fields by their keys. Nothing is converted here: typeId is the raw
 * road_event_type_id and both times stay strings as received.
 */
package com.zenrenix.obsavan.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A road event as getRoadEvents lists it (road_events); RoadEvent is built from it. Times are
 * yyyyMMddHHmmss.
 */
@Keep
public class RoadEventResponse {

    @SerializedName("id")
    private long id;

    @SerializedName("road_event_type_id")
    private long typeId;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("finish_time")
    private String finishTime;

    /**
     * A missing "lat" or "lon" leaves the field at 0.0, the double default, and Gson sets no
     * error.
     */
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("comment")
    private String comment;

    public long getId() {
        return id;
    }

    public long getTypeId() {
        return typeId;
    }

    /**
     * Returned unparsed, so a malformed time passes through to whoever reads it.
     */
    public String getStartTime() {
        return startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getComment() {
        return comment;
    }
}
