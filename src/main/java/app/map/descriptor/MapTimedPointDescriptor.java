package app.map.descriptor;

import com.google.android.gms.maps.model.LatLng;

/**
 * Point stamped with a time. Two instances are equal when their timestamps match, regardless of
 * position or highlight.
 */
public class MapTimedPointDescriptor extends MapMarkerDescriptor {

    public final long timestamp;

    public final boolean highlighted;

    /**
     * Initializes a new instance of {@link MapTimedPointDescriptor}.
     *
     * @param lat         The latitude of the point.
     * @param lng         The longitude of the point.
     * @param highlighted Indicates whether the point should be highlighted.
     * @param timestamp   The timestamp of the point.
     */
    public MapTimedPointDescriptor(double lat, double lng, boolean highlighted, long timestamp) {
        setPosition(new LatLng(lat, lng));
        this.highlighted = highlighted;
        this.timestamp = timestamp;
    }

    /**
     * Returns the timestamp of the point.
     *
     * @return The timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Checks if two timed points are equal based on their timestamps.
     *
     * @param obj The object to compare.
     * @return {@code true} if the objects are equal, {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof MapTimedPointDescriptor) {
            // instanceof also accepts subclasses. A plain MapMarkerDescriptor is never equal to a
            // timed point when compared from this side.
            return timestamp == (((MapTimedPointDescriptor) obj).timestamp);
        }

        return false;
    }

    /**
     * Returns a hash code based on the timestamp, consistent with {@link #equals(Object)}.
     *
     * @return The hash code.
     */
    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }

}
