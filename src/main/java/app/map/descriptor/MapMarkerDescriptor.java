package app.map.descriptor;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.Address;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import app.drararex.DraraRexManager;
import map.markers.PinIconFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * Describes one marker on the map. The type code chosen by each constructor decides the layout,
 * and how equals and hashCode compare markers.
 */
public class MapMarkerDescriptor {

    public long hash;

    public boolean selected;

    public boolean enabled;

    public boolean flagged;

    public boolean locked;

    public boolean pinned;

    public boolean animated;

    public Integer type;

    public List views;

    public LatLng position;

    public Date startTime;

    public Queue<KeyPoint> keyPointQueue;

    /**
     * Stays -1 until setLastUpdate is called.
     */
    public long lastUpdate = -1;

    /**
     * Gson reads and writes this field under the JSON key "state", so renaming the field does not
     * change the wire format.
     */
    @SerializedName("state")
    private String stateName;

    public int priority;

    public Date endTime;

    public int layoutRes;

    public boolean customView;

    public int crewSlot;

    public float distance;

    public KeyPoint currentKeyPoint;

    public boolean tracked;

    public MapMarkerDescriptor() {
    }

    /**
     * Creates a MapMarkerDescriptor object for the given address and context.
     *
     * @param context The context in which the marker is to be displayed.
     */
    public MapMarkerDescriptor(Address address, boolean route, Context context) {
        // -100 matches the pinType constructor's default branch and -101 its pin type 1, so both
        // constructors yield comparable codes.
        type = route ? -100 : -101;
        layoutRes = R.layout.layout_pin_marker_view;

        ImageView view = PinIconFactory.createBinaryIcon(route, context);
        views = new ArrayList();
        views.add(view);

        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    /**
     * Constructs a MapMarkerDescriptor object for the given Crew Info.
     *
     * @param crewInfo The Crew Info for which to create the map marker.
     * @param context  The context in which the marker is to be displayed.
     */
    public MapMarkerDescriptor(CrewInfo crewInfo, Context context) {
        type = -99;
        layoutRes = R.layout.layout_pin_marker_view;

        ImageView view = PinIconFactory.createDrawableIcon(context);
        views = new ArrayList();
        views.add(view);

        this.position = new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude());
    }

    /**
     * Constructor for creating a MapMarkerDescriptor object.
     *
     * @param address   The address of the marker.
     * @param pinType   The type of the pin.
     * @param isPrimary Whether the pin is the primary one.
     * @param customView Whether to use a custom view for the marker.
     * @param crewSlot   The slot number of the crew.
     * @param context    The context of the application.
     */
    public MapMarkerDescriptor(Address address, int pinType, boolean isPrimary, boolean customView,
                               int crewSlot, Context context) {
        this.customView = customView;
        this.crewSlot = crewSlot;

        // Pin types 1 and 2 map to negative codes, 3 and 4 keep their own value, and any other
        // value falls back to -100.
        switch (pinType) {
            case 1:
                type = -101;
                break;
            case 2:
                type = -103;
                break;
            case 3:
                type = 3;
                break;
            case 4:
                type = 4;
                break;
            default:
                type = -100;
                break;
        }

        layoutRes = R.layout.layout_pin_marker_view;

        // A custom view swaps the pin for a time icon, yet the type code still comes from pinType.
        ImageView view = customView ? PinIconFactory.createTimeIcon(context) :
                PinIconFactory.createPinIcon(pinType, isPrimary, context);
        views = new ArrayList();
        views.add(view);

        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public MapMarkerDescriptor(Context context, Location location) {
        // A null location leaves position, type and views unset and layoutRes at 0, giving an
        // empty descriptor instead of an exception.
        if (location == null) return;

        layoutRes = R.layout.layout_address_marker_view;

        this.position = new LatLng(location.getLatitude(), location.getLongitude());

        type = -102;

        ImageView view = new ImageView(context);
        view.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_current_location));

        views = new ArrayList();
        views.add(view);
    }

    /**
     * Constructs a MapMarkerDescriptor object for the given context and geographical position.
     * @param context The context in which the marker is to be displayed.
     * @param position The geographical position of the marker.
     */
    public MapMarkerDescriptor(Context context, MapGeoPosition position) {
        if (position == null) return;

        layoutRes = R.layout.layout_address_marker_view;

        this.position = new LatLng(position.getLatitude(), position.getLongitude());

        type = -110;

        ImageView view = new ImageView(context);
        view.setImageResource(R.drawable.ic_map_combined_point);

        views = new ArrayList();
        views.add(view);
    }

    public MapMarkerDescriptor(Context context, String addressName, boolean focused, MapGeoPosition position) {
        // -114 is the only code isSpecialType accepts, and markers of this kind are compared by
        // rounded position.
        if (position == null) return;

        layoutRes = R.layout.layout_pin_marker_view;

        this.position = new LatLng(position.getLatitude(), position.getLongitude());

        type = -114;

        ImageView view = PinIconFactory.createTitledIcon(context, focused, addressName);
        views = new ArrayList();
        views.add(view);
    }

    /**
     * Constructs an instance of MapMarkerDescriptor for a new address icon.
     *
     * @param context The context.
     * @param addressState The state of the new address.
     * @param position The geographic position of the address.
     */
    public MapMarkerDescriptor(Context context, NewAddress.NewAddressState addressState, MapGeoPosition position) {
        if (position == null) return;

        layoutRes = R.layout.layout_pin_marker_view;

        this.position = new LatLng(position.getLatitude(), position.getLongitude());

        type = -116;

        ImageView view = PinIconFactory.createNewAddressIcon(context, addressState);
        views = new ArrayList();
        views.add(view);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setKeyPointQueue(Queue<KeyPoint> keyPointQueue) {
        this.keyPointQueue = keyPointQueue;
    }

    public void setCurrentKeyPoint(KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setViews(List views) {
        this.views = views;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getPriority() {
        return priority;
    }

    public Queue<KeyPoint> getKeyPointQueue() {
        // A null queue yields a new empty LinkedList on each call; items added to it are not kept
        // by the descriptor.
        if (keyPointQueue == null)
            return new LinkedList();
        return keyPointQueue;
    }

    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public int getCrewSlot() {
        return crewSlot;
    }

    public long getHash() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof MapMarkerDescriptor) {
            // Five decimal places is about 1.1 m of latitude. For example, 55.7512301 and
            // 55.7512349 both become 55.75123 and compare equal.
            MapMarkerDescriptor markerBlank = (MapMarkerDescriptor) obj;
            // These marker kinds are compared by position rounded to 5 decimal places
            if (isComparedByPosition(type))
                return (isComparedByPosition(markerBlank.type) && position != null && markerBlank.position != null &&
                        new LatLng(NumberUtils2.round(position.latitude, 5), NumberUtils2.round(position.longitude, 5))
                                .equals(new LatLng(NumberUtils2.round(markerBlank.position.latitude, 5),
                                        NumberUtils2.round(markerBlank.position.longitude, 5)))
                );

            // Every other kind equals any marker with the same type code, whatever its position.
            // For example, two -99 crew markers at different places are equal.
            return getType() != null && markerBlank.getType() != null && getType().equals(markerBlank.getType());
        }

        return false;
    }

    public Integer getType() {
        return type;
    }

    private static boolean isComparedByPosition(Integer code) {
        return code == null || code == -103 || code == -114 || code == -116;
    }

    /** Road event markers keep their event's id in lastUpdate; other markers give -1. */
    public long getRoadEventId() {
        return type != null && type == -105 ? lastUpdate : -1L;
    }

    /** A locked marker does not answer taps. */
    public boolean isTapDisabled() {
        return isLocked();
    }

    public List getViews() {
        return views;
    }

    /**
     * Replaces icon with the map icon of the first crew type whose id equals priority. Returns
     * icon unchanged when the cache is missing or empty, or has no match.
     */
    public int resolveCrewIcon(int icon) {
        ListDraraRex listDraraRex = DraraRexManager.getInstance().getDraraRexCache();
        if (listDraraRex == null)
            return icon;

        List<CrewType> draraRex = listDraraRex.getDraraRex();
        if (draraRex == null || draraRex.isEmpty())
            return icon;

        for (CrewType crewType : draraRex) {
            // Null entries in the cached list are skipped rather than ending the search.
            if (crewType == null)
                continue;

            if (crewType.getCrewTypeId() == getPriority()) {
                icon = crewType.getCrewMapIconId();
                break;
            }
        }

        return icon;
    }

    @Override
    public int hashCode() {
        // Mirrors the position rule in equals for these codes so equal markers hash alike;
        // all others hash by type alone.
        if (isComparedByPosition(type))
            return position == null ? 0 : Objects.hash(new LatLng(NumberUtils2.round(position.latitude, 5), NumberUtils2.round(position.longitude, 5)));

        return Objects.hash(type);
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    public float getDistance() {
        return distance;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isSpecialPinned() {
        return isSpecialType() && pinned;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isPinned() {
        return pinned;
    }

    /** Markers with a hash are matched by it; a hash of 0 means none was set. */
    public boolean isIdentifiedByHash() {
        return hash != 0L;
    }

    public boolean isCustomView() {
        return customView;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * -114 is the titled address marker built by the addressName constructor.
     */
    public boolean isSpecialType() {
        return type != null && type == -114;
    }

    @Override
    public String toString() {
        // Special or enabled markers print hash and position; the rest print type code and current
        // key point.
        return isSpecialType() || isEnabled() ?
                "MapMarkerDescriptor{" +
                        "class=" + getClass().getSimpleName() +
                        " hash=" + hash +
                        " staticPosition=" + (position != null ? (position.latitude + ", " + position.longitude) : null) +
                        '}'
                :
                "MapMarkerDescriptor{" +
                        "class=" + getClass().getSimpleName() +
                        "id=" + type +
                        "currentKeyPoint=" + (currentKeyPoint != null ? currentKeyPoint.getLatLng() : null) +
                        '}';
    }

    public boolean isFree() {
        // A missing state counts as free. Any other value must equal "free" exactly, case
        // included.
        return stateName == null || stateName.equals("free");
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * Returns true if the marker has reached its destination, false otherwise.
     *
     * @return true if the marker has reached its destination, false otherwise.
     */
    public boolean isAtDestination() {
        // No queued key points means there is nowhere left to move.
        if (keyPointQueue == null || keyPointQueue.isEmpty())
            return true;

        // With one point left, non-positive types are at destination only when position equals
        // that point exactly, with no rounding.
        if (keyPointQueue.size() == 1 && type <= 0) {
            KeyPoint point = keyPointQueue.peek();
            if (point != null) {
                LatLng latLng = point.getLatLng();
                if (latLng != null && position != null)
                    return latLng.equals(position);
            }
        }

        return false;
    }

    /**
     * Returns true if the marker has a valid position, false otherwise.
     *
     * @return true if the marker has a valid position, false otherwise.
     */
    public boolean hasValidPosition() {
        // Both coordinates must be strictly positive, so 0,0 and any point south of the equator or
        // west of Greenwich count as invalid.
        return position != null && position.latitude > 0 && position.longitude > 0;
    }

}
