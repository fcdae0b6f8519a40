/*
 * Configures the map view for an order being updated. orderMarkerType chooses ripple or crew
 * markers from the created order's state and the crew setting. orderMapPosition chooses the first
 * usable centre from the assigned crew, the order's addresses, the pending departure address, the
 * selected city or MapSettings. Both public methods read the OrderFacade and CrewListManager
 * singletons at call time, and JaldaToMapMode reuses orderMapPosition as its fallback.
 */
package map.markers;

import android.location.Location;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.MapMode;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap.OrderMapListener;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import crews.CrewListManager;
import geometry.CityGeometry;

import java.util.List;

public class UpdateOrderMapMode extends MapViewCreator {

    /**
     * Returns the selected city's circle centre, or null when there is no city, no circle or no
     * centre; the logic matches DralaRixMapMode.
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
     * Zero in either coordinate counts as unset, and the method then returns null.
     */
    private MapGeoPosition defaultPosition() {
        MapSettings mapSettings = MapSettings.getInstance();
        double lat = mapSettings.getLatitude();
        double lon = mapSettings.getLongitude();
        if (lat != 0 && lon != 0)
            return new MapGeoPosition(lat, lon);
        return null;
    }

    @Override
    public void configureMapView(OrderMapListener listener) {
        if (mapView == null) return;

        mapView.setListener(listener);
        mapView.setDisplayType(MapMode.UPDATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setAddressTypeToSelectByMoving(PointFocus.NONE);
        mapView.setMarkersDisplayingType(orderMarkerType());
        mapView.setMapInitialPosition(orderMapPosition());
        mapView.setShouldUseGeocoding(true);
    }

    /**
     * Checks the cases in order. No created order with the crew type enabled gives crew markers. A
     * state of "new", auction or not, gives the ripple. "waiting_confirm" gives crew markers.
     * Anything else, including a null or empty state, gives crew markers when the crew type is
     * enabled and the ripple otherwise. For example, no order with the crew type disabled yields
     * RIPPLE_ANIMATION.
     */
    public MapDisplayMode orderMarkerType() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null && CrewListManager.getInstance().isCrewTypeEnabled()) {
            return MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }
        if (createdOrder != null) {
            String orderState = createdOrder.getState();
            // A null or empty state skips the state checks and falls to the crew-type default.
            if (orderState != null && !orderState.isEmpty()) {
                if (createdOrder.isAuction() && orderState.equals("new")) {
                    return MapDisplayMode.RIPPLE_ANIMATION;
                }
                if ("waiting_confirm".equals(orderState)) {
                    return MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
                }
                if ("new".equals(orderState)) {
                    return MapDisplayMode.RIPPLE_ANIMATION;
                }
            }
        }
        if (CrewListManager.getInstance().isCrewTypeEnabled()) {
            return MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }
        return MapDisplayMode.RIPPLE_ANIMATION;
    }

    /**
     * Picks the map centre in this order: the assigned crew if it has coordinates; the midpoint of
     * the order's departure and destination when both have coordinates; the order's departure; the
     * OrderFacade departure address; the selected city centre; and finally MapSettings. Returns
     * null when every source fails.
     */
    public MapGeoPosition orderMapPosition() {
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        MapGeoPosition position = null;
        // Set the position of the map center
        if (order != null && order.getAssignedCrew() != null && order.getAssignedCrew().withCoordinates()) {
            CrewInfo crewInfo = order.getAssignedCrew();
            if (crewInfo == null) {
                List<CrewInfo> crewList = CrewListManager.getInstance().getCrewStates();
                // fall back to the first crew with coordinates, then to the departure address
                if (crewList != null && crewList.size() > 0 && crewList.get(0).withCoordinates()) {
                    position = new MapGeoPosition(crewList.get(0));
                } else if (departureAddress != null && departureAddress.withCoordinates()) {
                    position = new MapGeoPosition(departureAddress);
                }
            } else {
                // found for assigned crew and have coordinates
                position = new MapGeoPosition(crewInfo);
            }
        } else if (order != null && order.getDepartureAddress() != null && order.getDepartureAddress().withCoordinates() && order.getDestinationAddress() != null && order.getDestinationAddress().withCoordinates()) {
            // CityGeometry computes the centre between the two addresses from their raw latitudes
            // and longitudes.
            Location orderCenter = CityGeometry.getCenterLocation(order.getDepartureAddress().getLatitude(), order.getDepartureAddress().getLongitude(), order.getDestinationAddress().getLatitude(), order.getDestinationAddress().getLongitude());
            position = new MapGeoPosition(orderCenter.getLatitude(), orderCenter.getLongitude());
        } else if (order != null && order.getDepartureAddress() != null && order.getDepartureAddress().withCoordinates()) {
            position = new MapGeoPosition(order.getDepartureAddress());
        } else if (departureAddress != null && departureAddress.withCoordinates()) {
            position = new MapGeoPosition(departureAddress);
        } else {
            // Unlike DralaRixMapMode, a city centre is accepted without a withCoordinates check;
            // only a null result falls back to MapSettings.
            position = cityCenterPosition();
            if (position == null) {
                position = defaultPosition();
            }
        }
        return position;
    }
}
