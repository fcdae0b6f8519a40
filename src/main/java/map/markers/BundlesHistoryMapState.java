/*
 * Configures the map to show a bundle history entry: history markers, create-order display mode,
 * and coordinate correction on. Geocoding and both geocode-from-position options are off. The map
 * centres on the bundle item held by JaldaToRepository when its address has coordinates, and on
 * the MapSettings centre otherwise, and is then marked dirty. A null mapView makes the call do
 * nothing.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map2.MapSettings;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import jaldato.JaldaToRepository;

public class BundlesHistoryMapState extends MapViewCreator {

    @Override
    public void configureMapView(AbstractAddressMap.OrderMapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setMarkersDisplayingType(MapDisplayMode.SPECIAL_TRANSPORT_HISTORY);
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(AbstractAddressMap.MapMode.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(false);

        // A missing item and an address without coordinates both fall back to the same MapSettings
        // centre.
        BundlesHistoryItem item = JaldaToRepository.getInstance().getBundleHistoryItem();
        if (item != null) {
            AddressAfterCreating address = item.getAddress();
            if (address != null && address.withCoordinates()) {
                mapView.setMapInitialPosition(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
            } else {
                mapView.setMapInitialPosition(MapSettings.getInstance().getCenterPosition());
            }
        } else {
            mapView.setMapInitialPosition(MapSettings.getInstance().getCenterPosition());
        }
        mapView.markDirty();
    }
}
