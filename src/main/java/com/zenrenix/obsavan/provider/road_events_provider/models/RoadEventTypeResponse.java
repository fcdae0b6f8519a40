package com.zenrenix.obsavan.provider.road_events_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A road event type as getRoadEventTypes lists it (road_event_types): its name, how long its
 * events last (minutes) and its icon number.
 */
@Keep
public class RoadEventTypeResponse {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("duration")
    private int duration;

    @SerializedName("icon")
    private int icon;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public int getIcon() {
        return icon;
    }
}
