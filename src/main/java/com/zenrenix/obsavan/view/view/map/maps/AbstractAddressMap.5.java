package com.zenrenix.obsavan.view.view.map.maps;

import addressevents.AddressEvent;
import app.drararex.DraraRexManager;
import crews.CrewListManager;
import app.map.descriptor.AddressFilter;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.PointFocus;
import errors.ErrorHandler;
import geo.GeoDistance;
import app.geocoding.GeocodingManager;
import history.provider.OrdersHistoryManager;
import app.location.LocationStore;
import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;
import app.newaddresses.NewAddressManager;
import app.order.OrderFacade;
import crew.gps.RoadEventsRepository;
import app.routes.RoutesState;
import app.sharing.DralaRixOrderManager;
import app.orders2.OrderInfo;
import jaldato.JaldaToRepository;
import app.ui.base.BaseCustomView;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractAddressMap extends BaseCustomView {
    public boolean cameraFixed;

    public int zoomLevel;

    public boolean isActive = true;
    public boolean isDirty;
    public boolean cameraMoving;
    public MapDisplayMode screenType;
    public OrderMapListener listener;

    public MapGeoPosition pendingPosition;
    public boolean delayedUpdatePending = true;
    public boolean autoCenter2 = true;
    public MapRouteDescriptor routeMarker;
    public AddressFilter addressOverlay;

    public interface OrderMapListener {
        void onItemSelected(MapMarkerDescriptor markerDescriptor);

        void onMapLoaded();

        void onAddressEvent(AddressEvent event, AddressBeforeCreating address);

        void onCameraMoveStarted();

        void onCameraIdle();

        void onMapClicked();

        void onPositionChanged(MapGeoPosition position);

        void onMyLocationRequested();

        void onRouteCleared();

        boolean isBackHandled();

        void onCityChanged(CityInfo cityInfo);
    }

    public final void showCreatedOrderMarkers() {
        addressOverlay = null;
        List markerOptions = new ArrayList<>();

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        CrewInfo crewPosition = orderFacade.getSelectedCrew();
        // getUncreatedOrder() is dereferenced without a check, so it must never return null here.
        AddressBeforeCreating uncreatedDestAddress  = orderFacade.getUncreatedOrder().getDestinationAddress();

        CrewInfo crewInfo = null;
        if (createdOrder != null){
            crewInfo = createdOrder.getAssignedCrew();
        }

        AddressAfterCreating destAddress = null;
        if (createdOrder != null){
            destAddress = createdOrder.getDestinationAddress();
        }

        // Delivery crew types show no crew marker at all, whether assigned or selected.
        if (orderFacade.isCrewTypeDelivery()) {
            crewPosition = null;
            crewInfo = null;
        }

        // The assigned crew of the created order takes precedence over the crew picked before
        // creation.
        if ((crewInfo != null) && (crewInfo.withCoordinates())) {
            markerOptions.add(MarkerFactory.createCrewMarker(crewInfo, false, getContext()));
        } else if ((crewPosition != null) && (crewPosition.withCoordinates())) {
            markerOptions.add(MarkerFactory.createCrewMarker(crewPosition, false, getContext()));
        }

        // The destination falls back from the created order, to the uncreated order, to the city
        // centre. The centre marker appears only when the assigned crew has no position, even if a
        // selected crew marker was added above.
        if ((destAddress != null) && (destAddress.withCoordinates())) {
            markerOptions.add(new MapMarkerDescriptor(destAddress, false, getContext()));
        } else if ((uncreatedDestAddress != null) && (uncreatedDestAddress.withCoordinates())) {
            markerOptions.add(new MapMarkerDescriptor(uncreatedDestAddress, false, getContext()));
        } else if ((crewInfo == null) || (crewInfo.withCoordinates() == false)) {
            final AddressBeforeCreating defaultDestAddress = new AddressBeforeCreating();
            setAddressToCityCenter(defaultDestAddress);
            markerOptions.add(new MapMarkerDescriptor(defaultDestAddress, false, getContext()));
        }

        if ((RoadEventsRepository.getInstance().hasDatabase())) {
            List roadEvents = RoadEventsRepository.getInstance().getEvents();
            if (!(roadEvents.isEmpty())) {
                List roadEventsMarkers = MarkerFactory.createRoadEventMarkers(roadEvents, getContext());
                if (!(roadEventsMarkers.isEmpty())) {
                    markerOptions.addAll(roadEventsMarkers);
                }
            }
        }
        List<MapGeoPosition> positions = null;
        if (createdOrder != null){
            positions =  createdOrder.getCombinedOrderDestAddressesPoints();
        }

        if((createdOrder != null) && (createdOrder.isPartOfCombined()) && !(ArrayUtils.isNullOrEmpty(positions))) {
            markerOptions.addAll(MarkerFactory.createPositionMarkers(getContext(), positions));
        }

        if (createdOrder != null) {
            MapGeoPosition[] routeToDestinationArray = createdOrder.getRouteToDestAddress();
            // Combined orders draw their route with style -112, ordinary orders with -113.
            if (createdOrder.isPartOfCombined()) {
                if ((!ArrayUtils.isArrayNullOrEmpty(routeToDestinationArray))) {
                    markerOptions.add(MarkerFactory.createPolylineMarker(routeToDestinationArray, null, -112));
                }
            } else {
                if ((!ArrayUtils.isArrayNullOrEmpty(routeToDestinationArray))) {
                    markerOptions.add(MarkerFactory.createPolylineMarker(routeToDestinationArray, null, -113));
                }
            }
        }

        // Nothing is redrawn when no marker was built, so the map keeps its previous contents. The
        // geocode is cancelled either way.
        if (!markerOptions.isEmpty()) {
            cancelAnimations();
            // isActive decides whether this refresh zooms. It is then cleared, so only the first
            // refresh after refreshUncreatedOrderMap set it moves the camera.
            refreshMapDescriptors(markerOptions, isActive);
            isActive = false;
        }

        cancelGeocode();
    }

    public void notifyItemSelected(MapMarkerDescriptor markerDescriptor) {
        OrderMapListener listener = this.listener;
        // The flag is cleared before the listener runs, so a selection fired again from inside the
        // listener is not delivered twice. Later selections are dropped until something sets
        // delayedUpdatePending back to true.
        if (listener != null && delayedUpdatePending) {
            delayedUpdatePending = false;
            listener.onItemSelected(markerDescriptor);
            startDelayedUpdate();
        }
    }

    public final void focusOnTarget(MapGeoPosition address) {
        centerOnPosition(address, false);
    }

    public final void showUncreatedOrderMarkers() {
        addressOverlay = null;
        List markerOptions = new ArrayList<>();

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        CrewInfo crewPosition = orderFacade.getSelectedCrew();
        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        CrewInfo crewInfo = null;
        if (createdOrder != null){
           crewInfo = createdOrder.getAssignedCrew();
        }

        AddressAfterCreating departAddress = null;
        if (createdOrder != null){
            departAddress = createdOrder.getDepartureAddress();
        }

        if (orderFacade.isCrewTypeDelivery()) {
            crewPosition = null;
            crewInfo = null;
        }

        if ((crewInfo != null) && (crewInfo.withCoordinates())) {
            markerOptions.add(MarkerFactory.createCrewMarker(crewInfo, false, getContext()));
        } else if ((crewPosition != null) && (crewPosition.withCoordinates())) {
            markerOptions.add(MarkerFactory.createCrewMarker(crewPosition, false, getContext()));
        }

        // A created departure address always gets a marker. The uncreated one is used only when no
        // order has been created yet.
        if (departAddress != null) {
            if (!departAddress.withCoordinates()) {
                // The address is copied before moving it to the city centre so that the order's
                // own address keeps its missing coordinates.
                departAddress = new AddressAfterCreating(departAddress);
                setAddressToCityCenter(departAddress);
            }
            markerOptions.add(new MapMarkerDescriptor(departAddress, true, getContext()));
        } else if (uncreatedOrder !=null && uncreatedOrder.getDepartureAddress() !=null) {
            final AddressBeforeCreating address = uncreatedOrder.getDepartureAddress();
            markerOptions.add(new MapMarkerDescriptor(address, true, getContext()));
        }

        if ((RoadEventsRepository.getInstance().hasDatabase())) {
            List roadEvents = RoadEventsRepository.getInstance().getEvents();
            if (!(roadEvents.isEmpty())) {
                List roadEventsMarkers = MarkerFactory.createRoadEventMarkers(roadEvents, getContext());
                if (!(roadEventsMarkers.isEmpty())) {
                    markerOptions.addAll(roadEventsMarkers);
                }
            }
        }

        if (createdOrder != null) {
            MapGeoPosition[] routeToDispatcherArray = createdOrder.getRouteToReleasePoint(false);
            // A polyline needs at least two points. Shorter routes are not drawn.
            if ((routeToDispatcherArray != null) && (routeToDispatcherArray.length > 1)) {
                // Style -112 is used for combined orders, otherwise -106. The leg below uses -111
                // or -107 the same way.
                markerOptions.add(MarkerFactory.createPolylineMarker(routeToDispatcherArray, null, (createdOrder.isPartOfCombined() ? -112 : -106)));
            }
        }

        if (createdOrder != null) {
            MapGeoPosition[] routeToCombinedDepartureArray =  createdOrder.getRouteToCombinedComboTrack();
            if ((routeToCombinedDepartureArray != null) && (routeToCombinedDepartureArray.length > 1)) {
                markerOptions.add(MarkerFactory.createPolylineMarker(routeToCombinedDepartureArray, null, (createdOrder.isPartOfCombined() ? -111 : -107)));
            }
        }

        MapGeoPosition position = null;
        if (createdOrder != null ){
            position = createdOrder.getReleasePoint();
        }

        if (position != null && position.withCoordinates()) {
            final AddressBeforeCreating after = new AddressBeforeCreating();
            after.setLatitude(position.getLatitude());
            after.setLongitude(position.getLongitude());
            // The release point is drawn with address index 2, the same index used for
            // intermediate stops in the history view.
            final AddressWithIndex element = new AddressWithIndex(after, 2);
            final MapMarkerDescriptor marker = MarkerFactory.createAddressMarker(element, getContext());
            if(marker!=null){
                markerOptions.add(marker);
            }
        }

        List<MapGeoPosition> positions= null;
        if (createdOrder != null ){
            positions = createdOrder.getCombinedOrderSourceAddressesPoints();
        }

        if((createdOrder != null) && (createdOrder.isPartOfCombined()) && !(ArrayUtils.isNullOrEmpty(positions))) {
            markerOptions.addAll(MarkerFactory.createPositionMarkers(getContext(), positions));
        }

        if (!markerOptions.isEmpty()) {
            cancelAnimations();
            // This view never zooms on refresh, unlike showCreatedOrderMarkers.
            refreshMapDescriptors(markerOptions, false);
            isActive = false;
        }

        cancelGeocode();
        // Map objects are cleared on every call, even when nothing was redrawn.
        clearMapObjects();
    }

    public final ErrorHandler createErrorHandler(MapGeoPosition mapGeoPosition) {
        // The handler keeps the given position, so a failed lookup still builds an address at that
        // point.
        final ErrorHandler errorHandler = throwable -> createAddressFromError(mapGeoPosition, (Throwable) throwable);
        return errorHandler;
    }

    public final void focusOnDeparture(MapGeoPosition address) {
        centerOnPosition(address, false);
    }

    public final void showOrdersHistoryItemMarkers() {
        final OrdersHistoryItem selectedOrder = OrdersHistoryManager.getInstance().getSelectedItem();
        if (selectedOrder != null) {
            final List addresses = new ArrayList<>();

            final AddressAfterCreating departAddress = selectedOrder.getDepartureAddress();
            final List<AddressAfterCreating> stopAddresses = selectedOrder.getStopsAddress();
            final AddressAfterCreating targetAddress = selectedOrder.getArrivalAddress();

            AddressBeforeCreating beforeCreating;
            AddressWithIndex keyPoint;

            if ((departAddress != null) && departAddress.withCoordinates()) {
                beforeCreating = new AddressBeforeCreating(departAddress);
                // Index 0 marks the departure, 2 marks each stop, and 3 or 4 marks the arrival,
                // depending on screenType.
                keyPoint = new AddressWithIndex(beforeCreating, 0);
                addresses.add(keyPoint);
            }

            // getStopsAddress() must not return null, because isEmpty() is called on it directly.
            // Stops and arrival are left off for special transport orders.
            if (!stopAddresses.isEmpty() && !selectedOrder.isJaldaTo()) {
                for (AddressAfterCreating stopAfterCreating : stopAddresses) {
                    if ((stopAfterCreating != null) && stopAfterCreating.withCoordinates()) {
                        beforeCreating = new AddressBeforeCreating(stopAfterCreating);
                        keyPoint = new AddressWithIndex(beforeCreating, 2);
                        addresses.add(keyPoint);
                    }
                }
            }

            if ((targetAddress != null) && targetAddress.withCoordinates() && !selectedOrder.isJaldaTo()) {
                beforeCreating = new AddressBeforeCreating(targetAddress);
                int target = screenType == MapDisplayMode.ORDERS_HISTORY ? 3 : 4;
                keyPoint = new AddressWithIndex(beforeCreating, target);
                addresses.add(keyPoint);
            }

            // An order with no located address draws nothing, not even its track.
            if (!addresses.isEmpty()) {
                CrewInfo crewInfo = selectedOrder.getAssignedCrew();
                // The crew is shown only while a payment is pending.
                if (!OrderFacade.getInstance().isPaymentPending())
                    crewInfo = null;
                List markerOptionsList = MarkerFactory
                        .createCrewAndAddressMarkers(null, addresses, crewInfo, false, getContext());
                List orderTrack = selectedOrder.getOrderTrack();

                if ((orderTrack != null) && !orderTrack.isEmpty()) {
                    MapGeoPosition[] orderTrackArray = new MapGeoPosition[orderTrack.size()];
                    orderTrack.toArray(orderTrackArray);
                    markerOptionsList.add(MarkerFactory.createPolylineMarker(orderTrackArray, null, -104));
                }

                refreshMapDescriptors(markerOptionsList, true);
            }
        }
    }

    public boolean isFlagChanged(MapMarkerDescriptor oldMarker, MapMarkerDescriptor newMarker){
        // A null marker on either side counts as unchanged.
        if (newMarker != null && oldMarker != null) {
            return oldMarker.isFlagged() != newMarker.isFlagged();
        }
        return false;
    }

    /**
     * Returns the average and the longest segment length of the route, or zeros when it can't be measured.
     */
    public final Pair<Integer, Integer> calculateDistanceStats(final MapGeoPosition[] coordinates){
        // Segments with a missing point or missing coordinates are skipped, so the average covers
        // measured segments only. With three points whose two segments are 100 m and 300 m, the
        // result is (200, 300).
        if((coordinates != null) && (coordinates.length > 1)) {
            List<Integer> segLengths = new ArrayList<>(coordinates.length);
            int max = 0;
            // The sum is a long so that many long segments cannot overflow before the division.
            // Each segment is still truncated to int metres.
            long sum = 0;
            int distance;

            for (int i = 0; i < coordinates.length; i++) {
                int index = i + 1;
                if (index < coordinates.length) {
                    MapGeoPosition coord1 = coordinates[i];
                    MapGeoPosition coord2 = coordinates[index];

                    if (coord1 != null && coord1.withCoordinates() && coord2 != null && coord2.withCoordinates()) {
                        distance = (int) GeoDistance.computeDistance(new LatLng(coord1.getLatitude(), coord1.getLongitude()),
                                new LatLng(coord2.getLatitude(), coord2.getLongitude()));
                        segLengths.add(distance);
                        sum += distance;

                        if (distance > max) {
                            max = distance;
                        }
                    }
                }
            }

            // A route whose measured segments are all zero long reports (0, 0), the same as a
            // route that could not be measured.
            if (sum > 0 && !segLengths.isEmpty()) {
                return Pair.create((int)(sum / segLengths.size()), max);
            }
        }
        return Pair.create(0, 0);
    }

    public final void focusOnDestination(MapGeoPosition address) {
        centerOnPosition(address, false);
    }

    public final void showDralaRixMarkers() {
        final DralaRixOrderManager dralaRixOrderManager = DralaRixOrderManager.getInstance();
        final List sharingVehiclesList = dralaRixOrderManager.getSharingVehicles();
        OrderInfo selectedOrder = dralaRixOrderManager.getSelectedOrder();

        final List markerOptions = new ArrayList<>();

        //Определение объекта парковки вне зависимости от того, используется ли его значение для отрисовки
        ParkingModel selectedParking = null;
        if (selectedOrder != null) {
            selectedParking = selectedOrder.getParking();
        }

        if ((RoadEventsRepository.getInstance().hasDatabase())) {
            final List roadEvents = RoadEventsRepository.getInstance().getEvents();
            if (!(roadEvents.isEmpty())) {
                final List roadEventsMarkers = MarkerFactory.createRoadEventMarkers(roadEvents, getContext());
                if (!(roadEventsMarkers.isEmpty())) {
                    markerOptions.addAll(roadEventsMarkers);
                }
            }
        }

        if (! (ArrayUtils.isNullOrEmpty(sharingVehiclesList))) {
            final List sharingMarkers = MarkerFactory.createParkingMarkers(sharingVehiclesList, selectedParking, getContext());
            if (!sharingMarkers.isEmpty()){
                markerOptions.addAll(sharingMarkers);
            }
        }

        final Location lastLocation = LocationStore.getInstance().getLocation();
        // A location with latitude or longitude exactly 0.0 counts as no fix and gets no marker.
        if ((lastLocation != null) && (lastLocation.getLatitude() != 0.0) && (lastLocation.getLongitude() != 0.0)) {
            markerOptions.add(createLocationOverlay(lastLocation));
        }

        // This refresh runs even with an empty list, so stale markers are replaced by nothing.
        refreshMapDescriptors(markerOptions, true);
    }

    public abstract void recenterOnPosition(MapGeoPosition recenterPosition);

    public MapGeoPosition[] prependPosition(MapGeoPosition[] positions, MapGeoPosition position) {
        // A position without coordinates leaves the input unchanged and returns the same array
        // reference. A null position passes this check and is prepended as null.
        if ((position != null) && (!position.withCoordinates())) {
            return positions;
        }

        if ((positions == null) || positions.length == 0) {
            return new MapGeoPosition[]{position};
        }

        // With [A, B] and P, the result is [P, A, B]. The input array itself is never modified.
        final MapGeoPosition[] results = new MapGeoPosition[positions.length + 1];
        results[0] = position;
        System.arraycopy(positions, 0, results, 1, positions.length);

        return results;
    }

    public MapGeoPosition[] resolveRoute(MapRouteDescriptor descriptor) {
        // The route held by the map takes precedence over the given descriptor
        if (routeMarker != null && routeMarker.getWaypoints() != null) {
            return routeMarker.getWaypoints();
        } else if (descriptor != null) {
            return descriptor.getWaypoints();
        }
        return null;
    }

    public final void focusOnLocation(MapGeoPosition position) {
        centerOnPosition(position, false);
    }

    public final void showNewAddressMarkers() {
        addressOverlay = null;

        final OrderFacade orderFacade = OrderFacade.getInstance();
        final CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();

        final List crewMapItems;
        // No crew items are listed for multi-stop special transport, for vehicle-sharing or
        // partner types, or when no crew type is current.
        if (JaldaToRepository.getInstance().isMultiStopEnabled() || (crewType == null) || crewType.isDralaRix() || crewType.isPartnerType()) {
            crewMapItems = null;
        } else {
            crewMapItems = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        }

        final List<AddressWithIndex> addresses = getAddresses();
        final boolean crewTypeSelected = DraraRexManager.getInstance().isCrewTypeSelected();

        final UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        final CrewInfo crewInfo = uncreatedOrder.getSelectedCrew();

        final List markerOptionsList = MarkerFactory.createCrewAndAddressMarkers(crewMapItems,
          addresses, !orderFacade.isPaymentPending() ? null : crewInfo, true, getContext());

        // The user's location is shown only when the listener reports back handled and there are
        // no addresses to show.
        final Location location = listener !=null && listener.isBackHandled() ? LocationStore.getInstance().getLocation() : null;
        if ((location != null) && addresses.isEmpty()) {
            final MapMarkerDescriptor currentLocationMarker = createLocationOverlay(location);
            if (currentLocationMarker != null){
                markerOptionsList.add(currentLocationMarker);
            }
        }

        // This polyline entry is added with no points on every call.
        markerOptionsList.add(MarkerFactory.createPolylineMarker(null, null, -104));

        if ((RoadEventsRepository.getInstance().hasDatabase())) {
            List roadEvents = RoadEventsRepository.getInstance().getEvents();
            if (!(roadEvents.isEmpty())) {
                List roadEventsMarkers = MarkerFactory.createRoadEventMarkers(roadEvents, getContext());
                if (!(roadEventsMarkers.isEmpty())) {
                    markerOptionsList.addAll(roadEventsMarkers);
                }
            }
        }

        //Генерация значков входов/выходов
        if (GeocodingManager.getInstance().isEntrancePointSupported() &&
                getCurrentMapZoom() >= 16.0F) {
            final List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
            if (!(ArrayUtils.isNullOrEmpty(entrancePoints))) {
                final ArrayList entrancePointList = MarkerFactory.createEntrancePointMarkers(getContext(), entrancePoints);
                if ((!ArrayUtils.isNullOrEmpty(entrancePointList))) {
                    markerOptionsList.addAll(entrancePointList);
                }
            }
        }

        //Добавление маркеров с введенными пассажирами адресами
        if (NewAddressManager.getInstance().isGeocodingAvailable()
                && !RoutesState.getInstance().isEnabled()
                && !DraraRexManager.getInstance().isBusesGroup()
                && getCurrentMapZoom() >= 16.0F) {
            final List clientAddressList = OrderFacade.getInstance().getUncreatedClientAddresses();
            if (!ArrayUtils.isNullOrEmpty(clientAddressList)) {
                final ArrayList clientAddressMarkers = MarkerFactory.createAddressMarkers(getContext(), clientAddressList);
                if ((!ArrayUtils.isNullOrEmpty(clientAddressMarkers))) {
                    markerOptionsList.addAll(clientAddressMarkers);
                }
            }
        }

        cancelAnimations();
        // A fresh crew type selection zooms the camera once. The flag is then cleared, so later
        // refreshes keep the view.
        refreshMapDescriptors(markerOptionsList, crewTypeSelected);

        if (crewTypeSelected) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    public abstract void refreshMapDescriptors(List markerOptions, boolean zoom);

    public Bitmap createMarkerBitmap(int type, float distance, MapMarkerDescriptor markerDescriptor) {
        Bitmap cachedBitmap = null;
        if (markerDescriptor != null) {
            // The distance is stored on the descriptor even when no bitmap is produced.
            markerDescriptor.setDistance(distance);

            Bitmap pinnedBitmap;
            boolean clusterEnabled = RoutesState.getInstance().isEnabled() || RoutesState.getInstance().isReadyForRoute();
            CrewType crewGroup = DraraRexManager.getInstance().getCrewTypeById(markerDescriptor.getPriority());

            // During route building, or for bus types, the bitmap comes from the live crew whose
            // id equals the descriptor's type. It is null when no such crew is free. The crew
            // group styling is dropped while routes are active.
            if (clusterEnabled || (crewGroup != null && crewGroup.isBusType())) {
                List crews = CrewListManager.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    for (CrewInfo crew : (List<CrewInfo>) crews) {
                        if (crew != null && crew.getId() == markerDescriptor.getType().intValue() && !crew.isBusy()) {
                            return MarkerFactory.createCrewMarkerBitmap(crew, (clusterEnabled ? null : crewGroup), distance, getContext());
                        }
                    }
                }
            } else {
                int pinDrawableId = CrewType.getMarkerImage(markerDescriptor.resolveCrewIcon(type));
                pinnedBitmap = BitmapUtils.loadScaledBitmap(pinDrawableId, distance, true);
                return pinnedBitmap;
            }
        }
        return cachedBitmap;
    }

    public final void showRoute(MapGeoPosition departAddress, MapGeoPosition[] pathPoints) {
        showPositions(departAddress, pathPoints);
    }

    public final void refreshUncreatedOrderMap() {
        addressOverlay = null;
        // Setting isActive makes the next created-order marker refresh zoom the camera.
        isActive = true;
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            drawMapItems();
        } else {
            showUncreatedOrderRoute();
        }

        // A pending position that differs from the order's departure point, or from the city
        // centre when that point has no coordinates, drops any running geocode and the drawn
        // objects.
        if (pendingPosition != null) {
            final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder != null) {
                AddressAfterCreating afterCreating = createdOrder.getDepartureAddress();
                if (afterCreating != null && !afterCreating.withCoordinates()) {
                    afterCreating = new AddressAfterCreating(afterCreating);
                    setAddressToCityCenter(afterCreating);
                }
                if (afterCreating != null) {
                    final MapGeoPosition pendingPosition2 = new MapGeoPosition(afterCreating.getLatitude(),
                            afterCreating.getLongitude());
                    if (!pendingPosition.equals(pendingPosition2)) {
                        cancelGeocode();
                        clearMapObjects();
                    }
                }
            }
        }
        // Periodic updates start on every refresh, whether or not an order exists.
        startPeriodicUpdates();
    }

    public void focusOnPointFocus(final PointFocus pointFocus) {
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        AddressBeforeCreating addressBeforeCreating = null;
        switch (pointFocus) {
            case ARRIVAL:
                final int statusCode = OrderFacade.getInstance().getCurrentStatusCode();
                // The current status code is used as the destination index, so the arrival shown
                // follows the order's progress.
                addressBeforeCreating = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(statusCode);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
            case NONE:
                addressBeforeCreating = OrderFacade.getInstance().getDepartureAddress();
                break;
        }

        // When the chosen address has no coordinates, the created order's departure is used. If
        // that is missing too, the camera stays where it is.
        if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
            final MapGeoPosition clientPosition = new MapGeoPosition(addressBeforeCreating);
            centerOnPosition(clientPosition, true);
        } else if (createdOrder != null) {
            if(createdOrder.getDepartureAddress() != null && createdOrder.getDepartureAddress().withCoordinates()) {
                final MapGeoPosition departurePoint = new MapGeoPosition(createdOrder.getDepartureAddress());
                centerOnPosition(departurePoint, true);
            }
        }
    }

    public MapGeoPosition[] buildFullRoute(CreatedOrder createdOrder) {
        if (createdOrder == null) {
            return null;
        }
        final MapGeoPosition[] toDispatcher = createdOrder.getRouteToReleasePoint(true);
        final MapGeoPosition[] toSourceAddress = createdOrder.getRouteToSourceAddress();
        // The full route is only stitched when both legs have points. For example, 3 points to the
        // release point and 5 to the source address give 8 points in that order. Otherwise the
        // source-address leg is returned alone, and it may be null or empty.
        if ((toDispatcher != null && toDispatcher.length > 0) &&
                (toSourceAddress != null && toSourceAddress.length > 0)) {
            MapGeoPosition[] fullRouteArray = Arrays.copyOf(toDispatcher, toDispatcher.length + toSourceAddress.length);
            System.arraycopy(toSourceAddress, 0, fullRouteArray, toDispatcher.length, toSourceAddress.length);
            return fullRouteArray;
        }
        return toSourceAddress;
    }

    public final void fitCameraToRoute(MapGeoPosition departurePoint, MapGeoPosition[] routePoints) {
        // routePoints must be non-null. The copy gives the callee a resizable list that is
        // detached from the caller's array.
        fitCameraToPositionList(departurePoint, new ArrayList<MapGeoPosition>(Arrays.asList(routePoints)));
    }

    public final void refreshJaldaToMap() {
        addressOverlay = null;
        isActive = true;
        if (JaldaToRepository.getInstance().getCurrentOrder() != null) {
            updateJaldaToMarkers();
        } else {
            showJaldaToDraftRoute();
        }

        // The check is the same as in refreshUncreatedOrderMap, but it uses the first address of
        // the current special transport order.
        if (pendingPosition != null) {
            final JaldaToOrder selectedJaldaToOrder = JaldaToRepository.getInstance().getCurrentOrder();
            if (selectedJaldaToOrder != null) {
                AddressAfterCreating afterCreating = selectedJaldaToOrder.getFirstAddress();
                if (afterCreating != null && !afterCreating.withCoordinates()) {
                    afterCreating = new AddressAfterCreating(afterCreating);
                    setAddressToCityCenter(afterCreating);
                }
                if (afterCreating != null) {
                    final MapGeoPosition pendingPosition2 = new MapGeoPosition(afterCreating.getLatitude(),
                            afterCreating.getLongitude());
                    if (!pendingPosition.equals(pendingPosition2)) {
                        cancelGeocode();
                        clearMapObjects();
                    }
                }
            }
        }
        startPeriodicUpdates();
    }

    public abstract void fitCameraToPositionList(MapGeoPosition departurePoint, List routePoints);

    public MapGeoPosition[] resolveRoutePositions(MapRouteDescriptor descriptor) {
        if (descriptor != null) {
            // Waypoints win when present. Otherwise the raw coordinates are returned, which may
            // themselves be null.
            if (descriptor.getWaypoints() != null && descriptor.getWaypoints().length > 0) {
                return descriptor.getWaypoints();
            } else {
                return descriptor.getCoordinates();
            }
        }
        return null;
    }

    public final void focusOnUserLocation(Location location) {
        centerOnPosition(new MapGeoPosition(location), false);
    }
}
