package com.zenrenix.obsavan.view.view.map.maps;

import app.map.descriptor.AddressFilter;
import app.map.descriptor.InitiationStage;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.PointFocus;
import app.map2.MapSettings;
import app.order.OrderFacade;
import app.geocoding.GeocodingManager;
import app.drararex.DraraRexManager;
import app.ui.base.BaseCustomView;
import app.ui.base.MapGestureTracker;
import app.vtm.selection.VtmCityManager;
import crew.gps.RoadEventsRepository;
import crews.CrewListManager;
import geo.markers.GeoQuad;
import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;
import geometry.CityGeometry;
import logging.ErrorLogger;
import favorite.AddressCreatedListener;
import settings.FormatSettings;
import jaldato.JaldaToRepository;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractAddressMap extends BaseCustomView {
    /**
     * The padding is read once, when the class loads, from the application's resources, so
     * ObsavanApplication.instance() must already exist. The cast drops the fraction, for example
     * 16.8 px becomes 16.
     */
    public static final int standardMapPadding = (int) ObsavanApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);
    public static final int longMapPadding = (int) ObsavanApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);

    public interface OrderMapListener {
        void onCameraIdle();

        void onMapLoaded();

        void onMapReady();

        void onCameraMoveStarted();

        void onGeocodingStarted();

        void onAddressChosen(GeoQuad geoQuad, AddressBeforeCreating address);

        void onCityChanged(CityInfo cityInfo);

        void onAddressSet();

        void onItemSelected(MapMarkerDescriptor marker);

        void onPositionSelected(MapGeoPosition mapGeoPosition);

        boolean isBackHandled();
    }

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT
    }

    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public MapMode mode;
    public OrderMapListener listener;
    public AddressCreatedListener addressSelectedListener;
    public boolean isMapReady;
    public boolean cameraMoving;
    public boolean cameraAnimating;
    public boolean cameraFixed;

    public boolean autoCenter = true;

    public eo.b_2 positionSubject = eo.b_2.s0();
    public final gn.a_2 pendingRequests = new gn.a_2();

    public final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public boolean cameraFrozen = false;
    public boolean isDirty;

    public MapDisplayMode screenType;
    public boolean chatMode;
    public boolean isCombinedOrder;
    public boolean addressSelected;

    public boolean initialZoomPending = true;
    public InitiationStage initState = InitiationStage.FIRST_INITIATING;

    public AddressFilter addressOverlay;

    public gn.a_2 crewMarkerList = new gn.a_2();

    public PointFocus addressKind;
    public UpdatedOrder updatedOrder;
    public JaldaToOrder2 createdSpecialOrder;

    public boolean isCameraLocked;
    public boolean isPinned;
    public gn.b_2 routeTask;

    public gn.b_2 cityTask;
    public gn.b_2 addressMarkersTask;
    public gn.b_2 destinationMarkersTask;
    public gn.b_2 crewMarkersTask;
    public gn.b_2 combinedRouteTask;

    public boolean showAddressMarkers = true;

    public MapGeoPosition currentPosition = new MapGeoPosition();

    public int bottomPadding;
    public boolean delayedUpdatePending = true;
    public boolean isDestinationVisible = true;
    public boolean isCrewVisible = true;
    public boolean updateOnLayout = true;

    public int routeStep;
    public MapSettings.MapType mapType;
    public int mapTypeIndex;
    public float lastZoom;
    public long lastUpdateTime;
    public float currentZoom;
    public int zoomLevel;
    public long animationStart;
    public MotionEvent lastMotionEvent;
    public long lastClickTime;
    public GestureDetector gestureDetector;
    public MapRouteDescriptor clientMarker;
    public MapRouteDescriptor routeMarker;
    public MapRouteDescriptor destinationMarker;
    public MapRouteDescriptor departureMarker;
    public MapRouteDescriptor suggestedCrewMarker;
    public MapRouteDescriptor crewMarker;
    public MapRouteDescriptor assignedCrewMarker;
    /**
     * Copy-on-write list: iterating it never throws ConcurrentModificationException, even while
     * other code adds to it.
     */
    public List pendingMarkers = new CopyOnWriteArrayList<>();

    public boolean isAutoCenterEnabled = true;
    public boolean isInitialized;
    public boolean isActive = true;

    public float startZoom = -1.0F;
    public float endZoom = -1.0F;
    public int arrivalCount;

    public Runnable pendingTask;
    public Handler uiHandler;
    public Runnable cameraTask;
    public Handler cameraHandler;

    public boolean isPositionPending;
    public MapGeoPosition pendingPosition;
    public Handler delayHandler;
    public Runnable delayedTask;
    public int currentRequestId;
    public MapGestureTracker mapLayer;
    public int pinTopMargin;
    public int haloColorFaded;
    public boolean firstDrawPending;
    public boolean canGeocodeFromMapPosition;
    public boolean canGeocodeFromCurrentPosition;
    public dn.o_2 dataSource;
    public int cameraMoveCount;
    public MapDisplayMode previousLayer;
    // Центр карты.
    public LatLng centerLatLng;
    public boolean isMapLoaded;

    /**
     * Конструктор.
     *
     * @param context текущий контекст.
     */
    public AbstractAddressMap(Context context) {
        super(context);
    }

    /**
     * Crews count as available only while POI search is off.
     */
    public static boolean isCrewAvailable(GeocodingManager geocodingManager, MapGeoPosition mapCenter) {
        return !geocodingManager.isPoiSearchEnabled();
    }

    // Создаёт адрес из первой подсказки геокодера либо по координатам центра карты.
    public static AddressBeforeCreating createAddressFromSuggestions(MapGeoPosition mapCenter, GeoPosition geoPosition,
            List suggestions) {
        // A first suggestion without coordinates takes the map center's coordinates, so the
        // address built below always carries a point.
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            SuggestedAddress suggestedAddress = (SuggestedAddress) suggestions.get(0);
            if (suggestedAddress != null && !suggestedAddress.withCoordinates()) {
                suggestedAddress.setLatitude(mapCenter.getLatitude());
                suggestedAddress.setLongitude(mapCenter.getLongitude());
            }
        }
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            SuggestedAddress suggestedAddress = (SuggestedAddress) suggestions.get(0);
            if (suggestedAddress != null && !suggestedAddress.withCoordinates()) {
                suggestedAddress.setLatitude(mapCenter.getLatitude());
                suggestedAddress.setLongitude(mapCenter.getLongitude());
            }
        }
        AddressBeforeCreating address;
        // An empty list or a null first entry falls back to an address built from the map center's
        // coordinates.
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            address = new AddressBeforeCreating((SuggestedAddress) suggestions.get(0), "map");
        } else {
            address = new AddressBeforeCreatingByCoordinate(mapCenter);
        }
        // geoPosition must not be null; its geocode start time is copied in both branches.
        address.setGeocodeStartTime(geoPosition.getGeocodeStartTime());
        // The city is set only from a suggestion; the coordinate fallback gets no city here.
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            address.setCity(((SuggestedAddress) suggestions.get(0)).getCity());
        }
        return address;
    }

    /**
     * Marks geocoding as complete in the manager and returns the same address unchanged.
     */
    public static AddressBeforeCreating finishAddressGeocoding(AddressBeforeCreating address) {
        GeocodingManager.getInstance().completeGeocoding();
        return address;
    }

    /**
     * On a geocoding failure the error is logged, and the caller still gets an address at the map
     * center.
     */
    public static AddressBeforeCreating addressFromError(MapGeoPosition mapCenter, Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        return new AddressBeforeCreatingByCoordinate(mapCenter);
    }

    /**
     * Marker list for the order being created, in the order departure (index 0), intermediate
     * points (index 2), destination (index 1). Any of the early checks returns an empty list,
     * never null.
     */
    private List<AddressWithIndex> getAddresses() {
        List<AddressWithIndex> addressesWithPoint = new ArrayList<>();

        if (screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
            return addressesWithPoint;
        }
        // An incomplete address hides all markers unless map addresses are enabled in the format
        // settings.
        if (GeocodingManager.getInstance().isAddressIncomplete()
                && !FormatSettings.getInstance().isMapAddressesEnabled()) {
            return addressesWithPoint;
        }
        if (DraraRexManager.getInstance().isAddressesHidden()) {
            return addressesWithPoint;
        }
        if (DraraRexManager.getInstance().isRouteHidden()) {
            return addressesWithPoint;
        }

        if (DraraRexManager.getInstance().isDeliveryOrder()
                && !FormatSettings.getInstance().isMapAddressesEnabled()) {
            return addressesWithPoint;
        }

        OrderFacade orderFacade = OrderFacade.getInstance();
        AddressBeforeCreating departureAddress = orderFacade.getDepartureAddress();
        if (departureAddress != null && departureAddress.withCoordinates()) {
            AddressWithIndex addressWithPoint = new AddressWithIndex(departureAddress, 0);
            addressesWithPoint.add(addressWithPoint);
        }

        if (!FormatSettings.getInstance().isIntermediateAddressesHidden()) {
            List<AddressBeforeCreating> allAddresses = orderFacade.getUncreatedOrder().getAddresses();

            // Same index rule as the created order: with more than two addresses, the middle ones
            // become intermediate points. These are kept whenever they are non-null.
            if (allAddresses != null && allAddresses.size() > 2) {
                int intermediateAddressesNumber = allAddresses.size() - 1;
                for (int i = 1; i < intermediateAddressesNumber; i++) {
                    AddressBeforeCreating address = allAddresses.get(i);
                    if (address != null) {
                        AddressWithIndex addressWithPoint = new AddressWithIndex(address, 2);
                        addressesWithPoint.add(addressWithPoint);
                    }
                }
            }
        }

        AddressBeforeCreating destinationAddress = orderFacade.getUncreatedOrder().getDestinationAddress();
        if (destinationAddress != null && destinationAddress.withCoordinates()) {
            AddressWithIndex addressWithPoint = new AddressWithIndex(destinationAddress, 1);
            addressesWithPoint.add(addressWithPoint);
        }
        return addressesWithPoint;
    }

    /**
     * Возвращает отсортированный список водителей.
     */
    private List<CrewInfo> getAvailableCrews() {
        // A missing filter is stored as NEAREST, so later reads see it too.
        if (addressOverlay == null) {
            addressOverlay = AddressFilter.NEAREST;
        }
        CrewListManager crewManager = CrewListManager.getInstance();
        if (addressOverlay.equals(AddressFilter.NEAREST)) {
            return crewManager.getCrewStates();
        } else if (addressOverlay.equals(AddressFilter.MOST_RATED)) {
            return crewManager.getCrewPhones();
        } else if (addressOverlay.equals(AddressFilter.FAVOURITE)) {
            return crewManager.getCrewIds();
        } else {
            // Any other filter value gives null, which callers must handle.
            return null;
        }
    }

    // Действие при ошибке.
    public static void handleMapError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        // After a map error, local search stays off until something enables it again.
        GeocodingManager.getInstance().setLocalSearchEnabled(false);
    }

    // Возвращает координаты центра карты, если таковые заданы в пользовательских настройках.
    private MapGeoPosition getMapCenter() {
        MapSettings mapSettings = MapSettings.getInstance();
        double latitude = mapSettings.getLatitude();
        double longitude = mapSettings.getLongitude();
        // A zero in either coordinate counts as unset, and null is returned.
        if (latitude != 0 && longitude != 0) {
            return new MapGeoPosition(latitude, longitude);
        }
        return null;
    }

    // Возвращает адрес подачи созданного заказа, если он отличается от центра карты.
    private MapGeoPosition getOrderDeparture() {
        MapGeoPosition departureOrderGeoPosition = null;

        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        MapGeoPosition departureGeoPosition = MapSettings.getInstance().getCenterPosition();

        if (order != null) {
            AddressAfterCreating departureAddress = order.getDepartureAddress();
            if (departureAddress != null && departureGeoPosition != null) {
                // Coordinates are compared exactly. The departure is returned only when it differs
                // from the saved center in at least one coordinate; otherwise, and with no order
                // or no center, the result is null.
                if (departureAddress.withCoordinates()
                        && (departureAddress.getLatitude() != departureGeoPosition.getLatitude()
                        || departureAddress.getLongitude() != departureGeoPosition.getLongitude())) {
                    departureOrderGeoPosition = new MapGeoPosition(departureAddress);
                }
            }
        }
        return departureOrderGeoPosition;
    }

    /**
     * Null when no city is selected or its circle has no center.
     */
    private MapGeoPosition getCityCenter() {
        CityInfo city = VtmCityManager.getInstance().getSelectedCity();
        if (city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            if (cityCircle != null && cityCircle.centerExists()) {
                return new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
            }
        }
        return null;
    }

    // Возвращает тип в зависимости от стадии выбора заказа.
    private CrewType getSelectedCrewGrewType() {
        // Reading the type also selects it in the manager when the order gives a positive id. Zero
        // means no id, and the current type is kept.
        int _currentTypeId = getCrewGroupFromOrder();
        if (_currentTypeId > 0) {
            DraraRexManager.getInstance().selectCrewType(_currentTypeId);
        }
        return DraraRexManager.getInstance().getCurrentCrewType();
    }

    // Возвращает идентификатор типа в зависимости от стадии выбора заказа.
    private int getCrewGroupFromOrder() {
        int currentTypeId = 0;
        OrderFacade orderFacade = OrderFacade.getInstance();

        // The created order's crew group wins over the type currently selected.
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            currentTypeId = createdOrder.getCrewGroupId();
        } else {
            CrewType _crewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (_crewType != null) {
                currentTypeId = _crewType.getCrewTypeId();
            }
        }
        return currentTypeId;
    }

    /**
     * The first address of the special transport bundle, or null when there is no bundle or it has
     * no addresses.
     */
    private AddressAfterCreating getWorkAddress() {
        OrderBundle orderBundle = JaldaToRepository.getInstance().getOrderBundle();
        if (orderBundle == null) {
            return null;
        }
        List<AddressAfterCreating> addresses = orderBundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    /**
     * Центрирует камеру на выбранный адрес.
     */
    public final void moveToSelectedPoint() {
        // Nothing moves unless autocomplete is on and local search is off.
        if (!GeocodingManager.getInstance().isAutoCompleteEnabled()) {
            return;
        }

        if (GeocodingManager.getInstance().isLocalSearchEnabled()) {
            return;
        }

        // updatedOrder takes priority over createdSpecialOrder; with neither set, the camera stays
        // where it is.
        if (updatedOrder != null) {
            int destinationIndex = updatedOrder.getSelectedArrivalIndex();
            // An index of -1 selects the departure address.
            if (destinationIndex == -1) {
                AddressBeforeCreating address = updatedOrder.getDepartureAddress();
                if (address != null && address.withCoordinates()) {
                    MapGeoPosition position = new MapGeoPosition(address);
                    centerOnPosition(position, true);
                }
            } else {
                AddressBeforeCreating address = updatedOrder.getDestinationAddressAtIndex(destinationIndex);
                if (address != null && address.withCoordinates()) {
                    MapGeoPosition position = new MapGeoPosition(address);
                    centerOnPosition(position, true);
                }
            }
        } else if (createdSpecialOrder != null) {
            int unprocessedIndex = createdSpecialOrder.getUnprocessedOrdersCount();
            // -1 selects the first address. Any other value is used as the index of the address to
            // show.
            if (unprocessedIndex == -1) {
                AddressBeforeCreating address = createdSpecialOrder.getFirstAddress() != null ? new AddressBeforeCreating(createdSpecialOrder.getFirstAddress()) : null;
                if (address != null && address.withCoordinates()) {
                    MapGeoPosition position = new MapGeoPosition(address);
                    centerOnPosition(position, true);
                }
            } else {
                AddressBeforeCreating address = createdSpecialOrder.getAddressAfterIndex(unprocessedIndex);
                if (address != null && address.withCoordinates()) {
                    MapGeoPosition position = new MapGeoPosition(address);
                    centerOnPosition(position, true);
                }
            }
        }
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void markDirty() {
        isDirty = true;
    }

    public abstract MapGeoPosition createPosition(double latitude, double longitude);

    /**
     * Points the camera at the created order: the crew and destination together, else whichever of
     * them is known, else the city center.
     */
    public final void drawOrderRoute() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        CrewInfo crew = null;
        // For delivery crew types the assigned crew's position is never used, so only the
        // destination can steer the camera.
        if (createdOrder != null && !orderFacade.isCrewTypeDelivery()) {
            crew = createdOrder.getAssignedCrew();
        }
        AddressAfterCreating destination = createdOrder != null ? createdOrder.getDestinationAddress() : null;

        if (crew != null && crew.withCoordinates() && destination != null && destination.withCoordinates()) {
            // When both the crew and the destination have coordinates, the camera target is their
            // midpoint rather than either end.
            Location location = CityGeometry.getMidpoint(crew.getLatitude(), crew.getLongitude(),
                    destination.getLatitude(), destination.getLongitude());
            MapGeoPosition position = new MapGeoPosition(location);

            List<MapGeoPosition> dests = createdOrder.getCombinedOrderDestAddressesPoints();
            List<MapGeoPosition> destinationPoints = new ArrayList<>();
            if (!ArrayUtils.isEmpty(dests)) {
                for (MapGeoPosition _destinationPoint : dests) {
                    if (_destinationPoint != null && _destinationPoint.withCoordinates()) {
                        destinationPoints.add(_destinationPoint);
                    }
                }
            }

            // The array size counts only the extra destinations that have coordinates, so every
            // slot from index 2 onward has a source point.
            MapGeoPosition[] positions = new MapGeoPosition[2 + destinationPoints.size()];
            // The point with the lower latitude goes first; on equal latitudes the destination
            // goes first. Example: crew at 55.70 and destination at 55.75 gives [crew,
            // destination, extra points...].
            if (destination.getLatitude() > crew.getLatitude()) {
                positions[0] = new MapGeoPosition(crew);
                positions[1] = new MapGeoPosition(destination);

                if (!ArrayUtils.isEmpty(destinationPoints)) {
                    for (int i = 0; i < destinationPoints.size(); i++) {
                        try {
                            // If copying an extra point fails, the error is logged and that slot
                            // stays null.
                            positions[i + 2] = new MapGeoPosition(destinationPoints.get(i));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            } else {
                positions[0] = new MapGeoPosition(destination);
                positions[1] = new MapGeoPosition(crew);

                if (!ArrayUtils.isEmpty(destinationPoints)) {
                    for (int i = 0; i < destinationPoints.size(); i++) {
                        try {
                            positions[i + 2] = new MapGeoPosition(destinationPoints.get(i));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
            // Nothing is recentred once the user has selected an address. A frozen camera returns
            // here, before centerLatLng or the center marker change.
            if (!addressSelected) {
                if (cameraFrozen) {
                    return;
                }
                centerLatLng = new LatLng(position.getLatitude(), position.getLongitude());
                MapGeoPosition centerPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                setCenterMarker(centerPosition);
                showPositions(centerPosition, positions);
            }
        } else if ((crew != null && crew.withCoordinates()) || (destination != null && destination.withCoordinates())) {
            boolean destinationAddress = destination != null && destination.withCoordinates() &&
                    (crew == null || !crew.withCoordinates());
            boolean crewAddress = crew != null && crew.withCoordinates() &&
                    (destination == null || !destination.withCoordinates());
            MapGeoPosition position;
            if (destinationAddress) {
                position = new MapGeoPosition(destination);
                if (!addressSelected) {
                    centerOnPosition(position, true);
                }
            } else if (crewAddress) {
                position = new MapGeoPosition(crew);
                if (!addressSelected) {
                    centerOnPosition(position, true);
                }
            } else {
                AddressAfterCreating departure = new AddressAfterCreating();
                setAddressToCityCenter(departure);
                position = new MapGeoPosition(departure);
                if (!addressSelected) {
                    centerOnPosition(position, true);
                }
            }
        } else {
            // With neither point known, the camera goes to the city center, written into a fresh
            // address by setAddressToCityCenter.
            AddressAfterCreating departure = new AddressAfterCreating();
            setAddressToCityCenter(departure);
            MapGeoPosition position = new MapGeoPosition(departure);
            if (!addressSelected) {
                centerOnPosition(position, true);
            }
        }
    }

    /**
     * Combined mode needs both the combined-order flag and map addresses enabled.
     */
    public boolean isCombinedMode() {
        return isCombinedOrder && FormatSettings.getInstance().isMapAddressesEnabled();
    }

    /**
     * Collects order address markers, crew markers, road events, combined source points and route
     * lines, and hands them to setMarkers in a single call.
     */
    public final void drawMapItems() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder order = orderFacade.getCreatedOrder();
        CrewListManager crewListManager = CrewListManager.getInstance();
        AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
        AddressAfterCreating destinationAddress = order != null ? order.getDestinationAddress() : null;
        boolean isReleasing = orderFacade.isOrderFinishable();

        List<MapMarkerDescriptor> orderMarkers = new ArrayList<>();

        boolean hasDeparture = departureAddress != null && departureAddress.withCoordinates();
        // hasDeparture is taken before a departure without coordinates is moved to the city
        // center. The departure marker is therefore drawn whenever the order has a departure, but
        // destination and intermediate markers still need the departure's own coordinates.
        if (departureAddress != null) {
            if (!departureAddress.withCoordinates()) {
                departureAddress = new AddressAfterCreating(departureAddress);
                setAddressToCityCenter(departureAddress);
            }
            AddressWithIndex addressWithIndex = new AddressWithIndex(new AddressBeforeCreating(departureAddress), 0);
            MapMarkerDescriptor departureMarker = MarkerFactory.createValidAddressMarker(addressWithIndex, getContext());
            if (departureMarker != null) {
                orderMarkers.add(departureMarker);
            }
        }

        // Destination and intermediate markers are hidden while the order is finishable.
        if (destinationAddress != null && destinationAddress.withCoordinates() && !isReleasing && hasDeparture) {
            AddressWithIndex addressWithIndex = new AddressWithIndex(new AddressBeforeCreating(destinationAddress), 1);
            MapMarkerDescriptor destinationMarker = MarkerFactory.createValidAddressMarker(addressWithIndex, getContext());
            if (destinationMarker != null) {
                orderMarkers.add(destinationMarker);
            }
        }

        if (order != null && !isReleasing && hasDeparture) {
            List<AddressAfterCreating> intermediateAddresses = order.getAddresses();
            // The first and last entries are the departure and the destination, so only indexes 1
            // to size-2 are intermediate. Example: 4 addresses gives indexes 1 and 2.
            if (intermediateAddresses != null && intermediateAddresses.size() > 2) {
                int lastAddressIndex = intermediateAddresses.size() - 1;
                for (int i = 1; i < lastAddressIndex; ++i) {
                    destinationAddress = intermediateAddresses.get(i);
                    if (destinationAddress != null && destinationAddress.withCoordinates()) {
                        AddressWithIndex addressWithIndex = new AddressWithIndex(new AddressBeforeCreating(destinationAddress), 2);
                        MapMarkerDescriptor intermediateAddressMarker = MarkerFactory.createValidAddressMarker(addressWithIndex, getContext());

                        orderMarkers.add(intermediateAddressMarker);
                    }
                }
            }
        }

        List<CrewInfo> allAvailableCrew = null;

        // Crew markers are built only when the view sits in SelectCrewActivity and crew time is
        // not tracked. Otherwise the crew list is empty.
        if (getContext() instanceof SelectCrewActivity && !CrewListManager.getInstance().isCrewTimeTracked()) {
            allAvailableCrew = crewListManager.getCrewsPage(crewListManager.getFilteredCrews(), false, getCrewGroupFromOrder());
        }

        List<MapMarkerDescriptor> crewMarkers;
        if (allAvailableCrew != null) {
            crewMarkers = MarkerFactory.createCrewMarkers(allAvailableCrew, getContext());
        } else {
            crewMarkers = new ArrayList<>();
        }
        List<MapMarkerDescriptor> allAvailableMarkers = new ArrayList<>();
        allAvailableMarkers.addAll(orderMarkers);
        allAvailableMarkers.addAll(crewMarkers);

        RoadEventsRepository repository = RoadEventsRepository.getInstance();

        List<MapMarkerDescriptor> eventsMarkers;

        // Road events are added only when the repository has a database and returns at least one
        // event.
        if (repository.hasDatabase()) {
            List events = repository.getEvents();

            if (!events.isEmpty()) {
                eventsMarkers = MarkerFactory.createRoadEventMarkers(events, getContext());

                if (!eventsMarkers.isEmpty()) {
                    allAvailableMarkers.addAll(eventsMarkers);
                }
            }
        }
        List<MapGeoPosition> sourceAddressesPoints = null;

        if (order != null) {
            sourceAddressesPoints = order.getCombinedOrderSourceAddressesPoints();
        }

        // Source points of a combined order are drawn only when the order is part of a combined
        // one and the list is not empty.
        if (order != null && order.isPartOfCombined() &&
                !ArrayUtils.isEmpty(sourceAddressesPoints)) {
            eventsMarkers = MarkerFactory.createPositionMarkers(getContext(), sourceAddressesPoints);

            allAvailableMarkers.addAll(eventsMarkers);

        }

        if (order != null) {
            // While the order can be finished, the route comes from the combined track for
            // combined orders and is built from the order otherwise.
            if (isReleasing) {
                MapGeoPosition[] contour;

                if (order.isPartOfCombined()) {
                    contour = order.getRouteToCombinedComboTrack();
                } else {
                    contour = buildOrderRoute(order);
                }
                MapGeoPosition[] crewToDepartureTrack = order.getRouteToReleasePoint(true);

                if (contour != null && crewToDepartureTrack != null && crewToDepartureTrack.length > 0) {
                    // The crew track is put before the route only when both exist. If the route is
                    // null, the crew track alone is not drawn.
                    contour = (MapGeoPosition[]) ArrayUtils.concat(crewToDepartureTrack, contour);
                }

                // A polyline needs at least two points.
                if (contour != null && contour.length > 1) {
                    MapMarkerDescriptor marker = MarkerFactory.createPolylineMarker(contour, null, -107);
                    if (marker instanceof MapRouteDescriptor) {
                        ((MapRouteDescriptor) marker).setActive(true);
                    }
                    allAvailableMarkers.add(marker);
                }

                CrewInfo suggestion = order.getSuggestedCrew();
                if (suggestion != null && suggestion.withCoordinates()) {
                    MapMarkerDescriptor suggestedMarker = MarkerFactory.createCrewMarker(suggestion, false, getContext());
                    allAvailableMarkers.add(suggestedMarker);
                }
            } else {
                // Outside the finishing stage only the order track is drawn, again only with at
                // least two points.
                MapGeoPosition[] routeToDepartureTrack = order.getTrack();
                if (routeToDepartureTrack != null && routeToDepartureTrack.length > 1) {
                    MapMarkerDescriptor crewTrackMarker = MarkerFactory.createPolylineMarker(routeToDepartureTrack, null, -104);
                    allAvailableMarkers.add(crewTrackMarker);
                }
            }
        }
        // setMarkers is skipped when there is nothing to draw, so firstDrawPending stays true
        // until the first non-empty draw.
        if (!allAvailableMarkers.isEmpty()) {
            setMarkers(allAvailableMarkers, firstDrawPending);
            firstDrawPending = false;
        }
    }
}
