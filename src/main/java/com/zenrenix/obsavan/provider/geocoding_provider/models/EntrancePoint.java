package com.zenrenix.obsavan.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An entrance of a building found by the geocoder: its name, the address it belongs to and its
 * point. The active one is the entrance the order starts from.
 */
@Keep
public class EntrancePoint {

    private String name;
    private String address;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    private boolean active;

    public EntrancePoint(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
