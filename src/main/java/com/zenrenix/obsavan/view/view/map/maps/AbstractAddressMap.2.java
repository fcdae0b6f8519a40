package com.zenrenix.obsavan.view.view.map.maps;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;

import app.ui.base.BaseCustomView;
import app.order.OrderFacade;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import app.vtm.selection.VtmCityManager;
import app.map2.MapSettings;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapDisplayMode;
import crew.gps.RoadEventsRepository;
import crews.CrewListManager;
import geo.markers.GeoQuad;
import history.provider.OrdersHistoryManager;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;
import map.markers.AddressWithIndex;
import map.markers.MarkerFactory;
import geometry.GeoDistance;
import spatial.CityGeometry;
import addressedit.AddressEditProvider;
import addressmodels.EditableAddress;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract public class AbstractAddressMap extends BaseCustomView {

    // region ================== Fields ==================

    public boolean firstDrawPending;
    public boolean cameraMoving;
    /**
     * Last computed bounds centre. Every route method overwrites it.
     */
    public LatLng centerLatLng;
    public boolean isCameraLocked;
    public OrderMapListener listener;
    public boolean isMapReady;
    public int bottomPadding;
    public MotionEvent lastMotionEvent;
    public float zoomLevel2;
    public boolean addressSelected;
    public MapMode mode;
    /**
     * Compared with screenType to choose between a long and a short camera move.
     */
    public MapDisplayMode previousLayer;
    public MapDisplayMode screenType;
    public boolean isDirty;
    public boolean autoCenter = true;
    /**
     * Checked only when fitting an order history route.
     */
    public boolean cameraFrozen = false;
    public boolean trackingEnabled = true;

    // endregion =============== Fields ==================


    // region ================== Enums ==================

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT;

        /**
         * Returns a new array in declaration order on every call, so callers may change it.
         */
        public static MapMode[] getAllModes() {
            return new MapMode[] {
                    CREATE_ORDER, FAVORITE_ADDRESS, UPDATE_ORDER, NEW_ADDRESS, DISPATCHER_CHAT
            };
        }
    }

    // endregion =============== Enums ==================


    public interface OrderMapListener {

        void onMapLoaded();

        void onAddressSet();

        void onPositionSelected(MapGeoPosition mapPosition);

        void onCameraIdle();

        void onAddressChosen(GeoQuad quad, AddressBeforeCreating addressBeforeCreating);


        boolean isBackHandled();

        void onGeocodingStarted();

        void onCityChanged(CityInfo cityInfo);

        void onMapLoaded2();

        void onCameraIdle2();

        void onItemSelected(MapMarkerDescriptor markerDescriptor);
    }


    /**
     * Enables local search and logs the call. It notifies the listener through onGeocodingStarted,
     * except in UPDATE_ORDER mode or when no listener is set.
     */
    public final void onGeocodingComplete(GeocodingManager geocodingManager, MapGeoPosition cameraPosition) {
        ErrorLogger.getInstance().log(getClass(), "geocoding");
        geocodingManager.setLocalSearchEnabled(true);
        if(listener != null && mode != MapMode.UPDATE_ORDER)
        {
            listener.onGeocodingStarted();
        }
    }


    /**
     * Builds markers for the current special transport order in this order: addresses, crews, road
     * events, then either the assigned crew (editable order) or the route.
     */
    public final void updateJaldaToMarkers()
    {
        final JaldaToRepository repository = JaldaToRepository.getInstance();
        JaldaToOrder2 order = repository.getCurrentOrder();

        final CrewListManager crewListManager = CrewListManager.getInstance();

        AddressAfterCreating departureAddress = order != null ? order.getFirstAddress() : null;
        AddressAfterCreating arrivalAddress = order != null ? order.getLastAddress() : null;

        boolean canEdit = repository.canEditOrder();
        final List<MapMarkerDescriptor> markers = new ArrayList<>();
        // Computed before a departure without coordinates is swapped for a city-centre copy. Such
        // a departure still gets a marker but does not count as available, so the arrival marker,
        // stop markers and route below are all left out.
        boolean departureAvailable = departureAddress != null && departureAddress.withCoordinates();

        if (departureAddress != null)
        {
            if (!departureAddress.withCoordinates())
            {
                // setAddressToCityCenter is applied to a new AddressAfterCreating built from the
                // order's address, not to the object the order holds.
                departureAddress = new AddressAfterCreating(departureAddress);
                setAddressToCityCenter(departureAddress);
            }
            MapMarkerDescriptor departureMarker = MarkerFactory.createAddressMarker(
                    new AddressWithIndex(new AddressBeforeCreating(departureAddress), 0), getContext());
            if (departureMarker != null)
            {
                markers.add(departureMarker);
            }
        }

        // Index 0 marks the departure, 1 the arrival and 2 every intermediate stop. The arrival is
        // shown only for a read-only order whose departure had real coordinates.
        if (arrivalAddress != null && arrivalAddress.withCoordinates() && !canEdit && departureAvailable)
        {
            MapMarkerDescriptor destinationMarker = MarkerFactory.createAddressMarker(
                    new AddressWithIndex(new AddressBeforeCreating(arrivalAddress), 1), getContext());
            if (destinationMarker != null)
            {
                markers.add(destinationMarker);
            }
        }

        if (order != null && (!canEdit && departureAvailable))
        {
            List<AddressAfterCreating> stops = order.getAddresses();

            // The first and last addresses are departure and arrival, so only indexes 1 to size -
            // 2 become stops. With 4 addresses, i = 1 and 2 give two stop markers.
            if (stops != null && stops.size() > 2)
            {
                int lastIndex = stops.size() - 1;
                for (int i = 1; i < lastIndex; i++)
                {
                    AddressAfterCreating address = stops.get(i);
                    if (address != null && address.withCoordinates())
                    {
                        markers.add(MarkerFactory.createAddressMarker(new AddressWithIndex(new AddressBeforeCreating(address), 2), getContext()));
                    }
                }
            }
        }

        // Crews appear only when the view is hosted by SelectCrewActivity and crew display is not
        // disabled. Otherwise the crew marker list is empty.
        final List availableCrews = getContext() instanceof SelectCrewActivity && !CrewListManager.getInstance().isCrewDisplayDisabled() ?
                crewListManager.filterCrews(crewListManager.getCrews(), false, getCrewGroupFromOrder())
                : null;

        final List<MapMarkerDescriptor> crewMarkers = availableCrews != null ?
                MarkerFactory.createCrewMarkers(availableCrews, getContext())
                : new ArrayList<>();

        final List<MapMarkerDescriptor> result = new ArrayList<>();
        result.addAll(markers);
        result.addAll(crewMarkers);
        final RoadEventsRepository roadEventsRepository = RoadEventsRepository.getInstance();
        if (roadEventsRepository.isEnabled())
        {
            List events = roadEventsRepository.getEvents();
            // isEmpty() is called directly, so getEvents() must not return null while road events
            // are enabled.
            if (!events.isEmpty()) {
                List<MapMarkerDescriptor> markerDescriptors = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!markerDescriptors.isEmpty())
                {
                    result.addAll(markerDescriptors);
                }
            }
        }

        if (order != null)
        {
            if (canEdit)
            {
                CrewInfo crewInfo = order.getAssignedCrew();
                if (crewInfo != null && crewInfo.withCoordinates())
                {
                    result.add(MarkerFactory.createCrewMarker(crewInfo, false, getContext()));
                }
            }
            else
            {
                MapGeoPosition[] route = order.getRoute();
                // A route needs at least two points to be drawn.
                if (route != null && route.length > 1)
                {
                    result.add(MarkerFactory.createRouteMarker(route, null, -104));
                }
            }
        }

        // An empty result leaves the current markers in place and keeps firstDrawPending set. Only
        // the first non-empty draw receives true.
        if (!result.isEmpty())
        {
            setMarkers(result, firstDrawPending);
            firstDrawPending = false;
        }
    }


    /**
     * Two items match only when both are non-null and have the same custom-view flag, crew slot
     * and exact position. Double.compare treats NaN as equal to NaN and 0.0 as different from
     * -0.0. A null position on either side never matches.
     */
    public boolean isSameMapItem(MapMarkerDescriptor item1, MapMarkerDescriptor item2){
        if ((item1 == null) || (item2  == null))    // Элементы - не заданы
            return false;

        if (item1.isCustomView() != item2.isCustomView())   // Элементы - не равны
            return false;

        if (item1.getCrewSlot() != item2.getCrewSlot())   // Элементы - не равны
            return false;

        LatLng pos1 = item1.getPosition();
        LatLng pos2 = item2.getPosition();

        if ((pos1 == null) || (pos2  == null))  return false;

        return Double.compare(pos1.latitude, pos2.latitude) == 0
                && Double.compare(pos1.longitude, pos2.longitude) == 0;
    }


    /*
     * Показать на карте маршрут заказа,
     * который находится в стадии создания
     */
    public final void showJaldaToDraftRoute()
    {
        // Получаем хранилище адресов для специального транспорта
        final JaldaToRepository repository = JaldaToRepository.getInstance();

        // Получаем менеджер списка экипажей
        final CrewListManager crewListManager = CrewListManager.getInstance();

        // Получаем текущее состояние специального транспорта
        final JaldaToParams params = repository.getJaldaToState();

        // Если оно не null...
        if (params != null)
        {
            // Получаем адрес подачи
            AddressBeforeCreating departureAddress = params.getDepartureAddress();

            // Создаём массив будущих маркеров
            ArrayList<MapMarkerDescriptor> mapMarkerDescriptors = new ArrayList<>();

            // Добавляем маркер начальной точки маршрута
            if (departureAddress != null)
            {
                // As with created orders, city-centre coordinates go on a new
                // AddressBeforeCreating, not on the one held by the draft state.
                if (!departureAddress.withCoordinates())
                {
                    departureAddress = new AddressBeforeCreating(departureAddress);
                    setAddressToCityCenter(departureAddress);
                }
                MapMarkerDescriptor departureMarker = MarkerFactory.createAddressMarker(
                        new AddressWithIndex(departureAddress, 0),
                        getContext());
                if (departureMarker != null)
                {
                    mapMarkerDescriptors.add(departureMarker);
                }
            }

            // A draft shows no arrival marker and no route line. It shows only the departure,
            // intermediate stops, crews and road events.
            List<AddressBeforeCreating> spotListAddresses = params.getAddresses();
            if (spotListAddresses != null && spotListAddresses.size() > 2)
            {
                int lastIndex = spotListAddresses.size() - 1;
                for (int i = 1; i < lastIndex; i++)
                {
                    AddressBeforeCreating address = spotListAddresses.get(i);
                    if (address != null && address.withCoordinates())
                    {
                        mapMarkerDescriptors.add(MarkerFactory.createAddressMarker(new AddressWithIndex(address, 2), getContext()));
                    }
                }
            }

            final List availableCrews = getContext() instanceof SelectCrewActivity && !CrewListManager.getInstance().isCrewDisplayDisabled() ?
                    crewListManager.filterCrews(crewListManager.getCrews(), false, getCrewGroupFromOrder())
                    : null;

            final List<MapMarkerDescriptor> crewMarkers = availableCrews != null ?
                    MarkerFactory.createCrewMarkers(availableCrews, getContext())
                    : new ArrayList<>();

            final List<MapMarkerDescriptor> result = new ArrayList<>();
            result.addAll(mapMarkerDescriptors);
            result.addAll(crewMarkers);
            final RoadEventsRepository roadEventsRepository = RoadEventsRepository.getInstance();
            if (roadEventsRepository.isEnabled())
            {
                List events = roadEventsRepository.getEvents();
                if (!events.isEmpty())
                {
                    List<MapMarkerDescriptor> markerDescriptors = MarkerFactory.createRoadEventMarkers(events, getContext());
                    if (!markerDescriptors.isEmpty())
                    {
                        result.addAll(markerDescriptors);
                    }
                }
            }

            if (!result.isEmpty())
            {
                setMarkers(result, firstDrawPending);
                firstDrawPending =  false;
            }
        }
    }


    public final void showOrderHistoryRoute()
    {
        final OrdersHistoryManager historyManager = OrdersHistoryManager.getInstance();
        final OrdersHistoryItem order = historyManager.getSelectedItem();
        if (order == null) return;

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = order.getStopsAddress();
        AddressAfterCreating arrivalAddress = order.getArrivalAddress();

        ArrayList<MapGeoPosition> orderTrackInfo = order.getOrderTrack();
        // The history track is copied, so appending address points does not change the list held
        // by the history item.
        final List<MapGeoPosition> trackList = orderTrackInfo != null ?
                new ArrayList<>(orderTrackInfo)
                : new ArrayList<>();

        // Address points are appended after the track points. Together they form the set whose
        // bounds are shown, not an ordered path.
        if (departureAddress != null && departureAddress.withCoordinates()) {
            trackList.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        // For special transport orders only the departure is appended. Stops and arrival are left
        // out.
        if (stopsAddress != null && !stopsAddress.isEmpty() && !order.isJaldaTo()) {
            for (AddressAfterCreating address : stopsAddress) {
                if (address!= null) trackList.add(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
            }
        }
        if (arrivalAddress != null && arrivalAddress.withCoordinates()  && !order.isJaldaTo()) {
            trackList.add(new MapGeoPosition(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }

        if (trackList.isEmpty()) return;

        final MapGeoPosition[] trackToDraw = new MapGeoPosition[trackList.size()];
        trackList.toArray(trackToDraw);

        // A single point is centred directly. Two or more are fitted by their bounds, but only
        // while the camera is not frozen. centerLatLng is updated either way.
        if (trackToDraw.length == 1)
            centerOnPosition(trackToDraw[0], true);
        else
        {
            centerLatLng = GeoUtils.getBoundsCenter(trackToDraw);
            if (centerLatLng != null && !cameraFrozen)
            {
                final MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                setCenterMarker(cameraPosition);
                showPositions(cameraPosition, trackToDraw);
            }
        }
    }


    /*
     * Центрировать карту: на редактируемом адресе,
     * иначе на текущем местоположении, иначе на центре города
     */
    public final void centerOnInitialPosition()
    {
        // Does nothing once an address has been selected, so a user's choice is never overridden.
        // Order of preference: editable address, its secondary address, last location, then city
        // centre.
        if (!addressSelected)
        {
            final EditableAddress editableAddress = AddressEditProvider.getInstance().getCurrentItem();
            if (editableAddress != null && editableAddress.getAddress() != null && editableAddress.getAddress().withCoordinates())
            {
                centerOnPosition(new MapGeoPosition(editableAddress.getAddress()), true);
                return;
            }
            if (editableAddress != null && editableAddress.getSecondaryAddress() != null && editableAddress.getSecondaryAddress().withCoordinates())
            {
                centerOnPosition(new MapGeoPosition(editableAddress.getSecondaryAddress()), true);
                return;
            }

            final Location lastLocation = LocationStore.getInstance().getLastLocation();
            // A zero latitude or longitude is treated as having no fix. A real fix exactly on the
            // equator or the prime meridian also falls through to the city centre.
            if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0)
            {
                centerOnPosition(new MapGeoPosition(lastLocation), true);
                return;
            }

            // The default position is used only when a city is selected but has no circle centre.
            // With no selected city the camera is not moved at all.
            final MapGeoPosition defaultPosition = MapSettings.getInstance().getDefaultPosition();
            final CityInfo cityInfo = VtmCityManager.getInstance().getSelectedCity();
            if (cityInfo != null)
            {
                CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
                if (cityCircle != null && cityCircle.centerExists())
                {
                    centerOnPosition(new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude()), true);
                }
                else
                {
                    centerOnPosition(defaultPosition, true);
                }
            }
        }
    }


    /*
     * Показать на карте маршрут заказа,
     * который ещё не создан
     */
    public final void showUncreatedOrderRoute()
    {
        final OrderFacade facade = OrderFacade.getInstance();
        final CrewListManager crewListManager = CrewListManager.getInstance();
        final UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();

        if (uncreatedOrder != null)
        {
            // Получаем адрес подачи
            AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();

            // Получаем адрес места прибытия
            AddressBeforeCreating arrivalAddress    = uncreatedOrder.getDestinationAddress();

            // Создаём массив будущих маркеров
            ArrayList<MapMarkerDescriptor> mapMarkerDescriptors = new ArrayList<>();

            // Добавляем маркер начальной точки маршрута
            if (departureAddress != null)
            {
                // The city-centre coordinates are set on a new AddressBeforeCreating, not on the
                // uncreated order's own departure.
                if (!departureAddress.withCoordinates())
                {
                    departureAddress = new AddressBeforeCreating(departureAddress);
                    setAddressToCityCenter(departureAddress);
                }
                MapMarkerDescriptor departureMarker = MarkerFactory.createAddressMarker(
                        new AddressWithIndex(departureAddress, 0),
                        getContext());
                if (departureMarker != null)
                {
                    mapMarkerDescriptors.add(departureMarker);
                }
            }

            // Добавляем маркер конечной точки маршрута
            if (arrivalAddress != null && arrivalAddress.withCoordinates())
            {
                MapMarkerDescriptor destinationMarker = MarkerFactory.createAddressMarker(
                        new AddressWithIndex(arrivalAddress, 1),
                        getContext());
                if (destinationMarker != null)
                {
                    mapMarkerDescriptors.add(destinationMarker);
                }
            }

            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();

            if (addresses != null && addresses.size() > 2)
            {
                int lastIndex = addresses.size() - 1;
                for (int i = 1; i < lastIndex; i++)
                {
                    AddressBeforeCreating address = addresses.get(i);
                    if (address != null && address.withCoordinates())
                    {
                        mapMarkerDescriptors.add(MarkerFactory.createAddressMarker(new AddressWithIndex(address, 2), getContext()));
                    }
                }
            }

            final List availableCrews = getContext() instanceof SelectCrewActivity && !CrewListManager.getInstance().isCrewDisplayDisabled() ?
                    crewListManager.filterCrews(crewListManager.getCrews(), false, getCrewGroupFromOrder())
                    : null;

            final List<MapMarkerDescriptor> crewMarkers = availableCrews != null ?
                    MarkerFactory.createCrewMarkers(availableCrews, getContext())
                    : new ArrayList<>();

            final List<MapMarkerDescriptor> result = new ArrayList<>();
            result.addAll(mapMarkerDescriptors);
            result.addAll(crewMarkers);
            final RoadEventsRepository roadEventsRepository = RoadEventsRepository.getInstance();
            if (roadEventsRepository.isEnabled())
            {
                List events = roadEventsRepository.getEvents();
                if (!events.isEmpty()) {
                    List<MapMarkerDescriptor> markerDescriptors = MarkerFactory.createRoadEventMarkers(events, getContext());
                    if (!markerDescriptors.isEmpty())
                    {
                        result.addAll(markerDescriptors);
                    }
                }
            }

            final OrderPreliminaryInfo preliminaryInfo = facade.getPreliminaryInfo();
            if (preliminaryInfo != null)
            {
                // The preliminary route is picked by the currently selected crew group id and
                // needs at least two points.
                MapGeoPosition[] points = preliminaryInfo.getRouteByCrewGroup(DraraRexManager.getInstance().getSelectedCrewGroupId());
                if (points != null && points.length > 1)
                {
                    result.add(MarkerFactory.createRouteMarker(points, null, -104));
                }
            }
            if (!result.isEmpty())
            {
                setMarkers(result, firstDrawPending);
                firstDrawPending = false;
            }
        }
    }


    public abstract void centerOnPosition(MapGeoPosition cameraPosition, boolean longMovement);


    /*
     * Показать на карте маршрут заказа,
     * который уже составлен
     */
    public final void showCreatedOrderRoute()
    {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();


        if (createdOrder != null)
        {
            // Если не смогли получить адрес подачи...
            AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();
            // Falls back to the uncreated order's departure, wrapped as an AddressAfterCreating
            // with the extra flag set to true.
            if (departureAddress == null)
            {
                // Получаем его из состояния заказа
                if (uncreatedOrder != null)
                {
                    AddressBeforeCreating order = uncreatedOrder.getDepartureAddress();
                    if (order != null)
                    {
                        departureAddress = new AddressAfterCreating(order, true);
                    }
                }
            }

            // Получаем трек заказа
            MapGeoPosition[] track = createdOrder.getTrack();

            final int crewGroupId = createdOrder.getCrewGroupId();
            final CrewType crewType = DraraRexManager.getInstance().getCrewType(crewGroupId);
            final boolean isDeliveryCrewType = crewType != null && crewType.isDeliveryType();
            final boolean hasSuggestedCrew = OrderFacade.getInstance().hasSuggestedCrew();
            final boolean isOrderFinishable = OrderFacade.getInstance().isOrderFinishable();

            // Applied before any branch runs, so every branch below works with this copy and not
            // with the order's own address.
            if (departureAddress != null && !(departureAddress.withCoordinates()))
            {
                departureAddress = new AddressAfterCreating(departureAddress);
                setAddressToCityCenter(departureAddress);

            }

            // Branch priority: a finishable order without a suggested crew centres on the
            // departure. Next, a followed track for non-delivery types; then a sendable order's
            // full address list. A suggested crew shows the crew circle; otherwise the camera
            // moves to the departure.
            if (isOrderFinishable && !hasSuggestedCrew)
            {
                if (departureAddress != null && departureAddress.withCoordinates())
                {
                    final MapGeoPosition cameraPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    centerOnPosition(cameraPosition, true);
                }
            }
            else if (!isDeliveryCrewType  && track != null && track.length > 1 && isCameraFollowing() && !hasSuggestedCrew)
            {
                final MapGeoPosition[] trackToDraw = filterValidPositions(track);
                centerLatLng = GeoUtils.getBoundsCenter(trackToDraw);
                if (centerLatLng != null)
                {
                    // Выстраиваем карту на весь маршрут
                    final MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                    setCenterMarker(cameraPosition);

                    // new Handler() binds to the calling thread's Looper, so a Looper must exist
                    // there. The posted draw runs on a later pass of the loop, after
                    // clearMarkers() below has already run.
                    new Handler().post(() -> showCurrentTrack(cameraPosition, trackToDraw));

                    // Runs before the posted showCurrentTrack, so clearing cannot remove what that
                    // call draws.
                    clearMarkers();
                }
            }
            else if (orderFacade.isOrderSendable() && !hasSuggestedCrew)
            {
                // Отображаем полный маршрут
                final List<AddressAfterCreating> addressesList = createdOrder.getAddresses();

                // Calls size() on the list, so getAddresses() must not return null here. Null
                // addresses leave null slots, and filterValidPositions is applied to the array
                // before bounds are computed.
                MapGeoPosition[] trackToDraw = new MapGeoPosition[addressesList.size()];

                for (int i = 0; i < trackToDraw.length; i++)
                {
                    AddressAfterCreating address = addressesList.get(i);
                    if (address != null)
                        trackToDraw[i] = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                }

                if (trackToDraw.length > 0)
                {
                    trackToDraw = filterValidPositions(trackToDraw);
                    centerLatLng = GeoUtils.getBoundsCenter(trackToDraw);
                    if (centerLatLng != null)
                    {
                        // Выстраиваем карту на весь маршрут
                        final MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCenterMarker(cameraPosition);

                        final MapGeoPosition[] finalTrackToDraw = trackToDraw;
                        // Same ordering as the track branch: clearMarkers() below runs first, and
                        // the route is drawn on a later loop pass.
                        new Handler().post(() -> showRouteAtPosition(cameraPosition, finalTrackToDraw));

                        clearMarkers();

                    }
                }
            }
            else if (hasSuggestedCrew)
            {
                MapGeoPosition[] allPoints = createdOrder.getRouteToSourceAddress();

                if (allPoints != null && allPoints.length > 1)
                {
                    // Returns only when the route has more than one point and no departure is
                    // known. The suggested crew's position is read only after this check.
                    if (departureAddress == null) return;



                    allPoints = filterValidPositions(allPoints);

                    final LatLng sourcePoint = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    final LatLng destinationPoint = new LatLng(
                            createdOrder.getSuggestedCrew().getLatitude(),
                            createdOrder.getSuggestedCrew().getLongitude()
                    );
                    // The four offset points lie at the crew's distance from the departure point,
                    // at bearings 0, 180, 90 and 270. Adding them to the route makes the bounds a
                    // box centred on the departure point that holds the whole circle through the
                    // crew. For example, with a crew 2 km away the box reaches 2 km north, south,
                    // east and west of the departure.
                    final double distance = GeoDistance.computeDistance(sourcePoint, destinationPoint);

                    final LatLng upPoint = GeoDistance.computeOffset(sourcePoint, distance, 0);
                    final LatLng downPoint = GeoDistance.computeOffset(sourcePoint, distance, 180);
                    final LatLng leftPoint = GeoDistance.computeOffset(sourcePoint, distance, 90);
                    final LatLng rightPoint = GeoDistance.computeOffset(sourcePoint, distance, 270);

                    final List<MapGeoPosition> routeList = new ArrayList<>(Arrays.asList(allPoints));
                    routeList.add(new MapGeoPosition(upPoint.latitude, upPoint.longitude));
                    routeList.add(new MapGeoPosition(downPoint.latitude, downPoint.longitude));
                    routeList.add(new MapGeoPosition(leftPoint.latitude, leftPoint.longitude));
                    routeList.add(new MapGeoPosition(rightPoint.latitude, rightPoint.longitude));

                    final MapGeoPosition[] routeToDisplay = new MapGeoPosition[routeList.size()];
                    routeList.toArray(routeToDisplay);

                    // Строим полный маршрут
                    centerLatLng = GeoUtils.getBoundsCenter(routeToDisplay);
                    if (null != centerLatLng) {
                        final MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCenterMarker(cameraPosition);

                        // Markers are cleared, pending geocoding is cancelled and periodic updates
                        // start before the route is posted. The posted draw therefore runs after
                        // all three.
                        clearMarkers();
                        cancelGeocode();
                        startPeriodicUpdates();

                        new Handler().post(() -> showRouteAtPoint(cameraPosition, routeToDisplay));
                    }
                }
            }
            else if (departureAddress != null &&  departureAddress.withCoordinates())
            {
                final MapGeoPosition pos = new MapGeoPosition(departureAddress);
                // The movement is long only when the display layer changed since the previous
                // screen type.
                animateCameraTo(pos, previousLayer != screenType);
            }
        }
    }


    public final void showCrewDepartureRoute()
    {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final CreatedOrder order = orderFacade.getCreatedOrder();
        final AddressAfterCreating departureAddress;

        if (order != null)
        {
            departureAddress = order.getDepartureAddress();
        }
        else
        {
            departureAddress = null;
        }

        // The assigned crew is ignored for delivery crew types. The method then falls through to
        // the departure-only branch or the plain route branch.
        final CrewInfo crew = order != null && !OrderFacade.getInstance().isCrewTypeDelivery() ?
                order.getAssignedCrew()
                : null;

        if (crew != null && crew.withCoordinates() && departureAddress != null && departureAddress.withCoordinates())
        {
            if (!addressSelected)
            {
                // The last two slots are overwritten with the crew and the departure, so the array
                // must have at least two elements. Whatever getOrderRoutePoints puts there is
                // discarded.
                MapGeoPosition[] positions = getOrderRoutePoints(2);
                if (positions != null)
                {
                    MapGeoPosition crewGeoPos = new MapGeoPosition(crew);
                    MapGeoPosition depAddrPos = new MapGeoPosition(departureAddress);
                    positions[positions.length - 2] = crewGeoPos;
                    positions[positions.length - 1] = depAddrPos;

                    final LatLng boundsCenter = GeoUtils.getBoundsCenter(positions);
                    if (boundsCenter != null)
                    {
                        centerLatLng = boundsCenter;
                        final MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCenterMarker(cameraPosition);


                        showPositions(cameraPosition, positions);
                    }
                }
                else
                {
                    final MapGeoPosition[] routeToDisplay = {
                            new MapGeoPosition(crew), new MapGeoPosition(departureAddress)
                    };

                    // With no route points the camera is centred between the crew and the
                    // departure, and both are fitted into view.
                    final Location target = CityGeometry.getCenter(
                            crew.getLatitude(),
                            crew.getLongitude(),
                            departureAddress.getLatitude(),
                            departureAddress.getLongitude());

                    final MapGeoPosition cameraPosition = new MapGeoPosition(target);
                    centerLatLng = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());
                    final MapGeoPosition center = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                    setCenterMarker(center);

                    showPositions(center, routeToDisplay);
                }
            }
        }
        else if (crew != null && crew.withCoordinates())
        {
            if (!addressSelected) {
                // Only the last slot is overwritten, with the crew position, so the array needs at
                // least one element.
                MapGeoPosition[] positions = getOrderRoutePoints(1);
                if (positions != null)
                {
                    MapGeoPosition crewGeoPos = new MapGeoPosition(crew);
                    positions[positions.length - 1] = crewGeoPos;

                    final LatLng boundsCenter = GeoUtils.getBoundsCenter(positions);
                    if (boundsCenter != null)
                    {
                        centerLatLng = boundsCenter;
                        MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCenterMarker(cameraPosition);

                        showPositions(cameraPosition, positions);
                    }
                }
                else
                {
                    MapGeoPosition cameraPosition = new MapGeoPosition(crew);

                    centerOnPosition(cameraPosition, true);
                }
            }
        }
        else if (departureAddress != null &&  departureAddress.withCoordinates())
        {
            if (!addressSelected)
            {
                // Only the last slot is overwritten, with the departure, so the array needs at
                // least one element.
                MapGeoPosition[] positions = getOrderRoutePoints(1);
                if (positions != null)
                {
                    MapGeoPosition departureAddrPos = new MapGeoPosition(departureAddress);
                    positions[positions.length - 1] = departureAddrPos;

                    final LatLng boundsCenter = GeoUtils.getBoundsCenter(positions);
                    if (boundsCenter != null)
                    {
                        centerLatLng = boundsCenter;
                        MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCenterMarker(cameraPosition);

                        showPositions(cameraPosition, positions);
                    }
                }
                else
                {
                    MapGeoPosition pos = new MapGeoPosition(departureAddress);

                    centerOnPosition(pos, true);
                }
            }
        }
        else if (!addressSelected)
        {
            MapGeoPosition[] positions = getOrderRoutePoints(0);
            if (positions != null)
            {
                final LatLng boundsCenter = GeoUtils.getBoundsCenter(positions);
                if (boundsCenter != null)
                {
                    centerLatLng = boundsCenter;
                    MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                    setCenterMarker(cameraPosition);

                    showPositions(cameraPosition, positions);
                }
            }
            else
            {
                final MapSettings settings = MapSettings.getInstance();
                // The Location only carries the default coordinates from MapSettings. It is used
                // when no route points, crew or departure are available.
                Location defaultLoc = new Location("");
                defaultLoc.setLongitude(settings.getLongitude());
                defaultLoc.setLatitude(settings.getLatitude());
                MapGeoPosition pos = new MapGeoPosition(defaultLoc);

                centerOnPosition(pos, true);
            }
        }
    }
}
