/*
 * Shared base for the app's map views: it decides which markers, routes and camera framing to show
 * for the current order, special-transport order, history item or sharing session, and leaves
 * drawing and camera moves to subclasses through abstract methods such as refreshMapDescriptors,
 * showPositions and centerOnPosition. refreshIfDirty runs applyMarkersDisplayingType to build the
 * marker list for screenType, then initiateScreen to frame the camera. Pin positions pushed into
 * positionSubject pass through subscribePinPosition and geocodePosition into dataSource, which
 * subscribeAddressSearch hands to onAddressGeocoded to store the address. startPeriodicUpdates
 * redraws every three seconds until stopPeriodicUpdates is called.
 */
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
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import app.location.LocationStore;
import history.provider.OrdersHistoryManager;
import com.google.maps.android.SphericalUtil;
import addressedit.AddressEditProvider;
import addressmodels.EditableAddress;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.utils.GeoUtils;
import java.util.Arrays;
import app.newaddresses.NewAddressManager;
import app.routes.RoutesState;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import company.cache.TaxiCompanyRepository;
import app.map.descriptor.MapAreaDescriptor;
import app.map.descriptor.MapPolylineDescriptor;
import app.sharing.DralaRixOrderManager;
import app.orders2.SharingSession;
import io.reactivex.rxjava3.core.SingleSource;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer;
import com.zenrenix.obsavan.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import addressevents.AddressEvent;
import io.reactivex.rxjava3.functions.Function;
import app.orders2.OrderInfo;
import android.graphics.Bitmap;
import android.util.Pair;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.utils.BitmapUtils;
import android.widget.ImageView;
import app.geocoding.GeocodingManager;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressSortHelper;
import com.zenrenix.obsavan.provider.routes_provider.models.RoutePoint;
import com.zenrenix.obsavan.provider.routes_provider.models.Trip;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import io.reactivex.rxjava3.core.Flowable;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.functions.Consumer;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.Address;
import com.zenrenix.obsavan.utils.SystemUtils;
import androidx.core.graphics.ColorUtils;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.map.GisTileMapView;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Iterator;
import static app.map.descriptor.MapDisplayMode.*;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import mapdescriptor.ListTab;
import app.promotion.PromoCodeController;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import app.ordertime.OrderTimeManager;
import java.util.Date;

/**
 * Subclasses supply the engine-specific parts (camera moves, marker drawing, zoom, pin position,
 * map-loaded state) through the abstract methods. The code here reads the app's singleton stores,
 * such as OrderFacade, JaldaToRepository, CrewListManager and RoadEventsRepository, and changes
 * the map only by calling those abstract methods. Most public fields are shared state that several
 * show*, center* and refresh* methods read and write, so changing one field's meaning affects many
 * screens at once.
 */
public abstract class AbstractAddressMap extends BaseCustomView {
    /**
     * The padding is read once, when the class loads, from the application's resources, so
     * ObsavanApplication.instance() must already exist. The cast drops the fraction, for example
     * 16.8 px becomes 16.
     */
    public static final int standardMapPadding = (int) ObsavanApplication.instance().getResources()
            .getDimension(R.dimen.standard_map_padding);
    /**
     * Read once at class load, like standardMapPadding, from the long_map_padding dimension, and
     * truncated to whole pixels by the int cast.
     */
    public static final int longMapPadding = (int) ObsavanApplication.instance().getResources()
            .getDimension(R.dimen.long_map_padding);

    /**
     * Callbacks from the map to the hosting screen. Within this class, onGeocodingStarted comes
     * from onGeocodingComplete, onPositionSelected from onPositionPicked, onAddressSet from
     * updateCreatingAddress, onItemSelected from notifyItemSelected, and onPositionOutOfArea from
     * isPositionInAllowedArea. onMapLoaded2, onMapLoaded, onCityChanged and onAddressChosen come
     * from onAddressGeocoded. The methods without a default body must be implemented by every
     * listener.
     */
    public interface OrderMapListener {
        void onCameraIdle();

        void onMapLoaded();

        void onMapReady();

        void onCameraMoveStarted();

        void onGeocodingStarted();

        /**
         * onAddressGeocoded calls this last, after the address has been stored and the camera
         * possibly re-framed, and passes getPolygonRectangle() as the quad.
         */
        void onAddressChosen(GeoQuad quad, AddressBeforeCreating addressBeforeCreating);

        void onCityChanged(CityInfo cityInfo);

        void onAddressSet();

        void onItemSelected(MapMarkerDescriptor mapMarkerDescriptor);

        void onPositionSelected(MapGeoPosition mapGeoPosition);

        /**
         * loadMapMarkers and showNewAddressMarkers add the device-location marker only when this
         * returns true, so the answer changes what those screens draw.
         */
        boolean isBackHandled();

        default void onMapLoaded2() {
        }

        default void onCameraIdle2() {
        }

        default void onGeocodingFinished() {
        }

        default void onAddressEvent(AddressEvent event, AddressBeforeCreating address) {
        }

        void onMapClicked();

        default void onPositionChanged(MapGeoPosition position) {
        }

        default void onMyLocationRequested() {
        }

        default void onRouteCleared() {
        }

        default void onPositionOutOfArea() {
        }
    }

    /**
     * Chosen through setDisplayType. It decides where onAddressGeocoded writes a geocoded address:
     * a new address, a favorite, an order work copy, or the uncreated order for any other value,
     * null included.
     */
    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT;

        /**
         * Builds a fresh array on each call, in declaration order, so a caller may change the
         * returned array without affecting other callers.
         */
        public static MapMode[] getAllModes() {
            return new MapMode[] {
                    CREATE_ORDER, FAVORITE_ADDRESS, UPDATE_ORDER, NEW_ADDRESS, DISPATCHER_CHAT
            };
        }
    }

    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Null until setDisplayType is called; onAddressGeocoded then takes its last branch, the
     * uncreated-order path.
     */
    public MapMode mode;
    /**
     * Every call through this field is null-checked first, so a map without a listener still draws
     * but reports nothing to a screen.
     */
    public OrderMapListener listener;
    /**
     * Told of a geocoded address only in NEW_ADDRESS and FAVORITE_ADDRESS modes; set through
     * setFavoriteEditListener.
     */
    public AddressCreatedListener addressSelectedListener;
    public boolean isMapReady;
    public boolean cameraMoving;
    /**
     * showRouteOverlays sets this the first time the routes state is ready for a route and forces
     * one zooming redraw; refreshMarkers clears it again, with another zooming redraw, once the
     * route is no longer ready.
     */
    public boolean cameraAnimating;
    /**
     * Only showAllPoints checks this flag; the other framing methods check cameraFrozen instead.
     */
    public boolean cameraFixed = false;

    /**
     * When true, onAddressGeocoded re-runs initiateScreen after storing an address. When false,
     * that call re-enables it for later addresses, except on GisTileMapView instances and on the
     * NEW_ADDRESS_FORM screen.
     */
    public boolean autoCenter = true;

    /**
     * Pin positions pushed into this subject are the source of the pipeline built in
     * subscribePinPosition. Being a PublishSubject, it delivers only positions pushed after that
     * subscription.
     */
    public PublishSubject positionSubject = PublishSubject.create();
    /**
     * Holds the pin pipeline's upstream disposable and the address subscription in cityTask.
     * onStop2 clears it, which disposes the members but leaves it reusable; destroy disposes it,
     * after which anything added is disposed at once.
     */
    public final CompositeDisposable pendingRequests = new CompositeDisposable();

    public final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    /**
     * When set, most framing methods skip the bounds fit and leave the camera where it is; methods
     * that call centerOnPosition directly do not all check it.
     */
    public boolean cameraFrozen = false;
    /**
     * Set by markDirty and restoreMapState. refreshIfDirty does nothing while it is false.
     */
    public boolean isDirty;

    /**
     * The current display mode. applyMarkersDisplayingType and initiateScreen switch on it to pick
     * the marker builder and the camera framing; setMarkersDisplayingType keeps the previous value
     * in previousLayer.
     */
    public MapDisplayMode screenType;
    public boolean chatMode;
    public boolean isCombinedOrder;
    /**
     * While true, the crew and order framing methods leave the camera alone, so the user's chosen
     * point stays in view.
     */
    public boolean addressSelected;

    public boolean initialZoomPending = true;
    /**
     * onLayout and initiateScreen move this from FIRST_INITIATING to AFTER_FIRST_INITIATING; only
     * the later stage runs the per-screen framing in initiateScreen.
     */
    public InitiationStage initState = InitiationStage.FIRST_INITIATING;

    /**
     * The crew ordering filter read by getAvailableCrews. Most marker builders reset it to null,
     * and getAvailableCrews then falls back to NEAREST.
     */
    public AddressFilter addressOverlay;

    /**
     * Marker tasks still in flight; cancelAnimations clears the container, which disposes every
     * task in it.
     */
    public CompositeDisposable scheduledMarkerTasks = new CompositeDisposable();

    /**
     * Which address moving the map selects: arrival, departure or none. onAddressGeocoded calls
     * equals on it in the update and create paths, so it must be set before an address arrives in
     * those modes.
     */
    public PointFocus addressKind;
    /**
     * Work copy of an order being edited. When set, moveToSelectedPoint and onAddressGeocoded in
     * UPDATE_ORDER mode use it instead of createdSpecialOrder.
     */
    public UpdatedOrder updatedOrder;
    /**
     * Special-transport order used by moveToSelectedPoint and onAddressGeocoded when no
     * updatedOrder is set.
     */
    public JaldaToOrder2 createdSpecialOrder;

    public boolean isCameraLocked;
    public boolean isPinned;
    public Disposable zoomInLoop;

    /**
     * Subscription of subscribeAddressSearch. cancelCityTask disposes it but keeps the reference,
     * and subscribeAddressSearch subscribes again once it reports disposed.
     */
    public Disposable cityTask;
    public Disposable addressMarkersTask;
    public Disposable destinationMarkersTask;
    public Disposable crewMarkersTask;
    public Disposable combinedRouteTask;

    public boolean showAddressMarkers = true;

    /**
     * The position initiateScreen centres on during the first initiating pass; set through
     * setMapInitialPosition.
     */
    public MapGeoPosition currentPosition = new MapGeoPosition();

    public int bottomPadding;
    /**
     * Gate for notifyItemSelected: it is cleared when a selection is reported and set again by
     * cancelDelayedUpdate, which restoreMapState runs one second later.
     */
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
    /**
     * Stamp written by markUpdated. onAddressGeocoded accepts an address only when its geocode
     * start time equals this value, so writing a new stamp makes every geocode still in flight
     * stale.
     */
    public long animationStart;
    /**
     * The last touch event; getTouchEventMiddlePoint reads its two pointers.
     */
    public MotionEvent lastMotionEvent;
    public long lastClickTime;
    public GestureDetector gestureDetector;
    public MapRouteDescriptor clientMarker;
    /**
     * The route held by the map. resolveRoute prefers its waypoints over any given descriptor, and
     * setBalancedTrack rewrites a descriptor's waypoints only while this has none.
     */
    public MapRouteDescriptor routeMarker;
    public MapRouteDescriptor destinationMarker;
    public MapRouteDescriptor departureMarker;
    public MapRouteDescriptor suggestedCrewMarker;
    public MapRouteDescriptor crewMarker;
    public MapRouteDescriptor assignedCrewMarker;
    /**
     * Animators of markers in motion. cancelAnimations casts each entry to ValueAnimator, so only
     * ValueAnimator objects may be added; the copy-on-write list lets it be iterated while other
     * code adds to it.
     */
    public List pendingMarkers = new CopyOnWriteArrayList<>();

    /**
     * When false, fitMapToPositions, showAllPoints and centerOnOrderAddress return at once;
     * allowUpdates sets it back to true.
     */
    public boolean isAutoCenterEnabled = true;
    public boolean isInitialized;
    /**
     * Passed as the zoom flag by showCreatedOrderMarkers and then cleared, so only the first such
     * draw after showOrderMarkers or a refresh*Map method set it asks for a zoom.
     */
    public boolean isActive = true;

    public float startZoom = -1.0F;
    public float endZoom = -1.0F;
    /**
     * updateAccentColors sets haloColor to the accent colour with alpha 40 or 70, and
     * haloColorFaded to the same colour with alpha 0.
     */
    public int haloColor;

    public Runnable pendingTask;
    public Handler uiHandler;
    /**
     * startDelayedUpdate posts cameraTask on cameraHandler; cancelDelayedUpdate removes it and
     * clears both references.
     */
    public Runnable cameraTask;
    public Handler cameraHandler;

    public boolean isPositionPending;
    /**
     * When set, refreshUncreatedOrderMap and refreshJaldaToMap compare it with the order's
     * departure and clear the map objects if the two differ.
     */
    public MapGeoPosition pendingPosition;
    /**
     * Handler and task of scheduleDelayedRefresh, kept so that cancelDelayedRefresh can remove the
     * latest posted task.
     */
    public Handler delayHandler;
    public Runnable delayedTask;
    /**
     * isPendingRequestActive treats a request as active only while this equals a non-zero
     * mapTypeIndex.
     */
    public int currentRequestId;
    public MapGestureTracker mapLayer;
    public int pinTopMargin;
    public int haloColorFaded;
    /**
     * Passed as the zoom flag by drawMapItems, updateJaldaToMarkers, showJaldaToDraftRoute and
     * showUncreatedOrderRoute, each of which clears it after a draw, so at most one of those draws
     * zooms per time it is set.
     */
    public boolean firstDrawPending;
    /**
     * canAutoUpdateMap needs this or canGeocodeFromCurrentPosition to be true before the periodic
     * tick redraws markers; updateCreatingAddress clears both outside UPDATE_ORDER mode.
     */
    public boolean canGeocodeFromMapPosition;
    public boolean canGeocodeFromCurrentPosition;
    /**
     * The address stream built by subscribePinPosition; subscribeAddressSearch does nothing while
     * it is null.
     */
    public Observable dataSource;
    public int cameraMoveCount;
    /**
     * The display mode before the last setMarkersDisplayingType call; showCreatedOrderRoute
     * animates smoothly only when it differs from screenType.
     */
    public MapDisplayMode previousLayer;
    // Центр карты.
    public LatLng centerLatLng;
    /**
     * isAttachedAndLaidOut relies on the abstract isMapLoaded() method, not on this field.
     */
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
     * The map centre is not used. The result is true only while POI search is off;
     * subscribePinPosition uses it as a filter, so no pin position is geocoded during POI search.
     */
    public static boolean isCrewAvailable(GeocodingManager geocodingManager, MapGeoPosition mapCenter) {
        return !geocodingManager.isPoiSearchEnabled();
    }

    // Создаёт адрес из первой подсказки геокодера либо по координатам центра карты.
    public static AddressBeforeCreating createAddressFromSuggestions(MapGeoPosition mapCenter, GeoPosition geoPosition,
            List suggestions) {
        // A first suggestion without coordinates takes the map centre's latitude and longitude, so
        // the address built from it still points where the pin rested.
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
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            address = new AddressBeforeCreating((SuggestedAddress) suggestions.get(0), "map");
        } else {
            address = new AddressBeforeCreatingByCoordinate(mapCenter);
        }
        // The geocode start time is copied from the GeoPosition so that onAddressGeocoded can
        // compare it with animationStart and drop stale results.
        address.setGeocodeStartTime(geoPosition.getGeocodeStartTime());
        // Only an address made from a suggestion takes the suggestion's city; a coordinate-only
        // address keeps whatever city it was constructed with.
        if (!suggestions.isEmpty() && suggestions.get(0) != null) {
            address.setCity(((SuggestedAddress) suggestions.get(0)).getCity());
        }
        return address;
    }

    /**
     * Releases the manager's finished geocoding request and its cursors and returns the same
     * address unchanged.
     */
    public static AddressBeforeCreating finishAddressGeocoding(AddressBeforeCreating address) {
        // Runs as the last map step of geocodePosition, so the manager's requests are cancelled
        // only after the entrance lookup, the coordinate update and onAddressSet have all
        // happened.
        GeocodingManager.getInstance().cancelMainRequests();
        return address;
    }

    /**
     * Used through createErrorHandler as the onErrorReturn handler of geocodePosition: a failed
     * lookup is logged and still yields a coordinate-only address at the pin, so the address
     * stream carries a value instead of an error.
     */
    public static AddressBeforeCreating addressFromError(MapGeoPosition mapCenter, Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        return new AddressBeforeCreatingByCoordinate(mapCenter);
    }

    /**
     * Builds the indexed order addresses used for markers and framing: index 0 for the departure,
     * 2 for each intermediate stop and 1 for the destination, in that list order. For an uncreated
     * order with addresses [A, B, C, D], B and C get index 2. The departure and destination are
     * included only with coordinates, while intermediates need only be non-null.
     */
    private List<AddressWithIndex> getAddresses() {
        List<AddressWithIndex> addressesWithPoint = new ArrayList<>();

        // Five cases yield an empty list: the pre-screen crew list, incomplete addresses or a
        // delivery group without map addresses enabled, the buses group, and a crew group whose
        // route is hidden.
        if (screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
            return addressesWithPoint;
        }
        if (GeocodingManager.getInstance().isAddressIncomplete()
                && !FormatSettings.getInstance().isMapAddressesEnabled()) {
            return addressesWithPoint;
        }
        if (DraraRexManager.getInstance().isBusesGroup()) {
            return addressesWithPoint;
        }
        if (DraraRexManager.getInstance().isRouteHidden()) {
            return addressesWithPoint;
        }

        if (DraraRexManager.getInstance().isDeliveryGroup()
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

            // At least three addresses are needed for an intermediate stop: the first and last
            // entries are skipped, so two addresses give none.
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
            return null;
        }
    }

    // Действие при ошибке.
    public static void handleMapError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        GeocodingManager.getInstance().setLocalSearchEnabled(false);
    }

    // Возвращает координаты центра карты, если таковые заданы в пользовательских настройках.
    private MapGeoPosition getMapCenter() {
        MapSettings mapSettings = MapSettings.getInstance();
        double latitude = mapSettings.getLatitude();
        double longitude = mapSettings.getLongitude();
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
     * Null when no city is selected or its circle has no centre; setAddressToCityCenter and
     * centerOnNewAddresses depend on it.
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
        int _currentTypeId = getCrewGroupFromOrder();
        if (_currentTypeId > 0) {
            DraraRexManager.getInstance().selectCrewTypeById(_currentTypeId);
        }
        return DraraRexManager.getInstance().getCurrentCrewType();
    }

    // Возвращает идентификатор типа в зависимости от стадии выбора заказа.
    private int getCrewGroupFromOrder() {
        int currentTypeId = 0;
        OrderFacade orderFacade = OrderFacade.getInstance();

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
     * First address of the JaldaTo order bundle, or null when there is no bundle or it has no
     * addresses.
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
        if (!GeocodingManager.getInstance().isAutoCompleteEnabled()) {
            return;
        }

        if (GeocodingManager.getInstance().isLocalSearchEnabled()) {
            return;
        }

        if (updatedOrder != null) {
            int destinationIndex = updatedOrder.getSelectedArrivalIndex();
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
            if (unprocessedIndex == -1) {
                // The first address is wrapped in an AddressBeforeCreating only when present, so a
                // missing one leaves the camera unmoved.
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

    /**
     * Set through setStopEditedNow.
     */
    public boolean isPinned() {
        return isPinned;
    }

    public void markDirty() {
        isDirty = true;
    }

    public abstract MapGeoPosition createPosition(double latitude, double longitude);

    /**
     * Frames the created order for ORDERED_CREW_AND_ARRIVAL_ADDRESS. The assigned crew is ignored
     * for delivery crew types. With both crew and destination known, the camera fits both plus the
     * valid combined-order destination points around their midpoint; with one known it centres on
     * that one; with neither it centres on the city centre.
     */
    public final void drawOrderRoute() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        CrewInfo crew = null;
        if (createdOrder != null && !orderFacade.isCrewTypeDelivery()) {
            crew = createdOrder.getAssignedCrew();
        }
        AddressAfterCreating destination = createdOrder != null ? createdOrder.getDestinationAddress() : null;

        if (crew != null && crew.withCoordinates() && destination != null && destination.withCoordinates()) {
            Location location = CityGeometry.getMidpoint(crew.getLatitude(), crew.getLongitude(),
                    destination.getLatitude(), destination.getLongitude());
            MapGeoPosition position = new MapGeoPosition(location);

            List<MapGeoPosition> dests = createdOrder.getCombinedOrderDestAddressesPoints();
            List<MapGeoPosition> destinationPoints = new ArrayList<>();
            if (!ArrayUtils.isNullOrEmpty(dests)) {
                for (MapGeoPosition _destinationPoint : dests) {
                    if (_destinationPoint != null && _destinationPoint.withCoordinates()) {
                        destinationPoints.add(_destinationPoint);
                    }
                }
            }

            // Combined destinations without coordinates were dropped above, so every slot from
            // index 2 on is filled. The point with the lower latitude comes first: crew at 55.70
            // and destination at 55.75 put the crew at index 0.
            MapGeoPosition[] positions = new MapGeoPosition[2 + destinationPoints.size()];
            if (destination.getLatitude() > crew.getLatitude()) {
                positions[0] = new MapGeoPosition(crew);
                positions[1] = new MapGeoPosition(destination);

                if (!ArrayUtils.isNullOrEmpty(destinationPoints)) {
                    for (int i = 0; i < destinationPoints.size(); i++) {
                        try {
                            positions[i + 2] = new MapGeoPosition(destinationPoints.get(i));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            } else {
                positions[0] = new MapGeoPosition(destination);
                positions[1] = new MapGeoPosition(crew);

                if (!ArrayUtils.isNullOrEmpty(destinationPoints)) {
                    for (int i = 0; i < destinationPoints.size(); i++) {
                        try {
                            positions[i + 2] = new MapGeoPosition(destinationPoints.get(i));
                        } catch (Exception e) {
                            ErrorLogger.getInstance().log(e);
                        }
                    }
                }
            }
            // Only this two-point branch checks cameraFrozen; the single-point branches below
            // centre the camera whenever no address is selected.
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
            // When setAddressToCityCenter finds neither a city centre nor a saved map centre, the
            // blank address is left as constructed and the camera goes to those coordinates.
            AddressAfterCreating departure = new AddressAfterCreating();
            setAddressToCityCenter(departure);
            MapGeoPosition position = new MapGeoPosition(departure);
            if (!addressSelected) {
                centerOnPosition(position, true);
            }
        }
    }

    public boolean isCombinedMode() {
        return isCombinedOrder && FormatSettings.getInstance().isMapAddressesEnabled();
    }

    /**
     * Builds the marker set of a created order; refreshUncreatedOrderMap calls it when a created
     * order exists. The departure marker is always drawn when the departure exists. The
     * destination, intermediate stops and route lines appear only when the real departure has
     * coordinates and the order is not finishable.
     */
    public final void drawMapItems() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder order = orderFacade.getCreatedOrder();
        CrewListManager crewListManager = CrewListManager.getInstance();
        AddressAfterCreating departureAddress = order != null ? order.getDepartureAddress() : null;
        AddressAfterCreating destinationAddress = order != null ? order.getDestinationAddress() : null;
        boolean isReleasing = orderFacade.isOrderFinishable();

        List<MapMarkerDescriptor> orderMarkers = new ArrayList<>();

        // hasDeparture is taken before the departure may be moved to the city centre below, so a
        // substituted departure still hides the destination and stops.
        boolean hasDeparture = departureAddress != null && departureAddress.withCoordinates();
        if (departureAddress != null) {
            if (!departureAddress.withCoordinates()) {
                // A new AddressAfterCreating built from the departure is what
                // setAddressToCityCenter changes, so the order's own address object is not passed
                // to it.
                departureAddress = new AddressAfterCreating(departureAddress);
                setAddressToCityCenter(departureAddress);
            }
            AddressWithIndex addressWithIndex = new AddressWithIndex(new AddressBeforeCreating(departureAddress), 0);
            MapMarkerDescriptor departureMarker = MarkerFactory.createValidAddressMarker(addressWithIndex, getContext());
            if (departureMarker != null) {
                orderMarkers.add(departureMarker);
            }
        }

        if (destinationAddress != null && destinationAddress.withCoordinates() && !isReleasing && hasDeparture) {
            AddressWithIndex addressWithIndex = new AddressWithIndex(new AddressBeforeCreating(destinationAddress), 1);
            MapMarkerDescriptor destinationMarker = MarkerFactory.createValidAddressMarker(addressWithIndex, getContext());
            if (destinationMarker != null) {
                orderMarkers.add(destinationMarker);
            }
        }

        if (order != null && !isReleasing && hasDeparture) {
            List<AddressAfterCreating> intermediateAddresses = order.getAddresses();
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

        // Available crews are drawn only when the map sits in SelectCrewActivity and the crew
        // route is off; they come from the filtered crews of the order's crew group.
        if (getContext() instanceof SelectCrewActivity && !CrewListManager.getInstance().isCrewRouteEnabled()) {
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

        // Source points of the other orders are drawn only when this order is part of a combined
        // order.
        if (order != null && order.isPartOfCombined() &&
                !ArrayUtils.isNullOrEmpty(sourceAddressesPoints)) {
            eventsMarkers = MarkerFactory.createPositionMarkers(getContext(), sourceAddressesPoints);

            allAvailableMarkers.addAll(eventsMarkers);

        }

        if (order != null) {
            // For a finishable order, the route to the release point is put in front of the main
            // contour (the combo track for a combined order, otherwise buildFullRoute), drawn as
            // an active line of type -107, and the suggested crew is added. Otherwise only the
            // order track is drawn, as type -104, when it has at least two points.
            if (isReleasing) {
                MapGeoPosition[] contour;

                if (order.isPartOfCombined()) {
                    contour = order.getRouteToCombinedComboTrack();
                } else {
                    contour = buildFullRoute(order);
                }
                MapGeoPosition[] crewToDepartureTrack = order.getRouteToReleasePoint(true);

                if (contour != null && crewToDepartureTrack != null && crewToDepartureTrack.length > 0) {
                    contour = (MapGeoPosition[]) ArrayUtils.concatArrays(crewToDepartureTrack, contour);
                }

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
                MapGeoPosition[] routeToDepartureTrack = order.getTrack();
                if (routeToDepartureTrack != null && routeToDepartureTrack.length > 1) {
                    MapMarkerDescriptor crewTrackMarker = MarkerFactory.createPolylineMarker(routeToDepartureTrack, null, -104);
                    allAvailableMarkers.add(crewTrackMarker);
                }
            }
        }
        // An empty list leaves the map unchanged. firstDrawPending is passed as the zoom flag and
        // cleared, so only the first draw after it was set zooms.
        if (!allAvailableMarkers.isEmpty()) {
            refreshMapDescriptors(allAvailableMarkers, firstDrawPending);
            firstDrawPending = false;
        }
    }

    public float zoomAfterAnimation;

    public boolean trackingEnabled = true;


    /**
     * Runs through doOnNext for every position that passes isPositionSelectable, before the
     * debounce, so it fires while the pin is still moving. Turning local search on makes the
     * auto-framing methods return early until onAddressGeocoded or handleMapError turn it off
     * again. The listener is told geocoding started except in UPDATE_ORDER mode.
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
     * Marker set for the current JaldaTo order, used by refreshJaldaToMap. The arrival,
     * intermediate stops and route line are drawn only when the order can no longer be edited and
     * the departure has real coordinates; while it can be edited, the order's crew is drawn
     * instead. Road events are gated on the storage being enabled, not on hasDatabase.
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
        boolean departureAvailable = departureAddress != null && departureAddress.withCoordinates();

        if (departureAddress != null)
        {
            if (!departureAddress.withCoordinates())
            {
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

        // Crews come from the full crew list and appear only inside SelectCrewActivity with crew
        // display enabled.
        final List availableCrews = getContext() instanceof SelectCrewActivity && CrewListManager.getInstance().isShowCrewsEnabled() ?
                crewListManager.getCrewsPage(crewListManager.getCrews(), false, getCrewGroupFromOrder())
                : null;

        final List<MapMarkerDescriptor> crewMarkers = availableCrews != null ?
                MarkerFactory.createCrewMarkers(availableCrews, getContext())
                : new ArrayList<>();

        final List<MapMarkerDescriptor> result = new ArrayList<>();
        result.addAll(markers);
        result.addAll(crewMarkers);
        final RoadEventsRepository roadEventsRepository = RoadEventsRepository.getInstance();
        if (roadEventsRepository.storage.isEnabled())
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

        if (order != null)
        {
            if (canEdit)
            {
                CrewInfo crewInfo = order.getCrewInfo();
                if (crewInfo != null && crewInfo.withCoordinates())
                {
                    result.add(MarkerFactory.createCrewMarker(crewInfo, false, getContext()));
                }
            }
            else
            {
                MapGeoPosition[] route = order.getPositions();
                if (route != null && route.length > 1)
                {
                    result.add(MarkerFactory.createPolylineMarker(route, null, -104));
                }
            }
        }

        if (!result.isEmpty())
        {
            refreshMapDescriptors(result, firstDrawPending);
            firstDrawPending = false;
        }
    }


    /**
     * Two items match only if both are non-null, agree on custom view and crew slot, and have
     * positions with exactly equal coordinates. Double.compare counts NaN as equal to NaN and
     * tells 0.0 from -0.0.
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
                // A departure without coordinates is replaced by a new AddressBeforeCreating
                // placed at the city centre, so the draft's own address object is not passed to
                // setAddressToCityCenter.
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

            // Only the entries between the first and last get intermediate markers, and the draft
            // has no destination marker here, so the last address is not drawn.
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

            final List availableCrews = getContext() instanceof SelectCrewActivity && CrewListManager.getInstance().isShowCrewsEnabled() ?
                    crewListManager.getCrewsPage(crewListManager.getCrews(), false, getCrewGroupFromOrder())
                    : null;

            final List<MapMarkerDescriptor> crewMarkers = availableCrews != null ?
                    MarkerFactory.createCrewMarkers(availableCrews, getContext())
                    : new ArrayList<>();

            final List<MapMarkerDescriptor> result = new ArrayList<>();
            result.addAll(mapMarkerDescriptors);
            result.addAll(crewMarkers);
            final RoadEventsRepository roadEventsRepository = RoadEventsRepository.getInstance();
            if (roadEventsRepository.storage.isEnabled())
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

            // An empty marker list leaves the map unchanged; otherwise the first draw after
            // firstDrawPending was set zooms.
            if (!result.isEmpty())
            {
                refreshMapDescriptors(result, firstDrawPending);
                firstDrawPending =  false;
            }
        }
    }


    /**
     * Frames the selected history order for the history screens. The points are the recorded
     * track, then the departure, then the stops and arrival; JaldaTo items contribute no stops or
     * arrival. Stops are added without a coordinate check. One point centres the camera, several
     * are fitted unless the camera is frozen, and none leave it as is.
     */
    public final void showOrderHistoryRoute()
    {
        final OrdersHistoryManager historyManager = OrdersHistoryManager.getInstance();
        final OrdersHistoryItem order = historyManager.getSelectedItem();
        if (order == null) return;

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = order.getStopsAddress();
        AddressAfterCreating arrivalAddress = order.getArrivalAddress();

        ArrayList<MapGeoPosition> orderTrackInfo = order.getOrderTrack();
        final List<MapGeoPosition> trackList = orderTrackInfo != null ?
                new ArrayList<>(orderTrackInfo)
                : new ArrayList<>();

        if (departureAddress != null && departureAddress.withCoordinates()) {
            trackList.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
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
        // Used for SPECIAL_TRANSPORT_DEPARTURE_SELECT. The edited address, then its secondary
        // address, then the device location are tried in that order. A zero latitude or longitude
        // counts as no location. The city circle centre, or the saved centre when the circle has
        // none, is used only when a city is selected; with no city the camera stays.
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

            final Location lastLocation = LocationStore.getInstance().getLocation();
            if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0)
            {
                centerOnPosition(new MapGeoPosition(lastLocation), true);
                return;
            }

            final MapGeoPosition defaultPosition = MapSettings.getInstance().getCenterPosition();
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
        // Marker set of an order still being composed: departure (moved to the city centre when it
        // has no coordinates), destination as index 1, intermediate stops as index 2, available
        // crews inside SelectCrewActivity, road events, and the preliminary route for the current
        // crew type drawn as type -104 when it has at least two points.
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

            final List availableCrews = getContext() instanceof SelectCrewActivity && CrewListManager.getInstance().isShowCrewsEnabled() ?
                    crewListManager.getCrewsPage(crewListManager.getCrews(), false, getCrewGroupFromOrder())
                    : null;

            final List<MapMarkerDescriptor> crewMarkers = availableCrews != null ?
                    MarkerFactory.createCrewMarkers(availableCrews, getContext())
                    : new ArrayList<>();

            final List<MapMarkerDescriptor> result = new ArrayList<>();
            result.addAll(mapMarkerDescriptors);
            result.addAll(crewMarkers);
            final RoadEventsRepository roadEventsRepository = RoadEventsRepository.getInstance();
            if (roadEventsRepository.storage.isEnabled())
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
                MapGeoPosition[] points = preliminaryInfo.getRouteByCrewGroup(DraraRexManager.getInstance().getCurrentCrewType());
                if (points != null && points.length > 1)
                {
                    result.add(MarkerFactory.createPolylineMarker(points, null, -104));
                }
            }
            if (!result.isEmpty())
            {
                refreshMapDescriptors(result, firstDrawPending);
                firstDrawPending = false;
            }
        }
    }


    /**
     * Implementations move the camera to the position; the flag tells them whether the move is a
     * long one. Several callers here can pass null: centerOnNewAddresses with no city centre,
     * centerOnHistoryOrder with neither location nor crew, and centerOnCurrentPosition's city
     * branch with no saved centre.
     */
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
            // A created order without a departure falls back to the uncreated order's departure,
            // wrapped in an AddressAfterCreating.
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
            final CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewGroupId);
            final boolean isDeliveryCrewType = crewType != null && crewType.isDeliveryType();
            final boolean hasSuggestedCrew = OrderFacade.getInstance().hasSuggestedCrew();
            final boolean isOrderFinishable = OrderFacade.getInstance().isOrderFinishable();

            // A departure without coordinates is replaced by a new one at the city centre before
            // any branch uses it.
            if (departureAddress != null && !(departureAddress.withCoordinates()))
            {
                departureAddress = new AddressAfterCreating(departureAddress);
                setAddressToCityCenter(departureAddress);

            }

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

                    // The Handler queues showPositions on the calling thread's looper, so it runs
                    // after clearMarkers and the rest of this method have returned.
                    new Handler().post(() -> showPositions(cameraPosition, trackToDraw));

                    clearMarkers();
                }
            }
            else if (orderFacade.isOrderSendable() && !hasSuggestedCrew)
            {
                // Отображаем полный маршрут
                final List<AddressAfterCreating> addressesList = createdOrder.getAddresses();

                // Null addresses leave null slots, which filterValidPositions removes before the
                // bounds are computed.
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
                        new Handler().post(() -> showPositions(cameraPosition, finalTrackToDraw));

                        clearMarkers();

                    }
                }
            }
            else if (hasSuggestedCrew)
            {
                MapGeoPosition[] allPoints = createdOrder.getRouteToSourceAddress();

                if (allPoints != null && allPoints.length > 1)
                {
                    if (departureAddress == null) return;



                    allPoints = filterValidPositions(allPoints);

                    // The route alone may not contain the departure's surroundings, so four points
                    // at the crew's distance from the departure are added at headings 0, 180, 90
                    // and 270 degrees, that is north, south, east and west. With the crew 1 km
                    // away, the fitted bounds include a 2 km square centred on the departure.
                    final LatLng sourcePoint = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    final LatLng destinationPoint = new LatLng(
                            createdOrder.getSuggestedCrew().getLatitude(),
                            createdOrder.getSuggestedCrew().getLongitude()
                    );
                    final double distance = SphericalUtil.computeDistanceBetween(sourcePoint, destinationPoint);

                    final LatLng upPoint = SphericalUtil.computeOffset(sourcePoint, distance, 0);
                    final LatLng downPoint = SphericalUtil.computeOffset(sourcePoint, distance, 180);
                    final LatLng leftPoint = SphericalUtil.computeOffset(sourcePoint, distance, 90);
                    final LatLng rightPoint = SphericalUtil.computeOffset(sourcePoint, distance, 270);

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

                        // Markers are cleared, periodic updates are stopped and started again
                        // before the route is posted. The posted draw therefore runs after
                        // all three.
                        clearMarkers();
                        stopPeriodicUpdates();
                        startPeriodicUpdates();

                        new Handler().post(() -> showPositions(cameraPosition, routeToDisplay));
                    }
                }
            }
            else if (departureAddress != null &&  departureAddress.withCoordinates())
            {
                final MapGeoPosition pos = new MapGeoPosition(departureAddress);
                // The move is smooth only when the display mode changed since the last
                // setMarkersDisplayingType call.
                animateCameraTo(pos, previousLayer != screenType);
            }
        }
    }


    /**
     * Framing for ORDERED_CREW_AND_DEPARTURE_ADDRESS. When the created order has route points,
     * getOrderRoutePoints reserves one or two empty trailing slots that are filled with the crew
     * and, or, the departure before fitting. Without route points, the camera fits crew and
     * departure around CityGeometry.getCenter, or centres on whichever one is known. The delivery
     * crew type hides the crew.
     */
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

        final CrewInfo crew = order != null && !OrderFacade.getInstance().isCrewTypeDelivery() ?
                order.getAssignedCrew()
                : null;

        if (crew != null && crew.withCoordinates() && departureAddress != null && departureAddress.withCoordinates())
        {
            if (!addressSelected)
            {
                MapGeoPosition[] positions = getOrderRoutePoints(2);
                if (positions != null)
                {
                    MapGeoPosition crewGeoPos = new MapGeoPosition(crew);
                    MapGeoPosition depAddrPos = new MapGeoPosition(departureAddress);
                    // With 3 release-route points, a release point and 4 source-route points, the
                    // array has 10 slots and the crew and departure go into slots 8 and 9.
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
                // With no order points and neither crew nor departure, the camera goes to the
                // saved map latitude and longitude, read straight from MapSettings without a zero
                // check.
                final MapSettings settings = MapSettings.getInstance();
                Location defaultLoc = new Location("");
                defaultLoc.setLongitude(settings.getLongitude());
                defaultLoc.setLatitude(settings.getLatitude());
                MapGeoPosition pos = new MapGeoPosition(defaultLoc);

                centerOnPosition(pos, true);
            }
        }
    }

    /**
     * Disposed and cleared by cancelZoomAnimation, which onStop2 calls.
     */
    public Disposable zoomAnimation;


    public boolean canStartOrderTrack = true;
    public boolean canMoveCamera = true;

    /**
     * Writes the current time in milliseconds. onAddressGeocoded accepts an address only when the
     * GeoPosition it was geocoded from carried this same value.
     */
    public void markUpdated() {
        animationStart = System.currentTimeMillis();
    }

    /**
     * The parameters are passed on in swapped order; see filterAddressesByDistance.
     */
    public final List filterMarkers(MapGeoPosition position, ArrayList list) {
        return filterAddressesByDistance(list, position);
    }

    /**
     * The position itself is not checked: every screen but CHAT accepts it. This is the first
     * filter of the pin pipeline, so nothing is geocoded on the chat screen.
     */
    public final boolean isPositionSelectable(MapGeoPosition position) {
        return screenType != MapDisplayMode.CHAT;
    }

    /**
     * Runs for each pin position that survives the one-second debounce. In UPDATE_ORDER mode
     * outside chat it corrects the order's location; in dispatcher chat it stores the position in
     * TaxiCompanyRepository; both need OrderFacade's loaded flag. On the new-address form, the
     * NewAddress coordinates are overwritten, a NewAddress being created when none exists.
     */
    public final void onPositionPicked(MapGeoPosition position) {
        if (mode == MapMode.UPDATE_ORDER && !chatMode && OrderFacade.getInstance().isLoadedFlag()) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            OrderFacade.getInstance().setCorrectedLocation2(location);
        }

        if ((mode == MapMode.DISPATCHER_CHAT || chatMode) && OrderFacade.getInstance().isLoadedFlag()) {
            TaxiCompanyRepository.getInstance().setPosition(position);
        }

        // The field is read once, so the null check and the call use the same listener.
        OrderMapListener listener = this.listener;
        if (listener != null) {
            listener.onPositionSelected(position);
        }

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
     * Redraws crews, order addresses, device location, road events and the selected route. The
     * selected crew is highlighted only while payment is pending. The route polyline, type -109,
     * gets the route id through setTravelTime; a descriptor of another class only logs the
     * ClassCastException. The crew-type-selected flag is used as the zoom flag and then reset.
     */
    public final void refreshMarkers() {
        addressOverlay = null;

        List crews = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        List addresses = getAddresses();

        boolean needCrewTypeReset = DraraRexManager.getInstance().isCrewTypeSelected();

        CrewInfo selectedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();

        boolean isPaymentPending = OrderFacade.getInstance().isPaymentPending();
        Location location = LocationStore.getInstance().getLocation();

        List markers = MarkerFactory.createCrewAndAddressMarkers(null, addresses, (!isPaymentPending) ? null : selectedCrew,
                MapSettings.getInstance().isEnabledFor(true), getContext());

        ArrayList crewMarkers = MarkerFactory.createAvailableCrewMarkers(crews, getContext());
        if (!ArrayUtils.isNullOrEmpty(crewMarkers))
            markers.addAll(crewMarkers);

        // A stored location at zero latitude or longitude is treated as missing.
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

            MapGeoPosition[] routeCoordinates = filterValidPositions(selectedRoute.getCoordinates());
            if (!ArrayUtils.isNullOrEmpty(routeCoordinates)) {
                MapMarkerDescriptor polyline = MarkerFactory.createPolylineMarker(
                        routeCoordinates, selectedRoute.getColor(), -109);

                try {
                    ((MapRouteDescriptor) polyline).setTravelTime(selectedRoute.getId());
                } catch (ClassCastException e) {
                    ErrorLogger.getInstance().logException(e);
                }

                markers.add(polyline);
            }
        }

        // This undoes what showRouteOverlays sets when a route became ready: once the route is no
        // longer ready, the flag clears and this one redraw zooms.
        if (!RoutesState.getInstance().isReadyForRoute() && cameraAnimating) {
            cameraAnimating = false;
            needCrewTypeReset = true;
        }

        cancelAnimations();
        refreshMapDescriptors(markers, needCrewTypeReset);
        // After drawing, the address is reported as loading, as showRouteOverlays does.
        setAddressLoading(true);

        if (needCrewTypeReset) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    /**
     * Framing for SPECIAL_TRANSPORT_RIPPLE_ANIMATION. While a crew is being searched, the camera
     * centres on the first address. Before the ride starts, a non-delivery route is fitted when
     * canShowRoute allows. During the ride, the track is fitted together with four points around
     * the first address at its distance from the order's map position. Otherwise the camera
     * animates to the first address.
     */
    public final void showJaldaToOverview() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        JaldaToOrder2 currentOrder = repository.getCurrentOrder();
        JaldaToParams request = repository.getJaldaToState();

        if (currentOrder != null) {
            AddressAfterCreating firstAddress = currentOrder.getFirstAddress();
            // Without a first address on the order, the draft's departure is used, wrapped in an
            // AddressAfterCreating.
            if (firstAddress == null && request != null) {
                AddressBeforeCreating requestAddress = request.getDepartureAddress();
                if (requestAddress != null)
                    firstAddress = new AddressAfterCreating(requestAddress, true);
            }

            MapGeoPosition[] routePositions = currentOrder.getPositions();
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(currentOrder.getCrewTypeId());
            boolean isDelivery = crewType != null && crewType.isDeliveryType();
            boolean rideStarted = repository.isRideStarted();
            boolean searchingCrew = repository.isSearchingCrew();

            // an address without coordinates is placed at the city center
            if (firstAddress != null && !firstAddress.withCoordinates()) {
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
                    // The fit is queued on the looper so that it runs after this method returns.
                    new Handler().post(() -> showPositions(position, validPositions));
                    refreshIfDirty();
                }

            } else if (rideStarted && currentOrder.getMapPosition() != null) {
                List trackPoints = currentOrder.getMapPoints();
                MapGeoPosition[] trackPositions = trackPoints != null ? (MapGeoPosition[]) trackPoints.toArray(new MapGeoPosition[0]) : null;
                if (trackPositions != null && trackPositions.length > 1 && firstAddress != null) {
                    MapGeoPosition[] validPositions = filterValidPositions(trackPositions);
                    LatLng start = new LatLng(firstAddress.getLatitude(), firstAddress.getLongitude());
                    double radius = SphericalUtil.computeDistanceBetween(start, new LatLng(
                            currentOrder.getMapPosition().getLatitude(),
                            currentOrder.getMapPosition().getLongitude()));

                    // points around the start at the distance to the destination, one per heading
                    LatLng north = SphericalUtil.computeOffset(start, radius, 0.0);
                    // As in showCreatedOrderRoute, headings 0, 180, 90 and 270 degrees give north,
                    // south, east and west points at the same radius.
                    LatLng south = SphericalUtil.computeOffset(start, radius, 180.0);
                    LatLng east = SphericalUtil.computeOffset(start, radius, 90.0);
                    LatLng west = SphericalUtil.computeOffset(start, radius, 270.0);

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
                        refreshIfDirty();
                        stopPeriodicUpdates();
                        clearOverlays();
                        new Handler().post(() -> showPositions(position, allPositions));
                    }
                }

            } else if (firstAddress != null && firstAddress.withCoordinates()) {
                animateCameraTo(new MapGeoPosition(firstAddress), true);
            }
        }
    }

    /**
     * Used for CHAT. OrderFacade's user location is preferred, and the stored location is used
     * only when the user location is null, not when it is zero. The list is drawn with zoom even
     * when empty, after running animations are cancelled.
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
        refreshMapDescriptors(markers, true);
    }

    /**
     * Framing for SPECIAL_TRANSPORT_CREW_ASSIGNED. The crew is ignored while the repository asks
     * to retry loading it, and the first address is ignored once the client is inside. With both
     * known, the camera fits them around their midpoint; with one it centres on that; with neither
     * it centres on the city centre.
     */
    public final void showJaldaToRoute() {
        JaldaToOrder2 currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
        CrewInfo crew = (currentOrder == null || JaldaToRepository.getInstance().shouldRetryLoadCrew()) ? null : currentOrder.getCrewInfo();
        AddressAfterCreating firstAddress = (currentOrder == null || currentOrder.getState() == JaldaToStatus.CLIENT_INSIDE) ? null : currentOrder.getFirstAddress();

        if (crew != null && crew.withCoordinates() && firstAddress != null && firstAddress.withCoordinates()) { // we have crew location & address location to show both on map

            Location boundsCenter = CityGeometry.getMidpoint(crew.getLatitude(), crew.getLongitude(), firstAddress.getLatitude(), firstAddress.getLongitude());

            MapGeoPosition position = new MapGeoPosition(boundsCenter);

            List otherAddresses = new ArrayList(); // Dummy list

            if (!ArrayUtils.isNullOrEmpty((List) null))
                throw null;

            // Create positions array
            MapGeoPosition[] positions = new MapGeoPosition[otherAddresses.size() + 2];

            // As in drawOrderRoute, the point with the lower latitude goes first.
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
     * refreshMapDescriptors(null, true). Available crews are skipped entirely, including the selected one,
     * when the crew filter is on, a prior order already has a crew, or a crew is assigned.
     */
    public final void showOrderMarkers() {
        // Reset to true so that the next showCreatedOrderMarkers draw zooms.
        isActive = true;

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        AddressAfterCreating departureAddress = (createdOrder == null) ? null : createdOrder.getDepartureAddress();

        // A prior order that already has an assigned crew counts here and hides the available
        // crews.
        boolean isPrior = createdOrder != null && createdOrder.isPrior() && createdOrder.getAssignedCrew() != null;

        List availableCrewList = CrewListManager.getInstance().isFilterEnabled() || isPrior || (createdOrder != null && createdOrder.isCrewAssigned()) ? null : getAvailableCrews();

        ArrayList markers = new ArrayList();
        ArrayList crewMarkers;
        CrewType crewType;

        // The map is emptied and zoomed before the new set is built, so every earlier marker
        // disappears even if the new list is short.
        refreshMapDescriptors(null, true);

        MapMarkerDescriptor marker;

        // Without a created-order departure, the uncreated order's departure is used; neither is
        // moved to the city centre here.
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

        // The selected crew is moved to the end: for available [A, S, B] with S selected the list
        // becomes [A, B, S]. A selected crew missing from the list is still appended, and an empty
        // list yields just [S].
        if (availableCrewList != null) {
            if (selectedCrew != null && !availableCrewList.isEmpty()) {

                for (Object crewInfo : availableCrewList) {
                    if (crewInfo != null && !crewInfo.equals(selectedCrew))
                        crewMarkers.add(crewInfo);
                }

                crewMarkers.add(selectedCrew);

            } else if (!availableCrewList.isEmpty())
                crewMarkers.addAll(availableCrewList);
            else if (selectedCrew != null)
                crewMarkers.add(selectedCrew);

            // The selected crew is highlighted only while the order is not accepted, as decided by
            // isOrderNotAccepted.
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

        // A selected crew without coordinates brings in the order's route, or track, and the
        // destination. The route appears only when a prior order is set, a second order is allowed
        // and the crew type is not delivery; when getTrackPositions is empty, getRoutePositions is
        // used instead.
        if (selectedCrew != null && !selectedCrew.withCoordinates()) {
            if (orderFacade.isPriorOrderSet() && orderFacade.isSecondOrderAllowed()) {
                MapGeoPosition[] trackPositions = orderFacade.getTrackPositions();

                if (trackPositions == null || trackPositions.length == 0)
                    trackPositions = orderFacade.getRoutePositions();

                crewType = DraraRexManager.getInstance().getCurrentCrewType();

                if ((crewType == null || !crewType.isDeliveryType()) && (trackPositions == null || trackPositions.length > 1))
                    markers.add(MarkerFactory.createPolylineMarker(trackPositions, null, -104));
            }

            AddressAfterCreating destinationAddress = (createdOrder != null) ? createdOrder.getDestinationAddress() : null;

            if (destinationAddress != null && destinationAddress.withCoordinates()) {
                AddressBeforeCreating destCopy = new AddressBeforeCreating(destinationAddress);
                AddressWithIndex indexedAddress = new AddressWithIndex(destCopy, 1);

                MapMarkerDescriptor destMarker = MarkerFactory.createValidAddressMarker(indexedAddress, getContext());
                if (destMarker != null)
                    markers.add(destMarker);
            }
        }

        // The assigned crew's marker is flagged while the order state is "waiting_confirm".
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

        if ((createdOrder != null && createdOrder.isPartOfCombined()) && !ArrayUtils.isNullOrEmpty(otherSourceAddressPoints)) {
            markers.addAll(MarkerFactory.createPositionMarkers(getContext(), otherSourceAddressPoints));
        }

        // Periodic updates stop after this draw, so the markers stay as drawn until another
        // refresh.
        refreshMapDescriptors(markers, true);
        stopPeriodicUpdates();
    }

    /**
     * Used for SPECIAL_TRANSPORT_CREW_IN_WORK. A crew with coordinates wins and respects
     * addressSelected and cameraFrozen; the start address is used only without such a crew and
     * moves the camera regardless of those flags. centerLatLng is cleared in both cases.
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
     * Used for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. A selected history item shows a crew marker
     * at the history manager's location. Otherwise a created order shows its crew at the specified
     * location, or at the assigned crew's position, plus the phone location. Otherwise the company
     * position is shown. Periodic updates stop only when something is drawn.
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
                    // The order id is narrowed to int to serve as the crew id.
                    crewMarker.setId((int) item.getOrderId());

                    if (crewMarker.withCoordinates())
                        marker = new MapMarkerDescriptor(crewMarker, getContext());
                }

                List markers = new ArrayList();

                if (marker != null)
                    markers.add(marker);

                if (!markers.isEmpty()) {
                    stopPeriodicUpdates();
                    refreshMapDescriptors(markers, true);
                }
            }

        } else if (createdOrder != null) {
            Location specifiedLocation = createdOrder.getSpecifiedLocation();
            MapMarkerDescriptor crewMarker;

            if (specifiedLocation != null && specifiedLocation.getLatitude() != 0 && specifiedLocation.getLongitude() != 0) {

                CrewInfo ci = createdOrder.getAssignedCrew();

                // The assigned crew gives its id and crew group; without one, id 0 and the order's
                // crew group are used.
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
                stopPeriodicUpdates();
                refreshMapDescriptors(markers, true);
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
                stopPeriodicUpdates();
                refreshMapDescriptors(markers, true);
            }
        }
    }

    /**
     * Framing for SPECIAL_TRANSPORT_HISTORY from the last JaldaTo order's positions. The bundle
     * address, when it has coordinates, is appended and the centre recomputed. Tracks that
     * hasDifferentPositions finds flat, such as one point repeated, are centred rather than
     * fitted. Nothing happens without a last order or positions.
     */
    public final void showOrderRoute() {
        final JaldaToRepository repo = JaldaToRepository.getInstance();
        final JaldaToOrder2 lastOrder = repo.getLastOrder();
        if (lastOrder == null || lastOrder.getPositions() == null) {
            return;
        }

        final BundlesHistoryItem bundle = repo.getBundleHistoryItem();

        MapGeoPosition[] positions = lastOrder.getPositions();
        this.centerLatLng = GeoUtils.getBoundsCenter(positions);

        // With no bounds centre, the bundle address becomes the centre but is not added to the
        // positions.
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
            if (!this.cameraFrozen) {
                final MapGeoPosition center = new MapGeoPosition(this.centerLatLng.latitude, this.centerLatLng.longitude);
                setCenterMarker(center);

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

    /**
     * When entrance points are supported and findNearestEntrance finds one in range, the
     * entrance-based address replaces the geocoded one and OrderFacade's pending flag is set;
     * otherwise the flag is cleared and the address passes through unchanged.
     */
    public final AddressBeforeCreating applyNearestEntrance(GeocodingManager geocodingManager, GeoPosition geoPosition, AddressBeforeCreating creatingAddress) {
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

    /**
     * Framing for STOPS_BUSES_ADDRESSES once a route is ready. The points are the device location,
     * start and end stops, order addresses, listed crews and the chosen route's coordinates. One
     * point centres the camera; more are fitted unless the camera is frozen. It returns early when
     * auto-centring or autocomplete is off, or local search is on.
     */
    public final void fitMapToPositions() {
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
                // Only crews with positive latitude and longitude are counted, so crews in the
                // southern or western hemispheres are left out.
                if (crew != null && crew.getLatitude() > 0 && crew.getLongitude() > 0) {
                    final MapGeoPosition position = new MapGeoPosition(crew.getLatitude(), crew.getLongitude());
                    positions.add(position);
                }
            }
        }

        final List<RouteTransportSuggest> pendingStops = RoutesState.getInstance().getPendingStops();
        // The first forward suggestion with a route wins; otherwise the first suggestion's route
        // is used.
        if (!ArrayUtils.isNullOrEmpty(pendingStops)) {
            Route route = null;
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

    /**
     * An address obtained from "map" is moved onto the geocoded pin position unless a notification
     * is pending, so the stored address sits where the pin rested even if the suggestion was a
     * little away. Outside UPDATE_ORDER mode both geocode flags are cleared, which makes
     * canAutoUpdateMap false and stops the periodic marker refresh.
     */
    public final AddressBeforeCreating updateCreatingAddress(GeoPosition geoPosition, AddressBeforeCreating address) {
        if (address.getObtainedFrom().equals("map") && !OrderFacade.getInstance().isNotificationPending()) {
            address.setLatitude(geoPosition.getLatitude());
            address.setLongitude(geoPosition.getLongitude());
        }

        if (this.mode != MapMode.UPDATE_ORDER) {
            setCanGeocodeFromCurrentPosition(false);
            setCanGeocodeFromMapPosition(false);
        }

        if (this.listener != null) {
            this.listener.onAddressSet();
        }

        return address;
    }

    /**
     * Marker set for MAIN_SCREEN_CREWS. The crew-type-selected flag decides whether the draw zooms
     * and is reset afterwards, and the address is reported as no longer loading.
     */
    public final void loadMapMarkers() {
        this.addressOverlay = null;

        final OrderFacade orderFacade = OrderFacade.getInstance();
        final VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        final MapSettings mapSettings = MapSettings.getInstance();
        final CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        final JaldaToRepository repo = JaldaToRepository.getInstance();
        final List<CrewInfo> listedCrews;
        // Java binds && before ||, so crews are listed when multi-stop is off, or when a bundle
        // can be created and JaldaTo is available. Even then a missing, DralaRix, partner or
        // delivery crew type lists none.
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
        final boolean animate = DraraRexManager.getInstance().isCrewTypeSelected();
        final UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();
        final CrewInfo selectedCrew = uncreatedOrder.getSelectedCrew();

        final boolean isOnline = orderFacade.isOnlinePayment();

        final Location location;
        if (this.listener != null && this.listener.isBackHandled()) {
            location = LocationStore.getInstance().getLocation();

        } else {
            location = null;
        }

        final List<MapMarkerDescriptor> overlays;

        if (DraraRexManager.getInstance().isBusesGroup()) {
            overlays = MarkerFactory.createCrewMarkersWithKeyPoints(listedCrews, getContext());

        } else {
            final CrewInfo selected = isOnline ?  selectedCrew : null;
            final TaxiCompanyRepository companyRepo = TaxiCompanyRepository.getInstance();
            final AddressBeforeCreating autoPosition = orderFacade.getDepartureAddress();
            final CityInfo city = vtmCityManager.getSelectedCity();
            final MapGeoPosition position = mapSettings.getCenterPosition();
            // The zoom limit is multiplied by 1000 before the address check, so a limit of 5
            // becomes 5000.
            final int limit = mapSettings.getZoomLimit() * 1000;
            final boolean checkAddress = companyRepo.checkAddressAllowed(autoPosition, city, position, limit);
            overlays = MarkerFactory.createCrewAndAddressMarkers(listedCrews, addresses, selected, checkAddress, getContext());
        }

        // Добавляем текущее местоположение
        if (location != null) {
            // The device location is drawn only when there are no order addresses and the order is
            // refreshable, and only if the listener reported true from isBackHandled.
            if (addresses.isEmpty() && orderFacade.isOrderRefreshable()) {
                final MapMarkerDescriptor marker = createLocationOverlay(location);
                if (marker != null) {
                    overlays.add(marker);
                }
            }
        }

        if (selectedCrewType != null && !selectedCrewType.isDeliveryType()) {
            // For any non-delivery crew type, a line of type -104 is drawn through the positions
            // getOrderComment returns.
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
            // Entrance points show only at zoom 16 or more, with routes off, outside the buses
            // group and before the uncreated order has a track.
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

        refreshMapDescriptors(overlays, animate);
        setAddressLoading(false);

        if (animate) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    /**
     * Used for both vehicle-sharing screens. The camera goes to the filter's car, then the device
     * location, then the city circle centre or saved centre. The last step runs only when a city
     * is selected; nothing moves otherwise.
     */
    public final void showLocationMarkersIfNeeded() {
        if (!addressSelected) {
            final SharingSession sharingFilter = DralaRixOrderManager.getInstance().getFilter();
            if (sharingFilter != null && sharingFilter.getCar() != null && sharingFilter.getCar().withCoordinates()) {
                final MapGeoPosition position = new MapGeoPosition(sharingFilter.getCar());
                centerOnPosition(position, true);
                return;
            }

            // Координаты устройства
            final Location location = LocationStore.getInstance().getLocation();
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

    /**
     * Marker set for NEW_ADDRESS_FORM. Each area from NewAddressManager is closed by repeating its
     * first point, so [A, B, C] becomes [A, B, C, A], and all areas go into one
     * MapPolylineDescriptor. These are the same areas isPositionInAllowedArea tests. With no
     * areas, the map is redrawn empty and the method stops.
     */
    public final void loadRouteMarkers() {
        final List<List<MapGeoPosition>> geoPositions = NewAddressManager.getInstance().getAddresses();
        if (ArrayUtils.isNullOrEmpty(geoPositions)) {
            refreshMapDescriptors(new ArrayList<>(), true);
            return;
        }

        final List<MapAreaDescriptor> routes = new ArrayList<>();
        for (List<MapGeoPosition> positions : geoPositions) {
            if (!ArrayUtils.isNullOrEmpty(positions)) {
                List<MapGeoPosition> newPositions = new ArrayList<>(positions);
                newPositions.add(newPositions.get(0));

                final MapAreaDescriptor route = MarkerFactory.createRoutePolyline(getContext(), newPositions);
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

        // At zoom 16 or more, outside routes and buses, the new addresses and filtered suggestions
        // are added on top of the areas.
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

        refreshMapDescriptors(overlays, true);
    }

    /**
     * Framing for WORK_ADDRESS_WITH_ASSIGNED_TECH. With a repository order, its crew wins over the
     * work address; without one, the camera goes to the bundle's first address, which is not
     * checked for coordinates.
     */
    public final void centerOnOrderTarget() {
        final JaldaToOrder2 repoOrder = JaldaToRepository.getInstance().getOrder();
        if (repoOrder != null) {
            final CrewInfo crew = repoOrder.getCrewInfo();
            final AddressAfterCreating workAddress = getWorkAddress();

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
                    AddressAfterCreating address = addresses.get(0);
                    centerOnPosition(new MapGeoPosition(address), true);
                }
            }
        }
    }

    /**
     * Each step's output feeds the next: suggestions are filtered by distance, turned into an
     * address, snapped to the nearest entrance, moved onto the pin, and the manager's requests are
     * released. Steps after observeOn run on the Android main thread. onErrorReturn catches a
     * failure in any step and yields a coordinate-only address instead.
     */
    public final SingleSource geocodePosition(GeocodingManager geocodingManager, MapGeoPosition position) {
        final GeoPosition GeoPosition = new GeoPosition(position);

        return geocodingManager.searchPointsAsync(GeoPosition, false, false, true)
                .map(results -> filterMarkers(position, (ArrayList<SuggestedAddress>) results))

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .map(annotatedAddresses -> createAddressFromSuggestions(position, GeoPosition, (List<SuggestedAddress>) annotatedAddresses))
                .map(creatingAddress -> applyNearestEntrance(geocodingManager, GeoPosition, (AddressBeforeCreating) creatingAddress))
                .map(creatingAddress -> updateCreatingAddress(GeoPosition, (AddressBeforeCreating) creatingAddress))
                .map(creatingAddress -> finishAddressGeocoding((AddressBeforeCreating) creatingAddress))
                .onErrorReturn(createErrorHandler(position));
    }

    /**
     * Новые адреса
     */

    public final void loadNewAddressMarkers() {
        // Marker set for NEW_ADDRESSES_LIST: only the addresses NewAddressManager keeps after
        // filterByState are drawn. With none, the map is redrawn empty; the address is reported as
        // loading either way.
        final NewAddressContainer container = NewAddressManager.getInstance().getContainer();
        if (container != null) {
            final List<NewAddress> addresses = container.getAddresses();
            if (!ArrayUtils.isNullOrEmpty(addresses)) {
                final List<NewAddress> filteredAddresses = NewAddressManager.getInstance().filterByState(addresses);
                if (!ArrayUtils.isNullOrEmpty(filteredAddresses)) {
                    final ArrayList<MapMarkerDescriptor> overlays = MarkerFactory.createNewAddressMarkers(getContext(), filteredAddresses);
                    if (!ArrayUtils.isNullOrEmpty(overlays)) {
                        setAddressLoading(true);
                        refreshMapDescriptors(overlays, true);
                        return;
                    }
                }
            }
        }

        setAddressLoading(true);
        refreshMapDescriptors(new ArrayList<>(), true);
    }

    /**
     * Suggestions are kept when the haversine distance, multiplied by 1000, is at most the
     * manager's allowed precision; for a precision of 50, a distance of 0.03 gives 30 and is kept,
     * while 0.08 gives 80 and is dropped. Suggestions without coordinates are kept and null ones
     * dropped. Without a usable position or with an empty list, the input is returned as it is.
     */
    public final List<SuggestedAddress> filterAddressesByDistance(List<SuggestedAddress> addresses, MapGeoPosition position) {
        if (position != null && position.withCoordinates() && addresses != null && !addresses.isEmpty()) {
            final double allowedPrecision = GeocodingManager.getInstance().getPrimaryLatitude();
            final List<SuggestedAddress> filteredAddresses = new ArrayList<>();

            for (SuggestedAddress address: addresses) {
                if (address != null) {
                    if (address.withCoordinates()) {
                        final double distance = GeoUtils.haversineDistance(position.getLatitude(), position.getLongitude(),
                                address.getLatitude(), address.getLongitude()) * 1000;
                        if (distance <= allowedPrecision) {
                            filteredAddresses.add(address);
                        }

                    } else {
                        filteredAddresses.add(address);
                    }
                }
            }

            return filteredAddresses;
        }

        return addresses;
    }

    /**
     * scheduleDelayedRefresh posts this to run 1.5 s later.
     */
    public final void clearPendingPosition() {
        this.isPositionPending = false;
    }

    /**
     * Marker set for FAVORITE_ADDRESS_SELECT: saved addresses show only at zoom 16 or more,
     * outside routes and buses; the map is redrawn even when the list is empty.
     */
    public final void loadSavedAddressMarkers() {
        final List<MapMarkerDescriptor> overlays = new ArrayList<>();

        if (NewAddressManager.getInstance().isGeocodingAvailable() && !RoutesState.getInstance().isEnabled() && !DraraRexManager.getInstance().isBusesGroup() && getCurrentMapZoom() >= 16.0f) {
            final List savedAddresses = SavedAddressesProvider.getInstance().getAddresses();
            if (!ArrayUtils.isNullOrEmpty(savedAddresses)) {
                final ArrayList<MapMarkerDescriptor> savedOverlays = MarkerFactory.createAddressMarkers(getContext(), savedAddresses);
                if (!ArrayUtils.isNullOrEmpty(savedOverlays)) {
                    overlays.addAll(savedOverlays);
                }
            }
        }

        refreshMapDescriptors(overlays, true);
    }

    /**
     * Nothing is redrawn unless the map was marked dirty and is loaded.
     */
    @Override
    public void showAlert() { refreshIfDirty(); }

    /** Marks the map dirty and redraws it for the current screen type at once. */
    public void refresh() {
        // refreshIfDirty still does nothing until the map is loaded, so the dirty mark waits for
        // the next refreshIfDirty call.
        markDirty();
        refreshIfDirty();
    }

    // The screens ask for the same redraw under these names.
    public void refreshView() { refresh(); }

    public void refreshMap() { refresh(); }

    public void redraw() { refresh(); }

    // Moving the map now selects this kind of address.
    public void setPointFocus(PointFocus pointFocus) { setAddressTypeToSelectByMoving(pointFocus); }

    public void setAddressTypeToSelect(PointFocus pointFocus) { setAddressTypeToSelectByMoving(pointFocus); }

    public void selectPointType(PointFocus pointFocus) { setAddressTypeToSelectByMoving(pointFocus); }

    // The camera goes to the address of this kind.
    public void applyPointFocus(PointFocus pointFocus) { focusOnPointFocus(pointFocus); }

    public void centerOnAddress(PointFocus pointFocus) { focusOnPointFocus(pointFocus); }

    public void showAddressMarker(PointFocus pointFocus) { focusOnPointFocus(pointFocus); }

    /** Drops the address marker and rebuilds the markers without it. */
    public void clearAddressOverlay() {
        addressOverlay = null;
        refreshMarkers();
    }

    /** Applies bottomPadding to the camera; each map engine sets its own padding. */
    public void refreshCameraPadding() {
    }

    public void moveToPosition(MapGeoPosition position) { centerOnPosition(position, true); }

    public void moveCamera(MapGeoPosition position, boolean animate) { moveCameraTo(position, animate); }

    /** Shows the crews on the map; false clears the markers. */
    public void showCrews(boolean visible) {
        if (visible) {
            showCrewOverlays();
        } else {
            clearMarkers();
        }
    }

    /**
     * Marks the map dirty and reopens item selection; nothing is redrawn until refreshIfDirty
     * runs.
     */
    public void resetState() { restoreMapState(); }

    /** Stops every request, task and animation before the screen drops the map. */
    public void destroy() {
        // The order matters: onStop2 clears pendingRequests first, and the final dispose makes
        // anything added later disposed at once, so no geocode pipeline survives.
        onStop2();
        cancelZoomInLoop();
        cancelCityTask();
        cancelAnimations();
        pendingRequests.dispose();
    }

    /**
     * Draws markers first, through applyMarkersDisplayingType, then frames the camera through
     * initiateScreen, so the framing sees the new markers.
     */
    public void refreshIfDirty() {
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
     * Never returns null: null input or no valid entry gives an empty array, and [P, null, Q] with
     * Q lacking coordinates gives [P].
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

    /**
     * A long move, the same as centerOnPosition(position, true).
     */
    public final void moveCameraTo(MapGeoPosition position) {
        centerOnPosition(position, true);
    }

    /**
     * Marker set for ORDER_EDIT. The location markers from showLocationMarkers are drawn first.
     * Entrance points and client addresses at zoom 16 or more replace them without zoom only when
     * at least one such marker exists; otherwise the location markers stay.
     */
    public final void reloadMarkers() {
        // Periodic updates stop and map objects are cleared before the new overlays are built.
        stopPeriodicUpdates();
        showLocationMarkers();
        clearMapObjects();

        final List<MapMarkerDescriptor> overlays = new ArrayList<>();

        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (GeocodingManager.getInstance().isEntrancePointSupported()) {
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

        if (!overlays.isEmpty()) {
            refreshMapDescriptors(overlays, false);
        }
    }

    public void updateScreenState() {
        if (this.listener != null) {
            MapDisplayMode displayMode = MapDisplayMode.MAIN_SCREEN_CREWS;
        }
    }

    /**
     * A long move through centerOnPosition; the two-argument abstract overload is a separate
     * method.
     */
    public final void animateCameraTo(MapGeoPosition position) {
        centerOnPosition(position, true);
    }

    /**
     * Marker set for ORDERED_CREW_AND_ARRIVAL_ADDRESS. The assigned crew wins over the selected
     * one, and delivery types show no crew. The destination comes from the created order, then the
     * uncreated order. A city-centre destination is added only when there is no assigned crew with
     * coordinates. The route to the destination is drawn as type -112 for combined orders and -113
     * otherwise.
     */
    public final void showCreatedOrderMarkers() {
        addressOverlay = null;
        List markerOptions = new ArrayList<>();

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        CrewInfo crewPosition = orderFacade.getSelectedCrew();
        AddressBeforeCreating uncreatedDestAddress  = orderFacade.getUncreatedOrder().getDestinationAddress();

        CrewInfo crewInfo = null;
        if (createdOrder != null){
            crewInfo = createdOrder.getAssignedCrew();
        }

        AddressAfterCreating destAddress = null;
        if (createdOrder != null){
            destAddress = createdOrder.getDestinationAddress();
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
            if (createdOrder.isPartOfCombined()) {
                if ((!ArrayUtils.isNullOrEmpty(routeToDestinationArray))) {
                    markerOptions.add(MarkerFactory.createPolylineMarker(routeToDestinationArray, null, -112));
                }
            } else {
                if ((!ArrayUtils.isNullOrEmpty(routeToDestinationArray))) {
                    markerOptions.add(MarkerFactory.createPolylineMarker(routeToDestinationArray, null, -113));
                }
            }
        }

        // Nothing is redrawn when no marker was built, so the map keeps its previous contents.
        // Periodic updates stop either way.
        if (!markerOptions.isEmpty()) {
            cancelAnimations();
            refreshMapDescriptors(markerOptions, isActive);
            isActive = false;
        }

        stopPeriodicUpdates();
    }

    /**
     * Reports one selection and then ignores further ones until restoreMapState runs one second
     * later and reopens the gate through cancelDelayedUpdate. Without a listener nothing changes,
     * not even the gate.
     */
    public void notifyItemSelected(MapMarkerDescriptor markerDescriptor) {
        OrderMapListener listener = this.listener;
        if (listener != null && delayedUpdatePending) {
            delayedUpdatePending = false;
            listener.onItemSelected(markerDescriptor);
            startDelayedUpdate();
        }
    }

    /**
     * A short move, unlike moveCameraTo(MapGeoPosition).
     */
    public final void focusOnTarget(MapGeoPosition address) {
        centerOnPosition(address, false);
    }

    /**
     * Marker set for ORDERED_CREW_AND_DEPARTURE_ADDRESS: the crew, the departure, the route to the
     * release point (type -112 combined, -106 otherwise), the combo track (type -111 combined,
     * -107 otherwise), the release point as index 2 and the combined source points. It draws
     * without zoom, then stops periodic updates and clears map objects even when nothing was
     * drawn.
     */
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

        // The created order's departure, moved to the city centre when it has no coordinates, wins
        // over the uncreated order's departure.
        if (departAddress != null) {
            if (!departAddress.withCoordinates()) {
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
            if ((routeToDispatcherArray != null) && (routeToDispatcherArray.length > 1)) {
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
            refreshMapDescriptors(markerOptions, false);
            isActive = false;
        }

        stopPeriodicUpdates();
        clearMapObjects();
    }

    /**
     * The handler captures the map position, so the fallback address of a failed geocode sits at
     * the position that was being geocoded.
     */
    public final Function<Throwable, AddressBeforeCreating> createErrorHandler(MapGeoPosition mapGeoPosition) {
        final Function<Throwable, AddressBeforeCreating> errorHandler = throwable -> addressFromError(mapGeoPosition, throwable);
        return errorHandler;
    }

    public final void focusOnDeparture(MapGeoPosition address) {
        centerOnPosition(address, false);
    }

    /**
     * Marker set for the history screens. The departure is index 0, stops are 2 and the arrival is
     * 3 on ORDERS_HISTORY and 4 otherwise; JaldaTo items show no stops or arrival. The assigned
     * crew is drawn only while payment is pending. Nothing is drawn when no address has
     * coordinates.
     */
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
                keyPoint = new AddressWithIndex(beforeCreating, 0);
                addresses.add(keyPoint);
            }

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

            if (!addresses.isEmpty()) {
                CrewInfo crewInfo = selectedOrder.getAssignedCrew();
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

    /**
     * False when either marker is null; otherwise true only when the flagged state differs.
     */
    public boolean isFlagChanged(MapMarkerDescriptor oldMarker, MapMarkerDescriptor newMarker){
        if (newMarker != null && oldMarker != null) {
            return oldMarker.isFlagged() != newMarker.isFlagged();
        }
        return false;
    }

    /**
     * Returns the average and the longest segment length of the route, or zeros when it can't be measured.
     */
    public final Pair<Integer, Integer> calculateDistanceStats(final MapGeoPosition[] coordinates){
        if((coordinates != null) && (coordinates.length > 1)) {
            List<Integer> segLengths = new ArrayList<>(coordinates.length);
            int max = 0;
            long sum = 0;
            int distance;

            for (int i = 0; i < coordinates.length; i++) {
                int index = i + 1;
                if (index < coordinates.length) {
                    MapGeoPosition coord1 = coordinates[i];
                    MapGeoPosition coord2 = coordinates[index];

                    if (coord1 != null && coord1.withCoordinates() && coord2 != null && coord2.withCoordinates()) {
                        distance = (int) SphericalUtil.computeDistanceBetween(new LatLng(coord1.getLatitude(), coord1.getLongitude()),
                                new LatLng(coord2.getLatitude(), coord2.getLongitude()));
                        segLengths.add(distance);
                        sum += distance;

                        if (distance > max) {
                            max = distance;
                        }
                    }
                }
            }

            // A route whose points all coincide has a sum of 0 and returns (0, 0), like a route
            // that could not be measured.
            if (sum > 0 && !segLengths.isEmpty()) {
                return Pair.create((int)(sum / segLengths.size()), max);
            }
        }
        return Pair.create(0, 0);
    }

    /**
     * A short move, like focusOnTarget.
     */
    public final void focusOnDestination(MapGeoPosition address) {
        centerOnPosition(address, false);
    }

    /**
     * Marker set for VEHICLE_SHARING_PARKING: road events, the sharing vehicles with the selected
     * order's parking highlighted, and the device location when non-zero. It redraws with zoom
     * even when the list is empty.
     */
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
        if ((lastLocation != null) && (lastLocation.getLatitude() != 0.0) && (lastLocation.getLongitude() != 0.0)) {
            markerOptions.add(createLocationOverlay(lastLocation));
        }

        refreshMapDescriptors(markerOptions, true);
    }

    public abstract void recenterOnPosition(MapGeoPosition recenterPosition);

    /**
     * A position without coordinates leaves the array unchanged. A null position passes that check
     * and is placed in front like any other; null or empty input gives a one-element array.
     */
    public MapGeoPosition[] prependPosition(MapGeoPosition[] positions, MapGeoPosition position) {
        if ((position != null) && (!position.withCoordinates())) {
            return positions;
        }

        if ((positions == null) || positions.length == 0) {
            return new MapGeoPosition[]{position};
        }

        final MapGeoPosition[] results = new MapGeoPosition[positions.length + 1];
        results[0] = position;
        System.arraycopy(positions, 0, results, 1, positions.length);

        return results;
    }

    public MapGeoPosition[] resolveRoute(MapRouteDescriptor descriptor) {
        // The route held by the map takes precedence over the given descriptor
        if (routeMarker != null && routeMarker.getWaypoints() != null) {
            // Returns null when the map holds no route and no descriptor is given.
            return routeMarker.getWaypoints();
        } else if (descriptor != null) {
            return descriptor.getWaypoints();
        }
        return null;
    }

    public final void focusOnLocation(MapGeoPosition position) {
        centerOnPosition(position, false);
    }

    /**
     * Marker set for PRE_SCREEN_CREWS. Crews are left out in multi-stop mode and for missing,
     * DralaRix or partner crew types. The device location is drawn only with no order addresses
     * and when isBackHandled returns true. A type -104 line with no points is added on each call.
     * The crew-type-selected flag is the zoom flag and is reset after use.
     */
    public final void showNewAddressMarkers() {
        addressOverlay = null;

        final OrderFacade orderFacade = OrderFacade.getInstance();
        final CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();

        final List crewMapItems;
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

        final Location location = listener !=null && listener.isBackHandled() ? LocationStore.getInstance().getLocation() : null;
        if ((location != null) && addresses.isEmpty()) {
            final MapMarkerDescriptor currentLocationMarker = createLocationOverlay(location);
            if (currentLocationMarker != null){
                markerOptionsList.add(currentLocationMarker);
            }
        }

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
        refreshMapDescriptors(markerOptionsList, crewTypeSelected);

        if (crewTypeSelected) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    /**
     * Implementations draw the given descriptors in place of the current ones; callers pass true
     * when the camera should zoom to them. Several callers here pass an empty list to clear the
     * map.
     */
    public abstract void refreshMapDescriptors(List<MapMarkerDescriptor> markerOptions, boolean zoom);

    /**
     * The distance is stored on the descriptor first. In route mode, or when the marker's priority
     * names a bus crew group, the bitmap comes from the listed crew whose id equals the marker
     * type and that is not busy, with no group passed in route mode. Without such a crew, null is
     * returned. Other markers get their crew icon passed to rotateBitmap with the distance value.
     */
    public Bitmap createMarkerBitmap(int type, float distance, MapMarkerDescriptor markerDescriptor) {
        Bitmap cachedBitmap = null;
        if (markerDescriptor != null) {
            markerDescriptor.setDistance(distance);

            Bitmap pinnedBitmap;
            boolean clusterEnabled = RoutesState.getInstance().isEnabled() || RoutesState.getInstance().isReadyForRoute();
            CrewType crewGroup = DraraRexManager.getInstance().getCrewTypeById(markerDescriptor.getPriority());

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
                Bitmap markerImage = CrewType.getMarkerImage(markerDescriptor.resolveCrewIcon(type));
                pinnedBitmap = BitmapUtils.rotateBitmap(markerImage, distance, true);
                return pinnedBitmap;
            }
        }
        return cachedBitmap;
    }

    /**
     * Like applyPositions, displayPositions, renderPositions, focusPositions and fitPositions,
     * this only forwards to showPositions.
     */
    public final void showRoute(MapGeoPosition departAddress, MapGeoPosition[] pathPoints) {
        showPositions(departAddress, pathPoints);
    }

    /**
     * Refresh for RIPPLE_ANIMATION: isActive is set so the next showCreatedOrderMarkers draw
     * zooms, and the created order's markers or the draft route are drawn. When pendingPosition
     * differs from the departure (city-centre substituted), updates stop and map objects are
     * cleared. Periodic updates are started at the end, so any stop above is undone.
     */
    public final void refreshUncreatedOrderMap() {
        addressOverlay = null;
        isActive = true;
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            drawMapItems();
        } else {
            showUncreatedOrderRoute();
        }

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
                        stopPeriodicUpdates();
                        clearMapObjects();
                    }
                }
            }
        }
        startPeriodicUpdates();
    }

    /**
     * ARRIVAL uses the uncreated order's destination at the current status code; the departure
     * kinds and NONE use the departure. When that address is missing or lacks coordinates, the
     * created order's departure is the fallback. A null argument throws NullPointerException at
     * the switch.
     */
    public void focusOnPointFocus(final PointFocus pointFocus) {
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        AddressBeforeCreating addressBeforeCreating = null;
        switch (pointFocus) {
            case ARRIVAL:
                final int statusCode = OrderFacade.getInstance().getCurrentStatusCode();
                addressBeforeCreating = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(statusCode);
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
            case NONE:
                addressBeforeCreating = OrderFacade.getInstance().getDepartureAddress();
                break;
        }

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

    /**
     * When both the route to the release point and the route to the source address are non-empty,
     * the result is the first followed by the second: lengths 3 and 5 give 8 points. Otherwise the
     * route to the source is returned alone, and it may be null.
     */
    public MapGeoPosition[] buildFullRoute(CreatedOrder createdOrder) {
        if (createdOrder == null) {
            return null;
        }
        final MapGeoPosition[] toDispatcher = createdOrder.getRouteToReleasePoint(true);
        final MapGeoPosition[] toSourceAddress = createdOrder.getRouteToSourceAddress();
        if ((toDispatcher != null && toDispatcher.length > 0) &&
                (toSourceAddress != null && toSourceAddress.length > 0)) {
            MapGeoPosition[] fullRouteArray = Arrays.copyOf(toDispatcher, toDispatcher.length + toSourceAddress.length);
            System.arraycopy(toSourceAddress, 0, fullRouteArray, toDispatcher.length, toSourceAddress.length);
            return fullRouteArray;
        }
        return toSourceAddress;
    }

    public final void fitCameraToRoute(MapGeoPosition departurePoint, MapGeoPosition[] routePoints) {
        // routePoints must not be null, since Arrays.asList rejects a null array; the points are
        // copied into a new ArrayList before being passed on.
        fitCameraToPositionList(departurePoint, new ArrayList<MapGeoPosition>(Arrays.asList(routePoints)));
    }

    /**
     * The JaldaTo counterpart of refreshUncreatedOrderMap: same zoom reset, same pending-position
     * check against the order's first address, and periodic updates restarted at the end.
     */
    public final void refreshJaldaToMap() {
        addressOverlay = null;
        isActive = true;
        if (JaldaToRepository.getInstance().getCurrentOrder() != null) {
            updateJaldaToMarkers();
        } else {
            showJaldaToDraftRoute();
        }

        if (pendingPosition != null) {
            final JaldaToOrder2 selectedJaldaToOrder = JaldaToRepository.getInstance().getCurrentOrder();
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
                        stopPeriodicUpdates();
                        clearMapObjects();
                    }
                }
            }
        }
        startPeriodicUpdates();
    }

    public abstract void fitCameraToPositionList(MapGeoPosition departurePoint, List<MapGeoPosition> routePoints);

    /**
     * Waypoints win when there is at least one; otherwise the raw coordinates are returned, and a
     * null descriptor gives null.
     */
    public MapGeoPosition[] resolveRoutePositions(MapRouteDescriptor descriptor) {
        if (descriptor != null) {
            if (descriptor.getWaypoints() != null && descriptor.getWaypoints().length > 0) {
                return descriptor.getWaypoints();
            } else {
                return descriptor.getCoordinates();
            }
        }
        return null;
    }

    /**
     * A short move to the given location.
     */
    public final void focusOnUserLocation(Location location) {
        centerOnPosition(new MapGeoPosition(location), false);
    }

    /**
     * Subscription of startPeriodicUpdates. stopPeriodicUpdates disposes it and sets it to null,
     * which lets startPeriodicUpdates create a new one.
     */
    public Disposable periodicUpdates;

    /**
     * Marker set for SPECIAL_TRANSPORT_CREW_ASSIGNED. The order's crew wins over the repository's,
     * and both are dropped while the crew must be reloaded. The first address is used until the
     * client is inside, otherwise the draft departure. The route is drawn as type -107 and the
     * order's map position as an index-2 address.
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
        // Once the order state is CLIENT_INSIDE, the first address is not shown, so the marker
        // follows the draft departure instead.
        if (currentOrder != null && currentOrder.getState() != JaldaToStatus.CLIENT_INSIDE) {
            firstAddress = currentOrder.getFirstAddress();
        } else {
            firstAddress = null;
        }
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
                // A new AddressAfterCreating built from the order's address is what gets moved to
                // the city center and is what the marker uses.
                firstAddress = new AddressAfterCreating(firstAddress);
                setAddressToCityCenter(firstAddress);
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
            MapMarkerDescriptor addressMarker = MarkerFactory.createAddressMarker(new AddressWithIndex(addressBeforeCreating, 2), getContext());
            if (addressMarker != null) {
                markers.add(addressMarker);
            }
        }
        // With no markers, the camera and the current markers stay as they are and isActive keeps
        // its value. Periodic updates still stop and map objects are still cleared.
        if (!markers.isEmpty()) {
            cancelAnimations();
            refreshMapDescriptors(markers, false);
            this.isActive = false;
        }
        stopPeriodicUpdates();
        clearMapObjects();
    }

    /**
     * Implementations fit the camera to the positions, with the first argument as the centre the
     * callers computed; applyPreliminaryRoute may pass null there.
     */
    public abstract void showPositions(MapGeoPosition mapGeoPosition, MapGeoPosition[] mapGeoPositionArr);

    /**
     * Always returns a new descriptor here; the callers' null checks matter only for subclasses
     * that override this non-final method.
     */
    public MapMarkerDescriptor createLocationOverlay(Location location) {
        return new MapMarkerDescriptor(getContext(), location);
    }

    public final void applyPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        showPositions(position, positions);
    }

    /**
     * Marker set for SPECIAL_TRANSPORT_CREW_IN_WORK: a single marker for the order's crew, else
     * the repository's crew, else the order's first address, drawn as it is without coordinate
     * check. Road events follow, then updates stop and map objects are cleared.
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
            refreshMapDescriptors(markers, false);
            this.isActive = false;
        }
        stopPeriodicUpdates();
        clearMapObjects();
    }

    public abstract void animateCameraTo(MapGeoPosition position, boolean smooth);

    /**
     * The descriptor's first view must be an ImageView, since it is cast before its tag is read.
     * Null is returned for a missing descriptor, no views or a tag that is not an Integer.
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
     * Marker set for SPECIAL_TRANSPORT_DEPARTURE_SELECT. Unlike the other location markers, a zero
     * location is not filtered out. Map objects are cleared before the draw and periodic updates
     * stay stopped.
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
        stopPeriodicUpdates();
        clearMapObjects();
        refreshMapDescriptors(markers, true);
    }

    /**
     * Fits the preliminary route of the current crew type unless the camera is frozen; when no
     * bounds centre can be computed, null is passed as the centre.
     */
    public void applyPreliminaryRoute() {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return;
        }
        MapGeoPosition[] routeByCrewGroup = preliminaryInfo.getRouteByCrewGroup(DraraRexManager.getInstance().getCurrentCrewType());
        if (routeByCrewGroup != null && routeByCrewGroup.length > 0 && !this.cameraFrozen) {
            LatLng boundsCenter = GeoUtils.getBoundsCenter(routeByCrewGroup);
            this.centerLatLng = boundsCenter;
            showPositions(boundsCenter != null ? new MapGeoPosition(boundsCenter.latitude, boundsCenter.longitude) : null, routeByCrewGroup);
        }
    }

    /**
     * The current position is returned when forceCurrentPosition is true, when local search is
     * on, or when there is no uncreated order. A departure without coordinates returns null, so
     * callers must handle null.
     */
    public final LatLng getCameraTarget(boolean forceCurrentPosition) {
        if (forceCurrentPosition) {
            MapGeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (GeocodingManager.getInstance().isLocalSearchEnabled()) {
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
                // Only a null destination falls back to the current position; a destination
                // without coordinates is still returned.
                case ARRIVAL: {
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
                    // Unlike the other branches, a departure without coordinates gives null rather
                    // than the current position.
                    return null;
                }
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
     * Marker set for SPECIAL_TRANSPORT_HISTORY. The track line is added whenever the last order
     * has positions, but the whole list is drawn only when the track holds distinct points;
     * otherwise just the bundle address marker is drawn. Without a last order nothing is drawn.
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
        JaldaToOrder2 lastOrder = jaldaToRepository.getLastOrder();
        if (lastOrder != null && lastOrder.getPositions() != null) {
            MapGeoPosition[] track = lastOrder.getPositions();
            markers.add(MarkerFactory.createPolylineMarker(track, null, -104));
            if (hasDifferentPositions(track)) {
                refreshMapDescriptors(markers, true);
            } else if (addressMarker != null) {
                List addressMarkers = new ArrayList<>();
                addressMarkers.add(addressMarker);
                refreshMapDescriptors(addressMarkers, true);
            }
        }
    }

    /**
     * The result is base / pointCount * 30, with base 20 when isOrderTrack is set and 40
     * otherwise. For example, isOrderTrack false with pointCount 50 gives 24, and pointCount 250
     * folds to 150 and gives 8. A pointCount of 0 divides to infinity and casts to
     * Integer.MAX_VALUE.
     */
    public int getTrackTickInterval(int pointCount, boolean isOrderTrack) {
        int base = isOrderTrack ? 20 : 40;
        // Values above 100 are folded back into the 100..199 range
        if (pointCount > 100) {
            // 250 minus 200 leaves 50, which is raised to 150; an exact multiple such as 300
            // leaves 0 and becomes 100, while 199 becomes 99 and then 199 again.
            pointCount -= pointCount / 100 * 100;
            if (pointCount < 100) {
                pointCount += 100;
            }
        }
        return (int) ((double) base / pointCount * 30.0);
    }

    /**
     * Picks the entrance closest to the pin among those nearer than both the page size and 1000.
     * With a page size of 30 and entrances at 12 and 25, the one at 12 wins; with a page size of
     * 2000, an entrance at 1500 is still rejected. The result keeps the geocoded address's data,
     * built with the entrance.
     */
    public final AddressBeforeCreating findNearestEntrance(AddressBeforeCreating addressBeforeCreating, GeoPosition geoPosition) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        AddressBeforeCreating nearestAddress = null;
        if (uncreatedOrder != null && addressBeforeCreating != null && addressBeforeCreating.withCoordinates() && geoPosition != null
                && geoPosition.withCoordinates()) {
            List<EntrancePoint> entrancePoints = uncreatedOrder.getEntrancePoints();
            if (!ArrayUtils.isNullOrEmpty(entrancePoints)) {
                int pageSize = GeocodingManager.getInstance().getPageSize();
                // A page size of 0 or less disables the lookup, and the entrances' active states
                // are then left as they were.
                if (pageSize > 0) {
                    double minDistance = 1000.0;
                    EntrancePoint nearestPoint = null;
                    for (EntrancePoint entrancePoint : entrancePoints) {
                        if (entrancePoint != null && entrancePoint.withCoordinates()) {
                            double distance = AddressSortHelper.distanceMeters(geoPosition.getLatitude(),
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

    /**
     * Marker set for STOPS_BUSES_ADDRESSES while routes are enabled: crews, order addresses,
     * device location, road events, the start and end stops, and the chosen route drawn as type
     * -109 with its id. The first time the route is ready, cameraAnimating is set and the draw
     * zooms; refreshMarkers undoes this later.
     */
    public final void showRouteOverlays() {
        Route route = null;
        this.addressOverlay = null;
        List crewKeyPoints = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        List<AddressWithIndex> addresses = getAddresses();
        boolean isCrewTypeSelected = DraraRexManager.getInstance().isCrewTypeSelected();
        CrewInfo selectedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();
        boolean isPaymentPending = OrderFacade.getInstance().isPaymentPending();
        Location location = LocationStore.getInstance().getLocation();
        List markers = MarkerFactory.createCrewAndAddressMarkers(null, addresses, !isPaymentPending ? null : selectedCrew, MapSettings.getInstance().isEnabledFor(true), getContext());
        ArrayList availableCrewMarkers = MarkerFactory.createAvailableCrewMarkers(crewKeyPoints, getContext());
        if (!ArrayUtils.isNullOrEmpty(availableCrewMarkers)) {
            markers.addAll(availableCrewMarkers);
        }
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
        if (!ArrayUtils.isNullOrEmpty(pendingStops)) {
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
                if (!ArrayUtils.isNullOrEmpty(filterValidPositions)) {
                    MapMarkerDescriptor routeMarker = MarkerFactory.createPolylineMarker(filterValidPositions, route.getColor(), -109);
                    try {
                        ((MapRouteDescriptor) routeMarker).setTravelTime(route.getId());
                    } catch (ClassCastException e) {
                        ErrorLogger.getInstance().log(e);
                    }
                    markers.add(routeMarker);
                }
            }
        }
        if (RoutesState.getInstance().isReadyForRoute() && !this.cameraAnimating) {
            this.cameraAnimating = true;
            isCrewTypeSelected = true;
        }
        cancelAnimations();
        refreshMapDescriptors(markers, isCrewTypeSelected);
        setAddressLoading(true);
        if (isCrewTypeSelected) {
            DraraRexManager.getInstance().setCrewTypeSelected(false);
        }
    }

    // Returns 1 when the point lies above either upper bound, -1 when it lies below both lower bounds, otherwise 0
    public int showTrackOverlayPlaceholder(double upperLatitude, double lowerLatitude, double upperLongitude, double lowerLongitude, double latitude, double longitude) {
        return !(latitude > upperLatitude) && !(longitude > upperLongitude)
                ? latitude < lowerLatitude && longitude < lowerLongitude ? -1 : 0
                : 1;
    }

    /**
     * Collects the route to the release point, the release point, the route to the source address
     * and the valid combined source points, in that order. Route parts need at least two points.
     * The array is sized points plus the argument, and List.toArray leaves the extra trailing
     * slots null for the caller to fill. Null means there is no created order or no point.
     */
    public final MapGeoPosition[] getOrderRoutePoints(int i) {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            List points = new ArrayList<>();
            MapGeoPosition[] routeToReleasePoint = createdOrder.getRouteToReleasePoint(false);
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
            if (createdOrder.isPartOfCombined()) {
                List<MapGeoPosition> combinedOrderSourceAddressesPoints = createdOrder.getCombinedOrderSourceAddressesPoints();
                if (!ArrayUtils.isNullOrEmpty(combinedOrderSourceAddressesPoints)) {
                    List combinedPoints = new ArrayList<>();
                    for (MapGeoPosition mapGeoPosition : combinedOrderSourceAddressesPoints) {
                        if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {
                            combinedPoints.add(mapGeoPosition);
                        }
                    }
                    if (!ArrayUtils.isNullOrEmpty(combinedPoints)) {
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
     * Marker set for VEHICLE_SHARING_SELECT. The highlighted car is the selected order's car, else
     * the filter's car. It redraws with zoom even when the list is empty.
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
        if (!ArrayUtils.isNullOrEmpty(sharingCars)) {
            List sharingCarMarkers = MarkerFactory.createSharingCarMarkers(sharingCars, sharingCarsModel, getContext());
            if (!sharingCarMarkers.isEmpty()) {
                markers.addAll(sharingCarMarkers);
            }
        }
        Location location = LocationStore.getInstance().getLocation();
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            markers.add(createLocationOverlay(location));
        }
        refreshMapDescriptors(markers, true);
    }

    /**
     * With a created order, the camera follows only a sendable order. Without one, it follows on
     * the history screens or when the order store is empty.
     */
    public boolean isCameraFollowing() {
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            return OrderFacade.getInstance().isOrderSendable();
        }
        MapDisplayMode mapDisplayMode = this.screenType;
        return mapDisplayMode == MapDisplayMode.SPECIAL_TRANSPORT_HISTORY || mapDisplayMode == MapDisplayMode.ORDERS_HISTORY || mapDisplayMode == MapDisplayMode.ORDERS_HISTORY_DETAIL || OrderFacade.getInstance().isOrderStoreEmpty();
    }

    /**
     * Gathers the route's stops from direct-way stops, back-way stops, then each trip's direct and
     * back ways, skipping entries without coordinates. Duplicates are removed through
     * List.contains, that is by equals, so the first occurrence keeps its place.
     */
    public final List collectRouteStops(Route route) {
        List stops = new ArrayList<>();
        Stop[] directWayStops = route.getDirectWayStops();
        if (!ArrayUtils.isNullOrEmpty(directWayStops)) {
            for (Stop stop : directWayStops) {
                if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Stop[] backWayStops = route.getBackWayStops();
        if (!ArrayUtils.isNullOrEmpty(backWayStops)) {
            for (Stop stop : backWayStops) {
                if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Trip[] trips = route.getTrips();
        if (!ArrayUtils.isNullOrEmpty(trips)) {
            for (Trip trip : trips) {
                RoutePoint[] directWay = trip.getDirectWay();
                if (!ArrayUtils.isNullOrEmpty(directWay)) {
                    for (RoutePoint routePoint : directWay) {
                        Stop stop = routePoint.getStop();
                        if (stop != null && stop.withCoordinates() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
                RoutePoint[] backWay = trip.getBackWay();
                if (!ArrayUtils.isNullOrEmpty(backWay)) {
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
     * The periodic tick redraws only when this is true: outside the buses and partner groups, and
     * while geocoding from the current or map position is allowed.
     */
    public boolean canAutoUpdateMap() {
        boolean isBusesGroup = DraraRexManager.getInstance().isBusesGroup();
        boolean isPartnerGroup = DraraRexManager.getInstance().isPartnerGroup();
        return !isBusesGroup && !isPartnerGroup && (this.canGeocodeFromCurrentPosition || this.canGeocodeFromMapPosition);
    }

    // Thins out long tracks so that roughly 270 points remain
    public final MapGeoPosition[] reducePositionCount(MapGeoPosition[] mapGeoPositionArr) {
        // Tracks of 270 points or fewer are returned unchanged. A ratio of at least 2 keeps every
        // round(ratio)-th point: 1000 points give a step of 4 and keep 250. A ratio above 1.1
        // drops every step-th point instead: 405 points give a step of 3 and keep 270. From 271 to
        // 297 points, the ratio stays at or below 1.1 and nothing is removed.
        if (mapGeoPositionArr != null && mapGeoPositionArr.length > 270) {
            int length = mapGeoPositionArr.length;
            float ratio = length / 270.0F;
            if (ratio >= 2.0F) {
                int round = Math.round(ratio);
                ArrayList reduced = new ArrayList<>(mapGeoPositionArr.length);
                // The i >= 0 test ends the loop if adding the step ever overflows int.
                for (int i = 0; i < length && i >= 0; i += round) {
                    reduced.add(mapGeoPositionArr[i]);
                }
                return (MapGeoPosition[]) reduced.toArray(new MapGeoPosition[0]);
            }
            if (ratio > 1.1F) {
                ArrayList reduced = new ArrayList<>(mapGeoPositionArr.length);
                // Since ratio lies between 1.1 and 2, step is at least 2, so the modulo below
                // never divides by zero. A ratio of 1.5 gives step 3.
                int step = Math.round(ratio / (ratio - 1.0F));
                int index = 0;
                while (index < length && index >= 0) {
                    // Every step-th point is dropped, so about length / ratio points are kept.
                    if ((index + 1) % step != 0) {
                        reduced.add(mapGeoPositionArr[index]);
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

    /**
     * The first tick arrives 3000 ms after subscribing. onBackpressureDrop discards ticks the main
     * thread has not yet taken, so slow redraws do not pile up.
     */
    public final void startPeriodicUpdates() {
        // The field holds the subscription. While it is non-null, repeated calls start nothing new.
        // Each emitted value calls onPeriodicTick, and any error is passed to ErrorLogger.
        if (this.periodicUpdates == null) {
            Flowable ticks = Flowable.interval(3000L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread());
            Consumer onTick = tick -> onTimerTick((Long) tick);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            this.periodicUpdates = ticks.subscribe(onTick, throwable -> errorLogger.log((Throwable) throwable));
        }
    }

    /**
     * Calling this may change DraraRexManager's current crew type, through
     * getSelectedCrewGrewType.
     */
    public boolean isNotBusCrew() {
        CrewType selectedCrewGrewType = getSelectedCrewGrewType();
        return selectedCrewGrewType == null || !selectedCrewGrewType.isBusType();
    }

    /**
     * Returns the first descriptor whose hash equals the id; an id of 0, or a null or empty list,
     * never matches.
     */
    public MapMarkerDescriptor findOverlayById(long id, List list) {
        if (list != null && !list.isEmpty() && id != 0L) {
            for (MapMarkerDescriptor mapMarkerDescriptor : (List<MapMarkerDescriptor>) list) {
                if (mapMarkerDescriptor == null || mapMarkerDescriptor.getHash() != id) {
                    continue;
                }
                return mapMarkerDescriptor;
            }
        }
        return null;
    }

    /**
     * Marks the map dirty and reopens item selection; nothing is redrawn until refreshIfDirty
     * runs.
     */
    public final void restoreMapState() {
        this.isDirty = true;
        cancelDelayedUpdate();
    }

    public abstract void moveCameraTo(MapGeoPosition position, boolean smooth);

    public boolean shouldRefreshZoom() {
        MapDisplayMode mapDisplayMode;
        // The zoom is truncated before comparing, so a zoom of 14.9 counts as 14. Only the two
        // crew screens qualify, and only before isInitialized is set.
        return !this.isInitialized && ((mapDisplayMode = this.screenType) == MapDisplayMode.MAIN_SCREEN_CREWS || mapDisplayMode == MapDisplayMode.PRE_SCREEN_CREWS) && ((int) getCurrentZoom()) != MapSettings.getInstance().getDefaultZoom();
    }

    /**
     * Matches by marker type through equals, so an Integer type and tag of equal value match even
     * as different objects.
     */
    public MapMarkerDescriptor findOverlayByTag(Integer num, List list) {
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

    public boolean isRouteShown;

    public boolean isCameraMoving;

    public boolean isFirstLayout;

    public int animTrackBackgroundColor;

    public MapSettings.MapType mapType2;

    /**
     * The tick count is not used: every tick causes the same update.
     */
    public final void onTimerTick(Long tick) {
        updateTimedMarkers();
    }

    /** Each tick of the periodic update rebuilds the markers while the map may update itself. */
    public void updateTimedMarkers() {
        // refreshMarkers draws the full crew and address set, whatever screenType is, while
        // canAutoUpdateMap allows it.
        if (canAutoUpdateMap()) {
            refreshMarkers();
        }
    }

    /** The route is drawn unless the crew group hides it. */
    public boolean canShowRoute() {
        return !DraraRexManager.getInstance().isRouteHidden();
    }

    /** Geocodes the position the pin rests on; the result feeds the pin's address stream. */
    public static Observable requestPinGeocode(AbstractAddressMap map, GeocodingManager geocodingManager, MapGeoPosition position) {
        // The one-address Single becomes an Observable for flatMap. flatMap does not cancel
        // earlier lookups, so a slower earlier request can emit after a later one;
        // onAddressGeocoded's start-time check drops such results.
        return Single.wrap(map.geocodePosition(geocodingManager, position)).toObservable();
    }

    /** The stream of geocoded pin addresses that subscribeAddressSearch reads. */
    public Subject createPinSource(MapGeoPosition pinPosition) {
        // The pin position is not used. The returned subject becomes dataSource; being a
        // PublishSubject, it passes on only addresses emitted after subscribeAddressSearch
        // subscribes, which is why onStart2 calls that right after subscribePinPosition.
        return PublishSubject.create();
    }

    /**
     * Running animators are cancelled and the list emptied; clearing the task container disposes
     * every scheduled marker task while leaving it usable.
     */
    public void cancelAnimations() {
        if (pendingMarkers != null && !pendingMarkers.isEmpty()) {
            for (Object marker: pendingMarkers) {
                ValueAnimator animator = marker != null ? ((ValueAnimator) marker) : null;
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            pendingMarkers.clear();
        }

        if (scheduledMarkerTasks.size() > 0) {
            scheduledMarkerTasks.clear();
        }
    }

    @Override
    public boolean isAttachedAndLaidOut() {
        return isMapLoaded();
    }

    // Thins out the route when it consists of too many clusters.
    public MapGeoPosition[] filterOutlierPositions(MapGeoPosition[] route) {
        if (route != null && route.length > 1) {
            Pair<Integer, Integer> counts = calculateDistanceStats(route);
            int globalCount = counts.first;
            int clustersCount = counts.second;

            if (((double) clustersCount) / ((double) globalCount) > 2.0d) {
                List<MapGeoPosition> densifiedList = (List<MapGeoPosition>)densifyPath(new ArrayList(Arrays.asList(route)), globalCount);
                if (densifiedList != null && !densifiedList.isEmpty()) {
                    route = densifiedList.toArray(new MapGeoPosition[densifiedList.size()]);
                }
            }
        }
        return route;
    }

    /**
     * In FAVORITE_ADDRESS mode the current saved address wins unless the flag is set. The excluded
     * screens and both vehicle-sharing screens return null. The pre-screen crew list uses
     * getCameraTarget; other screens do so only when the uncreated order has at most one address,
     * and return null otherwise.
     */
    public LatLng getInitialLatLng(final boolean avoidUIContinue) {
        if (mode == AbstractAddressMap.MapMode.FAVORITE_ADDRESS) {

            AddressBeforeCreating currentAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            return currentAddress != null && !avoidUIContinue
                ? new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude())
                : getCameraTarget(avoidUIContinue);
        } else if (screenType != SPECIAL_TRANSPORT_HISTORY && screenType != ORDERS_HISTORY && screenType != DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && screenType != RIPPLE_ANIMATION && screenType != ORDERED_CREW_AND_DEPARTURE_ADDRESS && screenType != ORDERED_CREW_AND_ARRIVAL_ADDRESS && screenType != WORK_ADDRESS_WITH_ASSIGNED_TECH && screenType != STOPS_BUSES_ADDRESSES) {
            if (screenType == VEHICLE_SHARING_SELECT || screenType == VEHICLE_SHARING_PARKING) {
                return null;
            } else if (screenType == PRE_SCREEN_CREWS) {
                return getCameraTarget(avoidUIContinue);
            } else {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder.getAddresses() == null || uncreatedOrder.getAddresses().size() <= 1) {
                    return getCameraTarget(avoidUIContinue);
                }
            }
        }
        return null;
    }

    /**
     * Stores an address coming from subscribeAddressSearch. Results are ignored during POI search.
     * A stale result resets the cached arrival, turns local search off and allows map geocoding
     * again. Otherwise the address is written according to mode, the listener is told the map
     * loaded, the screen is re-framed when autoCenter is set, and onAddressChosen comes last.
     */
    public final void onAddressGeocoded(AddressBeforeCreating address) {
        if (GeocodingManager.getInstance().isPoiSearchEnabled()) {
            return;
        }
        // A result of an outdated geocoding request is dropped
        if (animationStart != address.getGeocodeStartTime()) {
            OrderFacade.getInstance().setCachedArrivalAddress(null);
            GeocodingManager.getInstance().setLocalSearchEnabled(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }


        if (mode == AbstractAddressMap.MapMode.NEW_ADDRESS) {
            NewAddress newAddress = NewAddressManager.getInstance().getAddress();

            if (newAddress == null) {
                newAddress = new NewAddress();
            }

            newAddress.setLatitude(address.getLatitude());
            newAddress.setLongitude(address.getLongitude());
            NewAddressManager.getInstance().setAddress(newAddress);
            if (addressSelectedListener != null) {
                addressSelectedListener.onAddressCreated(address);
            }
        } else if (mode == AbstractAddressMap.MapMode.FAVORITE_ADDRESS) {
            address.setObtainedFrom("map");
            SavedAddressesProvider.getInstance().setCurrentAddress(address);
            if (addressSelectedListener != null) {
                addressSelectedListener.onAddressCreated(address);
            }
        } else if (mode == AbstractAddressMap.MapMode.UPDATE_ORDER) {
            if (updatedOrder != null) {
                // In UPDATE_ORDER mode an arrival goes to the selected index of the work copy, and
                // an index of -1 drops it. Departure entrance focus is not handled in this mode.
                if (addressKind.equals(PointFocus.ARRIVAL)) {
                    int index = updatedOrder.getSelectedArrivalIndex();
                    if (index != -1) {
                        updatedOrder.setDestinationAddressAtIndex(address, index);
                    }
                } else if (addressKind.equals(PointFocus.DEPARTURE)) {
                    updatedOrder.setDepartureAddress(address);
                }
            } else if (createdSpecialOrder != null) {
                if (addressKind.equals(PointFocus.ARRIVAL)) {
                    int index = createdSpecialOrder.getCurrentAddressIndex();
                    if (index != -1) {
                        createdSpecialOrder.setAddressAt(address, index);
                    }
                } else if (addressKind.equals(PointFocus.DEPARTURE)) {
                    createdSpecialOrder.setFirstAddress(address);
                }
            }
        } else {
            OrderFacade.getInstance().setCachedArrivalAddress(null);
            // The current status code is the destination index; -1 sets the main destination
            // instead.
            if (addressKind.equals(PointFocus.ARRIVAL)) {
                int index = OrderFacade.getInstance().getCurrentStatusCode();
                if (index != -1) {
                    OrderFacade.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(address, index);
                } else {
                    OrderFacade.getInstance().getUncreatedOrder().setDestinationAddress(address);
                }
            } else if (addressKind.equals(PointFocus.DEPARTURE) || addressKind.equals(PointFocus.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                CityInfo cityInfo;
                // A departure is stored through setDepartureAddressChecked, and the listener hears
                // of a city change only when LocationStore finds a city for the address.
                OrderFacade.getInstance().setDepartureAddressChecked(address);
                cityInfo = LocationStore.getInstance().findCityForAddress(address, false);

                if (listener != null && cityInfo != null) {
                    listener.onCityChanged(cityInfo);
                }
            }
        }

        if (listener != null) {
            // Local search goes off before the listener is told, so any framing the listener
            // triggers is not blocked by it.
            GeocodingManager.getInstance().setLocalSearchEnabled(false);
            listener.onMapLoaded2();
            listener.onMapLoaded();
        }

        if (autoCenter) {
            initiateScreen();
        } else if (!(this instanceof GisTileMapView) && screenType != NEW_ADDRESS_FORM) {
            autoCenter = true;
        }

        if (listener != null) {
            listener.onAddressChosen(getPolygonRectangle(), address);
        }
    }

    /**
     * Safe to call repeatedly: once disposed and cleared, later calls do nothing.
     */
    public void stopPeriodicUpdates() {
        if (periodicUpdates != null && !periodicUpdates.isDisposed()) {
            periodicUpdates.dispose();
            periodicUpdates = null;
        }
    }

    public PointFocus getAddressSelectionType() {
        return addressKind;
    }

    /**
     * Computed once and cached, with 0 as the "not yet computed" value; an alpha of 90 always
     * gives a non-zero colour, so the cache is not recomputed. The night-mode choice made on the
     * first call stays in effect afterwards.
     */
    public int getAnimTrackBackgroundColor() {
        if (animTrackBackgroundColor == 0) {
            int colorRes = SystemUtils.isNightMode() ? R.color.route_color_dark : R.color.route_color;
            animTrackBackgroundColor = ColorUtils.setAlphaComponent(getResources().getColor(colorRes), 90);
        }
        return animTrackBackgroundColor;
    }

    /**
     * Returns the created order's suggested crew position, or null when there is no order, crew or
     * coordinates; setBalancedTrack puts it in front of the track.
     */
    public MapGeoPosition getAssignedCrewPosition() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return null;
        }
        CrewInfo crew = order.getSuggestedCrew();
        if (crew == null) {
            return null;
        }
        if (!crew.withCoordinates()) {
            return null;
        }
        return new MapGeoPosition(crew.getLatitude(), crew.getLongitude());
    }

    public JaldaToOrder2 getCreatedSpecialOrder() {
        return createdSpecialOrder;
    }

    public abstract float getCurrentMapZoom();

    public abstract MapGeoPosition getCurrentPosition();

    public abstract float getCurrentZoom();

    public abstract LatLng getMapCurrentPoint();

    public MapSettings.MapType getMapType() {
        return mapType;
    }

    public MapDisplayMode getMarkersDisplayingType() {
        return screenType;
    }

    public abstract MapGeoPosition getPinPosition();

    /**
     * Each dimension is rounded on its own before adding: 10.4 and 20.4 give 10 + 20 = 30.
     */
    public int getPinViewTopMarginPx() {
        Resources res = getResources();
        return Math.round(res.getDimension(R.dimen.pre_screen_position_pin_top_margin))
            + Math.round(res.getDimension(R.dimen.pin_approximate_height));
    }

    public abstract GeoQuad getPolygonRectangle();

    /**
     * Null when the tinted drawable could not be made.
     */
    public Bitmap getSelectionBitmap() {
        Drawable iconBitmapDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_selected_crew_background, R.color.accent);
        if (iconBitmapDrawable != null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(iconBitmapDrawable);
            return bitmap;
        }

        return null;
    }

    // Middle point between the two fingers of a two-pointer gesture
    public Point getTouchEventMiddlePoint() {
        // Each finger's coordinates are truncated before averaging, and the sum is halved by
        // integer division: (100.7, y) and (301.9, y) give (100 + 301) / 2 = 200. Any number of
        // pointers other than two gives null, as does an IllegalArgumentException from the event.
        if (lastMotionEvent == null || lastMotionEvent.getPointerCount() != 2) return null;
        Point point1 = new Point();
        Point point2 = new Point();
        Point point3 = new Point();
        try {
            point1.x = (int) lastMotionEvent.getX(0);
            point1.y = (int) lastMotionEvent.getY(0);
            point2.x = (int) lastMotionEvent.getX(1);
            point2.y = (int) lastMotionEvent.getY(1);
            point3.x = (point1.x + point2.x) / 2;
            point3.y = (point1.y + point2.y) / 2;

            return point3;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public UpdatedOrder getUpdatedOrderWorkCopy() {
        return updatedOrder;
    }

    /**
     * Screens other than NEW_ADDRESS_FORM accept every position. On that screen a position must
     * lie in one of NewAddressManager's areas, and no areas at all means allowed. In the pin
     * pipeline this filter runs after onPositionPicked, so a point outside still updates the
     * NewAddress but is not geocoded.
     */
    public final boolean isPositionInAllowedArea(MapGeoPosition position) {
        if (screenType != NEW_ADDRESS_FORM) {
            return true;
        }

        boolean allowed = true;
        List polygons = NewAddressManager.getInstance().getAddresses();
        if (!ArrayUtils.isNullOrEmpty(polygons)) {
            for (Object polygon : polygons) {
                allowed = CityGeometry.contains(position, (List) polygon);
                if (allowed) {
                    break;
                }
            }
        }

        if (!allowed && listener != null) {
            listener.onPositionOutOfArea();
        }

        return allowed;
    }

    public void onStart2() {
        // Accent colours are recomputed on each start, so a theme change is picked up.
        updateAccentColors();
        // Pin and address-search subscriptions are made only when the map state geocodes. A new
        // gesture tracker is created on every start.
        if (shouldUseGeocoding) {
            // subscribeAddressSearch reads the dataSource that subscribePinPosition assigns, so
            // the two calls must stay in this order.
            subscribePinPosition();
            subscribeAddressSearch();
        }

        mapLayer = new MapGestureTracker();
    }

    public abstract void redrawMarkers();

    public abstract void setMarkersVisible(boolean visible);

    /**
     * Dark accents (luminance below 127) get alpha 40 and lighter ones alpha 70; the faded colour
     * is the same colour with alpha 0.
     */
    public final void updateAccentColors() {
        if (BitmapUtils.getLuminance(ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
            haloColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.accent), 40);
        } else {
            haloColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.accent), 70);
        }
        haloColorFaded = ColorUtils.setAlphaComponent(haloColor, 0);
    }

    /**
     * Matches by marker type only, so two different markers of one type count as the same.
     */
    public boolean containsMarker(List list, MapMarkerDescriptor markerDescriptor) {
        if (list == null || markerDescriptor == null) return false;

        for (Object marker : list) {
            MapMarkerDescriptor descriptor = (marker != null) ? ((MapMarkerDescriptor) marker) : null;
            if (descriptor != null && descriptor.getType() != null && descriptor.getType().equals(markerDescriptor.getType()))
                return true;
        }

        return false;
    }

    public abstract void clearMarkers();

    /**
     * Each call builds a new pipeline and replaces dataSource; the earlier pipeline keeps running
     * until pendingRequests is cleared.
     */
    public final void subscribePinPosition() {
        GeocodingManager gm = GeocodingManager.getInstance();
        // Every selectable position first runs onGeocodingComplete; debounce then lets a position
        // through only after 1000 ms without a newer one, so a drag yields one geocode once the
        // pin rests. POI search, onPositionPicked and the allowed-area check follow, then each
        // surviving position is geocoded. doOnSubscribe stores the upstream disposable so that
        // onStop2 can cancel it.
        dataSource = (Observable) positionSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter(position -> isPositionSelectable((MapGeoPosition) position))
                .doOnNext(position -> onGeocodingComplete(gm, (MapGeoPosition) position))
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .filter(position -> isCrewAvailable(gm, (MapGeoPosition) position))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> onPositionPicked((MapGeoPosition) position))
                .filter(position -> isPositionInAllowedArea((MapGeoPosition) position))
                .flatMap(position -> requestPinGeocode(this, gm, (MapGeoPosition) position))
                .doOnSubscribe(disposable -> pendingRequests.add((Disposable) disposable))
                .subscribeWith(createPinSource(getPinPosition()));
    }

    /**
     * True only when the current JaldaTo order has a crew with coordinates.
     */
    public boolean hasJaldaToCoords() {
        JaldaToOrder2 specialOrder = JaldaToRepository.getInstance().getCurrentOrder();
        return specialOrder != null && specialOrder.getCrewInfo() != null && specialOrder.getCrewInfo().withCoordinates();
    }

    /**
     * With a JaldaTo order only the special ripple screen counts. Without a created order the
     * plain ripple screen counts. With one, the ripple screen counts only if the order has exactly
     * one non-empty address.
     */
    public boolean shouldShowRippleAnimation() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        JaldaToOrder2 jaldaToOrder = JaldaToRepository.getInstance().getCurrentOrder();
        if (jaldaToOrder != null) {
            return screenType != null && screenType.equals(SPECIAL_TRANSPORT_RIPPLE_ANIMATION);
        }

        if (order == null) {
            return screenType != null && screenType.equals(RIPPLE_ANIMATION);
        }

        List<AddressAfterCreating> addresses = order.getNonEmptyAddresses();
        return screenType != null && screenType.equals(RIPPLE_ANIMATION) && addresses != null && addresses.size() == 1;
    }

    /**
     * The coordinates are written into the created order's assigned crew object itself, so
     * everything else reading that crew sees the new position.
     */
    public void setCurrentAddress(double lat, double lon) {
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            CrewInfo crew = currentOrder.getAssignedCrew();
            if (crew != null) {
                crew.setLatitude(lat);
                crew.setLongitude(lon);
            }
        }
    }

    /**
     * The scale is a percentage: 65 sets the views to 0.65. The descriptor's own ImageViews are
     * scaled in place, so the change stays on them, and every view must be an ImageView.
     */
    public com.zenrenix.obsavan.view.view.MapIconView createScaledMarkerView(MapMarkerDescriptor descriptor, int scale) {
        com.zenrenix.obsavan.view.view.MapIconView targetPin = new com.zenrenix.obsavan.view.view.MapIconView(getContext());
        targetPin.setRootViewLayoutResource(descriptor.getLayoutRes());
        List views = descriptor.getViews();
        if (!ArrayUtils.isNullOrEmpty(views)) {
            for (Object view : views) {
                ImageView iconView = view != null ? (ImageView) view : null;
                if (iconView != null) {
                    iconView.setScaleX(scale / 100.0f);
                    iconView.setScaleY(scale / 100.0f);
                }
            }
        }
        targetPin.setImageViewDrawable(views);
        targetPin.inflateRootView();
        targetPin.showAlert();
        return targetPin;
    }

    /**
     * Matches marker type -99 only; getType() must not be null here, since intValue() is called on
     * it.
     */
    public boolean isCurrentLocationMarker(MapMarkerDescriptor descriptor) {
        return descriptor != null && descriptor.getType().intValue() == -99;
    }

    /**
     * Requires a created order and one of the two ordered-crew screens.
     */
    public boolean isOrderedCrewMode() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        return order != null && (screenType == ORDERED_CREW_AND_DEPARTURE_ADDRESS || screenType == ORDERED_CREW_AND_ARRIVAL_ADDRESS);
    }

    /**
     * Replaces the descriptor's views with one centred ImageView holding the bitmap and returns
     * the same descriptor, now changed.
     */
    public MapMarkerDescriptor attachBitmapToMarker(MapMarkerDescriptor source, Bitmap fragment) {
        ArrayList views = new ArrayList<>();
        ImageView child = new ImageView(getContext());
        child.setLayoutParams(MarkerFactory.centeredLayoutParams());
        child.setAdjustViewBounds(true);
        child.setScaleType(ImageView.ScaleType.CENTER);
        child.setImageBitmap(fragment);
        views.add(child);

        source.setViews(views);
        return source;
    }

    /**
     * With scaling on, positive types and types -100 and -103 are drawn at 0.65 and type -101 at
     * 0.5; other types keep their size. With scaling on but no views, no drawable is set at all.
     * The descriptor's own views are scaled in place.
     */
    public com.zenrenix.obsavan.view.view.MapIconView createMarkerView(MapMarkerDescriptor descriptor, boolean hasScale) {
        com.zenrenix.obsavan.view.view.MapIconView targetPin = new com.zenrenix.obsavan.view.view.MapIconView(getContext());

        targetPin.setRootViewLayoutResource(descriptor.getLayoutRes());

        if (hasScale) {
            List views = descriptor.getViews();
            if (views != null && !views.isEmpty()) {
                Iterator iterator = views.iterator();
                while (iterator.hasNext()) {
                    Object fragment = iterator.next();
                    ImageView spanel = fragment != null ? (ImageView) fragment : null;
                    if (spanel != null) {
                        if (descriptor.getType().intValue() > 0) {
                            spanel.setScaleX(0.65F);
                            spanel.setScaleY(0.65F);
                        } else if (descriptor.getType().intValue() == -100) {
                            spanel.setScaleX(0.65F);
                            spanel.setScaleY(0.65F);
                        } else if (descriptor.getType().intValue() == -103) {
                            spanel.setScaleX(0.65F);
                            spanel.setScaleY(0.65F);
                        } else if (descriptor.getType().intValue() == -101) {
                            spanel.setScaleX(0.5F);
                            spanel.setScaleY(0.5F);
                        }
                    }
                }

                targetPin.setImageViewDrawable(views);
            }
        } else {
            targetPin.setImageViewDrawable(descriptor.getViews());
        }

        targetPin.inflateRootView();
        targetPin.showAlert();
        return targetPin;
    }

    /**
     * Matches types -101 and -100; a null type gives false before the comparison unboxes it.
     */
    public boolean isSpecialMarker(MapMarkerDescriptor marker) {
        if (marker == null)
            return false;
        Integer type = marker.getType();
        if (type == null)
            return false;
        return type == -101 || type == -100;
    }

    /** The titled address marker (-114), which is never matched by its position. */
    public boolean isTitledAddressMarker(MapMarkerDescriptor marker) {
        return marker != null && marker.getType() != null && marker.isSpecialType();
    }

    public boolean isPendingRequestActive() {
        // A mapTypeIndex of 0 never counts as an active request.
        return mapTypeIndex != 0 && currentRequestId == mapTypeIndex;
    }

    /**
     * Picks the marker builder for the current display mode; initiateScreen holds the camera
     * framing for the same modes. Modes without a case draw nothing.
     */
    public void applyMarkersDisplayingType() {
        if (screenType != null) {
            switch (screenType) {
                case MAIN_SCREEN_CREWS:
                    loadMapMarkers();
                    break;
                case PRE_SCREEN_CREWS:
                    showNewAddressMarkers();
                    break;
                case RIPPLE_ANIMATION:
                    refreshUncreatedOrderMap();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    showHistoryMarkers();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showUncreatedOrderMarkers();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showCreatedOrderMarkers();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showWorkAddressAndCrews();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    showJaldaToTrack();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistoryItemMarkers();
                    break;
                case CHAT:
                    showLocationMarkers();
                    break;
                case ORDER_EDIT:
                    reloadMarkers();
                    break;
                case DRIVER_LOCATION:
                    showOrderMarkers();
                    break;
                case STOPS_BUSES_ADDRESSES:
                    // On the stops screen the routes state decides between route overlays and the
                    // plain crew and address redraw.
                    if (RoutesState.getInstance().isEnabled()) {
                        showRouteOverlays();
                    } else {
                        refreshMarkers();
                    }
                    break;
                case NEW_ADDRESS_FORM:
                    loadRouteMarkers();
                    break;
                case NEW_ADDRESSES_LIST:
                    loadNewAddressMarkers();
                    break;
                case FAVORITE_ADDRESS_SELECT:
                    loadSavedAddressMarkers();
                    break;
                case SPECIAL_TRANSPORT_RIPPLE_ANIMATION:
                    showJaldaToOverview();
                    break;
                case SPECIAL_TRANSPORT_CREW_ASSIGNED:
                    showOrderOverlays();
                    break;
                case SPECIAL_TRANSPORT_CREW_IN_WORK:
                    showCrewOverlays();
                    break;
                case SPECIAL_TRANSPORT_DEPARTURE_SELECT:
                    showLocationOverlay();
                    break;
                case VEHICLE_SHARING_SELECT:
                    showSharingOverlays();
                    break;
                case VEHICLE_SHARING_PARKING:
                    showDralaRixMarkers();
                    break;
                default:
                    break;
            }
        } else {
            // With no display mode, the address overlay is dropped and the markers are drawn with
            // the last stored location, as for a new fix; with none yet the map keeps its place.
            addressOverlay = null;
            LocationStore locationStore = LocationStore.getInstance();
            refreshMarkers(locationStore.getLocation());
        }
    }

    /**
     * pendingRequests is cleared, not disposed, so onStart2 can add new subscriptions after a
     * stop.
     */
    public void onStop2() {
        setMarkersVisible(true);
        if (pendingRequests != null) {
            pendingRequests.clear();
        }

        cancelZoomAnimation();
    }

    /**
     * A strict comparison: equal distances give false, so the second position wins a tie.
     */
    public final boolean isCloserToAddress(Address address, MapGeoPosition position1, MapGeoPosition position2) {
        return GeoUtils.haversineDistance(address.getLatitude(), address.getLongitude(), position1.getLatitude(), position1.getLongitude()) < GeoUtils.haversineDistance(address.getLatitude(), address.getLongitude(), position2.getLatitude(), position2.getLongitude());
    }

    /**
     * True under the same condition in which buildFullRoute joins the two route parts.
     */
    public final boolean hasRouteToSource() {
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        boolean withRoutePoints = false;
        if (currentOrder != null) {
            MapGeoPosition[] segment1 = currentOrder.getRouteToReleasePoint(true);
            MapGeoPosition[] segment2 = currentOrder.getRouteToSourceAddress();
            withRoutePoints = segment1 != null && segment1.length > 0
                    && segment2 != null && segment2.length > 0;
        }

        return withRoutePoints;
    }

    public boolean isOrderCreationAvailable() {
        return !OrderFacade.getInstance().isOrderCreationLocked();
    }

    public boolean shouldUseGeocoding;

    public ListTab selectedListTab;

    public boolean mapVisible;

    public boolean userInteracted;

    public boolean shouldUseCoordinatesCorrection;

    public boolean needToAnimateAfterGeocoding = true;

    public boolean needToUpdateCrews = true;

    /**
     * The first pass moves the stage on and centres on currentPosition, except on the history
     * screens and for the one vector map type excluded. Under the map type the first condition
     * excludes, the stage stays FIRST_INITIATING here and onLayout moves it on. Later passes run
     * the per-screen framing, with centerOnOrderAddress as the default.
     */
    public final void initiateScreen() {
        if (initState.equals(InitiationStage.FIRST_INITIATING) && (MapSettings.getInstance().getMapType() != MapSettings.MapType.YANDEX)) {
            initState = InitiationStage.AFTER_FIRST_INITIATING;
            if (MapSettings.getInstance().getMapType() != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                if (screenType != MapDisplayMode.ORDERS_HISTORY && screenType != MapDisplayMode.ORDERS_HISTORY_DETAIL)
                    centerOnPosition(currentPosition, false);
            }
        } else if (initState.equals(InitiationStage.AFTER_FIRST_INITIATING)) {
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
                        // ORDER_EDIT moves to the selected point only when OrderFacade reports no
                        // map present.
                        if (!OrderFacade.getInstance().isMapPresent())
                            moveToSelectedPoint();
                        break;
                    case DRIVER_LOCATION:
                        centerOnHistoryOrder();
                        break;
                    case STOPS_BUSES_ADDRESSES:
                        // A ready route fits all route points; otherwise showAllPoints frames
                        // stops, addresses and crews.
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
                            refreshJaldaToMap();
                        break;
                    case SPECIAL_TRANSPORT_CREW_ASSIGNED:
                        showJaldaToRoute();
                        break;
                    case SPECIAL_TRANSPORT_CREW_IN_WORK:
                        focusOnJaldaTo();
                        break;
                    case SPECIAL_TRANSPORT_DEPARTURE_SELECT:
                        centerOnInitialPosition();
                        break;
                    case VEHICLE_SHARING_SELECT:
                        showLocationMarkersIfNeeded();
                        break;
                    case VEHICLE_SHARING_PARKING:
                        showLocationMarkersIfNeeded();
                        break;
                    default:
                        centerOnOrderAddress();
                }
            } else
                centerOnOrderAddress();
        }
    }

    public void cancelZoomAnimation() {
        if (zoomAnimation != null) {
            // The zoom animation is always cancelled and cleared, whatever its state.
            zoomAnimation.dispose();
            zoomAnimation = null;
        }
    }

    /**
     * Disposes only a live loop; a loop that has already ended keeps its reference.
     */
    public void cancelZoomInLoop() {
        if (zoomInLoop != null && !zoomInLoop.isDisposed()) {
            zoomInLoop.dispose();
            zoomInLoop = null;
        }
    }

    /**
     * The reference is kept after dispose, so subscribeAddressSearch sees a disposed task and
     * subscribes again.
     */
    public void cancelCityTask() {
        if (cityTask != null && !cityTask.isDisposed()) {
            cityTask.dispose();
        }
    }

    /**
     * Only the crew-list screens can show a selected crew; there a marker matches when its type
     * equals the selected crew's id.
     */
    public boolean isSelectedCrewMarker(MapMarkerDescriptor marker) {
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
        return selectedCrew.getId() == type;
    }

    /**
     * On the main crew and ripple screens, my location is allowed only when the order is
     * finishable; elsewhere it always is.
     */
    public boolean isMyLocationAllowed() {
        return (screenType != MapDisplayMode.MAIN_SCREEN_CREWS && screenType != MapDisplayMode.RIPPLE_ANIMATION) || OrderFacade.getInstance().isOrderFinishable();
    }

    /**
     * Removes only the latest task posted by scheduleDelayedRefresh; a task posted before it and
     * overwritten still runs.
     */
    public void cancelDelayedRefresh() {
        if (delayHandler != null && delayedTask != null) {
            delayHandler.removeCallbacks(delayedTask);
            delayHandler = null;
            delayedTask = null;
        }
    }

    /**
     * Matches marker type -114; a null type gives false.
     */
    public boolean isDriverMarker(MapMarkerDescriptor marker) {
        if (marker == null)
            return false;
        Integer type = marker.getType();
        if (type == null)
            return false;
        return type == -114;
    }

    /**
     * Inserts a midpoint next to a random position until the array holds 50 positions.
     */
    public MapGeoPosition[] addIntermediatePoints(MapGeoPosition[] coordinates) {
        // Each call adds one point and recurses, so an array of 2 to 49 entries comes back with
        // exactly 50; 10 points gain 40. With two points the midpoint goes between them. Otherwise
        // a random index picks a neighbour pair; when either neighbour lacks coordinates, the
        // inserted entry is null.
        if (coordinates == null || coordinates.length <= 1 || coordinates.length >= 50)
            return coordinates;
        int i = NumberUtils2.randomIntInRange(1, coordinates.length - 1);

        MapGeoPosition[] result2 = new MapGeoPosition[coordinates.length + 1];
        MapGeoPosition middlePoint;
        if (coordinates.length == 2) {
            MapGeoPosition currentMarker = coordinates[0];
            MapGeoPosition nextMarker = coordinates[1];
            middlePoint = (currentMarker != null && currentMarker.withCoordinates() && nextMarker != null && nextMarker.withCoordinates()) ? GeoUtils.midpointPosition(currentMarker.getLatitude(), currentMarker.getLongitude(), nextMarker.getLatitude(), nextMarker.getLongitude()) : null;
        } else {
            // Unless the pair would reach the last point, the midpoint of i and i + 1 is inserted
            // between them; otherwise the midpoint of i - 1 and i is inserted before i.
            if (i + 1 < coordinates.length - 1) {
                MapGeoPosition currentMarker = coordinates[i];
                MapGeoPosition nextMarker = coordinates[i + 1];
                middlePoint = (currentMarker != null && currentMarker.withCoordinates() && nextMarker != null && nextMarker.withCoordinates()) ? GeoUtils.midpointPosition(currentMarker.getLatitude(), currentMarker.getLongitude(), nextMarker.getLatitude(), nextMarker.getLongitude()) : null;
                i++;
            } else {
                MapGeoPosition currentMarker = coordinates[i];
                MapGeoPosition nextMarker = coordinates[i - 1];
                middlePoint = (currentMarker != null && currentMarker.withCoordinates() && nextMarker != null && nextMarker.withCoordinates()) ? GeoUtils.midpointPosition(currentMarker.getLatitude(), currentMarker.getLongitude(), nextMarker.getLatitude(), nextMarker.getLongitude()) : null;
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

    /**
     * Adds a midpoint after each segment longer than twice segmentMeters and recurses until no
     * segment qualifies. With segmentMeters 300, a 700 m segment is split into two of 350 m, which
     * then stay as they are. A null list, an empty one or a step of 0 or less gives null.
     */
    public final List densifyPath(List coordinates, int segmentMeters) {
        if (coordinates == null || coordinates.isEmpty() || segmentMeters <= 0)
            return null;
        int size = coordinates.size();
        List result = new ArrayList<>((int) (size * 1.25));
        boolean addedPoints = false;
        for (int i = 0; i < size; i++) {
            MapGeoPosition currentMarker = (MapGeoPosition) coordinates.get(i);
            result.add(currentMarker);
            if (i + 1 >= size)
                continue; // no next point for building segment
            MapGeoPosition nextMarker = (MapGeoPosition) coordinates.get(i + 1);
            // Null or coordinate-less points are copied to the result but no midpoint is added
            // next to them.
            if (currentMarker == null || !currentMarker.withCoordinates() || nextMarker == null || !nextMarker.withCoordinates())
                continue;

            LatLng currentPoint = new LatLng(currentMarker.getLatitude(), currentMarker.getLongitude());
            LatLng nextPoint = new LatLng(nextMarker.getLatitude(), nextMarker.getLongitude());
            // The value from SphericalUtil.computeDistanceBetween is truncated to a whole number before dividing; with
            // segmentMeters 100, 250 gives 2.5 and gets a midpoint, while 200 gives exactly 2 and
            // does not.
            if (((double) (int) com.google.maps.android.SphericalUtil.computeDistanceBetween(currentPoint, nextPoint) / segmentMeters) > 2) {
                result.add(GeoUtils.midpointPosition(currentPoint.latitude, currentPoint.longitude, nextPoint.latitude, nextPoint.longitude));
                addedPoints = true;
            }
        }
        return addedPoints ? densifyPath(result, segmentMeters) : result;
    }

    /**
     * Marker set for WORK_ADDRESS_WITH_ASSIGNED_TECH: the bundle's work address, a crew marker for
     * each bundle order with a located crew, and road events when their storage is enabled.
     * Nothing is drawn when the list stays empty.
     */
    public final void showWorkAddressAndCrews() {
        List markers = new ArrayList<>();
        AddressAfterCreating workAddress = getWorkAddress();
        if (workAddress != null)
            markers.add(new MapMarkerDescriptor(workAddress, true, getContext()));
        List orders = JaldaToRepository.getInstance().getBundleOrders();
        if (!orders.isEmpty()) {
            for (JaldaToOrder2 order : (List<JaldaToOrder2>) orders) {
                if (order != null) {
                    CrewInfo crewInfo = order.getCrewInfo();
                    if (crewInfo != null && crewInfo.withCoordinates()) {
                        MapMarkerDescriptor crewMarker = MarkerFactory.createOrderCrewMarker(crewInfo, getContext());
                        if (crewMarker != null)
                            markers.add(crewMarker);
                    }
                }
            }
        }
        if (RoadEventsRepository.getInstance().storage.isEnabled()) {
            List events = RoadEventsRepository.getInstance().getEvents();
            if (!events.isEmpty()) {
                List eventMarkers = MarkerFactory.createRoadEventMarkers(events, getContext());
                if (!eventMarkers.isEmpty())
                    markers.addAll(eventMarkers);
            }
        }
        if (!markers.isEmpty())
            refreshMapDescriptors(markers, true);
    }

    public void setTouchedByUser(boolean touchedByUser) {
        // Writes isCombinedOrder, which isCombinedMode reads.
        isCombinedOrder = touchedByUser;
    }

    public abstract void setCenterMarker(MapGeoPosition coordinate);

    public void refreshMarkers2() {
        // Only reopens item selection and drops a pending delayed restore; nothing is redrawn.
        cancelDelayedUpdate();

    }

    public abstract boolean isMapLoaded();

    /**
     * Each call replaces the stored handler and task without removing the previous one, so an
     * earlier posted task still runs.
     */
    public void scheduleDelayedRefresh() {
        delayedTask = this::clearPendingPosition;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayedTask, 1500);
    }

    public void enableAutoCenterDelayed() {
        // Re-enables autoCenter 500 ms later; the posted task is not kept, so it cannot be
        // cancelled.
        new Handler().postDelayed(() -> enableAutoCenter(), 500L);
    }

    public boolean isFirstInitiating() {
        return initState == InitiationStage.FIRST_INITIATING;
    }

    public boolean isCurrentMapType() {
        return MapSettings.getInstance().getMapType() == getMapType();
    }

    public abstract void clearOverlays2();

    /**
     * Changes the given address in place: it moves to the city circle centre, else to a non-zero
     * saved map centre, and keeps its coordinates when neither exists.
     */
    public void setAddressToCityCenter(Address address) {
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
        if (!isAutoCenterEnabled)
            return;
        if (!GeocodingManager.getInstance().isAutoCompleteEnabled() || GeocodingManager.getInstance().isLocalSearchEnabled())
            return;
        Location location;
        MapGeoPosition[] result;
        List list = null;
        Route route = RoutesState.getInstance().getSelectedRoute();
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
            if ((location != null) && (location.getLatitude() != 0.0D) && (location.getLongitude() != 0.0D))
                list.add(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
            List arr = getAddresses();
            if (!arr.isEmpty()) {
                // Order addresses are added without a coordinate check; filterValidPositions
                // removes the invalid ones before fitting, except when only one point is gathered.
                for (int n = arr.size(), m = 0; m < n; m++) {
                    AddressWithIndex address = (AddressWithIndex) arr.get(m);
                    if ((address != null) && (address.address != null))
                        list.add(new MapGeoPosition(address.address.getLatitude(), address.address.getLongitude()));
                }
            }
        }
        if (list == null)
            list = new ArrayList();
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
                if ((crew != null) && (crew.getLatitude() > 0.0D) && (crew.getLongitude() > 0.0D))
                    list.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
            }
        }
        int n = list.size();
        MapGeoPosition[] startingPoint = new MapGeoPosition[n];
        list.toArray(startingPoint);
        if (startingPoint.length == 1) {
            centerOnPosition(startingPoint[0], true);
        } else {
            result = filterValidPositions(startingPoint);
            centerLatLng = GeoUtils.getBoundsCenter(result);
            if ((centerLatLng != null) && (!cameraFixed)) {
                MapGeoPosition coordinate = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                setCenterMarker(coordinate);
                showPositions(coordinate, result);
            }
        }
    }

    /**
     * Framing for CHAT, tried in this order: the order location, the device location, the order
     * departure, the city circle centre (or saved centre when the circle has none), and finally
     * the saved centre. Each move is posted to the looper and runs after this method returns.
     * Nothing happens once the user has interacted with the map.
     */
    public final void centerOnCurrentPosition() {
        if (!userInteracted) {
            Location orderLocation = OrderFacade.getInstance().getOrderLocation();
            Location deviceLocation = LocationStore.getInstance().getLocation();
            CityInfo city = VtmCityManager.getInstance().getSelectedCity();
            MapGeoPosition savedPosition = MapSettings.getInstance().getCenterPosition();
            MapGeoPosition orderDeparture = getOrderDeparture();
            if (orderLocation != null && orderLocation.getLatitude() != 0.0 && orderLocation.getLongitude() != 0.0) {
                MapGeoPosition position = new MapGeoPosition(orderLocation);
                new Handler().post(() -> moveCameraTo(position));
            } else if (deviceLocation != null && deviceLocation.getLatitude() != 0.0 && deviceLocation.getLongitude() != 0.0) {
                MapGeoPosition position = new MapGeoPosition(deviceLocation);
                new Handler().post(() -> animateCameraTo(position));
            } else if (orderDeparture != null && orderDeparture.withCoordinates()) {
                new Handler().post(() -> focusOnDeparture(orderDeparture));
            } else if (city != null) {
                CityInfo.CityCircle cityCircle = city.getCityCircle();
                if (cityCircle != null && cityCircle.centerExists()) {
                    MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                    new Handler().post(() -> focusOnLocation(position));
                } else {
                    new Handler().post(() -> focusOnDestination(savedPosition));
                }
            } else if (savedPosition != null && savedPosition.withCoordinates()) {
                new Handler().post(() -> focusOnTarget(savedPosition));
            }
        }
    }

    /**
     * Stores the flag in initialZoomPending.
     */
    public void setLockZoomAnimation(boolean initialZoomPending) {
        this.initialZoomPending = initialZoomPending;
    }

    /**
     * Nulls are removed, points added up to 50, outlier segments densified, and the waypoints set
     * to the reduced result. The last setWaypoints call always runs, so the waypoints end up as
     * that reduced result whether or not the outlier step changed the length.
     */
    public void setBalancedOrderTrack(MapRouteDescriptor routeMarker) {
        if (routeMarker != null) {
            MapGeoPosition[] correctWaypoints = removeNullPositions(routeMarker.getCoordinates());
            correctWaypoints = addIntermediatePoints(correctWaypoints);
            MapGeoPosition[] incorrectWaypoints = filterOutlierPositions(correctWaypoints);
            if (correctWaypoints != null && incorrectWaypoints != null && correctWaypoints.length != incorrectWaypoints.length) {
                routeMarker.setWaypoints(incorrectWaypoints);
            }
            routeMarker.setWaypoints(reducePositionCount(incorrectWaypoints));
            System.gc();
        }
    }

    /**
     * Unlike setBalancedOrderTrack, waypoints are written only while the map's own routeMarker has
     * none, and only when densifying changed the length. Without a full route to the source, the
     * suggested crew position is put in front before densifying.
     */
    public void setBalancedTrack(MapRouteDescriptor routeMarker) {
        MapGeoPosition[] correctWaypoints;
        MapGeoPosition correctAssignedCrewPosition;
        MapGeoPosition[] possibleLocation;
        MapGeoPosition[] incorrectWaypoints;
        correctWaypoints = removeNullPositions(routeMarker.getCoordinates());
        correctWaypoints = addIntermediatePoints(correctWaypoints);
        if (hasRouteToSource()) {
            correctAssignedCrewPosition = null;
        } else {
            correctAssignedCrewPosition = getAssignedCrewPosition();
        }
        if (correctAssignedCrewPosition != null) {
            possibleLocation = prependPosition(correctWaypoints, correctAssignedCrewPosition);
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
        // Stored in isDestinationVisible.
        isDestinationVisible = visible;
    }


    @Override
    public void onDetachedFromWindow() {
        // Periodic updates stop before the superclass handles the detach.
        stopPeriodicUpdates();
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The first layout starts the screen unless the promo compare link is ready, and in either
        // case moves the stage on, so later layouts do not start it again.
        super.onLayout(changed, left, top, right, bottom);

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
        // Paddings above three quarters of the screen height are ignored and the old value kept:
        // on a 2000 px screen, 1500 is accepted and 1600 is not.
        if (padding <= ScreenUtils.getScreenHeight() * 0.75F)
            bottomPadding = padding;
    }

    /** Undoes the bundle selection's bottom padding (see BundleSimpleStateView.showBundleSelect) and redraws. */
    public void hideBundleSelect() {
        setBottomPadding(0);
        refresh();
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
        // The old mode is kept for showCreatedOrderRoute's smooth-move check. Nothing is redrawn
        // or marked dirty here.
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

    public Disposable orderTrackAnimation;

    public int currentIndex;

    public JaldaToOrder2 jaldaToOrder;

    public MapSettings mapOptions;

    public boolean isSelected;

    public boolean needsInitialCenter = true;

    public abstract void clearMapObjects();

    public abstract void updateCenter();

    public abstract void updateMapView();

    public final void cancelDelayedUpdate() {
        // Removes a pending restore and always reopens item selection, even when no restore was
        // pending.
        if (cameraTask != null && cameraHandler != null) {
            cameraHandler.removeCallbacks(cameraTask);
            cameraHandler = null;
            cameraTask = null;
        }
        delayedUpdatePending = true;
    }

    public final void startDelayedUpdate() {
        // Each call makes a new handler and task, so only the latest restore can be cancelled
        // through cancelDelayedUpdate.
        cameraHandler = new Handler();
        cameraTask = this::restoreMapState;
        cameraHandler.postDelayed(cameraTask, 1000L);
    }

    // Subscribes to the address stream; each address is handed to onAddressFetched
    public void subscribeAddressSearch() {
        if (dataSource != null) {
            // A new subscription is made only when cityTask is null or cityTask.isDisposed() returns true;
            // otherwise the existing one is kept.
            if (cityTask == null || cityTask.isDisposed()) {
                // Each address goes to onAddressGeocoded and each error to handleMapError; an
                // error ends this subscription, and the next call subscribes again since the task
                // is then disposed.
                this.cityTask = dataSource.subscribe(
                        (object) -> onAddressGeocoded((AddressBeforeCreating) object),
                        (error) -> handleMapError((Throwable) error));

                pendingRequests.add(cityTask);
            }
        }
    }

    public void allowUpdates() {
        // Reopens the auto-framing methods that return early while isAutoCenterEnabled is false.
        isAutoCenterEnabled = true;
    }

    public final void updateOverlays() {
    }

    /**
     * Default framing. A cached departure wins and is then cleared, so the next call moves on. A
     * cached arrival is used only when the promo compare link is ready. The selected address moves
     * the camera only while a notification is pending. Finally, with no departure anywhere, the
     * camera goes to the device location and geocoding from it is allowed.
     */
    public final void centerOnOrderAddress() {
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

        // addressKind may be null here; the target then stays null and only the caches or the
        // device location can move the camera.
        if (addressKind != null && addressKind.equals(PointFocus.ARRIVAL)) {
            int statusCode = OrderFacade.getInstance().getCurrentStatusCode();
            if (mode == MapMode.FAVORITE_ADDRESS) {
                targetAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            } else {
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
        if (PromoCodeController.getInstance().isCompareLinkReady()) {
            arrivalCache = OrderFacade.getInstance().getArrivalCache();
        }

        if (fallbackAddress != null && fallbackAddress.withCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(fallbackAddress);
            centerOnPosition(point, true);
            OrderFacade.getInstance().setCachedDepartureAddress(null);
        } else if (arrivalCache != null && arrivalCache.withCoordinates()) {
            MapGeoPosition point = new MapGeoPosition(arrivalCache);
            centerOnPosition(point, true);
            OrderFacade.getInstance().setCachedArrivalAddress(null);
        } else if (targetAddress != null && targetAddress.withCoordinates()) {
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
            if (LocationStore.getInstance().getLocation() != null
                    && uncreatedOrder != null && uncreatedOrder.getDepartureAddress() == null
                    && (createdOrder == null || createdAddress == null)) {
                MapGeoPosition point = new MapGeoPosition(LocationStore.getInstance().getLocation());
                setCanGeocodeFromCurrentPosition(true);
                centerOnPosition(point, true);
            }
        }
    }

    /**
     * Framing for MAIN_SCREEN_CREWS. A pending new order first moves to its departure and clears
     * the flag. The positions from getOrderComment are used next; for non-delivery types without
     * them, the order addresses, then the departure alone. One point centres the camera, more are
     * fitted unless frozen.
     */
    public final void centerOnCurrentPositions() {
        if (!isAutoCenterEnabled || !GeocodingManager.getInstance().isAutoCompleteEnabled()) {
            return;
        }

        if (GeocodingManager.getInstance().isLocalSearchEnabled()) {
            return;
        }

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
        if ((type == null || !type.isDeliveryType()) && (positions == null || positions.length == 0)) {
            List<AddressWithIndex> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                positions = new MapGeoPosition[size];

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

    /**
     * Matches marker type -116; a null type gives false.
     */
    public boolean isCancelledError(MapMarkerDescriptor marker) {
        if (marker == null) {
            return false;
        }

        Integer type = marker.getType();
        if (type == null) {
            return false;
        }

        return type == -116;
    }

    /**
     * Framing for NEW_ADDRESS_FORM, skipped when an address is selected or the camera is frozen.
     * The device location wins only while the new address is empty, and that move is posted. Then
     * come the new address, a valid city circle, and the saved centre; the city and saved steps do
     * not move the camera otherwise.
     */
    public final void centerOnCityOrLocation() {
        if (addressSelected || cameraFrozen) {
            return;
        }

        NewAddress newAddress = NewAddressManager.getInstance().getAddress();
        Location currentLocation = LocationStore.getInstance().getLocation();

        if (currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0
                && (newAddress == null || newAddress.isEmpty())) {
            new Handler().post(() -> focusOnUserLocation(currentLocation));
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
                point = new MapGeoPosition(point.getLatitude(), point.getLongitude());
                centerOnPosition(point, false);
            }
        }
    }

    /**
     * Crews are omitted in multi-stop mode, and without crews no order addresses are drawn either,
     * since both come from one factory call. Called from applyMarkersDisplayingType only with a
     * null screenType, so the entrance and client-address blocks, which need a display mode, add
     * nothing on that path. An empty list leaves the map unchanged.
     */
    public void refreshMarkers(Location location) {
        List<CrewInfo> crews = null;
        boolean isMultiStopEnabled = JaldaToRepository.getInstance().isMultiStopEnabled();
        if (!isMultiStopEnabled) {
            crews = CrewListManager.getInstance().clearUnlistedCrewKeyPoints();
        }

        List<MapMarkerDescriptor> result;

        if (crews == null || crews.isEmpty()) {
            result = new ArrayList<>();
        } else {
            CrewInfo assignedCrew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();
            boolean paymentPending = OrderFacade.getInstance().isPaymentPending();
            result = MarkerFactory.createCrewAndAddressMarkers(crews, getAddresses(), !paymentPending ? null : assignedCrew, true, getContext());
        }

        if (location != null) {
            result.add(createLocationOverlay(location));
        }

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

        if (!result.isEmpty()) {
            cancelAnimations();
            refreshMapDescriptors(result, false);
        }
    }

    /**
     * Framing for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. A located selected crew is fitted with
     * the departure, or centred alone. Several order addresses are fitted with the track, with the
     * departure or saved centre as fallback. Otherwise the filtered crews are fitted with the
     * departure, but only when that departure is known.
     */
    public final void centerOnCrewsAndAddresses() {
        CrewInfo crew = OrderFacade.getInstance().getSelectedCrew();
        List<AddressBeforeCreating> addresses = OrderFacade.getInstance().getAddressesForOrder();
        if (crew != null && crew.withCoordinates()) {
            MapGeoPosition crewPosition = new MapGeoPosition(crew);
            AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
            // Without an uncreated departure, the created order's departure is used when it has
            // coordinates.
            if (departureAddress == null) {
                CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
                if (order != null) {
                    AddressAfterCreating address = order.getDepartureAddress();
                    if (address != null && address.withCoordinates()) {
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

            MapGeoPosition[] addressPoints = new MapGeoPosition[addressesCount + pointsCount];

            for (int i = 0; i < addressesCount; i++) {
                AddressBeforeCreating address = addresses.get(i);
                // Addresses without coordinates are moved to the city centre on a new object, so
                // the order's own addresses are not changed.
                if (address != null && !address.withCoordinates()) {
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

                MapGeoPosition[] points = new MapGeoPosition[pinsCount];
                for (int i = 0; i < filteredCrews.size(); i++) {
                    points[i] = new MapGeoPosition(filteredCrews.get(i));
                }

                if (departurePoint != null) {
                    points[pinsCount - 1] = departurePoint;
                }
                if (departurePoint != null) {
                    centerLatLng = GeoUtils.getBoundsCenter(points);
                    if (centerLatLng != null) {
                        MapGeoPosition point = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        new Handler().post(() -> showPositions(point, points));
                    } else {
                        MapGeoPosition point = MapSettings.getInstance().getCenterPosition();
                        new Handler().post(() -> showPositions(point, points));
                    }
                }
            }
        }
    }

    /**
     * Framing for NEW_ADDRESSES_LIST. The list from sortByState is used as MapGeoPosition entries:
     * two or more are fitted unless frozen, one is centred. With no container or no entries, the
     * camera goes to the city centre, which may be null.
     */
    public final void centerOnNewAddresses() {
        NewAddressContainer container = NewAddressManager.getInstance().getContainer();
        if (container != null) {
            List<NewAddress> addresses = container.getAddresses();
            if (!com.zenrenix.obsavan.utils.ArrayUtils.isNullOrEmpty(addresses)) {
                List points = NewAddressManager.getInstance().sortByState(addresses);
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
                    return;
                }
            }
        }
        centerOnPosition(getCityCenter(), true);
    }

    public boolean isTimeInRange(Date from, Date to) {
        // The current time is converted by OrderTimeManager before the comparison, so the range is
        // checked against that local time.
        Date currentDate = OrderTimeManager.getInstance().toLocalTime(new Date());
        return DateTimeHelper.isBetween(currentDate, from, to);
    }

    /**
     * A missing order or state counts as not accepted, as do "waiting_confirm" and
     * "driver_refused".
     */
    public final boolean isOrderNotAccepted() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        return order == null || order.getState() == null
                || order.getState().equals("waiting_confirm") || order.getState().equals("driver_refused");
    }

    /**
     * Framing for DRIVER_LOCATION. For a history item, 20 points are made around the driver
     * location with GeoUtils.offsetLocationRandomly at the driver's distance from the departure,
     * and fitted. A zero distance, including when either point is missing, leaves the camera. A
     * created order centres on the specified location, else the assigned crew, passing null when
     * neither exists.
     */
    public final void centerOnHistoryOrder() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        OrdersHistoryItem selectedItem = OrdersHistoryManager.getInstance().getSelectedItem();
        TaxiCompanyRepository companyRepository = TaxiCompanyRepository.getInstance();
        MapGeoPosition companyLocation = companyRepository.getPosition();

        if (selectedItem != null) {
            MapGeoPosition point = null;
            Location currentlocation = OrdersHistoryManager.getInstance().getLocation();
            OrderDetails details = selectedItem.getHistoryItemDetails();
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

            double meters = distance[0];
            if (meters > 0) {
                List<MapGeoPosition> points = new ArrayList<>();

                if (point.withCoordinates()) {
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

    /**
     * The selected crew counts only when a created order exists and has no assigned crew.
     */
    public boolean isAssignedCrewWithId(int id) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        boolean isAssigned = false;

        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            if (assignedCrew == null) {
                assignedCrew = OrderFacade.getInstance().getSelectedCrew();
            }

            if (assignedCrew != null && assignedCrew.getId() == id) {
                isAssigned = true;
            }
        }
        return isAssigned;
    }

    /**
     * Compares the marker type with the assigned crew's id; any missing part gives false.
     */
    public boolean isAssignedCrew(MapMarkerDescriptor marker) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return false;
        }
        CrewInfo assignedCrew = order.getAssignedCrew();
        if (assignedCrew == null) {
            return false;
        }
        return marker != null && marker.getType() != null && marker.getType() == assignedCrew.getId();
    }

    /**
     * Fewer than two positions give false. On MAIN_SCREEN_CREWS the answer is true; elsewhere it
     * is true when the first position is strictly closer to the order's departure than the last. A
     * departure without coordinates gives false.
     */
    public boolean isDepartureInRoute(MapGeoPosition[] positions) {

        boolean departureInRoute = false;
        if (positions != null && positions.length > 1) {
            if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                return true;
            } else {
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

    /**
     * Compares neighbours through equals and stops at the first difference: [A, A, B] is true at
     * the third entry, [A, A] is false, as are null and single-entry arrays.
     */
    public final boolean hasDifferentPositions(MapGeoPosition[] positions) {
        if (positions == null || positions.length <= 1) {
            return false;
        }
        MapGeoPosition previousPoint = null;

        for (MapGeoPosition point : positions) {
            if (previousPoint != null && !previousPoint.equals(point)) {
                return true;
            }

            previousPoint = point;
        }

        return false;
    }

    // Drops null entries; the original array is returned when nothing is left
    public final MapGeoPosition[] removeNullPositions(MapGeoPosition[] positions) {
        // [P, null, Q] gives [P, Q]; an array of only nulls is returned as it was, nulls included.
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
