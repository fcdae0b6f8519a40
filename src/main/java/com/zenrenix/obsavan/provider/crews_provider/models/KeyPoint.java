package com.zenrenix.obsavan.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * One point of a crew's track ("coords"): where the crew was, its heading and when. The map
 * animates a marker from point to point; duration, actualDuration and startTimestamp are that
 * animation's state and are not sent.
 */
@Keep
public class KeyPoint {

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /** Heading in degrees; 0 means none is known. */
    @SerializedName("direction")
    private float rotation;

    /** yyyyMMddHHmmss. */
    @SerializedName("time")
    private String time;

    private transient long duration;
    private transient long actualDuration;
    private transient long startTimestamp;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public void setLatLng(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    public boolean sameCoordinates(KeyPoint other) {
        return other != null && latitude == other.latitude && longitude == other.longitude;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * This point's heading, else the next one's; -1 when neither has one.
     */
    public float getValidRotation(KeyPoint next) {
        if (rotation != 0.0f) {
            return rotation;
        }
        return next != null && next.rotation != 0.0f ? next.rotation : -1.0f;
    }

    /** The time of the point, or now when it has none that parses. */
    public Date getTimeInDateFormat() {
        if (time != null) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time);
            } catch (ParseException ignored) {
            }
        }
        return new Date();
    }

    public Calendar getTimeInCalendarFormat() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getTimeInDateFormat());
        return calendar;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyPoint)) return false;
        KeyPoint other = (KeyPoint) o;
        return sameCoordinates(other) && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, time);
    }

    @Override
    public String toString() {
        return "KeyPoint{" + latitude + ", " + longitude + ", " + time + '}';
    }
}
