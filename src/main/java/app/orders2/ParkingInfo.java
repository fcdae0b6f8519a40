/*
 * Holds a parking id read from the JSON key "parking"; only an id above zero counts as having
 * parking.
 */
package app.orders2;

import com.google.gson.annotations.SerializedName;

public class ParkingInfo {
    @SerializedName("parking")
    public long parkingId;

    public boolean hasParking() {
        return parkingId > 0;
    }

    @Override
    public String toString() {
        return "Parking{" +
            "parking" + parkingId +
            '}';
    }
}
