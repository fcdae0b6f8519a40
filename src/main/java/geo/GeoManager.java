package geo;

import android.location.Location;

/**
 * Holds the location the client last picked to be shown on the map, such as the coordinates of a
 * chat message.
 */
public class GeoManager {

    private static final GeoManager INSTANCE = new GeoManager();

    private Location selectedLocation;

    public static GeoManager getInstance() {
        return INSTANCE;
    }

    public void setSelectedLocation(Location location) {
        selectedLocation = location;
    }
}
