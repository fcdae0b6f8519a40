/*
 * Describes one crew type that Gson fills from JSON through the @SerializedName fields, and adds
 * flags derived from those fields: group kind, auction, client agreement and prior orders. A
 * static initializer fills two 27-slot bitmap arrays once per class load, one for flat marker
 * icons and one for 3D icons. Static lookups map a 1-based icon id to a slot and fall back to slot
 * 0 when the id is out of range. When an instance's icon id is 0, getCrewMapIconId borrows the
 * icon of the current crew type held by DraraRexManager. useCombinedOrders overrides several other
 * flags, and the geo object field stays a raw JsonElement that each getter parses on every call.
 */
package com.zenrenix.obsavan.provider.crew_types_provider.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.ErrorLogger;

import app.drararex.DraraRexManager;

@Keep
public class CrewType extends CrewTypeTranslatable {

    @Keep
    public enum CrewGroupProperties{
        @SerializedName("normal")
        NORMAL,
        @SerializedName("super_group")
        SUPER_GROUP,
        @SerializedName("delivery")
        DELIVERY,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER,
        @SerializedName("buses")
        BUSES,
        SPECIAL_TRANSPORT,
        @SerializedName("hide")
        HIDE
    }

    /**
     * Icon ids are 1-based, and id n is cached in slot n - 1. For example, BUS = 12 reads slot 11,
     * which holds ic_bus. SPECIAL_20 = 27 is the highest id and equals IMAGE_CACHE_SIZE.
     */
    public static final int ECONOMY   =  1;
    private static final int COMFORT   =  2;
    private static final int BUSINESS  =  3;
    private static final int CARGO     =  4;
    private static final int MINIVAN   =  5;
    private static final int EVACUATOR = 6;
    private static final int SPECIAL_1 = 7;
    public static final int SPECIAL_2 = 8;
    private static final int SPECIAL_3 = 9;
    private static final int SPECIAL_4 = 10;
    private static final int SPECIAL_5 = 11;
    public static final int BUS = 12;
    private static final int SPECIAL_6 = 13;
    private static final int SPECIAL_7 = 14;
    private static final int SPECIAL_8 = 15;
    private static final int SPECIAL_9 = 16;
    private static final int SPECIAL_10 = 17;
    private static final int SPECIAL_11 = 18;
    private static final int SPECIAL_12 = 19;
    private static final int SPECIAL_13 = 20;
    private static final int SPECIAL_14 = 21;
    private static final int SPECIAL_15 = 22;
    private static final int SPECIAL_16 = 23;
    private static final int SPECIAL_17 = 24;
    private static final int SPECIAL_18 = 25;
    private static final int SPECIAL_19 = 26;
    private static final int SPECIAL_20 = 27;

    /**
     * The 3D ids reuse the same numbers as the flat ids (SPECIAL_3D_1 = SPECIAL_1 = 7), so one
     * icon id indexes both caches.
     */
    public static final int SPECIAL_3D_1 = 7;
    private static final int SPECIAL_3D_2 = 8;
    private static final int SPECIAL_3D_3 = 9;
    private static final int SPECIAL_3D_4 = 10;
    private static final int SPECIAL_3D_5 = 11;
    public static final int BUS_3D = 12;

    public static final int IMAGE_CACHE_SIZE = 27;
    /**
     * Both arrays are written only by the static initializer below and shared by every instance
     * afterwards.
     */
    private static final Bitmap[] IMAGE_CACHE = new Bitmap[IMAGE_CACHE_SIZE];
    private static final Bitmap[] IMAGE_3D_CACHE = new Bitmap[IMAGE_CACHE_SIZE];

    /**
     * Returned by getPriorOrderDaysBeforeLimit when the JSON value is 0 or missing.
     */
    public static final int DAYS_BEFORE_DEFAULT_LIMIT = 365;

    private boolean fake;
    /**
     * Stays -1 until setFirstUsualCrewGroupIdx is called; nothing in this class reads it.
     */
    private int firstUsualCrewGroupIdx = -1;

    static {
        // Runs once, when the class is first loaded, and decodes every bitmap on that thread.
        // ObsavanApplication.instance() must already return the application at that point, or the
        // resource lookups fail.
        buildImageCache();
        build3dImageCache();
    }

    /**
     * Sentinel ids for synthetic list entries. isJaldaTo reports true for id -100 even when the
     * JSON flag is false.
     */
    public static final int SPECIAL_TRANSPORT_ITEM_ID = -100;
    public static final int SUPER_GROUP_ITEM_ID = -101;

    /**
     * Boxed Integer; equals and hashCode are both built on it.
     */
    @SerializedName("id")
    protected Integer crewTypeId;

    @SerializedName(value = "img_path")
    private String imgPath = "";

    /**
     * Gson writes this field directly, so a JSON value is never clamped by setCrewMapIconId. A
     * missing key leaves 0, which getCrewMapIconId replaces when it is read.
     */
    @SerializedName(value = "crew_map_icon")
    private int crewMapIconId;

    @SerializedName(value = "min_cost")
    private double minCost;

    @SerializedName(value = "cars")
    private String cars = "";

    /**
     * The JSON key "crew_group_type" lands in carClass, which getCarClass returns unchanged.
     */
    @SerializedName(value = "crew_group_type")
    private String carClass = "";

    @SerializedName(value = "use_client_agreement")
    private boolean useClientAgreement;

    /**
     * When true, it turns off the client agreement, the agreement URL and auction orders in their
     * getters.
     */
    @SerializedName(value = "use_combined_orders")
    private boolean useCombinedOrders;

    /**
     * Trimmed on read, and only when combined orders are off.
     */
    @SerializedName("client_agreement_offer_url")
    private String agreementOfferUrl;

    /**
     * The auction limits and step are returned exactly as parsed; this class neither checks their
     * ranges nor relates them to each other.
     */
    @SerializedName(value = "auction_orders_min_percent")
    private double auctionMinPercent;

    @SerializedName(value = "auction_orders_sum_increment")
    private double auctionCostStep;

    @SerializedName(value = "use_auction_orders")
    private boolean useAuctionOrders;

    @SerializedName(value = "auction_orders_min_sum")
    private double minAuctionCost;

    @SerializedName(value = "auction_orders_max_percent")
    private double auctionMaxPercent;

    @SerializedName(value = "auction_orders_max_sum")
    private double maxAuctionCost;

    @SerializedName(value = "partner_info")
    private String partnerInfo;

    @SerializedName(value = "link_to_partner_frame")
    private String linkToPartnerFrame;

    @SerializedName(value = "link_to_partner_site")
    private String linkToPartnerSite;

    /**
     * The "special_transport" key feeds jaldaTo; isJaldaTo also ORs in the sentinel id check.
     */
    @SerializedName(value = "special_transport")
    private boolean jaldaTo;

    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties;

    /**
     * Kept unparsed so it can be read either as a single number (getGeoObjectId) or as an array
     * (getGeoObjectIdsList).
     */
    @SerializedName("geo_object_id")
    private JsonElement geoObjectIds;

    @SerializedName("index")
    private int index;

    @SerializedName("use_prior_orders")
    private boolean usePriorOrders;

    /**
     * 0 means "use DAYS_BEFORE_DEFAULT_LIMIT"; see getPriorOrderDaysBeforeLimit.
     */
    @SerializedName("prior_order_days_before_limit")
    private int priorOrderDaysBeforeLimit;

    /**
     * The JSON key "is_sharing" maps to dralaRix.
     */
    @SerializedName("is_sharing")
    private boolean dralaRix;

    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;

    /**
     * Stored in inverted form; needToShowEstimate returns its negation.
     */
    @SerializedName("hide_estimate")
    private boolean hideEstimate;

    /**
     * Exposed only when inSuperGroup is set or the group kind is SUPER_GROUP; otherwise
     * getSuperGroupName returns "".
     */
    @SerializedName("super_group_name")
    private String superGroupName;

    @SerializedName("in_super_group")
    private boolean inSuperGroup;

    @SerializedName("only_hourly_order")
    private boolean onlyHourlyOrder;

    /**
     * Slots 0..11 are decoded from fixed resource ids. Slots 12..26 are looked up by drawable name
     * at runtime and fall back to the economy icon, so a missing special drawable still fills its
     * slot.
     */
    private static void buildImageCache() {
        Context context = ObsavanApplication.instance();
        Resources r = context.getResources();

        IMAGE_CACHE[0] = BitmapFactory.decodeResource(r, R.drawable.ic_economy_crew);
        IMAGE_CACHE[1] = BitmapFactory.decodeResource(r, R.drawable.ic_comfort_crew);
        IMAGE_CACHE[2] = BitmapFactory.decodeResource(r, R.drawable.ic_business_crew);
        IMAGE_CACHE[3] = BitmapFactory.decodeResource(r, R.drawable.ic_cargo_crew);
        IMAGE_CACHE[4] = BitmapFactory.decodeResource(r, R.drawable.ic_minivan_crew);
        IMAGE_CACHE[5] = BitmapFactory.decodeResource(r, R.drawable.ic_evacuator_crew);
        IMAGE_CACHE[6] = BitmapFactory.decodeResource(r, R.drawable.ic_special_1);
        IMAGE_CACHE[7] = BitmapFactory.decodeResource(r, R.drawable.ic_special_2);
        IMAGE_CACHE[8] = BitmapFactory.decodeResource(r, R.drawable.ic_special_3);
        IMAGE_CACHE[9] = BitmapFactory.decodeResource(r, R.drawable.ic_special_4);
        IMAGE_CACHE[10] = BitmapFactory.decodeResource(r, R.drawable.ic_special_5);
        IMAGE_CACHE[11] = BitmapFactory.decodeResource(r, R.drawable.ic_bus);

        // getImageBitmap resolves the name first. If the name is not found, it decodes
        // ic_economy_crew instead.
        IMAGE_CACHE[12] = getImageBitmap("ic_special_6", R.drawable.ic_economy_crew);
        IMAGE_CACHE[13] = getImageBitmap("ic_special_7", R.drawable.ic_economy_crew);
        IMAGE_CACHE[14] = getImageBitmap("ic_special_8", R.drawable.ic_economy_crew);
        IMAGE_CACHE[15] = getImageBitmap("ic_special_9", R.drawable.ic_economy_crew);
        IMAGE_CACHE[16] = getImageBitmap("ic_special_10", R.drawable.ic_economy_crew);
        IMAGE_CACHE[17] = getImageBitmap("ic_special_11", R.drawable.ic_economy_crew);
        IMAGE_CACHE[18] = getImageBitmap("ic_special_12", R.drawable.ic_economy_crew);
        IMAGE_CACHE[19] = getImageBitmap("ic_special_13", R.drawable.ic_economy_crew);
        IMAGE_CACHE[20] = getImageBitmap("ic_special_14", R.drawable.ic_economy_crew);
        IMAGE_CACHE[21] = getImageBitmap("ic_special_15", R.drawable.ic_economy_crew);
        IMAGE_CACHE[22] = getImageBitmap("ic_special_16", R.drawable.ic_economy_crew);
        IMAGE_CACHE[23] = getImageBitmap("ic_special_17", R.drawable.ic_economy_crew);
        IMAGE_CACHE[24] = getImageBitmap("ic_special_18", R.drawable.ic_economy_crew);
        IMAGE_CACHE[25] = getImageBitmap("ic_special_19", R.drawable.ic_economy_crew);
        IMAGE_CACHE[26] = getImageBitmap("ic_special_20", R.drawable.ic_economy_crew);
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /**
     * For example, a raw 0 while the current crew type holds 3 gives 3. With no usable current
     * type it gives ECONOMY (1).
     */
    public int getCrewMapIconId() {
        // icon 0 doesn't exist, replace it by the default icon
        return crewMapIconId == 0 ? getDefaultIcon() : crewMapIconId;
    }

    private int getDefaultIcon() {
        // The current crew type lives in the DraraRexManager singleton, so the result can change
        // between calls. FakeCrewType instances and ids of 0 or below are skipped. Calling
        // getCrewMapIconId on the current type cannot loop, because its field is already known to
        // be positive.
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !(currentCrewType instanceof FakeCrewType) && ( currentCrewType.crewMapIconId > 0 )) {
            return currentCrewType.getCrewMapIconId();
        }

        // By default use economy icon
        return ECONOMY;
    }
    public String getCars() {
        return cars;
    }

    public String getCarClass() {
        return carClass;
    }

    public String getImgPath() {
        return imgPath;
    }

    public double getMinCost() {
        return minCost;
    }

    public boolean needToShowEstimate() {
        return !hideEstimate;
    }

    /**
     * Only Gson skips this clamp, because it writes the field directly. Values read from JSON can
     * be anything, but calls here map anything outside 1..27 to ECONOMY. For example, 28
     * becomes 1.
     */
    public void setCrewMapIconId(int crewMapIconId) {
        if (crewMapIconId < ECONOMY || crewMapIconId > SPECIAL_20) {
            this.crewMapIconId = ECONOMY;
            return;
        }

        this.crewMapIconId = crewMapIconId;
    }

    @NonNull
    public static Bitmap getMarkerImage(int crewTypeIdx) {
        // Converts the 1-based id to a slot. Any id outside 1..27 reads slot 0: 0 gives -1 and 28
        // gives 27, and both are replaced by 0.
        int index = crewTypeIdx - 1;

        if (index < 0 || index >= IMAGE_CACHE_SIZE) index = 0;

        return IMAGE_CACHE[index];
    }

    @NonNull
    public static Bitmap get3DImage(int crewTypeIdx) {
        int index = crewTypeIdx - 1;

        // Unlike the flat lookup, this also falls back to slot 0 when the slot is null. Slots
        // 0..11 stay null when their 3D decode returned null.
        if (index < 0 || index >= IMAGE_CACHE_SIZE || IMAGE_3D_CACHE[index] == null)
            index = 0;

        return IMAGE_3D_CACHE[index];
    }

    public static Drawable getCrewIcon(int crewTypeIdx) {
        int index = crewTypeIdx - 1;

        // Uses the same clamping as getMarkerImage. The BitmapDrawable is built with the
        // application's Resources, which set its display density.
        if (index < 0 || index >= IMAGE_CACHE_SIZE) index = 0;

        Drawable drawable =
                new BitmapDrawable(ObsavanApplication.instance().getResources(), BitmapUtils.copyBitmap(IMAGE_CACHE[index]));

        return drawable;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    /**
     * A null or empty name returns null without any decoding. Otherwise, a resolved id of 0 from
     * SystemUtils.getDrawableId makes it decode the fallback id instead.
     */
    private static Bitmap getImageBitmap(String resourceName, int id) {
        Context context = ObsavanApplication.instance();
        Resources r = ObsavanApplication.instance().getResources();

        Bitmap bitmap = null;
        if (resourceName != null && !resourceName.isEmpty()) {
            int resId = SystemUtils.getDrawableId(context, resourceName);
            if (resId == 0) {
                bitmap = BitmapFactory.decodeResource(r, id);
            } else {
                bitmap = BitmapFactory.decodeResource(r, resId);
            }
        }
        return bitmap;
    }

    /**
     * A null field gives 0. An element that Gson cannot read as one Integer, such as an array like
     * [1,2], throws; the exception is logged and the method returns 0. For example, an element of
     * 42 returns 42.
     */
    public int getGeoObjectId() {
        if (geoObjectIds == null) {
            return 0;
        }
        try {
            return new Gson().fromJson(geoObjectIds, Integer.class).intValue();
        } catch (Throwable tr) {
            ErrorLogger.getInstance().logException(tr);
            return 0;
        }
    }

    /**
     * A null field or a parse failure gives a new mutable ArrayList. Success returns a fixed-size
     * Arrays.asList view, so callers cannot add to that result. A single number such as 42 fails
     * to parse as Integer[], so it gives the empty list.
     */
    public List<Integer> getGeoObjectIdsList() {
        if (geoObjectIds == null) {
            return new ArrayList<>();
        }

        try {
            return Arrays.asList(new Gson().fromJson(geoObjectIds, Integer[].class));
        }
        catch (Throwable tr) {
            ErrorLogger.getInstance().logException(tr);
        }
        return new ArrayList<>();
    }

    /**
     * Each of slots 0..11 is assigned only when its decode is non-null, so any of them may stay
     * null; get3DImage's null check covers that. Slots 12..26 always take the copy of
     * getImageBitmap's result, with the economy 3D drawable as fallback.
     */
    private static void build3dImageCache() {
        Resources r = ObsavanApplication.instance().getResources();

        Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_economy_crew_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[0] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_comfort_crew_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[1] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_business_crew_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[2] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_cargo_crew_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[3] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_minivan_crew_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[4] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_evacuator_crew_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[5] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_special_crew_1_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[6] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_special_crew_2_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[7] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_special_crew_3_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[8] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_special_crew_4_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[9] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_special_crew_5_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[10] = BitmapUtils.copyBitmap(bitmap);
        }
        bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_bus_3d);
        if (null != bitmap) {
            IMAGE_3D_CACHE[11] = BitmapUtils.copyBitmap(bitmap);
        }

        IMAGE_3D_CACHE[12] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_6_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[13] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_7_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[14] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_8_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[15] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_9_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[16] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_10_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[17] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_11_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[18] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_12_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[19] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_13_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[20] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_14_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[21] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_15_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[22] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_16_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[23] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_17_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[24] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_18_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[25] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_19_3d", R.drawable.ic_economy_crew_3d));
        IMAGE_3D_CACHE[26] = BitmapUtils.copyBitmap(getImageBitmap("ic_special_crew_20_3d", R.drawable.ic_economy_crew_3d));

    }

    /**
     * Combined orders override the agreement flag. For example, useClientAgreement = true and
     * useCombinedOrders = true gives false.
     */
    public boolean isUseClientAgreement() {
        return useClientAgreement && !useCombinedOrders;
    }

    public boolean isUseCombinedOrders() { return useCombinedOrders; }

    public String getAgreementOfferUrl() {
        // Returns null whenever combined orders are on, whatever URL was parsed.
        return (!useCombinedOrders) ? agreementOfferUrl.trim() : null;
    }

    public double getAuctionMinPercent() {
        return auctionMinPercent;
    }

    public double getAuctionCostStep() {
        return auctionCostStep;
    }

    public boolean canUseAuctionOrders() {
        // Same override: auction orders are reported only when combined orders are off.
        return useAuctionOrders && !useCombinedOrders;
    }

    public double getMinAuctionCost() {
        return minAuctionCost;
    }

    public double getAuctionMaxPercent() {
        return auctionMaxPercent;
    }

    public double getMaxAuctionCost() {
        return maxAuctionCost;
    }

    /**
     * Reads the raw field, so a null kind returns false here. getCrewGroupProperties, by contrast,
     * reports NORMAL for null, and the same holds for each is* check below.
     */
    public boolean isNormalOrBusType() {
        return (crewGroupProperties != null) &&
                ((crewGroupProperties == CrewGroupProperties.NORMAL) ||
                 (crewGroupProperties == CrewGroupProperties.BUSES));
    }
    public boolean isBusType() {
        return (crewGroupProperties != null) && (crewGroupProperties == CrewGroupProperties.BUSES);
    }
    public boolean isNormalType() {
        return (crewGroupProperties != null) && (crewGroupProperties == CrewGroupProperties.NORMAL);
    }
    public boolean isSuperGroup() {
        return (crewGroupProperties != null) && (crewGroupProperties == CrewGroupProperties.SUPER_GROUP);
    }
    public boolean isHidden() {
        return (crewGroupProperties != null) && (crewGroupProperties == CrewGroupProperties.HIDE);
    }
    public boolean isDeliveryType() {
        return (crewGroupProperties != null) && (crewGroupProperties == CrewGroupProperties.DELIVERY);
    }
    /**
     * Visible means the kind is known and is neither HIDE nor SPECIAL_TRANSPORT; a null kind
     * counts as not visible.
     */
    public boolean isVisible() {
        return (crewGroupProperties != null) &&
                (crewGroupProperties != CrewGroupProperties.HIDE) && (crewGroupProperties != CrewGroupProperties.SPECIAL_TRANSPORT);
    }
    /**
     * DELIVERY, PARTNER and FRAME_PARTNER are the only kinds that count as having no destination.
     */
    public boolean isNoDestinationType() {
        return (crewGroupProperties != null) && (crewGroupProperties == CrewGroupProperties.DELIVERY
                || crewGroupProperties == CrewGroupProperties.PARTNER
                || crewGroupProperties == CrewGroupProperties.FRAME_PARTNER);
    }
    public boolean isPartnerType() {
        return (crewGroupProperties != null) &&
                (crewGroupProperties == CrewGroupProperties.PARTNER || crewGroupProperties == CrewGroupProperties.FRAME_PARTNER);
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public int getFirstUsualCrewGroupIdx() {
        return firstUsualCrewGroupIdx;
    }
    public void setFirstUsualCrewGroupIdx(int n) {
        firstUsualCrewGroupIdx = n;
    }

    public CrewGroupProperties getCrewGroupProperties() {
        // Defaults a missing kind to NORMAL for callers that switch on the value. The is* checks
        // above do not apply this default.
        return crewGroupProperties != null ? crewGroupProperties : CrewGroupProperties.NORMAL;
    }

    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public boolean isJaldaTo() {
        // True when either the JSON flag is set or the id equals SPECIAL_TRANSPORT_ITEM_ID (-100).
        return jaldaTo || (crewTypeId != null && crewTypeId == SPECIAL_TRANSPORT_ITEM_ID);
    }

    public void setJaldaTo(boolean isSpecial) {
        jaldaTo = isSpecial;
    }

    public boolean canUsePriorOrders() {
        return usePriorOrders;
    }

    public void setUsePriorOrders(boolean usePriorOrders) {
        this.usePriorOrders = usePriorOrders;
    }

    public int getPriorOrderDaysBeforeLimit() {
        // For example, a parsed value of 0 gives 365, and 30 gives 30.
        return priorOrderDaysBeforeLimit != 0 ? priorOrderDaysBeforeLimit : DAYS_BEFORE_DEFAULT_LIMIT;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints the raw crewMapIconId, not the value substituted by getCrewMapIconId, so 0 shows
        // as 0.
        return crewTypeId + " " + getName() + " " + crewMapIconId + " " + crewGroupProperties;
    }

    @Override
    public int hashCode() { return crewTypeId; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // CrewType, even with the same id and name.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        CrewType crewType = (CrewType) obj;

        // name is the field inherited from CrewTypeTranslatable. Two entries with the same id but
        // different names are not equal.
        return crewTypeId.equals(crewType.crewTypeId) && name.equals(crewType.name);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isDralaRix() {
        return dralaRix;
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    @Override
    public void setName(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getSuperGroupName() {
        // Never returns null. For example, inSuperGroup = true with a null superGroupName gives
        // "", and a type outside any super group gives "" whatever name was parsed.
        return isInSuperGroup() || isSuperGroup() ? (superGroupName != null ? superGroupName : "") : "";
    }

    public boolean isInSuperGroup() {
        return inSuperGroup;
    }

    /**
     * Stores the value as given, with no null or format check.
     */
    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
