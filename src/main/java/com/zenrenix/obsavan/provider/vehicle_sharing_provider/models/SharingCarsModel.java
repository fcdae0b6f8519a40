/*
 * Describes one shared car and its crew, filled by Gson from snake_case fields, built from eight
 * car fields, or copied from one of two crew records. Both copying constructors take the car,
 * position and driver fields from their source, but only the CrewInfo one sets crewGroupId. Given
 * null, either leaves the object at its defaults. Equality and hashing use carId alone. isEmpty
 * and withCoordinates let callers tell an unfilled or unplaced car from a real one.
 */
package com.zenrenix.obsavan.provider.vehicle_sharing_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;

import java.util.Objects;

@Keep
public class SharingCarsModel {

    @SerializedName("car_id")
    private long carId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("crew_group_id")
    private long crewGroupId;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("favourite_kind")
    @Expose
    private String favoriteKind = "usual";

    public SharingCarsModel(long carId, String carMark, String carModel, String carColor, String carNumber, long crewGroupId, double lat, double lon) {
        this.carId = carId;
        this.carMark = carMark;
        this.carModel = carModel;
        this.carColor = carColor;
        this.carNumber = carNumber;
        this.crewGroupId = crewGroupId;
        this.lat = lat;
        this.lon = lon;
    }

    public SharingCarsModel() {
    }

    /**
     * Copies every field, including crewGroupId and the favourite kind, from a CrewInfo; a null
     * argument leaves the object in the state where isEmpty returns true.
     */
    public SharingCarsModel(CrewInfo crewInfo) {
        if (crewInfo != null) {
            carId = crewInfo.getCarId();
            carMark = crewInfo.getCarMark();
            carModel = crewInfo.getCarModel();
            carColor = crewInfo.getCarColor();
            carNumber = crewInfo.getCarNumber();
            crewGroupId = crewInfo.getCrewGroupId();
            lat = crewInfo.getLatitude();
            lon = crewInfo.getLongitude();
            crewId = crewInfo.getCrewId();
            driverId = crewInfo.getDriverId();
            driverName = crewInfo.getDriverName();
            favoriteKind = crewInfo.getFavoriteKind();
        }
    }

    /**
     * Copies the same fields from the order-state crew record, except that crewGroupId is not
     * copied and stays 0.
     */
    public SharingCarsModel(CrewInfoForState crewInfo) {
        if (crewInfo != null) {
            carId = crewInfo.getCarId();
            carMark = crewInfo.getCarMark();
            carModel = crewInfo.getCarModel();
            carColor = crewInfo.getCarColor();
            carNumber = crewInfo.getCarNumber();
            lat = crewInfo.getLat();
            lon = crewInfo.getLon();
            // The cast keeps only the low 32 bits of the crew id; values within int range pass
            // through unchanged.
            crewId = (int) crewInfo.getCrewId();
            driverId = crewInfo.getDriverId();
            driverName = crewInfo.getDriverName();
            favoriteKind = crewInfo.getFavouriteKind();
        }
    }

    @Override
    @NonNull
    public String toString() {
        // favoriteKind is left out of the text.
        return "SharingCarsModel{" +
                "carId=" + carId +
                ", carMark='" + carMark + '\'' +
                ", carModel='" + carModel + '\'' +
                ", carColor='" + carColor + '\'' +
                ", carNumber='" + carNumber + '\'' +
                ", crewGroupId=" + crewGroupId +
                ", lat=" + lat +
                ", lon=" + lon +
                ", crewId=" + crewId +
                ", driverId=" + driverId +
                ", driverName='" + driverName + '\'' +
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

        SharingCarsModel car = (SharingCarsModel) o;

        // Two cars with the same carId are equal whatever their driver, crew or position; hashCode
        // boxes the same id, so equal cars share a hash.
        return carId == car.carId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(carId);
    }

    public boolean isEmpty() {
        // True only when all eight fields set by the eight-argument constructor are still at their
        // defaults; crewId, driverId, driverName and favoriteKind are not checked, so a car with
        // only a driver set still counts as empty.
        return carId == 0 && carMark == null && carModel == null && carColor == null && carNumber == null && crewGroupId == 0 && lat == 0 && lon == 0;
    }

    public boolean withCoordinates() {
        // One non-zero coordinate is enough: lat 0 with lon 30 returns true, and only 0,0 returns
        // false.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public long getCarId() {
        return carId;
    }

    public long getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public String getFavoriteKind() {
        return favoriteKind;
    }

    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
    }
}
