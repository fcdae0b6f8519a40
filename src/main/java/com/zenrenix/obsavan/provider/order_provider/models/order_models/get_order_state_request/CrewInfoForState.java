/*
 * Holds the crew, car and driver details that Gson fills from the crew_info object of an
 * order-state reply. Each field takes the JSON key named in its @SerializedName, and getters and
 * setters expose the fields directly. Only getPlatformCrewId and withCoordinates add logic: one
 * turns a missing id into an empty string, the other treats zero coordinates as no position.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CrewInfoForState {

    @SerializedName("car_color")
    private String carColor;

    @SerializedName("car_id")
    private long carId;

    @SerializedName("car_mark")
    private String carMark;

    @SerializedName("car_model")
    private String carModel;

    @SerializedName("car_number")
    private String carNumber;

    @SerializedName("crew_id")
    private long crewId;

    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("driver_info")
    private String driverInfo;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_phone")
    private String driverPhone;

    @SerializedName("favourite_kind")
    private String favouriteKind;

    @SerializedName("partner_info")
    private String partnerInfo;

    @SerializedName("platform_crew_id")
    private String platformCrewId;

    /**
     * Gson leaves a missing rating at 0.0f, so a missing key and a zero rating look the same to
     * callers.
     */
    @SerializedName("rating")
    private float rating;

    @SerializedName("source_time_min")
    private int sourceTimeMin;

    /**
     * An absent lat or lon key leaves the Java default 0.0, and withCoordinates relies on that
     * default to tell whether a position arrived.
     */
    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    public String getCarColor() {
        return carColor;
    }

    public long getCarId() {
        return carId;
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

    public long getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    /**
     * Returns "" instead of null so callers can compare or concatenate the id without a null
     * check; a JSON null and a missing key give the same "".
     */
    public String getPlatformCrewId() {
        if (platformCrewId == null) {
            return "";
        } else {
            return platformCrewId;
        }
    }

    public float getRating() {
        return rating;
    }

    public int getSourceTimeMin() {
        return sourceTimeMin;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setCrewId(long crewId) {
        this.crewId = crewId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public void setFavouriteKind(String favouriteKind) {
        this.favouriteKind = favouriteKind;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setPartnerInfo(String partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public void setPlatformCrewId(String platformCrewId) {
        this.platformCrewId = platformCrewId;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setSourceTimeMin(int sourceTimeMin) {
        this.sourceTimeMin = sourceTimeMin;
    }

    /**
     * A position counts only if both axes are non-zero. For example, lat 55.7 with lon 0.0 gives
     * false, so a crew whose reply lacked lon is treated as having no coordinates.
     */
    public boolean withCoordinates() {
        return lat != 0.0 && lon != 0.0;
    }
}
