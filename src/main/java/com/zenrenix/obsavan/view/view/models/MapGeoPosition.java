/*
 * Holds one latitude/longitude pair for the map views and converts it to the point types of
 * several map libraries: Google Maps LatLng, osmdroid, Yandex MapKit and the SDK GeoPoint.
 * Constructors take coordinates from crews, sharing cars, parkings, addresses or an Android
 * Location, and sources without coordinates leave both axes at 0. The pair (0,0) is the "no
 * coordinates" marker that withCoordinates checks. Gson reads and writes the axes under "lat" and
 * "lon". equals and hashCode round both axes to PRECISION decimal digits, so near-identical points
 * count as one position.
 */
package com.zenrenix.obsavan.view.view.models;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.map.descriptor.BaseTitledItem;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.utils.NumberUtils2;

import ru.alneria.sdk.coordinates.GeoPoint;

import java.io.Serializable;

@Keep
public class MapGeoPosition implements Serializable {

    /**
     * Number of decimal digits kept when comparing and hashing, so two positions that differ only
     * after the sixth decimal place compare equal.
     */
    public static final int PRECISION = 6;

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /**
     * Carried alongside the coordinates but ignored by equals, hashCode and toString, and not
     * copied by the copy constructor; only the setter changes it.
     */
    private long geocodeStartTime;

    /**
     * Leaves both axes at 0, which withCoordinates reports as an empty position.
     */
    public MapGeoPosition() {

    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies only a source that has coordinates; a null source or one at (0,0) gives an empty
     * position.
     */
    public MapGeoPosition(MapGeoPosition mapGeoPosition) {
        if(mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
            this.latitude = mapGeoPosition.latitude;
            this.longitude = mapGeoPosition.longitude;
        }
    }

    /**
     * Uses the head of the crew's key point queue (peek does not remove it) when that point has
     * coordinates, otherwise the crew's own latitude and longitude. crewInfo must not be null
     * here, because getCrewKeyPoints is called before any null check.
     */
    public MapGeoPosition(CrewInfo crewInfo) {
        if(!crewInfo.getCrewKeyPoints().isEmpty()) {
            KeyPoint point = crewInfo.getCrewKeyPoints().peek();
            if(point != null && point.withCoordinates()) {
                this.latitude = (point.getLatitude());
                this.longitude = (point.getLongitude());
            } else {
                setCoordByOldWay(crewInfo);
            }
        } else {
            setCoordByOldWay(crewInfo);
        }
    }

    public MapGeoPosition(SharingCarsModel car) {
        if(car != null && car.withCoordinates()) {
            this.latitude = car.getLatitude();
            this.longitude = car.getLongitude();
        }
    }

    public MapGeoPosition(ParkingModel parking) {
        if(parking != null && parking.withCoordinates()) {
            this.latitude = (parking.getLatitude());
            this.longitude = (parking.getLongitude());
        }
    }

    public MapGeoPosition(BaseTitledItem baseTitledItem) {
        throw null;
    }

    /**
     * No null check, so a null address throws NullPointerException; the same holds for the two
     * constructors below.
     */
    public MapGeoPosition(AddressBeforeCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public MapGeoPosition(AddressAfterCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public MapGeoPosition(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    /**
     * Leaves the fields at 0 when the crew is null or has no coordinates, so the result is an
     * empty position.
     */
    private void setCoordByOldWay(CrewInfo crewInfo) {
        if(crewInfo != null && crewInfo.withCoordinates()) {
            this.latitude = (crewInfo.getLatitude());
            this.longitude = (crewInfo.getLongitude());
        }
    }

    /**
     * Two empty positions still match, because equals runs first. After that, false is returned if
     * either side lacks coordinates. Otherwise both axes are compared after NumberUtils2.round
     * to PRECISION digits.
     */
    public boolean approximatelyEquals(MapGeoPosition secondGeoPosition) {
        if (equals(secondGeoPosition)) {
            return true;
        }
        if(secondGeoPosition != null &&
                secondGeoPosition.withCoordinates() && withCoordinates()) {
            if (NumberUtils2.round(latitude, PRECISION) != NumberUtils2.round(secondGeoPosition.latitude, PRECISION)) {
                return false;
            }
            if (NumberUtils2.round(longitude, PRECISION) != NumberUtils2.round(secondGeoPosition.longitude, PRECISION)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;

        // Because classes are compared exactly, an instance of a subclass never equals a plain
        // MapGeoPosition.
        if(o == null || getClass() != o.getClass()) return false;

        MapGeoPosition that = (MapGeoPosition) o;

        // Both sides are rounded with roundByDirection before comparing. Double.compare also
        // treats NaN as equal to NaN, and 0.0 as different from -0.0.
        int compareLatitude = Double.compare(
                NumberUtils2.roundByDirection(that.latitude, PRECISION).doubleValue(),
                NumberUtils2.roundByDirection(this.latitude, PRECISION).doubleValue());
        int compareLongitude = Double.compare(
                NumberUtils2.roundByDirection(that.longitude, PRECISION).doubleValue(),
                NumberUtils2.roundByDirection(this.longitude, PRECISION).doubleValue());
        return compareLatitude == 0 && compareLongitude == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same rounded values that equals compares, so two equal positions always get
        // the same hash; each axis is folded to an int the way Double.hashCode does.
        long lat = Double.doubleToLongBits(NumberUtils2.roundByDirection(latitude, PRECISION).doubleValue());
        long lon = Double.doubleToLongBits(NumberUtils2.roundByDirection(longitude, PRECISION).doubleValue());
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lon ^ (lon >>> 32));
    }

    /**
     * Each converter below builds a new object on every call and does not check withCoordinates,
     * so an empty position becomes the point (0,0).
     */
    public GeoPoint getGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public org.osmdroid.util.GeoPoint getOmsGeoPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }

    public com.yandex.mapkit.geometry.Point getPoint() {
        return new com.yandex.mapkit.geometry.Point(latitude, longitude);
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @NonNull
    @Override
    public String toString() {
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    /**
     * A point is empty only when both axes are exactly 0; (0, 37.6) still counts as having
     * coordinates.
     */
    public boolean withCoordinates() {
        return this.latitude != 0 || this.longitude != 0;
    }
}
