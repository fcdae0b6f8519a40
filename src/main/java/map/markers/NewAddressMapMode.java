/*
 * Configures the map view for the new-address form. It uses the same display mode and departure
 * dragging as the list mode, but with the form marker mode and with both coordinate correction and
 * geocoding turned on. The view is centred from MapSettings and then marked dirty.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.MapMode;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener;

public class NewAddressMapMode extends MapViewCreator {

    @Override
    public void configureMapView(OrderMapListener listener) {
        if (mapView == null) return;

        mapView.setListener(listener);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setDisplayType(MapMode.NEW_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setMarkersDisplayingType(MapDisplayMode.NEW_ADDRESS_FORM);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapSettings.getInstance().getCenterPosition());
        mapView.markDirty();
    }
}
