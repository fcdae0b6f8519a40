/*
 * Configures the map for choosing a favorite address: favorite display and marker modes, the
 * departure chosen by moving the map, and correction and geocoding on. The map is made visible,
 * started at the MapSettings centre, and marked dirty. A null mapView skips everything.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;

import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;

public class FavoriteAddressMapState extends MapViewCreator {

    @Override
    public void configureMapView(AbstractAddressMap.OrderMapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractAddressMap.MapMode.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setMarkersDisplayingType(MapDisplayMode.FAVORITE_ADDRESS_SELECT);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapSettings.getInstance().getCenterPosition());
        mapView.markDirty();
    }
}
