/*
 * Client-side model of one crew, meaning its car, driver and position. It is built either by Gson
 * or by converting constructors from order-state crew info, availability responses, crew track
 * responses and special-transport vehicle items, and it offers display-ready getters to the UI.
 * Constructors that set coordinates also compute the distance to the created order's departure
 * address. Static helpers build map placeholder icons by rotating crew-type icons and caching them
 * in a shared array indexed by icon id. Equality and hashing use only the crew id, so two objects
 * for the same crew at different positions are equal.
 */
package com.zenrenix.obsavan.provider.crews_provider.models;

import app.order.OrderFacade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.VehicleItem;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ICoordinated;
import com.zenrenix.obsavan.utils.ITitled;
import com.zenrenix.obsavan.utils.NumberUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import jaldato.JaldaToRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.drararex.DraraRexManager;

import crews.CrewListManager;

@Keep
public class CrewInfo implements ICoordinated, ITitled, Serializable {
    /**
     * Allowed favoriteKind values; the favorite value is spelled "favourite", like the serialized
     * name of favoriteKind.
     */
    public static final String FAVORITE_KIND_USUAL = "usual";
    public static final String FAVORITE_KIND_BLACK = "black";
    public static final String FAVORITE_KIND_FAVORITE = "favourite";

    /**
     * Crew states; getState reports STATE_FREE while state is null.
     */
    public static final String STATE_FREE = "free";
    public static final String STATE_ON_ORDER = "on_order";
    public static final String STATE_ON_BREAK = "on_break";

    /**
     * Degrees by which crew-type icons are rotated before they are used as placeholders.
     */
    private static final float ICON_ROTATION_ANGLE = 90;

    /**
     * Rotated placeholder drawables shared by all instances, indexed by crew map icon id minus
     * one, so it holds icon ids 1 to 27; slots start null and getImagePlaceholder(CrewType) fills
     * them on first use.
     */
    private static final Drawable[] CREWS_PHOTO_PLACEHOLDERS = new Drawable[27];

    @SerializedName("driver_cost")
    private Double driverCost;

    @Expose
    @SerializedName("crew_id")
    private int    crewId;

    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lon")
    private double lon;

    // Route and car info
    @SerializedName("route_number")
    private String routeNumber;
    @SerializedName("route_id")
    private Integer routeId;
    /**
     * Boxed and may stay null for unknown; filled only from track responses or setFull.
     */
    private Boolean isFull;
    @Expose
    @SerializedName("car_mark")
    private String  carMark;
    @Expose
    @SerializedName("car_model")
    private String  carModel;
    @Expose
    @SerializedName("car_color")
    private String  carColor;
    @Expose
    @SerializedName("driver_phone")
    private String  driverPhone;
    @Expose
    @SerializedName("driver_name")
    private String  driverName;
    @Expose
    @SerializedName("car_number")
    private String  carNumber;

    @SerializedName("passenger_places")
    private int     passengersPlaces;

    // Driver Info
    @Expose
    @SerializedName("driver_id")
    private int     driverId;

    @Expose
    @SerializedName("rating")
    private double  rating;

    /**
     * May come from JSON, but the converting constructors overwrite it via calculateDistance, and
     * getDistance recomputes it when it is not positive.
     */
    @Expose
    @SerializedName("distance")
    private double  distance;

    @SerializedName("offer_time")
    private String offerTime;

    @SerializedName("timeout")
    private String timeout;

    @SerializedName("direction")
    private int direction;

    /**
     * Gson uses the no-argument constructor, so this default also applies when the JSON lacks the
     * field.
     */
    @Expose
    @SerializedName("favourite_kind")
    private String favoriteKind = FAVORITE_KIND_USUAL;

    /**
     * Boxed; isBusy treats null as not busy.
     */
    @Expose
    @SerializedName("is_busy")
    private Boolean busy;

    // Photo
    private String driverPhoto;
    private String carPhoto;

    /**
     * Zero means no group: isEmpty counts it as unset, and getImagePlaceholder(int) skips the
     * lookup for it.
     */
    @SerializedName("crew_group_id")
    private int crewGroupId;

    /**
     * Transient, so both Java serialization and Gson skip it; only the track constructor or
     * setCrewKeyPoints fills it.
     */
    private transient Queue<KeyPoint> crewKeyPoints;

    /**
     * Split by getSourceTimeHours and getSourceMinutes; for example 135 gives 2 hours and 15
     * minutes.
     */
    @Expose
    @SerializedName("source_time_min")
    private int sourceTimeMin;

    @Expose
    @SerializedName("platform_crew_id")
    private String platformCrewId;

    @SerializedName("special_transport_comment")
    private String jaldaToComment;

    private String driverInfo;

    private String partnerInfo;

    @SerializedName("car_id")
    private long carId;


    /**
     * Used by Gson and by callers that fill the object through setters.
     */
    public CrewInfo() {
    }

    /**
     * Chooses the crew type whose icon to show. With multi-stop enabled it uses the type matching
     * the special-transport order's crew group. Otherwise it uses the created order's crew group,
     * or the currently selected type when there is no created order. Any lookup that yields null
     * ends in the icon for id 1 from getImagePlaceholder(CrewType).
     */
    public static Drawable getImagePlaceholder() {
        CrewType currentType = null;
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            // Multi-stop takes precedence over the created order's own crew group.
            if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                currentType = getJaldaToIcon();
            } else {
                int crewGroupId = createdOrder.getCrewGroupId();
                currentType = DraraRexManager.getInstance().getCrewTypeById(crewGroupId);
            }
        } else if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            currentType = getJaldaToIcon();
        } else {
            currentType = DraraRexManager.getInstance().getCurrentCrewType();
        }

        return getImagePlaceholder(currentType);
    }

    /**
     * Normalizes the state's favorite kind to one of the three constants; a null source, null kind
     * or unknown value gives usual. It only returns the value, and the constructor assigns it.
     */
    private String setFavoriteKind(CrewInfoForState crewInfoForState) {
        if (crewInfoForState == null || crewInfoForState.getFavouriteKind() == null) {
            return FAVORITE_KIND_USUAL;
        }
        // A String switch compares with equals, so only exact lowercase matches are kept.
        switch(crewInfoForState.getFavouriteKind()) {
            case FAVORITE_KIND_USUAL: return FAVORITE_KIND_USUAL;
            case FAVORITE_KIND_BLACK: return FAVORITE_KIND_BLACK;
            case FAVORITE_KIND_FAVORITE: return FAVORITE_KIND_FAVORITE;
            default: return FAVORITE_KIND_USUAL;
        }
    }

    /**
     * A null source leaves every field at its default, with favoriteKind usual. State and crew
     * group are not copied, so getState reports free and crewGroupId stays 0.
     */
    public CrewInfo(CrewInfoForState crewInfoForState)
    {
        if (crewInfoForState == null) return;
        this.crewId = (int)crewInfoForState.getCrewId();
        this.lat = crewInfoForState.getLat();
        this.lon = crewInfoForState.getLon();
        this.rating = crewInfoForState.getRating();
        this.favoriteKind = setFavoriteKind(crewInfoForState);
        // Must follow the lat and lon assignments, because calculateDistance reads them.
        this.distance = calculateDistance();
        this.carColor = crewInfoForState.getCarColor();
        this.carMark = crewInfoForState.getCarMark();
        this.carModel = crewInfoForState.getCarModel();
        this.carNumber = crewInfoForState.getCarNumber();
        this.driverName = crewInfoForState.getDriverName();
        this.driverPhone = crewInfoForState.getDriverPhone();
        this.platformCrewId =  crewInfoForState.getPlatformCrewId();
        this.driverId = crewInfoForState.getDriverId();
        this.driverInfo = crewInfoForState.getDriverInfo();
        this.partnerInfo = crewInfoForState.getPartnerInfo();
        this.carId = crewInfoForState.getCarId();
    }

    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
    }

    /**
     * Looks up the crew type with this id in the cached crew type list and uses its icon. An id of
     * 0 or less, a missing cache, an empty list or no match falls back to the order-based choice
     * of getImagePlaceholder().
     */
    public static Drawable getImagePlaceholder(int crewGroupId) {
        if (crewGroupId > 0) {
            ListDraraRex draraRexCache = DraraRexManager.getInstance().getDraraRexCache();
            if (draraRexCache != null) {
                List<CrewType> draraRex = draraRexCache.getDraraRex();
                if (draraRex != null && !draraRex.isEmpty()) {
                    for (CrewType crewType : draraRex) {
                        if (crewType != null && crewType.getCrewTypeId().equals(crewGroupId)) {
                            return getImagePlaceholder(crewType);
                        }
                    }
                }
            }
        }
        return getImagePlaceholder();
    }

    /**
     * Returns the cached rotated icon for the type's map icon id and builds it on first use: the
     * type's icon bitmap is rotated by ICON_ROTATION_ANGLE and wrapped in a BitmapDrawable with
     * the application's resources. The icon must be a BitmapDrawable for the cast to hold.
     */
    public static Drawable getImagePlaceholder(CrewType crewType) {
        // Icon id n lives in slot n - 1; for example id 3 uses slot 2.
        if (crewType != null && CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1] != null) {
            return CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1];
        } else {
            Resources resources = ObsavanApplication.instance().getResources();
            // Reached when the slot is empty or the type is null; a FakeCrewType is built only
            // here, because a filled slot returns above.
            if (crewType != null && !(crewType instanceof FakeCrewType)) {
                final Bitmap bitmap = BitmapUtils.rotateBitmap(((BitmapDrawable) CrewType.getCrewIcon(crewType.getCrewMapIconId())).getBitmap(),
                        ICON_ROTATION_ANGLE);
                CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1] = new BitmapDrawable(resources, bitmap);
            } else {
                // Null or fake types get the icon for id 1, and slot 0 is rebuilt each time this
                // branch runs.
                final Bitmap bitmap = BitmapUtils.rotateBitmap(((BitmapDrawable) CrewType.getCrewIcon(1)).getBitmap(),
                        ICON_ROTATION_ANGLE);
                CREWS_PHOTO_PLACEHOLDERS[0] = new BitmapDrawable(resources, bitmap);
                return CREWS_PHOTO_PLACEHOLDERS[0];
            }

            // crewType is non-null here because the null case returned above.
            return CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1];
        }
    }

    /**
     * Copies id, state, position and driver from an availability response and then derives
     * distance from the new coordinates; a null response leaves the defaults.
     */
    public CrewInfo(@Nullable CrewInfoResponse crewInfoResponse) {
        if (crewInfoResponse != null) {
            crewId = crewInfoResponse.getCrewId();
            state = crewInfoResponse.getState();
            lat = crewInfoResponse.getLat();
            lon = crewInfoResponse.getLon();
            driverId = crewInfoResponse.getDriverId();
            distance = calculateDistance();
        }
    }

    public CrewInfo(@Nullable CrewTracksResponse crew) {
        if (crew != null) {

            crewId = crew.getCrewId();
            state = crew.getState();

            // The last key point supplies the position; with no points, or a null last point, lat,
            // lon and distance stay 0.
            List<KeyPoint> coords = crew.getCrewKeyPoints();

            if (coords != null && !coords.isEmpty()) {
                KeyPoint keyPoint = coords.get(coords.size() - 1);
                if (keyPoint != null) {
                    lat = keyPoint.getLatitude();
                    lon = keyPoint.getLongitude();
                    distance = calculateDistance();
                }

            }


            driverId = crew.getDriverId();
            routeNumber = crew.getRouteNumber();
            routeId = crew.getRouteId();
            isFull = crew.getIsFull();
            carMark = crew.getCarMark();
            carModel = crew.getCarModel();
            carColor = crew.getCarColor();
            carNumber = crew.getCarNumber();
            passengersPlaces = crew.getPassengersPlaces();
            initCrewGroupId(crew);
            // Compared directly with key point time differences in initCrewKeyPoints, so both must
            // use the same unit.
            final int pollInterval = (int)CrewListManager.getInstance().getPollInterval();
            // Must come after the position is read from the last index, because this call reverses
            // the response's list in place.
            initCrewKeyPoints(crew, pollInterval);
        }
    }

    /**
     * Copies the car, crew group, crew and driver fields from a special-transport vehicle.
     * Position and distance are not set, so withCoordinates reports false until setters run.
     */
    public CrewInfo(@Nullable VehicleItem crew) {
        if (crew != null){
            carMark = crew.getCarMark();
            carColor = crew.getCarColor();
            carId = crew.getCarId();
            carModel = crew.getCarModel();
            carNumber = crew.getCarNumber();
            crewGroupId = crew.getCrewGroupId();
            crewId = (int)crew.getCrewId();
            driverName = crew.getDriveName();
            driverId = (int)crew.getDriverId();
        }
    }

    /**
     * Distance from the crew to the created order's departure address, computed by
     * NumberUtils.distanceMeters. It returns 0 when there is no created order or no departure
     * address, or when any of the four coordinates is exactly zero, which is treated as unset.
     */
    private double calculateDistance() {
        final CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) return 0;

        final AddressAfterCreating fromAddress = createdOrder.getDepartureAddress();

        if (lat == 0 || lon == 0 || fromAddress == null
            || fromAddress.getLatitude() == 0 || fromAddress.getLongitude() == 0)
            return 0;
        else
            return NumberUtils.distanceMeters(lat, lon, fromAddress.getLatitude(), fromAddress.getLongitude());
    }

    /**
     * Driver icon tinted with the accent color; unlike the crew-type placeholders, this class does
     * not cache it.
     */
    public static Drawable getDriverPhotoPlaceholder(@NonNull Context context) {
        return BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.accent);
    }

    /**
     * Equality uses crew id alone, matching hashCode, so sets and maps keep one entry per crew
     * whatever its position or state.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CrewInfo && (this.crewId == ((CrewInfo) obj).getId());
    }

    /**
     * Capitalized color, or "" for null or empty; getTitle reads the raw field instead.
     */
    public String getCarColor() {
        if (!TextUtils.isEmpty(carColor)) {
            return NumberUtils.capitalize(carColor);
        } else {
            return "";
        }
    }

    public long getCarId() {
        return carId;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public int getCrewId() {
        return crewId;
    }

    /**
     * While no track points are set, it returns a new empty queue that is not stored, so adding to
     * it does not change this object.
     */
    @NonNull
    public Queue<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints == null ? new LinkedList<>() : crewKeyPoints;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Uses the stored value when positive; otherwise it recomputes on each call against the
     * current created order, so a crew built before any order existed gets a distance once one
     * does.
     */
    public double getDistance() {
        return (distance > 0 ? distance : calculateDistance());
    }

    public Double getDriverCost() {
        return driverCost;
    }

    public int getDriverId() {
        return driverId;
    }

    public @Nullable String getDriverInfo() {
        return driverInfo;
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * Falls back to a localized placeholder string when the name is null or empty.
     */
    public String getDriverNameIfExists(){
        if (driverName != null && !driverName.isEmpty()){
            return driverName;
        }
        return ObsavanApplication.instance().getResources().getString(R.string.chat_no_driver_name_msg);
    }

    /**
     * An empty phone is reported as null, so callers need only a null check.
     */
    @Nullable
    public String getDriverPhone() {
        return driverPhone != null && !driverPhone.isEmpty() ? driverPhone : null;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public String getFavoriteKind() {
        return favoriteKind;
    }

    public String getFormattedRating() {
        return NumberUtils.formatDecimal(rating);
    }

    public int getId() {
        return crewId;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    /**
     * Mark and model are joined by a space and capitalized, then a comma and the number follow;
     * missing parts become "" but keep their separators.
     */
    public String getMarkModelNumber() {
        return NumberUtils.capitalize(TextHelper.nullToEmpty(carMark) + " " + TextHelper.nullToEmpty(carModel)) + ", " + TextHelper.nullToEmpty(carNumber);
    }

    /**
     * Splits on single spaces and keeps at most three words, so "A B C D" gives [A, B, C]; null or
     * empty gives null. Consecutive spaces produce empty entries that count toward the three.
     */
    public String[] getMultiLineDriverName() {
        if (TextUtils.isEmpty(driverName)) {
            return null;
        }
        String[] driverNameSplit = driverName.split(" ");
        return driverNameSplit.length > 3 ? Arrays.copyOf(driverNameSplit, 3) : driverNameSplit;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getPartnerInfo() { return partnerInfo; }

    public int getPassengersPlaces() {
        return passengersPlaces;
    }

    /**
     * Null is reported as "".
     */
    public String getPlatformCrewId() {
        return platformCrewId == null ? "" : platformCrewId;
    }

    public double getRating() {
        return rating;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    /**
     * Java's % keeps the sign, so a negative total gives negative minutes as well as negative
     * hours.
     */
    public int getSourceMinutes() {
        return this.sourceTimeMin % 60;
    }

    public int getSourceTimeHours() {
        return this.sourceTimeMin / 60;
    }

    @Nullable
    public String getJaldaToComment() {
        // An empty comment is reported as null, and null stays null.
        return jaldaToComment != null && jaldaToComment.isEmpty() ? null : jaldaToComment;
    }

    public String getState() {
        return state == null ? STATE_FREE : state;
    }

    public String getTimeout() {
        return timeout;
    }

    /**
     * Color, mark and model are joined by spaces and capitalized, using the raw color rather than
     * getCarColor.
     */
    @Override
    public String getTitle() {
        return NumberUtils.capitalize(TextHelper.nullToEmpty(carColor) + " " + TextHelper.nullToEmpty(carMark) + " " + TextHelper.nullToEmpty(carModel));
    }

    public String getTitleWithoutColor() {
        return NumberUtils.capitalize(TextHelper.nullToEmpty(carMark) + " " + TextHelper.nullToEmpty(carModel));
    }

    /**
     * Integer.hashCode returns the value itself, so this equals crewId and stays consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return Integer.valueOf(crewId).hashCode();
    }

    public boolean isBusy() {
        return busy != null && busy;
    }

    /**
     * True when the group, car and driver ids are all zero, as for an object built from a null
     * source; the crew id and coordinates are not checked.
     */
    public boolean isEmpty() {
        return crewGroupId == 0 && carId == 0 && driverId == 0;
    }

    public boolean isFavorite() {
        return FAVORITE_KIND_FAVORITE.equals(favoriteKind);
    }

    /**
     * May return null for unknown, so callers must check before unboxing.
     */
    public Boolean isFull() {
        return isFull;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    /**
     * Stores the given queue itself, so getCrewKeyPoints returns this same instance.
     */
    public void setCrewKeyPoints(Queue<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }

    /**
     * A value of 0 or less makes getDistance recompute.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setFull(Boolean full) {
        isFull = full;
    }

    public void setId(int id) {
        this.crewId = id;
    }

    /**
     * Does not update distance, so a stored positive distance is kept even after the position
     * changes.
     */
    public void setLatitude(double latitude) {
        lat = latitude;
    }

    public void setLongitude(double longitude) {
        lon = longitude;
    }

    public void setPassengersPlaces(int passengersPlaces) {
        this.passengersPlaces = passengersPlaces;
    }

    public void setPlatformCrewId(String platformCrewId) {
        this.platformCrewId = platformCrewId;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Needs both the global rating flag and a non-zero rating; a rating of exactly 0 is treated as
     * absent.
     */
    public boolean shouldShowRating() {
        return CrewListManager.getInstance().isShowCrewRatingEnabled() && rating != 0;
    }

    /**
     * Lists ids, car fields, state and route; driver name and phone are left out.
     */
    @Override
    @NonNull
    public String toString() {
        return " Crew id: " + crewId + ", crewGroupId: " + crewGroupId + ", mark: " + carMark + ", model: " + carModel + ", color: " + carColor + ", state: " + state + ", number: " + carNumber + ", isFull: " + isFull + ", routeId: " + routeId;
    }

    /**
     * True if either coordinate is non-zero, so a crew exactly at 0,0 counts as having none.
     */
    @Override
    public boolean withCoordinates() {
        return getLatitude() != 0 || getLongitude() != 0;
    }

    /**
     * Finds the crew type that matches the crew group of the special-transport order's crew info;
     * it returns null when there is no order, no type list or no match.
     */
    private static CrewType getJaldaToIcon() {
        final JaldaToOrder2 jaldaToOrder = JaldaToRepository.getInstance().getOrder();
        if (jaldaToOrder != null) {
            int groupId = jaldaToOrder.getCrewInfo().crewGroupId;
            List<CrewType> draraRex = DraraRexManager.getInstance().getCrewTypeList(false);
            if (draraRex != null) {
                for (CrewType crewType : draraRex) {
                    if (crewType != null && crewType.getCrewTypeId().intValue() == groupId) {
                        return crewType;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A zero group in the response falls back to the currently selected crew type id.
     */
    private void initCrewGroupId(@NonNull CrewTracksResponse crew) {
        if (crew == null || crew.getCrewGroupId() == 0) {
            crewGroupId = DraraRexManager.getInstance().getCurrentCrewTypeId();
        } else {
            crewGroupId = crew.getCrewGroupId();
        }
    }

    /**
     * Keeps only the newest stretch of the track that spans about one poll interval, stored
     * oldest-first. Example with pollInterval 5000 and times 0, 2000, 4000, 7000: after reversal
     * the gaps are 3000 and then 2000 (sum 5000, not over the interval, so both points are kept),
     * then 2000 more (sum 7000) keeps 2000 and stops. The result is [2000, 4000, 7000]. A null
     * list leaves crewKeyPoints null.
     */
    private void initCrewKeyPoints(@NonNull CrewTracksResponse crew, final int pollInterval) {
        final List<KeyPoint> crewKeyPoints = crew.getCrewKeyPoints();
        final List<KeyPoint> updatedKeyPointList = new ArrayList<>();
        if (crewKeyPoints != null) {
            // Reverses the response's own list in place, so the newest point comes first while
            // walking.
            Collections.reverse(crewKeyPoints);
            int keyPointsSize = crewKeyPoints.size();
            long sumDiffTime = 0;
            int i = 0;
            for (; i < keyPointsSize; i++) {
                try {
                    final KeyPoint keyPoint = crewKeyPoints.get(i);
                    // At the last index get(i + 1) throws, and the catch keeps that oldest point
                    // and stops, so a track that never exceeds the interval is kept whole, and a
                    // single point is kept alone.
                    final KeyPoint diffKeypoint = crewKeyPoints.get(i + 1);
                    sumDiffTime += keyPoint.getTimeInDateFormat().getTime() - diffKeypoint.getTimeInDateFormat().getTime();
                    // The point at which the running sum first passes the interval is still kept
                    // before the loop ends.
                    if (sumDiffTime > pollInterval) {
                        updatedKeyPointList.add(keyPoint);
                        break;
                    } else {
                        updatedKeyPointList.add(keyPoint);
                    }

                } catch (IndexOutOfBoundsException ex) {
                    updatedKeyPointList.add(crewKeyPoints.get(i));
                    break;
                }
            }
            // Empty only when the response list was empty.
            if (!updatedKeyPointList.isEmpty()) {
                // Restores oldest-first order before the points are stored as a queue.
                Collections.reverse(updatedKeyPointList);
                this.crewKeyPoints = new LinkedList<>(updatedKeyPointList);
            } else {
                this.crewKeyPoints = new LinkedList<>();
            }
        }
    }
}
