/*
 * Prepares the map for a new order: create-order mode, the departure chosen by moving the map, and
 * coordinate correction and geocoding on. The start position depends on PromoCodeController.
 * Without a ready compare link, the map starts at the cached departure or the device location.
 * With a ready link, it starts at the cached arrival address.
 */
package map.markers;

import android.location.Location;

import androidx.annotation.Nullable;

import app.location.LocationStore;
import app.map.descriptor.PointFocus;
import app.order.OrderFacade;
import app.promotion.PromoCodeController;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

public class CreateOrderMapState extends MapViewCreator {

    @Override
    public void configureMapView(AbstractAddressMap.OrderMapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractAddressMap.MapMode.CREATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);

        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.markDirty();


        // When the link is ready but the arrival cache has no coordinates, no initial position is
        // set here.
        if (!PromoCodeController.getInstance().isCompareLinkReady()) {
            mapView.setMapInitialPosition(getCreateOrderPosition());
        } else {
            AddressBeforeCreating arrivalCache = OrderFacade.getInstance().getArrivalCache();
            if (arrivalCache != null && arrivalCache.withCoordinates()) {
                mapView.setMapInitialPosition(new MapGeoPosition(arrivalCache.getLatitude(), arrivalCache.getLongitude()));
            }
        }
    }

    @Nullable
    public final MapGeoPosition getCreateOrderPosition() {
        // Order of preference: the cached departure with coordinates, then the last device
        // location from LocationStore, then the city position, which may be null.
        AddressBeforeCreating departureCache = OrderFacade.getInstance().getDepartureAddress();
        Location currentLocation = LocationStore.getInstance().getLocation();

        if (departureCache != null && departureCache.withCoordinates()) {
            return new MapGeoPosition(departureCache.getLatitude(), departureCache.getLongitude());
        } else if (currentLocation != null) {
            return new MapGeoPosition(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            return LocationStore.getInstance().getCityPosition();
        }
    }
}
