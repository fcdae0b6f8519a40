package com.zenrenix.obsavan.view.view.map.maps;

import app.drararex.DraraRexManager;
import app.location.LocationStore;
import app.map.descriptor.AddressFilter;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import app.newaddresses.NewAddressManager;
import app.order.OrderFacade;
import app.routes.RoutesState;
import app.ui.base.BaseCustomView;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToRequest;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import company.cache.TaxiCompanyRepository;
import crew.gps.RoadEventsRepository;
import crews.CrewListManager;
import geo.markers.GeoQuad;
import geodesy.GeoDistance;
import geometry.CityGeometry;
import history.provider.OrdersHistoryManager;
import logging.ErrorLogger;
import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;
import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base map view that rebuilds its marker list from the app's singleton stores and hands it to
 * setMarkers. The public boolean fields gate camera moves; addressSelected and cameraFrozen in
 * particular stop the special-transport methods from recentering.
 */
public abstract class AbstractAddressMap extends BaseCustomView {

    public gn.b_2 destinationMarkers;
    public AddressFilter addressOverlay;
    public boolean cameraAnimating;
    public boolean chatMode;
    public int haloColorFaded;
    public boolean isMapReady;
    public long animationStart;
    public boolean cameraMoving;
    public LatLng centerLatLng;
    public boolean cameraFixed;
    public OrderMapListener listener;
    public boolean isCameraLocked;
    public int mapType;
    public float zoomLevel;
    public boolean addressSelected;
    public MapMode mapMode;
    public PointFocus addressKind;
    public MapDisplayMode screenType;
    public boolean isDirty;
    public boolean autoCenter = true;
    public boolean cameraFrozen = false;
    public gn.a_2 crewMarkerList = new gn.a_2();
    public boolean isActive = true;
    public boolean autoCenter2 = true;

    /**
     * Records the current time in animationStart.
     */
    public void markUpdated() {
        animationStart = System.currentTimeMillis();
    }

    /**
     * Delegates with the arguments in the reverse order.
     */
    public final List filterMarkers(MapGeoPosition position, ArrayList list) {
        return filterAddressesByDistance(list, position);
    }

    /**
     * Every screen except chat accepts a picked position; the position itself is not checked.
     */
    public final boolean isPositionSelectable(MapGeoPosition position) {
        return screenType != MapDisplayMode.CHAT;
    }

    /**
     * The two repository writes exclude each other: UPDATE_ORDER outside chat mode sets the
     * corrected location, and chat sets the company position. Both require the order to be loaded.
     * The listener is always notified.
     */
    public final void onPositionPicked(MapGeoPosition position) {
        if (mapMode == MapMode.UPDATE_ORDER && !chatMode && OrderFacade.getInstance().isLoadedFlag()) {
            // The provider name is left empty; only latitude and longitude are set.
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            OrderFacade.getInstance().setCorrectedLocation2(location);
        }

        if ((mapMode == MapMode.DISPATCHER_CHAT || chatMode) && OrderFacade.getInstance().isLoadedFlag()) {
            TaxiCompanyRepository.getInstance().setPosition(position);
        }

        // The field is read once so the null check and the call use the same listener.
        OrderMapListener listener = this.listener;
        if (listener != null) {
            listener.onPositionSelected(position);
        }

        // On the new-address form only the coordinates change; a new address is created when none
        // is stored.
        if (screenType == MapDisplayMode.NEW_ADDRESS_FORM) {
            NewAddress address = NewAddressManager.getInstance().getAddress();
            if (address == null)
                address = new NewAddress();
            address.setLatitude(position.getLatitude());
            address.setLongitude(position.getLongitude());
            NewAddressManager.getInstance().setAddress(address);
        }
    }

    /**
     * Rebuilds the full marker list in a fixed order: addresses, available crews, the device
     * location, road events, then the selected route's stops and polyline.
     */
    public final void refreshMarkers() {
        addressOverlay = null;

        List crews = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        List addresses = getAddresses();

        // Starts as "a crew type was just selected". It is forced true below when a camera
        // animation is cut off. It is cleared only after setMarkers has received it.
        boolean needCrewTypeReset = DraraRexManager.getInstance().isCrewTypeSelected();

        CrewInfo selectedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();

        boolean isPaymentPending = OrderFacade.getInstance().isPaymentPending();
        Location location = LocationStore.getInstance().getLocation();

        // The selected crew is passed only while a payment is pending; otherwise null.
        List markers = MarkerFactory.createAddressMarkers(null, addresses, (!isPaymentPending) ? null : selectedCrew,
                MapSettings.getInstance().isEnabledFor(true), getContext());

        ArrayList crewMarkers = MarkerFactory.createAvailableCrewMarkers(crews, getContext());
        if (!ArrayUtils.isNullOrEmpty(crewMarkers))
            markers.addAll(crewMarkers);

        // A zero latitude or longitude counts as no fix, so a point exactly on the equator or
        // prime meridian is not shown.
        if (location != null && location.getLongitude() != 0. && location.getLatitude() != 0.) {
            MapMarkerDescriptor marker = createLocationOverlay(location);
            if (marker != null) {
                markers.add(marker);
            }
        }

        if (RoadEventsRepository.getInstance().hasDatabase()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List roadEvents = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!roadEvents.isEmpty())
                    markers.addAll(roadEvents);
            }
        }

        Route selectedRoute = RoutesState.getInstance().getSelectedRoute();
        if (selectedRoute != null) {
            List routeStops = collectRouteStops(selectedRoute);
            if (!routeStops.isEmpty()) {
                List filtered = MarkerFactory.createStopMarkers(getContext(), routeStops, false);
                if (!filtered.isEmpty())
                    markers.addAll(filtered);
            }

            // The polyline is added only when at least one coordinate survives filtering.
            MapGeoPosition[] routeCoordinates = filterValidPositions(selectedRoute.getCoordinates());
            if (!ArrayUtils.isNullOrEmptyArray(routeCoordinates)) {
                MapMarkerDescriptor polyline = MarkerFactory.createPolylineMarker(
                        routeCoordinates, selectedRoute.getColor(), -109);

                // If the factory returns a descriptor that is not a MapRouteDescriptor, the
                // exception is logged and the polyline is still added, just without setTravelTime,
                // which receives the route id.
                try {
                    ((MapRouteDescriptor) polyline).setTravelTime(selectedRoute.getId());
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().logException(e);
                }

                markers.add(polyline);
            }
        }

        // When the route is not ready and a camera animation flag is set, the flag is dropped and
        // the crew-type reset is forced.
        if (!RoutesState.getInstance().isReadyForRoute() && cameraAnimating) {
            cameraAnimating = false;
            needCrewTypeReset = true;
        }

        // Pending animations are cancelled before the marker set is replaced.
        cancelAnimations();
        setMarkers(markers, needCrewTypeReset);
        setAddressLoading(true);

        if (needCrewTypeReset) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    /**
     * Does nothing without a current order. The pickup falls back to the request's first address.
     * Branches are checked in order: still searching for a crew centres on the pickup; a
     * non-delivery order with at least two route points shows the route; a started ride with a
     * destination shows the track; otherwise the camera animates to the pickup.
     */
    public final void showJaldaToOverview() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        JaldaToOrder2 currentOrder = repository.getCurrentOrder();
        JaldaToRequest request = repository.getCurrentRequest();

        if (currentOrder != null) {
            AddressAfterCreating firstAddress = currentOrder.getFirstAddress();
            if (firstAddress == null && request != null) {
                AddressBeforeCreating requestAddress = request.getFirstAddress();
                if (requestAddress != null)
                    firstAddress = new AddressAfterCreating(requestAddress, true);
            }

            MapGeoPosition[] routePositions = currentOrder.getRoutePositions();
            CrewType crewType = DraraRexManager.getInstance().getCrewType(currentOrder.getCrewTypeId());
            boolean isDelivery = crewType != null && crewType.isDeliveryType();
            boolean rideStarted = repository.isRideStarted();
            boolean searchingCrew = repository.isSearchingCrew();

            // an address without coordinates is placed at the city center
            if (firstAddress != null && !firstAddress.withCoordinates()) {
                // A new address object is built and moved to the city centre, so the order's own
                // first address is not the one changed.
                firstAddress = new AddressAfterCreating(firstAddress);
                setAddressToCityCenter(firstAddress);
            }

            if (searchingCrew && !rideStarted) {
                if (firstAddress != null && firstAddress.withCoordinates())
                    centerOnPosition(new MapGeoPosition(firstAddress.getLatitude(), firstAddress.getLongitude()), true);

            } else if (!isDelivery && routePositions != null && routePositions.length > 1 && canShowRoute() && !rideStarted) {
                MapGeoPosition[] validPositions = filterValidPositions(routePositions);
                LatLng center = GeoUtils.getBoundsCenter(validPositions);
                centerLatLng = center;
                if (center != null) {
                    MapGeoPosition position = new MapGeoPosition(center.latitude, center.longitude);
                    setCenterMarker(position);
                    // The posted task runs after this method returns, so after refreshCamera.
                    // Handler() binds to the calling thread's Looper, so this must run on a thread
                    // that has one.
                    new Handler().post(() -> showTrackOverlay(position, validPositions));
                    refreshCamera();
                }

            } else if (rideStarted && currentOrder.getDestinationPoint() != null) {
                MapGeoPosition[] trackPositions = currentOrder.getTrackPositions();
                if (trackPositions != null && trackPositions.length > 1 && firstAddress != null) {
                    MapGeoPosition[] validPositions = filterValidPositions(trackPositions);
                    LatLng start = new LatLng(firstAddress.getLatitude(), firstAddress.getLongitude());
                    double radius = GeoDistance.distanceBetween(start, new LatLng(
                            currentOrder.getDestinationPoint().getLatitude(),
                            currentOrder.getDestinationPoint().getLongitude()));

                    // points around the start at the distance to the destination, one per heading
                    LatLng north = GeoDistance.offset(start, radius, 0.0);
                    LatLng south = GeoDistance.offset(start, radius, 180.0);
                    LatLng east = GeoDistance.offset(start, radius, 90.0);
                    LatLng west = GeoDistance.offset(start, radius, 270.0);

                    // The four offset points are added so the bounds cover a circle around the
                    // start whose radius is the start-to-destination distance. For a destination 3
                    // km away, the bounds reach at least 3 km north, south, east and west of the
                    // start, 6 km across each way, whatever the track holds.
                    List boundsPositions = new ArrayList<>(Arrays.asList(validPositions));
                    boundsPositions.add(new MapGeoPosition(north.latitude, north.longitude));
                    boundsPositions.add(new MapGeoPosition(south.latitude, south.longitude));
                    boundsPositions.add(new MapGeoPosition(east.latitude, east.longitude));
                    boundsPositions.add(new MapGeoPosition(west.latitude, west.longitude));

                    MapGeoPosition[] allPositions = new MapGeoPosition[boundsPositions.size()];
                    boundsPositions.toArray(allPositions);

                    LatLng center = GeoUtils.getBoundsCenter(allPositions);
                    centerLatLng = center;
                    if (center != null) {
                        MapGeoPosition position = new MapGeoPosition(center.latitude, center.longitude);
                        setCenterMarker(position);
                        refreshCamera();
                        // Geocoding and the old route overlay are cleared before the new route is
                        // posted.
                        cancelGeocode();
                        clearRouteOverlay();
                        new Handler().post(() -> showRouteAtSpot(position, allPositions));
                    }
                }

            } else if (firstAddress != null && firstAddress.withCoordinates()) {
                animateCameraTo(new MapGeoPosition(firstAddress), true);
            }
        }
    }

    /**
     * The order's user location wins. The stored location is used only when that one is null, so a
     * non-null location at zero coordinates shows no marker at all.
     */
    public final void showLocationMarkers() {
        List markers = new ArrayList<>();

        Location location = OrderFacade.getInstance().getUserLocation();
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            MapMarkerDescriptor marker = createLocationOverlay(location);
            if (marker != null)
                markers.add(marker);
        }

        Location storedLocation = LocationStore.getInstance().getLocation();
        if (location == null && storedLocation != null && storedLocation.getLatitude() != 0.0
                && storedLocation.getLongitude() != 0.0) {
            MapMarkerDescriptor marker = createLocationOverlay(storedLocation);
            if (marker != null)
                markers.add(marker);
        }

        cancelAnimations();
        setMarkers(markers, true);
    }

    /**
     * Shows the special-transport crew and pickup together. The crew is dropped while the
     * repository asks to reload it, and the pickup is dropped once the state is CLIENT_INSIDE.
     * With both known, the camera centres on their midpoint. With one known, it centres on that
     * one. Otherwise it centres on the city centre.
     */
    public final void showJaldaToRoute() {
        JaldaToOrder2 currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
        CrewInfo crew = (currentOrder == null || JaldaToRepository.getInstance().shouldRetryLoadCrew()) ? null : currentOrder.getCrewInfo();
        AddressAfterCreating firstAddress = (currentOrder == null || currentOrder.getState() == JaldaToStatus.CLIENT_INSIDE) ? null : currentOrder.getFirstAddress();

        if (crew != null && crew.withCoordinates() && firstAddress != null && firstAddress.withCoordinates()) { // we have crew location & address location to show both on map

            Location boundsCenter = CityGeometry.getMidpoint(crew.getLatitude(), crew.getLongitude(), firstAddress.getLatitude(), firstAddress.getLongitude());

            MapGeoPosition position = new MapGeoPosition(boundsCenter);

            List otherAddresses = new ArrayList(); // Dummy list

            if (!ArrayUtils.isNullOrEmpty(null))
                throw null;

            // Create positions array
            MapGeoPosition[] positions = new MapGeoPosition[otherAddresses.size() + 2];

            // The point with the lower latitude goes first. On equal latitude the address goes
            // first.
            if (firstAddress.getLatitude() > crew.getLatitude()) {
                positions[0] = new MapGeoPosition(crew);
                positions[1] = new MapGeoPosition(firstAddress);

                int count = 0;
                if (!ArrayUtils.isNullOrEmpty(otherAddresses)) {
                    for (Object address : otherAddresses) {
                        try {
                            positions[count + 2] = new MapGeoPosition((MapGeoPosition) address);
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logException(e);
                        }
                        count++;
                    }
                }
            } else {
                positions[0] = new MapGeoPosition(firstAddress);
                positions[1] = new MapGeoPosition(crew);

                int count = 0;
                if (!ArrayUtils.isNullOrEmpty(otherAddresses)) {
                    for (Object address : otherAddresses) {
                        try {
                            positions[count + 2] = new MapGeoPosition((MapGeoPosition) address);
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logException(e);
                        }
                        count++;
                    }
                }
            }

            // The camera is left alone when the user has picked an address or the camera is
            // frozen.
            if (!addressSelected && !cameraFrozen) {
                centerLatLng = new LatLng(position.getLatitude(), position.getLongitude());
                MapGeoPosition position2 = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);

                setCenterMarker(position2);

                showPositions(position2, positions);
            }

        } else if ((crew != null && crew.withCoordinates()) || (firstAddress != null && firstAddress.withCoordinates())) { // we have only address or only crew location

            if (firstAddress != null && firstAddress.withCoordinates() && (crew == null || !crew.withCoordinates())) { // address only

                MapGeoPosition position = new MapGeoPosition(firstAddress);

                if (!addressSelected)
                    centerOnPosition(position, true);

            } else if (crew != null && crew.withCoordinates() && (firstAddress == null || !firstAddress.withCoordinates())) { // crew only

                MapGeoPosition position = new MapGeoPosition(crew);

                if (!addressSelected)
                    centerOnPosition(position, true);

            } else { // neither address nor crew position

                AddressAfterCreating defaultAddress = new AddressAfterCreating();
                setAddressToCityCenter(defaultAddress);
                MapGeoPosition position = new MapGeoPosition(defaultAddress);

                if (!addressSelected)
                    centerOnPosition(position, true);
            }
        } else { // neither address nor crew position

            AddressAfterCreating defaultAddress = new AddressAfterCreating();
            setAddressToCityCenter(defaultAddress);
            MapGeoPosition position = new MapGeoPosition(defaultAddress);

            if (!addressSelected)
                centerOnPosition(position, true);
        }
    }

    /**
     * Rebuilds markers for the created or uncreated order. The map is emptied first with
     * setMarkers(null, true). Available crews are skipped entirely, including the selected one,
     * when the crew filter is on, a prior order already has a crew, or a crew is assigned.
     */
    public final void showOrderMarkers() {
        isActive = true;

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        AddressAfterCreating departureAddress = (createdOrder == null) ? null : createdOrder.getDepartureAddress();

        boolean isPrior = createdOrder != null && createdOrder.isPrior() && createdOrder.getAssignedCrew() != null;

        List availableCrewList = CrewListManager.getInstance().getFilterEnabled() || isPrior || (createdOrder != null && createdOrder.isCrewAssigned()) ? null : getAvailableCrews();

        ArrayList markers = new ArrayList();
        ArrayList crewMarkers;
        CrewType crewType;

        setMarkers(null, true);

        MapMarkerDescriptor marker;

        // With no created order, the departure address comes from the order still being built and
        // may be absent.
        if (departureAddress == null) { // Clean creation
            AddressBeforeCreating uncreatedAddress = orderFacade.getDepartureAddress();
            marker = (uncreatedAddress != null) ? new MapMarkerDescriptor(uncreatedAddress, true, getContext()) : null;
        } else
            marker = new MapMarkerDescriptor(departureAddress, true, getContext());

        if (marker != null)
            markers.add(marker);

        // Crews to be shown on the map, the selected one last
        crewMarkers = new ArrayList();

        CrewInfo selectedCrew = orderFacade.getSelectedCrew();

        if (availableCrewList != null) {
            if (selectedCrew != null && !availableCrewList.isEmpty()) {

                for (Object crewInfo : availableCrewList) {
                    // Null entries and the selected crew are skipped here, so the selected crew
                    // appears once, at the end.
                    if (crewInfo != null && !crewInfo.equals(selectedCrew))
                        crewMarkers.add(crewInfo);
                }

                crewMarkers.add(selectedCrew);

            } else if (!availableCrewList.isEmpty())
                crewMarkers.addAll(availableCrewList);
            else if (selectedCrew != null)
                crewMarkers.add(selectedCrew);

            // The selected crew is highlighted only while the order is not yet accepted.
            if (isOrderNotAccepted())
                markers.addAll(MarkerFactory.createCrewMarkersWithSelection(crewMarkers, selectedCrew, getContext()));
            else
                markers.addAll(MarkerFactory.createCrewMarkersWithSelection(crewMarkers, null, getContext()));
        }

        if (RoadEventsRepository.getInstance().hasDatabase()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List roadEvents = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!roadEvents.isEmpty())
                    markers.addAll(roadEvents);
            }
        }

        // The track and destination marker are shown only when the selected crew has no
        // coordinates.
        if (selectedCrew != null && !selectedCrew.withCoordinates()) {
            if (orderFacade.isPriorOrderSet() && orderFacade.isSecondOrderAllowed()) {
                MapGeoPosition[] trackPositions = orderFacade.getTrackPositions();

                // Falls back to the planned route when no track has been recorded.
                if (trackPositions == null || trackPositions.length == 0)
                    trackPositions = orderFacade.getRoutePositions();

                crewType = DraraRexManager.getInstance().getCurrentCrewType();

                // Delivery crew types get no polyline, and one-point tracks are skipped.
                if ((crewType == null || !crewType.isDeliveryType()) && (trackPositions == null || trackPositions.length > 1))
                    markers.add(MarkerFactory.createPolylineMarker(trackPositions, null, -104));
            }

            AddressAfterCreating destinationAddress = (createdOrder != null) ? createdOrder.getDestinationAddress() : null;

            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                AddressBeforeCreating destCopy = new AddressBeforeCreating(destinationAddress);
                // The destination is marked with index 1 and the release point with index 2.
                AddressWithIndex indexedAddress = new AddressWithIndex(destCopy, 1);

                MapMarkerDescriptor destMarker = MarkerFactory.createValidAddressMarker(indexedAddress, getContext());
                if (destMarker != null)
                    markers.add(destMarker);
            }
        }

        if ((createdOrder != null && createdOrder.getAssignedCrew() != null && createdOrder.getAssignedCrew().withCoordinates())) {
            markers.add(MarkerFactory.createCrewMarker(
                    createdOrder.getAssignedCrew(),
                    createdOrder.getState() != null && createdOrder.getState().equals("waiting_confirm"),
                    getContext()));
        }

        MapGeoPosition releasePoint = createdOrder != null ? createdOrder.getReleasePoint() : null;

        if (releasePoint != null && releasePoint.withCoordinates()) {
            AddressBeforeCreating releasePointAddress = new AddressBeforeCreating();
            releasePointAddress.setLatitude(releasePoint.getLatitude());
            releasePointAddress.setLongitude(releasePoint.getLongitude());

            MapMarkerDescriptor marker2 = MarkerFactory.createAddressMarker(new AddressWithIndex(releasePointAddress, 2), getContext());
            if (marker2 != null)
                markers.add(marker2);
        }

        List otherSourceAddressPoints = createdOrder != null ? createdOrder.getCombinedOrderSourceAddressesPoints() : null;

        // Source points of the other orders are shown only for an order that is part of a combined
        // one.
        if ((createdOrder != null && createdOrder.isPartOfCombined()) && !ArrayUtils.isNullOrEmpty(otherSourceAddressPoints)) {
            markers.addAll(MarkerFactory.createPositionMarkers(getContext(), otherSourceAddressPoints));
        }

        setMarkers(markers, true);
        cancelGeocode();
    }

    /**
     * Centres on the crew if it has coordinates, otherwise on the pickup. The crew branch respects
     * addressSelected and cameraFrozen; the pickup branch does not. centerLatLng is cleared so no
     * stale bounds centre remains.
     */
    public final void focusOnJaldaTo() {
        JaldaToOrder2 currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
        CrewInfo crew = (currentOrder == null || JaldaToRepository.getInstance().shouldRetryLoadCrew()) ? null : currentOrder.getCrewInfo();
        AddressAfterCreating startAddress = (currentOrder == null) ? null : currentOrder.getFirstAddress();

        if (crew != null && crew.withCoordinates()) { // we have crew location
            if (!addressSelected && !cameraFrozen) {
                centerLatLng = null;
                MapGeoPosition position = new MapGeoPosition(crew.getLatitude(), crew.getLongitude());
                centerOnPosition(position, true);
            }
        } else if (startAddress != null && startAddress.withCoordinates()) { // We have only address
            centerLatLng = null;
            MapGeoPosition position = new MapGeoPosition(startAddress.getLatitude(), startAddress.getLongitude());
            centerOnPosition(position, true);
        }
    }

    /**
     * Source priority is the selected history item, then the created order, then the company
     * position. Markers are replaced only when at least one was built, so otherwise the previous
     * markers stay.
     */
    public final void showHistoryMarkers() {
        OrdersHistoryItem item = OrdersHistoryManager.getInstance().getSelectedItem();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        MapGeoPosition position = TaxiCompanyRepository.getInstance().getPosition();
        MapMarkerDescriptor marker = null;

        if (item != null) { // Отображение статуса на карте из списка заказов когда выбран конкретный заказ
            Location location = OrdersHistoryManager.getInstance().getLocation();

            if (location != null) {
                OrderDetails details = item.getHistoryItemDetails();
                if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && details != null) {

                    CrewInfo crewMarker = new CrewInfo();
                    crewMarker.setCrewGroupId(details.getCrewGroupId());
                    crewMarker.setLatitude(location.getLatitude());
                    crewMarker.setLongitude(location.getLongitude());
                    // The (int) cast keeps only the low 32 bits of the order id.
                    crewMarker.setId((int) item.getOrderId());

                    if (crewMarker.withCoordinates())
                        marker = new MapMarkerDescriptor(crewMarker, getContext());
                }

                List markers = new ArrayList();

                if (marker != null)
                    markers.add(marker);

                if (!markers.isEmpty()) {
                    cancelGeocode();
                    setMarkers(markers, true);
                }
            }

        } else if (createdOrder != null) {
            Location specifiedLocation = createdOrder.getSpecifiedLocation();
            MapMarkerDescriptor crewMarker;

            // The assigned crew keeps its id and group at the specified location; without one, id
            // 0 and the order's crew group are used.
            if (specifiedLocation != null && specifiedLocation.getLatitude() != 0 && specifiedLocation.getLongitude() != 0) {

                CrewInfo ci = createdOrder.getAssignedCrew();

                if (ci != null) {
                    CrewInfo ci2 = new CrewInfo();
                    ci2.setLatitude(specifiedLocation.getLatitude());
                    ci2.setLongitude(specifiedLocation.getLongitude());
                    ci2.setId(ci.getId());
                    ci2.setCrewGroupId(ci.getCrewGroupId());

                    crewMarker = (ci2.withCoordinates()) ? new MapMarkerDescriptor(ci2, getContext()) : null;
                } else {
                    CrewInfo crewInfo = new CrewInfo();
                    crewInfo.setLatitude(specifiedLocation.getLatitude());
                    crewInfo.setLongitude(specifiedLocation.getLongitude());
                    crewInfo.setId(0);
                    crewInfo.setCrewGroupId(createdOrder.getCrewGroupId());

                    crewMarker = (crewInfo.withCoordinates()) ? new MapMarkerDescriptor(crewInfo, getContext()) : null;
                }

            } else {
                CrewInfo ci = createdOrder.getAssignedCrew();
                crewMarker = (ci != null && ci.withCoordinates()) ? MarkerFactory.createCrewMarker(ci, false, getContext()) : null;
            }

            // phone location, falling back to the last known one
            MapMarkerDescriptor geoMarker;
            // The stored location comes first; the facade's last location is used only when the
            // stored one is missing or zero.
            Location location = LocationStore.getInstance().getLocation();

            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                geoMarker = createLocationOverlay(location);
            } else {
                location = OrderFacade.getInstance().getLastLocation();

                geoMarker = (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) ?
                        null : createLocationOverlay(location);
            }

            // Now list all markers to be displayed
            List markers = new ArrayList();
            if (crewMarker != null)
                markers.add(crewMarker);
            if (geoMarker != null)
                markers.add(geoMarker);

            if (!markers.isEmpty()) {
                cancelGeocode();
                setMarkers(markers, true);
            }
        } else if (position != null) {
            MapMarkerDescriptor crewMarker = null;
            if (position.getLatitude() != 0 && position.getLongitude() != 0) {

                CrewInfo crewInfo = new CrewInfo();
                crewInfo.setLatitude(position.getLatitude());
                crewInfo.setLongitude(position.getLongitude());
                crewInfo.setCrewGroupId(0);
                crewInfo.setId(0);

                crewMarker = (crewInfo.withCoordinates()) ? new MapMarkerDescriptor(crewInfo, getContext()) : null;
            }

            List markers = new ArrayList();

            if (crewMarker != null)
                markers.add(crewMarker);

            if (!markers.isEmpty()) {
                cancelGeocode();
                setMarkers(markers, true);
            }
        }
    }

    /**
     * Callbacks from the map to its host screen.
     */
    public interface OrderMapListener {
        void onItemSelected(MapMarkerDescriptor markerViewItem);

        void onAddressSet();

        void onAddressChosen(GeoQuad box, AddressBeforeCreating addressLocation);

        void onMapLoaded2();

        void onGeocodingStarted();

        void onGeocodingFinished();

        void onPositionSelected(MapGeoPosition p);

        void onCameraIdle2();

        void onMapLoaded();

        boolean isBackHandled();

        void onCityChanged(CityInfo cityInfo);
    }

    /**
     * Mode that decides which store onPositionPicked writes to.
     */
    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT
    }
}
