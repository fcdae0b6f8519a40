/*
 * Sets up the map view for the vehicle-sharing flow. configureMapView chooses the marker mode from
 * whether an order is selected and starts the map at the best known position. currentPosition
 * tries the stored device location first, then the selected city's circle centre, then the
 * MapSettings coordinates; each helper returns null when it has nothing usable.
 */
package map.markers;

import android.location.Location;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import app.sharing.DralaRixOrderManager;
import app.location.LocationStore;
import app.vtm.selection.VtmCityManager;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.MapMode;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

public class DralaRixMapMode extends MapViewCreator {

    /**
     * Returns the centre of the selected city's circle, or null when no city is selected, the city
     * has no circle, or the circle has no centre.
     */
    private MapGeoPosition cityCenterPosition() {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        if (selectedCity != null) {
            CityInfo.CityCircle province = selectedCity.getCityCircle();
            if (province != null && province.centerExists()) {
                return new MapGeoPosition(province.getLatitude(), province.getLongitude());
            }
        }
        return null;
    }

    /**
     * A zero latitude or longitude counts as unset, so lat 0, lon 30 gives null rather than a
     * point on the equator.
     */
    private MapGeoPosition defaultPosition() {
        MapSettings mapSettings = MapSettings.getInstance();
        double lat = mapSettings.getLatitude();
        double lon = mapSettings.getLongitude();
        if (lat != 0 && lon != 0)
            return new MapGeoPosition(lat, lon);
        return null;
    }

    /**
     * Can return null when the device location, the city centre and the MapSettings default all
     * fail.
     */
    private MapGeoPosition currentPosition() {
        MapGeoPosition result = null;
        Location currentLocation = LocationStore.getInstance().getLocation();

        if (currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
            result = new MapGeoPosition();
            result.setLatitude(currentLocation.getLatitude());
            result.setLongitude(currentLocation.getLongitude());
        } else {
            result = cityCenterPosition();
            // A city centre without coordinates counts as missing and falls through to the
            // MapSettings default.
            if (result == null || !result.withCoordinates()) {
                result = defaultPosition();
            }
        }
        return result;
    }

    @Override
    public void configureMapView(OrderMapListener listener) {
        if (mapView == null) return;

        mapView.setListener(listener);
        mapView.setDisplayType(MapMode.UPDATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setMarkersDisplayingType(vehicleMarkerType());
        mapView.setMapInitialPosition(currentPosition());
        mapView.setShouldUseGeocoding(false);
    }

    /**
     * Returns VEHICLE_SHARING_SELECT when DralaRixOrderManager has no selected order and
     * VEHICLE_SHARING_PARKING otherwise; the order's contents are not inspected.
     */
    public MapDisplayMode vehicleMarkerType() {
        MapDisplayMode markersDisplayingType = null;

        Object order = DralaRixOrderManager.getInstance().getSelectedOrder();
        if (order == null) {
            markersDisplayingType = MapDisplayMode.VEHICLE_SHARING_SELECT;
        } else {
            markersDisplayingType = MapDisplayMode.VEHICLE_SHARING_PARKING;
        }

        return markersDisplayingType;
    }
}
