package com.zenrenix.obsavan.view.view.map.maps;

import app.order.OrderFacade;

import app.map.descriptor.AddressFilter;
import app.map.descriptor.MapAreaDescriptor;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapPolylineDescriptor;

import app.routes.RoutesState;

import app.geocoding.GeocodingManager;

import app.ui.base.BaseCustomView;

import app.sharing.DralaRixOrderManager;

import app.orders2.SharingSession;

import app.location.LocationStore;

import app.vtm.selection.VtmCityManager;

import app.map2.MapSettings;

import app.drararex.DraraRexManager;

import app.newaddresses.NewAddressManager;

import crew.gps.RoadEventsRepository;

import crews.CrewListManager;

import company.cache.TaxiCompanyRepository;

import jaldato.JaldaToRepository;

import logging.ErrorLogger;

import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;

import geo.markers.GeoQuad;

import dn.v_2;

import android.animation.TimeInterpolator;
import android.location.Location;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAddressMap extends BaseCustomView {
    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Callback для событий карты
     */
    public interface OrderMapListener {
        void onMapLoaded();

        void onCameraIdle();

        void onItemSelected(MapMarkerDescriptor markerOverlay);

        void onCityChanged(CityInfo city);

        void onGeocodingStarted();

        void onAddressChosen(GeoQuad addressBounds, AddressBeforeCreating address);

        void onPositionSelected(MapGeoPosition position);

        boolean isBackHandled();

        void onAddressSet();

        void onMapLoaded2();

        void onCameraIdle2();
    }

    /**
     * Режимы отображения карты
     */
    public enum MapMode {
        CREATE_ORDER,

        FAVORITE_ADDRESS,

        UPDATE_ORDER,

        NEW_ADDRESS,

        DISPATCHER_CHAT
    }

    public OrderMapListener listener;

    public boolean cameraMoving;
    public boolean isDirty;    // карта ждет обновления данных
    /**
     * When false, fitMapToPositions returns immediately.
     */
    public boolean isAutoCenterEnabled = true;
    /**
     * When true, showLocationMarkersIfNeeded leaves the camera alone.
     */
    public boolean addressSelected;
    public boolean cameraFixed;
    /**
     * When true, showOrderRoute and fitMapToPositions neither move the camera nor set the center
     * marker.
     */
    public boolean cameraFrozen = false;
    public boolean isPositionPending;
    public boolean autoCenter2 = true;
    public boolean isMapReady;

    public float zoomLevel2;

    public MapMode mode;

    public MapDisplayMode screenType;
    /**
     * Last computed bounds center. It is overwritten, possibly with null, by showOrderRoute and
     * fitMapToPositions.
     */
    public LatLng centerLatLng;
    public AddressFilter addressOverlay;

    public final void showOrderRoute() {
        final JaldaToRepository repo = JaldaToRepository.getInstance();
        final JaldaToOrder lastOrder = repo.getLastOrder();
        // Without a last order or its track there is nothing to show.
        if (lastOrder == null || lastOrder.getTrack() == null) {
            return;
        }

        final BundlesHistoryItem bundle = repo.getBundleHistoryItem();

        MapGeoPosition[] positions = lastOrder.getTrack();
        this.centerLatLng = GeoUtils.getBoundsCenter(positions);

        // With no center from the track alone, the bundle address becomes the center. positions
        // stays the bare track, so the address is not one of the shown points.
        if (this.centerLatLng == null) {
            if (bundle != null) {
                final AddressAfterCreating address = bundle.getAddress();
                if (address != null && address.withCoordinates()) {
                    this.centerLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                }
            }

        } else {
            if (bundle != null) {
                final AddressAfterCreating address = bundle.getAddress();
                if (address != null && address.withCoordinates()) {
                    final MapGeoPosition position = new MapGeoPosition(address.getLatitude(), address.getLongitude());

                    // The bundle address is appended after the track. For example, a 3-point track
                    // becomes 4 points with the address at index 3. The returned center and the
                    // positions shown both include it.
                    MapGeoPosition[] points = new MapGeoPosition[positions.length + 1];
                    if (positions.length > 0) {
                        System.arraycopy(positions, 0, points, 0, positions.length);
                    }
                    points[points.length - 1] = position;

                    this.centerLatLng = GeoUtils.getBoundsCenter(points);
                    positions = points;
                }
            }
        }

        if (this.centerLatLng != null) {
            // cameraFrozen suppresses both the center marker and the camera move. centerLatLng is
            // still updated.
            if (!this.cameraFrozen) {
                final MapGeoPosition center = new MapGeoPosition(this.centerLatLng.latitude, this.centerLatLng.longitude);
                setCenterMarker(center);

                // If the points do not differ, the camera centers on a single spot instead: the
                // bundle address when it has coordinates, otherwise the computed center.
                if (hasDifferentPositions(positions)) {
                    showPositions(center, positions);

                } else {
                    if (bundle != null) {
                        final AddressAfterCreating address = bundle.getAddress();
                        if (address != null && address.withCoordinates()) {
                            final MapGeoPosition position = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                            centerOnPosition(position, true);

                        } else {
                            centerOnPosition(center, true);
                        }
                    } else {
                        centerOnPosition(center, true);
                    }
                }
            }
        }
    }

    public final AddressBeforeCreating applyNearestEntrance(GeocodingManager geocodingManager, GeoPosition geoPosition, AddressBeforeCreating creatingAddress) {
        // The nearest entrance replaces the address only when the geocoder supports entrance
        // points and one is found. The pending flag is set on every call, so it always reflects
        // the latest result.
        if (geocodingManager.isEntrancePointSupported()) {
            final AddressBeforeCreating entranceAddress = findNearestEntrance(creatingAddress, geoPosition);
            if (entranceAddress != null) {
                OrderFacade.getInstance().setPendingFlag(true);
                return entranceAddress;
            }
        }

        OrderFacade.getInstance().setPendingFlag(false);
        return creatingAddress;
    }

    public abstract void setAddressLoading(boolean addressLoading);

    public final void fitMapToPositions() {
        // Auto-centering is skipped when disabled, when autocomplete is off, or when local search
        // is on.
        if (!this.isAutoCenterEnabled) {
            return;
        }

        final GeocodingManager geocodingManager = GeocodingManager.getInstance();
        if (!geocodingManager.isAutoCompleteEnabled()) {
            return;
        }

        if (geocodingManager.isLocalSearchEnabled()) {
            return;
        }

        final List<MapGeoPosition> positions = new ArrayList<>();

        // Текущее положение устройства
        final Location location = LocationStore.getInstance().getLocation();
        // A fix with latitude or longitude exactly 0 counts as no location and is left out.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            MapGeoPosition position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
            positions.add(position);
        }

        final Stop startStop = RoutesState.getInstance().getStartStop();
        if (startStop != null && startStop.withCoordinates()) {
            MapGeoPosition position = new MapGeoPosition(startStop.getLatitude(), startStop.getLongitude());
            positions.add(position);
        }

        final Stop endStop = RoutesState.getInstance().getEndStop();
        if (endStop != null && endStop.withCoordinates()) {
            MapGeoPosition position = new MapGeoPosition(endStop.getLatitude(), endStop.getLongitude());
            positions.add(position);
        }

        final List<AddressWithIndex> addresses = getAddresses();

        if (!addresses.isEmpty()) {
            for (AddressWithIndex addressWithIndex: addresses) {
                AddressBeforeCreating address = addressWithIndex.address;
                if (address != null && address.withCoordinates()) {
                    final MapGeoPosition position = new MapGeoPosition(addressWithIndex.address.getLatitude(), addressWithIndex.address.getLongitude());
                    positions.add(position);
                }
            }
        }

        final List<CrewInfo> listedCrews = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        if (!ArrayUtils.isNullOrEmpty(listedCrews)) {
            for (CrewInfo crew : listedCrews) {
                // Unlike the other sources, a crew is kept only when both coordinates are strictly
                // greater than zero.
                if (crew != null && crew.getLatitude() > 0 && crew.getLongitude() > 0) {
                    final MapGeoPosition position = new MapGeoPosition(crew.getLatitude(), crew.getLongitude());
                    positions.add(position);
                }
            }
        }

        final List<RouteTransportSuggest> pendingStops = RoutesState.getInstance().getPendingStops();
        if (!ArrayUtils.isNullOrEmpty(pendingStops)) {
            Route route = null;
            // The first forward suggestion that has a route is preferred. Otherwise the first
            // element's route is used, whatever its direction.
            for (RouteTransportSuggest suggest : pendingStops) {
                if (suggest != null && suggest.getRoute() != null && suggest.isForward()) {
                    route = suggest.getRoute();
                    break;
                }
            }

            if (route == null) {
                if (pendingStops.get(0) != null && pendingStops.get(0).getRoute() != null) {
                    route = pendingStops.get(0).getRoute();
                }
            }

            if (route != null) {
                final MapGeoPosition[] coordinates = route.getCoordinates();
                final MapGeoPosition[] geoPositions = filterValidPositions(coordinates);
                if (!ArrayUtils.isNullOrEmpty(geoPositions)) {
                    for (MapGeoPosition point : geoPositions) {
                        if (point != null && point.withCoordinates()) {
                            final MapGeoPosition position = new MapGeoPosition(point.getLatitude(), point.getLongitude());
                            positions.add(position);
                        }
                    }
                }
            }
        }

        final MapGeoPosition[] geoPositions = new MapGeoPosition[positions.size()];
        positions.toArray(geoPositions);

        // One collected point is centered on directly. With two or more, or none, the bounds
        // center of the valid points is used, and the camera moves only if a center comes back and
        // the camera is not frozen.
        if (geoPositions.length == 1) {
            centerOnPosition(geoPositions[0], true);

        } else {
            final MapGeoPosition[] filteredPositions = filterValidPositions(geoPositions);
            this.centerLatLng = GeoUtils.getBoundsCenter(filteredPositions);

            if (this.centerLatLng != null) {
                if (!this.cameraFrozen) {
                    final MapGeoPosition center = new MapGeoPosition(this.centerLatLng.latitude, this.centerLatLng.longitude);
                    setCenterMarker(center);
                    showPositions(center, filteredPositions);
                }
            }
        }
    }

    public final AddressBeforeCreating updateCreatingAddress(GeoPosition geoPosition, AddressBeforeCreating address) {
        // getObtainedFrom() must be non-null because equals is called on it. Coordinates are
        // overwritten only for "map" addresses while no notification is pending.
        if (address.getObtainedFrom().equals("map") && !OrderFacade.getInstance().isNotificationPending()) {
            address.setLatitude(geoPosition.getLatitude());
            address.setLongitude(geoPosition.getLongitude());
        }

        // In UPDATE_ORDER mode both geocode-from-position flags are left as they are. The listener
        // is notified in every mode.
        if (this.mode != MapMode.UPDATE_ORDER) {
            setCanGeocodeFromCurrentPosition(false);
            setCanGeocodeFromMapPosition(false);
        }

        if (this.listener != null) {
            this.listener.onAddressSet();
        }

        return address;
    }

    public final void loadMapMarkers() {
        // The address overlay is reset on every marker reload.
        this.addressOverlay = null;

        final OrderFacade orderFacade = OrderFacade.getInstance();
        final VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        final MapSettings mapSettings = MapSettings.getInstance();
        final CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        final JaldaToRepository repo = JaldaToRepository.getInstance();
        final List<CrewInfo> listedCrews;
        // && binds tighter than ||, so crews are listed when multi-stop is off, or when a bundle
        // can be created and special transport is available. Even then, a missing,
        // vehicle-sharing, partner or delivery crew type leaves the list null.
        if (!repo.isMultiStopEnabled() || repo.canCreateBundle() && repo.isJaldaToAvailable()) {
            if (selectedCrewType == null || selectedCrewType.isDralaRix() || selectedCrewType.isPartnerType() || selectedCrewType.isDeliveryType()) {
                listedCrews = null;

            } else {
                listedCrews = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
            }

        } else {
            listedCrews = null;
        }

        final List<AddressWithIndex> addresses = getAddresses();
        // Animation happens only right after a crew type was selected. The flag is reset at the
        // end, so the next reload does not animate.
        final boolean animate = DraraRexManager.getInstance().isCrewTypeSelected();
        final UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        final CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();

        final boolean isOnline = orderFacade.isOnlinePayment();

        final Location location;
        // The device location marker is considered only when the listener reports that back is
        // handled.
        if (this.listener != null && this.listener.isBackHandled()) {
            location = LocationStore.getInstance().getLocation();

        } else {
            location = null;
        }

        final List<MapMarkerDescriptor> overlays;

        if (DraraRexManager.getInstance().isBusesGroup()) {
            overlays = MarkerFactory.createCrewMarkersWithKeyPoints(listedCrews, getContext());

        } else {
            // The selected crew is passed to the marker factory only for online payment.
            final CrewInfo selected = isOnline ?  selectedCrew : null;
            final TaxiCompanyRepository companyRepo = TaxiCompanyRepository.getInstance();
            final MapGeoPosition autoPosition = orderFacade.getDepartureAddress();
            final CityInfo city = vtmCityManager.getSelectedCity();
            final MapGeoPosition position = mapSettings.getCenterPosition();
            // The zoom limit is scaled by 1000. For example, a limit of 5 is passed as 5000.
            final int limit = mapSettings.getZoomLimit() * 1000;
            final boolean checkAddress = companyRepo.checkAddressAllowed(autoPosition, city, position, limit);
            overlays = MarkerFactory.createCrewAndAddressMarkers(listedCrews, addresses, selected, checkAddress, getContext());
        }

        // Добавляем текущее местоположение
        if (location != null) {
            // The location marker is added only when there are no order addresses and the order is
            // refreshable.
            if (addresses.isEmpty() && orderFacade.isOrderRefreshable()) {
                final MapMarkerDescriptor marker = createLocationOverlay(location);
                if (marker != null) {
                    overlays.add(marker);
                }
            }
        }

        if (selectedCrewType != null && !selectedCrewType.isDeliveryType()) {
            overlays.add(MarkerFactory.createPolylineMarker(orderFacade.getOrderComment(), null, -104));
        }

        if (RoadEventsRepository.getInstance().hasDatabase()) {
            final List roadEvents = RoadEventsRepository.getInstance().getEvents();
            if (!roadEvents.isEmpty()) {
                final List<MapMarkerDescriptor> markers = MarkerFactory.createRoadEventMarkers(roadEvents, getContext());
                if (!markers.isEmpty()) {
                    overlays.addAll(markers);
                }
            }
        }

        if (GeocodingManager.getInstance().isEntrancePointSupported()) {
            // Entrance points appear only outside route mode and the bus group, for an order
            // without a track, at zoom 16 or closer.
            if (!RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup() && uncreatedOrder.getTrack() == null) {
                final float zoom = getCurrentMapZoom();
                if (zoom >= 16.0f) {
                    final List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
                    if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                        final ArrayList<MapMarkerDescriptor> markers = MarkerFactory.createEntrancePointMarkers(getContext(), entrancePoints);
                        if (!ArrayUtils.isNullOrEmpty(markers)) {
                            overlays.addAll(markers);
                        }
                    }
                }
            }
        }

        if (NewAddressManager.getInstance().isGeocodingAvailable()) {
            if (!RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup() && uncreatedOrder.getTrack() == null && GeocodingManager.getInstance().isAddressIncomplete()) {
                final float zoom = getCurrentMapZoom();
                if (zoom >= 16.0f) {
                    final List addressesList = orderFacade.getUncreatedClientAddresses();
                    if (!ArrayUtils.isNullOrEmpty(addressesList)) {
                        final ArrayList<MapMarkerDescriptor> markers = MarkerFactory.createAddressMarkers(getContext(), addressesList);
                        if (!ArrayUtils.isNullOrEmpty(markers)) {
                            overlays.addAll(markers);
                        }
                    }
                }
            }
        }

        cancelAnimations();

        setMarkers(overlays, animate);
        setAddressLoading(false);

        // The reset comes after setMarkers so that this call still animated.
        if (animate) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    public final void showLocationMarkersIfNeeded() {
        // Once an address is selected, the camera is left where it is.
        if (!addressSelected) {
            final SharingSession sharingFilter = DralaRixOrderManager.getInstance().getFilter();
            if (sharingFilter != null && sharingFilter.getCar() != null && sharingFilter.getCar().withCoordinates()) {
                final MapGeoPosition position = new MapGeoPosition(sharingFilter.getCar());
                centerOnPosition(position, true);
                return;
            }

            // Координаты устройства
            final Location location = LocationStore.getInstance().getLocation();
            // Order of preference: shared car, device location, city circle center, then the
            // settings center. With no selected city, the settings center is never used and the
            // camera does not move.
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                MapGeoPosition position = new MapGeoPosition(location);
                centerOnPosition(position, true);
                return;
            }

            MapGeoPosition position = MapSettings.getInstance().getCenterPosition();
            final CityInfo city = VtmCityManager.getInstance().getSelectedCity();
            if (city != null) {
                final CityInfo.CityCircle cityCircle = city.getCityCircle();
                if (cityCircle != null && cityCircle.centerExists()) {
                    position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                }

                centerOnPosition(position, true);
            }
        }
    }

    public final void loadRouteMarkers() {
        final List<List<MapGeoPosition>> geoPositions = NewAddressManager.getInstance().getAddresses();
        // With no areas, the markers are replaced by an empty list.
        if (ArrayUtils.isNullOrEmpty(geoPositions)) {
            setMarkers(new ArrayList<>(), true);
            return;
        }

        final List<MapAreaDescriptor> routes = new ArrayList<>();
        for (List<MapGeoPosition> positions : geoPositions) {
            if (!ArrayUtils.isNullOrEmpty(positions)) {
                List<MapGeoPosition> newPositions = new ArrayList<>(positions);
                // Each polygon is closed by repeating its first point, e.g. [A, B, C] becomes [A,
                // B, C, A]. A new list is built so the manager's list is not altered.
                newPositions.add(newPositions.get(0));

                final MapAreaDescriptor route = MarkerFactory.createRoutePolyline(getContext(), newPositions);
                // An area whose descriptor has no coordinates is dropped.
                if (!ArrayUtils.isNullOrEmpty(route.getCoordinates())) {
                    routes.add(route);
                }
            }
        }

        final List<MapMarkerDescriptor> overlays = new ArrayList<>();
        if (!ArrayUtils.isNullOrEmpty(routes)) {
            final MapPolylineDescriptor polylineDescriptor = new MapPolylineDescriptor(routes);
            overlays.add(polylineDescriptor);
        }

        // New addresses and filtered suggestions follow the same zoom 16 and mode rules as the
        // other address markers.
        if (NewAddressManager.getInstance().isGeocodingAvailable() && !RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup() && getCurrentMapZoom() >= 16.0f) {
            final NewAddressContainer container = NewAddressManager.getInstance().getContainer();
            if (container != null) {
                final List<NewAddress> newAddresses = container.getAddresses();
                if (!ArrayUtils.isNullOrEmpty(newAddresses)) {
                    final ArrayList<MapMarkerDescriptor> newAddressOverlays = MarkerFactory.createNewAddressMarkers(getContext(), newAddresses);
                    if (!ArrayUtils.isNullOrEmpty(newAddressOverlays)) {
                        overlays.addAll(newAddressOverlays);
                    }
                }
            }

            final List addresses = NewAddressManager.getInstance().getFilteredSuggestions();
            if (!ArrayUtils.isNullOrEmpty(addresses)) {
                final ArrayList<MapMarkerDescriptor> suggestOverlays = MarkerFactory.createAddressMarkers(getContext(), addresses);
                if (!ArrayUtils.isNullOrEmpty(suggestOverlays)) {
                    overlays.addAll(suggestOverlays);
                }
            }
        }

        setMarkers(overlays, true);
    }

    public final void centerOnOrderTarget() {
        final JaldaToOrder repoOrder = JaldaToRepository.getInstance().getOrder();
        if (repoOrder != null) {
            final CrewInfo crew = repoOrder.getCrewInfo();
            final AddressAfterCreating workAddress = getWorkAddress();

            // A crew position is preferred over the work address. With neither having coordinates,
            // the camera stays put.
            if (crew != null && crew.withCoordinates()) {
                centerOnPosition(new MapGeoPosition(crew), true);

            } else if (workAddress != null && workAddress.withCoordinates()) {
                centerOnPosition(new MapGeoPosition(workAddress), true);
            }

        } else {
            final OrderBundle bundle = JaldaToRepository.getInstance().getOrderBundle();
            if (bundle != null) {
                final List<AddressAfterCreating> addresses = bundle.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    // Without a special-transport order, the first bundle address is used without
                    // a coordinate check.
                    AddressAfterCreating address = addresses.get(0);
                    centerOnPosition(new MapGeoPosition(address), true);
                }
            }
        }
    }

    public final v_2 geocodePosition(GeocodingManager geocodingManager, MapGeoPosition position) {
        // This local shadows the class name GeoPosition. Inside the lambdas below, the name refers
        // to this instance.
        final GeoPosition GeoPosition = new GeoPosition(position);

        // Each step receives the previous step's result: distance filtering, suggested-address
        // building, geocoding, updating the creating address, then finishing. createErrorHandler
        // handles a failure at any point.
        return geocodingManager.searchPointsAsync(GeoPosition, false, false, true)
                .s(results -> filterAddressesStep(this, position, (ArrayList<SuggestedAddress>) results))

                .E(co.a_2.b())
                .v(fn.a_2.a())

                .s(annotatedAddresses -> buildSuggestedAddressesStep(position, GeoPosition, (List<SuggestedAddress>) annotatedAddresses))
                .s(creatingAddress -> geocodeAddressStep(this, geocodingManager, GeoPosition, (AddressBeforeCreating) creatingAddress))
                .s(creatingAddress -> updateCreatingAddressStep(this, GeoPosition, (AddressBeforeCreating) creatingAddress))
                .s(creatingAddress -> finishGeocodingStep((AddressBeforeCreating) creatingAddress))
                .y(createErrorHandler(position));
    }

    /**
     * Новые адреса
     */

    public final void loadNewAddressMarkers() {
        final NewAddressContainer container = NewAddressManager.getInstance().getContainer();
        if (container != null) {
            final List<NewAddress> addresses = container.getAddresses();
            if (!ArrayUtils.isNullOrEmpty(addresses)) {
                final List<NewAddress> filteredAddresses = NewAddressManager.getInstance().filterByState(addresses);
                if (!ArrayUtils.isNullOrEmpty(filteredAddresses)) {
                    final ArrayList<MapMarkerDescriptor> overlays = MarkerFactory.createNewAddressMarkers(getContext(), filteredAddresses);
                    if (!ArrayUtils.isNullOrEmpty(overlays)) {
                        // Both paths set the loading flag to true. loadMapMarkers sets it back to
                        // false.
                        setAddressLoading(true);
                        setMarkers(overlays, true);
                        return;
                    }
                }
            }
        }

        // With no container, no addresses, or nothing left after state filtering, the markers are
        // cleared.
        setAddressLoading(true);
        setMarkers(new ArrayList<>(), true);
    }

    public final List<SuggestedAddress> filterAddressesByDistance(List<SuggestedAddress> addresses, MapGeoPosition position) {
        // The filter applies only when both a position with coordinates and a non-empty list are
        // given.
        if (position != null && position.withCoordinates() && addresses != null && !addresses.isEmpty()) {
            final double allowedPrecision = GeocodingManager.getInstance().getPrimaryLatitude();
            final List<SuggestedAddress> filteredAddresses = new ArrayList<>();

            for (SuggestedAddress address: addresses) {
                if (address != null) {
                    if (address.withCoordinates()) {
                        // The haversine result is scaled by 1000 before it is compared with
                        // getPrimaryLatitude(). For example, 0.25 becomes 250, which is kept when
                        // the threshold is at least 250.
                        final double distance = GeoUtils.haversineDistance(position.getLatitude(), position.getLongitude(),
                                address.getLatitude(), address.getLongitude()) * 1000;
                        if (distance <= allowedPrecision) {
                            filteredAddresses.add(address);
                        }

                    } else {
                        // Addresses without coordinates are kept as is. Null entries are dropped.
                        filteredAddresses.add(address);
                    }
                }
            }

            return filteredAddresses;
        }

        // Without a usable position, or with a null or empty list, the input is returned
        // unchanged, possibly null.
        return addresses;
    }

    public final void clearPendingPosition() {
        this.isPositionPending = false;
    }

    public final void loadSavedAddressMarkers() {
        final List<MapMarkerDescriptor> overlays = new ArrayList<>();

        // Saved addresses are shown only with new-address geocoding available, outside route mode
        // and the bus group, at zoom 16 or closer. Otherwise the markers are cleared.
        if (NewAddressManager.getInstance().isGeocodingAvailable() && !RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup() && getCurrentMapZoom() >= 16.0f) {
            final List savedAddresses = SavedAddressesProvider.getInstance().getAddresses();
            if (!ArrayUtils.isNullOrEmpty(savedAddresses)) {
                final ArrayList<MapMarkerDescriptor> savedOverlays = MarkerFactory.createAddressMarkers(getContext(), savedAddresses);
                if (!ArrayUtils.isNullOrEmpty(savedOverlays)) {
                    overlays.addAll(savedOverlays);
                }
            }
        }

        setMarkers(overlays, true);
    }

    @Override
    public void refreshIfDirty() {
        // Runs only while attached and laid out and marked dirty. isDirty is not cleared here.
        if (!isAttachedAndLaidOut() || !this.isDirty) {
            return;
        }

        if (this.screenType != null) {
            ErrorLogger.getInstance().log("MapViewBase", this.screenType.toString());
        }

        applyMarkersDisplayingType();
        initiateScreen();
    }

    /**
     * Never returns null. A null input, or no entries with coordinates, gives an empty array.
     */
    public final MapGeoPosition[] filterValidPositions(MapGeoPosition[] geoPositions) {
        if (geoPositions != null) {
            final List<MapGeoPosition> positions = new ArrayList<>();

            for (MapGeoPosition position : geoPositions) {
                if (position != null && position.withCoordinates()) {
                    positions.add(position);
                }
            }

            if (!positions.isEmpty()) {
                MapGeoPosition[] array = new MapGeoPosition[positions.size()];
                positions.toArray(array);
                return array;
            }
        }

        return new MapGeoPosition[0];
    }

    public final void moveCameraTo(MapGeoPosition position) {
        // Always animates, the same as animateCameraTo.
        centerOnPosition(position, true);
    }

    public final void reloadMarkers() {
        // Geocoding is cancelled and map objects are cleared before the new overlays are built.
        cancelGeocode();
        showLocationMarkers();
        clearMapObjects();

        final List<MapMarkerDescriptor> overlays = new ArrayList<>();

        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (GeocodingManager.getInstance().isEntrancePointSupported()) {
            // Unlike loadMapMarkers, entrance points here are shown even when the order has a
            // track.
            if (!RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup()) {
                final float zoom = getCurrentMapZoom();
                if (zoom >= 16.0f) {
                    final List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
                    if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                        final ArrayList<MapMarkerDescriptor> markers = MarkerFactory.createEntrancePointMarkers(getContext(), entrancePoints);
                        if (!ArrayUtils.isNullOrEmpty(markers)) {
                            overlays.addAll(markers);
                        }
                    }
                }
            }
        }

        if (NewAddressManager.getInstance().isGeocodingAvailable()) {
            if (!RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup() && getCurrentMapZoom() >= 16.0f) {
                final List addresses = OrderFacade.getInstance().getClientAddresses2();
                if (!ArrayUtils.isNullOrEmpty(addresses)) {
                    final ArrayList<MapMarkerDescriptor> markers = MarkerFactory.createAddressMarkers(getContext(), addresses);
                    if (!ArrayUtils.isNullOrEmpty(markers)) {
                        overlays.addAll(markers);
                    }
                }
            }
        }

        // When nothing qualifies, setMarkers is not called.
        if (!overlays.isEmpty()) {
            setMarkers(overlays, false);
        }
    }

    public void updateScreenState() {
        if (this.listener != null) {
            MapDisplayMode displayMode = MapDisplayMode.MAIN_SCREEN_CREWS;
        }
    }

    public final void animateCameraTo(MapGeoPosition position) {
        centerOnPosition(position, true);
    }
}
