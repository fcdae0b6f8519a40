/*
 * Shows the app's map on Google Maps: onStart2 attaches a SupportMapFragment, and onMapLoaded then
 * sets up the GoogleMap, its listeners and the custom zoom gestures. refreshMapDescriptors is the
 * main data path: it prunes stale markers with removeStaleMarkers, clears outdated routes with
 * updateRoutesForOrder, then adds or updates the markers kept in markerInfo and passes route
 * descriptors to the draw methods. Moving markers walk their descriptors' key-point queues one
 * animated leg at a time through refreshMarker and the listener from createAnimatorListener.
 * Camera moves share the canMoveCamera and cameraFrozen flags, which are cleared when a move
 * starts and restored in its callbacks. Most methods check googleMap and do nothing while it is
 * null, which holds before onMapLoaded and after clearMap.
 */
package com.zenrenix.obsavan.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import app.drararex.DraraRexManager;
import app.geocoding.GeocodingManager;
import app.map.TileOverlayMapView;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapPolylineDescriptor;
import app.map.descriptor.MapAreaDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map2.MapSettings;
import map.markers.MarkerFactory;
import app.order.OrderFacade;
import app.promotion.PromoCodeController;
import crew.gps.RoadEventsRepository;
import app.routes.RoutesState;
import app.ui.base.MapGestureTracker;
import app.ui.base.PinchZoomDetector;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.MapIconView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import crews.CrewListManager;

import com.google.maps.android.SphericalUtil;
import geo.markers.GeoQuad;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class GoogleMapView extends AbstractAddressMap {

    /**
     * Delay in milliseconds between drawing the last chunk of the order track and replacing the
     * chunks with the single departure route in finishOrderTrack.
     */
    private static final int ORDER_TRACK_REDRAW_DELAY = 1000;

    /**
     * Camera zoom when the double-tap zoom loop started; zoomInStep stops once the zoom reaches
     * 1.125 times this value, so a loop started at zoom 14 stops by 15.75.
     */
    public float zoomLoopStartZoom;
    /**
     * Integer-truncated zoom seen by the previous onCameraMove call, used to detect the drop
     * through level 14 on the ripple screen.
     */
    public float previousCameraZoom;
    /**
     * Created in initPinchDetector; dispatchTouchEvent hands it every event once two or more
     * pointers are down.
     */
    public PinchZoomDetector pinchDetector;
    /**
     * Null before onMapLoaded and after clearMap; most methods check it and do nothing without it.
     */
    public GoogleMap googleMap;
    /**
     * Each single polyline here is paired with a descriptor field: routePolyline with
     * departureMarker, releasePolyline with destinationMarker, sourcePolyline with crewMarker,
     * stopsPolyline with assignedCrewMarker, combinedPolyline with suggestedCrewMarker,
     * destPolyline with clientMarker. The draw methods only draw when both fields of a pair are
     * null, and the clear methods reset both.
     */
    public Polyline routePolyline;
    public Polyline releasePolyline;
    public Polyline sourcePolyline;
    /**
     * Background polyline under the balanced-track animation, drawn once by drawAnimTrack at
     * z-index 3.
     */
    public Polyline animTrackPolyline;
    public Polyline stopsPolyline;
    public Polyline combinedPolyline;
    public Polyline destPolyline;
    /**
     * Dimming polygon that covers the whole map while an address loads; see setAddressLoading.
     */
    public Polygon worldPolygon;
    /**
     * One polyline per segment of a MapPolylineDescriptor; drawExtraRoutes only adds segments
     * while this list is empty.
     */
    public List<Polyline> extraPolylines = new ArrayList<>();
    /**
     * Chunks of the balanced track, added one per tick by drawBalancedTrack and removed by
     * clearTrackPolylines.
     */
    public final List<Polyline> trackPolylines = new ArrayList<>();
    /**
     * Chunks of the animated order track. finishOrderTrack removes them from the map but keeps the
     * references here, and drawOrderTrack only starts while this list is empty, so the track is
     * not animated again until clearRoutes or clearRoutePolylines(true) empties the list.
     */
    public final List<Polyline> routePolylines = new ArrayList<>();
    /**
     * Maps each map marker to the descriptor it shows. Entries are added in refreshMapDescriptors and
     * removed in removeStaleMarkers and removeAllMarkers.
     */
    public final HashMap<Marker, MapMarkerDescriptor> markerInfo = new HashMap<>(CrewListManager.getInstance().getCrewPageSize());
    /**
     * Ripple circles from updateMapView. Their animator callbacks remove entries while
     * clearMapObjects may be iterating; a copy-on-write list iterates over a snapshot, so that
     * removal does not disturb the loop.
     */
    public final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();

    /** Whether the markers on the map were drawn for the orders-history detail screen. */
    public boolean ordersHistoryMarkersVisible;

    static {
        // Loads the native library behind getCopyrights and getWatermark; it runs once at class
        // initialisation, before either native method can be called.
        System.loadLibrary("native-lib");
    }

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Filter for the track chains: after their +1 mapping only the final tick equals count, so the
     * finishing steps run exactly once per chain.
     */
    public static boolean isTickAtLeast(int count, Long tick) {
        return tick >= count;
    }

    /**
     * Converts the last touch recorded by dispatchTouchEvent into map coordinates; null when no
     * touch has been seen or the map is not loaded. The double tap uses it as its zoom anchor when
     * there is no initial lat-lng.
     */
    private LatLng getClickPoint() {
        if (lastMotionEvent != null) {
            Point point = new Point();
            point.x = (int) lastMotionEvent.getX();
            point.y = (int) lastMotionEvent.getY();
            if (googleMap != null) {
                return googleMap.getProjection().fromScreenLocation(point);
            }
        }
        return null;
    }

    /**
     * Native string used only as a view tag in hideMapWatermarks.
     */
    private native String getCopyrights();

    /**
     * Measures the ground distance in meters between two points 380 px apart, centered
     * horizontally on the top edge of the screen; updateMapView uses it as the final ripple
     * radius. Returns 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            Point left = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            Point right = new Point(ScreenUtils.getScreenWidth() / 2 + 190, 0);

            LatLng a = googleMap.getProjection().fromScreenLocation(left);
            LatLng b = googleMap.getProjection().fromScreenLocation(right);

            float[] results = new float[1];
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
            return results[0];
        }
        return 0.0F;
    }

    /**
     * Native string used only as a view tag in hideMapWatermarks.
     */
    private native String getWatermark();

    /**
     * Update step of startCircleFade: the animator produces Integer colours through
     * colorEvaluator, written as the circle's fill.
     */
    public static void updateCircleFillColor(Circle circle, ValueAnimator animation) {
        circle.setFillColor((Integer) animation.getAnimatedValue());
    }

    /**
     * Update step of startCircleGrowth: ValueAnimator.ofFloat produces Float values, written as
     * the circle's radius in meters.
     */
    public static void updateCircleRadius(Circle circle, ValueAnimator animation) {
        circle.setRadius((Float) animation.getAnimatedValue());
    }

    /**
     * Wraps onMarkerAnimationUpdate so each frame of a marker leg writes its position back into
     * the start key point and the descriptor.
     */
    public final ValueAnimator.AnimatorUpdateListener createMarkerAnimatorUpdate(Marker marker, KeyPoint startPoint, MapMarkerDescriptor descriptor) {
        return animation -> onMarkerAnimationUpdate(startPoint, descriptor, marker, animation);
    }

    /**
     * Removes the background polyline drawn by drawAnimTrack and nulls the field, so drawAnimTrack
     * can draw a new one.
     */
    public final void clearAnimTrack() {
        if (animTrackPolyline != null) {
            animTrackPolyline.remove();
            animTrackPolyline = null;
        }
    }

    @Override
    public MapGeoPosition createPosition(double x, double y) {
        // Shifts the screen point up by the map_road_event_offset dimension before projecting, and
        // clamps y at 0 so a point near the top edge still projects on-screen; with y 500 and an
        // offset of 120 the projected point is at y 380.
        y = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

        if (googleMap != null) {
            Point p = new Point((int) x, (int) Math.max(y, 0));

            LatLng l = googleMap.getProjection().fromScreenLocation(p);

            return new MapGeoPosition(l.latitude, l.longitude);
        } else {
            return null;
        }
    }

    /**
     * Picks the start of the next animation leg for a marker, or null when the marker is unknown,
     * its type is null or negative, or its queue holds at most one key point. An interrupted leg
     * resumes from the descriptor's current key point when that has coordinates; otherwise the
     * queue head is removed and returned, leaving the next point at the head as refreshMarker's
     * destination.
     */
    public final KeyPoint getKeyPointForMarker(Marker marker) {
        if (marker == null) {
            return null;
        }

        MapMarkerDescriptor mapMarkerDescriptor = markerInfo.get(marker);

        if (mapMarkerDescriptor == null) {
            return null;
        }

        if (mapMarkerDescriptor.getType() == null || mapMarkerDescriptor.getType() < 0) {
            return null;
        }

        Queue<KeyPoint> keyPointQueue = mapMarkerDescriptor.getKeyPointQueue();

        // A leg needs both a start and a destination in the queue; with one or no points nothing
        // is animated and refreshMarker only updates the icon.
        if (keyPointQueue.size() <= 1) {
            return null;
        }

        KeyPoint markerStartPoint = mapMarkerDescriptor.getCurrentKeyPoint();

        if (markerStartPoint != null && markerStartPoint.withCoordinates()) {
            return markerStartPoint;
        }

        // poll removes the start from the queue, so refreshMarker's peek then sees the following
        // point as the destination.
        return keyPointQueue.poll();
    }

    /**
     * Rebuilds a crew icon rotated to the given bearing; markers without a descriptor in
     * markerInfo keep their icon.
     */
    public final void updateMarkerIcon(Marker currentMarker, float rotation) {
        MapMarkerDescriptor mapMarkerDescriptor = markerInfo.get(currentMarker);

        if (mapMarkerDescriptor != null) {
            Bitmap bitmap = createMarkerBitmap(MarkerFactory.getCurrentCrewTypeIconId(), rotation, mapMarkerDescriptor);

            // Selected crew markers with a positive type get the selection bitmap drawn over the
            // rotated icon.
            if (isSelectedCrewMarker(mapMarkerDescriptor) && mapMarkerDescriptor.getType() > 0) {
                Bitmap highlightBitmap = getSelectionBitmap();
                if (highlightBitmap != null) {
                    bitmap = BitmapUtils.overlay(bitmap, highlightBitmap);
                }
            }

            MapMarkerDescriptor descriptorWithBitmap = attachBitmapToMarker(mapMarkerDescriptor, bitmap);

            // The scaled view size comes from getMarkerIconSize and so from the current zoom, so
            // the icon is resized each time this runs.
            MapIconView mapIconView = createScaledMarkerView(descriptorWithBitmap, getMarkerIconSize(descriptorWithBitmap));

            if (mapIconView != null) {
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(mapIconView)));
            }
        }
    }

    /**
     * Shifts the position by the latitude distance between the camera target and the pin point.
     */
    public MapGeoPosition adjustForPin(MapGeoPosition position, double mapZoom, boolean forDb) {
        if (googleMap == null) {
            return position;
        }
        // The pin sits at the horizontal center, pinViewTopMargin pixels from the top, and dLat is
        // the latitude gap between that screen point and the camera target. forDb true adds it,
        // turning a camera target into the pin location; false subtracts it, turning a location
        // into the camera target that puts the pin over it. Because the gap is absolute, true
        // always shifts north and false south; longitude is kept.
        int yPixel = getPinViewTopMarginPx();
        int cx = getWidth() / 2;
        Point pinPoint = new Point(cx, yPixel);
        LatLng pinLatLng = googleMap.getProjection().fromScreenLocation(pinPoint);
        LatLng centerLatLng = googleMap.getCameraPosition().target;
        double dLat = Math.abs(pinLatLng.latitude - centerLatLng.latitude);

        MapGeoPosition pinPosition = new MapGeoPosition();
        pinPosition.setLongitude(position.getLongitude());

        if (forDb) {
            pinPosition.setLatitude(position.getLatitude() + dLat);
        } else {
            pinPosition.setLatitude(position.getLatitude() - dLat);
        }
        return pinPosition;
    }

    @Override
    public void refreshCameraPadding() {
        updateMapPadding();
    }

    /**
     * Sets padding per screen type; clampToHeight keeps each padded value no larger than the view
     * height. Example: with standardMapPadding 100 and bottomPadding 300 on MAIN_SCREEN_CREWS the
     * bottom padding is min(height, 400).
     */
    public final void updateMapPadding() {
        if (googleMap != null) {
            if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, clampToHeight(bottomPadding + standardMapPadding));
            } else if (screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, standardMapPadding);
            } else if (screenType == MapDisplayMode.RIPPLE_ANIMATION) {
                // The ripple screen halves the side padding when the order track has more than one
                // position.
                MapGeoPosition[] trackPositions = OrderFacade.getInstance().getTrackPositions();
                if (trackPositions != null && trackPositions.length > 1) {
                    googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2, clampToHeight(bottomPadding + (int) (standardMapPadding * 0.75)));
                } else {
                    googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding, clampToHeight(bottomPadding + (int) (standardMapPadding * 0.75)));
                }
            } else if (screenType == MapDisplayMode.CHAT || screenType == MapDisplayMode.DRIVER_LOCATION) {
                googleMap.setPadding(0, standardMapPadding, 0, standardMapPadding);
            } else if (screenType == MapDisplayMode.ORDERS_HISTORY) {
                googleMap.setPadding(0, clampToHeight((int) (standardMapPadding * 2.25)), 0, clampToHeight((int) (standardMapPadding * 2.5)));
            } else if (screenType == MapDisplayMode.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, bottomPadding);
            } else if (screenType == MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || screenType == MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2, bottomPadding);
            } else if (screenType == MapDisplayMode.NEW_ADDRESSES_LIST) {
                googleMap.setPadding(0, (int) (standardMapPadding * 1.5), 0, bottomPadding);
            } else {
                googleMap.setPadding(0, standardMapPadding, 0, bottomPadding);
            }
        }
    }

    /**
     * Finds the marker already showing a descriptor, using a rule chosen by the stored
     * descriptor's type; the first match in HashMap iteration order wins, and null tells
     * refreshMapDescriptors to add a new marker.
     */
    public final Marker findMarkerFor(MapMarkerDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }

        for (Marker marker : markerInfo.keySet()) {
            MapMarkerDescriptor marker2 = markerInfo.get(marker);

            if (marker2 != null && marker2.getType() != null) {

                Integer type2 = marker2.getType();

                // Non-negative types act as identities, so an equal type means the same marker.
                if (type2 >= 0) {
                    if (descriptor.getType() != null && descriptor.getType().equals(type2)) {
                        return marker;
                    }
                } else {
                    // Titled address descriptors also match on type alone.
                    if (isTitledAddressMarker(descriptor)) {
                        if (descriptor.getType() != null && descriptor.getType().equals(type2)) {
                            return marker;
                        }
                    } else if (type2 == -102) {
                        if (GeoUtils.latLngEquals(descriptor.getPosition(), marker2.getPosition())) {
                            return marker;
                        }
                    } else if (type2 != -114 && GeoUtils.latLngEquals(descriptor.getPosition(), marker.getPosition())) {
                        return marker;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Fades the fill from haloColor to haloColorFaded over 5.5 s; when the animation ends or is
     * cancelled the circle leaves both the circles list and the map, so each ripple removes
     * itself.
     */
    public void startCircleFade(final Circle circle) {

        final ValueAnimator animation = new ValueAnimator();

        // haloColor is the starting fill colour, the same one createCircleOptions uses.
        animation.setIntValues(haloColor, haloColorFaded);

        animation.setEvaluator(colorEvaluator);

        animation.addUpdateListener(animation2 -> updateCircleFillColor(circle, animation2));

        animation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                if (circle != null) {
                    circles.remove(circle);
                    circle.remove();
                }

                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                circles.remove(circle);

                circle.remove();

                super.onAnimationCancel(animation);
            }
        });

        animation.setDuration(5500);

        animation.start();
    }

    /**
     * Caps a padding value at the view height; before layout the height is 0, so any positive
     * value becomes 0.
     */
    public final int clampToHeight(int height) {
        return Math.min(getHeight(), height);
    }

    /**
     * Starts the double-tap zoom: disposes any running loop so only one steps the camera, records
     * the start zoom, disables scrolling, and runs zoomInStep every 5 ms on the main thread until
     * zoomInStep disposes the loop. Ticks dropped under backpressure only skip steps.
     */
    public final void startCameraLoop(LatLng latLng, int newZoom) {

        if (zoomInLoop != null && !zoomInLoop.isDisposed()) {
            zoomInLoop.dispose();
        }

        if (googleMap != null) {
            // zoomLoopStartZoom is the ceiling base that zoomInStep uses.
            zoomLoopStartZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        zoomInLoop = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> zoomInStep(latLng, newZoom, tick));
    }

    @Override
    public void centerOnPosition(MapGeoPosition position, boolean animate) {

        // While routes are enabled and loaded the camera is left where it is.
        if (RoutesState.getInstance().isEnabled() && !RoutesState.getInstance().isLoading()) {
            return;
        }

        // canMoveCamera guards against overlapping moves. It is cleared here and restored when the
        // move finishes or is cancelled, or right away for an instant move.
        if (canMoveCamera && googleMap != null && position != null && position.withCoordinates()) {

            // In order-creation mode an animated move is only used once the map is ready.
            if (mode == MapMode.CREATE_ORDER) {
                animate = animate && isMapReady;
            }

            canMoveCamera = false;

            LatLng latLng;

            // With a locked camera the target is shifted so the pin, not the view center, lands on
            // the position; the ripple and available-crews screens center directly.
            if (isCameraLocked && screenType != MapDisplayMode.RIPPLE_ANIMATION && screenType != MapDisplayMode.SPECIAL_TRANSPORT_RIPPLE_ANIMATION && screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                MapGeoPosition cameraPosition = adjustForPin(position, googleMap.getCameraPosition().zoom, false);
                latLng = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());
            } else {
                latLng = new LatLng(position.getLatitude(), position.getLongitude());
            }

            // The current zoom is kept; only the target changes.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);

            if (animate && googleMap != null) {

                googleMap.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // recenterOnPosition takes over and restores canMoveCamera when it ends.
                        if (shouldRefreshZoom()) {
                            GoogleMapView.this.recenterOnPosition(position);
                        } else {
                            canMoveCamera = true;
                        }
                    }

                    @Override
                    public void onCancel() {
                        canMoveCamera = true;
                    }
                });

            } else {
                if (googleMap != null) {
                    googleMap.moveCamera(cameraUpdate);
                    canMoveCamera = true;
                }
            }
        }
    }

    /**
     * Dims markers only when isNotBusCrew holds. On the ordered-crew screen the assigned crew is
     * dimmed while a retry is allowed; elsewhere a marker stays opaque when it is the assigned
     * crew or free, and other markers get 0.5 on the Google map type or 0.65 otherwise.
     */
    public float getMarkerAlpha(MapMarkerDescriptor descriptor) {

        float alpha = 1.0F;

        if (isNotBusCrew()) {
            if (isOrderedCrewMode() && isAssignedCrew(descriptor)) {
                if (OrderFacade.getInstance().isRetryAllowed()) {
                    alpha = mapType == MapSettings.MapType.GOOGLE ? 0.5F : 0.65F;
                } else {
                    alpha = 1.0F;
                }
            } else {
                boolean assigned = isAssignedCrewWithId(descriptor.getType());

                alpha = assigned || descriptor.isFree() ? 1.0F : mapType == MapSettings.MapType.GOOGLE ? 0.5F : 0.65F;
            }
        }

        return alpha;
    }

    /**
     * Runs one animation leg for a marker from its key-point queue, or, with no leg, only
     * re-rotates crew icons on the crew screens. A leg ends in the listener from
     * createAnimatorListener, which calls this method again while points remain, so the marker
     * walks the queue one leg at a time.
     */
    public final void refreshMarker(Marker currentMarker) {
        KeyPoint startPoint = getKeyPointForMarker(currentMarker);

        if (startPoint == null) {
            MapMarkerDescriptor currentDescriptor = markerInfo.get(currentMarker);
            if (currentDescriptor != null && currentDescriptor.getType() > 0) {
                if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS || screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
                    // The descriptor's getDistance value is used as the bearing here; 0 falls back
                    // to the default rotation from BitmapUtils.
                    float bearing = currentDescriptor.getDistance() != 0.0F ? currentDescriptor.getDistance() : BitmapUtils.getDefaultRotation();
                    updateMarkerIcon(currentMarker, bearing);
                }
            }
            return;
        }

        MapMarkerDescriptor currentDescriptor = markerInfo.get(currentMarker);

        if (currentDescriptor == null) {
            return;
        }

        Queue<KeyPoint> keyPointQueue = currentDescriptor.getKeyPointQueue();

        if (keyPointQueue.isEmpty()) {
            return;
        }

        KeyPoint destinationPoint = keyPointQueue.peek();

        if (destinationPoint == null || !destinationPoint.withCoordinates()) {
            return;
        }

        // getValidRotation returns -1 when it has no value, and then the bearing is computed from
        // the two coordinates.
        float bearing = startPoint.getValidRotation(destinationPoint);

        if (bearing == -1.0F) {
            bearing = new GeoUtils().bearingBetween(startPoint.getLatLng(), destinationPoint.getLatLng());
        }

        if (currentDescriptor.getType() > 0) {
            updateMarkerIcon(currentMarker, bearing);
        }

        // A resumed leg uses the remaining time stored by the cancel path, a fresh leg its planned
        // duration; negative values become 0. Example: a 3000 ms leg cancelled after 1200 ms
        // resumes with 1800 ms.
        long legDuration = Math.max(0L, startPoint.getActualDuration() != 0L ? startPoint.getActualDuration() : startPoint.getDuration());

        ValueAnimator animation = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(),
                startPoint.getLatLng(), destinationPoint.getLatLng());

        // A leg without movement is not animated: the destination is dropped from the queue and
        // the next refresh is scheduled after the leg's time, so the marker waits in place that
        // long.
        if (startPoint.sameCoordinates(destinationPoint)) {
            keyPointQueue.poll();
            scheduleMarkerRefresh(currentMarker, legDuration);
            // Detailed MARKERS_ANIM logging is limited to descriptors of type 1.
            if (currentDescriptor.getType() == 1) {
                ErrorLogger.getInstance().logEvent(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", startPoint.getLatLng().toString(), legDuration));
            }
            return;
        }
        if (currentDescriptor.getType() == 1) {
            ErrorLogger.getInstance().logEvent(GoogleMapView.class, "MARKERS_ANIM",
                    String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                            startPoint.getLatLng().toString(),
                            destinationPoint.getLatLng().toString(),
                            bearing,
                            legDuration,
                            keyPointQueue.size()));
        }
        animation.setDuration(legDuration);

        animation.setInterpolator(LINEAR_INTERPOLATOR);

        animation.addUpdateListener(createMarkerAnimatorUpdate(currentMarker, startPoint, currentDescriptor));

        animation.addListener(createAnimatorListener(currentMarker, startPoint, destinationPoint, legDuration, animation, currentDescriptor, keyPointQueue));

        // pendingMarkers holds the running leg animators; the listener removes each one when it
        // ends.
        pendingMarkers.add(animation);
        animation.start();
    }

    /**
     * Positive-type markers get a size from MapSettings for the integer part of the zoom, so zoom
     * 15.8 uses the entry for 15; other markers and the no-map case get 100.
     */
    public final int getMarkerIconSize(MapMarkerDescriptor mapMarkerDescriptor) {
        if (googleMap != null && mapMarkerDescriptor != null && mapMarkerDescriptor.getType() > 0) {
            int currentZoom = (int) googleMap.getCameraPosition().zoom;
            return MapSettings.getInstance().getScaleForZoom(currentZoom);
        }
        return 100;
    }

    /**
     * Animates the radius from the third argument to the second over 7 s; updateMapView passes 0
     * as the third, so the circle grows from 0 to the measured screen span.
     */
    public void startCircleGrowth(final Circle circle, final double initRadius, double radius) {

        final ValueAnimator animation = ValueAnimator.ofFloat((float) radius, (float) initRadius);

        animation.addUpdateListener(animation2 -> updateCircleRadius(circle, animation2));

        animation.setDuration(7000);

        animation.start();
    }

    /**
     * Turns a ratio of finger distances into a zoom change with log base 1.55: spreading from 200
     * to 310 px gives +1 level, from 200 to 240 px about +0.42, and pinching in gives negative
     * values.
     */
    public final float zoomDelta(float zoom1, float zoom2) {
        return (float) (Math.log(zoom1 / zoom2) / Math.log(1.55f));
    }

    /**
     * Animates to the position at the given zoom over 2 s. While the ripple animation is shown and
     * the zoom is above 13, each finish starts another pass 0.04 lower, a slow zoom-out that from
     * 16 runs about 75 more passes. A cancel stops the chain and clears cameraFrozen, which
     * animateCameraTo set.
     */
    public final void zoomToPosition(MapGeoPosition position, final float zoom) {

        final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position.getLatLng(), zoom);

        if (googleMap != null) {
            googleMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    // Keep zooming out in small steps while the ripple animation is shown
                    if (zoom > 13.0F && shouldShowRippleAnimation()) {
                        zoomToPosition(position, zoom - 0.04F);
                    }
                }

                @Override
                public void onCancel() {
                    cameraFrozen = false;
                }
            });
        }
    }

    /**
     * Hides the views in this hierarchy whose tags equal the strings from the two native methods;
     * a missing view is skipped.
     */
    public final void hideMapWatermarks() {

        View viewWithTag = findViewWithTag(getWatermark());

        if (viewWithTag != null) {
            viewWithTag.setVisibility(View.GONE);
        }

        viewWithTag = findViewWithTag(getCopyrights());

        if (viewWithTag != null) {
            viewWithTag.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the stored descriptor as the markerInfo value and only moves the new key-point queue
     * and priority into it, so lookups by marker keep working. Nothing happens when the marker is
     * unknown or both are the same object.
     */
    public final void copyMarkerData(Marker marker, MapMarkerDescriptor candidate) {
        MapMarkerDescriptor currentDescriptor = markerInfo.get(marker);
        if (currentDescriptor != null && currentDescriptor != candidate) {
            currentDescriptor.setKeyPointQueue(candidate.getKeyPointQueue());
            currentDescriptor.setPriority(candidate.getPriority());
        }
    }

    /**
     * Covers the whole map with a semi-transparent polygon or removes it.
     */
    @Override
    public void setAddressLoading(boolean dimmed) {
        if (dimmed) {
            // The polygon is created once and reused; a second dimmed call keeps the existing one.
            if (worldPolygon == null) {
                // LatLng clamps latitude to ±90, so the ±180 latitudes land on the poles and the
                // ring spans every latitude.
                LatLng[] corners = {
                        new LatLng(0.0, 90.0),
                        new LatLng(180.0, 90.0),
                        new LatLng(180.0, -90.0),
                        new LatLng(0.0, -90.0),
                        new LatLng(-180.0, -90.0),
                        new LatLng(-180.0, 0.0),
                        new LatLng(-180.0, 90.0),
                        new LatLng(0.0, 90.0)
                };
                // Zero stroke width leaves only the fill visible.
                PolygonOptions polygonOptions = new PolygonOptions().add(corners)
                        .fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google))
                        .strokeWidth(0.0F);
                if (googleMap != null) {
                    worldPolygon = googleMap.addPolygon(polygonOptions);
                }
            }
        } else if (worldPolygon != null) {
            worldPolygon.remove();
            worldPolygon = null;
        }
    }

    /**
     * Builds the pinch detector used when dispatchTouchEvent sees two or more pointers. startZoom
     * holds the finger distance of the last applied step, with -1 meaning no baseline yet; updates
     * closer than 40 ms apart are ignored, and each applied step zooms by zoomDelta of the new and
     * previous distance.
     */
    public final void initPinchDetector() {

        pinchDetector = new PinchZoomDetector(new PinchZoomDetector.PinchListener() {
            @Override
            public void onPinchEnd() {
                startZoom = -1.0F;
                updateScreenState();
            }

            @Override
            public void onPinchUpdate(PinchZoomDetector.PinchState pinchState) {

                if (startZoom == -1.0F) {
                    startZoom = pinchState.getDistance();
                } else if (pinchState.getTime() - lastClickTime >= 40L) {
                    lastClickTime = pinchState.getTime();

                    // Zoom is anchored at the initial lat-lng when there is one, else at the
                    // gesture midpoint; with neither, the map zooms around its center.
                    LatLng latLng = getInitialLatLng(true) != null ? getInitialLatLng(true) : getMapCurrentPoint();

                    if (latLng != null) {
                        if (googleMap != null) {

                            Point point = googleMap.getProjection().toScreenLocation(latLng);

                            float delta = zoomDelta(pinchState.getDistance(), startZoom);

                            // Steps smaller than 0.01 levels and steps that would leave the
                            // allowed range are dropped, but the baseline still moves to the new
                            // distance below.
                            if (isZoomDeltaAllowed(delta) && (delta > 0.01F || delta < -0.01F)) {
                                googleMap.moveCamera(CameraUpdateFactory.zoomBy(delta, point));
                            }
                        }
                    } else if (googleMap != null) {

                        float delta = zoomDelta(pinchState.getDistance(), startZoom);

                        if (isZoomDeltaAllowed(delta) && (delta > 0.01F || delta < -0.01F)) {
                            googleMap.moveCamera(CameraUpdateFactory.zoomBy(delta));
                        }
                    }

                    isAutoCenterEnabled = false;
                    startZoom = pinchState.getDistance();
                }
            }
        });
    }

    /**
     * Removes markers whose descriptors are gone or changed in a way that needs a new marker.
     */
    public final void removeStaleMarkers(List<MapMarkerDescriptor> descriptors) {
        // Stale markers are collected first and removed after the loop, because markerInfo cannot
        // be changed while its key set is being iterated.
        List<Marker> staleMarkers = new ArrayList<>();
        boolean roadEventsUpdating = RoadEventsRepository.getInstance().isUpdating();

        for (Marker marker : markerInfo.keySet()) {
            if (marker == null) {
                continue;
            }

            MapMarkerDescriptor descriptor = markerInfo.get(marker);

            if (descriptor == null || descriptor.getType() == null) {
                continue;
            }

            MapMarkerDescriptor candidate;

            // Driver markers and hash-identified descriptors are looked up by hash, others by type
            // tag; the candidate may be null.
            if (!isDriverMarker(descriptor) && !descriptor.isIdentifiedByHash()) {
                candidate = findOverlayByTag(descriptor.getType(), descriptors);
            } else {
                candidate = findOverlayById(descriptor.getHash(), descriptors);
            }

            if (!containsMarker(descriptors, descriptor)) {
                staleMarkers.add(marker);
                continue;
            }

            // Non-negative types are also replaced when isSameMarkerPosition reports a different
            // position, which includes the case of a null candidate.
            if (descriptor.getType() >= 0 && (!containsMarker(descriptors, descriptor) || !isSameMarkerPosition(marker, candidate, descriptor))) {
                staleMarkers.add(marker);
                continue;
            }

            // Positive types stay unless their orders-history status changed; type 0 passes every
            // branch and is kept.
            if (descriptor.getType() > 0) {
                if (ordersHistoryMarkersVisible != isOrdersHistoryMarker(descriptor)) {
                    staleMarkers.add(marker);
                }
                continue;
            }

            if (descriptor.getType() < 0) {
                // Driver markers are replaced when they moved or isFlagChanged reports a change.
                if (isDriverMarker(descriptor) && (!isSameMarkerPosition(marker, candidate, descriptor) || isFlagChanged(descriptor, candidate))) {
                    staleMarkers.add(marker);
                    continue;
                }

                if (descriptor.isIdentifiedByHash() && !isSameMarkerPosition(marker, candidate, descriptor)) {
                    staleMarkers.add(marker);
                    continue;
                }

                int type = descriptor.getType();

                // Each negative type below is kept only on the screens listed for it and, for
                // most, only while isSameMapItem matches the candidate; types not listed are kept.
                switch (type) {
                    case -110:
                        if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (!isSameMapItem(descriptor, candidate)) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    // Type -108 is kept only on STOPS_BUSES_ADDRESSES.
                    case -108:
                        if (screenType == MapDisplayMode.STOPS_BUSES_ADDRESSES && containsMarker(descriptors, descriptor)) {
                            continue;
                        }
                        staleMarkers.add(marker);
                        continue;
                    case -105:
                        // Road events stay while no update is pending and the current time lies
                        // between their start and end times.
                        if (!roadEventsUpdating && isTimeInRange(descriptor.getStartTime(), descriptor.getEndTime())) {
                            continue;
                        }
                        // The update flag is read once before the pass, so every road-event marker
                        // in it is replaced; the repository flag is then cleared.
                        RoadEventsRepository.getInstance().setUpdating(false);
                        staleMarkers.add(marker);
                        continue;
                    case -103:
                        if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && screenType != MapDisplayMode.MAIN_SCREEN_CREWS
                                && screenType != MapDisplayMode.RIPPLE_ANIMATION
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (!isSameMapItem(descriptor, candidate)) {
                            staleMarkers.add(marker);
                        }
                        if (ordersHistoryMarkersVisible != isOrdersHistoryMarker(descriptor)) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    case -102:
                        if (!containsMarker(descriptors, descriptor)) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        // Type -102 is replaced when a candidate exists at a different position.
                        if (candidate != null && !GeoUtils.latLngEquals(candidate.getPosition(), descriptor.getPosition())) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    case -101:
                        // On the main crews screen -101 is checked only with isSameMapItem; on the
                        // pre-screen it is always replaced.
                        if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                            if (!isSameMapItem(descriptor, candidate)) {
                                staleMarkers.add(marker);
                            }
                            continue;
                        }
                        if (screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && screenType != MapDisplayMode.RIPPLE_ANIMATION
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (!isSameMapItem(descriptor, candidate)) {
                            staleMarkers.add(marker);
                        }
                        if (ordersHistoryMarkersVisible != isOrdersHistoryMarker(descriptor)) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    case -100:
                        // Type -100 is replaced when special-transport work has no JaldaTo
                        // coordinates, the free flag changed, or isSameMapItem fails; on the main
                        // crews screen it also needs the same overlay tag as the candidate.
                        if (screenType == MapDisplayMode.SPECIAL_TRANSPORT_CREW_IN_WORK && !hasJaldaToCoords()) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (candidate != null && descriptor.isFree() != candidate.isFree()) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (!isSameMapItem(descriptor, candidate)) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                            Integer candidateIconId = getOverlayTag(candidate);
                            Integer iconId = getOverlayTag(descriptor);
                            if (candidateIconId != null && iconId != null && candidateIconId.equals(iconId)) {
                                continue;
                            }
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && screenType != MapDisplayMode.RIPPLE_ANIMATION
                                && screenType != MapDisplayMode.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                                && screenType != MapDisplayMode.SPECIAL_TRANSPORT_CREW_ASSIGNED
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            staleMarkers.add(marker);
                            continue;
                        }
                        if (!isSameMapItem(descriptor, candidate)) {
                            staleMarkers.add(marker);
                        }
                        if (ordersHistoryMarkersVisible != isOrdersHistoryMarker(descriptor)) {
                            staleMarkers.add(marker);
                        }
                        continue;
                    case -99:
                        // Type -99 is kept only on the chat screen.
                        if (screenType == MapDisplayMode.CHAT && containsMarker(descriptors, descriptor)) {
                            continue;
                        }
                        staleMarkers.add(marker);
                        continue;
                    default:
                        continue;
                }
            }
        }

        for (Marker marker : staleMarkers) {
            markerInfo.remove(marker);
            marker.remove();
        }
    }

    /**
     * Attaches gesture handling to mapLayer: scale gestures zoom in animated 50 ms steps and a
     * double tap zooms toward the maximum through startCameraLoop. endZoom is the finger-distance
     * baseline for scaling, with -1 meaning unset.
     */
    public final void initMapMoveListener() {

        mapLayer.setListener(new MapGestureTracker.MapGestureListener() {

            @Override
            public void onGestureEnd() {
                endZoom = -1.0F;
            }

            @Override
            public void onScale(PinchZoomDetector.PinchState touchState) {
                // A scale gesture marks a position as pending, which stops dispatchTouchEvent from
                // feeding the gesture detector, and cancels the zoom loop and delayed refresh so
                // they do not act during the gesture.
                isPositionPending = true;
                cancelZoomInLoop();
                cancelDelayedRefresh();
                if (endZoom == -1.0F) {
                    endZoom = touchState.getDistance();
                } else if (touchState.getTime() - lastClickTime >= 75L) {
                    lastClickTime = touchState.getTime();

                    LatLng latLng = getInitialLatLng(false) != null ? getInitialLatLng(false) : getMapCurrentPoint();

                    if (latLng != null) {
                        if (googleMap != null) {

                            Point point = googleMap.getProjection().toScreenLocation(latLng);

                            float delta = zoomDelta(touchState.getDistance(), endZoom);

                            if (isZoomDeltaAllowed(delta) && (delta > 0.01F || delta < -0.01F)) {

                                // canMoveCamera is cleared so centerOnPosition and the double tap
                                // skip while the step runs; both callbacks start the same delayed
                                // update and refresh whether the step ends or is cancelled.
                                canMoveCamera = false;

                                final CameraUpdate zoom = CameraUpdateFactory.zoomBy(delta, point);

                                if (googleMap != null) {
                                    googleMap.animateCamera(zoom, 50, new GoogleMap.CancelableCallback() {

                                        @Override
                                        public void onFinish() {
                                            startDelayedUpdate();
                                            scheduleDelayedRefresh();
                                        }

                                        @Override
                                        public void onCancel() {
                                            startDelayedUpdate();
                                            scheduleDelayedRefresh();
                                        }
                                    });
                                }
                            }
                        }
                    } else if (googleMap != null) {

                        float delta = zoomDelta(touchState.getDistance(), endZoom);

                        if (isZoomDeltaAllowed(delta) && (delta > 0.01F || delta < -0.01F)) {

                            canMoveCamera = false;
                            final CameraUpdate zoom = CameraUpdateFactory.zoomBy(delta);

                            if (googleMap != null) {
                                googleMap.animateCamera(zoom, 50, new GoogleMap.CancelableCallback() {

                                    @Override
                                    public void onFinish() {
                                        startDelayedUpdate();
                                        scheduleDelayedRefresh();
                                    }

                                    @Override
                                    public void onCancel() {
                                        startDelayedUpdate();
                                        scheduleDelayedRefresh();
                                    }
                                });
                            }
                        }
                    }
                    endZoom = touchState.getDistance();
                }
            }

            @Override
            public void onDoubleTap() {

                // canMoveCamera is false while another camera move is in progress, and the double
                // tap is ignored then.
                if (googleMap != null && canMoveCamera) {
                    MapSettings settings = MapSettings.getInstance();
                    // The double-tap target is the settings maximum when zoom is clamped, else the
                    // map's maximum, truncated to int for the loop.
                    float newZoom = settings.isZoomClamped() ? settings.getMaxZoom() : googleMap.getMaxZoomLevel();

                    LatLng latLng = getInitialLatLng(false);

                    boolean fromClickPoint = false;

                    if (latLng == null) {

                        latLng = getClickPoint();

                        fromClickPoint = true;
                    }

                    if (latLng != null) {

                        canMoveCamera = false;

                        disableTouchMode();

                        // Bottom padding is bottomPadding when anchored at the tap, else the
                        // available height, both clamped to the view height; zoomInStep resets it
                        // to bottomPadding when the loop ends.
                        googleMap.setPadding(0, 0, 0, clampToHeight(fromClickPoint ? bottomPadding : computeAvailableHeight()));

                        startCameraLoop(latLng, (int) newZoom);

                        isAutoCenterEnabled = false;
                    }
                }
            }
        });
    }

    /**
     * Removes drawn routes that no longer match the order held by OrderFacade, so the draw
     * methods, which only draw into empty slots, can redraw them later in refreshMapDescriptors.
     * Nothing is drawn here. Chat and driver-location screens clear every order route.
     */
    public final void updateRoutesForOrder() {

        if (googleMap == null) {
            return;
        }

        if (screenType == MapDisplayMode.CHAT || screenType == MapDisplayMode.DRIVER_LOCATION) {
            cancelOrderTrack();
            clearRoutePolylines(true);
            clearOrderTrack();
            departureMarker = null;

            if (releasePolyline != null) {
                releasePolyline.remove();
                destinationMarker = null;
                releasePolyline = null;
            }

            if (sourcePolyline != null) {
                sourcePolyline.remove();
                crewMarker = null;
                sourcePolyline = null;
            }

            if (animTrackPolyline != null) {
                animTrackPolyline.remove();
                animTrackPolyline = null;
            }

            routeMarker = null;

            clearStopsRoute();
            clearCombinedRoute();
            clearDestRoute();

            return;
        }

        OrderFacade instance = OrderFacade.getInstance();

        CreatedOrder order = instance.getCreatedOrder();

        // Extra routes are cleared on each pass except on NEW_ADDRESS_FORM.
        if (screenType != MapDisplayMode.NEW_ADDRESS_FORM) {
            clearExtraRoutes();
        }

        MapGeoPosition[] initTrack;

        // Without a created order the track comes from getOrderComment.
        if (order != null) {
            initTrack = order.getTrack();
        } else {
            initTrack = instance.getOrderComment();
        }

        boolean addressChanged = order != null && order.isAddressesChanged();

        // By operator precedence the first clause needs a departure route plus a missing or empty
        // track, positionsEqual, changed addresses or an allowed location; each later clause
        // clears the departure route on its own, even when none is recorded.
        if (departureMarker != null
                && (initTrack == null
                || initTrack.length == 0
                || instance.positionsEqual(departureMarker.getCoordinates(), initTrack)
                || addressChanged
                || isMyLocationAllowed())
                || DraraRexManager.getInstance().isBusesGroup()
                || DraraRexManager.getInstance().isJaldaTo()
                || DraraRexManager.getInstance().isPartnerGroup()
                || order != null && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length > 0
                || screenType == MapDisplayMode.PRE_SCREEN_CREWS
                || screenType == MapDisplayMode.ORDER_EDIT) {
            cancelOrderTrack();
            clearRoutePolylines(true);
            clearOrderTrack();
            departureMarker = null;
        }

        MapGeoPosition[] coordinatesRelease = null;

        if (order != null) {
            coordinatesRelease = order.getRouteToReleasePoint(false);
        }

        boolean releasePointChanged = order != null && order.isReleasePointChanged();

        // The release route is cleared when the order has no release route, the release point
        // changed, or positionsEqual holds for the stored descriptor.
        if (destinationMarker != null && releasePolyline != null) {

            if (coordinatesRelease == null
                    || coordinatesRelease.length == 0
                    || releasePointChanged
                    || instance.positionsEqual(destinationMarker.getCoordinates(), coordinatesRelease)
            ) {
                releasePolyline.remove();
                destinationMarker = null;
                releasePolyline = null;
            }
        }

        MapGeoPosition[] coordinatesSource = null;

        if (order != null) {
            coordinatesSource = order.getRouteToSourceAddress();
        }

        // The source route is cleared when there is no route to the source, positionsEqual holds,
        // or the screen is ORDER_EDIT or CHAT.
        if (crewMarker != null && sourcePolyline != null) {

            if (coordinatesSource == null
                    || coordinatesSource.length == 0
                    || instance.positionsEqual(crewMarker.getCoordinates(), coordinatesSource)
                    || screenType == MapDisplayMode.ORDER_EDIT
                    || screenType == MapDisplayMode.CHAT
            ) {
                sourcePolyline.remove();
                crewMarker = null;
                sourcePolyline = null;
            }
        }

        if (order != null) {
            // The track stays while a suggested crew route is shown and has not been drawn yet
            boolean keepTrack = instance.hasSuggestedCrew()
                    && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length != 0
                    && (routeMarker == null || !instance.positionsEqual(routeMarker.getCoordinates(), order.getRouteToSourceAddress()));
            if (!keepTrack) {
                cancelBalancedTrack();
                clearTrackPolylines();
                if (animTrackPolyline != null) {
                    animTrackPolyline.remove();
                    animTrackPolyline = null;
                }
                routeMarker = null;
            }
        } else if (routeMarker != null && (initTrack == null || initTrack.length == 0 || instance.positionsEqual(routeMarker.getCoordinates(), initTrack))) {
            cancelBalancedTrack();
            clearTrackPolylines();
            if (animTrackPolyline != null) {
                animTrackPolyline.remove();
                animTrackPolyline = null;
            }
            routeMarker = null;
        }

        if (assignedCrewMarker != null && stopsPolyline != null) {

            Route selectedRoute = RoutesState.getInstance().getSelectedRoute();

            // lastUpdateTime holds the getTravelTime value stored by drawStopsRoute and is
            // compared with the selected route id; a mismatch, disabled routes or another screen
            // clear the stops route.
            long routeId = selectedRoute != null ? selectedRoute.getId() : 0L;

            if (assignedCrewMarker != null && (!RoutesState.getInstance().isEnabled() || screenType != MapDisplayMode.STOPS_BUSES_ADDRESSES || routeId != lastUpdateTime)) {
                clearStopsRoute();
            }
        }

        // Combined routes are cleared for an order that is part of a combination when the screen
        // is not ORDERED_CREW_AND_DEPARTURE_ADDRESS or positionsEqual holds, and otherwise when
        // the screen differs or the order can be combined but is not yet.
        if (suggestedCrewMarker != null && combinedPolyline != null && order != null && order.isPartOfCombined()
                && (screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || instance.positionsEqual(suggestedCrewMarker.getCoordinates(), order.getRouteToCombinedComboTrack()))) {
            clearCombinedRoute();
        } else if (suggestedCrewMarker != null && combinedPolyline != null && order != null
                && (order.isCanBeCombined() && !order.isPartOfCombined() || screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
            clearCombinedRoute();
        }

        // The destination route is cleared away from ORDERED_CREW_AND_ARRIVAL_ADDRESS, or on that
        // screen when positionsEqual holds.
        if (clientMarker != null && destPolyline != null && order != null
                && (screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                || instance.positionsEqual(clientMarker.getCoordinates(), order.getRouteToDestAddress()))) {
            clearDestRoute();
        } else if (clientMarker != null && destPolyline != null && order != null && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
            clearDestRoute();
        }
    }

    /**
     * Empty hook called by onMapLoaded after style and map type are set and before the zoom
     * settings.
     */
    public void onMapReady(GoogleMap googleMap) {
    }

    /**
     * Checks that the current zoom plus delta stays inside the settings range when zoom is
     * clamped, else inside the map's own range; false without a map. Example: at 17.5 with maximum
     * 18, +0.6 is rejected and +0.4 allowed.
     */
    public final boolean isZoomDeltaAllowed(float delta) {

        if (googleMap != null) {

            if (MapSettings.getInstance().isZoomClamped()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float newZoom = googleMap.getCameraPosition().zoom + delta;
                return newZoom >= minZoom && newZoom <= maxZoom;
            }

            float minZoom = googleMap.getMinZoomLevel();
            float maxZoom = googleMap.getMaxZoomLevel();
            float newZoom = googleMap.getCameraPosition().zoom + delta;
            return newZoom >= minZoom && newZoom <= maxZoom;
        }

        return false;
    }

    /**
     * True only on ORDERS_HISTORY_DETAIL for types -100, -103 and -101; removeStaleMarkers and the
     * icon builders use it.
     */
    public boolean isOrdersHistoryMarker(MapMarkerDescriptor descriptor) {
        return descriptor != null && (descriptor.getType() == -100
                || descriptor.getType() == -103
                || descriptor.getType() == -101)
                && screenType == MapDisplayMode.ORDERS_HISTORY_DETAIL;
    }

    /**
     * Records the zoom before the 250 ms move in lastZoom for crossedZoomThreshold, and clears
     * cameraFrozen, set by showPositions, when the move ends either way.
     */
    public final void animateCameraTracked(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            lastZoom = googleMap.getCameraPosition().zoom;
            if (googleMap != null) {
                googleMap.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        cameraFrozen = false;
                    }

                    @Override
                    public void onFinish() {
                        cameraFrozen = false;
                    }
                });
            }
        }
    }

    /**
     * Animates with the map's default duration and no callback, so no flags change.
     */
    public final void animateCameraNow(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Runs when the camera stops: disables auto-centering and, if canAutoUpdateMap allows,
     * publishes the camera target, or the pin location with a locked camera, on positionSubject.
     * Positions outside GeocodingManager's service area are not published; animationStart records
     * the publish time and is stamped on the position as its geocode start time.
     */
    public final void onCameraIdle() {
        MapGeoPosition cameraPosition = new MapGeoPosition();

        if (googleMap != null) {
            cameraPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
            cameraPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        isAutoCenterEnabled = false;

        if (isCameraLocked) {

            MapGeoPosition pinPosition;

            if (googleMap != null) {
                pinPosition = adjustForPin(cameraPosition, googleMap.getCameraPosition().zoom, true);
            } else {
                pinPosition = null;
            }

            // With a pin lock the pin's location is sent, and the service-area test uses it too.
            if (canAutoUpdateMap() && pinPosition != null) {

                LatLng latLng = new LatLng(pinPosition.getLatitude(), pinPosition.getLongitude());

                if (GeocodingManager.getInstance().isInsideServiceArea(latLng)) {
                    animationStart = System.currentTimeMillis();

                    if (pinPosition != null) {
                        pinPosition.setGeocodeStartTime(animationStart);
                        positionSubject.onNext(pinPosition);
                    }
                }
            }
        } else if (canAutoUpdateMap()) {

            LatLng latLng = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());

            if (GeocodingManager.getInstance().isInsideServiceArea(latLng)) {
                animationStart = System.currentTimeMillis();
                cameraPosition.setGeocodeStartTime(animationStart);
                positionSubject.onNext(cameraPosition);
            }
        }
    }

    /**
     * Matches the clicked marker by id and notifies only the first match whose descriptor has a
     * type. Returning true tells the map the click is handled, so its default click behaviour does
     * not run.
     */
    public final boolean onMarkerClick(Marker marker) {
        for (Marker marker1 : markerInfo.keySet()) {
            if (!marker1.getId().equals(marker.getId())) {
                continue;
            }
            MapMarkerDescriptor descriptor = markerInfo.get(marker1);
            if (descriptor != null && descriptor.getType() != null) {
                notifyItemSelected(descriptor);
                break;
            }
        }
        return true;
    }

    /**
     * On the ripple screen, restarts the ripple when the integer zoom drops from above 14 to 14 or
     * below, for example from 15 to 14.
     */
    public final void onCameraMove() {
        if (googleMap != null && screenType == MapDisplayMode.RIPPLE_ANIMATION) {
            int zoom = (int) googleMap.getCameraPosition().zoom;
            if (zoom <= 14.0F && previousCameraZoom > 14.0F) {
                updateMapView();
            }
            previousCameraZoom = zoom;
        }
    }

    /**
     * Steps the camera to the default zoom at the pin-adjusted position with a timer loop,
     * replacing any running one. The tick period is 30 ms when already at the default zoom, else
     * 100 ms, and the step is a tenth of that period in zoom levels, 3 or 10. Since
     * stepZoomAnimation snaps within one step, going from 12 to 16 lands on 16 at the first tick
     * and a later tick at the target stops the loop.
     */
    @Override
    public void recenterOnPosition(MapGeoPosition position) {
        if (googleMap != null) {

            googleMap.stopAnimation();

            canMoveCamera = false;

            final float endZoom = MapSettings.getInstance().getDefaultZoom();

            final int duration = endZoom == googleMap.getCameraPosition().zoom ? 30 : 100;

            final float zoomIncrement = duration / 10.0F;

            if (zoomAnimation != null && !zoomAnimation.isDisposed()) {
                zoomAnimation.dispose();
            }

            zoomAnimation = Flowable.interval(0L, duration, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> stepZoomAnimation(position, endZoom, zoomIncrement, duration, tick));
        }
    }

    @Override
    public void refreshMapDescriptors(List<MapMarkerDescriptor> descriptors, boolean reinitAll) {

        // A null list or reinitAll removes every marker first; a null list then returns.
        if (descriptors == null || reinitAll) {
            removeAllMarkers();
        }

        if (googleMap == null || descriptors == null) {
            return;
        }

        // Stale markers are removed before the history flag is updated, so removeStaleMarkers
        // compares against the value from the previous pass.
        removeStaleMarkers(descriptors);
        ordersHistoryMarkersVisible = screenType == MapDisplayMode.ORDERS_HISTORY_DETAIL;

        updateRoutesForOrder();

        // Sorts the caller's list in place with the crew key-point comparator, which fixes the
        // order in which new markers get their refresh delays.
        Collections.sort(descriptors, MarkerFactory.crewKeyPointComparator());

        // Refresh delays of new markers follow the time gaps between their first key points
        Calendar oldCal = null;

        for (MapMarkerDescriptor descr : descriptors) {
            if (descr != null && descr.isClickable()) {
                Marker m = findMarkerFor(descr);

                // Existing positive-type markers have their alpha recomputed on each pass.
                if (m != null && descr.getType() > 0) {
                    m.setAlpha(getMarkerAlpha(descr));
                }

                if (m == null) {

                    m = googleMap.addMarker(createMarkerOptions(descr));

                    if (m != null) {

                        if (descr.getType() > 0) {
                            m.setAlpha(getMarkerAlpha(descr));
                        }

                        // Type -108 draws above other negative types, at 6 against 5; both sit
                        // above the ripple circles at 4 and the route polylines at 2 and 3.
                        if (descr.getType() == -108) {
                            m.setZIndex(6.0F);
                        } else if (descr.getType() < 0) {
                            m.setZIndex(5.0F);
                        }

                        markerInfo.put(m, descr);

                        // The anchor is the icon point placed on the position, as fractions of
                        // width and height: 0.5,1.0 is bottom center and 0.5,0.5 the center, while
                        // driver icons use a point 0.1 or 0.2 down from the top.
                        if (isDriverMarker(descr)) {
                            if (descr.isSpecialPinned()) {
                                m.setAnchor(0.502F, 0.1F);
                            } else {
                                m.setAnchor(0.502F, 0.2F);
                            }
                        } else if (isSpecialMarker(descr)) {
                            m.setAnchor(0.5F, 1.0F);
                        } else if (isCurrentLocationMarker(descr)) {
                            m.setAnchor(0.5F, 0.75F);
                        } else if (isCancelledError(descr)) {
                            m.setAnchor(0.5F, 0.5F);
                        } else if (!isTitledAddressMarker(descr)) {
                            m.setAnchor(0.5F, 0.5F);
                        } else {
                            m.setAnchor(0.5F, 0.75F);
                        }

                        // The first new marker refreshes at once; each later one waits the gap
                        // between its first key point's time and the previous new marker's, never
                        // less than 0, so first key points 3000 ms apart give delays 0 and 3000
                        // ms. If the first new marker has no key point, the next one is handled as
                        // the first.
                        if (oldCal == null) {
                            scheduleMarkerRefresh(m, 0L);
                            KeyPoint newPoint = descr.getKeyPointQueue().peek();
                            if (newPoint != null) {
                                oldCal = newPoint.getTimeInCalendarFormat();
                            }
                        } else {
                            KeyPoint newPoint = descr.getKeyPointQueue().peek();
                            if (newPoint != null) {
                                Calendar newCal = newPoint.getTimeInCalendarFormat();
                                scheduleMarkerRefresh(m, Math.max(newCal.getTimeInMillis() - oldCal.getTimeInMillis(), 0L));
                                oldCal = newCal;
                            }
                        }
                    }
                } else {
                    // Existing markers get a fresh icon: scaled for positive types, plain or
                    // history style for the others.
                    if (markerInfo.get(m) != null) {
                        MapIconView mapIconView;
                        if (descr.getType() > 0) {
                            mapIconView = createScaledMarkerView(descr, getMarkerIconSize(descr));
                        } else {
                            mapIconView = createMarkerView(descr, isOrdersHistoryMarker(descr));
                        }
                        if (mapIconView != null) {
                            m.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(mapIconView)));
                        }
                    }

                    // Type 0 markers are moved straight to the position; other types take the new
                    // key points and animate through refreshMarker.
                    if (descr.getType() != 0) {
                        copyMarkerData(m, descr);
                        refreshMarker(m);
                    } else {
                        setMarkerPosition(m, descr.getPosition());
                    }
                }
            } else if (descr != null && !descr.isClickable()) {

                // Non-clickable descriptors are routes: a MapRouteDescriptor is drawn by its type
                // and a MapPolylineDescriptor as extra routes.
                if (descr instanceof MapRouteDescriptor) {
                    drawRouteByType((MapRouteDescriptor) descr);
                } else if (descr instanceof MapPolylineDescriptor) {
                    drawExtraRoutes((MapPolylineDescriptor) descr);
                }
            }
        }
    }

    /**
     * The index is count minus tick, so ticks 1 to count read the array from its end back to index
     * 0; null slots are skipped by addRoutePolyline.
     */
    public final void drawPolylineChunk(int maxCount, PolylineOptions[] polylines, Long tick) {
        addRoutePolyline(polylines[maxCount - tick.intValue()]);
    }

    @Override
    public void fitCameraToPositionList(MapGeoPosition currentAddressPosition, List<MapGeoPosition> cameraPoints) {

        if (RoutesState.getInstance().isEnabled() && !RoutesState.getInstance().isLoading()) {
            return;
        }

        // Nothing happens for an empty list or in combined mode.
        if (cameraPoints == null || cameraPoints.isEmpty() || isCombinedMode()) {
            return;
        }

        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();

        double distanceNS = Double.MAX_VALUE;
        double distanceEW = Double.MAX_VALUE;
        int chunk = 350;

        // For CUSTOM, OSM and DOUBLE_GIS with the map disabled, bounds narrower than 350 m on
        // their shorter axis are widened by two points added to the caller's list. Example: a 100
        // m north-south span smaller than the east-west span adds points 125 m north and 125 m
        // south, giving 350 m.
        if (!MapSettings.getInstance().isMapEnabled() && (mapType == MapSettings.MapType.CUSTOM || mapType == MapSettings.MapType.OSM || mapType == MapSettings.MapType.DOUBLE_GIS)) {

            MapGeoPosition[] latLngs = cameraPoints.toArray(new MapGeoPosition[cameraPoints.size()]);

            LatLng northPoint = GeoUtils.findExtremePosition(latLngs, GeoUtils.CompassDirection.NORTH);
            LatLng southPoint = GeoUtils.findExtremePosition(latLngs, GeoUtils.CompassDirection.SOUTH);
            LatLng eastPoint = GeoUtils.findExtremePosition(latLngs, GeoUtils.CompassDirection.EAST);
            LatLng westPoint = GeoUtils.findExtremePosition(latLngs, GeoUtils.CompassDirection.WEST);

            if (northPoint != null && southPoint != null) {
                distanceNS = SphericalUtil.computeDistanceBetween(northPoint, southPoint);
            }
            if (eastPoint != null && westPoint != null) {
                distanceEW = SphericalUtil.computeDistanceBetween(eastPoint, westPoint);
            }

            // Widen too narrow bounds along their shorter axis
            if (distanceNS < distanceEW) {
                if (northPoint != null && southPoint != null) {

                    double distanceZ = SphericalUtil.computeDistanceBetween(northPoint, southPoint);

                    if (distanceZ < chunk) {

                        double distance = (chunk - distanceZ) / 2;

                        LatLng pinNorth = SphericalUtil.computeOffset(northPoint, distance, 0.0);
                        LatLng pinSouth = SphericalUtil.computeOffset(southPoint, distance, 180.0);

                        cameraPoints.add(new MapGeoPosition(pinNorth.latitude, pinNorth.longitude));
                        cameraPoints.add(new MapGeoPosition(pinSouth.latitude, pinSouth.longitude));
                    }
                }
            } else if (eastPoint != null && westPoint != null) {
                double distanceZ = SphericalUtil.computeDistanceBetween(eastPoint, westPoint);

                if (distanceZ < chunk) {

                    double distance = (chunk - distanceZ) / 2;

                    LatLng pinEast = SphericalUtil.computeOffset(eastPoint, distance, 90.0);
                    LatLng pinWest = SphericalUtil.computeOffset(westPoint, distance, 270.0);

                    cameraPoints.add(new MapGeoPosition(pinEast.latitude, pinEast.longitude));
                    cameraPoints.add(new MapGeoPosition(pinWest.latitude, pinWest.longitude));
                }
            }
        }

        // The bounds also include currentAddressPosition, and at least two camera points are
        // needed.
        if (cameraPoints.size() > 1) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(currentAddressPosition.getLatLng());

            for (MapGeoPosition latLng : cameraPoints) {
                builder.include(latLng.getLatLng());
            }

            final LatLngBounds bounds = builder.build();

            int width = ScreenUtils.getScreenWidth();
            int height = ScreenUtils.getScreenHeight();

            if (width != 0 && height != 0) {

                // Padding is 35% of the smaller screen side, for example 378 px on a 1080 by 2340
                // screen.
                int padding = (int) (Math.min(width, height) * 0.35);

                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                // Posted to the calling thread's looper, so the camera moves after the current
                // message has finished.
                new Handler().post(() -> animateCameraNow(cu));
            }
        }
    }

    /**
     * Final step of the order-track chain: records the descriptor in routeMarker as the drawn
     * track.
     */
    public final void setActiveTrack(MapRouteDescriptor descriptor, Long tick) {
        routeMarker = descriptor;
    }

    @Override
    public void showPositions(MapGeoPosition position, MapGeoPosition[] cameraPoints) {

        if (RoutesState.getInstance().isEnabled() && !RoutesState.getInstance().isLoading()) {
            return;
        }

        // cameraFrozen blocks overlapping calls; it is set here and cleared by
        // animateCameraTracked's callbacks, or right away when no update is built or there is no
        // map.
        if (cameraPoints == null || cameraPoints.length == 0 || cameraFrozen || isCombinedMode()) {
            return;
        }

        cameraFrozen = true;

        // Works on a copy, so the widening points never reach the caller's array.
        List<MapGeoPosition> cameraPoints2 = new ArrayList<>(Arrays.asList(cameraPoints));

        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();

        double distanceNS = Double.MAX_VALUE;
        double distanceEW = Double.MAX_VALUE;
        int chunk = 350;

        if (!MapSettings.getInstance().isMapEnabled() && (mapType == MapSettings.MapType.CUSTOM || mapType == MapSettings.MapType.OSM || mapType == MapSettings.MapType.DOUBLE_GIS)) {

            LatLng northPoint = GeoUtils.findExtremePosition(cameraPoints, GeoUtils.CompassDirection.NORTH);
            LatLng southPoint = GeoUtils.findExtremePosition(cameraPoints, GeoUtils.CompassDirection.SOUTH);
            LatLng eastPoint = GeoUtils.findExtremePosition(cameraPoints, GeoUtils.CompassDirection.EAST);
            LatLng westPoint = GeoUtils.findExtremePosition(cameraPoints, GeoUtils.CompassDirection.WEST);

            if (northPoint != null && southPoint != null) {
                distanceNS = SphericalUtil.computeDistanceBetween(northPoint, southPoint);
            }
            if (eastPoint != null && westPoint != null) {
                distanceEW = SphericalUtil.computeDistanceBetween(eastPoint, westPoint);
            }

            if (distanceNS < distanceEW) {
                if (northPoint != null && southPoint != null) {

                    double distanceZ = SphericalUtil.computeDistanceBetween(northPoint, southPoint);

                    if (distanceZ < chunk) {

                        double distance = (chunk - distanceZ) / 2;

                        LatLng pinNorth = SphericalUtil.computeOffset(northPoint, distance, 0.0);
                        LatLng pinSouth = SphericalUtil.computeOffset(southPoint, distance, 180.0);

                        cameraPoints2.add(new MapGeoPosition(pinNorth.latitude, pinNorth.longitude));
                        cameraPoints2.add(new MapGeoPosition(pinSouth.latitude, pinSouth.longitude));
                    }
                }
            } else if (eastPoint != null && westPoint != null) {
                double distanceZ = SphericalUtil.computeDistanceBetween(eastPoint, westPoint);

                if (distanceZ < chunk) {

                    double distance = (chunk - distanceZ) / 2;

                    LatLng pinEast = SphericalUtil.computeOffset(eastPoint, distance, 90.0);
                    LatLng pinWest = SphericalUtil.computeOffset(westPoint, distance, 270.0);

                    cameraPoints2.add(new MapGeoPosition(pinEast.latitude, pinEast.longitude));
                    cameraPoints2.add(new MapGeoPosition(pinWest.latitude, pinWest.longitude));
                }
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (position != null) {
            builder.include(position.getLatLng());
        }

        for (MapGeoPosition latLng : cameraPoints2) {
            if (latLng != null) {
                builder.include(latLng.getLatLng());
            }
        }

        final LatLngBounds bounds = builder.build();

        if (googleMap != null) {

            updateMapPadding();

            int width = ScreenUtils.getScreenWidth();
            int height = ScreenUtils.getScreenHeight();

            CameraUpdate cu;

            // Padding inside the bounds update is 0 on the crew and ripple screens,
            // standardMapPadding on history screens, and longMapPadding elsewhere when the screen
            // size is known.
            if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS || screenType == MapDisplayMode.RIPPLE_ANIMATION) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0);
            } else if (screenType == MapDisplayMode.ORDERS_HISTORY || screenType == MapDisplayMode.ORDERS_HISTORY_DETAIL) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, standardMapPadding);
            } else if (width != 0 && height != 0) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, longMapPadding);
            } else {
                cu = null;
            }

            if (cu != null) {
                final CameraUpdate cu2 = cu;
                if (googleMap != null) {
                    new Handler().post(() -> animateCameraTracked(cu2));
                }
            } else {
                cameraFrozen = false;
                // A zero screen size skips the move but still unfreezes the camera and sets
                // isDestinationVisible.
                isDestinationVisible = true;
            }
        } else {
            cameraFrozen = false;
        }
    }

    /**
     * End of the order-track chain: re-arms canStartOrderTrack, draws the route as one polyline,
     * and removes the chunk polylines while keeping their references, which stops drawOrderTrack
     * from restarting.
     */
    public final void finishOrderTrack(MapRouteDescriptor descriptor, Long tick) {
        canStartOrderTrack = true;
        drawDepartureRoute(descriptor);
        clearRoutePolylines(false);
    }

    @Override
    public void moveCameraTo(MapGeoPosition position, boolean smooth) {

        if (googleMap == null || position == null || !position.withCoordinates()) {
            return;
        }

        if (mode == MapMode.CREATE_ORDER) {
            smooth = smooth && isMapReady;
        }

        // Map padding is cleared first except on ORDERS_HISTORY_DETAIL, so the target lands at the
        // true view center.
        if (screenType != MapDisplayMode.ORDERS_HISTORY_DETAIL) {
            googleMap.setPadding(0, 0, 0, 0);
        }

        canMoveCamera = false;

        LatLng latLng;

        if (isCameraLocked && screenType != MapDisplayMode.RIPPLE_ANIMATION && screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            MapGeoPosition cameraPosition = adjustForPin(position, googleMap.getCameraPosition().zoom, false);
            latLng = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());
        } else {
            latLng = new LatLng(position.getLatitude(), position.getLongitude());
        }

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);

        if (smooth && googleMap != null) {

            // An 83 ms animation; canMoveCamera returns whether it finishes or is cancelled.
            googleMap.animateCamera(cameraUpdate, 83, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    canMoveCamera = true;
                }

                @Override
                public void onCancel() {
                    canMoveCamera = true;
                }
            });
        } else {
            if (googleMap != null) {
                googleMap.moveCamera(cameraUpdate);
                canMoveCamera = true;
            }
        }
    }

    /**
     * Height left between the status bar and twice the pin margin, for example 2340 - 80 - 2 x 600
     * = 1060.
     */
    public final int computeAvailableHeight() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int top = getPinViewTopMarginPx();
        return screenHeight - ScreenUtils.getStatusBarHeight(getContext()) - top * 2;
    }

    public final void drawTrackChunk(int maxCount, PolylineOptions[] polylines, Long tick) {
        addTrackPolyline(polylines[maxCount - tick.intValue()]);
    }

    /**
     * Removes route chunks from the map; the list is emptied only when clearList is true.
     */
    public final void clearRoutePolylines(boolean clearList) {
        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        if (clearList) {
            routePolylines.clear();
        }
    }

    public void setCameraListeners() {
        if (googleMap == null) {
            return;
        }
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        googleMap.setOnCameraMoveListener(() -> onCameraMove());
    }

    /**
     * Chain step after the balanced track is fully drawn: clears the chunks and calls
     * drawBalancedTrack again, so the animation repeats until cancelBalancedTrack disposes the
     * newest crewMarkersTask.
     */
    public final void setBalancedTrackAndDraw(MapRouteDescriptor descriptor, Long tick) {
        routeMarker = descriptor;
        clearTrackPolylines();
        MapGeoPosition[] latLngs = resolveRoutePositions(descriptor);
        // When the descriptor resolves to no positions, setBalancedTrack is applied before
        // drawing.
        if (latLngs == null || latLngs.length == 0) {
            setBalancedTrack(descriptor);
        }
        drawBalancedTrack(descriptor);
    }

    /**
     * Starts the ripple circles around the departure address of the current order.
     */
    @Override
    public void updateMapView() {
        if (googleMap != null) {

            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

            JaldaToOrder2 order2 = JaldaToRepository.getInstance().getCurrentOrder();

            // The created order takes precedence; the JaldaTo order is used only when there is no
            // created order.
            if (order != null) {

                AddressAfterCreating departureAddress = order.getDepartureAddress();

                // An address without coordinates is replaced by a new AddressAfterCreating built
                // from it and set to the city center, so setAddressToCityCenter never receives the
                // order's own object.
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    setAddressToCityCenter(departureAddress);
                }

                if (departureAddress != null && departureAddress.withCoordinates()) {

                    // pendingPosition records the ripple center.
                    pendingPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                    LatLng target = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());

                    float initRadius = getScreenWidthInMeters();

                    Circle circle = googleMap.addCircle(createCircleOptions(target));

                    circles.add(circle);

                    // Growth runs 7 s and the fade 5.5 s; the fade's end removes the circle before
                    // the growth finishes.
                    startCircleGrowth(circle, initRadius, 0.0);

                    startCircleFade(circle);
                }
            } else if (order2 != null) {

                AddressAfterCreating firstAddress = order2.getFirstAddress();

                if (firstAddress != null && !firstAddress.withCoordinates()) {
                    firstAddress = new AddressAfterCreating(firstAddress);
                    setAddressToCityCenter(firstAddress);
                }

                if (firstAddress != null && firstAddress.withCoordinates()) {

                    pendingPosition = new MapGeoPosition(firstAddress.getLatitude(), firstAddress.getLongitude());

                    LatLng target = new LatLng(firstAddress.getLatitude(), firstAddress.getLongitude());

                    float initRadius = getScreenWidthInMeters();

                    Circle circle = googleMap.addCircle(createCircleOptions(target));

                    circles.add(circle);

                    startCircleGrowth(circle, initRadius, 0.0);

                    startCircleFade(circle);
                }
            }
        }
    }

    /**
     * With clamped zoom the map's zoom preferences are limited to the settings range; in every
     * case the camera then jumps to the default zoom.
     */
    public void applyZoomSettings() {
        if (MapSettings.getInstance().isZoomClamped()) {
            int minZoom = MapSettings.getInstance().getMinZoom();
            int maxZoom = MapSettings.getInstance().getMaxZoom();
            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getDefaultZoom());
        if (googleMap != null) {
            googleMap.moveCamera(zoom);
        }
    }

    /** The camera starts at the map's initial position, at the default zoom. */
    public final void initMapLayer() {
        if (currentPosition != null && googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentPosition.getLatitude(),
                    currentPosition.getLongitude()), MapSettings.getInstance().getDefaultZoom()));
        }
    }

    /**
     * Circles start at radius 0 with the halo fill and a fully transparent stroke (colour 0), at
     * z-index 4, between the routes and the markers.
     */
    public final CircleOptions createCircleOptions(LatLng target2) {

        CircleOptions circleOptions = new CircleOptions();

        circleOptions.center(target2);

        circleOptions.radius(0.0);

        circleOptions.fillColor(haloColor);

        circleOptions.strokeColor(0);

        circleOptions.zIndex(4.0F);

        return circleOptions;
    }

    /**
     * Runs 100 ms after scheduleTouchReset: marks the camera fixed, turns scrolling back on and
     * keeps the map's own zoom gestures off, since zoom goes through the custom detectors.
     */
    public final void enableGestures() {
        cameraFixed = true;
        cameraMoving = false;

        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Routes touches: cameraMoveCount counts fingers, 1 on down and 0 on up; with two or more the
     * pinch detector takes the event and mapLayer's gesture is cancelled, with fewer mapLayer
     * handles it. The gesture detector only sees events while cameraFixed is set and no position
     * is pending, and the map itself receives the event through super unless the pinch detector
     * took it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        lastMotionEvent = event;

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                scheduleTouchReset();
                cameraMoveCount = 1;
                cameraFixed = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cameraMoveCount = 0;
                updateScreenState();
                cameraFixed = true;
                cameraMoving = true;
                startZoom = -1.0F;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                disableTouchMode();
                // disableTouchMode has just cleared cameraFixed, so the second finger is always
                // counted.
                if (!cameraFixed) {
                    cameraMoveCount++;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                startZoom = -1.0F;
                scheduleTouchReset();
                break;
        }

        if (cameraFixed && !isPositionPending) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }

        // Multi-touch gestures are handled by the pinch detector
        if (cameraMoveCount > 1 && pinchDetector != null) {
            if (mapLayer != null) {
                mapLayer.cancel();
            }
            return pinchDetector.onTouchEvent(event);
        }

        if (cameraMoveCount < 2) {
            if (mapLayer != null) {
                mapLayer.handleTouchEvent(event);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * A smooth call targets the default zoom, otherwise the current one. Above 13 and while not
     * frozen, the camera is frozen and zoomToPosition starts after 750 ms; otherwise the map just
     * centers with animation and unfreezes.
     */
    @Override
    public void animateCameraTo(MapGeoPosition position, boolean smooth) {

        if (googleMap != null) {

            float endZoom;

            if (smooth) {
                endZoom = MapSettings.getInstance().getDefaultZoom();
            } else {
                endZoom = googleMap.getCameraPosition().zoom;
            }

            if (endZoom > 13.0F && !cameraFrozen) {

                cameraFrozen = true;
                new Handler().postDelayed(() -> zoomToDelayed(position, endZoom), 750L);

            } else {

                centerOnPosition(position, true);
                cameraFrozen = false;
            }
        }
    }

    /**
     * New markers start at the descriptor's current key point when it has one, so a recreated
     * marker resumes where its animation stopped.
     */
    public final MarkerOptions createMarkerOptions(MapMarkerDescriptor descriptor) {
        LatLng position = descriptor.getPosition();
        LatLng startPosition = descriptor.getCurrentKeyPoint() != null && descriptor.getCurrentKeyPoint().getLatLng() != null
                ? descriptor.getCurrentKeyPoint().getLatLng() : position;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(startPosition);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(descriptor.getType() > 0
                ? createScaledMarkerView(descriptor, getMarkerIconSize(descriptor))
                : createMarkerView(descriptor, isOrdersHistoryMarker(descriptor)))));
        return markerOptions;
    }

    /**
     * Each frame writes the interpolated position into the start key point and makes that the
     * descriptor's current key point, so a cancelled leg resumes from where the marker stopped.
     * The position is also passed to setCurrentAddress.
     */
    public final void onMarkerAnimationUpdate(KeyPoint startPoint, MapMarkerDescriptor descriptor, Marker marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedValue = (LatLng) animation.getAnimatedValue();
            if (animatedValue != null) {
                if (startPoint != null) {
                    startPoint.setLatLng(animatedValue);
                }
                if (descriptor != null) {
                    descriptor.setCurrentKeyPoint(startPoint);
                }
                setCurrentAddress(animatedValue.latitude, animatedValue.longitude);
                setMarkerPosition(marker, animatedValue);
            }
        }
    }

    /**
     * Removes every overlay from the map and drops the reference; later calls do nothing until
     * onMapLoaded runs again.
     */
    public final void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * Setup order: style and map type, the onMapReady hook, zoom limits, gesture flags, initial
     * camera, listeners, watermark hiding, the pinch detector, then super.onStart2, the mapLayer
     * listener and finally the external listener. The built-in rotate, tilt and zoom gestures are
     * off, as zoom goes through the custom detectors.
     */
    public final void onMapLoaded(GoogleMap googleMap2) {
        googleMap = googleMap2;
        // A failed night-style parse is only logged and the default style stays.
        if (SystemUtils.isNightMode()
                && !googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style_night))) {
            ErrorLogger.getInstance().logError(TileOverlayMapView.class, "Style parsing failed");
        }

        if (MapSettings.MapType.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapType())) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapReady(googleMap2);

        applyZoomSettings();

        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // initMapLayer is skipped while the compare link is ready.
        if (!PromoCodeController.getInstance().isCompareLinkReady()) {
            initMapLayer();
        }

        setCameraListeners();

        centerOnPosition(currentPosition, false);

        hideMapWatermarks();

        initPinchDetector();

        super.onStart2();

        initMapMoveListener();

        if (listener != null) {
            listener.onMapReady();
        }
    }

    /**
     * Clears cameraFixed, cancels a pending enableGestures posted by scheduleTouchReset, and turns
     * scrolling off while a multi-touch or double-tap zoom runs.
     */
    public final void disableTouchMode() {

        cameraFixed = false;
        cameraMoving = true;

        if (uiHandler != null && pendingTask != null) {
            uiHandler.removeCallbacks(pendingTask);
            uiHandler = null;
            pendingTask = null;
        }

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Target of the timer set up in scheduleMarkerRefresh.
     */
    public final void refreshMarkerLater(Marker marker) {
        refreshMarker(marker);
    }

    /**
     * Falls back to the default zoom without a map, unlike getCurrentZoom, which returns -1.
     */
    @Override
    public float getCurrentMapZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }
        return MapSettings.getInstance().getDefaultZoom();
    }

    /**
     * The camera target, converted to the pin location when the camera is locked; null without a
     * map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition currentPosition = new MapGeoPosition();

        if (googleMap != null) {

            currentPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
            currentPosition.setLongitude(googleMap.getCameraPosition().target.longitude);

            if (isCameraLocked) {
                return adjustForPin(currentPosition, googleMap.getCameraPosition().zoom, true);
            }

            return currentPosition;
        } else {
            return null;
        }
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        } else {
            return -1.0F;
        }
    }

    /**
     * Map point under the middle of the current touch gesture, or null without a map or a gesture
     * point.
     */
    @Override
    public LatLng getMapCurrentPoint() {

        Point point = getTouchEventMiddlePoint();

        if (googleMap != null && point != null) {
            return googleMap.getProjection().fromScreenLocation(point);
        }

        return null;
    }

    /**
     * Without a map it returns the stored currentPosition instead of null.
     */
    @Override
    public MapGeoPosition getPinPosition() {
        if (googleMap == null) {
            return currentPosition;
        }

        MapGeoPosition position = new MapGeoPosition(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);

        return adjustForPin(position, googleMap.getCameraPosition().zoom, true);
    }

    /**
     * Projects the four view corners and builds the quad in the order top-left, top-right,
     * bottom-right, bottom-left.
     */
    @Override
    public GeoQuad getPolygonRectangle() {

        if (googleMap != null) {

            Point leftTop = new Point(0, 0);
            Point rightTop = new Point(getWidth(), 0);
            Point leftBottom = new Point(0, getHeight());
            Point rightBottom = new Point(getWidth(), getHeight());

            LatLng a = googleMap.getProjection().fromScreenLocation(leftTop);
            LatLng b = googleMap.getProjection().fromScreenLocation(rightTop);
            LatLng c = googleMap.getProjection().fromScreenLocation(leftBottom);
            LatLng d = googleMap.getProjection().fromScreenLocation(rightBottom);

            if (b != null & a != null && c != null && d != null) {
                return new GeoQuad(new MapGeoPosition(a.latitude, a.longitude),
                        new MapGeoPosition(b.latitude, b.longitude),
                        new MapGeoPosition(d.latitude, d.longitude),
                        new MapGeoPosition(c.latitude, c.longitude));
            }
        }
        return null;
    }

    /**
     * Inflates the Google map layout into this view; onMapLoaded runs later from the fragment's
     * getMapAsync callback.
     */
    @Override
    public void onStart2() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);

        // The map fragment is only attached when the context is a AppCompatActivity.
        if (getContext() != null && getContext() instanceof AppCompatActivity) {

            SupportMapFragment googleMapFragment = SupportMapFragment.newInstance();

            ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(R.id.google_map_container, googleMapFragment).commit();

            googleMapFragment.getMapAsync(map -> onMapLoaded(map));
        }
    }

    /**
     * Stops any camera animation and clears cameraFrozen, so the next showPositions or
     * animateCameraTo can move the camera.
     */
    @Override
    public void redrawMarkers() {
        if (googleMap != null) {
            googleMap.stopAnimation();
        }

        cameraFrozen = false;
    }

    /**
     * Disposes the chunked order-track animation and re-arms canStartOrderTrack so drawOrderTrack
     * can start again.
     */
    public final void cancelOrderTrack() {

        if (orderTrackAnimation != null) {
            orderTrackAnimation.dispose();
            orderTrackAnimation = null;
        }

        canStartOrderTrack = true;
    }

    /**
     * One tick of recenterOnPosition: moves the zoom one step toward the target, snapping when
     * within a step, and animates to the pin-adjusted position over the tick period. At the target
     * the loop is disposed, though this tick still issues its animation.
     */
    public final void stepZoomAnimation(MapGeoPosition position, float zoom, final float zoomStep, int duration, Long tick) {

        MapGeoPosition pinPositionForCamera = adjustForPin(position, googleMap.getCameraPosition().zoom, false);

        LatLng latLng = new LatLng(pinPositionForCamera.getLatitude(), pinPositionForCamera.getLongitude());

        float currentZoom = googleMap.getCameraPosition().zoom;

        if (currentZoom > zoom) {
            currentZoom -= zoomStep;
        } else if (currentZoom < zoom) {
            currentZoom += zoomStep;
        } else {
            zoomAnimation.dispose();
            canMoveCamera = true;
        }

        if (Math.abs(zoom - currentZoom) <= zoomStep) {
            currentZoom = zoom;
        }

        CameraUpdate zoomInc = CameraUpdateFactory.newLatLngZoom(latLng, currentZoom);

        googleMap.animateCamera(zoomInc, duration, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                canMoveCamera = true;
            }

            @Override
            public void onCancel() {
                canMoveCamera = true;
            }
        });
    }

    /**
     * Passing true also removes all markers; either value clears every route, track and running
     * track animation.
     */
    @Override
    public void setMarkersVisible(boolean visible) {

        if (visible) {
            removeAllMarkers();
        }

        clearTrackPolylines();
        cancelBalancedTrack();
        cancelOrderTrack();
        clearRoutes();
        clearOrderTrack();
        clearStopsRoute();
        clearReleaseRoute();
        clearSourceRoute();
        clearAnimTrack();
        clearCombinedRoute();
        clearDestRoute();
        clearExtraRoutes();
    }

    @Override
    public void clearMarkers() {
    }

    /**
     * Disposes the balanced-track chain and sets isCrewVisible, which drawStreetRoute needs before
     * it starts another balanced track.
     */
    public final void cancelBalancedTrack() {

        if (crewMarkersTask != null) {
            crewMarkersTask.dispose();
            crewMarkersTask = null;
        }

        isCrewVisible = true;
    }

    /**
     * Draws the order track chunk by chunk, then replaces it with a single departure route.
     */
    public final void drawOrderTrack(MapRouteDescriptor descriptor) {

        // Instead of drawing, the departure route is cleared when there are no coordinates or for
        // bus-group, partner-group or active crew delivery orders.
        if (descriptor == null || descriptor.getCoordinates() == null || descriptor.getCoordinates() != null && descriptor.getCoordinates().length == 0
                || DraraRexManager.getInstance().isBusesGroup() || OrderFacade.getInstance().isActiveCrewDelivery() || DraraRexManager.getInstance().isPartnerGroup()) {
            cancelOrderTrack();
            clearRoutes();
            clearOrderTrack();
            departureMarker = null;
            return;
        }

        // Starts only while no chunks or track are recorded and the camera follows; routeMarker
        // marks the track as taken.
        if (routePolylines.isEmpty() && routeMarker == null && isCameraFollowing() && googleMap != null) {

            routeMarker = descriptor;

            if (descriptor.getWaypoints() == null) {
                setBalancedOrderTrack(descriptor);
            }

            MapGeoPosition[] coordinates = resolveRoute(descriptor);

            // The coordinates are reversed when isDepartureInRoute holds.
            if (isDepartureInRoute(coordinates)) {
                ArrayUtils.reverse(coordinates);
            }

            // canStartOrderTrack lets the animation start once; cancelOrderTrack and
            // finishOrderTrack re-arm it.
            if (canStartOrderTrack && coordinates != null && coordinates.length > 1) {
                canStartOrderTrack = false;

                final int length = coordinates.length;

                // Chunks hold spacing + 1 points so neighbours share a point and join. Routes over
                // 100 points use spacing length / 100: 250 points give spacing 2 and chunks
                // starting at 0, 2, ..., 248, while up to 100 points each chunk is one segment.
                int spacing = length > 100 ? Math.max(1, length / 100) : 1;

                // The array has length times spacing slots but only slots at multiples of spacing
                // below length are filled; ticks read slots length - 1 down to 0, so with spacing
                // above 1 some ticks find an empty slot and draw nothing.
                int gluingNeeded = length * spacing;

                final PolylineOptions[] polylines = new PolylineOptions[gluingNeeded];

                for (int idx = 0; idx < length; idx += spacing) {
                    // copyOfRange pads past the end with nulls, so the last chunk of a 50-point
                    // route is the last point and a null; the null check below drops it.
                    MapGeoPosition[] subCoordinates = Arrays.copyOfRange(coordinates, idx, idx + spacing + 1);
                    if (subCoordinates.length > 0) {
                        PolylineOptions polylineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                                .color(descriptor.getRouteColor(getContext())).geodesic(true);
                        for (MapGeoPosition latlng : subCoordinates) {
                            if (latlng != null && latlng.withCoordinates()) {
                                polylineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                            }
                        }
                        polylines[idx] = polylineOptions;
                    }
                }

                if (gluingNeeded > 0) {

                    clearOrderTrack();

                    long interval = getTrackTickInterval(coordinates.length, true);

                    TimeUnit unit = TimeUnit.MILLISECONDS;

                    // The chain emits ticks 1 to length, draws one chunk per tick, lets only the
                    // final tick through, waits ORDER_TRACK_REDRAW_DELAY, records the track and
                    // calls finishOrderTrack; errors are logged. orderTrackAnimation keeps it for
                    // cancelOrderTrack.
                    ErrorLogger logger = ErrorLogger.getInstance();

                    // orderTrackAnimation keeps the chain for cancelOrderTrack.
                    orderTrackAnimation = Flowable.interval(interval, unit)
                            .take(length)
                            .map(tick -> tick + 1L)
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> drawPolylineChunk(length, polylines, tick))
                            .filter(tick -> isTickAtLeast(length, tick))
                            .delay(ORDER_TRACK_REDRAW_DELAY, unit)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> setActiveTrack(descriptor, tick))
                            .subscribe((Consumer) tick -> finishOrderTrack(descriptor, (Long) tick),
                                    throwable -> logger.logException(throwable));
                }
            }
        }
    }

    /**
     * Adds 0.02 zoom per tick, recentered so the pin stays over the target, while the zoom is
     * below 1.125 times the start and at least 0.02 under the target. Otherwise the loop ends: it
     * is disposed, bottom padding is reset, gestures return after 100 ms and canMoveCamera is
     * restored.
     */
    public final void zoomInStep(LatLng latLng, int newZoom, Long tick) {

        if (latLng != null && googleMap != null
                && googleMap.getCameraPosition().zoom < zoomLoopStartZoom * 1.125F
                && googleMap.getCameraPosition().zoom + 0.02F < newZoom) {

            MapGeoPosition adjustedForPin = adjustForPin(new MapGeoPosition(latLng.latitude, latLng.longitude), googleMap.getCameraPosition().zoom + 0.02F, false);

            double nextZoom = googleMap.getCameraPosition().zoom + 0.02F;

            CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(adjustedForPin.getLatitude(), adjustedForPin.getLongitude()),
                    (float) Math.min(nextZoom, newZoom));

            googleMap.moveCamera(zoom);
            return;
        }

        if (googleMap != null) {
            zoomInLoop.dispose();
            googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));
            scheduleTouchReset();
            canMoveCamera = true;
        }
    }

    /**
     * Adds a route chunk at z-index 2 and records it for clearing; null options are skipped.
     */
    public final void addRoutePolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2.0F);
            routePolylines.add(polyline);
        }
    }

    /**
     * Draws the whole balanced track once in the anim-track background colour at z-index 3, above
     * the chunk polylines at 2; only while no background polyline exists.
     */
    public final void drawAnimTrack(MapRouteDescriptor descriptor) {

        if (animTrackPolyline == null && descriptor != null && googleMap != null) {

            if (descriptor.getWaypoints() == null) {
                setBalancedTrack(descriptor);
            }

            MapGeoPosition[] coordinates = resolveRoutePositions(descriptor);

            if (coordinates != null && coordinates.length > 0) {

                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(getAnimTrackBackgroundColor()).geodesic(true);

                for (MapGeoPosition latLng : coordinates) {
                    polyLineOptions.add(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
                }

                animTrackPolyline = googleMap.addPolyline(polyLineOptions);
                animTrackPolyline.setZIndex(3.0F);
            }
        }
    }

    /**
     * Runs from animateCameraTo's 750 ms delayed post.
     */
    public final void zoomToDelayed(MapGeoPosition position, float currentZoom2) {
        zoomToPosition(position, currentZoom2);
    }

    /**
     * Tears down the circles, markers, every route and track animation and the map itself before
     * the base stop.
     */
    @Override
    public void onStop2() {
        clearMapObjects();
        setMarkersVisible(true);
        clearTrackPolylines();
        cancelBalancedTrack();
        cancelOrderTrack();
        clearRoutes();
        clearOrderTrack();
        clearStopsRoute();
        clearReleaseRoute();
        clearSourceRoute();
        clearAnimTrack();
        clearMap();
        clearExtraRoutes();
        super.onStop2();
    }

    /**
     * Draws the balanced track chunk by chunk, then redraws it from the beginning.
     */
    public final void drawBalancedTrack(MapRouteDescriptor descriptor) {

        if (descriptor != null) {

            if (descriptor.getWaypoints() == null) {
                setBalancedTrack(descriptor);
            }

            MapGeoPosition[] coordinates = resolveRoutePositions(descriptor);

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {

                // isCrewVisible stays false while the animation runs, which keeps drawStreetRoute
                // from starting another.
                isCrewVisible = false;

                final int length = coordinates.length;

                int spacing = length > 100 ? Math.max(1, length / 100) : 1;

                int gluingNeeded = length * spacing;

                final PolylineOptions[] polylines = new PolylineOptions[gluingNeeded];

                for (int idx = 0; idx < length; idx += spacing) {
                    MapGeoPosition[] subCoordinates = Arrays.copyOfRange(coordinates, idx, idx + spacing + 1);
                    if (subCoordinates.length > 0) {
                        PolylineOptions options = new PolylineOptions().width(descriptor.getStandardWidth())
                                .color(descriptor.getRouteColor(getContext())).geodesic(true);
                        for (MapGeoPosition latlng : subCoordinates) {
                            if (latlng != null && latlng.withCoordinates()) {
                                options.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                            }
                        }
                        polylines[idx] = options;
                    }
                }

                if (gluingNeeded > 0) {

                    long interval = getTrackTickInterval(coordinates.length, false);

                    TimeUnit unit = TimeUnit.MILLISECONDS;

                    // Same tick chain as the order track, with a fixed 1000 ms pause, ending in
                    // setBalancedTrackAndDraw, which draws the track again; crewMarkersTask keeps
                    // it for cancelBalancedTrack.
                    ErrorLogger logger = ErrorLogger.getInstance();

                    // crewMarkersTask keeps the chain for cancelBalancedTrack.
                    crewMarkersTask = Flowable.interval(interval, unit)
                            .take(length)
                            .map(tick -> tick + 1L)
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> drawTrackChunk(length, polylines, tick))
                            .filter(tick -> isTickAtLeast(length, tick))
                            .delay(1000L, unit)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> setBalancedTrackAndDraw(descriptor, tick))
                            .subscribe((Consumer) tick -> {
                            }, throwable -> logger.logException(throwable));
                }
            }
        }
    }

    /**
     * Refreshes the marker on the main thread after the delay; the timer itself runs on the io
     * scheduler.
     */
    public final void scheduleMarkerRefresh(Marker marker, long delay) {
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable disposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshMarkerLater(marker), throwable -> logger.logException(throwable));
        // Kept in scheduledMarkerTasks together with the other refreshes.
        scheduledMarkerTasks.add(disposable);
    }

    @Override
    public void setCenterMarker(MapGeoPosition position) {
    }

    public final void addTrackPolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2.0F);
            trackPolylines.add(polyline);
        }
    }

    public final boolean isSameMarkerPosition(Marker marker, MapMarkerDescriptor candidate, MapMarkerDescriptor descriptor) {
        boolean same = false;

        if (marker != null && candidate != null && descriptor != null) {

            if (candidate.isAnimated() && !descriptor.isAnimated() ||
                    !candidate.isAnimated() && descriptor.isAnimated()) {
                same = false;
            } else {

                // Only markers at their destination are compared by position, rounded to 5
                // decimals (about 1 m). A zero latitude or longitude counts as unset and gives
                // false. A change in the animated flag always counts as a
                // different position.
                if (candidate.isAtDestination()) {
                    // Rounding example: 55.7558261 and 55.7558349 both become 55.75583 and count
                    // as the same position.
                    LatLng latLng2 = new LatLng(NumberUtils2.round(marker.getPosition().latitude, 5),
                            NumberUtils2.round(marker.getPosition().longitude, 5));

                    if (candidate.getPosition() != null && candidate.getPosition().latitude != 0.0 && candidate.getPosition().longitude != 0.0) {

                        LatLng latLng1 = new LatLng(NumberUtils2.round(candidate.getPosition().latitude, 5),
                                NumberUtils2.round(candidate.getPosition().longitude, 5));

                        same = latLng1.equals(latLng2);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
            }
        }

        return same;
    }

    /**
     * Draws into the destination slot, destPolyline and clientMarker, in the accent colour, only
     * for an order that is part of a combination and while that slot is empty; drawDestRoute
     * shares the slot.
     */
    public final void drawCombinedRoute(MapRouteDescriptor descriptor) {

        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        if (order != null && order.isPartOfCombined() && destPolyline == null && clientMarker == null) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getAccentColor(getContext())).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                destPolyline = googleMap.addPolyline(polyLineOptions);
                destPolyline.setZIndex(2.0F);
                clientMarker = descriptor;
            }
        }
    }

    public final void setMarkerPosition(Marker currentMarker, LatLng latLng) {
        if (currentMarker != null && latLng != null) {
            currentMarker.setPosition(latLng);
        }
    }

    /**
     * Draws into the combined slot in the default colour, under the same order conditions as
     * drawCombinedRoute.
     */
    public final void drawCombinedTrack(MapRouteDescriptor descriptor) {

        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        if (order != null && order.isPartOfCombined() && combinedPolyline == null && suggestedCrewMarker == null) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getDefaultColor(getContext())).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                combinedPolyline = googleMap.addPolyline(polyLineOptions);
                combinedPolyline.setZIndex(2.0F);
                suggestedCrewMarker = descriptor;
            }
        }
    }

    /**
     * Tells whether the zoom crossed level 14 since the last tracked camera animation.
     */
    public final boolean crossedZoomThreshold() {
        // Example: lastZoom 13.5 with zoomAfterAnimation 14.5 counts as a crossing; a value of
        // exactly 14 on either side never does.
        float zoom = lastZoom;
        return zoom < 14.0F && zoomAfterAnimation > 14.0F || zoom > 14.0F && zoomAfterAnimation < 14.0F;
    }

    /**
     * Stops the double-tap zoom loop as well as the base class's refresh.
     */
    @Override
    public void cancelDelayedRefresh() {
        cancelZoomInLoop();
        super.cancelDelayedRefresh();
    }

    /**
     * Draws each segment with its own width and colour at z-index 2, only while no extra routes
     * are shown; segments without coordinates are skipped.
     */
    public void drawExtraRoutes(MapPolylineDescriptor descriptor) {
        if (extraPolylines.isEmpty() && googleMap != null && descriptor != null && !ArrayUtils.isNullOrEmpty(descriptor.getPoints())) {
            List<MapAreaDescriptor> segments = descriptor.getPoints();
            if (!ArrayUtils.isNullOrEmpty(segments)) {
                for (MapAreaDescriptor segment : segments) {
                    if (ArrayUtils.isNullOrEmpty(segment.getCoordinates())) {
                        continue;
                    }
                    PolylineOptions polyLineOptions = new PolylineOptions().width(segment.getMarginSize())
                            .color(segment.getLineColor()).geodesic(true);
                    for (MapGeoPosition position : segment.getCoordinates()) {
                        polyLineOptions.add(new LatLng(position.getLatitude(), position.getLongitude()));
                    }
                    Polyline polyline = googleMap.addPolyline(polyLineOptions);
                    polyline.setZIndex(2.0F);
                    extraPolylines.add(polyline);
                }
            }
        }
    }

    /**
     * Unlike clearRoutePolylines, always empties the list and clears routeMarker, which lets
     * drawOrderTrack start again.
     */
    public final void clearRoutes() {
        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        routePolylines.clear();
        routeMarker = null;
    }

    @Override
    public boolean isMapLoaded() {
        return googleMap != null;
    }

    /**
     * Draws the departure route only outside the bus, JaldaTo and partner groups, while its slot
     * is empty and the camera follows.
     */
    public final void drawDepartureRoute(MapRouteDescriptor descriptor) {

        if (!DraraRexManager.getInstance().isBusesGroup() && !DraraRexManager.getInstance().isJaldaTo() && !DraraRexManager.getInstance().isPartnerGroup()
                && routePolyline == null && departureMarker == null && isCameraFollowing()) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getRouteColor(getContext())).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                routePolyline = googleMap.addPolyline(polyLineOptions);
                routePolyline.setZIndex(2.0F);

                departureMarker = descriptor;
            }
        }
    }

    public final void clearTrackPolylines() {
        if (!trackPolylines.isEmpty() && googleMap != null) {
            for (Polyline polyline : trackPolylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        trackPolylines.clear();
    }

    @Override
    public void clearOverlays2() {
    }

    /**
     * Needs a created order; shares the destination slot with drawCombinedRoute and uses the route
     * colour.
     */
    public final void drawDestRoute(MapRouteDescriptor descriptor) {

        if (OrderFacade.getInstance().getCreatedOrder() != null && destPolyline == null && clientMarker == null) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getRouteColor(getContext())).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                destPolyline = googleMap.addPolyline(polyLineOptions);
                destPolyline.setZIndex(2.0F);
                clientMarker = descriptor;
            }
        }
    }

    public final void clearDestRoute() {
        if (destPolyline != null) {
            destPolyline.remove();
            destPolyline = null;
            clientMarker = null;
        }
    }

    /**
     * Out-of-range zoom is ignored, not clamped; the range comes from settings when zoom is
     * clamped, else from the map.
     */
    @Override
    public void setZoom(float zoom) {

        if (googleMap != null) {

            MapSettings instance = MapSettings.getInstance();

            float minZoom = instance.isZoomClamped() ? instance.getMinZoom() : googleMap.getMinZoomLevel();
            float maxZoom = instance.isZoomClamped() ? instance.getMaxZoom() : googleMap.getMaxZoomLevel();

            if (zoom <= maxZoom && zoom >= minZoom) {
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
    }

    @Override
    public void clearOverlays() {
    }

    /**
     * The release route sits at z-index 3, above the other routes at 2.
     */
    public final void drawReleaseRoute(MapRouteDescriptor descriptor) {

        if (releasePolyline == null && destinationMarker == null) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getRouteColor(getContext())).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                releasePolyline = googleMap.addPolyline(polyLineOptions);
                releasePolyline.setZIndex(3.0F);
                destinationMarker = descriptor;
            }
        }
    }

    public final void clearCombinedRoute() {
        if (combinedPolyline != null) {
            combinedPolyline.remove();
            combinedPolyline = null;
            suggestedCrewMarker = null;
        }
    }

    /**
     * Removes every ripple circle from the map and empties the list.
     */
    @Override
    public void clearMapObjects() {
        if (!circles.isEmpty()) {
            for (Circle circle : circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        circles.clear();
    }

    /**
     * Dispatches by negative route type; other types draw nothing. Type -104 is the animated order
     * track, except on history screens, where it is drawn at once as the departure route.
     */
    public void drawRouteByType(MapRouteDescriptor descriptor) {
        if (descriptor != null) {
            switch (descriptor.getType()) {
                case -113:
                    drawDestRoute(descriptor);
                    break;
                case -112:
                    drawCombinedRoute(descriptor);
                    break;
                case -111:
                    drawCombinedTrack(descriptor);
                    break;
                case -109:
                    drawStopsRoute(descriptor);
                    break;
                case -107:
                    drawStreetRoute(descriptor);
                    break;
                case -106:
                    drawReleaseRoute(descriptor);
                    break;
                case -104:
                    if (screenType != MapDisplayMode.SPECIAL_TRANSPORT_HISTORY
                            && screenType != MapDisplayMode.ORDERS_HISTORY
                            && screenType != MapDisplayMode.ORDERS_HISTORY_DETAIL) {
                        drawOrderTrack(descriptor);
                        break;
                    }
                    drawDepartureRoute(descriptor);
                    break;
                default:
                    break;
            }
        }
    }

    public final void clearExtraRoutes() {

        if (!ArrayUtils.isNullOrEmpty(extraPolylines)) {
            for (Polyline polyline : extraPolylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }

            extraPolylines.clear();
        }
    }

    /**
     * Draws only while routes are enabled; lastUpdateTime keeps getTravelTime for the check in
     * updateRoutesForOrder.
     */
    public final void drawStopsRoute(MapRouteDescriptor descriptor) {

        if (!RoutesState.getInstance().isEnabled()) {
            return;
        }

        if (stopsPolyline == null && assignedCrewMarker == null) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getColor()).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                stopsPolyline = googleMap.addPolyline(polyLineOptions);
                stopsPolyline.setZIndex(2.0F);
                assignedCrewMarker = descriptor;
                lastUpdateTime = descriptor.getTravelTime();
            }
        }
    }

    public final void removeAllMarkers() {
        for (Marker m : markerInfo.keySet()) {
            m.remove();
        }
        markerInfo.clear();
    }

    /**
     * An active street route starts the balanced-track animation, background plus repeating
     * chunks, only when none is running; an inactive one is drawn as the source route.
     */
    public final void drawStreetRoute(MapRouteDescriptor descriptor) {

        if (descriptor.isActive()) {
            if (isCrewVisible) {
                clearTrackPolylines();
                cancelBalancedTrack();
                setBalancedTrack(descriptor);
                drawAnimTrack(descriptor);
                drawBalancedTrack(descriptor);
            }
        } else {
            drawSourceRoute(descriptor);
        }
    }

    public final void clearOrderTrack() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
            departureMarker = null;
        }
    }

    public final void drawSourceRoute(MapRouteDescriptor descriptor) {

        if (sourcePolyline == null && crewMarker == null) {

            MapGeoPosition[] coordinates = descriptor.getCoordinates();

            if (coordinates != null && coordinates.length > 0 && googleMap != null) {
                PolylineOptions polyLineOptions = new PolylineOptions().width(descriptor.getStandardWidth())
                        .color(descriptor.getRouteColor(getContext())).geodesic(true);

                for (MapGeoPosition latlng : coordinates) {
                    polyLineOptions.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
                }
                sourcePolyline = googleMap.addPolyline(polyLineOptions);
                sourcePolyline.setZIndex(2.0F);
                crewMarker = descriptor;
            }
        }
    }

    public final void clearStopsRoute() {
        if (stopsPolyline != null) {
            stopsPolyline.remove();
            stopsPolyline = null;
            assignedCrewMarker = null;
            lastUpdateTime = 0L;
        }
    }

    /**
     * Posts enableGestures after 100 ms and keeps the handler and task so disableTouchMode can
     * cancel them.
     */
    public final void scheduleTouchReset() {

        uiHandler = new Handler();

        pendingTask = () -> enableGestures();

        uiHandler.postDelayed(pendingTask, 100L);
    }

    public final void clearReleaseRoute() {
        if (releasePolyline != null) {
            releasePolyline.remove();
            releasePolyline = null;
            destinationMarker = null;
        }
    }

    /**
     * Zooms to the settings maximum without moving the target.
     */
    @Override
    public void updateCenter() {
        if (googleMap != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    /**
     * Uses the descriptor's selected flag to mark a cancel: start clears it and stamps the start
     * time, cancel sets it. onAnimationEnd also runs after a cancel, so it checks the flag; after
     * a cancel it stores the remaining time and keeps the start point as current, after a normal
     * end it chains refreshMarker while points remain or parks the marker on the destination. The
     * animator then leaves pendingMarkers.
     */
    public final Animator.AnimatorListener createAnimatorListener(Marker currentMarker, KeyPoint startPoint, KeyPoint destPoint, long time, ValueAnimator animation, MapMarkerDescriptor mapMarkerDescriptor, Queue<KeyPoint> queue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                mapMarkerDescriptor.setSelected(true);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (mapMarkerDescriptor.isSelected()) {
                    // Cancelled: keep the remaining duration for the next run
                    long timePlaying = System.currentTimeMillis() - startPoint.getStartTimestamp();

                    if (mapMarkerDescriptor.getType() == 1) {
                        ErrorLogger.getInstance().logEvent(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");

                        ErrorLogger.getInstance().logEvent(GoogleMapView.class, "MARKERS_ANIM", "onAnimationEnd " + startPoint.getLatitude() + "," + startPoint.getLongitude());
                    }
                    startPoint.setActualDuration(Math.max(time - timePlaying, 0L));

                    mapMarkerDescriptor.setCurrentKeyPoint(startPoint);
                } else {
                    if (mapMarkerDescriptor.getType() == 1) {
                        ErrorLogger.getInstance().logEvent(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    if (!queue.isEmpty()) {
                        // Clearing the current key point makes getKeyPointForMarker poll the
                        // destination, still at the queue head, as the next start.
                        mapMarkerDescriptor.setCurrentKeyPoint(null);
                        refreshMarker(currentMarker);
                    } else {
                        mapMarkerDescriptor.setCurrentKeyPoint(destPoint);
                    }
                }

                pendingMarkers.remove(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                mapMarkerDescriptor.setSelected(false);
                if (mapMarkerDescriptor.getType() == 1) {
                    ErrorLogger.getInstance().logEvent(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                startPoint.setStartTimestamp(System.currentTimeMillis());
                startPoint.setActualDuration(0L);
            }
        };
    }

    public final void clearSourceRoute() {
        if (sourcePolyline != null) {
            sourcePolyline.remove();
            sourcePolyline = null;
            crewMarker = null;
        }
    }
}
