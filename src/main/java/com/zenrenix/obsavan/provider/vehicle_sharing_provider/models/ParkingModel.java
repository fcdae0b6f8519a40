/*
 * Holds one parking place, read by Gson from the parking_id, name, lat and lon fields or built
 * through the four-argument constructor. Identity rests on the id alone: equals and hashCode both
 * use parkingId, so records with the same id but different names or positions count as one in sets
 * and maps.
 */
package com.zenrenix.obsavan.provider.vehicle_sharing_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class ParkingModel {

    @SerializedName("parking_id")
    private long parkingId;
    @SerializedName("name")
    private String name;
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;

    public ParkingModel(double lon, double lat, String name, long parkingId) {
        this.lon = lon;
        this.lat = lat;
        this.name = name;
        this.parkingId = parkingId;
    }

    public ParkingModel() {
    }

    @Override
    @NonNull
    public String toString() {
        return "Parking{" +
                "parkingId=" + parkingId +
                ", name='" + name + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ParkingModel parking = (ParkingModel) o;

        return parkingId == parking.parkingId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(parkingId).hashCode();
    }

    /**
     * A parkingId of zero, the default when the field is absent, or any negative id counts as
     * invalid.
     */
    public boolean isValid() {
        return parkingId > 0;
    }

    /**
     * Both coordinates must be non-zero, so a point exactly on the equator or the prime meridian
     * reads as having none.
     */
    public boolean withCoordinates() {
        return lat != 0 && lon != 0;
    }

    public double getLatitude(){
        return lat;
    }

    public double getLongitude(){
        return lon;
    }

    public String getName() {
        return name;
    }

    public long getParkingId() {
        return parkingId;
    }

}
