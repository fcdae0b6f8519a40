/*
 * Holds a latitude/longitude pair together with the millisecond time at which geocoding started,
 * and converts the pair to an osmdroid GeoPoint. The three constructors fill different fields. The
 * no-argument one stamps the current time and leaves both coordinates at 0. The two-double one
 * leaves the time at 0. The MapGeoPosition one copies all three values.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.osmdroid.util.GeoPoint;

@Keep
public class GeoPosition {

    private long geocodeStartTime;
    private double latitude;
    private double longitude;

    public GeoPosition() {
        geocodeStartTime = System.currentTimeMillis();
    }

    public GeoPosition(MapGeoPosition mapGeoPosition) {
        this.latitude = mapGeoPosition.getLatitude();
        this.longitude = mapGeoPosition.getLongitude();
        this.geocodeStartTime = mapGeoPosition.getGeocodeStartTime();
    }

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Builds a new GeoPoint on each call from the current getter values, so later setter calls do
     * not affect points already returned.
     */
    public GeoPoint convertToOsmGeoPoint() {
        return new GeoPoint(getLatitude(), getLongitude());
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setGeocodeStartTime(
            long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Both axes must be non-zero. For example, lat 0.0 with lon 30.5 reports false, so a point
     * exactly on the equator or the prime meridian counts as having no coordinates.
     */
    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }
}
