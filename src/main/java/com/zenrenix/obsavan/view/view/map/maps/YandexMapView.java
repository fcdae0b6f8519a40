package com.zenrenix.obsavan.view.view.map.maps;

import crews.CrewListManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.MapAreaDescriptor;
import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapPolylineDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import io.reactivex.rxjava3.core.Flowable;
import geo.markers.GeoQuad;
import app.geocoding.GeocodingManager;
import logging.ErrorLogger;
import map.markers.MarkerFactory;
import app.order.OrderFacade;
import crew.gps.RoadEventsRepository;
import app.routes.RoutesState;
import app.map2.MapSettings;
import jaldato.JaldaToRepository;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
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
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Much of the state used here, such as screenType, the route gate fields, canMoveCamera,
 * cameraFrozen and isCameraLocked, is inherited from AbstractAddressMap and read and written
 * directly.
 */
public class YandexMapView extends AbstractAddressMap {

    /**
     * Animation durations are in seconds, so both of these moves finish almost at once.
     * getCurrentAnimation returns defaultAnimation for the crew, history and ripple screens and
     * for a null screenType, and quickAnimation for every other screen type.
     */
    public static final Animation defaultAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);
    public static final Animation quickAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);
    /**
     * Null until onStart2 inflates the layout and null again after onStop2. That is why nearly
     * every method checks it before touching the map window.
     */
    public MapView mapView;
    /**
     * Kept in a field so that removeCameraListener2 can unregister the same instance that
     * initCameraListener added.
     */
    public CameraListener cameraListener;

    /**
     * createMapCollections gives each layer a fixed z-index. routeCollection and
     * backgroundCollection are at 1, then destRoute 2, combinedTrack 3, arrivalRoute 4, track 5,
     * assignedTrack 6, sourceRoute 7, releaseRoute 8, trackPolyline 9, combinedRoute 10,
     * placemarks 11 and circles 12, so markers and halo circles draw above every route. All stay
     * null until that method runs, which is why the clear methods check for null and isValid.
     */
    public MapObjectCollection routeCollection;
    public MapObjectCollection backgroundCollection;
    public MapObjectCollection trackCollection;
    public MapObjectCollection assignedTrackCollection;
    public MapObjectCollection circleCollection;
    public MapObjectCollection placemarkCollection;
    public MapObjectCollection releaseRouteCollection;
    public MapObjectCollection sourceRouteCollection;
    /**
     * trackPolylineCollection holds the static background line of the crew track, drawn once by
     * drawTrackBackground. combinedRouteCollection, one z level higher, receives the animated
     * pieces from addRouteSegment on top of it.
     */
    public MapObjectCollection trackPolylineCollection;
    public MapObjectCollection combinedRouteCollection;
    public MapObjectCollection destRouteCollection;
    public MapObjectCollection combinedTrackCollection;
    /**
     * drawArrivalRoute and drawDestinationRoute both fill this layer and share the clientMarker
     * gate. After a clear, only the first of the two to arrive is drawn.
     */
    public MapObjectCollection arrivalRouteCollection;

    /**
     * Non-null while the loading dimmer is on the map. setAddressLoading creates it once and
     * removes it when loading ends.
     */
    public PolygonMapObject backgroundPolygon;
    /**
     * Set once drawTrackBackground has drawn the background line and reset only by
     * clearTrackPolyline, so the background is drawn once per track.
     */
    public boolean trackDrawn;
    /**
     * Maps each placemark tap listener to its descriptor. addMarker fills it; updateMarkers
     * removes entries through findTapListener, and clearPlacemarks empties it. Holding the lambdas
     * here also keeps them reachable while their placemarks exist.
     */
    public HashMap<MapObjectTapListener, MapMarkerDescriptor> tapListeners;
    /**
     * Last target of moveToPosition. redrawMarkers jumps back to it at zoom 13 if a ripple move
     * left the camera frozen.
     */
    public Point lastCenterPoint;
    /**
     * The first clearOverlays call creates circleCenter and circleGeometry, and later calls reuse
     * them. Every halo therefore starts at the first address until clearMapObjects sets both back
     * to null.
     */
    public Point circleCenter;
    public Circle circleGeometry;

    /**
     * Area descriptors already drawn into routeCollection. While the list is non-empty,
     * drawRouteCollection draws nothing; clearRouteTrack empties it.
     */
    public List<MapAreaDescriptor> drawnRouteItems = new ArrayList<>();
    /**
     * The core marker state: each placemark on the map, mapped to the descriptor it was built
     * from. It starts as a new HashMap holding CrewListManager's initial markers. updateMarkers,
     * findPlacemarkFor and the animation methods all look descriptors up by placemark here.
     */
    public HashMap<PlacemarkMapObject, MapMarkerDescriptor> placemarkData =
            new HashMap<>(CrewListManager.getInstance().getInitialMarkers());

    /**
     * A copy-on-write list, so clearMapObjects can remove circles while iterating it and the
     * animator callbacks can remove them at any time.
     */
    public final CopyOnWriteArrayList<CircleMapObject> animatedCircles = new CopyOnWriteArrayList<>();
    public final LinearInterpolator linearInterpolator = new LinearInterpolator();
    /**
     * A two-second linear move, used by moveToPosition for each step of the slow ripple zoom.
     */
    public final Animation linearAnimation = new Animation(Animation.Type.LINEAR, 2.0f);

    /**
     * Only stores the context; the map itself is not created until onStart2.
     */
    public YandexMapView(Context context) {
        super(context);
    }

    /**
     * Gives the scale for positive-type markers. The camera zoom is truncated to an int (15.7
     * becomes 15) and looked up in MapSettings. Without a map, a descriptor or a positive type, it
     * returns 100.
     */
    private int getZoomRadius(MapMarkerDescriptor markerDescriptor) {
        if (mapView != null && markerDescriptor != null && markerDescriptor.getType().intValue() > 0) {
            int zoom = (int) mapView.getMapWindow().getMap().getCameraPosition().getZoom();
            return MapSettings.getInstance().getScaleForZoom(zoom);
        }
        return 100;
    }

    /**
     * Registers the double-tap handler. dispatchTouchEvent passes every touch event to this
     * detector.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The zoom focus is the initial address point when getInitialLatLng returns one,
                // otherwise the map point under the last touch. With neither, the tap is still
                // consumed but nothing moves.
                LatLng point;
                if (getInitialLatLng(true) != null) {
                    point = getInitialLatLng(true);
                } else {
                    point = getClickPoint();
                }
                if (point != null && mapView != null) {
                    Point wcPoint = new Point(point.latitude, point.longitude);
                    // Setting the gesture focus to the chosen point with AFFECTS_ALL_GESTURES
                    // makes the zoom and later gestures use that point as their focus.
                    ScreenPoint screenPoint = mapView.getMapWindow()
                            .worldToScreen(wcPoint);
                    mapView.getMapWindow()
                            .setGestureFocusPoint(screenPoint);
                    mapView.getMapWindow()
                            .setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
                    // The zoom value is raised by one level. For example, 8 becomes 9.
                    CameraPosition currentPosition = new CameraPosition(wcPoint, mapView.getMapWindow().getMap().getCameraPosition().getZoom() + 1, mapView
                            .getMapWindow()
                            .getMap()
                            .getCameraPosition()
                            .getAzimuth(), mapView
                            .getMapWindow().getMap()
                            .getCameraPosition()
                            .getTilt());
                    // cameraFrozen stays true while the 0.35 s move runs; the completion callback
                    // clears it.
                    cameraFrozen = true;
                    mapView.getMapWindow().getMap().move(currentPosition,
                            new Animation(Animation.Type.SMOOTH, 0.35f),
                            cameraCallback -> cameraFrozen = false);
                    isAutoCenterEnabled = false;
                }
                return true;
            }
        });
    }

    /**
     * True only for the last tick. incrementTick makes ticks run from 1 to size, so with size 5
     * only tick 5 passes the filter and starts the finishing steps.
     */
    public static boolean isTickReached(int size, Long tick) {
        return tick >= size;
    }

    /**
     * Turns Flowable.interval's 0-based count into 1-based ticks. As a result, count - tick in the
     * segment drawers runs from count - 1 down to 0 and never leaves the array.
     */
    public static Long incrementTick(Long tick) {
        return tick + 1;
    }

    /**
     * Removes the order-track pieces drawn by drawOrderTrack and sets isCrewVisible back to true.
     * Unlike clearOrderPoint, it leaves routeMarker alone.
     */
    private void clearCurrentPointObject() {
        if (trackCollection != null && trackCollection.isValid()) {
            trackCollection.clear();
        }
        isCrewVisible = true;
    }

    /**
     * The animated value is an int colour because animatePickupCircle sets int values. Frames that
     * arrive after the circle has been removed are skipped.
     */
    private static void applyFillAnimation(CircleMapObject circle, ValueAnimator animation) {
        if (circle != null && circle.isValid()) {
            circle.setFillColor((int) animation.getAnimatedValue());
        }
    }

    /**
     * Each frame replaces the circle's geometry with a new Circle around the same center, using
     * the animated radius in metres.
     */
    private static void applyRadiusAnimation(CircleMapObject circle, Point center, ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        if (circle != null && circle.isValid()) {
            circle.setGeometry(new Circle(center, value));
        }
    }

    /**
     * Disposing stops the pending interval chain, so no further piece is drawn and
     * onOrderTrackFinished does not run. canStartOrderTrack is reopened for the next
     * drawOrderTrack.
     */
    private void clearTrackAnimation() {
        if (orderTrackAnimation != null) {
            orderTrackAnimation.dispose();
            orderTrackAnimation = null;
        }
        canStartOrderTrack = true;
    }

    /**
     * Disposing crewMarkersTask ends the replay loop run by animateTrack and
     * restartTrackAnimation. Pieces already drawn stay until clearCurrentRoute removes them.
     */
    private void clearRouteAnimation() {
        if (crewMarkersTask != null) {
            crewMarkersTask.dispose();
            crewMarkersTask = null;
        }
        isCrewVisible = true;
    }

    /**
     * Draws the animated order track. The route is cut into pieces that the timer draws one per
     * tick into trackCollection; once the last piece is shown, the static assigned track takes
     * over. If the descriptor has no coordinates, or the bus, partner or hidden-track conditions
     * hold, the method instead stops any running animation and clears the track layers and both
     * gate fields.
     */
    private void drawOrderTrack(MapRouteDescriptor descriptor) {
        if (descriptor != null && descriptor.getCoordinates() != null && descriptor.getCoordinates().length != 0
                && !DraraRexManager.getInstance().isBusesGroup()
                && !OrderFacade.getInstance().isTrackHidden()
                && !DraraRexManager.getInstance().isPartnerGroup()) {
            // routeMarker == null is the "not yet animated" gate. routeMarker and departureMarker
            // are set before the timer starts, so later calls during the animation skip this
            // block. canStartOrderTrack is false while a previous order-track animation has not
            // been cleared.
            if (canStartOrderTrack && mapView != null && routeMarker == null) {
                routeMarker = descriptor;
                departureMarker = descriptor;
                if (descriptor.getWaypoints() == null) {
                    setBalancedOrderTrack(descriptor);
                }
                // With no waypoints, setBalancedOrderTrack runs before resolveRoute reads the
                // positions. isDepartureInRoute decides whether the array is reversed in place
                // before slicing.
                MapGeoPosition[] positions = resolveRoute(descriptor);
                if (isDepartureInRoute(positions)) {
                    ArrayUtils.reverse(positions);
                }
                if (positions != null && positions.length > 1) {
                    final int length = positions.length;
                    int step;
                    // step groups points so that a route over 100 points is cut into roughly 100
                    // to 200 pieces. For example, 250 points give step 2 and pieces starting at 0,
                    // 2 … 248, and 1000 points give step 10. Up to 100 points, a piece starts at
                    // every point.
                    if (length > 100) {
                        step = Math.max(1, length / 100);
                    } else {
                        step = 1;
                    }
                    // The array is sized length * step, but only indices that are multiples of
                    // step are filled. The others stay null and addTrackSegment skips them, so
                    // with step 2 only every second tick draws.
                    int segmentCount = length * step;
                    final Polyline[] polylines = new Polyline[segmentCount];
                    // The track is split into segments that are drawn one after another on a timer
                    int next;
                    for (int start = 0; start < length; start = next) {
                        next = start + step;
                        // The range ends at next + 1, so each piece shares its last point with the
                        // next piece and the pieces join without gaps. Past the end of positions,
                        // copyOfRange pads with nulls, which the null check drops. A piece left
                        // with a single point still becomes a Polyline.
                        MapGeoPosition[] segment = Arrays.copyOfRange(positions, start, next + 1);
                        if (segment.length > 0) {
                            List<Point> points = new ArrayList<>(segment.length);
                            for (MapGeoPosition position : segment) {
                                if (position != null) {
                                    points.add(new Point(position.getLatitude(), position.getLongitude()));
                                }
                            }
                            if (!points.isEmpty()) {
                                polylines[start] = new Polyline(points);
                            }
                        }
                    }
                    // Any static assigned track is removed before the animation starts.
                    // isCrewVisible goes false, which also stops drawTrack from restarting the
                    // crew-track animation while this one runs.
                    if (segmentCount > 0) {
                        clearAssignedTrack();
                        isCrewVisible = false;
                        // The tick period comes from getTrackTickInterval with the point count.
                        // onBackpressureDrop discards ticks that the main thread has not taken in
                        // time, and a discarded tick's piece is never drawn. delay moves emission
                        // onto RxJava's computation scheduler, which is why observeOn appears a
                        // second time.
                        long period = getTrackTickInterval(positions.length, true);
                        // Each tick value goes to drawOrderTrackSegment and isTickReached. Later
                        // in the chain ensureBalancedTrack and onOrderTrackFinished receive the
                        // tick. Errors are only logged. The handle is kept in orderTrackAnimation
                        // so clearTrackAnimation can end it.
                        orderTrackAnimation = Flowable.interval(period, TimeUnit.MILLISECONDS)
                                .take(length)
                                .map(tick -> incrementTick(tick))
                                .onBackpressureDrop()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> drawOrderTrackSegment(length, polylines, descriptor, tick))
                                .filter(tick -> isTickReached(length, tick))
                                .delay(1000L, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> ensureBalancedTrack(descriptor, tick))
                                .subscribe(tick -> onOrderTrackFinished(descriptor, tick),
                                        throwable -> ErrorLogger.getInstance().logError(throwable));
                    } else {
                        routeMarker = null;
                        departureMarker = null;
                    }
                }
            }
            return;
        }
        // Reached only when the outer check fails. A valid track held back by routeMarker or
        // canStartOrderTrack returns above without touching anything.
        clearTrackAnimation();
        clearOrderPoint();
        clearAssignedTrack();
        departureMarker = null;
        routeMarker = null;
    }

    /**
     * Also nulls routeMarker, which reopens the gate for the next drawOrderTrack call.
     */
    private void clearOrderPoint() {
        if (trackCollection != null && trackCollection.isValid()) {
            trackCollection.clear();
        }
        routeMarker = null;
        isCrewVisible = true;
    }

    /**
     * Draws the whole crew track once as a plain background line in trackPolylineCollection, one
     * layer below the animated pieces that animateTrack adds. trackDrawn blocks repeats until
     * clearTrackPolyline. When there are no waypoints, setBalancedTrack runs before the positions
     * are resolved.
     */
    private void drawTrackBackground(MapRouteDescriptor descriptor) {
        if (descriptor != null && mapView != null && !trackDrawn) {
            if (descriptor.getWaypoints() == null) {
                setBalancedTrack(descriptor);
            }
            MapGeoPosition[] positions = resolveRoutePositions(descriptor);
            if (positions != null && positions.length > 0) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = trackPolylineCollection.addPolyline(new Polyline(points));
                    polyline.setTurnRadius(0);
                    polyline.setStrokeColor(getAnimTrackBackgroundColor());
                    polyline.setStrokeWidth(descriptor.getYandexWidth());
                    trackDrawn = true;
                }
            }
        }
    }

    /**
     * Removes the animated crew-track pieces that addRouteSegment put into
     * combinedRouteCollection. The background line in trackPolylineCollection stays.
     */
    private void clearCurrentRoute() {
        if (combinedRouteCollection != null && combinedRouteCollection.isValid()) {
            combinedRouteCollection.clear();
        }
    }

    /**
     * Converts the last touch position to map coordinates. Returns null when there has been no
     * touch yet, there is no map window, or screenToWorld gives no point for that pixel.
     */
    private LatLng getClickPoint() {
        LatLng latLng = null;
        if (lastMotionEvent != null) {
            android.graphics.Point screenPoint = new android.graphics.Point();
            screenPoint.x = (int) lastMotionEvent.getX();
            screenPoint.y = (int) lastMotionEvent.getY();
            if (mapView != null) {
                MapWindow mapWindow = mapView.getMapWindow();
                if (mapWindow == null) return null;
                Point wcPoint = mapWindow.screenToWorld(new ScreenPoint(screenPoint.x, screenPoint.y));
                if (wcPoint != null) {
                    latLng = new LatLng(wcPoint.getLatitude(),
                            wcPoint.getLongitude());
                }
            }
        }
        return latLng;
    }

    private Animation getCurrentAnimation() {
        if (screenType != null) {
            switch (screenType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    return defaultAnimation;
                default: return quickAnimation;
            }
        } else {
            return defaultAnimation;
        }
    }

    /**
     * Measures the ground distance in metres across 380 px, from 190 px left to 190 px right of
     * the horizontal middle on the top row, at the current zoom. clearOverlays uses the result as
     * the halo's final radius. Without a map, or when either point cannot be converted, it returns
     * 0.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint startPoint = new ScreenPoint((ScreenUtils.getScreenWidth() / 2f) - 190, 0);
            ScreenPoint endPoint = new ScreenPoint((ScreenUtils.getScreenWidth() / 2f) + 190, 0);
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) return 0;
            Point startPt = mapWindow.screenToWorld(startPoint);
            Point endPt = mapWindow.screenToWorld(endPoint);
            float[] results = new float[1];
            if (startPt != null && endPt != null) {
                Location.distanceBetween(startPt.getLatitude(), startPt.getLongitude(), endPt.getLatitude(), endPt.getLongitude(), results);
                return results[0];
            }
        }
        return 0;
    }

    /**
     * Runs the crew-track animation. It slices the route like drawOrderTrack, but the pieces go to
     * combinedRouteCollection through drawTrackSegment. There is no routeMarker gate, so each call
     * starts a new chain and overwrites crewMarkersTask. After the last piece and a one-second
     * pause, restartTrackAnimation clears the pieces and calls this method again.
     */
    private void animateTrack(MapRouteDescriptor descriptor) {
        if (descriptor != null) {
            if (descriptor.getWaypoints() == null) {
                setBalancedTrack(descriptor);
            }
            MapGeoPosition[] positions = resolveRoutePositions(descriptor);
            if (positions != null && positions.length > 0 && mapView != null) {
                // isCrewVisible goes false, which keeps drawTrack from starting a second loop
                // until clearRouteAnimation sets it back to true.
                isCrewVisible = false;
                final int length = positions.length;
                int step = 1;
                if (length > 100) {
                    step = Math.max(1, length / 100);
                }
                int segmentCount = length * step;
                final Polyline[] polylines = new Polyline[segmentCount];
                int next;
                for (int start = 0; start < length; start = next) {
                    next = start + step;
                    MapGeoPosition[] segment = Arrays.copyOfRange(positions, start, next + 1);
                    if (segment.length > 0) {
                        List<Point> points = new ArrayList<>(segment.length);
                        for (MapGeoPosition position : segment) {
                            if (position != null) {
                                points.add(new Point(position.getLatitude(), position.getLongitude()));
                            }
                        }
                        if (!points.isEmpty()) {
                            polylines[start] = new Polyline(points);
                        }
                    }
                }
                if (segmentCount > 0) {
                    long period = getTrackTickInterval(positions.length, false);
                    // Unlike the order track, this chain ends in restartTrackAnimation, which
                    // calls animateTrack again. The crew track keeps replaying until
                    // clearRouteAnimation clears crewMarkersTask.
                    crewMarkersTask = Flowable.interval(period, TimeUnit.MILLISECONDS)
                            .take(length)
                            .map(tick -> incrementTick(tick))
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> drawTrackSegment(length, polylines, descriptor, tick))
                            .filter(tick -> isTickReached(length, tick))
                            .delay(1000L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> restartTrackAnimation(descriptor, tick))
                            .subscribe(tick -> { },
                                    throwable -> ErrorLogger.getInstance().logError(throwable));
                }
            }
        }
    }

    /**
     * Resets the clientMarker gate so that drawArrivalRoute or drawDestinationRoute can draw again
     * on the next refresh.
     */
    private void clearDestRoute() {
        clientMarker = null;
        if (arrivalRouteCollection != null && arrivalRouteCollection.isValid()) {
            arrivalRouteCollection.clear();
        }
    }

    /**
     * Draws the arrival route in the accent colour into arrivalRouteCollection. Below 320 dpi the
     * width is twice getYandexWidthPx instead of getYandexWidth. The gate field is set even when
     * every position was null and nothing was drawn, so the route is not retried until
     * clearDestRoute.
     */
    private void drawArrivalRoute(MapRouteDescriptor descriptor) {
        if (mapView != null && clientMarker == null) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = arrivalRouteCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getAccentColor(getContext()));
                    if (ScreenUtils.getScreenDpi() >= 320.0f) {
                        polyline.setStrokeWidth(descriptor.getYandexWidth());
                    } else {
                        polyline.setStrokeWidth(descriptor.getYandexWidthPx() * 2.0f);
                    }
                }
                clientMarker = descriptor;
            }
        }
    }

    /**
     * Resets the suggestedCrewMarker gate along with the layer, so drawCombinedRoute draws again
     * on the next pass.
     */
    private void clearCombinedTrack() {
        suggestedCrewMarker = null;
        if (combinedTrackCollection != null && combinedTrackCollection.isValid()) {
            combinedTrackCollection.clear();
        }
    }

    /**
     * Draws the combined route in the default colour into combinedTrackCollection, with the same
     * dpi-dependent width as the arrival route. suggestedCrewMarker is then set as its draw-once
     * gate.
     */
    private void drawCombinedRoute(MapRouteDescriptor descriptor) {
        if (mapView != null && suggestedCrewMarker == null) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = combinedTrackCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getDefaultColor(getContext()));
                    if (ScreenUtils.getScreenDpi() >= 320.0f) {
                        polyline.setStrokeWidth(descriptor.getYandexWidth());
                    } else {
                        polyline.setStrokeWidth(descriptor.getYandexWidthPx() * 2.0f);
                    }
                }
                suggestedCrewMarker = descriptor;
            }
        }
    }

    /**
     * Takes every placemark off the map and drops all tap listeners and placemark data, so the
     * next refresh rebuilds every marker through addMarker.
     */
    private void clearPlacemarks() {
        for (PlacemarkMapObject clusteredPlacemark : placemarkData.keySet()) {
            if (clusteredPlacemark != null && clusteredPlacemark.isValid()) {
                placemarkCollection.remove(clusteredPlacemark);
            }
        }
        if (placemarkCollection != null && placemarkCollection.isValid()) {
            placemarkCollection.clear();
        }
        if (tapListeners != null) {
            tapListeners.clear();
        }
        if (placemarkData != null) {
            placemarkData.clear();
        }
    }

    /**
     * Clears only the layer; the caller resets departureMarker.
     */
    private void clearAssignedTrack() {
        if (assignedTrackCollection != null && assignedTrackCollection.isValid()) {
            assignedTrackCollection.clear();
        }
    }

    /** Bus, restricted and partner groups get no assigned track, nor does a map the client has moved. */
    private boolean canDrawAssignedTrack() {
        return !DraraRexManager.getInstance().isBusesGroup() && !DraraRexManager.getInstance().isJaldaTo()
                && !DraraRexManager.getInstance().isPartnerGroup() && isCameraFollowing();
    }

    /**
     * Draws the static assigned track in the route colour. departureMarker is set before drawing,
     * so once coordinates exist the gate closes even if nothing could be drawn.
     * onOrderTrackFinished nulls the gate just before calling this method, which lets the static
     * track replace the animation.
     */
    private void drawAssignedTrack(MapRouteDescriptor descriptor) {
        if (mapView != null && departureMarker == null && canDrawAssignedTrack()) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                departureMarker = descriptor;
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = assignedTrackCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getRouteColor(getContext()));
                    polyline.setStrokeWidth(descriptor.getYandexWidth());
                }
            }
        }
    }

    /**
     * Clears the bus route layer and its assignedCrewMarker gate.
     */
    private void clearDestRouteTrack() {
        assignedCrewMarker = null;
        if (destRouteCollection != null && destRouteCollection.isValid()) {
            destRouteCollection.clear();
        }
    }

    /**
     * Works like drawArrivalRoute but uses the route colour. It shares arrivalRouteCollection and
     * the clientMarker gate with drawArrivalRoute, so after clearDestRoute the one of the two
     * descriptors that comes first in the sorted list is drawn.
     */
    private void drawDestinationRoute(MapRouteDescriptor descriptor) {
        if (mapView != null && clientMarker == null) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = arrivalRouteCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getRouteColor(getContext()));
                    if (ScreenUtils.getScreenDpi() >= 320.0f) {
                        polyline.setStrokeWidth(descriptor.getYandexWidth());
                    } else {
                        polyline.setStrokeWidth(descriptor.getYandexWidthPx() * 2.0f);
                    }
                }
                clientMarker = descriptor;
            }
        }
    }

    /**
     * Draws the release route in the route colour at getYandexWidth on every screen density.
     * destinationMarker is its draw-once gate; updateRoutes and clearRouteData reset it.
     */
    private void drawReleaseRoute(MapRouteDescriptor descriptor) {
        if (mapView != null && destinationMarker == null) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = releaseRouteCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getRouteColor(getContext()));
                    polyline.setStrokeWidth(descriptor.getYandexWidth());
                }
                destinationMarker = descriptor;
            }
        }
    }

    /**
     * trackDrawn is reset only when the layer exists and is valid, so drawTrackBackground cannot
     * draw again until a real clear has happened.
     */
    private void clearTrackPolyline() {
        if (trackPolylineCollection != null && trackPolylineCollection.isValid()) {
            trackPolylineCollection.clear();
            trackDrawn = false;
        }
    }

    /**
     * Draws the bus route in the descriptor's own colour into destRouteCollection. The travel time
     * is stored in lastUpdateTime, and updateRoutes keeps this route only while the selected
     * route's id equals that stored value.
     */
    private void drawBusRoute(MapRouteDescriptor descriptor) {
        if (mapView != null && assignedCrewMarker == null) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = destRouteCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getColor());
                    if (ScreenUtils.getScreenDpi() >= 320.0f) {
                        polyline.setStrokeWidth(descriptor.getYandexWidth());
                    } else {
                        polyline.setStrokeWidth(descriptor.getYandexWidthPx() * 2.0f);
                    }
                }
                assignedCrewMarker = descriptor;
                lastUpdateTime = descriptor.getTravelTime();
            }
        }
    }

    /**
     * Pins the gesture focus to the initial address point, or failing that to the middle of the
     * current touch, so an ongoing gesture is focused on that point. isAutoCenterEnabled is
     * switched off, as it is after a double tap.
     */
    private void updateGestureFocus() {
        LatLng point;
        if (getInitialLatLng(true) != null) {
            point = getInitialLatLng(true);
        } else {
            point = getMapCurrentPoint();
        }
        if (point != null) {
            if (mapView == null) return;
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) return;
            ScreenPoint screenPoint = mapWindow
                    .worldToScreen(new Point(point.latitude, point.longitude));
            mapView.getMapWindow().setGestureFocusPoint(screenPoint);
            mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
            isAutoCenterEnabled = false;
        }
    }

    /**
     * An animated descriptor restarts the crew-track animation only while isCrewVisible is true,
     * which is only when no crew-track or order-track animation holds it false. The steps run in
     * order: old pieces are cleared, the old loop is disposed, the track is balanced, the
     * background is drawn and a new loop starts. Other descriptors are drawn once as a static
     * source route.
     */
    private void drawTrack(MapRouteDescriptor descriptor) {
        if (descriptor.isAnimated()) {
            if (isCrewVisible) {
                clearCurrentRoute();
                clearRouteAnimation();
                setBalancedTrack(descriptor);
                drawTrackBackground(descriptor);
                animateTrack(descriptor);
            }
        } else {
            drawSourceRoute(descriptor);
        }
    }

    /**
     * Draws the static source route in the descriptor colour into sourceRouteCollection, with
     * crewMarker as its draw-once gate.
     */
    private void drawSourceRoute(MapRouteDescriptor descriptor) {
        if (mapView != null && crewMarker == null) {
            MapGeoPosition[] positions = descriptor.getCoordinates();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polyline = sourceRouteCollection.addPolyline(new Polyline(points));
                    polyline.setStrokeColor(descriptor.getColor());
                    polyline.setStrokeWidth(descriptor.getYandexWidth());
                }
                crewMarker = descriptor;
            }
        }
    }

    /**
     * Performs one step of the ripple zoom: a two-second linear move to the position at the given
     * zoom, north up and untilted. Completion goes to onZoomAnimationEnd, which may call this
     * method again with a slightly lower zoom.
     */
    private void moveToPosition(final MapGeoPosition position, final float zoom) {
        lastCenterPoint = new Point(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(lastCenterPoint, zoom, 0, 0);
        if (mapView != null && mapView.getMapWindow() != null) {
            mapView.getMapWindow().getMap().move(cameraPosition,
                    linearAnimation, cameraCallback -> onZoomAnimationEnd(zoom, position, cameraCallback));
        }
    }

    /**
     * Finds which existing placemarks are stale against the incoming items and removes them; it
     * never adds any. Each stored descriptor is paired with its incoming counterpart, the overlay,
     * found by type tag or, for driver and hash-identified markers, by hash. Non-negative types
     * are dropped when absent or when isSameMarker fails. Negative types go through per-type rules
     * that depend on screenType. If a removed placemark is still listed, the add loop in
     * refreshMapDescriptors creates it again.
     */
    private void updateMarkers(List<MapMarkerDescriptor> items) {
        List<PlacemarkMapObject> markersToRemove = new ArrayList<>();
        for (PlacemarkMapObject oldPlacemark : placemarkData.keySet()) {
            if (oldPlacemark == null) continue;
            MapMarkerDescriptor oldDescriptor = placemarkData.get(oldPlacemark);
            if (oldDescriptor == null) {
                continue;
            }
            MapMarkerDescriptor overlay;
            if (!isDriverMarker(oldDescriptor) && !oldDescriptor.isIdentifiedByHash()) {
                overlay = findOverlayByTag(oldDescriptor.getType(), items);
            } else {
                overlay = findOverlayById(oldDescriptor.getHash(), items);
            }
            if (oldDescriptor.getType() == null) {
                continue;
            }
            if (oldDescriptor.getType().intValue() >= 0
                    && (!containsMarker(items, oldDescriptor) || !isSameMarker(oldPlacemark, overlay, oldDescriptor))) {
                boolean historyMarker = isOrdersHistoryMarker(oldDescriptor);
                if (isInitialized != historyMarker) {
                    markersToRemove.add(oldPlacemark);
                    MapObjectTapListener tapListener = findTapListener(oldDescriptor);
                    if (tapListener != null) tapListeners.remove(tapListener);
                }
                markersToRemove.add(oldPlacemark);
                MapObjectTapListener tapListener = findTapListener(oldDescriptor);
                if (tapListener != null) tapListeners.remove(tapListener);
                continue;
            }
            // A non-negative type that is still listed and unchanged keeps its placemark. Only
            // negative types continue to the rules below.
            if (oldDescriptor.getType().intValue() >= 0) {
                continue;
            }
            // Driver markers are removed when isSameMarker fails or when isSameMapItem holds for
            // the stored and incoming descriptors.
            if (isDriverMarker(oldDescriptor)
                    && (!isSameMarker(oldPlacemark, overlay, oldDescriptor) || isSameMapItem(oldDescriptor, overlay))) {
                markersToRemove.add(oldPlacemark);
                continue;
            }
            if (oldDescriptor.isIdentifiedByHash() && !isSameMarker(oldPlacemark, overlay, oldDescriptor)) {
                markersToRemove.add(oldPlacemark);
                continue;
            }
            MapObjectTapListener tapListener;
            boolean historyMarker;
            // Each case keeps or drops the placemark by its type code and the current screenType.
            // Keeping means continuing without adding the placemark to markersToRemove.
            switch (oldDescriptor.getType().intValue()) {
                case -110:
                    if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (!isSameMapItem(oldDescriptor, overlay)) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    continue;
                case -108:
                    // -108 is kept only on STOPS_BUSES_ADDRESSES and only while it is still in
                    // items.
                    if (screenType == MapDisplayMode.STOPS_BUSES_ADDRESSES && containsMarker(items, oldDescriptor)) {
                        continue;
                    }
                    markersToRemove.add(oldPlacemark);
                    continue;
                case -105:
                    // -105 is kept while the repository is not updating and isTimeInRange holds
                    // for the descriptor's start and end times. Otherwise the marker is removed
                    // and the updating flag is cleared here, so on later refreshes these markers
                    // are judged by their time window alone.
                    if (!RoadEventsRepository.getInstance().isUpdating()
                            && isTimeInRange(oldDescriptor.getStartTime(), oldDescriptor.getEndTime())) {
                        continue;
                    }
                    RoadEventsRepository.getInstance().setUpdating(false);
                    markersToRemove.add(oldPlacemark);
                    continue;
                case -103:
                    // -103 is removed outside the five listed screens or when the incoming item
                    // differs. It is also removed when its orders-history flag differs from
                    // isInitialized.
                    if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            && screenType != MapDisplayMode.MAIN_SCREEN_CREWS
                            && screenType != MapDisplayMode.RIPPLE_ANIMATION
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    } else if (!isSameMapItem(oldDescriptor, overlay)) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    // This method runs before refreshMapDescriptors assigns isInitialized, so
                    // isInitialized still holds the value set for the last clickable descriptor of
                    // the previous refresh. A marker whose own history flag differs is dropped so
                    // that addMarker recreates it with its current flag.
                    historyMarker = isOrdersHistoryMarker(oldDescriptor);
                    if (isInitialized != historyMarker) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    continue;
                case -102:
                    // -102 goes when it is no longer listed or when the incoming copy is at a
                    // different position. Placemarks of negative types are never moved in place,
                    // because animateMarker does nothing for them.
                    if (!containsMarker(items, oldDescriptor)) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (overlay != null && !GeoUtils.latLngEquals(overlay.getPosition(), oldDescriptor.getPosition())) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    continue;
                case -101:
                    // On MAIN_SCREEN_CREWS, -101 is kept while the item matches; on
                    // PRE_SCREEN_CREWS it is always dropped. On any other screen it must be one of
                    // the four listed screens, match, and pass the history check.
                    if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                        if (!isSameMapItem(oldDescriptor, overlay)) {
                            markersToRemove.add(oldPlacemark);
                            tapListener = findTapListener(oldDescriptor);
                            if (tapListener != null) tapListeners.remove(tapListener);
                        }
                        continue;
                    }
                    if (screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            && screenType != MapDisplayMode.RIPPLE_ANIMATION
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (!isSameMapItem(oldDescriptor, overlay)) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    historyMarker = isOrdersHistoryMarker(oldDescriptor);
                    if (isInitialized != historyMarker) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    continue;
                case -100:
                    // -100 is dropped when the special-transport screen has no coordinates, when
                    // its free state changed, or when the item differs. On MAIN_SCREEN_CREWS it
                    // also needs equal getOverlayTag values for both descriptors.
                    if (screenType == MapDisplayMode.SPECIAL_TRANSPORT_CREW_IN_WORK && !hasJaldaToCoords()) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (overlay != null && oldDescriptor.isFree() != overlay.isFree()) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (!isSameMapItem(oldDescriptor, overlay)) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    if (screenType == MapDisplayMode.MAIN_SCREEN_CREWS) {
                        Integer overlayTag1 = getOverlayTag(overlay);
                        Integer overlayTag2 = getOverlayTag(oldDescriptor);
                        if (overlayTag1 != null && overlayTag2 != null && overlayTag1.equals(overlayTag2)) {
                            continue;
                        }
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                        continue;
                    }
                    // Outside the six listed screens a -100 marker is kept, except on
                    // PRE_SCREEN_CREWS, where it is dropped.
                    if (screenType != MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                            && screenType != MapDisplayMode.RIPPLE_ANIMATION
                            && screenType != MapDisplayMode.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                            && screenType != MapDisplayMode.SPECIAL_TRANSPORT_CREW_ASSIGNED
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                            && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                        if (screenType == MapDisplayMode.PRE_SCREEN_CREWS) {
                            markersToRemove.add(oldPlacemark);
                            tapListener = findTapListener(oldDescriptor);
                            if (tapListener != null) tapListeners.remove(tapListener);
                        }
                        continue;
                    }
                    if (!isSameMapItem(oldDescriptor, overlay)) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    historyMarker = isOrdersHistoryMarker(oldDescriptor);
                    if (isInitialized != historyMarker) {
                        markersToRemove.add(oldPlacemark);
                        tapListener = findTapListener(oldDescriptor);
                        if (tapListener != null) tapListeners.remove(tapListener);
                    }
                    continue;
                case -99:
                    // -99 is kept only on CHAT while listed. Negative types not named in the
                    // switch keep their placemarks.
                    if (screenType == MapDisplayMode.CHAT && containsMarker(items, oldDescriptor)) {
                        continue;
                    }
                    markersToRemove.add(oldPlacemark);
                    continue;
                default:
                    continue;
            }
        }

        // Removal happens after the loop because removing from placemarkData while iterating its
        // key set would throw ConcurrentModificationException. Errors from the collection are
        // logged rather than thrown, so the remaining placemarks are still removed.
        for (PlacemarkMapObject placemark : markersToRemove) {
            if (placemark != null && placemark.isValid()) {
                placemarkData.remove(placemark);
            }
            if (placemark != null && placemark.isValid()) {
                try {
                    placemarkCollection.remove(placemark);
                } catch (Throwable t) {
                    ErrorLogger.getInstance().logError(t);
                }
            }
        }
    }

    /**
     * Clears route layers whose data changed or is no longer shown. Drawing happens later in
     * refreshMapDescriptors, and only for routes whose gate field is null.
     */
    private void updateRoutes() {
        if (mapView == null) return;
        // On CHAT and DRIVER_LOCATION the else branch clears every route layer and gate. On other
        // screens each layer is checked against the current order.
        if (screenType != MapDisplayMode.CHAT && screenType != MapDisplayMode.DRIVER_LOCATION) {
            OrderFacade orderFacade = OrderFacade.getInstance();
            CreatedOrder createdOrder = orderFacade.getCreatedOrder();
            // The reference track comes from the created order when one exists, otherwise from the
            // facade's getOrderComment.
            MapGeoPosition[] orderComment;
            if (createdOrder != null) {
                orderComment = createdOrder.getTrack();
            } else {
                orderComment = orderFacade.getOrderComment();
            }

            boolean isExtendedAddressModified = createdOrder != null && createdOrder.isAddressesChanged();

            // Operator precedence matters here. The departureMarker check applies only to the
            // bracketed order-track tests. The group, route-to-source and screen tests clear the
            // order track on their own, even when departureMarker is already null.
            if (departureMarker != null
                    && (orderComment == null || orderComment.length == 0 || orderFacade.positionsEqual(departureMarker.getCoordinates(), orderComment)
                    || isExtendedAddressModified || isMyLocationAllowed())
                    || DraraRexManager.getInstance().isBusesGroup()
                    || DraraRexManager.getInstance().isJaldaTo()
                    || DraraRexManager.getInstance().isPartnerGroup()
                    || (createdOrder != null && createdOrder.getRouteToSourceAddress() != null && createdOrder.getRouteToSourceAddress().length > 0)
                    || screenType == MapDisplayMode.PRE_SCREEN_CREWS
                    || screenType == MapDisplayMode.ORDER_EDIT) {
                clearTrackAnimation();
                clearCurrentPointObject();
                clearRouteTrack();
                clearAssignedTrack();
                departureMarker = null;
            }

            MapGeoPosition[] orderTrack2 = null;
            if (createdOrder != null) {
                orderTrack2 = createdOrder.getRouteToReleasePoint(false);
            }

            boolean isReleaseAddressModified = createdOrder != null && createdOrder.isReleasePointChanged();

            if (destinationMarker != null && (orderTrack2 == null || orderTrack2.length == 0 || isReleaseAddressModified
                    || orderFacade.positionsEqual(destinationMarker.getCoordinates(), orderTrack2))) {
                clearReleaseRoute();
                destinationMarker = null;
            }

            MapGeoPosition[] orderTrack3 = null;
            if (createdOrder != null) {
                orderTrack3 = createdOrder.getRouteToSourceAddress();
            }

            // The source route survives only while the order has a non-empty route to the source
            // address for which positionsEqual is false, and even then ORDER_EDIT drops it.
            // Without such a route it is always dropped.
            if (crewMarker != null) {
                if (orderTrack3 != null && orderTrack3.length != 0
                        && !orderFacade.positionsEqual(crewMarker.getCoordinates(), orderTrack3)) {
                    if (screenType == MapDisplayMode.ORDER_EDIT || screenType == MapDisplayMode.CHAT) {
                        clearSourceRoute();
                        crewMarker = null;
                    }
                } else {
                    clearSourceRoute();
                    crewMarker = null;
                }
            }

            // With a created order, the animated crew track stays only when the facade has a
            // suggested crew, the order has a route to the source, and either no track is drawn
            // yet or positionsEqual is false. In every other case its pieces, loop and background
            // are cleared, and routeMarker is reset.
            if (createdOrder != null) {
                boolean keepRoute = false;
                if (orderFacade.hasSuggestedCrew() && createdOrder.getRouteToSourceAddress() != null
                        && createdOrder.getRouteToSourceAddress().length != 0) {
                    keepRoute = routeMarker == null
                            || !orderFacade.positionsEqual(routeMarker.getCoordinates(), createdOrder.getRouteToSourceAddress());
                }
                if (!keepRoute) {
                    clearCurrentRoute();
                    clearRouteAnimation();
                    clearTrackPolyline();
                    routeMarker = null;
                }
            } else if (routeMarker != null
                    && (orderComment == null || orderComment.length == 0 || orderFacade.positionsEqual(routeMarker.getCoordinates(), orderComment))) {
                clearCurrentRoute();
                clearRouteAnimation();
                clearTrackPolyline();
                routeMarker = null;
            }

            // The bus route stays only while routes are enabled, the screen is
            // STOPS_BUSES_ADDRESSES, and the selected route id equals lastUpdateTime as stored by
            // drawBusRoute. With no selected route the id is 0.
            if (assignedCrewMarker != null) {
                Route route = RoutesState.getInstance().getSelectedRoute();
                long rid = route != null ? route.getId() : 0L;
                if (assignedCrewMarker != null
                        && !(RoutesState.getInstance().isEnabled()
                        && screenType == MapDisplayMode.STOPS_BUSES_ADDRESSES
                        && rid == lastUpdateTime)) {
                    clearDestRouteTrack();
                }
            }

            // For an order that is part of a combination, the combined track is cleared unless the
            // screen is ORDERED_CREW_AND_DEPARTURE_ADDRESS with positionsEqual false. In the
            // else-if, && binds tighter than ||, so it also clears for an order that can be
            // combined but is not, or on any other screen.
            if (suggestedCrewMarker != null
                    && createdOrder != null
                    && createdOrder.isPartOfCombined()
                    && (screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                    || orderFacade.positionsEqual(suggestedCrewMarker.getCoordinates(), createdOrder.getRouteToCombinedComboTrack()))) {
                clearCombinedTrack();
            } else if (suggestedCrewMarker != null
                    && createdOrder != null
                    && (createdOrder.isCanBeCombined() && !createdOrder.isPartOfCombined()
                    || screenType != MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                clearCombinedTrack();
            }

            // The destination route stays only on ORDERED_CREW_AND_ARRIVAL_ADDRESS while
            // positionsEqual is false for it. Without a created order it is left as is.
            // clearDestRoute also resets clientMarker.
            if (clientMarker != null && createdOrder != null
                    && (screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                    || orderFacade.positionsEqual(clientMarker.getCoordinates(), createdOrder.getRouteToDestAddress()))) {
                clearDestRoute();
            } else if (clientMarker != null
                    && createdOrder != null
                    && screenType != MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                clearDestRoute();
            }
        } else {
            clearTrackAnimation();
            clearCurrentPointObject();
            clearAssignedTrack();
            departureMarker = null;
            clearReleaseRoute();
            destinationMarker = null;
            clearSourceRoute();
            crewMarker = null;
            clearCurrentRoute();
            clearRouteAnimation();
            clearTrackPolyline();
            routeMarker = null;
            clearDestRouteTrack();
            clearCombinedTrack();
            clearDestRoute();
        }
    }

    /**
     * Converts a screen point to map coordinates after moving it up by the map_road_event_offset
     * dimension, truncated to whole pixels and clamped at the top edge. With a 40 px offset, (200,
     * 300) is read at (200, 260) and (200, 20) at (200, 0). Returns null without a map window or
     * when no world point exists there.
     */
    @Override
    public MapGeoPosition createPosition(double x, double y) {
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) return null;
            Point point = mapWindow.screenToWorld(new ScreenPoint((float) x, (float) Math.max(y, 0)));
            if (point != null) {
                return new MapGeoPosition(point.getLatitude(), point.getLongitude());
            }
        }
        return null;
    }

    /**
     * Builds the layer stack once the map exists; initCameraListener calls it during onStart2.
     * Each call adds new collections, and the layers draw in the order given only by the explicit
     * z-index values.
     */
    public final void createMapCollections() {
        if (mapView != null && mapView.getMapWindow() != null) {
            mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addPlacemark();
            backgroundCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            backgroundCollection.setZIndex(1.0f);
            destRouteCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            destRouteCollection.setZIndex(2.0f);
            combinedTrackCollection = mapView.
                    getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            combinedTrackCollection.setZIndex(3.0f);
            arrivalRouteCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            arrivalRouteCollection.setZIndex(4.0f);
            routeCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            routeCollection.setZIndex(1.0f);
            trackCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            trackCollection.setZIndex(5.0f);
            assignedTrackCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            assignedTrackCollection.setZIndex(6.0f);
            sourceRouteCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            sourceRouteCollection.setZIndex(7.0f);
            releaseRouteCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            releaseRouteCollection.setZIndex(8.0f);
            trackPolylineCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            trackPolylineCollection.setZIndex(9.0f);
            combinedRouteCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            combinedRouteCollection.setZIndex(10.0f);
            placemarkCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            placemarkCollection.setZIndex(11.0f);
            circleCollection = mapView.getMapWindow()
                    .getMap()
                    .getMapObjects()
                    .addCollection();
            circleCollection.setZIndex(12.0f);
        }
    }

    /**
     * True only on ORDERS_HISTORY_DETAIL, and only for the three listed type codes. The result
     * selects the history variant in createMarkerView and drives the history checks in
     * updateMarkers.
     */
    public boolean isOrdersHistoryMarker(MapMarkerDescriptor markerDescriptor) {
        return markerDescriptor != null
                && (markerDescriptor.getType().intValue() == -100
                || markerDescriptor.getType().intValue() == -103
                || markerDescriptor.getType().intValue() == -101)
                && screenType == MapDisplayMode.ORDERS_HISTORY_DETAIL;
    }

    /**
     * Camera-move callback. A zoom refresh keeps canMoveCamera false until animateZoomStep reaches
     * the target; otherwise centring is unlocked now.
     */
    public final void onCameraIdle(MapGeoPosition position, boolean success) {
        if (shouldRefreshZoom()) {
            recenterOnPosition(position);
        } else {
            canMoveCamera = true;
        }
    }

    /**
     * No-op while a route is shown and loaded. canMoveCamera doubles as a busy flag, so calls made
     * during a running move are dropped.
     */
    @Override
    public void centerOnPosition(final MapGeoPosition position, boolean useSmoothAnimation) {
        if (RoutesState.getInstance().isEnabled()
                && !RoutesState.getInstance().isLoading()) {
            return;
        }
        if (!canMoveCamera || mapView == null || mapView.getMapWindow() == null || position == null
                || !position.withCoordinates()) return;
        setFullFocusRect();
        // In CREATE_ORDER mode, a smooth move is used only once isMapReady is true.
        if (mode == AbstractAddressMap.MapMode.CREATE_ORDER) {
            useSmoothAnimation = useSmoothAnimation & isMapReady;
        }
        // canMoveCamera is cleared before the move starts, so overlapping calls are dropped. The
        // instant branch sets it back at once; the smooth branch does so through onCameraIdle.
        canMoveCamera = false;
        Point cPoint;
        // On the ripple and available-crews screens, or with the camera unlocked, the camera
        // centres on the position itself. Otherwise offsetForPin moves the target south so that
        // the position lands under the pin instead of at the view centre.
        if (!isCameraLocked || screenType == MapDisplayMode.RIPPLE_ANIMATION
                || screenType == MapDisplayMode.SPECIAL_TRANSPORT_RIPPLE_ANIMATION
                || screenType == MapDisplayMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            cPoint = new Point(position.getLatitude(), position.getLongitude());
        } else {
            MapGeoPosition pinPosition = offsetForPin(position, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
            cPoint = new Point(pinPosition.getLatitude(), pinPosition.getLongitude());
        }
        // The zoom is kept, while azimuth and tilt are reset to 0.
        CameraPosition cameraPosition = new CameraPosition(cPoint, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0, 0);
        if (useSmoothAnimation) {
            mapView.getMapWindow()
                    .getMap()
                    .move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.35f), cameraCallback -> {
                        onCameraIdle(position, cameraCallback);
                    });
        } else {
            mapView.getMapWindow().getMap().move(cameraPosition);
            canMoveCamera = true;
        }
    }

    /**
     * Ignores intermediate frames and acts only at the end of a move, whether it came from code or
     * from a gesture; each finished move switches isAutoCenterEnabled off. The position published
     * on positionSubject is the point under the pin when the camera is locked, otherwise the
     * camera target. It is published only when it lies inside the service area, with
     * animationStart and the geocode start time given the same timestamp.
     */
    public final void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean moveFinished) {
        if (!moveFinished) return;
        isAutoCenterEnabled = false;
        if (canAutoUpdateMap()) {
            MapGeoPosition position = new MapGeoPosition();
            position.setLatitude(cameraPosition.getTarget().getLatitude());
            position.setLongitude(cameraPosition.getTarget().getLongitude());
            if (isCameraLocked) {
                MapGeoPosition realPosition = offsetForPin(position, cameraPosition.getZoom(), true);
                LatLng latLng = new LatLng(realPosition.getLatitude(), realPosition.getLongitude());
                if (GeocodingManager.getInstance().isInsideServiceArea(latLng)) {
                    animationStart = System.currentTimeMillis();
                    realPosition.setGeocodeStartTime(animationStart);
                    positionSubject.onNext(realPosition);
                }
            } else {
                LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                if (GeocodingManager.getInstance().isInsideServiceArea(latLng)) {
                    animationStart = System.currentTimeMillis();
                    position.setGeocodeStartTime(animationStart);
                    positionSubject.onNext(position);
                }
            }
        }
    }

    /**
     * Returning true marks the tap as handled, so MapKit does not pass it on to objects underneath
     * or to the map.
     */
    public final boolean onPlacemarkTap(MapMarkerDescriptor descriptor, MapObject mapObject,
                                        Point point) {
        notifyItemSelected(descriptor);
        return true;
    }

    /**
     * Runs one second after the last order-track piece. If the descriptor still resolves to no
     * positions, setBalancedTrack is called for it.
     */
    public final void ensureBalancedTrack(MapRouteDescriptor descriptor, Long tick) {
        MapGeoPosition[] positions = resolveRoutePositions(descriptor);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(descriptor);
        }
    }

    /**
     * The dimmer is a hole-free polygon spanning latitude ±89.3 and longitude ±179.9999, filled
     * with a semi-transparent colour. It lives in backgroundCollection at z-index 1, below all
     * routes and markers. Turning loading on while the dimmer already exists does nothing.
     */
    @Override
    public void setAddressLoading(boolean isLoading) {
        if (isLoading) {
            if (backgroundPolygon == null) {
                List<Point> outerRingPoints = new ArrayList<>();
                outerRingPoints.add(new Point(-89.3, 179.9999));
                outerRingPoints.add(new Point(89.3, 179.9999));
                outerRingPoints.add(new Point(89.3, -179.9999));
                outerRingPoints.add(new Point(-89.3, -179.9999));
                LinearRing outerRing = new LinearRing(outerRingPoints);
                List<LinearRing> holes = new ArrayList<>();
                Polygon polygon = new Polygon(outerRing, holes);
                backgroundPolygon = backgroundCollection.addPolygon(polygon);
                backgroundPolygon.setStrokeWidth(0);
                backgroundPolygon.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
            }
        } else {
            if (backgroundPolygon != null && backgroundPolygon.isValid()) {
                backgroundCollection.remove(backgroundPolygon);
                backgroundPolygon = null;
            }
        }
    }

    /**
     * The order of steps matters. departureMarker is nulled so drawAssignedTrack's gate opens, and
     * the static track is drawn into assignedTrackCollection. 250 ms later the animated pieces are
     * removed and isCrewVisible is set back to true. departureMarker is then set to the descriptor
     * even if canDrawAssignedTrack refused, which keeps later calls from drawing the track again.
     */
    public final void onOrderTrackFinished(MapRouteDescriptor descriptor, Long tick) {
        canStartOrderTrack = true;
        departureMarker = null;
        drawAssignedTrack(descriptor);
        scheduleClearCurrentPoint();
        departureMarker = descriptor;
    }

    /**
     * tick runs from 1 to count, so the index runs from count - 1 down to 0. With count 4, slots
     * 3, 2, 1 and 0 are drawn in that order, from the end of positions back to the start; null
     * slots draw nothing.
     */
    public final void drawOrderTrackSegment(int count, Polyline[] polylines, MapRouteDescriptor descriptor, Long tick) {
        addTrackSegment(polylines[count - tick.intValue()], descriptor.getYandexWidthPx(), descriptor.getRouteColor(getContext()));
    }

    /**
     * Uses the same indexing as drawOrderTrackSegment, but the pieces go to
     * combinedRouteCollection through addRouteSegment.
     */
    public final void drawTrackSegment(int count, Polyline[] polylines, MapRouteDescriptor descriptor, Long tick) {
        addRouteSegment(polylines[count - tick.intValue()], descriptor.getYandexWidthPx(), descriptor.getRouteColor(getContext()));
    }

    /**
     * Resumes MapKit and the MapView before the base class shows the alert.
     */
    @Override
    public void showAlert() {
        MapKitFactory.getInstance().onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        super.showAlert();
    }

    /**
     * Runs on the main thread one second after the last crew-track piece. The finished pieces are
     * removed while the background line stays, positions are rebuilt if they resolve empty, and
     * animateTrack starts the next pass, which replaces crewMarkersTask.
     */
    public final void restartTrackAnimation(MapRouteDescriptor descriptor, Long tick) {
        routeMarker = descriptor;
        clearCurrentRoute();
        MapGeoPosition[] positions = resolveRoutePositions(descriptor);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(descriptor);
        }
        animateTrack(descriptor);
    }

    /**
     * Null placemarks are ignored, and a null map is recreated so the first put after a reset
     * still works.
     */
    public final void putPlacemarkData(PlacemarkMapObject mapObject, MapMarkerDescriptor descriptor) {
        if (mapObject == null) return;
        if (placemarkData == null) {
            placemarkData = new HashMap<>();
        }
        placemarkData.put(mapObject, descriptor);
    }

    /**
     * Returns the milliseconds per zoom tick, inversely proportional to the zoom gap and never
     * above 100. Going from zoom 12 to 16, the gap of 4 gives 25 ms; any gap of 1 or less gives
     * 100 ms.
     */
    public final long calculateAnimationDuration(float currentZoom, float finalZoom) {
        return (long) Math.max(0, 100 / Math.max(1, Math.abs(currentZoom - finalZoom)));
    }

    /**
     * Each frame writes the interpolated point into startKeyPoint and makes it the descriptor's
     * current key point, so a cancelled step can resume from where the marker stopped. The frame
     * then updates the current address and moves the placemark.
     */
    public final void onMarkerAnimationUpdate(final KeyPoint startKeyPoint, MapMarkerDescriptor finalDescriptor,
                                              PlacemarkMapObject clusteredPlacemark,
                                              ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng animatedLatLng = (LatLng) animation.getAnimatedValue();
            if (animatedLatLng != null) {
                if (startKeyPoint != null) {
                    startKeyPoint.setLatLng(animatedLatLng);
                }
                if (finalDescriptor != null) {
                    finalDescriptor.setCurrentKeyPoint(startKeyPoint);
                }
                setCurrentAddress(animatedLatLng.latitude, animatedLatLng.longitude);
                setMarkerGeometry(clusteredPlacemark, new Point(animatedLatLng.latitude, animatedLatLng.longitude));
            }
        }
    }

    /**
     * Returns the zoom change per tick, 25 / duration. 25 ms gives 1.0 level per tick and 100 ms
     * gives 0.25, so any gap of one level or more takes about four ticks.
     */
    public final float calculateInterpolation(long duration) {
        return Math.max(0, 100f / duration * .25f);
    }

    /**
     * Entry point for the delayed start that scheduleMarkerAnimation schedules.
     */
    public final void animateNextPoint(PlacemarkMapObject placemark) {
        animateMarker(placemark);
    }

    /**
     * Ramps the zoom to the default level around the position, with interval ticks every duration
     * ms starting immediately. From zoom 12 to 16: duration is 25 ms, the step is 1.0 and each
     * move animates for 0.025 s, giving moves to 13, 14, 15 and 16. The next tick finds the target
     * reached and disposes the chain. If the camera is already at the default zoom, the first tick
     * ends the chain.
     */
    @Override
    public void recenterOnPosition(MapGeoPosition position) {
        if (mapView == null || mapView.getMapWindow() == null) return;
        setFullFocusRect();
        canMoveCamera = false;
        final float defaultZoom = MapSettings.getInstance().getDefaultZoom();
        final float startZoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
        long duration = calculateAnimationDuration(startZoom, defaultZoom);
        float time = defaultZoom == startZoom ? 0.55f : duration / 1000.0f;
        Animation animation = new Animation(Animation.Type.SMOOTH, time);
        final float zoomStep = calculateInterpolation(duration);
        zoomAnimation = Flowable.interval(0L, duration, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> animateZoomStep(position, defaultZoom, zoomStep, animation, tick));
    }

    /**
     * Resets only the four gate fields and leaves the layers in place. The next refresh can then
     * draw those routes again.
     */
    public final void clearRouteData() {
        departureMarker = null;
        destinationMarker = null;
        crewMarker = null;
        routeMarker = null;
    }

    /**
     * Steps the zoom toward targetZoom by zoomStep while keeping position under the pin. Reaching
     * the target disposes zoomAnimation and sets canMoveCamera back to true.
     */
    public final void animateZoomStep(MapGeoPosition position,
                                      float targetZoom,
                                      float zoomStep,
                                      Animation animation,
                                      Long tick) {
        // The pin offset is recomputed on every tick from the map as currently shown, because the
        // distance in degrees between pin and centre changes with zoom.
        MapGeoPosition pinPosition = offsetForPin(position, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
        Point cPoint = new Point(pinPosition.getLatitude(), pinPosition.getLongitude());
        float zoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
        if (zoom > targetZoom) {
            zoom = zoom - zoomStep;
        } else if (zoom < targetZoom) {
            zoom = zoom + zoomStep;
        } else {
            zoomAnimation.dispose();
            canMoveCamera = true;
        }
        // Snapping to the target stops the zoom from overshooting. With target 16, zoom 16.1 and
        // step 0.25, the next value is 15.85, which is within one step of the target, so the move
        // goes to exactly 16.
        zoom = (Math.abs(targetZoom - zoom) <= zoomStep) ? targetZoom
                : zoom;
        CameraPosition cameraPosition = new CameraPosition(cPoint, zoom, 0, 0);
        mapView.getMapWindow()
                .getMap()
                .move(cameraPosition, animation, null);
    }

    /**
     * Applies a full list of descriptors; a null list or clear = true removes every placemark
     * first. Stale placemarks and route layers are removed before anything is drawn, so
     * findPlacemarkFor and the route gates see the pruned state. The list is then sorted in place
     * with crewKeyPointComparator, which reorders the caller's list.
     */
    @Override
    public void refreshMapDescriptors(List<MapMarkerDescriptor> items, boolean clear) {
        if (items == null || clear) {
            clearPlacemarks();
        }
        if (mapView == null || items == null) return;
        updateMarkers(items);
        updateRoutes();
        Collections.sort(items, MarkerFactory.crewKeyPointComparator());
        // lastTimestamp staggers the start of new moving markers. The first new placemark starts
        // at once, and each later one waits for the gap between its first key point and the
        // previous marker's, never less than 0. First key points 2500 ms apart give a 2500 ms
        // delay. If the first marker's queue is empty, lastTimestamp stays null, so the next
        // marker also starts at once.
        Calendar lastTimestamp = null;
        for (MapMarkerDescriptor markerDescriptor : items) {
            if (markerDescriptor != null && markerDescriptor.isClickable()) {
                LatLng coord = markerDescriptor.getPosition();
                Point cPoint = new Point(coord.latitude, coord.longitude);
                PlacemarkMapObject oldPlacemark = findPlacemarkFor(markerDescriptor);
                // Positive types get their opacity refreshed even when the placemark already
                // exists.
                if (oldPlacemark != null && markerDescriptor.getType().intValue() > 0) {
                    oldPlacemark.setOpacity(getMarkerOpacity(markerDescriptor));
                }
                // isInitialized ends up holding the history flag of the last clickable descriptor;
                // updateMarkers compares against it on the next refresh.
                isInitialized = isOrdersHistoryMarker(markerDescriptor);
                if (oldPlacemark == null) {
                    PlacemarkMapObject placemark = addMarker(markerDescriptor, cPoint);
                    if (markerDescriptor.getType().intValue() > 0) {
                        placemark.setOpacity(getMarkerOpacity(markerDescriptor));
                    }
                    if (lastTimestamp == null) {
                        scheduleMarkerAnimation(placemark, 0);
                        KeyPoint firstPoint = markerDescriptor.getKeyPointQueue().peek();
                        if (firstPoint != null) {
                            lastTimestamp = firstPoint.getTimeInCalendarFormat();
                        }
                    } else {
                        KeyPoint firstPoint = markerDescriptor.getKeyPointQueue().peek();
                        if (firstPoint != null) {
                            Calendar currentTimeStamp = firstPoint.getTimeInCalendarFormat();
                            long delay = currentTimeStamp.getTimeInMillis() - lastTimestamp.getTimeInMillis();
                            scheduleMarkerAnimation(placemark, Math.max(delay, 0L));
                            lastTimestamp = currentTimeStamp;
                        }
                    }
                } else {
                    MapMarkerDescriptor oldDescriptor = placemarkData.get(oldPlacemark);
                    // While a payment is pending, an existing marker's icon is rebuilt and
                    // re-anchored. The same rebuild follows below for any non-zero type.
                    if (OrderFacade.getInstance().isPaymentPending()
                            && oldDescriptor != null) {
                        MapIconView markerView;
                        if (markerDescriptor.getType().intValue() > 0) {
                            markerView = createScaledMarkerView(markerDescriptor,
                                    getZoomRadius(markerDescriptor));
                        } else {
                            markerView = createMarkerView(markerDescriptor, isOrdersHistoryMarker(markerDescriptor));
                        }
                        if (markerView != null) {
                            oldPlacemark.setIcon(createMarkerImage(markerView));
                            if (isDriverMarker(markerDescriptor)) {
                                if (markerDescriptor.isPinned()) {
                                    // Driver icons are anchored near their top: at 0.1 of the
                                    // height when pinned and 0.25 otherwise, rather than at the
                                    // centre.
                                    oldPlacemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.1f)));
                                } else {
                                    oldPlacemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.25f)));
                                }
                            }
                        }
                    }
                    // Non-zero types get a new icon, copy the incoming data into the stored
                    // descriptor and continue their key-point animation. Type 0 is simply moved to
                    // the new point.
                    if (markerDescriptor.getType().intValue() != 0) {
                        MapIconView markerView;
                        if (markerDescriptor.getType().intValue() > 0) {
                            markerView = createScaledMarkerView(markerDescriptor,
                                    getZoomRadius(markerDescriptor));
                        } else {
                            markerView = createMarkerView(markerDescriptor, isOrdersHistoryMarker(markerDescriptor));
                        }
                        if (markerView != null) {
                            oldPlacemark.setIcon(createMarkerImage(markerView));
                            if (isDriverMarker(markerDescriptor)) {
                                if (markerDescriptor.isPinned()) {
                                    oldPlacemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.1f)));
                                } else {
                                    oldPlacemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.25f)));
                                }
                            }
                        }
                        copyMarkerData(oldPlacemark, markerDescriptor);
                        animateMarker(oldPlacemark);
                    } else {
                        setMarkerGeometry(oldPlacemark, cPoint);
                    }
                }
                // Type 1 markers log their key-point queue under the MARKERS_ANIM tag on every
                // refresh.
                if (markerDescriptor.getType().intValue() == 1) {
                    ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", markerDescriptor.getKeyPointQueue().toString());
                }
            } else if (markerDescriptor != null && !markerDescriptor.isClickable()) {
                // Non-clickable descriptors carry geometry. Single routes go through drawRouteItem
                // and its per-layer gates; polyline sets go through drawRouteCollection.
                if (markerDescriptor instanceof MapRouteDescriptor) {
                    MapRouteDescriptor routeDescriptor = (MapRouteDescriptor) markerDescriptor;
                    this.drawRouteItem(routeDescriptor);
                } else if (markerDescriptor instanceof MapPolylineDescriptor) {
                    MapPolylineDescriptor polylineDescriptor = (MapPolylineDescriptor) markerDescriptor;
                    this.drawRouteCollection(polylineDescriptor);
                }
            }
        }
    }

    /**
     * Runs 100 ms after a one-finger touch that no second finger cancelled. The map can then pan
     * but not zoom, and cameraFixed makes ACTION_MOVE keep updating the gesture focus.
     */
    public final void enableScrollGestures() {
        if (mapView != null) {
            cameraFixed = true;
            mapView.getMapWindow().getMap().setScrollGesturesEnabled(true);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Posts to the view's handler, so the clear runs on the UI thread 250 ms later, after the
     * static assigned track has been drawn.
     */
    public final void scheduleClearCurrentPoint() {
        postDelayed(this::clearCurrentPointObject, 250);
    }

    /**
     * Fits the camera around every position in the list, then zooms out by 0.8 to leave a margin;
     * a fitting zoom of 14 becomes 13.2. Skipped while a loaded route is shown or in combined
     * mode. Unlike showPositions, it does not change the focus rect.
     */
    @Override
    public void fitCameraToPositionList(MapGeoPosition position, List<MapGeoPosition> polyline) {
        if (RoutesState.getInstance().isEnabled()
                && !RoutesState.getInstance().isLoading()) return;
        if (mapView != null && !isCombinedMode() && mapView.getMapWindow() != null) {
            List<Point> points = new ArrayList<>();
            for (MapGeoPosition mapGeoPosition : polyline) {
                points.add(
                        new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude()));
            }
            Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(
                    new Polyline(points)));
            CameraPosition cameraPosition = mapView.getMapWindow().getMap()
                    .cameraPosition(geometry);
            cameraPosition = new CameraPosition(cameraPosition.getTarget(),
                    cameraPosition.getZoom() - .8f,
                    cameraPosition.getAzimuth(),
                    cameraPosition.getTilt());
            mapView.getMapWindow().getMap().move(cameraPosition,
                    new Animation(Animation.Type.SMOOTH, 0.35f), null);
        }
    }

    /**
     * Also empties drawnRouteItems, which is what lets drawRouteCollection draw again.
     */
    public final void clearRouteTrack() {
        if (routeCollection != null && routeCollection.isValid()) {
            routeCollection.clear();
        }
        drawnRouteItems.clear();
    }

    /**
     * Performs the same fit as fitCameraToPositionList, but first sets the focus rect to exclude
     * bottomPadding, so the fit uses only the uncovered part of the view. The move is a 0.175 s
     * linear one.
     */
    @Override
    public void showPositions(MapGeoPosition deviceCenter, MapGeoPosition[] positions) {
        if (RoutesState.getInstance().isEnabled()
                && !RoutesState.getInstance().isLoading()) return;
        if (mapView != null && !isCombinedMode() && mapView.getMapWindow() != null) {
            setFocusRectWithPadding();
            List<Point> points = new ArrayList<>();
            for (MapGeoPosition mapGeoPosition : positions) {
                points.add(new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude()));
            }
            Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(
                    new Polyline(points)));
            CameraPosition cameraPosition = mapView.getMapWindow().getMap()
                    .cameraPosition(geometry);
            cameraPosition = new CameraPosition(cameraPosition.getTarget(),
                    cameraPosition.getZoom() - .8f,
                    cameraPosition.getAzimuth(),
                    cameraPosition.getTilt());
            mapView.getMapWindow().getMap().move(cameraPosition,
                    new Animation(Animation.Type.LINEAR, 0.175f), null);
        }
    }

    /**
     * tapListeners is created here, and findTapListener and addMarker use it unchecked, so this
     * must run before the first refreshMapDescriptors. The camera listener is kept in a field because
     * MapKit holds listeners weakly.
     */
    public void initCameraListener() {
        tapListeners = new HashMap<>();
        cameraListener = (map, cameraPosition, cameraUpdateReason, b)
                -> onCameraPositionChanged(map, cameraPosition, cameraUpdateReason, b);
        if (mapView != null) {
            mapView.getMapWindow().getMap().addCameraListener(cameraListener);
        }
        // createMapCollections needs mapView. With mapView null it does nothing and the layers
        // stay null.
        createMapCollections();
    }

    /**
     * Chains the ripple zoom. Each time a two-second move completes with the zoom above 13 and
     * shouldShowRippleAnimation true, the next move goes 0.04 lower. Starting from 15 that is
     * about 50 moves, roughly 100 seconds, down to 13, where cameraFrozen is cleared. A move that
     * did not complete leaves cameraFrozen unchanged.
     */
    public final void onZoomAnimationEnd(float currentZoom, MapGeoPosition position, boolean isCameraCallback) {
        if (isCameraCallback) {
            if (currentZoom > 13f && shouldShowRippleAnimation()) {
                moveToPosition(position, currentZoom - 0.04f);
            } else {
                cameraFrozen = false;
            }
        }
    }

    /**
     * The success flag is passed on as centerOnPosition's choice of smooth animation.
     */
    @Override
    public void moveCameraTo(MapGeoPosition position, boolean success) {
        centerOnPosition(position, success);
    }

    /**
     * Jumps without animation to currentPosition at the default zoom and records that zoom in
     * zoomAfterAnimation. Nothing happens before a current position is known.
     */
    public void moveToInitialPosition() {
        if (currentPosition != null && mapView != null) {
            zoomAfterAnimation = MapSettings.getInstance().getDefaultZoom();
            CameraPosition cameraPosition = new CameraPosition(currentPosition.getPoint(),
                    MapSettings.getInstance().getDefaultZoom(),
                    0, 0);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * The marker animation starts after delay on the main thread. The handle goes into
     * scheduledMarkerTasks.
     */
    public final void scheduleMarkerAnimation(PlacemarkMapObject mapObjects, long delay) {
        // The result is observed on the main thread, where animateNextPoint touches the placemark.
        // Errors are only logged.
        Disposable disposable = Completable
                .timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> animateNextPoint(mapObjects),
                        throwable -> ErrorLogger.getInstance().logError(throwable));
        scheduledMarkerTasks.add(disposable);
    }

    /**
     * Renders the view into a new bitmap on every call.
     */
    public final ImageProvider createMarkerImage(MapIconView markerView) {
        return ImageProvider.fromBitmap(BitmapUtils.fromView(markerView));
    }

    /**
     * updateMarkers passes the incoming overlay as the second argument and the stored descriptor
     * as the third. Any difference in the selected flag means the markers differ. For a marker at
     * its destination, the placemark's current geometry and the second descriptor's position are
     * compared after rounding both to five decimals. Otherwise, with all arguments present and the
     * placemark valid, the markers count as the same.
     */
    public final boolean isSameMarker(PlacemarkMapObject mapObject,
                                      MapMarkerDescriptor oldDescriptor,
                                      MapMarkerDescriptor descriptor) {
        if (mapObject != null && mapObject.isValid() && oldDescriptor != null && descriptor != null) {
            if (oldDescriptor.isSelected()) {
                if (!descriptor.isSelected()) {
                    return false;
                }
            }
            if (!oldDescriptor.isSelected()) {
                if (descriptor.isSelected()) return false;
            }
            if (oldDescriptor.isAtDestination()) {
                Point markerPoint = mapObject.getGeometry();
                LatLng markerLatLng = new LatLng(
                        NumberUtils2.round(markerPoint.getLatitude(), 5),
                        NumberUtils2.round(markerPoint.getLongitude(), 5)
                );
                // A zero latitude or longitude counts as unset and always counts as different.
                if (oldDescriptor.getPosition() != null
                        && oldDescriptor.getPosition().latitude != 0
                        && oldDescriptor.getPosition().longitude != 0) {
                    LatLng descriptorLatLng = new LatLng(
                            NumberUtils2.round(oldDescriptor.getPosition().latitude, 5),
                            NumberUtils2.round(oldDescriptor.getPosition().longitude, 5)
                    );
                    return descriptorLatLng.equals(markerLatLng);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * addMarker stores this lambda in tapListeners together with its descriptor.
     */
    public final MapObjectTapListener createTapListener(MapMarkerDescriptor descriptor) {
        return (mapObject, point) -> onPlacemarkTap(descriptor, mapObject, point);
    }

    @Override
    public void refreshCameraPadding() {
        setFocusRectWithPadding();
    }

    /**
     * The focus rect excludes the bottom bottomPadding pixels, so centring and fitting aim at the
     * area above them. A 1080 by 1920 view with 600 px padding gets a rect from (0, 0) to (1080,
     * 1320). Failures are logged.
     */
    public final void setFocusRectWithPadding() {
        if (mapView != null && !isCombinedMode() && mapView.getMapWindow() != null) {
            ScreenRect screenRect = new ScreenRect(new ScreenPoint(0, 0), new ScreenPoint(getWidth(), getHeight() - bottomPadding));
            try {
                mapView.getMapWindow().setFocusRect(screenRect);
            } catch (Throwable t) {
                ErrorLogger.getInstance().logError(t);
            }
        }
    }

    /**
     * Creates, styles and registers one placemark. If the descriptor has a current key point with
     * coordinates, the placemark starts there instead of at the given position, so a marker
     * rebuilt mid-animation does not jump back. A tap listener is attached unless the type is -102
     * or taps are disabled, and the pair is stored in placemarkData.
     */
    public final PlacemarkMapObject addMarker(MapMarkerDescriptor markerDescriptor, Point position) {
        if (markerDescriptor.getCurrentKeyPoint() != null && markerDescriptor.getCurrentKeyPoint().getLatLng() != null) {
            position = new Point(markerDescriptor.getCurrentKeyPoint().getLatLng().latitude,
                    markerDescriptor.getCurrentKeyPoint().getLatLng().longitude);
        }
        MapIconView mapIconView;
        if (markerDescriptor.getType().intValue() > 0) {
            mapIconView = createScaledMarkerView(markerDescriptor, getZoomRadius(markerDescriptor));
        } else {
            mapIconView = createMarkerView(markerDescriptor, isOrdersHistoryMarker(markerDescriptor));
        }

        PlacemarkMapObject placemark = placemarkCollection.addPlacemark();
        placemark.setGeometry(position);
        placemark.setIcon(createMarkerImage(mapIconView));

        if (isDriverMarker(markerDescriptor)) {
            if (markerDescriptor.isPinned()) {
                placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.502f, 0.1f)));
            } else {
                placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.25f)));
            }
        } else if (isSpecialMarker(markerDescriptor)) {
            // Anchor (0.5, 1) places the bottom centre of the icon on the coordinate; (0.5, 0.5)
            // places its centre there.
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1)));
        } else if (isCurrentLocationMarker(markerDescriptor)) {
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
        } else if (isCancelledError(markerDescriptor)) {
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        } else if (isTitledAddressMarker(markerDescriptor)) {
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.75f)));
        } else {
            placemark.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
        }

        if (markerDescriptor.getType() != null && (markerDescriptor.getType().intValue() != -102) && !markerDescriptor.isTapDisabled()) {
            MapObjectTapListener tapListener = createTapListener(markerDescriptor);
            tapListeners.put(tapListener, markerDescriptor);
            placemark.addTapListener(tapListener);
        }
        putPlacemarkData(placemark, markerDescriptor);
        return placemark;
    }

    /**
     * Resets the focus rect to the whole view before centring moves, undoing the bottom padding
     * set by setFocusRectWithPadding.
     */
    public final void setFullFocusRect() {
        if (mapView != null && !isCombinedMode() && mapView.getMapWindow() != null) {
            ScreenRect screenRect = new ScreenRect(new ScreenPoint(0, 0), new ScreenPoint(getWidth(), getHeight()));
            try {
                mapView.getMapWindow().setFocusRect(screenRect);
            } catch (Throwable t) {
                ErrorLogger.getInstance().logError(t);
            }
        }
    }

    /**
     * Starts the halo at the pickup point of the created order or, when there is none, at the
     * first address of the special-transport order. An address without coordinates is replaced by
     * a new AddressAfterCreating built from it and moved to the city centre. The circle grows from
     * 0 to the width getScreenWidthInMeters measures now, over 7 s. Its colour fades over 5.5 s,
     * after which animatePickupCircle removes it.
     */
    @Override
    public void clearOverlays() {
        if (mapView == null) return;
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        JaldaToOrder2 specialOrder = JaldaToRepository.getInstance().getCurrentOrder();

        if (order != null) {
            AddressAfterCreating addressAfterCreating = order.getDepartureAddress();
            if (addressAfterCreating != null && !addressAfterCreating.withCoordinates()) {
                addressAfterCreating = new AddressAfterCreating(addressAfterCreating);
                setAddressToCityCenter(addressAfterCreating);
            }
            if (addressAfterCreating != null && addressAfterCreating.withCoordinates()) {
                // pendingPosition is set to the address before the circle is drawn.
                pendingPosition = new MapGeoPosition(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());
                float radius = getScreenWidthInMeters();
                if (circleCenter == null) {
                    circleCenter = new Point(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());
                }
                if (circleGeometry == null) {
                    circleGeometry = new Circle(circleCenter, 0);
                }
                final CircleMapObject animatedCircle = circleCollection
                        .addCircle(circleGeometry);
                animatedCircle.setStrokeWidth(0);
                animatedCircle.setFillColor(haloColor);
                if (animatedCircle.isValid()) {
                    // Only valid circles are tracked in animatedCircles, which clearMapObjects
                    // later walks.
                    animatedCircles.add(animatedCircle);
                }
                animateCircleRadius(circleCenter, animatedCircle, radius, 0.00);
                animatePickupCircle(animatedCircle);
            }
        } else if (specialOrder != null) {
            AddressAfterCreating addressAfterCreating = specialOrder.getFirstAddress();
            if (addressAfterCreating != null && !addressAfterCreating.withCoordinates()) {
                addressAfterCreating = new AddressAfterCreating(addressAfterCreating);
                setAddressToCityCenter(addressAfterCreating);
            }
            if (addressAfterCreating != null && addressAfterCreating.withCoordinates()) {
                pendingPosition = new MapGeoPosition(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());
                float radius = getScreenWidthInMeters();
                if (circleCenter == null) {
                    circleCenter = new Point(addressAfterCreating.getLatitude(), addressAfterCreating.getLongitude());
                }
                if (circleGeometry == null) {
                    circleGeometry = new Circle(circleCenter, 0);
                }
                final CircleMapObject animatedCircle = circleCollection
                        .addCircle(circleGeometry);
                animatedCircle.setStrokeWidth(0);
                animatedCircle.setFillColor(haloColor);
                if (animatedCircle.isValid()) {
                    animatedCircles.add(animatedCircle);
                }
                animateCircleRadius(circleCenter, animatedCircle, radius, 0.00);
                animatePickupCircle(animatedCircle);
            }
        }
    }

    public final void setMarkerGeometry(PlacemarkMapObject oldPlacemark, Point cPoint) {
        if (oldPlacemark != null && oldPlacemark.isValid() && cPoint != null) {
            oldPlacemark.setGeometry(cPoint);
        }
    }

    /**
     * A new Handler on the touch thread's looper runs enableScrollGestures after 100 ms unless
     * cancelTouchTimer removes it first.
     */
    public final void startTouchTimer() {
        uiHandler = new Handler();
        pendingTask = this::enableScrollGestures;
        uiHandler.postDelayed(pendingTask, 100);
    }

    /**
     * Sets up gestures before MapKit sees the event. A single finger held for 100 ms switches to
     * pan-only. A second finger cancels that timer and switches to zoom-only around the gesture
     * focus. Lifting or cancelling restores both gestures. Every event also goes to the double-tap
     * detector, and lastMotionEvent keeps the latest one for getClickPoint.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastMotionEvent = event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch while cameraMoving is set does not arm the pan timer.
                if (!cameraMoving) {
                    startTouchTimer();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelTouchTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                if (cameraFixed || cameraMoving) {
                    updateGestureFocus();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mapView != null) {
                    mapView.getMapWindow().getMap().setScrollGesturesEnabled(true);
                    mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
                }
                updateScreenState();
                cameraFixed = false;
                cameraMoving = false;
                break;
        }
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Starts the ripple zoom: a smooth request targets the default zoom, any other the current
     * zoom. Nothing happens at zoom 13 or below. Above 13, cameraFrozen is set and stays until
     * onZoomAnimationEnd or redrawMarkers clears it.
     */
    @Override
    public void animateCameraTo(MapGeoPosition position, boolean useSmoothAnimation) {
        if (mapView != null) {
            float currentZoom;
            if (useSmoothAnimation) {
                currentZoom = MapSettings.getInstance().getDefaultZoom();
            } else {
                currentZoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
            }
            if (currentZoom > 13f) {
                cameraFrozen = true;
                moveToPosition(position, currentZoom);
            }
        }
    }

    /**
     * Called when a second finger arrives. The pending pan switch is dropped, cameraMoving is set,
     * and scrolling is turned off so the pinch only zooms.
     */
    public final void cancelTouchTimer() {
        if (uiHandler != null && pendingTask != null) {
            uiHandler.removeCallbacks(pendingTask);
            uiHandler = null;
            pendingTask = null;
        }
        cameraMoving = true;
        if (mapView != null) {
            mapView.getMapWindow().getMap().setScrollGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
        }
    }

    /**
     * Order-track pieces go to trackCollection at z-index 5. Null pieces from unfilled slots are
     * skipped.
     */
    public final void addTrackSegment(Polyline polyline, int width, int color) {
        if (mapView != null && polyline != null) {
            PolylineMapObject polylineObject = trackCollection.addPolyline(polyline);
            polylineObject.setStrokeColor(color);
            polylineObject.setStrokeWidth(width);
        }
    }

    /**
     * Falls back to the default zoom when there is no map; getCurrentZoom below returns -1
     * instead.
     */
    @Override
    public float getCurrentMapZoom() {
        if (mapView != null && mapView.getMapWindow() != null) {
            Map map = mapView.getMapWindow().getMap();
            if (map != null) {
                return map.getCameraPosition().getZoom();
            }
        }
        return MapSettings.getInstance().getDefaultZoom();
    }

    /**
     * With the camera locked, the reported position is the point under the pin rather than the
     * camera target.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        if (mapView != null) {
            CameraPosition cameraPosition = mapView.getMapWindow().getMap().getCameraPosition();
            MapGeoPosition geoPosition = new MapGeoPosition();
            if (isCameraLocked) {
                geoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
                geoPosition.setLongitude(cameraPosition.getTarget().getLongitude());
                return offsetForPin(geoPosition, cameraPosition.getZoom(), true);
            } else {
                geoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
                geoPosition.setLongitude(cameraPosition.getTarget().getLongitude());
            }
            return geoPosition;
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return mapView.getMapWindow().getMap().getCameraPosition().getZoom();
        }
        return -1;
    }

    /**
     * Converts the middle of the current touch to map coordinates. Returns null without a touch, a
     * map window or a world point.
     */
    @Override
    public LatLng getMapCurrentPoint() {
        android.graphics.Point screenPoint = getTouchEventMiddlePoint();
        if (mapView != null && screenPoint != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) return null;
            Point wcPoint = mapWindow.screenToWorld(new ScreenPoint(screenPoint.x, screenPoint.y));
            if (wcPoint != null) {
                return new LatLng(wcPoint.getLatitude(),
                        wcPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Without a map window this returns an empty MapGeoPosition, not null.
     */
    @Override
    public MapGeoPosition getPinPosition() {
        if (mapView != null && mapView.getMapWindow() != null) {
            return offsetForPin(new MapGeoPosition(mapView
                    .getMapWindow()
                    .getMap()
                    .getCameraPosition()
                    .getTarget().getLatitude(), mapView.getMapWindow()
                    .getMap()
                    .getCameraPosition()
                    .getTarget().getLongitude()), mapView.getMapWindow()
                    .getMap()
                    .getCameraPosition()
                    .getZoom(), true);
        } else {
            return new MapGeoPosition();
        }
    }

    /**
     * Projects the four corners of the view onto the map and passes them clockwise from the
     * top-left. Returns null if any corner has no world point.
     */
    @Override
    public GeoQuad getPolygonRectangle() {
        if (mapView != null && mapView.getMapWindow() != null) {
            ScreenPoint topLeft = new ScreenPoint(0, 0);
            ScreenPoint topRight = new ScreenPoint(getWidth(), 0);
            ScreenPoint bottomLeft = new ScreenPoint(0, getHeight());
            ScreenPoint bottomRight = new ScreenPoint(getWidth(), getHeight());
            Point topLeftPoint = mapView.getMapWindow().screenToWorld(topLeft);
            Point topRightPoint = mapView.getMapWindow().screenToWorld(topRight);
            Point bottomLeftPoint = mapView.getMapWindow().screenToWorld(bottomLeft);
            Point bottomRightPoint = mapView.getMapWindow().screenToWorld(bottomRight);
            if (topLeftPoint != null && topRightPoint != null && bottomLeftPoint != null
                    && bottomRightPoint != null) {
                return new GeoQuad(new MapGeoPosition(topLeftPoint.getLatitude(),
                        topLeftPoint.getLongitude()), new MapGeoPosition(topRightPoint.getLatitude(),
                        topRightPoint.getLongitude()), new MapGeoPosition(bottomRightPoint.getLatitude(),
                        bottomRightPoint.getLongitude()), new MapGeoPosition(bottomLeftPoint.getLatitude(),
                        bottomLeftPoint.getLongitude()));
            }
        }
        return null;
    }

    /**
     * The API key is set only on the first start, guarded by the MapSettings flag, because
     * MapKitFactory.setApiKey must come before initialize. initialize must in turn come before
     * inflating the layout that contains the MapView. Rotation and tilt gestures are off, so the
     * map stays north-up and flat, matching camera positions built with azimuth and tilt 0 and a
     * pin offset applied to latitude only. The camera listener is added before the first move, so
     * that move is reported.
     */
    @Override
    public void onStart2() {
        if (!MapSettings.getInstance().isZoomEnabled()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapSettings.getInstance().setZoomEnabled(true);
        }
        MapKitFactory.initialize(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        mapView = (MapView) findViewById(R.id.yandex_map_view);
        if (mapView != null) {
            mapView.getMapWindow().getMap().setRotateGesturesEnabled(false);
            mapView.getMapWindow().getMap().setTiltGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
            mapView.getMapWindow().getMap().setNightModeEnabled(SystemUtils.isNightMode());
            initCameraListener();
            moveToInitialPosition();
            initGestureDetector();
            if (listener != null) {
                listener.onCameraIdle();
            }
        }
        super.onStart2();
    }

    /**
     * If a ripple or double-tap move left the camera frozen, jumps without animation back to
     * lastCenterPoint at zoom 13. cameraFrozen is cleared in every case.
     */
    @Override
    public void redrawMarkers() {
        if (lastCenterPoint != null && cameraFrozen && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(lastCenterPoint, 13f, 0, 0);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
        cameraFrozen = false;
    }

    /**
     * Removes the same listener instance that initCameraListener added, then stops the MapView.
     */
    public final void removeCameraListener2() {
        if (mapView != null && mapView.getMapWindow() != null) {
            mapView.getMapWindow().getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    /**
     * Clears every route layer, animation chain and gate field. Placemarks are removed only when
     * clearMarkers is true.
     */
    @Override
    public void setMarkersVisible(boolean clearMarkers) {
        if (clearMarkers) {
            clearPlacemarks();
        }
        clearTrackAnimation();
        clearOrderPoint();
        clearCurrentRoute();
        clearDestRouteTrack();
        clearRouteAnimation();
        clearAssignedTrack();
        clearReleaseRoute();
        clearTrackPolyline();
        clearSourceRoute();
        clearRouteData();
        clearDestRoute();
        clearCombinedTrack();
    }

    @Override
    public void clearMarkers() {

    }

    /**
     * Crew-track pieces go to combinedRouteCollection at z-index 10, above the background line at
     * 9.
     */
    public final void addRouteSegment(Polyline polyline, int width, int color) {
        if (mapView != null && polyline != null) {
            PolylineMapObject polylineObject = combinedRouteCollection.addPolyline(polyline);
            polylineObject.setStrokeColor(color);
            polylineObject.setStrokeWidth(width);
        }
    }

    /**
     * Draws each area descriptor once, as a polyline in its line colour with getSmallestMarginPx
     * as the width. While drawnRouteItems is non-empty nothing is drawn, so a new set appears only
     * after clearRouteTrack. Areas with no coordinates are skipped and not recorded; areas whose
     * coordinates are all null are recorded without a line.
     */
    public void drawRouteCollection(MapPolylineDescriptor polylineDescriptor) {
        if (drawnRouteItems.isEmpty() && mapView != null && polylineDescriptor != null
                && !ArrayUtils.isNullOrEmpty(polylineDescriptor.getPoints())) {
            List<MapAreaDescriptor> areaDescriptors = polylineDescriptor.getPoints();
            if (!ArrayUtils.isNullOrEmpty(areaDescriptors)) {
                for (MapAreaDescriptor mapAreaDescriptor : areaDescriptors) {
                    if (ArrayUtils.isNullOrEmpty(mapAreaDescriptor.getCoordinates())) continue;
                    List<Point> points = new ArrayList<>(mapAreaDescriptor.getCoordinates().length);
                    for (MapGeoPosition geoPosition : mapAreaDescriptor.getCoordinates()) {
                        if (geoPosition != null) {
                            points.add(new Point(geoPosition.getLatitude(), geoPosition.getLongitude()));
                        }
                    }
                    if (!points.isEmpty()) {
                        PolylineMapObject polyline = routeCollection.addPolyline(new Polyline(points));
                        polyline.setStrokeColor(mapAreaDescriptor.getLineColor());
                        polyline.setStrokeWidth(mapAreaDescriptor.getSmallestMarginPx());
                    }
                    drawnRouteItems.add(mapAreaDescriptor);
                }
            }
        }
    }

    /**
     * Tears down in order: circles, routes and both animation chains first, then the camera
     * listener and MapView, then MapKit, then the placemarks and gate fields. mapView is nulled
     * last so that removeCameraListener2 can still reach the map.
     */
    @Override
    public void onStop2() {
        clearMapObjects();
        clearCurrentRoute();
        clearTrackPolyline();
        clearRouteAnimation();
        clearDestRouteTrack();
        clearTrackAnimation();
        clearOrderPoint();
        removeCameraListener2();
        MapKitFactory.getInstance().onStop();
        setMarkersVisible(true);
        clearRouteData();
        clearDestRoute();
        clearCombinedTrack();
        super.onStop2();
        mapView = null;
    }

    /**
     * Lowers the position's latitude by the distance between the camera target and the screen
     * point about (H + P) / 2 from the top, where H is the view height and P is bottomPadding.
     * With H 2000 and P 600: middleHeight is 1000, mapHeight is 1400 and shiftY = 1000 - 400 + 700
     * = 1300. The argument is changed in place and nothing is returned.
     */
    @Override
    public void setCenterMarker(MapGeoPosition position) {
        if (mapView != null && mapView.getMapWindow() != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) return;
            int middleHeight = getHeight() / 2;
            int middleWidth = getWidth() / 2;
            int mapHeight = getHeight() - bottomPadding;
            int shiftY = middleHeight + (middleHeight - mapHeight) + mapHeight / 2;
            Point wcPoint = mapWindow.screenToWorld(new ScreenPoint(middleWidth, shiftY));
            if (wcPoint != null) {
                Point currentCenter = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
                double diff = Math.abs(wcPoint.getLatitude() - currentCenter.getLatitude());
                position.setLatitude(position.getLatitude() - diff);
            }
        }
    }

    /**
     * Leaves destinationMarker as is; callers reset it.
     */
    public final void clearReleaseRoute() {
        if (releaseRouteCollection != null && releaseRouteCollection.isValid()) {
            releaseRouteCollection.clear();
        }
    }

    /**
     * Dispatches a route descriptor by type code to its layer. -104 draws the animated order track
     * except on the three history screens, where the static assigned track is drawn instead. Codes
     * not listed are ignored.
     */
    public void drawRouteItem(MapRouteDescriptor routeDescriptor) {
        if (routeDescriptor != null) {
            switch (routeDescriptor.getType()) {
                case -113:
                    drawDestinationRoute(routeDescriptor);
                    break;
                case -112:
                    drawArrivalRoute(routeDescriptor);
                    break;
                case -111:
                    drawCombinedRoute(routeDescriptor);
                    break;
                case -109:
                    drawBusRoute(routeDescriptor);
                    break;
                case -107:
                    drawTrack(routeDescriptor);
                    break;
                case -106:
                    drawReleaseRoute(routeDescriptor);
                    break;
                case -104:
                    if (screenType != MapDisplayMode.SPECIAL_TRANSPORT_HISTORY
                            && screenType != MapDisplayMode.ORDERS_HISTORY
                            && screenType != MapDisplayMode.ORDERS_HISTORY_DETAIL) {
                        drawOrderTrack(routeDescriptor);
                        break;
                    }
                    drawAssignedTrack(routeDescriptor);
                    break;
                default:
                    break;
            }
        }
    }

    public final void clearSourceRoute() {
        if (sourceRouteCollection != null && sourceRouteCollection.isValid()) {
            sourceRouteCollection.clear();
        }
    }

    @Override
    public boolean isMapLoaded() {
        return true;
    }

    /**
     * Fades the halo from haloColor to haloColorFaded over 5.5 s. Ending or cancelling removes the
     * circle from animatedCircles and from the map. Android calls onAnimationEnd after
     * onAnimationCancel, and the isValid checks keep the second removal from acting on a circle
     * already removed. The 7-second radius animator keeps running after that, but its frames skip
     * the removed circle.
     */
    public void animatePickupCircle(CircleMapObject circle) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(haloColor, haloColorFaded);
        valueAnimator.setEvaluator(colorEvaluator);
        valueAnimator.addUpdateListener(animation -> applyFillAnimation(circle, animation));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (circle != null && circle.isValid()) {
                    animatedCircles.remove(circle);
                }
                if (circle != null && circle.isValid()) {
                    circleCollection.remove(circle);
                }
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (circle != null && circle.isValid()) {
                        animatedCircles.remove(circle);
                    }
                } catch (Throwable throwable) {
                    ErrorLogger.getInstance().logError(throwable);
                }
                try {
                    if (circle != null && circle.isValid()) {
                        circleCollection.remove(circle);
                    }
                } catch (Throwable th) {
                    ErrorLogger.getInstance().logError(th);
                }
                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.setDuration(5500);
        valueAnimator.start();
    }

    /**
     * Resumes the MapView and MapKit.
     */
    @Override
    public void clearOverlays2() {
        if (mapView != null) {
            mapView.onStart();
        }
        MapKitFactory.getInstance().onStart();
    }

    /**
     * Performs one step of a marker's movement, from the start key point to the head of the queue.
     * The head is only peeked, so it becomes the next start when this step ends. The icon is
     * redrawn with the key point's heading or, when getValidRotation returns -1, the bearing
     * between the two points. A selected positive-type crew gets the selection bitmap overlaid. A
     * zero-length step polls the head and waits out its duration before the next step.
     */
    public final void animateMarker(PlacemarkMapObject clusteredPlacemark) {
        final KeyPoint startKeyPoint = findStartKeyPoint(clusteredPlacemark);
        if (startKeyPoint == null) return;
        MapMarkerDescriptor descriptor = placemarkData.get(clusteredPlacemark);
        if (descriptor == null) return;
        Queue<KeyPoint> keyPoints = descriptor.getKeyPointQueue();
        if (keyPoints.isEmpty()) return;
        final KeyPoint endKeyPoint = keyPoints.peek();
        if (endKeyPoint != null && endKeyPoint.withCoordinates()) {
            float rotation = startKeyPoint.getValidRotation(endKeyPoint);
            if (rotation == -1) {
                rotation = new GeoUtils().bearingBetween(
                        startKeyPoint.getLatLng(),
                        endKeyPoint.getLatLng());
            }
            Bitmap bitmap = createMarkerBitmap(MarkerFactory.getCurrentCrewTypeIconId(), rotation, descriptor);
            if (isSelectedCrewMarker(descriptor) && descriptor.getType().intValue() > 0) {
                Bitmap selectionBmp = getSelectionBitmap();
                if (selectionBmp != null) {
                    bitmap = BitmapUtils.overlay(bitmap, selectionBmp);
                }
            }
            descriptor = attachBitmapToMarker(descriptor, bitmap);
            MapIconView markerView = createScaledMarkerView(descriptor, getZoomRadius(descriptor));
            if (markerView != null) {
                // The icon is registered uncached and with a fresh random id, so each rotated
                // bitmap is treated as a new image.
                clusteredPlacemark.setIcon(ImageProvider.fromBitmap(BitmapUtils.fromView(markerView), false, UUID.randomUUID().toString()));
            }
            // A resumed step uses the remaining actualDuration stored when it was cancelled;
            // otherwise it uses the key point's full duration, never below 0.
            long animationDuration = Math.max(0, startKeyPoint.getActualDuration() != 0 ? startKeyPoint
                    .getActualDuration() : startKeyPoint.getDuration());
            final ValueAnimator animator = ValueAnimator
                    .ofObject(new GeoUtils.LatLngEvaluator(), startKeyPoint.getLatLng(),
                            endKeyPoint.getLatLng());
            if (startKeyPoint.sameCoordinates(endKeyPoint)) {
                keyPoints.poll();
                scheduleMarkerAnimation(clusteredPlacemark, animationDuration);
                if (descriptor.getType().intValue() == 1) {
                    ErrorLogger.getInstance()
                            .log(YandexMapView.class, "MARKERS_ANIM",
                                    String.format(Locale.US, "static1 %1$s in %2$d ms",
                                            startKeyPoint.getLatLng().toString(), animationDuration));
                }
                return;
            }
            if (descriptor.getType().intValue() == 1) {
                ErrorLogger.getInstance()
                        .log(YandexMapView.class, "MARKERS_ANIM",
                                String.format(Locale.US,
                                        "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                                        startKeyPoint
                                                .getLatLng().toString(), endKeyPoint.getLatLng()
                                                .toString(), rotation,
                                        animationDuration,
                                        keyPoints.size()));
            }
            animator.setDuration(animationDuration);
            animator.setInterpolator(AbstractAddressMap.LINEAR_INTERPOLATOR);
            animator.addUpdateListener(createMarkerUpdateListener(clusteredPlacemark, startKeyPoint, descriptor));
            animator.addListener(createMarkerAnimatorListener(clusteredPlacemark, startKeyPoint, endKeyPoint, animationDuration, animator, descriptor, keyPoints));
            // pendingMarkers holds running animators; the end listener removes each one.
            pendingMarkers.add(animator);
            animator.start();
        }
    }

    /**
     * Zoom values outside the camera bounds are ignored rather than clamped. Valid values are
     * applied at once, keeping target, azimuth and tilt.
     */
    @Override
    public void setZoom(float zoom) {
        if (mapView != null && mapView.getMapWindow() != null) {
            float maxZoom = mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom();
            float minZoom = mapView.getMapWindow().getMap().getCameraBounds().getMinZoom();
            if (zoom > maxZoom || zoom < minZoom) {
                return;
            }
            CameraPosition cameraPosition = new CameraPosition(mapView.getMapWindow()
                    .getMap().getCameraPosition().getTarget(), zoom, mapView.getMapWindow()
                    .getMap()
                    .getCameraPosition().getAzimuth(), mapView.getMapWindow()
                    .getMap()
                    .getCameraPosition().getTilt());
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * Pauses the MapView and MapKit.
     */
    @Override
    public void updateMapView() {
        if (mapView != null) {
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    /**
     * The descriptor's selected flag marks an interrupted step. onAnimationStart clears it and
     * stamps the start time, onAnimationCancel sets it, and onAnimationEnd, which Android also
     * calls after a cancel, branches on it. When interrupted, the remaining time is stored (1800
     * ms when 1200 ms of 3000 have run), and startKeyPoint, which holds the last animated point,
     * becomes current so animateMarker resumes there. When finished with points left, the current
     * key point is cleared so findStartKeyPoint polls the old end as the next start.
     */
    public final Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject clusteredPlacemark, KeyPoint startKeyPoint, KeyPoint endKeyPoint, long animationDuration, ValueAnimator animator, MapMarkerDescriptor descriptor, Queue<KeyPoint> keyPoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                descriptor.setSelected(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (descriptor.isSelected()) {
                        if (descriptor.getType().intValue() == 1) {
                            ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation canceled");
                        }
                        long consumedTime = System.currentTimeMillis()
                                - startKeyPoint.getStartTimestamp();
                        startKeyPoint.setActualDuration(
                                Math.max(animationDuration - consumedTime, 0));
                        descriptor.setCurrentKeyPoint(startKeyPoint);
                    } else {
                        if (descriptor.getType().intValue() == 1) {
                            ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation finished");
                        }
                        if (!keyPoints.isEmpty()) {
                            descriptor.setCurrentKeyPoint(null);
                            animateMarker(clusteredPlacemark);
                        } else {
                            descriptor.setCurrentKeyPoint(endKeyPoint);
                        }
                    }
                    if (animator != null) {
                        pendingMarkers.remove(animator);
                    }
                } catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {
                descriptor.setSelected(false);
                if (descriptor.getType().intValue() == 1) {
                    ErrorLogger.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation start");
                }
                startKeyPoint.setStartTimestamp(System.currentTimeMillis());
                startKeyPoint.setActualDuration(0);
            }
        };
    }

    /**
     * Grows the circle radius linearly from radius2 to radius over 7 s. Both values are cast to
     * int metres, so fractions are dropped.
     */
    public void animateCircleRadius(Point center, CircleMapObject circle, double radius, double radius2) {
        ValueAnimator circleAnimator = ValueAnimator.ofInt((int) radius2, (int) radius);
        circleAnimator.setInterpolator(linearInterpolator);
        circleAnimator.addUpdateListener(animation -> applyRadiusAnimation(circle, center, animation));
        circleAnimator.setDuration(7000);
        circleAnimator.start();
    }

    /**
     * Removing from the copy-on-write list while iterating it is allowed. The center and geometry
     * are reset so the next clearOverlays starts a halo at the new address.
     */
    @Override
    public void clearMapObjects() {
        for (CircleMapObject circle : animatedCircles) {
            if (circle != null && circle.isValid()) {
                animatedCircles.remove(circle);
            }
            if (circle != null && circle.isValid()) {
                circleCollection.remove(circle);
            }
        }
        circleGeometry = null;
        circleCenter = null;
    }

    public final ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject clusteredPlacemark, final KeyPoint startKeyPoint, MapMarkerDescriptor descriptor) {
        return animation -> onMarkerAnimationUpdate(startKeyPoint, descriptor, clusteredPlacemark, animation);
    }

    /**
     * Returns null, so no animation runs, for markers with no type or a negative type, and when
     * the queue holds fewer than two points. Otherwise it reuses the current key point, which the
     * update listener keeps at the last animated point, or polls the queue head if there is none.
     * With queue A, B, C the marker moves A to B, then B to C, then stops with C still queued.
     */
    public final KeyPoint findStartKeyPoint(PlacemarkMapObject clusteredPlacemark) {
        if (clusteredPlacemark == null || !clusteredPlacemark.isValid()) return null;
        MapMarkerDescriptor descriptor = placemarkData.get(clusteredPlacemark);
        if (descriptor == null) return null;
        if (descriptor.getType() == null || descriptor.getType().intValue() < 0) return null;
        Queue<KeyPoint> keyPoints = descriptor.getKeyPointQueue();
        if (keyPoints.size() <= 1) return null;
        KeyPoint startKeyPoint = descriptor.getCurrentKeyPoint();
        if (startKeyPoint != null && startKeyPoint.withCoordinates()) {
            return startKeyPoint;
        }
        return keyPoints.poll();
    }

    /**
     * Updates the stored descriptor in place instead of swapping it, so placemarkData and the
     * listeners created from it keep sharing one object. The copy happens only when the incoming
     * queue is a different object. Selection, type and current key point are not copied.
     */
    public final void copyMarkerData(PlacemarkMapObject clusteredPlacemark, MapMarkerDescriptor newMarkerDescriptor) {
        MapMarkerDescriptor oldDescriptor = placemarkData.get(clusteredPlacemark);
        if (oldDescriptor != null && oldDescriptor.getKeyPointQueue() != newMarkerDescriptor.getKeyPointQueue()) {
            oldDescriptor.setPosition(newMarkerDescriptor.getPosition());
            oldDescriptor.setKeyPointQueue(newMarkerDescriptor.getKeyPointQueue());
            oldDescriptor.setPriority(newMarkerDescriptor.getPriority());
            oldDescriptor.setFlagged(newMarkerDescriptor.isFlagged());
            oldDescriptor.setPinned(newMarkerDescriptor.isPinned());
            oldDescriptor.setHash(newMarkerDescriptor.getHash());
        }
    }

    /**
     * Shifts a latitude by the gap between the pin and the camera target on the map as currently
     * shown. The pin is the screen point at the horizontal screen centre, getPinViewTopMarginPx
     * from the top, and diff is taken as a positive northward offset. Forward gives the camera
     * target that puts the position under the pin; reverse gives the point under the pin for a
     * target. With target 10.000 and pin 10.005, forward maps 10.010 to 10.005 and reverse maps
     * 10.000 to 10.005. Longitude is unchanged.
     */
    public MapGeoPosition offsetForPin(MapGeoPosition position, double zoom, boolean reverse) {
        if (mapView != null) {
            if (mapView.getMapWindow() == null) {
                return position;
            }
            int pinTop = getPinViewTopMarginPx();
            int centerX = ScreenUtils.getScreenWidth() / 2;
            ScreenPoint pinScreenPoint = new ScreenPoint(centerX, pinTop);
            Point pinPoint = mapView.getMapWindow().screenToWorld(pinScreenPoint);
            if (pinPoint == null) {
                return position;
            }
            Point target = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            double diff = Math.abs(pinPoint.getLatitude() - target.getLatitude());
            MapGeoPosition result = new MapGeoPosition();
            result.setLongitude(position.getLongitude());
            result.setLatitude(position.getLatitude() - (reverse ? -diff : diff));
            return result;
        }
        return position;
    }

    /**
     * Returns the first listener, in HashMap order, whose descriptor has the same type. Returns
     * null for a null descriptor or when nothing matches.
     */
    public final MapObjectTapListener findTapListener(MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null) {
            MapMarkerDescriptor oldMarker;
            for (MapObjectTapListener tapListener : tapListeners.keySet()) {
                if (tapListener == null) continue;
                oldMarker = tapListeners.get(tapListener);
                if (oldMarker != null && oldMarker.getType() != null
                        && oldMarker.getType().equals(markerDescriptor.getType())) {
                    return tapListener;
                }
            }
        }
        return null;
    }

    /**
     * When isNotBusCrew is false, every marker is opaque. In ordered-crew mode the assigned crew
     * is dimmed to 0.35 only while a retry is allowed. Other markers are dimmed when they are
     * neither assigned by id nor free.
     */
    public float getMarkerOpacity(MapMarkerDescriptor markerDescriptor) {
        if (!isNotBusCrew()) {
            return 1.0f;
        } else if ((isOrderedCrewMode()) && (isAssignedCrew(markerDescriptor))) {
            if (OrderFacade.getInstance().isRetryAllowed()) return 0.35f;
            else return 1f;
        } else if (!isAssignedCrewWithId(markerDescriptor.getType().intValue()) && !markerDescriptor.isFree()) {
            return 0.35f;
        }
        return 1f;
    }

    /**
     * Keeps the camera target and jumps to the default zoom, north up and flat.
     */
    @Override
    public void updateCenter() {
        if (mapView != null && mapView.getMapWindow() != null) {
            CameraPosition cameraPosition = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(),
                    MapSettings.getInstance().getDefaultZoom(), 0, 0);
            mapView.getMapWindow().getMap().move(cameraPosition);
        }
    }

    /**
     * Finds the placemark that an incoming clickable descriptor should update. Stored non-negative
     * types match by type tag. Stored negative types match by type when the incoming descriptor is
     * a titled address marker, otherwise by equal position. The loop does not stop at a match, so
     * the last match in HashMap order wins. With no match, refreshMapDescriptors creates a new
     * placemark through addMarker.
     */
    public final PlacemarkMapObject findPlacemarkFor(MapMarkerDescriptor descriptor) {
        PlacemarkMapObject found = null;
        if (descriptor != null && descriptor.isClickable()) {
            for (PlacemarkMapObject clusteredPlacemark : placemarkData.keySet()) {
                MapMarkerDescriptor oldDescriptor = placemarkData.get(clusteredPlacemark);
                if (oldDescriptor != null) {
                    Integer oldMarkerTag = oldDescriptor.getType();
                    boolean matches;
                    if (oldMarkerTag.intValue() >= 0) {
                        matches = descriptor.getType() != null && descriptor.getType().equals(oldMarkerTag);
                    } else if (isTitledAddressMarker(descriptor)) {
                        matches = descriptor.getType() != null && descriptor.getType().equals(oldMarkerTag);
                    } else {
                        matches = GeoUtils.latLngEquals(descriptor.getPosition(), oldDescriptor.getPosition());
                    }
                    if (matches) {
                        found = clusteredPlacemark;
                    }
                }
            }
        }
        return found;
    }
}
