/*
 * Configures the map view for a work address with an assigned technician. Dragging selects no
 * address, and the start position is the first address of the order bundle held by
 * JaldaToRepository. The class extends UpdateOrderMapMode only to reuse its orderMapPosition as
 * the fallback, so without a bundle the start position comes from the current OrderFacade order
 * state.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.MapMode;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import jaldato.JaldaToRepository;

import java.util.List;

public class JaldaToMapMode extends UpdateOrderMapMode {

    @Override
    public void configureMapView(OrderMapListener listener) {
        if (mapView == null) return;

        mapView.setListener(listener);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setAddressTypeToSelectByMoving(PointFocus.NONE);
        mapView.setMarkersDisplayingType(MapDisplayMode.WORK_ADDRESS_WITH_ASSIGNED_TECH);
        mapView.setMapInitialPosition(bundleMapPosition());
        mapView.setDisplayType(MapMode.CREATE_ORDER);
        mapView.markDirty();
    }

    /**
     * Falls back to orderMapPosition when the bundle, its address list or the list's first entry
     * is missing. Later addresses are ignored, and the first address's coordinates are used
     * without any coordinates check.
     */
    public final MapGeoPosition bundleMapPosition() {
        OrderBundle bundle = JaldaToRepository.getInstance().getOrderBundle();
        if (bundle == null) {
            return orderMapPosition();
        }
        List<AddressAfterCreating> addresses = bundle.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return orderMapPosition();
        }
        AddressAfterCreating address = addresses.get(0);
        if (address == null) {
            return orderMapPosition();
        }
        MapGeoPosition pos = new MapGeoPosition();
        pos.setLatitude(address.getLatitude());
        pos.setLongitude(address.getLongitude());
        return pos;
    }
}
