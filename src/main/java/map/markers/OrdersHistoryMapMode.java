/*
 * Configures the map view to show order history. The settings match CreateOrderMapMode except that
 * coordinate correction is switched off; both geocoding sources stay disabled and the map is
 * centred from MapSettings before the view is marked dirty.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map2.MapSettings;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.MapMode;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener;

public class OrdersHistoryMapMode extends MapViewCreator {

    @Override
    public void configureMapView(OrderMapListener listener) {
        // Returns early when no map view is attached.
        if (mapView == null) return;

        mapView.setMarkersDisplayingType(MapDisplayMode.ORDERS_HISTORY);
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(MapMode.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(false);
        mapView.setShouldUseGeocoding(false);
        mapView.setMapInitialPosition(MapSettings.getInstance().getCenterPosition());
        mapView.markDirty();
    }
}
