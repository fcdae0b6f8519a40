package app.map;

import org.osmdroid.views.MapView;

public class LevelMapView extends vq.d_2 {

    /**
     * Stored as given; no range is enforced.
     */
    public int level;

    public LevelMapView(MapView mapView) {
        super(mapView);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
