/*
 * Sets up the map for an order handled through JaldaToRepository: update-order mode, the departure
 * chosen by moving the map, and coordinate correction and geocoding on. getMarkersType picks the
 * marker mode from the current order's status and whether bundles are allowed.
 * resolveInitialPosition walks a fixed fallback chain: the assigned crew, the order's addresses,
 * the saved departure, the selected city's centre, and last the remembered map position. Because
 * that final step can return null, the chain can hand null to the map.
 */
package map.markers;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import crews.CrewListManager;

import geometry.CityGeometry;

import jaldato.JaldaToRepository;

import java.util.List;

public class DepartureMapState extends MapViewCreator {

    @Override
    public void configureMapView(AbstractAddressMap.OrderMapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractAddressMap.MapMode.UPDATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setMarkersDisplayingType(getMarkersType());
        mapView.setMapInitialPosition(resolveInitialPosition());
        mapView.setShouldUseGeocoding(true);
    }

    private MapGeoPosition resolveInitialPosition() {
        JaldaToParams st = JaldaToRepository.getInstance().getJaldaToState();
        MapGeoPosition position = null;
        // departureCache is the departure address of the JaldaTo state, and it is null when no
        // state exists.
        AddressBeforeCreating departureCache = st != null ? JaldaToRepository.getInstance().getJaldaToState().getDepartureAddress() : null;
        JaldaToOrder2 currentOrder = JaldaToRepository.getInstance().getCurrentOrder();

        // First choice: when the current order's crew has coordinates, the map starts on the crew.
        if (currentOrder != null && currentOrder.getCrewInfo() != null && currentOrder.getCrewInfo().withCoordinates()) {
            CrewInfo currentCrew = currentOrder.getCrewInfo();
            if (currentCrew == null) {
                List<CrewInfo> crews = CrewListManager.getInstance().getCrewStates();
                if (crews != null && crews.size() > 0 && crews.get(0).withCoordinates()) {
                    position = new MapGeoPosition(crews.get(0));
                } else if (departureCache != null && departureCache.withCoordinates()) {
                    position = new MapGeoPosition(departureCache);
                }
            } else {
                position = new MapGeoPosition(currentCrew);
            }
        } else if (currentOrder != null
                && currentOrder.getFirstAddress() != null && currentOrder.getFirstAddress().withCoordinates()
                && currentOrder.getLastAddress() != null && currentOrder.getLastAddress().withCoordinates()) {
            // When both the first and last order addresses have coordinates, the map starts at the
            // point CityGeometry.midpoint returns for them.
            Location centerLocation = CityGeometry.midpoint(
                    currentOrder.getFirstAddress().getLatitude(),
                    currentOrder.getFirstAddress().getLongitude(),
                    currentOrder.getLastAddress().getLatitude(),
                    currentOrder.getLastAddress().getLongitude()
            );

            position = new MapGeoPosition(centerLocation.getLatitude(), centerLocation.getLongitude());
        } else if (currentOrder != null && currentOrder.getFirstAddress() != null && currentOrder.getFirstAddress().withCoordinates()) {
            // Only the first address is located, so the map starts on it.
            position = new MapGeoPosition(currentOrder.getFirstAddress());
        } else if (departureCache != null && departureCache.withCoordinates()) {
            // With no usable order, the departure saved in the JaldaTo state is used if it has
            // coordinates.
            position = new MapGeoPosition(departureCache);
        } else {
            // Then the selected city's centre is tried, and if that is null, the last map position
            // from MapSettings, which can itself be null.
            position = getCityCenterPosition();

            if (position == null) {
                position = getLastKnownPosition();
            }
        }

        return position;
    }

    @Nullable
    public final MapGeoPosition getCityCenterPosition() {
        // Returns null when no city is selected, the city has no circle, or the circle reports no
        // centre.
        CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();

        if (cityInfo != null) {
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();

            if (cityCircle != null && cityCircle.centerExists()) {
                return new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
            }
        }

        return null;
    }

    @NonNull
    public MapDisplayMode getMarkersType() {
        JaldaToOrder2 order = JaldaToRepository.getInstance().getCurrentOrder();

        // With no order yet and bundles allowed, the departure is shown together with the
        // available crews.
        if (order == null && JaldaToRepository.getInstance().isBundleAllowed()) {
            return MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }

        if (order != null) {
            JaldaToStatus status = order.getState();

            if (status != null) {
                // NEW, WAITING_CONFIRM and DRIVER_REFUSED get the ripple mode. Any other status, a
                // null status, and no order without bundle permission all fall to CREW_ASSIGNED.
                switch (status) {
                    case NEW:
                    case WAITING_CONFIRM:
                    case DRIVER_REFUSED:
                        return MapDisplayMode.SPECIAL_TRANSPORT_RIPPLE_ANIMATION;
                }

                return MapDisplayMode.SPECIAL_TRANSPORT_CREW_ASSIGNED;
            }
        }

        return MapDisplayMode.SPECIAL_TRANSPORT_CREW_ASSIGNED;
    }

    public final MapGeoPosition getLastKnownPosition() {
        MapSettings map = MapSettings.getInstance();

        final double latitude = map.getLatitude();
        final double longitude = map.getLongitude();

        // A zero latitude or longitude counts as no stored position, so a point exactly on the
        // equator or prime meridian also returns null.
        if (latitude != 0 && longitude != 0) {
            return new MapGeoPosition(latitude, longitude);
        } else {
            return null;
        }
    }
}
