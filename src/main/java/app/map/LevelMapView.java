/*
 * Osmdroid Polyline that also carries an int level, exposed as a public field and through a getter
 * and setter.
 */
package app.map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class LevelMapView extends Polyline {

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
