/*
 * Gson model for one crew's track: identity, car details, route, occupancy, crew group and a list
 * of timed key points. It has getters plus one key point setter, and CrewInfo's track constructor
 * reads it, taking the position from the last key point and trimming the list to one poll
 * interval.
 */
package com.zenrenix.obsavan.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class CrewTracksResponse {

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("state")
    private String state;

    @SerializedName("route_number")
    private String routeNumber;

    @SerializedName("route_id")
    private Integer routeId;

    @SerializedName("is_full")
    private Boolean isFull;

    @SerializedName("passenger_places")
    private int passengersPlaces;

    /**
     * CrewInfo reads zero as no group and then falls back to the currently selected crew type.
     */
    @SerializedName("crew_group_id")
    private int crewGroupId;

    /**
     * CrewInfo reverses this list in place while trimming it, so after that constructor runs, the
     * getter returns it in reversed order.
     */
    @SerializedName("coords")
    private List<KeyPoint> crewKeyPoints;

    @SerializedName("car_id")
    private int carId;

    public String getCarColor() {
        return carColor;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public int getCrewGroupId() { return crewGroupId; }

    public int getCrewId() {
        return crewId;
    }

    public List<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }

    public int getDriverId() {
        return driverId;
    }

    public Boolean getIsFull() {
        return isFull;
    }

    public int getPassengersPlaces() {
        return passengersPlaces;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public String getState() {
        return state;
    }

    public void setCrewKeyPoints(List<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }
}
