package com.zenrenix.obsavan.view.view.map.maps;

import app.order.OrderFacade;

import crew.gps.RoadEventsRepository;
import android.location.Location;
import android.widget.ImageView;

import app.routes.RoutesState;

import settings.GeoSettings;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressSortHelper;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.RoutePoint;
import com.zenrenix.obsavan.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.routes_provider.models.Trip;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.ui.base.BaseCustomView;

import dn.f_2;

import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;

import jaldato.JaldaToRepository;

import app.map.descriptor.AddressFilter;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.PointFocus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.sharing.DralaRixOrderManager;

import app.orders2.OrderInfo;
import app.orders2.SharingSession;

import crews.CrewListManager;

import app.drararex.DraraRexManager;

import app.location.LocationStore;

import logging.ErrorLogger;

import app.map2.MapSettings;

/**
 * Base map view that turns order, crew, route and sharing state held in singleton repositories
 * into marker lists for showMarkers. Subclasses supply camera movement, showPositions and
 * clearOverlays.
 */
public abstract class AbstractAddressMap extends BaseCustomView {
    public AddressFilter addressOverlay;
    public boolean cameraAnimating;
    public boolean canGeocodeFromCurrentPosition;
    public boolean canGeocodeFromMapPosition;
    public boolean cameraFixed;
    public LatLng centerLatLng;
    public boolean cameraMoving;
    public boolean delayedUpdatePending;
    public float zoomLevel;
    public gn.b_2 combinedRouteMarkers;
    public PointFocus addressKind;
    public MapDisplayMode screenType;
    public boolean autoCenter = true;
    public boolean isInitialized = true;
    public boolean cameraFrozen = false;
    public boolean isActive = true;
    public boolean isDirty = true;

    /**
     * Builds markers for the current special transport order. A crew marker comes from the order's
     * crew first and falls back to the repository crew; only one is ever added.
     */
    public final void showOrderOverlays() {
        MapGeoPosition mapPosition = null;
        this.addressOverlay = null;
        List markers = new ArrayList<>();
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        JaldaToOrder2 currentOrder = jaldaToRepository.getCurrentOrder();
        CrewInfo crewInfo = jaldaToRepository.getCrewInfo();
        JaldaToParams jaldaToState = jaldaToRepository.getJaldaToState();
        CrewInfo orderCrewInfo;
        if (currentOrder != null) {
            orderCrewInfo = currentOrder.getCrewInfo();
        } else {
            orderCrewInfo = null;
        }
        AddressAfterCreating firstAddress;
        // Once the state is CLIENT_INSIDE, the pickup address is no longer shown. The departure
        // address from the transport params may then be used instead.
        if (currentOrder != null && currentOrder.getState() != JaldaToStatus.CLIENT_INSIDE) {
            firstAddress = currentOrder.getFirstAddress();
        } else {
            firstAddress = null;
        }
        // When a crew reload is pending, both crew infos are dropped so that no crew marker is
        // drawn from stale data.
        if (jaldaToRepository.shouldRetryLoadCrew()) {
            crewInfo = null;
            orderCrewInfo = null;
        }
        if (orderCrewInfo != null && orderCrewInfo.withCoordinates()) {
            markers.add(MarkerFactory.createCrewMarker(orderCrewInfo, false, getContext()));
        } else if (crewInfo != null && crewInfo.withCoordinates()) {
            markers.add(MarkerFactory.createCrewMarker(crewInfo, false, getContext()));
        }
        if (firstAddress != null) {
            if (!firstAddress.withCoordinates()) {
                // A new AddressAfterCreating built from the order's address is what gets its
                // coordinates requested and is what the marker uses.
                firstAddress = new AddressAfterCreating(firstAddress);
                requestAddressCoordinates(firstAddress);
            }
            markers.add(new MapMarkerDescriptor(firstAddress, true, getContext()));
        } else if (jaldaToState != null && jaldaToState.getDepartureAddress() != null) {
            AddressBeforeCreating departureAddress = jaldaToState.getDepartureAddress();
            markers.add(new MapMarkerDescriptor(departureAddress, true, getContext()));
        }
        if (RoadEventsRepository.getInstance().hasDatabase()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List roadEventMarkers = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (currentOrder != null) {
            MapGeoPosition[] positionsWithCoordinates = currentOrder.getPositionsWithCoordinates();
            // A polyline needs at least two points, so a single position is skipped.
            if (positionsWithCoordinates != null && positionsWithCoordinates.length > 1) {
                markers.add(MarkerFactory.createPolylineMarker(positionsWithCoordinates, null, -107));
            }
        }
        if (currentOrder != null) {
            mapPosition = currentOrder.getMapPosition();
        }
        if (mapPosition != null && mapPosition.withCoordinates()) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
            addressBeforeCreating.setLatitude(mapPosition.getLatitude());
            addressBeforeCreating.setLongitude(mapPosition.getLongitude());
            // Built with index 2 in AddressWithIndex.
            MapMarkerDescriptor addressMarker = MarkerFactory.createAddressMarker(new AddressWithIndex(addressBeforeCreating, 2), getContext());
            if (addressMarker != null) {
                markers.add(addressMarker);
            }
        }
        // With no markers, the camera and the current markers stay as they are and isActive keeps
        // its value. Geocoding is still cancelled and map objects still cleared.
        if (!markers.isEmpty()) {
            cancelAnimations();
            showMarkers(markers, false);
            this.isActive = false;
        }
        cancelGeocode();
        clearMapObjects();
    }

    public abstract void showPositions(MapGeoPosition mapGeoPosition, MapGeoPosition[] mapGeoPositionArr);

    public MapMarkerDescriptor createLocationOverlay(Location location) {
        return new MapMarkerDescriptor(getContext(), location);
    }

    public final void applyPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        showPositions(position, positions);
    }

    /**
     * The pickup address is used only when neither crew info has coordinates. Its own coordinates
     * are not checked here.
     */
    public final void showCrewOverlays() {
        CrewInfo orderCrewInfo = null;
        this.addressOverlay = null;
        List markers = new ArrayList<>();
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        JaldaToOrder2 currentOrder = jaldaToRepository.getCurrentOrder();
        CrewInfo crewInfo = jaldaToRepository.getCrewInfo();
        if (currentOrder != null) {
            orderCrewInfo = currentOrder.getCrewInfo();
        }
        if (orderCrewInfo != null && orderCrewInfo.withCoordinates()) {
            markers.add(MarkerFactory.createCrewMarker(orderCrewInfo, false, getContext()));
        } else if (crewInfo != null && crewInfo.withCoordinates()) {
            markers.add(MarkerFactory.createCrewMarker(crewInfo, false, getContext()));
        } else if (currentOrder != null && currentOrder.getFirstAddress() != null) {
            AddressAfterCreating firstAddress = currentOrder.getFirstAddress();
            markers.add(new MapMarkerDescriptor(firstAddress, true, getContext()));
        }
        if (RoadEventsRepository.getInstance().hasDatabase()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List roadEventMarkers = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            cancelAnimations();
            showMarkers(markers, false);
            this.isActive = false;
        }
        cancelGeocode();
        clearMapObjects();
    }

    public abstract void animateCameraTo(MapGeoPosition mapGeoPosition, boolean z);

    /**
     * Reads only the first view of the descriptor, which must be an ImageView. A missing view, an
     * empty list or a non-Integer tag gives null.
     */
    public Integer getOverlayTag(MapMarkerDescriptor mapMarkerDescriptor) {
        List views;
        Object tag;
        if (mapMarkerDescriptor != null && (views = mapMarkerDescriptor.getViews()) != null && views.size() > 0) {
            tag = ((ImageView) views.get(0)).getTag();
        } else {
            tag = null;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    public final void displayPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        showPositions(position, positions);
    }

    /**
     * Unlike the other show methods, this one clears the map and calls showMarkers even when there
     * is no location and the list is empty.
     */
    public final void showLocationOverlay() {
        Location location = LocationStore.getInstance().getLocation();
        List markers = new ArrayList<>();
        if (location != null) {
            MapMarkerDescriptor locationOverlay = createLocationOverlay(location);
            if (locationOverlay != null) {
                markers.add(locationOverlay);
            }
        }
        cancelAnimations();
        cancelGeocode();
        clearMapObjects();
        showMarkers(markers, true);
    }

    public void applyPreliminaryRoute() {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return;
        }
        MapGeoPosition[] routeByCrewGroup = preliminaryInfo.getRouteByCrewGroup(DraraRexManager.getInstance().getCurrentCrewType());
        // While cameraFrozen is set, the route is not shown and centerLatLng is left unchanged. If
        // no bounds center is found, showPositions receives a null center.
        if (routeByCrewGroup != null && routeByCrewGroup.length > 0 && !this.cameraFrozen) {
            LatLng boundsCenter = GeoUtils.getBoundsCenter(routeByCrewGroup);
            this.centerLatLng = boundsCenter;
            showPositions(boundsCenter != null ? new MapGeoPosition(boundsCenter.latitude, boundsCenter.longitude) : null, routeByCrewGroup);
        }
    }

    /**
     * The current position is returned when z is true, when local search is on, or when there is
     * no uncreated order. A departure without coordinates returns null, so callers must handle
     * null.
     */
    public final LatLng getCameraTarget(boolean z) {
        if (z) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (GeoSettings.getInstance().isLocalSearchEnabled()) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (this.addressKind != null) {
            UncreatedOrder currentUncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            switch (this.addressKind) {
                case ARRIVAL: {
                    // The current status code is used as the index into the destination addresses.
                    AddressBeforeCreating destinationAddressAtIndex = currentUncreatedOrder.getDestinationAddressAtIndex(OrderFacade.getInstance().getCurrentStatusCode());
                    if (destinationAddressAtIndex != null) {
                        return new LatLng(destinationAddressAtIndex.getLatitude(), destinationAddressAtIndex.getLongitude());
                    }
                    MapGeoPosition currentPosition = getCurrentPosition();
                    return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                }
                case NONE: {
                    MapGeoPosition currentPosition = getCurrentPosition();
                    return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE: {
                    AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
                    if (departureAddress != null && departureAddress.withCoordinates()) {
                        return new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    }
                    return null;
                }
                // Any other PointFocus value falls through to the current position.
                default:
                    break;
            }
        }
        MapGeoPosition currentPosition = getCurrentPosition();
        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
    }

    public final void renderPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        showPositions(position, positions);
    }

    /**
     * Nothing is shown unless the last order has a track. If every track point is the same
     * position, only the address marker is shown, and nothing at all when there is none.
     */
    public final void showJaldaToTrack() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        BundlesHistoryItem bundleHistoryItem = jaldaToRepository.getBundleHistoryItem();
        List markers = new ArrayList<>();
        AddressAfterCreating address;
        MapMarkerDescriptor addressMarker;
        if (bundleHistoryItem != null && (address = bundleHistoryItem.getAddress()) != null && address.withCoordinates()) {
            addressMarker = new MapMarkerDescriptor(address, true, getContext());
            markers.add(addressMarker);
        } else {
            addressMarker = null;
        }
        JaldaToOrder lastOrder = jaldaToRepository.getLastOrder();
        if (lastOrder != null && lastOrder.getTrack() != null) {
            MapGeoPosition[] track = lastOrder.getTrack();
            markers.add(MarkerFactory.createPolylineMarker(track, null, -104));
            if (hasDifferentPositions(track)) {
                showMarkers(markers, true);
            } else if (addressMarker != null) {
                List addressMarkers = new ArrayList<>();
                addressMarkers.add(addressMarker);
                showMarkers(addressMarkers, true);
            }
        }
    }

    /**
     * The result is base / i * 30, with base 20 when z is set and 40 otherwise. For example, z
     * false with i 50 gives 24, and i 250 folds to 150 and gives 8. An i of 0 divides to infinity
     * and casts to Integer.MAX_VALUE.
     */
    public int calculateMarkerSize(int i, boolean z) {
        int base = z ? 20 : 40;
        // Values above 100 are folded back into the 100..199 range
        if (i > 100) {
            i -= i / 100 * 100;
            if (i < 100) {
                i += 100;
            }
        }
        return (int) ((double) base / i * 30.0);
    }

    /**
     * Returns a copy of the address placed at the entrance nearest to geoPosition, or null if none
     * qualifies. Any missing order, coordinates or entrance list returns null and leaves the
     * entrance flags untouched.
     */
    public final AddressBeforeCreating findNearestEntrance(AddressBeforeCreating addressBeforeCreating, GeoPosition geoPosition) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        AddressBeforeCreating nearestAddress = null;
        if (uncreatedOrder != null && addressBeforeCreating != null && addressBeforeCreating.withCoordinates() && geoPosition != null
                && geoPosition.withCoordinates()) {
            List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
            if (!ArrayUtils.isEmpty(entrancePoints)) {
                int pageSize = GeoSettings.getInstance().getPageSize();
                if (pageSize > 0) {
                    // Starting at 1000.0 caps the search, so the effective limit is the smaller of
                    // pageSize and 1000. Ties keep the first entrance found, because the
                    // comparison is strict.
                    double minDistance = 1000.0;
                    EntrancePoint nearestPoint = null;
                    for (EntrancePoint entrancePoint : entrancePoints) {
                        if (entrancePoint != null && entrancePoint.withCoordinates()) {
                            double distance = AddressSortHelper.getDistance(geoPosition.getLatitude(),
                                    geoPosition.getLongitude(), entrancePoint.getLatitude(), entrancePoint.getLongitude());
                            if (distance < pageSize && minDistance > distance) {
                                nearestAddress = new AddressBeforeCreating(entrancePoint, addressBeforeCreating);
                                nearestPoint = entrancePoint;
                                minDistance = distance;
                            }
                        }
                    }
                    // Only the nearest entrance stays active
                    for (EntrancePoint entrancePoint : entrancePoints) {
                        // When no entrance qualifies, nearestPoint stays null and every entrance
                        // is set inactive.
                        if (entrancePoint != null) {
                            entrancePoint.setActive(entrancePoint == nearestPoint);
                        }
                    }
                }
            }
        }
        return nearestAddress;
    }

    public final void focusPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        showPositions(position, positions);
    }

    public final void showRouteOverlays() {
        Route route = null;
        this.addressOverlay = null;
        List crewKeyPoints = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        List<AddressWithIndex> addresses = getAddresses();
        boolean isCrewTypeSelected = DraraRexManager.getInstance().isCrewTypeSelected();
        // The uncreated order is dereferenced directly, so this must only run while one exists.
        CrewInfo selectedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();
        boolean isPaymentPending = OrderFacade.getInstance().isPaymentPending();
        Location location = LocationStore.getInstance().getLocation();
        // The selected crew is passed only while a payment is pending.
        List markers = MarkerFactory.createCrewAndAddressMarkers(null, addresses, !isPaymentPending ? null : selectedCrew, MapSettings.getInstance().isEnabledFor(true), getContext());
        ArrayList availableCrewMarkers = MarkerFactory.createAvailableCrewMarkers(crewKeyPoints, getContext());
        if (!ArrayUtils.isEmpty(availableCrewMarkers)) {
            markers.addAll(availableCrewMarkers);
        }
        // A location with a latitude or longitude of exactly 0.0 is treated as missing.
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            MapMarkerDescriptor locationOverlay = createLocationOverlay(location);
            if (locationOverlay != null) {
                markers.add(locationOverlay);
            }
        }
        if (RoadEventsRepository.getInstance().hasDatabase()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List roadEventMarkers = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        Stop startStop = RoutesState.getInstance().getStartStop();
        Stop endStop = RoutesState.getInstance().getEndStop();
        List stops = new ArrayList<>();
        if (startStop != null && startStop.withCoordinates()) {
            stops.add(startStop);
        }
        if (endStop != null && endStop.withCoordinates()) {
            stops.add(endStop);
        }
        if (!stops.isEmpty()) {
            List stopMarkers = MarkerFactory.createStopMarkers(getContext(), stops, true);
            if (!stopMarkers.isEmpty()) {
                markers.addAll(stopMarkers);
            }
        }
        List pendingStops = RoutesState.getInstance().getPendingStops();
        if (!ArrayUtils.isEmpty(pendingStops)) {
            // The first forward suggestion with a route wins. Otherwise the first entry's route is
            // used, if it has one.
            for (RouteTransportSuggest suggest : (List<RouteTransportSuggest>) pendingStops) {
                if (suggest != null && suggest.getRoute() != null && suggest.isForward()) {
                    route = suggest.getRoute();
                    break;
                }
            }
            if (route == null && pendingStops.get(0) != null && ((RouteTransportSuggest) pendingStops.get(0)).getRoute() != null) {
                route = ((RouteTransportSuggest) pendingStops.get(0)).getRoute();
            }
            if (route != null) {
                MapGeoPosition[] filterValidPositions = filterValidPositions(route.getCoordinates());
                if (!ArrayUtils.isArrayEmpty(filterValidPositions)) {
                    MapMarkerDescriptor routeMarker = MarkerFactory.createPolylineMarker(filterValidPositions, route.getColor(), -109);
                    // A failed cast is only logged, and the route marker is still added without a
                    // travel time.
                    try {
                        ((MapRouteDescriptor) routeMarker).setTravelTime(route.getId());
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().log(e);
                    }
                    markers.add(routeMarker);
                }
            }
        }
        // The first time the route is ready, cameraAnimating latches true and showMarkers is
        // called with true. Later calls skip this until something resets cameraAnimating.
        if (RoutesState.getInstance().isReadyForRoute() && !this.cameraAnimating) {
            this.cameraAnimating = true;
            isCrewTypeSelected = true;
        }
        cancelAnimations();
        showMarkers(markers, isCrewTypeSelected);
        setAddressLoading(true);
        // The crew-type-selected flag is consumed here, so it affects only one showMarkers call.
        if (isCrewTypeSelected) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    // Returns 1 when the point lies above either upper bound, -1 when it lies below both lower bounds, otherwise 0
    public int showTrackOverlayPlaceholder(double upperLatitude, double lowerLatitude, double upperLongitude, double lowerLongitude, double latitude, double longitude) {
        // The upper bounds are tested first. A point above upperLatitude but below lowerLongitude
        // therefore returns 1.
        return !(latitude > upperLatitude) && !(longitude > upperLongitude)
                ? latitude < lowerLatitude && longitude < lowerLongitude ? -1 : 0
                : 1;
    }

    /**
     * The array has i extra slots beyond the collected points, and these stay null. For example, 3
     * points with i of 1 give length 4 with a null last element. Returns null when there is no
     * created order or no points.
     */
    public final MapGeoPosition[] getOrderRoutePoints(int i) {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            List points = new ArrayList<>();
            MapGeoPosition[] routeToReleasePoint = createdOrder.getRouteToReleasePoint(false);
            // Route segments with fewer than two points are left out. The release point is added
            // on its own only when it has coordinates.
            if (routeToReleasePoint != null && routeToReleasePoint.length > 1) {
                points.addAll(Arrays.asList(routeToReleasePoint));
            }
            MapGeoPosition releasePoint = createdOrder.getReleasePoint();
            if (releasePoint != null && releasePoint.withCoordinates()) {
                points.add(releasePoint);
            }
            MapGeoPosition[] routeToSourceAddress = createdOrder.getRouteToSourceAddress();
            if (routeToSourceAddress != null && routeToSourceAddress.length > 1) {
                points.addAll(Arrays.asList(routeToSourceAddress));
            }
            // Source points of a combined order are appended after the release and source routes,
            // skipping entries without coordinates.
            if (createdOrder.isPartOfCombined()) {
                List<MapGeoPosition> combinedOrderSourceAddressesPoints = createdOrder.getCombinedOrderSourceAddressesPoints();
                if (!ArrayUtils.isEmpty(combinedOrderSourceAddressesPoints)) {
                    List combinedPoints = new ArrayList<>();
                    for (MapGeoPosition mapGeoPosition : combinedOrderSourceAddressesPoints) {
                        if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                            combinedPoints.add(mapGeoPosition);
                        }
                    }
                    if (!ArrayUtils.isEmpty(combinedPoints)) {
                        points.addAll(combinedPoints);
                    }
                }
            }
            if (!points.isEmpty()) {
                return (MapGeoPosition[]) points.toArray(new MapGeoPosition[points.size() + i]);
            }
        }
        return null;
    }

    public final void fitPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        showPositions(position, positions);
    }

    /**
     * The selected order's car takes priority over the filter's car when the sharing markers are
     * built.
     */
    public final void showSharingOverlays() {
        DralaRixOrderManager dralaRixOrderManager = DralaRixOrderManager.getInstance();
        List sharingCars = dralaRixOrderManager.getSharingCars();
        SharingSession filter = dralaRixOrderManager.getFilter();
        OrderInfo selectedOrder = dralaRixOrderManager.getSelectedOrder();
        List markers = new ArrayList<>();
        SharingCarsModel sharingCarsModel = selectedOrder != null ? selectedOrder.getCrewInfo() : filter != null ? filter.getCar() : null;
        if (RoadEventsRepository.getInstance().hasDatabase()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List roadEventMarkers = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!roadEventMarkers.isEmpty()) {
                    markers.addAll(roadEventMarkers);
                }
            }
        }
        if (!ArrayUtils.isEmpty(sharingCars)) {
            List sharingCarMarkers = MarkerFactory.createSharingCarMarkers(sharingCars, sharingCarsModel, getContext());
            if (!sharingCarMarkers.isEmpty()) {
                markers.addAll(sharingCarMarkers);
            }
        }
        Location location = LocationStore.getInstance().getLocation();
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            markers.add(createLocationOverlay(location));
        }
        showMarkers(markers, true);
    }

    public boolean isCameraFollowing() {
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            // With a created order, only isOrderSendable decides the result and the display mode
            // is ignored.
            return OrderFacade.getInstance().isOrderSendable();
        }
        MapDisplayMode mapDisplayMode = this.screenType;
        return mapDisplayMode == MapDisplayMode.SPECIAL_TRANSPORT_HISTORY || mapDisplayMode == MapDisplayMode.ORDERS_HISTORY || mapDisplayMode == MapDisplayMode.ORDERS_HISTORY_DETAIL || OrderFacade.getInstance().isOrderStoreEmpty();
    }

    /**
     * Collects the route's stops in this order: direct way stops, back way stops, then each trip's
     * direct and back way. Duplicates are dropped through contains, so Stop equality decides what
     * counts as the same stop. Stops without coordinates are skipped.
     */
    public final List collectRouteStops(Route route) {
        List stops = new ArrayList<>();
        Stop[] directWayStops = route.getDirectWayStops();
        if (!ArrayUtils.isArrayEmpty(directWayStops)) {
            for (Stop stop : directWayStops) {
                if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Stop[] backWayStops = route.getBackWayStops();
        if (!ArrayUtils.isArrayEmpty(backWayStops)) {
            for (Stop stop : backWayStops) {
                if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Trip[] trips = route.getTrips();
        if (!ArrayUtils.isArrayEmpty(trips)) {
            for (Trip trip : trips) {
                RoutePoint[] directWay = trip.getDirectWay();
                if (!ArrayUtils.isArrayEmpty(directWay)) {
                    for (RoutePoint routePoint : directWay) {
                        Stop stop = routePoint.getStop();
                        if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
                RoutePoint[] backWay = trip.getBackWay();
                if (!ArrayUtils.isArrayEmpty(backWay)) {
                    for (RoutePoint routePoint : backWay) {
                        Stop stop = routePoint.getStop();
                        if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
            }
        }
        return stops;
    }

    public abstract void clearOverlays();

    /**
     * Bus and partner crew groups never auto-update, whatever the geocode flags are.
     */
    public boolean canAutoUpdateMap() {
        boolean isBusesGroup = DraraRexManager.getInstance().isBusesGroup();
        boolean isPartnerGroup = DraraRexManager.getInstance().isPartnerGroup();
        return !isBusesGroup && !isPartnerGroup && (this.canGeocodeFromCurrentPosition || this.canGeocodeFromMapPosition);
    }

    // Thins out long tracks so that roughly 270 points remain
    public final MapGeoPosition[] reducePositionCount(MapGeoPosition[] mapGeoPositionArr) {
        if (mapGeoPositionArr != null && mapGeoPositionArr.length > 270) {
            int length = mapGeoPositionArr.length;
            float ratio = length / 270.0F;
            // Keeps every round(ratio)-th point. For example, 810 points give ratio 3 and keep
            // 270, and 540 give ratio 2 and keep 270.
            if (ratio >= 2.0F) {
                int round = Math.round(ratio);
                ArrayList reduced = new ArrayList<>(mapGeoPositionArr.length);
                // The i >= 0 test ends the loop if adding the step overflows int.
                for (int i = 0; i < length && i >= 0; i += round) {
                    reduced.add(mapGeoPositionArr[i]);
                }
                return (MapGeoPosition[]) reduced.toArray(new MapGeoPosition[0]);
            }
            // Arrays of 271 to 297 points give a ratio of at most 1.1 and are returned unchanged.
            if (ratio > 1.1F) {
                ArrayList reduced = new ArrayList<>(mapGeoPositionArr.length);
                // Since ratio exceeds 1.1, step is at least 1, so the modulo below never divides
                // by zero. A ratio of 1.5 gives step 5.
                int step = (int) ((ratio - 1.0F) * 10.0F);
                int index = 0;
                while (index < length && index >= 0) {
                    reduced.add(mapGeoPositionArr[index]);
                    // Indices start at 0 and always advance by step, so every step-th point is
                    // kept.
                    if (index % step == 0) {
                        index += step;
                        continue;
                    }
                    index++;
                }
                mapGeoPositionArr = (MapGeoPosition[]) reduced.toArray(new MapGeoPosition[0]);
            }
        }
        return mapGeoPositionArr;
    }

    public final void enableAutoCenter() {
        this.autoCenter = true;
    }

    public final void startPeriodicUpdates() {
        // The field holds what p0 returns. While it is non-null, repeated calls start nothing new.
        // Each emitted value calls onPeriodicTick, and any error is passed to ErrorLogger.
        if (this.combinedRouteMarkers == null) {
            f_2 ticks = f_2.W(3000L, TimeUnit.MILLISECONDS).e0().a0(fn.a_2.a());
            jn.e_2 onTick = tick -> onPeriodicTick(this, (Long) tick);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            this.combinedRouteMarkers = ticks.p0(onTick, throwable -> errorLogger.log((Throwable) throwable));
        }
    }

    public boolean isNotBusCrew() {
        CrewType selectedCrewGrewType = getSelectedCrewGrewType();
        // A missing crew type counts as not a bus.
        return selectedCrewGrewType == null || !selectedCrewGrewType.isBusType();
    }

    public MapMarkerDescriptor findOverlayById(long j, List list) {
        // An id of 0 never matches anything. The first descriptor with an equal hash is returned.
        if (list != null && !list.isEmpty() && j != 0L) {
            for (MapMarkerDescriptor mapMarkerDescriptor : (List<MapMarkerDescriptor>) list) {
                if (mapMarkerDescriptor == null || mapMarkerDescriptor.getHash() != j) {
                    continue;
                }
                return mapMarkerDescriptor;
            }
        }
        return null;
    }

    public final void restoreMapState() {
        // Marks the map dirty before cancelling any pending delayed update.
        this.isDirty = true;
        cancelDelayedUpdate();
    }

    public abstract void moveCameraTo(MapGeoPosition mapGeoPosition, boolean z);

    public boolean shouldRefreshZoom() {
        MapDisplayMode mapDisplayMode;
        // Applies only after initialization on the two crew screens. The zoom is truncated before
        // comparing, so 15.7 compares as 15.
        return !this.isInitialized && ((mapDisplayMode = this.screenType) == MapDisplayMode.MAIN_SCREEN_CREWS || mapDisplayMode == MapDisplayMode.PRE_SCREEN_CREWS) && ((int) getCurrentZoom()) != MapSettings.getInstance().getDefaultZoom();
    }

    public MapMarkerDescriptor findOverlayByTag(Integer num, List list) {
        // A null tag never matches. The first descriptor whose type equals num is returned.
        if (list != null && !list.isEmpty() && num != null) {
            for (MapMarkerDescriptor mapMarkerDescriptor : (List<MapMarkerDescriptor>) list) {
                if (mapMarkerDescriptor == null) {
                    continue;
                }
                Integer type = mapMarkerDescriptor.getType();
                if (type != null && type.equals(num)) {
                    return mapMarkerDescriptor;
                }
            }
        }
        return null;
    }
}
