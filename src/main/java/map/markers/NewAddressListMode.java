/*
 * Configures the map view to show the list of new addresses. Dragging selects the departure point,
 * geocoding is off, and the map is made visible and centred from MapSettings before the view is
 * marked dirty.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.MapMode;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener;

public class NewAddressListMode extends MapViewCreator {

    @Override
    public void configureMapView(OrderMapListener listener) {
        // A null map view makes the call a no-op.
        if (mapView == null) return;

        mapView.setListener(listener);
        mapView.setDisplayType(MapMode.NEW_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setMarkersDisplayingType(MapDisplayMode.NEW_ADDRESSES_LIST);
        mapView.setShouldUseGeocoding(false);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapSettings.getInstance().getCenterPosition());
        mapView.markDirty();
    }
}
