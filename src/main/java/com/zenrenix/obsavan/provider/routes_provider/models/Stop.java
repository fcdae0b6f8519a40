package com.zenrenix.obsavan.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A stop of a public transport route, as the server lists it: its id, name and point. Stops with
 * the same id are the same stop.
 */
@Keep
public class Stop {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** A point at 0, 0 stands for no coordinates. */
    public boolean withCoordinates() {
        return latitude != 0.0 || longitude != 0.0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stop && ((Stop) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
