package com.zenrenix.obsavan.view.view.map.maps;

import app.order.OrderFacade;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.routes.RoutesState;

import app.geocoding.GeocodingManager;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.Address;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.ui.base.BaseCustomView;
import app.ui.base.MapGestureTracker;

import colors.ColorAlpha;

import compat.ContextColors;

import disposables.DisposableGroup;
import disposables.DisposableHandle;

import geo.markers.GeoQuad;

import favorite.AddressCreatedListener;

import app.location.LocationStore;

import mainthread.MainThreadSchedulers;

import map.markers.MarkerFactory;

import mapproviders.MapProviders;

import app.newaddresses.NewAddressManager;

import polygons.CityGeometry;

import positions.PositionSubject;

import schedulers.WorkSchedulers;

import jaldato.JaldaToRepository;

import streams.StreamHandle;

import app.map.descriptor.AddressFilter;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.PointFocus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static app.map.descriptor.MapDisplayMode.*;

public abstract class AbstractAddressMap extends BaseCustomView {
    public boolean isRouteShown;
    public StreamHandle dataSource;
    public AddressFilter addressOverlay;
    public int mapType;
    public int currentRequestId;
    public boolean isMapReady;
    public long animationStart;
    public boolean isDirty;
    public boolean isCameraMoving;
    public AddressCreatedListener addressSelectedListener;
    public OrderMapListener listener;
    public boolean isFirstLayout;
    public int arrivalCount;
    public int haloColorFaded;
    public int animTrackBackgroundColor;
    public MotionEvent lastMotionEvent;
    public MapGestureTracker mapLayer;
    public UpdatedOrder updatedOrder;
    public JaldaToOrder2 createdSpecialOrder;
    public DisposableHandle combinedRouteMarkers;
    public MapProviders.MapType mapType2;
    public MapMode mode;
    public PointFocus addressKind;
    public MapDisplayMode screenType;
    public boolean autoCenter = true;
    public PositionSubject positionSubject = PositionSubject.create();
    public final DisposableGroup pendingRequests = new DisposableGroup();
    public DisposableGroup crewMarkerList = new DisposableGroup();
    public List pendingMarkers = new CopyOnWriteArrayList<>();

    public interface OrderMapListener {
        void onItemSelected(MapMarkerDescriptor mapMarkerDescriptor);

        void onGeocodingStarted();

        void onAddressChosen(GeoQuad sw, AddressBeforeCreating addressBeforeCreating);

        void onMapLoaded();

        void onMapLoaded2();

        void onAddressSet();

        void onPositionSelected(MapGeoPosition mapGeoPosition);

        void onCameraIdle();

        void onPositionOutOfArea();

        boolean isBackHandled();

        void onCityChanged(CityInfo cityInfo);
    }

    public enum MapMode {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER,
        NEW_ADDRESS,
        DISPATCHER_CHAT
    }

    public final void onTimerTick(Long tick) {
        updateTimedMarkers();
    }

    public void cancelAnimations() {
        // Every pending entry must be a ValueAnimator. Running animators are cancelled before the
        // list is emptied, so none keep updating markers after the clear.
        if (pendingMarkers != null && !pendingMarkers.isEmpty()) {
            for (Object marker: pendingMarkers) {
                ValueAnimator animator = marker != null ? ((ValueAnimator) marker) : null;
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            pendingMarkers.clear();
        }

        if (crewMarkerList.size() > 0) {
            crewMarkerList.clear();
        }
    }

    @Override
    public boolean isAttachedAndLaidOut() {
        return isMapViewReady();
    }

    // Thins out the route when it consists of too many clusters.
    public MapGeoPosition[] filterOutlierPositions(MapGeoPosition[] route) {
        // Null routes and single-point routes are returned unchanged.
        if (route != null && route.length > 1) {
            Pair<Integer, Integer> counts = findClusterCounts(route);
            int globalCount = counts.first;
            int clustersCount = counts.second;

            // The route is densified when there are more than twice as many clusters as the global
            // count. For example, 25 clusters over a count of 10 gives 2.5 and triggers it, while
            // 20 over 10 does not. Because the division is in double, a zero count never throws:
            // any clusters give infinity and pass, and zero clusters give NaN and fail.
            if (((double) clustersCount) / ((double) globalCount) > 2.0d) {
                List<MapGeoPosition> densifiedList = (List<MapGeoPosition>)densifyPath(new ArrayList(Arrays.asList(route)), globalCount);
                // If densification yields null or an empty list, the original array is kept.
                if (densifiedList != null && !densifiedList.isEmpty()) {
                    route = (MapGeoPosition[])densifiedList.toArray(new MapGeoPosition[densifiedList.size()]);
                }
            }
        }
        return route;
    }

    public LatLng getInitialLatLng(final boolean avoidUIContinue) {
        // In favourite-address mode the saved current address wins unless avoidUIContinue is set.
        // In every other mode, the listed history, crew and ripple screens, vehicle sharing, and
        // uncreated orders with two or more addresses all return null. Only the pre-screen and
        // orders with at most one address use the camera target.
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
                // getUncreatedOrder must not return null here. A null address list counts the same
                // as a single address.
                if (uncreatedOrder.getAddresses() == null || uncreatedOrder.getAddresses().size() <= 1) {
                    return getCameraTarget(avoidUIContinue);
                }
            }
        }
        return null;
    }

    public final void onAddressGeocoded(AddressBeforeCreating address) {
        // While POI search is on, geocoded results are ignored completely: no order state changes
        // and no listener is called.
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
                // In this branch and in the default branch, addressKind must be set, because
                // equals is called on it.
                if (addressKind.equals(PointFocus.ARRIVAL)) {
                    int index = updatedOrder.getSelectedArrivalIndex();
                    // An index of -1 means no arrival slot is selected, so the address is not
                    // stored in the order.
                    if (index != -1) {
                        updatedOrder.setDestinationAddressAtIndex(address, index);
                    }
                } else if (addressKind.equals(PointFocus.DEPARTURE)) {
                    updatedOrder.setDepartureAddress(address);
                }
            } else if (createdSpecialOrder != null) {
                if (addressKind.equals(PointFocus.ARRIVAL)) {
                    int index = createdSpecialOrder.getSelectedArrivalIndex();
                    if (index != -1) {
                        createdSpecialOrder.setDestinationAddressAtIndex(address, index);
                    }
                } else if (addressKind.equals(PointFocus.DEPARTURE)) {
                    createdSpecialOrder.setDepartureAddress(address);
                }
            }
        } else {
            OrderFacade.getInstance().setCachedArrivalAddress(null);
            if (addressKind.equals(PointFocus.ARRIVAL)) {
                int index = OrderFacade.getInstance().getCurrentStatusCode();
                // An index of -1 falls back to setDestinationAddress. Any other value replaces the
                // destination at that index.
                if (index != -1) {
                    OrderFacade.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(address, index);
                } else {
                    OrderFacade.getInstance().getUncreatedOrder().setDestinationAddress(address);
                }
            } else if (addressKind.equals(PointFocus.DEPARTURE) || addressKind.equals(PointFocus.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                CityInfo cityInfo;
                OrderFacade.getInstance().setDepartureAddressChecked(address);
                cityInfo = LocationStore.getInstance().findCityForAddress(address, false);

                // A city change is reported only when the address resolves to a known city.
                if (listener != null && cityInfo != null) {
                    listener.onCityChanged(cityInfo);
                }
            }
        }

        // onMapLoaded2 always fires before onMapLoaded. Local search is switched off only when a
        // listener is attached.
        if (listener != null) {
            GeocodingManager.getInstance().setLocalSearchEnabled(false);
            listener.onMapLoaded2();
            listener.onMapLoaded();
        }

        // When autoCenter is false it is skipped for this result only and then set back to true,
        // except for DgisMapView and the new-address form, where it stays off.
        if (autoCenter) {
            initiateScreen();
        } else if (!(this instanceof DgisMapView) && screenType != NEW_ADDRESS_FORM) {
            autoCenter = true;
        }

        // The listener hears of the chosen address last, after the address has been stored in the
        // order, saved-address or new-address state.
        if (listener != null) {
            listener.onAddressChosen(getPolygonRectangle(), address);
        }
    }

    public void cancelGeocode() {
        // The handle is nulled after disposal, so later calls do nothing until a new one is
        // assigned.
        if (combinedRouteMarkers != null && !combinedRouteMarkers.isDisposed()) {
            combinedRouteMarkers.dispose();
            combinedRouteMarkers = null;
        }
    }

    public PointFocus getAddressSelectionType() {
        return addressKind;
    }

    public int getAnimTrackBackgroundColor() {
        // Zero serves as the "not yet computed" marker. The colour is picked from the night-mode
        // setting on the first call and then reused for the life of the view.
        if (animTrackBackgroundColor == 0) {
            int colorRes = SystemUtils.isNightMode() ? R.color.route_color_dark : R.color.route_color;
            animTrackBackgroundColor = ColorAlpha.withAlpha(getResources().getColor(colorRes), 90);
        }
        return animTrackBackgroundColor;
    }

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

    public MapProviders.MapType getMapType() {
        return mapType2;
    }

    public MapDisplayMode getMarkersDisplayingType() {
        return screenType;
    }

    public abstract MapGeoPosition getPinPosition();

    public int getPinViewTopMarginPx() {
        Resources res = getResources();
        // Each dimension is rounded on its own before the two are added.
        return Math.round(res.getDimension(R.dimen.pre_screen_position_pin_top_margin))
            + Math.round(res.getDimension(R.dimen.pin_approximate_height));
    }

    public abstract GeoQuad getPolygonRectangle();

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
        // The midpoint exists only for exactly two pointers; any other count returns null.
        if (lastMotionEvent == null || lastMotionEvent.getPointerCount() != 2) return null;
        Point point1 = new Point();
        Point point2 = new Point();
        Point point3 = new Point();
        try {
            point1.x = (int) lastMotionEvent.getX(lastMotionEvent.getPointerId(0));
            point1.y = (int) lastMotionEvent.getY(lastMotionEvent.getPointerId(0));
            point2.x = (int) lastMotionEvent.getX(lastMotionEvent.getPointerId(1));
            point2.y = (int) lastMotionEvent.getY(lastMotionEvent.getPointerId(1));
            // The integer midpoint truncates, so x values of 10 and 15 give 12.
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

    public final boolean isPositionInAllowedArea(MapGeoPosition position) {
        // Only the new-address form is restricted; every other screen accepts any position.
        if (screenType != NEW_ADDRESS_FORM) {
            return true;
        }

        boolean allowed = true;
        List polygons = NewAddressManager.getInstance().getAddressAreas();
        // With no configured areas the position is allowed. Otherwise it is allowed as soon as one
        // polygon contains it.
        if (!ArrayUtils.isNullOrEmpty(polygons)) {
            for (Object polygon : polygons) {
                allowed = CityGeometry.contains(position, (List) polygon);
                if (allowed) {
                    break;
                }
            }
        }

        // The listener is told about a rejected position before the result is returned.
        if (!allowed && listener != null) {
            listener.onPositionOutOfArea();
        }

        return allowed;
    }

    public void onStart2() {
        updateAccentColors();
        // Pin and address-search subscriptions are made only when a route is shown. A new gesture
        // tracker is created on every start.
        if (isRouteShown) {
            subscribePinPosition();
            subscribeAddressSearch();
        }

        mapLayer = new MapGestureTracker();
    }

    public abstract void drawRoute();

    public abstract void setMarkersVisible(boolean visible);

    public final void updateAccentColors() {
        // Darker accents (luminance below 127) get alpha 40, and lighter ones get 70. The faded
        // halo is the same colour with alpha 0.
        if (BitmapUtils.getLuminance(ContextColors.getColor(getContext(), R.color.accent)) < 127) {
            arrivalCount = ColorAlpha.withAlpha(getResources().getColor(R.color.accent), 40);
        } else {
            arrivalCount = ColorAlpha.withAlpha(getResources().getColor(R.color.accent), 70);
        }
        haloColorFaded = ColorAlpha.withAlpha(arrivalCount, 0);
    }

    public boolean containsMarker(List list, MapMarkerDescriptor markerDescriptor) {
        if (list == null || markerDescriptor == null) return false;

        for (Object marker : list) {
            MapMarkerDescriptor descriptor = (marker != null) ? ((MapMarkerDescriptor) marker) : null;
            // Markers match by type alone, and entries without a type never match.
            if (descriptor != null && descriptor.getType() != null && descriptor.getType().equals(markerDescriptor.getType()))
                return true;
        }

        return false;
    }

    public abstract void clearRoute();

    public final void subscribePinPosition() {
        GeocodingManager gm = GeocodingManager.getInstance();
        // Every raw pin position passes through the first filter and doOnNext, but a geocode is
        // requested only after the pin has stayed still for one second. For example, three moves
        // within 800 ms produce one request, for the last position.
        dataSource = positionSubject.subscribeOn(WorkSchedulers.io()).observeOn(MainThreadSchedulers.mainThread())
                .filter(position -> filterPinPosition(this, (MapGeoPosition) position))
                .doOnNext(position -> onPinPositionMoved(this, gm, (MapGeoPosition) position))
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .filter(position -> filterGeocodingState(gm, (MapGeoPosition) position))
                .observeOn(MainThreadSchedulers.mainThread())
                .doOnNext(position -> onPinPositionSettled(this, (MapGeoPosition) position))
                .filter(position -> filterSettledPosition(this, (MapGeoPosition) position))
                .flatMap(position -> requestPinGeocode(this, gm, (MapGeoPosition) position))
                .subscribeWith(createPinSource(getPinPosition()));
    }

    public boolean hasJaldaToCoords() {
        JaldaToOrder2 specialOrder = JaldaToRepository.getInstance().getCurrentOrder();
        return specialOrder != null && specialOrder.getCrewInfo() != null && specialOrder.getCrewInfo().withCoordinates();
    }

    public boolean shouldShowRippleAnimation() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        JaldaToOrder2 jaldaToOrder = JaldaToRepository.getInstance().getCurrentOrder();
        if (jaldaToOrder != null) {
            // An active special-transport order decides on its own screen type. Without any order,
            // the plain ripple screen is enough. With a created order, that order must also have
            // exactly one non-empty address.
            return screenType != null && screenType.equals(SPECIAL_TRANSPORT_RIPPLE_ANIMATION);
        }

        if (order == null) {
            return screenType != null && screenType.equals(RIPPLE_ANIMATION);
        }

        List<AddressAfterCreating> addresses = order.getNonEmptyAddresses();
        return screenType != null && screenType.equals(RIPPLE_ANIMATION) && addresses != null && addresses.size() == 1;
    }

    public void setCurrentAddress(double lat, double lon) {
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            CrewInfo crew = currentOrder.getAssignedCrew();
            // This overwrites the coordinates of the assigned crew held in the shared created
            // order.
            if (crew != null) {
                crew.setLatitude(lat);
                crew.setLongitude(lon);
            }
        }
    }

    public com.zenrenix.obsavan.view.view.MapIconView createScaledMarkerView(MapMarkerDescriptor descriptor, int scale) {
        com.zenrenix.obsavan.view.view.MapIconView targetPin = new com.zenrenix.obsavan.view.view.MapIconView(getContext());
        targetPin.setRootViewLayoutResource(descriptor.getLayoutRes());
        List views = descriptor.getViews();
        if (!ArrayUtils.isNullOrEmpty(views)) {
            for (Object view : views) {
                ImageView iconView = view != null ? (ImageView) view : null;
                if (iconView != null) {
                    // scale is a percentage, so 65 becomes 0.65. Dividing by 100.0f keeps the
                    // result from truncating to 0.
                    iconView.setScaleX(scale / 100.0f);
                    iconView.setScaleY(scale / 100.0f);
                }
            }
        }
        targetPin.setImageViewDrawable(views);
        targetPin.inflateRootView();
        targetPin.show();
        return targetPin;
    }

    public boolean isCurrentLocationMarker(MapMarkerDescriptor descriptor) {
        // Unlike isSpecialMarker, this check requires the descriptor's type to be non-null.
        return descriptor != null && descriptor.getType().intValue() == -99;
    }

    public boolean isOrderedCrewMode() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        return order != null && (screenType == ORDERED_CREW_AND_DEPARTURE_ADDRESS || screenType == ORDERED_CREW_AND_ARRIVAL_ADDRESS);
    }

    public MapMarkerDescriptor attachBitmapToMarker(MapMarkerDescriptor source, Bitmap fragment) {
        ArrayList views = new ArrayList<>();
        ImageView child = new ImageView(getContext());
        child.setLayoutParams(MarkerFactory.centeredLayoutParams());
        child.setAdjustViewBounds(true);
        child.setScaleType(ImageView.ScaleType.CENTER);
        child.setImageBitmap(fragment);
        views.add(child);

        // Any views already on the descriptor are replaced by this single centred image. The same
        // descriptor instance is returned.
        source.setViews(views);
        return source;
    }

    public com.zenrenix.obsavan.view.view.MapIconView createMarkerView(MapMarkerDescriptor descriptor, boolean hasScale) {
        com.zenrenix.obsavan.view.view.MapIconView targetPin = new com.zenrenix.obsavan.view.view.MapIconView(getContext());

        targetPin.setRootViewLayoutResource(descriptor.getLayoutRes());

        if (hasScale) {
            List views = descriptor.getViews();
            // With hasScale set and no views, setImageViewDrawable is not called at all.
            if (views != null && !views.isEmpty()) {
                Iterator iterator = views.iterator();
                while (iterator.hasNext()) {
                    Object fragment = iterator.next();
                    ImageView spanel = fragment != null ? (ImageView) fragment : null;
                    if (spanel != null) {
                        // Positive types and the -100 and -103 types are drawn at 0.65, and -101
                        // at 0.5. Any other type keeps its size. The type must be non-null for
                        // every non-null view.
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
        targetPin.show();
        return targetPin;
    }

    public boolean isSpecialMarker(MapMarkerDescriptor source) {
        if (source == null) return false;

        Integer type = source.getType();
        return type != null && type.intValue() == -110;
    }

    public boolean isPendingRequestActive() {
        // A mapType of 0 never counts as an active request.
        return mapType != 0 && currentRequestId == mapType;
    }

    public void applyMarkersDisplayingType() {
        if (screenType != null) {
            switch (screenType) {
                case MAIN_SCREEN_CREWS:
                    showLoadMapMarkers();
                    break;
                case PRE_SCREEN_CREWS:
                    showPreScreenCrews();
                    break;
                case RIPPLE_ANIMATION:
                    showRippleAnimation();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    showHistoryMarkers();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showOrderedCrewDeparture();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showOrderedCrewArrival();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showMapMarkers();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    showJaldaToTrack();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistory();
                    break;
                case CHAT:
                    showLocationMarkers();
                    break;
                case ORDER_EDIT:
                    reloadMarkers();
                    break;
                case DRIVER_LOCATION:
                    showDriverLocation();
                    break;
                case STOPS_BUSES_ADDRESSES:
                    if (RoutesState.getInstance().isCompactFormat()) {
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
                    showJaldaToRipple();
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
                    showParkingOverlays();
                    break;
                default:
                    break;
            }
        } else {
            // With no display mode, the address overlay is dropped and the map follows the last
            // stored location instead.
            addressOverlay = null;
            LocationStore locationStore = LocationStore.getInstance();
            onLocationChanged(locationStore.getLocation());
        }
    }

    public void onStop2() {
        setMarkersVisible(true);
        // Stopping cancels outstanding requests and leaves the markers visible for the next start.
        if (pendingRequests != null) {
            pendingRequests.clear();
        }

        cancelLocationTask();
    }

    public final boolean isCloserToAddress(Address address, MapGeoPosition position1, MapGeoPosition position2) {
        // The comparison is strict, so equal distances return false.
        return GeoUtils.haversineDistance(address.getLatitude(), address.getLongitude(), position1.getLatitude(), position1.getLongitude()) < GeoUtils.haversineDistance(address.getLatitude(), address.getLongitude(), position2.getLatitude(), position2.getLongitude());
    }

    public final boolean hasRouteToSource() {
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        boolean withRoutePoints = false;
        if (currentOrder != null) {
            MapGeoPosition[] segment1 = currentOrder.getRouteToReleasePoint(true);
            MapGeoPosition[] segment2 = currentOrder.getRouteToSourceAddress();
            // Both the release-point route and the route to the source address must be non-empty.
            withRoutePoints = segment1 != null && segment1.length > 0
                    && segment2 != null && segment2.length > 0;
        }

        return withRoutePoints;
    }

    public boolean isOrderCreationAvailable() {
        return !OrderFacade.getInstance().isOrderCreationLocked();
    }
}
