package com.zenrenix.obsavan.view.view.map.maps;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import company.cache.TaxiCompanyRepository;

import crews.CrewListManager;

import app.drararex.DraraRexManager;

import app.map.descriptor.AddressFilter;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.PointFocus;

import geo.markers.GeoQuad;

import app.geocoding.GeocodingManager;

import app.location.LocationStore;

import history.provider.OrdersHistoryManager;

import app.map2.MapSettings;

import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;

import app.newaddresses.NewAddressManager;

import app.order.OrderFacade;

import app.ordertime.OrderTimeManager;

import app.promotion.PromoCodeController;

import app.routes.RoutesState;

import jaldato.JaldaToRepository;

import app.ui.base.BaseCustomView;

import app.vtm.selection.VtmCityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This is the base map view. Each centering method tries its sources in a fixed priority and stops
 * at the first one that has coordinates.
 */
public abstract class AbstractAddressMap extends BaseCustomView {

    public dn.o_2 dataSource;
    public gn.b_2 cityTask;
    public gn.b_2 addressMarkers;
    public MapRouteDescriptor departureMarker;
    public boolean isMapLoaded;
    public AddressFilter addressOverlay;
    public boolean isCameraLocked;
    public LatLng centerLatLng;
    public boolean cameraMoving;
    public boolean isDirty;
    public int currentIndex;
    public float currentZoom;
    public JaldaToOrder2 jaldaToOrder;
    public boolean addressSelected;
    public MapSettings.Options mapOptions;
    public MapMode mode;
    public PointFocus addressKind;
    public MapDisplayMode screenType;
    public Runnable cameraTask;
    public boolean isSelected;
    public Handler cameraHandler;
    public boolean cameraFrozen = false;
    public boolean isActive = true;
    public final gn.a_2 pendingRequests = new gn.a_2();
    public boolean autoCenter = true;
    public boolean isAutoCenterEnabled = true;
    public boolean delayedUpdatePending = true;
    public boolean needsInitialCenter = true;

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT
    }

    public abstract void clearMapObjects();

    public abstract void updateCenter();

    public abstract void updateMapView();

    public final void cancelDelayedUpdate() {
        if (cameraTask != null && cameraHandler != null) {
            cameraHandler.removeCallbacks(cameraTask);
            cameraHandler = null;
            cameraTask = null;
        }
        // Reset to true even when there was nothing to cancel.
        delayedUpdatePending = true;
    }

    public final void startDelayedUpdate() {
        cameraHandler = new Handler();
        // Posts restoreMapState after 1000 ms. new Handler() binds to the calling thread's looper,
        // so this must run on a looper thread. Calling it again before cancelDelayedUpdate
        // replaces the stored task, and the earlier post can then no longer be removed.
        cameraTask = this::restoreMapState;
        cameraHandler.postDelayed(cameraTask, 1000L);
    }

    // Subscribes to the address stream; each address is handed to onAddressFetched
    public void subscribeAddressSearch() {
        if (dataSource != null) {
            // A new subscription is made only when cityTask is null or cityTask.i() returns true;
            // otherwise the existing one is kept.
            if (cityTask == null || cityTask.i()) {
                this.cityTask = dataSource.f0(
                        (object) -> onAddressFetched(this, (AddressBeforeCreating) object),
                        (error) -> onAddressFetchFailed((Throwable) error));

                pendingRequests.b(cityTask);
            }
        }
    }

    public void allowUpdates() {
        isAutoCenterEnabled = true;
    }

    public final void updateOverlays() {
    }

    public final void centerOnOrderAddress() {
        // Centering is skipped when auto-centering is off, autocomplete is off, or local search is
        // on.
        if (!isAutoCenterEnabled || !GeocodingManager.getInstance().isAutoCompleteEnabled() || GeocodingManager.getInstance().isLocalSearchEnabled()) {
            return;
        }

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        AddressAfterCreating createdAddress = null;
        if (createdOrder != null) {
            createdAddress = createdOrder.getDepartureAddress();
        }

        AddressBeforeCreating fallbackAddress = OrderFacade.getInstance().getDepartureCache();
        AddressBeforeCreating targetAddress = null;

        if (addressKind != null && addressKind.equals(PointFocus.ARRIVAL)) {
            int statusCode = OrderFacade.getInstance().getCurrentStatusCode();
            if (mode == MapMode.FAVORITE_ADDRESS) {
                targetAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            } else {
                // getCurrentStatusCode() is used as the index into the destination addresses, so
                // the status code picks which stop is centered.
                targetAddress = uncreatedOrder.getDestinationAddressAtIndex(statusCode);
            }
        } else if (addressKind != null && addressKind.equals(PointFocus.DEPARTURE)) {
            if (mode == MapMode.FAVORITE_ADDRESS) {
                targetAddress = SavedAddressesProvider.getInstance().getCurrentAddress();

            } else {
                targetAddress = OrderFacade.getInstance().getDepartureAddress();
            }
        }

        AddressBeforeCreating arrivalCache = null;
        // The arrival cache is only considered once the promo compare link is ready; before that,
        // a cached arrival is ignored and left in place.
        if (PromoCodeController.getInstance().isCompareLinkReady()) {
            arrivalCache = OrderFacade.getInstance().getArrivalCache();
        }

        // The cached departure and arrival addresses are one-shot: each is cleared right after the
        // camera is centered on it, so a later call falls through to the next source.
        if (fallbackAddress != null && fallbackAddress.withCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(fallbackAddress);
            centerOnPosition(point, true);
            OrderFacade.getInstance().setCachedDepartureAddress(null);
        } else if (arrivalCache != null && arrivalCache.withCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(arrivalCache);
            centerOnPosition(point, true);
            OrderFacade.getInstance().setCachedArrivalAddress(null);
        } else if (targetAddress != null && targetAddress.withCoordinates()) {
            // The target address is applied only while a notification is pending, and the flag is
            // cleared first so it is applied once; with no pending flag nothing moves here, even
            // when the target has coordinates.
            boolean isNewOrder = OrderFacade.getInstance().isNotificationPending();
            if (isNewOrder) {
                OrderFacade.getInstance().setPendingFlag(false);
                MapGeoPosition point = new MapGeoPosition(targetAddress);
                moveCameraTo(point, true);
                // GoogleMapView gets the camera move twice
                if (this instanceof GoogleMapView) {
                    moveCameraTo(point, true);
                }
            }
        } else {
            // The current location is used only when the uncreated order has no departure and no
            // created order has one either.
            if (LocationStore.getInstance().getLocation() != null
                    && uncreatedOrder != null && uncreatedOrder.getDepartureAddress() == null
                    && (createdOrder == null || createdAddress == null)) {
                MapGeoPosition point = new MapGeoPosition(LocationStore.getInstance().getLocation());
                // The flag is set before centerOnPosition, so it is already in place when the
                // camera moves.
                setCanGeocodeFromCurrentPosition(true);
                centerOnPosition(point, true);
            }
        }
    }

    public final void centerOnCurrentPositions() {
        if (!isAutoCenterEnabled || !GeocodingManager.getInstance().isAutoCompleteEnabled()) {
            return;
        }

        if (GeocodingManager.getInstance().isLocalSearchEnabled()) {
            return;
        }

        // This does not return after moving the camera; the framing below still runs and may move
        // it again.
        boolean isNewOrder = OrderFacade.getInstance().isNotificationPending();
        if (isNewOrder) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                AddressBeforeCreating targetAddress = uncreatedOrder.getDepartureAddress();
                if (targetAddress != null && targetAddress.withCoordinates()) {
                    MapGeoPosition point = new MapGeoPosition(targetAddress);
                    moveCameraTo(point, true);
                    // GoogleMapView gets the camera move twice
                    if (this instanceof GoogleMapView) {
                        moveCameraTo(point, true);
                    }
                    OrderFacade.getInstance().setPendingFlag(false);
                }

            }
        }

        MapGeoPosition[] positions;

        positions = OrderFacade.getInstance().getOrderComment();
        CrewType type = DraraRexManager.getInstance().getCurrentCrewType();
        // Delivery crew types skip the order addresses and go straight to the departure fallback.
        if ((type == null || !type.isDeliveryType()) && (positions == null || positions.length == 0)) {
            List<AddressWithIndex> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                positions = new MapGeoPosition[size];

                // The array keeps the index order of getAddresses(); entries with no address stay
                // null until filterValidPositions runs.
                for (int i = 0; i < size; i++) {
                    AddressWithIndex address = addresses.get(i);
                    if (address != null) {
                        AddressBeforeCreating addressCreating = address.address;
                        if (addressCreating != null) {
                            positions[i] = new MapGeoPosition(addressCreating.getLatitude(), address.address.getLongitude());
                        }
                    }
                }
            }
        }

        if (positions == null || positions.length == 0) {
            AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
            if (departureAddress != null && departureAddress.withCoordinates()) {
                positions = new MapGeoPosition[]{
                        new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude())
                };
            }
        }

        if (positions != null) {
            // A single position is centered even while cameraFrozen is set; only the multi-point
            // path checks it.
            if (positions.length == 1) {
                centerOnPosition(positions[0], true);
            } else {
                positions = filterValidPositions(positions);
                centerLatLng = GeoUtils.getBoundsCenter(positions);
                if (centerLatLng != null && !cameraFrozen) {
                    MapGeoPosition centerPoint = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                    setCenterMarker(centerPoint);
                    showPositions(centerPoint, positions);
                }
            }
        }

    }

    public boolean isCancelledError(MapMarkerDescriptor marker) {
        if (marker == null) {
            return false;
        }

        Integer type = marker.getType();
        if (type == null) {
            return false;
        }

        // True only for a marker whose type is exactly -116; a null marker or null type gives
        // false.
        return type == -116;
    }

    public interface OrderMapListener {
        void onAddressChosen(GeoQuad quad, AddressBeforeCreating address);

        void onItemSelected(MapMarkerDescriptor descriptor);

        void onPositionSelected(MapGeoPosition position);

        void onCityChanged(CityInfo city);

        void onMapLoaded();

        void onMapReady();

        void onAddressSet();

        void onGeocodingStarted();

        void onCameraIdle();

        void onCameraMoveStarted();

        boolean isBackHandled();
    }

    public final void centerOnCityOrLocation() {
        // Nothing moves once an address has been selected or the camera is frozen.
        if (addressSelected || cameraFrozen) {
            return;
        }

        NewAddress newAddress = NewAddressManager.getInstance().getAddress();
        Location currentLocation = LocationStore.getInstance().getLocation();

        // A location with a latitude or longitude of exactly 0 counts as absent here. The current
        // location wins only when no new address is being entered.
        if (currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0
                && (newAddress == null || newAddress.isEmpty())) {
            // Posted rather than applied directly, so the location is applied after the current
            // call returns.
            new Handler().post(() -> applyCurrentLocation(currentLocation));
            return;
        }

        CityInfo city = VtmCityManager.getInstance().getSelectedCity();

        if (newAddress != null && newAddress.hasCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(newAddress.getLatitude(), newAddress.getLongitude());
            centerOnPosition(point, false);
            return;
        } else if (city != null && city.getCityCircle() != null && city.getCityCircle().isValid()) {
            MapGeoPosition point = new MapGeoPosition(city.getCityCircle().getLatitude(), city.getCityCircle().getLongitude());
            centerOnPosition(point, false);

        } else {
            MapGeoPosition point = MapSettings.getInstance().getCenterPosition();
            if (point != null && point.withCoordinates()) {
                // A fresh copy is passed, so centerOnPosition never receives the instance held by
                // MapSettings.
                point = new MapGeoPosition(point.getLatitude(), point.getLongitude());
                centerOnPosition(point, false);
            }
        }
    }

    public void refreshMarkers(Location location) {
        List<CrewInfo> crews = null;
        boolean isMultiStopEnabled = JaldaToRepository.getInstance().isMultiStopEnabled();
        if (!isMultiStopEnabled) {
            crews = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        }

        List<MapMarkerDescriptor> result;

        // Without crews, createCrewAndAddressMarkers is never called, so address markers from
        // getAddresses() are not added either.
        if (crews == null || crews.isEmpty()) {
            result = new ArrayList<>();
        } else {
            CrewInfo assignedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();
            boolean paymentPending = OrderFacade.getInstance().isPaymentPending();
            // The selected crew is passed only while a payment is pending; otherwise null is
            // passed.
            result = MarkerFactory.createCrewAndAddressMarkers(crews, getAddresses(), !paymentPending ? null : assignedCrew, true, getContext());
        }

        if (location != null) {
            result.add(createLocationOverlay(location));
        }

        // Entrance points are shown only at zoom 16 or closer and only once screenType is set.
        if (GeocodingManager.getInstance().isEntrancePointSupported() && screenType != null && getCurrentMapZoom() >= 16.0f) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
            if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(entrancePoints)) {
                ArrayList entrancePointMarkers = MarkerFactory.createEntrancePointMarkers(getContext(), entrancePoints);
                if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(entrancePointMarkers)) {
                    result.addAll(entrancePointMarkers);
                }
            }
        }

        if (NewAddressManager.getInstance().isGeocodingAvailable() && !RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup()
                && OrderFacade.getInstance().getUncreatedOrder().getTrack() == null) {

            if (GeocodingManager.getInstance().isAddressIncomplete() && getCurrentMapZoom() >= 16.0f) {
                List clientAddresses = null;
                // Only the crew screens and ORDER_EDIT have a client address source; any other
                // screenType adds no address markers.
                if (screenType == MapDisplayMode.PRE_SCREEN_CREWS || screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                    clientAddresses = OrderFacade.getInstance().getUncreatedClientAddresses();
                } else if (screenType == MapDisplayMode.ORDER_EDIT) {
                    clientAddresses = OrderFacade.getInstance().getClientAddresses2();
                }

                if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(clientAddresses)) {
                    ArrayList addressMarkers = MarkerFactory.createAddressMarkers(getContext(), clientAddresses);
                    if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(addressMarkers)) {
                        result.addAll(addressMarkers);
                    }
                }
            }
        }

        // An empty result leaves the markers already on the map untouched instead of clearing
        // them.
        if (!result.isEmpty()) {
            // Running animations are cancelled before the marker list is replaced.
            cancelAnimations();
            updateMarkers(result, false);
        }
    }

    public final void centerOnCrewsAndAddresses() {
        CrewInfo crew = OrderFacade.getInstance().getSelectedCrew();
        List<AddressBeforeCreating> addresses = OrderFacade.getInstance().getAddressesForOrder();
        if (crew != null && crew.withCoordinates()) {
            MapGeoPosition crewPosition = new MapGeoPosition(crew);
            AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
            if (departureAddress == null) {
                CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
                if (order != null) {
                    AddressAfterCreating address = order.getDepartureAddress();
                    if (address != null && address.withCoordinates()) {
                        // The created order's departure is converted so both branches frame an
                        // AddressBeforeCreating.
                        departureAddress = new AddressBeforeCreating(address);
                    }

                }
            }

            if (departureAddress != null && departureAddress.withCoordinates()) {
                MapGeoPosition[] points = new MapGeoPosition[2];
                points[0] = crewPosition;
                points[1] = new MapGeoPosition(departureAddress);
                centerLatLng = GeoUtils.getBoundsCenter(points);
                if (centerLatLng != null) {
                    MapGeoPosition centerPoint = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                    setCenterMarker(centerPoint);
                    showPositions(centerPoint, points);
                } else {
                    centerOnPosition(crewPosition, true);
                }
            } else {
                centerOnPosition(crewPosition, true);
            }
        } else if (addresses != null && addresses.size() > 1) {
            MapGeoPosition[] routePoints = OrderFacade.getInstance().getTrackPositions();
            int addressesCount = addresses.size();
            int pointsCount = 0;

            if (routePoints != null) {
                pointsCount = routePoints.length;
            }

            // Addresses fill indices 0..addressesCount-1 and track points follow. For example, 3
            // addresses and 5 track points give an array of 8, with the track at indices 3..7.
            // Slots without coordinates stay null.
            MapGeoPosition[] addressPoints = new MapGeoPosition[addressesCount + pointsCount];

            for (int i = 0; i < addressesCount; i++) {
                AddressBeforeCreating address = addresses.get(i);
                if (address != null && !address.withCoordinates()) {
                    // The address is copied before setAddressToCityCenter, so the order's own
                    // address object keeps its missing coordinates.
                    address = new AddressBeforeCreating(address);
                    setAddressToCityCenter(address);
                }
                if (address != null && address.withCoordinates()) {
                    addressPoints[i] = new MapGeoPosition(address);
                }
            }

            if (pointsCount > 0) {
                for (int i = 0; i < pointsCount; i++) {
                    MapGeoPosition point = routePoints[i];
                    if (point != null && point.withCoordinates()) {
                        addressPoints[i + addressesCount] = point;
                    }
                }
            }

            centerLatLng = GeoUtils.getBoundsCenter(addressPoints);
            if (centerLatLng != null) {
                MapGeoPosition centerPoint = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                showPositions(centerPoint, addressPoints);
            } else {
                // This is the fallback when no bounds center could be computed: the departure
                // first, then the default map center.
                AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    MapGeoPosition point = new MapGeoPosition(departureAddress);
                    centerOnPosition(point, true);
                } else {
                    MapGeoPosition point = MapSettings.getInstance().getCenterPosition();
                    if (point != null && point.withCoordinates()) {
                        centerOnPosition(point, true);
                    }
                }
            }
        } else {
            List<CrewInfo> filteredCrews = CrewListManager.getInstance().getFilteredCrews();
            if (filteredCrews != null && !filteredCrews.isEmpty()) {
                AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
                MapGeoPosition departurePoint = null;
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    departurePoint = new MapGeoPosition(departureAddress);
                }
                int pinsCount = filteredCrews.size();
                if (departurePoint != null) {
                    pinsCount++;
                }

                // The departure point always takes the last slot. For example, 4 crews plus a
                // departure give 5 points, with the departure at index 4.
                MapGeoPosition[] points = new MapGeoPosition[pinsCount];
                for (int i = 0; i < filteredCrews.size(); i++) {
                    points[i] = new MapGeoPosition(filteredCrews.get(i));
                }

                if (departurePoint != null) {
                    points[pinsCount - 1] = departurePoint;
                }
                // Filtered crews are framed only together with a departure point; crews alone
                // leave the camera where it is.
                if (departurePoint != null) {
                    centerLatLng = GeoUtils.getBoundsCenter(points);
                    if (centerLatLng != null) {
                        MapGeoPosition point = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        // Posted to the handler, so the camera moves on a later pass of the looper
                        // rather than during this call.
                        new Handler().post(() -> applyCenterPositions(point, points));
                    } else {
                        MapGeoPosition point = MapSettings.getInstance().getCenterPosition();
                        new Handler().post(() -> applyFallbackPositions(point, points));
                    }
                }
            }
        }
    }

    public final void centerOnNewAddresses() {
        NewAddressContainer container = NewAddressManager.getInstance().getAddressContainer();
        if (container != null) {
            List<NewAddress> addresses = container.getAddresses();
            if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(addresses)) {
                List points = NewAddressManager.getInstance().getPositions(addresses);
                if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(points)) {
                    if (points.size() >= 2) {
                        MapGeoPosition[] positions = new MapGeoPosition[points.size()];
                        points.toArray(positions);
                        centerLatLng = GeoUtils.getBoundsCenter(positions);
                        if (centerLatLng != null && !cameraFrozen) {
                            MapGeoPosition centerPoint = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                            setCenterMarker(centerPoint);
                            showPositions(centerPoint, positions);
                        }
                    } else {
                        centerOnPosition((MapGeoPosition) points.get(0), true);
                    }
                    // Once any new-address position exists, the city center is never used, even
                    // when cameraFrozen blocked the framing.
                    return;
                }
            }
        }
        // Reached when there is no container, no addresses, or no positions.
        centerOnPosition(getCityCenter(), true);
    }

    public boolean isTimeInRange(Date from, Date to) {
        // The current time is converted with OrderTimeManager before comparing, so from and to are
        // read in that local time.
        Date currentDate = OrderTimeManager.getInstance().toLocalTime(new Date());
        return DateTimeHelper.isBetween(currentDate, from, to);
    }

    public final boolean isOrderNotAccepted() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        // True when there is no created order, no state, or the state is waiting_confirm or
        // driver_refused.
        return order == null || order.getState() == null
                || order.getState().equals("waiting_confirm") || order.getState().equals("driver_refused");
    }

    public final void centerOnHistoryOrder() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        OrdersHistoryItem selectedItem = OrdersHistoryManager.getInstance().getSelectedItem();
        TaxiCompanyRepository companyRepository = TaxiCompanyRepository.getInstance();
        MapGeoPosition companyLocation = companyRepository.getPosition();

        if (selectedItem != null) {
            MapGeoPosition point = null;
            Location currentlocation = OrdersHistoryManager.getInstance().getLocation();
            OrderDetails details = selectedItem.getHistoryItemDetails();
            // The history location is used only when the item has details and neither coordinate
            // is exactly 0.
            if (currentlocation != null && currentlocation.getLatitude() != 0 && currentlocation.getLongitude() != 0 && details != null) {
                point = new MapGeoPosition();
                point.setLatitude(currentlocation.getLatitude());
                point.setLongitude(currentlocation.getLongitude());
            }

            AddressAfterCreating departureAddress = selectedItem.getDepartureAddress();
            MapGeoPosition departurePoint = null;
            if (departureAddress != null) {
                departurePoint = new MapGeoPosition();
                departurePoint.setLatitude(departureAddress.getLatitude());
                departurePoint.setLongitude(departureAddress.getLongitude());
            }

            float[] distance = new float[1];
            if (point != null && point.withCoordinates() && departurePoint != null && departurePoint.withCoordinates()) {
                Location.distanceBetween(point.getLatitude(), point.getLongitude(), departurePoint.getLatitude(), departurePoint.getLongitude(), distance);
            }

            // distance[0] stays 0 when either point lacks coordinates, so the whole history branch
            // then does nothing; it never falls back to the created order or the company position.
            double meters = distance[0];
            if (meters > 0) {
                List<MapGeoPosition> points = new ArrayList<>();

                if (point.withCoordinates()) {
                    // Twenty points are made with offsetLocationRandomly from the history location
                    // and the measured distance, then framed with that location as the center. A
                    // null result is skipped, so fewer than 20 points may be framed.
                    for (int i = 0; i < 20; i++) {
                        Location src = new Location("");
                        src.setLatitude(point.getLatitude());
                        src.setLongitude(point.getLongitude());
                        Location location = GeoUtils.offsetLocationRandomly(src, meters);
                        if (location != null) {
                            points.add(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                        }
                    }
                }

                if (!points.isEmpty()) {
                    MapGeoPosition[] testPoints = new MapGeoPosition[points.size()];
                    testPoints = points.toArray(testPoints);

                    if (point.withCoordinates()) {
                        centerLatLng = new LatLng(point.getLatitude(), point.getLongitude());
                        MapGeoPosition centerPoint = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCenterMarker(centerPoint);
                        showPositions(centerPoint, testPoints);
                    }
                }

            }
        } else if (order != null) {
            MapGeoPosition point = null;
            Location specifiedLocation = order.getSpecifiedLocation();
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (specifiedLocation != null && specifiedLocation.getLatitude() != 0.0 && specifiedLocation.getLongitude() != 0.0) {
                point = new MapGeoPosition();
                point.setLatitude(specifiedLocation.getLatitude());
                point.setLongitude(specifiedLocation.getLongitude());
            } else if (assignedCrew != null) {
                point = new MapGeoPosition();
                point.setLatitude(assignedCrew.getLatitude());
                point.setLongitude(assignedCrew.getLongitude());
            }

            centerOnPosition(point, false);

        } else if (companyLocation != null && companyLocation.getLatitude() != 0.0 && companyLocation.getLongitude() != 0.0) {
            MapGeoPosition point = new MapGeoPosition();
            point.setLatitude(companyLocation.getLatitude());
            point.setLongitude(companyLocation.getLongitude());

            centerOnPosition(point, false);
        }
    }

    public boolean isAssignedCrewWithId(int id) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        boolean isAssigned = false;

        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (assignedCrew == null) {
                // The selected crew is used only when a created order exists but has no assigned
                // crew; with no created order the result is always false.
                assignedCrew = OrderFacade.getInstance().getSelectedCrew();
            }

            if (assignedCrew != null && assignedCrew.getId() == id) {
                isAssigned = true;
            }
        }
        return isAssigned;
    }

    public boolean isAssignedCrew(MapMarkerDescriptor marker) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return false;
        }
        CrewInfo assignedCrew = order.getAssignedCrew();
        if (assignedCrew == null) {
            return false;
        }
        // The marker type doubles as the crew id here. Unlike isAssignedCrewWithId, there is no
        // fallback to the selected crew.
        return marker != null && marker.getType() == assignedCrew.getId();
    }

    public boolean isDepartureInRoute(MapGeoPosition[] positions) {

        boolean departureInRoute = false;
        if (positions != null && positions.length > 1) {
            // The crew screen counts any route of two or more points as containing the departure,
            // without comparing positions.
            if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                return true;
            } else {
                // A created order's departure takes precedence; the uncreated order is consulted
                // only when no created order exists. The result is false when the departure has no
                // coordinates.
                CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
                if (order != null) {
                    AddressAfterCreating address = order.getDepartureAddress();
                    if (address != null && address.withCoordinates()) {
                        MapGeoPosition startPoint = positions[0];
                        MapGeoPosition endPoint = positions[positions.length - 1];
                        return isCloserToAddress(address, startPoint, endPoint);
                    }
                } else {
                    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                    if (uncreatedOrder != null) {
                        AddressBeforeCreating address = uncreatedOrder.getDepartureAddress();
                        if (address != null && address.withCoordinates()) {
                            MapGeoPosition startPoint = positions[0];
                            MapGeoPosition endPoint = positions[positions.length - 1];
                            return isCloserToAddress(address, startPoint, endPoint);
                        }
                    }
                }
            }

        }

        return departureInRoute;
    }

    public final boolean hasDifferentPositions(MapGeoPosition[] positions) {
        if (positions == null || positions.length <= 1) {
            return false;
        }
        MapGeoPosition previousPoint = null;

        for (MapGeoPosition point : positions) {
            // A null entry resets the comparison, so [null, A] gives false, while [A, null] gives
            // true because A.equals(null) is false. [A, A, B] returns true on reaching B.
            if (previousPoint != null && !previousPoint.equals(point)) {
                return true;
            }

            previousPoint = point;
        }

        return false;
    }

    // Drops null entries; the original array is returned when nothing is left
    public final MapGeoPosition[] removeNullPositions(MapGeoPosition[] positions) {
        // Order is kept, so [A, null, B] becomes [A, B]; an all-null array comes back unchanged,
        // nulls included.
        if (positions != null && positions.length > 0) {
            List<MapGeoPosition> list = new ArrayList<>(Arrays.asList(positions));
            List<MapGeoPosition> nonNullPoints = new ArrayList<>();
            for (MapGeoPosition point : list) {
                if (point != null) {
                    nonNullPoints.add(point);
                }
            }

            if (!nonNullPoints.isEmpty()) {
                positions = nonNullPoints.toArray(new MapGeoPosition[nonNullPoints.size()]);
            }
        }
        return positions;
    }
}
