package com.zenrenix.obsavan.view.view.map.maps;

import android.location.Location;
import android.os.Handler;

import app.ui.base.BaseCustomView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.Address;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import crews.CrewListManager;

import favorite.AddressCreatedListener;

import geo.markers.GeoQuad;

import app.geocoding.GeocodingManager;

import geometry.CityGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.location.LocationStore;

import app.map.descriptor.InitiationStage;
import mapdescriptor.ListTab;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.PointFocus;

import app.map2.MapSettings;

import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;

import app.order.OrderFacade;

import app.promotion.PromoCodeController;

import crew.gps.RoadEventsRepository;

import app.routes.RoutesState;

import jaldato.JaldaToRepository;

import app.vtm.selection.VtmCityManager;

public abstract class AbstractAddressMap extends BaseCustomView {

    public boolean shouldUseGeocoding;
    public int pinTopMargin;
    public gn.b_2 cityTask;
    public gn.b_2 destinationMarkers;
    public ListTab selectedListTab;
    public boolean canGeocodeFromCurrentPosition;
    public boolean isCombinedOrder;
    public boolean chatMode;
    public boolean canGeocodeFromMapPosition;
    public int bottomPadding;
    public MapRouteDescriptor routeMarker;
    public boolean mapVisible;
    public boolean isDirty;
    public LatLng centerLatLng;
    public boolean cameraMoving;
    public AddressCreatedListener addressSelectedListener;
    public OrderMapListener listener;
    public boolean isRouteShown;
    public int zoomLevel;
    public int arrivalCount;
    public float zoomLevel2;
    public UpdatedOrder updatedOrder;
    public boolean isPinned;
    public JaldaToOrder2 createdSpecialOrder;
    public boolean userInteracted;
    public MapSettings.MapType mapType;
    public MapMode mode;
    public PointFocus addressKind;
    public Handler delayHandler;
    public Runnable delayedTask;
    public gn.b_2 routeTask;
    public MapDisplayMode screenType;
    public MapDisplayMode previousLayer;
    public boolean shouldUseCoordinatesCorrection;
    public boolean initialZoomPending = true;
    public MapGeoPosition currentPosition = new MapGeoPosition();
    public InitiationStage initState = InitiationStage.FIRST_INITIATING;
    public boolean cameraFixed = false;
    public boolean needToAnimateAfterGeocoding = true;
    public boolean needToUpdateCrews = true;
    public boolean isAutoCenterEnabled = true;
    public boolean isActive = true;
    public boolean isDestinationVisible = true;

    public final void initiateScreen() {
        // Under YANDEX the first call does nothing and leaves the stage at FIRST_INITIATING;
        // onLayout advances it anyway.
        if (initState.equals(InitiationStage.FIRST_INITIATING) && (MapSettings.getInstance().getMapType() != MapSettings.MapType.YANDEX)) {
            // The first call only switches the stage and, outside DOUBLE_GIS_VECTOR and the two
            // history screens, jumps without animation to currentPosition. Screen-specific
            // centering starts from the next call.
            initState = InitiationStage.AFTER_FIRST_INITIATING;
            if (MapSettings.getInstance().getMapType() != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                if (screenType != MapDisplayMode.ORDERS_HISTORY && screenType != MapDisplayMode.ORDERS_HISTORY_DETAIL)
                    centerOnPosition(currentPosition, false);
            }
        } else if (initState.equals(InitiationStage.AFTER_FIRST_INITIATING)) {
            // With no screen type set, the order address is used, same as the default branch.
            if (screenType != null) {
                switch (screenType) {
                    case MAIN_SCREEN_CREWS:
                        centerOnCurrentPositions();
                        break;
                    case RIPPLE_ANIMATION:
                        showCreatedOrderRoute();
                        break;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        centerOnCrewsAndAddresses();
                        break;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        showCrewDepartureRoute();
                        break;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        drawOrderRoute();
                        break;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        centerOnOrderTarget();
                        break;
                    case SPECIAL_TRANSPORT_HISTORY:
                        showOrderRoute();
                        break;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        showOrderHistoryRoute();
                        break;
                    case CHAT:
                        centerOnCurrentPosition();
                        break;
                    case ORDER_EDIT:
                        if (!OrderFacade.getInstance().isMapPresent())
                            moveToSelectedPoint();
                        break;
                    case DRIVER_LOCATION:
                        centerOnHistoryOrder();
                        break;
                    case STOPS_BUSES_ADDRESSES:
                        if (RoutesState.getInstance().isReadyForRoute())
                            fitMapToPositions();
                        else
                            showAllPoints();
                        break;
                    case NEW_ADDRESS_FORM:
                        centerOnCityOrLocation();
                        break;
                    case NEW_ADDRESSES_LIST:
                        centerOnNewAddresses();
                        break;
                    case SPECIAL_TRANSPORT_RIPPLE_ANIMATION:
                        if (!OrderFacade.getInstance().isMapPresent())
                            updateJaldaToMap();
                        break;
                    case SPECIAL_TRANSPORT_CREW_ASSIGNED:
                        showJaldaToRoute();
                        break;
                    case SPECIAL_TRANSPORT_CREW_IN_WORK:
                        focusOnJaldaTo();
                        break;
                    case SPECIAL_TRANSPORT_DEPARTURE_SELECT:
                        resetCenter();
                        break;
                    case VEHICLE_SHARING_SELECT:
                        centerOnDefaultPosition();
                        break;
                    case VEHICLE_SHARING_PARKING:
                        centerOnBestPosition();
                        break;
                    default:
                        centerOnOrderAddress();
                }
            } else
                centerOnOrderAddress();
        }
    }

    public void cancelLocationTask() {
        if (destinationMarkers != null) {
            // The location task is always cancelled and cleared, whatever its state.
            destinationMarkers.d();
            destinationMarkers = null;
        }
    }

    public void cancelRouteTask() {
        // When i() returns true the task is neither cancelled nor cleared, so the field keeps its
        // reference.
        if (routeTask != null && !routeTask.i()) {
            routeTask.d();
            routeTask = null;
        }
    }

    public void cancelCityTask() {
        // Unlike the other cancel methods, this one never sets cityTask to null.
        if (cityTask != null && !cityTask.i()) {
            cityTask.d();
        }
    }

    public boolean isSelectedCrewMarker(MapMarkerDescriptor marker) {
        // Only the crew-listing screens can have a selected crew marker; elsewhere this is always
        // false.
        if (screenType != MapDisplayMode.MAIN_SCREEN_CREWS && screenType != MapDisplayMode.PRE_SCREEN_CREWS && screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
            return false;
        if (marker == null)
            return false;
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null)
            return false;
        CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();
        if (selectedCrew == null)
            return false;
        Integer type = marker.getType();
        if (type == null)
            return false;
        // The marker type is compared with the id of the crew chosen in the uncreated order.
        return selectedCrew.getId() == type;
    }

    public boolean isMyLocationAllowed() {
        // On the main crew and ripple screens the location is allowed only while the order is
        // finishable. Every other screen, including a null type, allows it.
        return (screenType != MapDisplayMode.MAIN_SCREEN_CREWS && screenType != MapDisplayMode.RIPPLE_ANIMATION) || OrderFacade.getInstance().isOrderFinishable();
    }

    public void cancelDelayedRefresh() {
        // Nothing happens unless both were set by scheduleDelayedRefresh; both are cleared, so a
        // second call does nothing.
        if (delayHandler != null && delayedTask != null) {
            delayHandler.removeCallbacks(delayedTask);
            delayHandler = null;
            delayedTask = null;
        }
    }

    public boolean isSpecialMarker(MapMarkerDescriptor marker) {
        if (marker == null)
            return false;
        Integer type = marker.getType();
        if (type == null)
            return false;
        // Markers without a type are never special; only types -101 and -100 match.
        return type == -101 || type == -100;
    }

    public boolean isDriverMarker(MapMarkerDescriptor marker) {
        if (marker == null)
            return false;
        Integer type = marker.getType();
        if (type == null)
            return false;
        // Only type -114 counts; a null marker or type gives false.
        return type == -114;
    }

    /**
     * Inserts a midpoint next to a random position until the array holds 50 positions.
     */
    public MapGeoPosition[] addIntermediatePoints(MapGeoPosition[] coordinates) {
        // Null, single-position and 50-or-more arrays come back unchanged. Each call inserts
        // exactly one position and recurses, so 3 positions take 47 more calls to reach 50.
        if (coordinates == null || coordinates.length <= 1 || coordinates.length >= 50)
            return coordinates;
        int i = NumberUtils.randomIntInRange(1, coordinates.length - 1);

        MapGeoPosition[] result2 = new MapGeoPosition[coordinates.length + 1];
        MapGeoPosition middlePoint;
        // If either neighbour is null or lacks coordinates the midpoint is null, and that null is
        // inserted as well.
        if (coordinates.length == 2) {
            MapGeoPosition currentMarker = coordinates[0];
            MapGeoPosition nextMarker = coordinates[1];
            middlePoint = (currentMarker != null && currentMarker.withCoordinates() && nextMarker != null && nextMarker.withCoordinates()) ? CityGeometry.getMidpoint(currentMarker.getLatitude(), currentMarker.getLongitude(), nextMarker.getLatitude(), nextMarker.getLongitude()) : null;
        } else {
            // When the pair after i still lies before the last index, the midpoint of i and i+1
            // goes between them at index i+1; otherwise the midpoint of i-1 and i goes in at index
            // i.
            if (i + 1 < coordinates.length - 1) {
                MapGeoPosition currentMarker = coordinates[i];
                MapGeoPosition nextMarker = coordinates[i + 1];
                middlePoint = (currentMarker != null && currentMarker.withCoordinates() && nextMarker != null && nextMarker.withCoordinates()) ? CityGeometry.getMidpoint(currentMarker.getLatitude(), currentMarker.getLongitude(), nextMarker.getLatitude(), nextMarker.getLongitude()) : null;
                i++;
            } else {
                MapGeoPosition currentMarker = coordinates[i];
                MapGeoPosition nextMarker = coordinates[i - 1];
                middlePoint = (currentMarker != null && currentMarker.withCoordinates() && nextMarker != null && nextMarker.withCoordinates()) ? CityGeometry.getMidpoint(currentMarker.getLatitude(), currentMarker.getLongitude(), nextMarker.getLatitude(), nextMarker.getLongitude()) : null;
            }
        }


        List list = new ArrayList<>(Arrays.asList(coordinates));
        if (coordinates.length == 2)
            list.add(1, middlePoint);
        else
            list.add(i, middlePoint);
        list.toArray(result2);
        return addIntermediatePoints(result2);
    }

    public final List densifyPath(List coordinates, int segmentMeters) {
        // Returns null, not an empty list, for null or empty input or a non-positive segment
        // length.
        if (coordinates == null || coordinates.isEmpty() || segmentMeters <= 0)
            return null;
        int size = coordinates.size();
        // Capacity allows for 25 percent growth; the list grows past it as needed.
        List result = new ArrayList<>((int) (size * 1.25));
        boolean addedPoints = false;
        for (int i = 0; i < size; i++) {
            MapGeoPosition currentMarker = (MapGeoPosition) coordinates.get(i);
            result.add(currentMarker);
            if (i + 1 >= size)
                continue; // no next point for building segment
            MapGeoPosition nextMarker = (MapGeoPosition) coordinates.get(i + 1);
            if (currentMarker == null || !currentMarker.withCoordinates() || nextMarker == null || !nextMarker.withCoordinates())
                continue;

            LatLng currentPoint = new LatLng(currentMarker.getLatitude(), currentMarker.getLongitude());
            LatLng nextPoint = new LatLng(nextMarker.getLatitude(), nextMarker.getLongitude());
            // The value from bc.b_2.b is truncated to a whole number before dividing; with
            // segmentMeters 100, 250 gives 2.5 and gets a midpoint, while 200 gives exactly 2 and
            // does not.
            if (((double) (int) bc.b_2.b(currentPoint, nextPoint) / segmentMeters) > 2) {
                result.add(GeoUtils.interpolate(currentPoint.latitude, currentPoint.longitude, nextPoint.latitude, nextPoint.longitude));
                addedPoints = true;
            }
        }
        // Every pass that inserted a point runs again over the longer list, so a gap keeps being
        // split until no neighbouring pair exceeds the ratio. The next pass casts each element,
        // interpolated ones included, to MapGeoPosition.
        return addedPoints ? densifyPath(result, segmentMeters) : result;
    }

    public final void showWorkAddressAndCrews() {
        List markers = new ArrayList<>();
        AddressAfterCreating workAddress = getWorkAddress();
        // The work address, the crews of active special transport orders that have coordinates,
        // and road events when enabled are shown together.
        if (workAddress != null)
            markers.add(new MapMarkerDescriptor(workAddress, true, getContext()));
        List orders = JaldaToRepository.getInstance().getActiveOrders();
        if (!orders.isEmpty()) {
            for (JaldaToOrder order : (List<JaldaToOrder>) orders) {
                if (order != null) {
                    CrewInfo crewInfo = order.getCrewInfo();
                    if (crewInfo != null && crewInfo.withCoordinates()) {
                        MapMarkerDescriptor crewMarker = MarkerFactory.createCrewMarker(crewInfo, getContext());
                        if (crewMarker != null)
                            markers.add(crewMarker);
                    }
                }
            }
        }
        if (RoadEventsRepository.getInstance().isEnabled()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List eventMarkers = MarkerFactory.createMarkers(events, getContext());
                if (!eventMarkers.isEmpty())
                    markers.addAll(eventMarkers);
            }
        }
        // showMarkers is not called when nothing was collected.
        if (!markers.isEmpty())
            showMarkers(markers, true);
    }

    public void setTouchedByUser(boolean touchedByUser) {
        isCombinedOrder = touchedByUser;
    }

    public abstract void setCenterMarker(MapGeoPosition coordinate);

    public void refreshMarkers2() {
        cancelDelayedUpdate();

    }

    public abstract boolean isMapLoaded();

    public void scheduleDelayedRefresh() {
        // Each call replaces the stored handler and task, so only the most recently posted
        // clearPendingPosition can still be removed by cancelDelayedRefresh.
        delayedTask = this::clearPendingPosition;
        // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one, as the UI thread does.
        delayHandler = new Handler();
        delayHandler.postDelayed(delayedTask, 1500);
    }

    public void enableAutoCenterDelayed() {
        // This post is not stored anywhere and cannot be cancelled.
        new Handler().postDelayed(() -> enableAutoCenter(), 500L);
    }

    public boolean isFirstInitiating() {
        return initState == InitiationStage.FIRST_INITIATING;
    }

    public boolean isCurrentMapType() {
        return MapSettings.getInstance().getMapType() == getMapType();
    }

    public abstract void clearOverlays2();

    public void setAddressToCityCenter(Address address) {
        // A null address is ignored. The city center is preferred, then the map center, and if
        // both are null the address keeps its coordinates.
        if (address != null) {
            MapGeoPosition cityCenter = getCityCenter();
            if (cityCenter != null) {
                address.setLatitude(cityCenter.getLatitude());
                address.setLongitude(cityCenter.getLongitude());
            } else {
                MapGeoPosition center = getMapCenter();
                if (center != null) {
                    address.setLatitude(center.getLatitude());
                    address.setLongitude(center.getLongitude());
                }
            }
        }
    }

    /**
     * Drawing all points on map at screen by crews and addresses list.
     */
    public final void showAllPoints() {
        // Nothing is drawn while auto-centering is off, when autocomplete is disabled, or when
        // local search is on.
        if (!isAutoCenterEnabled)
            return;
        if (!GeocodingManager.getInstance().isAutoCompleteEnabled() || GeocodingManager.getInstance().isLocalSearchEnabled())
            return;
        Location location;
        MapGeoPosition[] result;
        List list = null;
        Route route = RoutesState.getInstance().getSelectedRoute();
        // Route coordinates, its stops, the device location and the order addresses are gathered
        // only when a route is selected.
        if (route != null) {
            list = ArrayUtils.asList(route.getCoordinates());
            List stops = collectRouteStops(route);
            if (!stops.isEmpty()) {
                Iterator localIterator = stops.iterator();
                while (localIterator.hasNext()) {
                    Stop stop = (Stop) localIterator.next();
                    if ((stop != null) && stop.withCoordinates())
                        list.add(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()));
                }
            }
            location = LocationStore.getInstance().getLocation();
            // A location with either coordinate exactly 0 is treated as unknown.
            if ((location != null) && (location.getLatitude() != 0.0D) && (location.getLongitude() != 0.0D))
                list.add(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
            List arr = getAddresses();
            if (!arr.isEmpty()) {
                for (int n = arr.size(), m = 0; m < n; m++) {
                    AddressWithIndex address = (AddressWithIndex) arr.get(m);
                    if ((address != null) && (address.address != null))
                        list.add(new MapGeoPosition(address.address.getLatitude(), address.address.getLongitude()));
                }
            }
        }
        if (list == null)
            list = new ArrayList();
        // The departure address is a fallback used only when nothing else was collected.
        if (list.isEmpty()) {
            AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
            if ((departureAddress != null) && (departureAddress.withCoordinates()))
                list.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        List listWithout = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        if (!ArrayUtils.isNullOrEmpty(listWithout)) {
            Iterator it = listWithout.iterator();
            while (it.hasNext()) {
                CrewInfo crew = (CrewInfo) it.next();
                // Only crews with both latitude and longitude strictly above zero are included.
                if ((crew != null) && (crew.getLatitude() > 0.0D) && (crew.getLongitude() > 0.0D))
                    list.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
            }
        }
        int n = list.size();
        MapGeoPosition[] startingPoint = new MapGeoPosition[n];
        list.toArray(startingPoint);
        // A single point is centered on directly with animation; two or more, and also an empty
        // list, go through filtering and the computed center.
        if (startingPoint.length == 1) {
            centerOnPosition(startingPoint[0], true);
        } else {
            result = filterValidPositions(startingPoint);
            centerLatLng = GeoUtils.getCenter(result);
            // When the center cannot be computed or the camera is fixed, neither the center marker
            // nor the positions are updated.
            if ((centerLatLng != null) && (!cameraFixed)) {
                MapGeoPosition coordinate = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                setCenterMarker(coordinate);
                showPositions(coordinate, result);
            }
        }
    }

    public final void centerOnCurrentPosition() {
        // Once the user has moved the map, it is not recentered here.
        if (!userInteracted) {
            Location orderLocation = OrderFacade.getInstance().getOrderLocation();
            Location deviceLocation = LocationStore.getInstance().getLocation();
            CityInfo city = VtmCityManager.getInstance().getSelectedCity();
            MapGeoPosition savedPosition = MapSettings.getInstance().getSavedPosition();
            MapGeoPosition orderDeparture = getOrderDeparture();
            // Sources are tried in order: order location, device location, order departure,
            // selected city, saved position. The first usable one wins, and zero in either
            // coordinate counts as missing.
            if (orderLocation != null && orderLocation.getLatitude() != 0.0 && orderLocation.getLongitude() != 0.0) {
                MapGeoPosition position = new MapGeoPosition(orderLocation);
                // Camera calls are posted, so they run after the current message on this thread
                // rather than inside it.
                new Handler().post(() -> moveCameraTo(position));
            } else if (deviceLocation != null && deviceLocation.getLatitude() != 0.0 && deviceLocation.getLongitude() != 0.0) {
                MapGeoPosition position = new MapGeoPosition(deviceLocation);
                // Only the device location goes through animateCameraTo; the order location uses
                // moveCameraTo.
                new Handler().post(() -> animateCameraTo(position));
            } else if (orderDeparture != null && orderDeparture.withCoordinates()) {
                new Handler().post(() -> moveToOrderDeparture(orderDeparture));
            } else if (city != null) {
                CityInfo.CityCircle cityCircle = city.getCityCircle();
                if (cityCircle != null && cityCircle.centerExists()) {
                    MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                    new Handler().post(() -> moveToCityCenter(position));
                } else {
                    // With a selected city that has no center, the saved position is passed on
                    // unchecked, even if null or without coordinates.
                    new Handler().post(() -> moveToCityFallbackPosition(savedPosition));
                }
            } else if (savedPosition != null && savedPosition.withCoordinates()) {
                new Handler().post(() -> moveToStoredPosition(savedPosition));
            }
        }
    }

    public void setLockZoomAnimation(boolean initialZoomPending) {
        this.initialZoomPending = initialZoomPending;
    }

    public void setBalancedOrderTrack(MapRouteDescriptor routeMarker) {
        if (routeMarker != null) {
            // Nulls are removed before densifying so most midpoints come from real neighbours;
            // outliers are filtered and the count reduced afterwards.
            MapGeoPosition[] correctWaypoints = removeNullPositions(routeMarker.getCoordinates());
            correctWaypoints = addIntermediatePoints(correctWaypoints);
            MapGeoPosition[] incorrectWaypoints = filterOutlierPositions(correctWaypoints);
            if (correctWaypoints != null && incorrectWaypoints != null && correctWaypoints.length != incorrectWaypoints.length) {
                routeMarker.setWaypoints(incorrectWaypoints);
            }
            // The final waypoints are always the filtered array after reducePositionCount.
            routeMarker.setWaypoints(reducePositionCount(incorrectWaypoints));
            System.gc();
        }
    }

    public void setBalancedTrack(MapRouteDescriptor routeMarker) {
        MapGeoPosition[] correctWaypoints;
        MapGeoPosition correctAssignedCrewPosition;
        MapGeoPosition[] possibleLocation;
        MapGeoPosition[] incorrectWaypoints;
        // routeMarker is dereferenced without a check, so it must not be null.
        correctWaypoints = removeNullPositions(routeMarker.getCoordinates());
        correctWaypoints = addIntermediatePoints(correctWaypoints);
        // The assigned crew position is appended only when there is no route to the source.
        if (hasRouteToSource()) {
            correctAssignedCrewPosition = null;
        } else {
            correctAssignedCrewPosition = getAssignedCrewPosition();
        }
        if (correctAssignedCrewPosition != null) {
            possibleLocation = appendCrewPosition(correctWaypoints, correctAssignedCrewPosition);
            // Waypoints are rewritten only while the stored routeMarker field has none yet and
            // filtering dropped at least one position; otherwise the passed descriptor keeps its
            // own.
            if (this.routeMarker == null || this.routeMarker.getWaypoints() == null) {
                incorrectWaypoints = filterOutlierPositions(possibleLocation);
                if (possibleLocation != null && incorrectWaypoints != null && possibleLocation.length != incorrectWaypoints.length) {
                    routeMarker.setWaypoints(reducePositionCount(incorrectWaypoints));
                }
            }
        } else {
            if (this.routeMarker == null || this.routeMarker.getWaypoints() == null) {
                possibleLocation = filterOutlierPositions(correctWaypoints);
                if (correctWaypoints != null && possibleLocation != null && correctWaypoints.length != possibleLocation.length) {
                    routeMarker.setWaypoints(reducePositionCount(possibleLocation));
                }
            }
        }
        System.gc();
    }

    public void setNeedCheckAllPointVisible(boolean visible) {
        isDestinationVisible = visible;
    }


    @Override
    public void onDetachedFromWindow() {
        // Geocoding is cancelled before the superclass handles the detach.
        cancelGeocode();
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This runs on every layout pass but acts only on the first. The stage moves past
        // FIRST_INITIATING even when initiateScreen is skipped because the compare link is ready.
        if (initState.equals(InitiationStage.FIRST_INITIATING)) {
            if (!PromoCodeController.getInstance().isCompareLinkReady())
                initiateScreen();
            initState = InitiationStage.AFTER_FIRST_INITIATING;
        }
    }

    public void setFavoriteEditListener(AddressCreatedListener listener) {
        addressSelectedListener = listener;
    }

    public void setStopEditedNow(boolean isStopEditedNow) {
        this.isPinned = isStopEditedNow;
    }

    public abstract void setZoom(float zoom);

    public void setBottomPadding(int padding) {
        // Paddings above three quarters of the screen height are ignored and the old value stays;
        // on a 2000 px screen, 1500 is accepted and 1501 is not.
        if (padding <= ScreenUtils.getScreenHeight() * 0.75F)
            bottomPadding = padding;
    }

    public void setPinTopMargin(int value) {
        pinTopMargin = value;
    }

    public void setAddressTypeToSelectByMoving(PointFocus addressKind) {
        this.addressKind = addressKind;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setCreatedSpecialOrder(JaldaToOrder2 createdSpecialOrder) {
        this.createdSpecialOrder = createdSpecialOrder;
    }

    public void setDisplayType(MapMode mode) {
        this.mode = mode;
    }

    public void setInDispatcherChat(boolean inDispatcherChat) {
        chatMode = inDispatcherChat;
    }

    public void setListener(OrderMapListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(MapGeoPosition currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setMapType(MapSettings.MapType mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean visible) {
        mapVisible = visible;
    }

    public void setMarkersDisplayingType(MapDisplayMode screenType) {
        // The type in use before this call is kept in previousLayer; setting the same value twice
        // makes both equal.
        previousLayer = this.screenType;
        this.screenType = screenType;
    }

    public void setNeedToAnimateAfterGeocoding(boolean needToAnimate) {
        needToAnimateAfterGeocoding = needToAnimate;
    }

    public void setNeedToUpdateCrews(boolean needToUpdate) {
        needToUpdateCrews = needToUpdate;
    }

    public void setSelectedListTab(ListTab tab) {
        selectedListTab = tab;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setShouldUseGeocoding(boolean shouldUse) {
        shouldUseGeocoding = shouldUse;
    }

    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public interface OrderMapListener {
        void onMapLoaded();

        void onMapLoaded2();

        void onPositionSelected(MapGeoPosition coordinate);

        void onAddressSet();

        void onAddressChosen(GeoQuad cameraBox, AddressBeforeCreating address);

        void onCityChanged(CityInfo city);

        void onGeocodingStarted();

        void onCameraIdle();

        void onCameraIdle2();

        void onItemSelected(MapMarkerDescriptor marker);

        boolean isBackHandled();
    }

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT;

        public static MapMode[] getAllModes() {
            // A new array in declaration order is built on every call.
            return new MapMode[]{
                    CREATE_ORDER,
                    FAVORITE_ADDRESS,
                    UPDATE_ORDER,
                    NEW_ADDRESS,
                    DISPATCHER_CHAT
            };
        }
    }
}
