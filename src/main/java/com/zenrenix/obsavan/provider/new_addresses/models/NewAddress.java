/*
 * Gson fills this from a "new_addresses" entry and maps the "state" string to a constant through
 * the SerializedName names. A state string that matches no constant leaves the field null, and
 * getState turns that into UNKNOWN, so callers never see null. Position 0, 0 stands for "no
 * coordinates", and isEmpty combines that test with the four text fields.
 */
package com.zenrenix.obsavan.provider.new_addresses.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An address the client proposes to the taxi service (server key "new_addresses"), which the
 * service then confirms or rejects.
 */
@Keep
public class NewAddress {

    /**
     * Matched by the SerializedName text, so "confirmed" maps to CONFIRMED. UNKNOWN is the
     * fallback that getState supplies.
     */
    public enum NewAddressState {
        @SerializedName("new")
        NEW,
        @SerializedName("confirmed")
        CONFIRMED,
        @SerializedName("rejected")
        REJECTED,
        UNKNOWN
    }

    @SerializedName("new_address_id")
    private int id;

    @SerializedName("city")
    private String city;

    @SerializedName("street")
    private String street;

    @SerializedName("house")
    private String house;

    @SerializedName("point")
    private String point;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("state")
    private NewAddressState state;

    @SerializedName("reject_reason")
    private String rejectReason;

    public int getId() {
        return id;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getPoint() {
        return point;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * A state the app does not know reads as UNKNOWN.
     */
    public NewAddressState getState() {
        return state != null ? state : NewAddressState.UNKNOWN;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public boolean hasCoordinates() {
        // Either axis being nonzero is enough, so a point such as (0, 30) still has coordinates;
        // only exactly 0, 0 counts as none.
        return latitude != 0.0 || longitude != 0.0;
    }

    public boolean withCoordinates() {
        // Same test as hasCoordinates, unlike KeyPoint.withCoordinates, which needs both axes
        // nonzero.
        return hasCoordinates();
    }

    public boolean isEmpty() {
        // Empty only when all four text fields are null or "" and there are no coordinates. A
        // street of " " makes the address non-empty, because TextUtils.isEmpty does not trim.
        return !hasCoordinates() && TextUtils.isEmpty(city) && TextUtils.isEmpty(street)
                && TextUtils.isEmpty(house) && TextUtils.isEmpty(point);
    }
}
