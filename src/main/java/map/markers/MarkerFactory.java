/*
 * Builds MapMarkerDescriptor objects for crews, stops, positions, entrances, addresses, parkings,
 * sharing cars and road events, and builds route descriptors as well. Each list builder skips null
 * or coordinate-less items and fills in a descriptor's layout, position, type id and priority. It
 * then calls an add-icon helper, which replaces the descriptor's views with a new list of
 * ImageViews. When a selection circle or background is used, it comes before the main icon in that
 * list. Crew icon ids come from shared singletons: the current and cached crew types in
 * DraraRexManager, the client's crew group filter in ClientInfoManager, and the created order in
 * OrderFacade.
 */
package map.markers;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.map.descriptor.MapAreaDescriptor;
import app.map.descriptor.MapMarkerDescriptor;
import app.map.descriptor.MapRouteDescriptor;
import app.map.descriptor.MapTimedPointDescriptor;
import app.map2.MapSettings;
import app.drararex.DraraRexManager;
import clientinfo.ClientInfoManager;
import map.views.CrewMarkerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Declared abstract and holding only static members, so it is used without creating an instance.
 */
public abstract class MarkerFactory {

    /**
     * Returns an empty list for null or empty input. Each free crew gets a marker whose type is
     * the crew id and whose priority is the crew group id. The marker's icon is a rendered
     * CrewMarkerView turned toward the bearing of the crew's first two key points.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createAvailableCrewMarkers(@NonNull List<CrewInfo> crewInfos, Context context) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        if (crewInfos == null || crewInfos.isEmpty()) {
            return markers;
        }

        for (CrewInfo crewInfo : crewInfos) {

            // Busy crews are dropped here, which is the only difference from
            // createCrewMarkersWithKeyPoints.
            if (crewInfo == null || crewInfo.isBusy()) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            markerInfo.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            markerInfo.setKeyPointQueue(crewInfo.getCrewKeyPoints());
            markerInfo.setType(crewInfo.getId());
            markerInfo.setStateName(crewInfo.getState());
            markerInfo.setPriority(crewInfo.getCrewGroupId());
            markerInfo.setTracked(true);

            Queue<KeyPoint> keyPoints = crewInfo.getCrewKeyPoints();
            float direction = getCrewRouteBearing(keyPoints);

            addCrewIconView(markerInfo, crewInfo, direction, context);

            markers.add(markerInfo);
        }

        return markers;
    }

    /**
     * Draws the crew through a CrewMarkerView and rasterises it with BitmapUtils.renderToBitmap. A
     * null crewInfo skips the load flag and leaves it at the view's own default.
     */
    @Nullable
    public static Bitmap createCrewMarkerBitmap(@Nullable CrewInfo crewInfo,
                                                @Nullable CrewType crewType,
                                                float direction,
                                                Context context) {
        CrewMarkerView markerView = new CrewMarkerView(context);
        if (crewInfo != null) {
            // isFull returns a Boolean, so a null value counts as not full rather than failing on
            // unboxing.
            boolean isHeavilyLoaded = crewInfo.isFull() != null && crewInfo.isFull();
            markerView.setHeavilyLoaded(isHeavilyLoaded);
        }
        markerView.setAngle(direction);
        markerView.setCrewInfo(crewInfo);
        markerView.setCrewType(crewType);
        markerView.render();

        return BitmapUtils.renderToBitmap(markerView);
    }

    /**
     * Falls back to icon id 1 when there is no current crew type, when it is a FakeCrewType, or
     * when its icon id is zero or negative. For example, a current type with icon id 0 yields 1.
     */
    public static int getCurrentCrewTypeIconId() {
        DraraRexManager cm = DraraRexManager.getInstance();
        CrewType crewType = cm.getCurrentCrewType();
        if (crewType == null || crewType instanceof FakeCrewType || crewType.getCrewMapIconId() <= 0) {
            return 1;
        } else {
            return crewType.getCrewMapIconId();
        }
    }

    /**
     * Sorts markers by the time of the first key point in each queue, so each descriptor must have
     * a non-null key point queue.
     */
    @NonNull
    public static Comparator<MapMarkerDescriptor> crewKeyPointComparator() {
        return (markerInfo1, markerInfo2) -> compareByKeyPointTime(markerInfo1, markerInfo2);
    }

    /**
     * Wrap-content size, centered, used by most icon views here.
     */
    @NonNull
    public static FrameLayout.LayoutParams centeredLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
    }

    /**
     * Fixed size, centered. Used for the parking icon and its background.
     */
    @NonNull
    public static FrameLayout.LayoutParams sizedLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width,
                height,
                Gravity.CENTER);
    }

    /**
     * Walks from the created order's assigned crew to its group id and searches the cached crew
     * types for that id. Any failed step falls back to getCurrentCrewTypeIconId.
     */
    public static int getAssignedCrewIconId() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            CrewInfo crew = createdOrder.getAssignedCrew();
            if (crew != null) {
                int crewGroupId = crew.getCrewGroupId();
                // A group id of 0 is treated as no group, so the search is skipped.
                if (crewGroupId != 0) {
                    ListDraraRex draraRex = DraraRexManager.getInstance().getDraraRexCache();
                    if (draraRex != null) {
                        List<CrewType> crewGroups = draraRex.getDraraRex();
                        if (crewGroups != null && !crewGroups.isEmpty()) {
                            for (CrewType crewType : crewGroups) {
                                if (crewType != null && crewType.getCrewTypeId().intValue() == crewGroupId) {
                                    int iconId = crewType.getCrewMapIconId();
                                    // A matching type whose icon id is 0 or less does not end the
                                    // loop. The search goes on, and with no later match the
                                    // fallback is used. For example, group 3 whose type has icon 0
                                    // ends with the current crew type's icon.
                                    if (iconId > 0) return iconId;
                                }
                            }
                        }
                    }
                }
            }
        }

        return getCurrentCrewTypeIconId();
    }

    public static int getDefaultIconId() {
        return getCurrentCrewTypeIconId();
    }

    /**
     * Replaces the given iconId with the map icon id of the crew's type, unless the client's
     * filter rejects it. Example: iconId 8, crew group 5, type 5 with icon 12. With no filter or a
     * filter of [12] the result is 12; with a filter of [4] it stays 8.
     */
    public static int getFilteredIconId(int iconId, CrewInfo crewInfo) {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        List<Integer> crewGroupsFilter = null;
        // The filter list applies only when the client has filtering turned on. Otherwise it stays
        // null, and null accepts every icon.
        if (currentClient != null && currentClient.isUseCrewGroupsFilter()) {
            List<Integer> filter = currentClient.getCrewGroupsFilter();
            crewGroupsFilter = filter;
        }
        if (crewInfo != null) {
            ListDraraRex draraRex = DraraRexManager.getInstance().getDraraRexCache();
            if (draraRex != null) {
                List<CrewType> crewGroups = draraRex.getDraraRex();
                if (crewGroups != null && !crewGroups.isEmpty()) {
                    for (CrewType crewType : crewGroups) {
                        if (crewType != null && crewType.getCrewTypeId().intValue() == crewInfo.getCrewGroupId()) {
                            int groupId = crewType.getCrewMapIconId();
                            if (crewGroupsFilter == null || crewGroupsFilter.contains(groupId)) {
                                iconId = groupId;
                            }
                            // The first type with a matching id ends the search even when the
                            // filter rejected its icon, so later duplicates are never tried.
                            break;
                        }
                    }
                }
            }
        }
        return iconId;
    }

    /**
     * Uses the filtered crew type list from loadFilteredDraraRex rather than the cache, and
     * matches on the order's crew group id. The default icon is returned when there is no order or
     * list, or when no type matches.
     */
    public static int getOrderCrewIconId() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();

        if (createdOrder == null) {
            return getDefaultIconId();
        }

        DraraRexManager draraRexManager = DraraRexManager.getInstance();
        ListDraraRex draraRex = draraRexManager.loadFilteredDraraRex();
        if (draraRex == null) {
            return getDefaultIconId();
        }

        List<CrewType> crewGroups = draraRex.getDraraRex();
        if (crewGroups == null) {
            return getDefaultIconId();
        }

        int groupId = createdOrder.getCrewGroupId();

        for (CrewType crewType : crewGroups) {
            if (crewType.getCrewTypeId().intValue() == groupId) {
                // The matched type's icon id is returned as is, with no check that it is positive.
                return crewType.getCrewMapIconId();
            }
        }

        return getDefaultIconId();
    }

    /**
     * Uses icon id 1 only when there is no current crew type. Unlike getCurrentCrewTypeIconId, a
     * FakeCrewType or a non-positive icon id is passed straight to CrewType.getMarkerImage.
     */
    @Nullable
    public static Bitmap getCurrentCrewMarkerImage() {
        DraraRexManager draraRexManager = DraraRexManager.getInstance();
        CrewType crewType = draraRexManager.getCurrentCrewType();
        int iconId = crewType != null ? crewType.getCrewMapIconId() : 1;

        return CrewType.getMarkerImage(iconId);
    }

    public static int compareByKeyPointTime(@NonNull MapMarkerDescriptor crewMarkerInfo1,
                                            @NonNull MapMarkerDescriptor crewMarkerInfo2) {
        // peek leaves each queue unchanged. An empty queue gives null, which is then treated as
        // the current time.
        KeyPoint keyPoint1 = crewMarkerInfo1.getKeyPointQueue().peek();
        KeyPoint keyPoint2 = crewMarkerInfo2.getKeyPointQueue().peek();

        // With this rule, a marker with no key point sorts after markers whose first key point
        // lies in the past.
        Date date1 = keyPoint1 != null ? keyPoint1.getTimeInDateFormat() : new Date();
        Date date2 = keyPoint2 != null ? keyPoint2.getTimeInDateFormat() : new Date();

        return date1.compareTo(date2);
    }

    /**
     * Gives the bearing from the first key point toward the second, in the queue's iteration
     * order. The default angle is used when there are fewer than two points or when either point
     * has no coordinates.
     */
    public static float getCrewRouteBearing(Queue<KeyPoint> keyPoints) {
        if (keyPoints == null || keyPoints.size() < 2) {
            return BitmapUtils.getDefaultAngle();
        }

        // The queue is copied into a list so that the first two points can be read by index
        // without removing them.
        ArrayList<KeyPoint> points = new ArrayList<>(keyPoints);

        KeyPoint point1 = points.get(0);
        KeyPoint point2 = points.get(1);

        if (point1 == null || !point1.withCoordinates() || point2 == null || !point2.withCoordinates()) {
            return BitmapUtils.getDefaultAngle();
        }

        GeoUtils geoUtils = new GeoUtils();
        return geoUtils.bearingBetween(point1.getLatLng(), point2.getLatLng());
    }

    /**
     * Sets the marker's views to the current crew type's marker image. When highlighted, an
     * accent-tinted selection circle is placed before the image, and the marker is also flagged as
     * selected.
     */
    public static void addSharingCarIcon(@NonNull MapMarkerDescriptor markerInfo, boolean isHighlighted, @NonNull Context context) {
        final List<View> views = new ArrayList<>();

        if (isHighlighted) {
            ImageView selectionCircle = new ImageView(context);
            selectionCircle.setLayoutParams(centeredLayoutParams());
            selectionCircle.setAdjustViewBounds(true);
            selectionCircle.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_sharing_selection, R.color.accent));
            views.add(selectionCircle);
        }

        ImageView image = new ImageView(context);
        image.setImageBitmap(getCurrentCrewMarkerImage());
        image.setLayoutParams(centeredLayoutParams());
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        views.add(image);

        markerInfo.setSelected(isHighlighted);
        markerInfo.setViews(views);
    }

    /**
     * Leaves the marker's views untouched when the event has no type or the type's icon id yields
     * no bitmap. Such a marker is still added by createRoadEventMarkers.
     */
    public static void addRoadEventIcon(@NonNull MapMarkerDescriptor markerInfo, @NonNull RoadEvent event, @NonNull Context context) {
        if (event == null || markerInfo == null || event.getType() == null) {
            return;
        }

        final List<View> views = new ArrayList<>();

        Bitmap bitmap = RoadEventType.getMapIconDrawable(event.getType().getIconId());
        if (bitmap == null) {
            return;
        }

        ImageView image = new ImageView(context);
        image.setLayoutParams(centeredLayoutParams());
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(bitmap);
        views.add(image);

        markerInfo.setViews(views);
    }

    /**
     * Rotates the marker image for iconId by angle and stores it as the marker's last view. When
     * highlighted, a selected-crew background comes first in the list. Any views set earlier are
     * replaced.
     */
    public static void addCrewTypeIcon(@NonNull MapMarkerDescriptor markerInfo,
                                       int iconId,
                                       boolean isHighlighted,
                                       float angle,
                                       @NonNull Context context) {
        final List<View> views = new ArrayList<>();

        if (isHighlighted) {
            ImageView selectionCircle = new ImageView(context);
            selectionCircle.setLayoutParams(centeredLayoutParams());
            selectionCircle.setAdjustViewBounds(true);
            selectionCircle.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_selected_crew_background));
            views.add(selectionCircle);
        }

        Bitmap markerImage = CrewType.getMarkerImage(iconId);

        ImageView image = new ImageView(context);
        image.setLayoutParams(centeredLayoutParams());
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageBitmap(BitmapUtils.rotateBitmap(markerImage, angle, true));
        views.add(image);

        markerInfo.setSelected(isHighlighted);
        markerInfo.setViews(views);
    }

    /**
     * Looks up the crew type by the crew's group id and draws the whole crew marker into one
     * bitmap. The marker ends up with exactly one view.
     */
    public static void addCrewIconView(@NonNull MapMarkerDescriptor markerInfo,
                                       @Nullable CrewInfo crewInfo,
                                       float direction,
                                       @NonNull Context context) {
        final List<View> views = new ArrayList<>();

        CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewInfo.getCrewGroupId());
        Bitmap bitmap = createCrewMarkerBitmap(crewInfo, crewType, direction, context);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(centeredLayoutParams());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageBitmap(bitmap);
        views.add(imageView);

        markerInfo.setViews(views);
    }

    /**
     * The flag icon is used for selected points and the shift icon for the others. A null
     * descriptor is ignored.
     */
    public static void addPointIcon(@NonNull Context context, @NonNull MapMarkerDescriptor markerInfo, boolean selected) {
        if (markerInfo == null) {
            return;
        }

        final List<View> views = new ArrayList<>();

        ImageView view = selected
                ? PinIconFactory.createFlagIcon(context)
                : PinIconFactory.createShiftIcon(context);

        views.add(view);

        markerInfo.setViews(views);
    }

    /**
     * Returns an empty list for null or empty stops. Each stop with coordinates becomes a timed
     * point descriptor that carries the stop id and the selection flag.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createStopMarkers(Context context,
                                                                   @Nullable List<Stop> stops,
                                                                   boolean selected) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        if (stops == null || stops.isEmpty()) {
            return markers;
        }

        for (Stop stop : stops) {
            if (stop == null || !stop.withCoordinates()) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapTimedPointDescriptor(stop.getLatitude(),
                    stop.getLongitude(),
                    selected,
                    stop.getId());
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            // fixed value shared by all stop markers
            markerInfo.setType(-108);
            addPointIcon(context, markerInfo, selected);
            markers.add(markerInfo);
        }

        return markers;
    }

    /**
     * Unlike the other builders, this one does not skip null positions; each element goes straight
     * to the descriptor constructor.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createPositionMarkers(Context context,
                                                                       @Nullable List<MapGeoPosition> positions) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();

        if (ArrayUtils.isNullOrEmpty(positions)) {
            return markers;
        }

        for (MapGeoPosition position : positions) {
            markers.add(new MapMarkerDescriptor(context, position));
        }

        return markers;
    }

    /**
     * Returns null for a null crew. The type id is the crew id, or the car id cast to int when the
     * crew id is 0.
     */
    @Nullable
    public static MapMarkerDescriptor createOrderCrewMarker(@Nullable CrewInfo info, @NonNull Context context) {

        if (info == null) {
            return null;
        }

        MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
        markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
        markerInfo.setPosition(new LatLng(info.getLatitude(), info.getLongitude()));
        markerInfo.setType(info.getId() != 0 ? info.getId() : (int) info.getCarId());
        markerInfo.setPriority(info.getCrewGroupId());

        // Starts from icon 8, and getFilteredIconId may swap it for the crew type's icon.
        int typeIconId = 8;
        typeIconId = getFilteredIconId(typeIconId, info);

        // A direction of -1 means none is known, so the default angle is used. Any other value
        // rotates the icon.
        float direction = info.getDirection() != -1 ? info.getDirection() : BitmapUtils.getDefaultAngle();
        addCrewTypeIcon(markerInfo, typeIconId, false, direction, context);
        markerInfo.setKeyPointQueue(info.getCrewKeyPoints());

        return markerInfo;
    }

    /**
     * The icon comes from the order's crew group through getOrderCrewIconId, not from the crew's
     * own group. The icon always uses the default angle, whatever direction the crew has.
     */
    @Nullable
    public static MapMarkerDescriptor createCrewMarker(@Nullable CrewInfo info, boolean selected, @NonNull Context context) {

        if (info == null) {
            return null;
        }

        MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
        markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
        markerInfo.setPosition(new LatLng(info.getLatitude(), info.getLongitude()));
        markerInfo.setType(info.getId());
        markerInfo.setPriority(info.getCrewGroupId());

        int typeIconId = getOrderCrewIconId();

        float direction = BitmapUtils.getDefaultAngle();
        addCrewTypeIcon(markerInfo, typeIconId, selected, direction, context);
        markerInfo.setKeyPointQueue(info.getCrewKeyPoints());

        return markerInfo;
    }

    /**
     * Skips null entrances and those without coordinates. A marker is pinned only when the
     * entrance has a non-empty name and is flagged when the entrance is active.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createEntrancePointMarkers(Context context,
                                                                            @Nullable List<EntrancePoint> entrancePoints) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();

        if (ArrayUtils.isNullOrEmpty(entrancePoints)) {
            return markers;
        }

        for (EntrancePoint entrance : entrancePoints) {
            if (entrance == null || !entrance.withCoordinates()) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor(context,
                    entrance.getName(),
                    entrance.isActive(),
                    new MapGeoPosition(entrance.getLatitude(), entrance.getLongitude()));
            markerInfo.setPinned(entrance.getName() != null && !entrance.getName().isEmpty());
            markerInfo.setFlagged(entrance.isActive());
            // Coordinates are narrowed to float before hashing, so entrances closer together than
            // float precision can share a hash.
            markerInfo.setHash(PinIconFactory.hashCoordinates((float) entrance.getLatitude(), (float) entrance.getLongitude()));
            markers.add(markerInfo);
        }

        return markers;
    }

    /**
     * Returns crew markers first, followed by address markers, in a single list. Null lists add
     * nothing.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createCrewAndAddressMarkers(@Nullable List<CrewInfo> crewInfos,
                                                                             @Nullable List<AddressWithIndex> addresses,
                                                                             @Nullable CrewInfo selectedCrewInfo,
                                                                             boolean isAddressCreating,
                                                                             @NonNull Context context) {
        OrderFacade orderFacade = OrderFacade.getInstance();

        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();

        if (crewInfos != null) {
            for (CrewInfo crewInfo : crewInfos) {
                if (crewInfo == null) {
                    continue;
                }
                MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
                markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
                markerInfo.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
                markerInfo.setKeyPointQueue(crewInfo.getCrewKeyPoints());
                markerInfo.setType(crewInfo.getId());
                markerInfo.setStateName(crewInfo.getState());
                markerInfo.setPriority(crewInfo.getCrewGroupId());

                // Selection compares crew ids, so any crew with the same id as selectedCrewInfo is
                // highlighted.
                boolean selected = selectedCrewInfo != null && crewInfo.getId() == selectedCrewInfo.getId();

                // The current crew type's icon is filtered per crew and then passed through the
                // descriptor's resolveCrewIcon before it is drawn.
                int typeIconId = getCurrentCrewTypeIconId();
                typeIconId = getFilteredIconId(typeIconId, crewInfo);

                addCrewTypeIcon(markerInfo,
                        markerInfo.resolveCrewIcon(typeIconId),
                        selected,
                        BitmapUtils.getDefaultAngle(),
                        context);

                markers.add(markerInfo);
            }
        }

        if (addresses != null) {
            for (AddressWithIndex item : addresses) {
                if (item == null
                        || item.address == null
                        || !item.address.withCoordinates()) {
                    continue;
                }
                // Only the address at index 1 can be highlighted, and only while the order says a
                // pre-order is confirmable. Only a highlighted marker carries the order's
                // duration; all others get 0.
                boolean highlighted = item.index == 1 && orderFacade.isPreOrderConfirmable();

                int totalTime = highlighted ? orderFacade.getDurationMinutes() : 0;
                MapMarkerDescriptor markerInfo = new MapMarkerDescriptor(item.address,
                        item.index,
                        isAddressCreating,
                        highlighted,
                        totalTime,
                        context);

                // The address at index 0 is locked according to MapSettings.isEnabledFor(true).
                if (item.index == 0) {
                    boolean customDestination = MapSettings.getInstance().isEnabledFor(true);
                    markerInfo.setLocked(customDestination);
                }

                markers.add(markerInfo);
            }
        }

        return markers;
    }

    /**
     * Same per-crew setup as createAvailableCrewMarkers, but busy crews are kept. Returns an empty
     * list for null or empty input.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createCrewMarkersWithKeyPoints(@Nullable List<CrewInfo> crewInfos,
                                                                                @NonNull Context context) {

        ArrayList<MapMarkerDescriptor> crewMarkers = new ArrayList<>();
        if (crewInfos == null || crewInfos.isEmpty()) {
            return crewMarkers;
        }

        for (CrewInfo crewInfo : crewInfos) {

            if (crewInfo == null) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            markerInfo.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            markerInfo.setKeyPointQueue(crewInfo.getCrewKeyPoints());
            markerInfo.setType(crewInfo.getId());
            markerInfo.setStateName(crewInfo.getState());
            markerInfo.setPriority(crewInfo.getCrewGroupId());

            Queue<KeyPoint> keyPoints = crewInfo.getCrewKeyPoints();
            float direction = getCrewRouteBearing(keyPoints);

            addCrewIconView(markerInfo, crewInfo, direction, context);

            crewMarkers.add(markerInfo);
        }

        return crewMarkers;
    }

    /**
     * Loops over a copy of the list, and a null list is treated as empty. The icon comes from the
     * assigned crew's group, filtered per crew. Unlike createCrewMarkers, no state name is set.
     */
    public static ArrayList<MapMarkerDescriptor> createCrewMarkersWithSelection(@Nullable List<CrewInfo> crewInfos,
                                                                                @Nullable CrewInfo selectedCrewInfo,
                                                                                @NonNull Context context) {
        ArrayList<MapMarkerDescriptor> crewMarkers = new ArrayList<>();

        CopyOnWriteArrayList<CrewInfo> copyCrewInfos = new CopyOnWriteArrayList<>(crewInfos != null ? crewInfos : new ArrayList<CrewInfo>());
        for (CrewInfo crewInfo : copyCrewInfos) {
            if (crewInfo == null) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            markerInfo.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            markerInfo.setType(crewInfo.getId());
            markerInfo.setPriority(crewInfo.getCrewGroupId());

            // A crew is highlighted when its id equals the selected crew's id.
            boolean selected = selectedCrewInfo != null && crewInfo.getId() == selectedCrewInfo.getId();

            int typeIconId = getAssignedCrewIconId();
            typeIconId = getFilteredIconId(typeIconId, crewInfo);

            addCrewTypeIcon(markerInfo,
                    markerInfo.resolveCrewIcon(typeIconId),
                    selected,
                    BitmapUtils.getDefaultAngle(),
                    context);

            crewMarkers.add(markerInfo);
        }

        return crewMarkers;
    }

    /**
     * Same as createCrewMarkersWithSelection but never highlights, sets the state name, and loops
     * over the given list directly.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createCrewMarkers(@Nullable List<CrewInfo> crewInfos,
                                                                   @NonNull Context context) {
        ArrayList<MapMarkerDescriptor> crewMarkers = new ArrayList<>();
        if (crewInfos == null) {
            return crewMarkers;
        }

        for (CrewInfo crewInfo : crewInfos) {
            if (crewInfo == null) {
                continue;
            }
            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            markerInfo.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            markerInfo.setType(crewInfo.getId());
            markerInfo.setStateName(crewInfo.getState());
            markerInfo.setPriority(crewInfo.getCrewGroupId());

            boolean selected = false;

            int typeIconId = getAssignedCrewIconId();
            typeIconId = getFilteredIconId(typeIconId, crewInfo);

            addCrewTypeIcon(markerInfo,
                    markerInfo.resolveCrewIcon(typeIconId),
                    selected,
                    BitmapUtils.getDefaultAngle(),
                    context);

            crewMarkers.add(markerInfo);
        }

        return crewMarkers;
    }

    /**
     * Loops over a copy of the list, and a null list is treated as empty. The marker type is the
     * parking id cast to int, and a parking is selected when its id equals the selected parking's
     * id.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createParkingMarkers(@Nullable List<ParkingModel> parkings,
                                                                      @Nullable ParkingModel selectedParking,
                                                                      @NonNull Context context) {

        ArrayList<MapMarkerDescriptor> parkingMarkers = new ArrayList<>();
        CopyOnWriteArrayList<ParkingModel> copyParkings = new CopyOnWriteArrayList<>(parkings != null ? parkings : new ArrayList<ParkingModel>());
        for (ParkingModel parking : copyParkings) {
            if (parking == null) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            markerInfo.setPosition(new LatLng(parking.getLatitude(), parking.getLongitude()));
            markerInfo.setType((int) parking.getParkingId());

            boolean selected = selectedParking != null && parking.getParkingId() == selectedParking.getParkingId();
            addParkingIcons(markerInfo, selected, context);

            parkingMarkers.add(markerInfo);
        }

        return parkingMarkers;
    }

    /**
     * Loops over a copy of the list, and a null list is treated as empty. The marker type is the
     * car id cast to int, and selection compares car ids.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createSharingCarMarkers(@Nullable List<SharingCarsModel> sharingCars,
                                                                         @Nullable SharingCarsModel selectedSharingCar,
                                                                         @NonNull Context context) {

        ArrayList<MapMarkerDescriptor> sharingCarMarkers = new ArrayList<>();
        CopyOnWriteArrayList<SharingCarsModel> copySharingCars = new CopyOnWriteArrayList<>(sharingCars != null ? sharingCars : new ArrayList<SharingCarsModel>());

        for (SharingCarsModel sharingCar : copySharingCars) {
            if (sharingCar == null) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            markerInfo.setPosition(new LatLng(sharingCar.getLatitude(), sharingCar.getLongitude()));
            markerInfo.setType((int) sharingCar.getCarId());

            boolean selected = selectedSharingCar != null && sharingCar.getCarId() == selectedSharingCar.getCarId();
            addSharingCarIcon(markerInfo, selected, context);

            sharingCarMarkers.add(markerInfo);
        }

        return sharingCarMarkers;
    }

    /**
     * The views are listed in this order: an optional tinted selection circle, then a background,
     * then the parking icon sized from R.dimen.parking_icon_size.
     */
    public static void addParkingIcons(@NonNull MapMarkerDescriptor markerInfo, boolean isHighlighted, @NonNull Context context) {
        final List<View> views = new ArrayList<>();

        if (isHighlighted) {
            ImageView selectionCircle = new ImageView(context);
            selectionCircle.setLayoutParams(centeredLayoutParams());
            selectionCircle.setAdjustViewBounds(true);
            selectionCircle.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_sharing_selection, R.color.accent));
            views.add(selectionCircle);
        }

        int parkingIconSize = (int) context.getResources().getDimension(R.dimen.parking_icon_size);
        Bitmap parkingImg = BitmapUtils.loadBitmap(R.drawable.ic_parking, context, 1);

        ImageView image = new ImageView(context);
        image.setImageBitmap(parkingImg);
        image.setLayoutParams(sizedLayoutParams(parkingIconSize, parkingIconSize));
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The background's side is the icon's measured width minus 15. For example, a measured
        // width of 48 gives a 33 by 33 background.
        int imageMiddle = ViewAnimations.measureWidth(image);
        int radius = 15;
        ImageView parkingIconBackground = new ImageView(context);
        parkingIconBackground.setImageResource(R.drawable.ic_parking_back);
        parkingIconBackground.setLayoutParams(sizedLayoutParams(imageMiddle - radius, imageMiddle - radius));
        parkingIconBackground.setAdjustViewBounds(true);
        parkingIconBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        views.add(parkingIconBackground);
        views.add(image);


        markerInfo.setSelected(isHighlighted);
        markerInfo.setViews(views);
    }

    /**
     * Skips null addresses and those without coordinates. Each remaining address's state is passed
     * to the descriptor.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createNewAddressMarkers(Context context,
                                                                         @Nullable List<NewAddress> newAddresses) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();

        if (ArrayUtils.isNullOrEmpty(newAddresses)) {
            return markers;
        }

        for (NewAddress newAddress : newAddresses) {
            if (newAddress == null || !newAddress.hasCoordinates()) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor(context,
                    newAddress.getState(),
                    new MapGeoPosition(newAddress.getLatitude(), newAddress.getLongitude()));
            markers.add(markerInfo);
        }

        return markers;
    }

    /**
     * Drops positions without coordinates and builds an area drawn in the accent color.
     */
    @NonNull
    public static MapAreaDescriptor createRoutePolyline(Context context, @NonNull List<MapGeoPosition> positions) {
        MapGeoPosition[] routePositions = (MapGeoPosition[]) ArrayUtils.toArray(MapGeoPosition.class,
                GeoUtils.filterPositionsWithCoordinates(positions));
        return new MapAreaDescriptor(routePositions,
                ContextCompat.getColor(context, R.color.accent));
    }

    @NonNull
    public static MapMarkerDescriptor createPolylineMarker(MapGeoPosition[] positions, String color, int totalMinutes) {
        return new MapRouteDescriptor(positions, color, totalMinutes);
    }

    /**
     * Each address with coordinates becomes an enabled marker in the UNKNOWN state, with a hash of
     * its coordinates narrowed to float.
     */
    @NonNull
    public static ArrayList<MapMarkerDescriptor> createAddressMarkers(Context context,
                                                                      @Nullable List<AddressBeforeCreating> addressList) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();

        if (ArrayUtils.isNullOrEmpty(addressList)) {
            return markers;
        }

        for (AddressBeforeCreating item : addressList) {
            if (item == null || !item.withCoordinates()) {
                continue;
            }
            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor(context,
                    NewAddress.NewAddressState.UNKNOWN,
                    new MapGeoPosition(item.getLatitude(), item.getLongitude()));
            markerInfo.setEnabled(true);
            markerInfo.setHash(PinIconFactory.hashCoordinates((float) item.getLatitude(), (float) item.getLongitude()));
            markers.add(markerInfo);
        }

        return markers;
    }

    /**
     * Only a null item gives null. The address itself is not checked here, unlike in
     * createValidAddressMarker. The marker is neither in creating mode nor highlighted, and it
     * carries the order's full duration.
     */
    @Nullable
    public static MapMarkerDescriptor createAddressMarker(@Nullable AddressWithIndex item, @NonNull Context context) {
        if (item == null) return null;
        int totalMinutes = OrderFacade.getInstance().getDurationMinutes();
        return new MapMarkerDescriptor(item.address, item.index, false, false, totalMinutes, context);
    }

    /**
     * Same as createAddressMarker, but it also returns null when the address is missing or has no
     * coordinates.
     */
    @Nullable
    public static MapMarkerDescriptor createValidAddressMarker(@Nullable AddressWithIndex item, @NonNull Context context) {
        if (item == null || item.address == null || !item.address.withCoordinates()) return null;
        int totalMinutes = OrderFacade.getInstance().getDurationMinutes();
        return new MapMarkerDescriptor(item.address, item.index, false, false, totalMinutes, context);
    }

    @NonNull
    public static ArrayList<MapMarkerDescriptor> createRoadEventMarkers(@Nullable List<RoadEvent> events,
                                                                        @NonNull Context context) {
        ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();

        if (events == null || events.isEmpty()) {
            return markers;
        }

        for (RoadEvent event : events) {
            if (event == null) {
                continue;
            }

            MapMarkerDescriptor markerInfo = new MapMarkerDescriptor();
            // The event id is stored in the last-update field alongside the event's start and
            // finish times.
            markerInfo.setLastUpdate(event.getId());
            markerInfo.setStartTime(event.getStartTime());
            markerInfo.setEndTime(event.getFinishTime());
            markerInfo.setLayoutRes(R.layout.layout_available_crew_marker_view);
            MapGeoPosition position = event.getPosition();
            // An event with no usable position keeps the descriptor's default position and is
            // still added to the list.
            if (position != null && position.withCoordinates()) {
                markerInfo.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
            }

            // fixed value shared by all road event markers
            markerInfo.setType(-105);
            addRoadEventIcon(markerInfo, event, context);

            markers.add(markerInfo);
        }

        return markers;
    }
}
