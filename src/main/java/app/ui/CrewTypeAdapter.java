/*
 * Backs a RecyclerView list of crew types: each row shows the type's name, a 3D image, one status
 * icon, the price text with an optional struck-through price, cashback text and an estimated wait
 * in minutes. onCreateViewHolder inflates one layout for every row, and onBindViewHolder hands the
 * row's CrewType to ViewHolder.bind, which runs a fixed series of binders that read the
 * OrderFacade, DraraRexManager, AppSettings, AuthManager, PaymentManager and RoutesState
 * singletons. All holders share the adapter's context, list, cached icons, cost items, loading
 * flag and selection fields. A tap goes through onItemClick to setSelected, which either reports a
 * change or records a new selection through CrewTypeListener.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import app.payment.PaymentManager;
import app.drararex.DraraRexManager;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.routes.RoutesState;
import config.AuthManager;
import settings.AppSettings;
import app.ordertime.OrderTimeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrewTypeAdapter extends CrewTypeResolver {

    /**
     * Taken from the first parent in onCreateViewHolder unless setContext supplied one. Icon
     * loading, placeholder pulses, margins and formatMinutes depend on it; while it is null,
     * formatMinutes returns an empty string and bindEstimate clears the estimate.
     */
    private Context context;

    /**
     * Rows in adapter order. onBindViewHolder and onItemClick index into it by position.
     * setDraraRex replaces null with an empty list.
     */
    private List<CrewType> draraRex = new ArrayList<>();

    /**
     * Read once, when the class is initialised, from the application's resources, so the
     * application instance must exist by then. It is used with String.format and a single already
     * formatted sum.
     */
    public static final String minCostFormat = ObsavanApplication.instance()
            .getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * Splits a price string into an optional run of non-digits, a body of digits, commas, dots,
     * whitespace and tildes, and an optional trailing run of non-digits. For example, "from 12.50
     * EUR" gives prefix "from ", body "12.50 " (the body also takes the trailing space) and suffix
     * "EUR". A string such as "12a3" does not match.
     */
    public static final Pattern priceRangePattern =
            Pattern.compile("^(?<prefix>[\\D]+)?(?<body>[\\d,.\\s~]+)(?<suffix>[\\D]+)?$");

    /**
     * Only stored and returned through setUseEstimate and isUseEstimate.
     */
    private boolean useEstimate;
    /**
     * Drawables cached on first use by the load*Icon methods and dropped again by clearIcons.
     */
    private Drawable auctionIcon;
    private Drawable prizeIcon;
    private Drawable increasedIcon;
    private Drawable decreasedIcon;
    private CrewTypeListener listener;
    /**
     * Reset to 0 each time costItems is refilled, and read through getLastCost.
     */
    private double lastCost;
    private Drawable routeIcon;
    private Drawable departTimeIcon;
    /**
     * Shared by all holders: showPlaceholders sets it and hidePlaceholders clears it, so it
     * reflects the row bound most recently.
     */
    private boolean loading;
    /**
     * Refilled from the preliminary info's cost items whenever a row binds prices through
     * bindCostWithCrossed, or through bindPreliminaryCost when that info carries items.
     */
    private final List<Object> costItems = new ArrayList<>();
    /**
     * Together with selectedEstimateFlag, this holds the last selection accepted by
     * selectCrewType. notifySelected sets it back to null.
     */
    private CrewType selectedCrewType;
    private boolean selectedEstimateFlag;
    /**
     * While true, rows whose price binding reaches the end of bindEstimateTime show pulsing
     * placeholders instead of prices, and isCostPreviewAllowed returns false.
     */
    private boolean destinationHidden;

    @Override
    public CrewTypeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Set before the holder is built because the ViewHolder constructor already loads an icon
        // from the context.
        if (context == null) {
            this.context = parent.getContext();
        }

        @LayoutRes int layoutRes = R.layout.list_item_crew_type;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Returns true only if a phone is stored, preliminary cost and cost preview are both enabled,
     * the type is neither a partner nor a delivery type, the order draft has a non-empty
     * destination, the order is not pending or accepted, and the destination is not hidden. The
     * checks run in that order and stop at the first one that fails.
     */
    private boolean isCostPreviewAllowed(CrewType type) {
        AuthManager manager = AuthManager.getInstance();
        if (!manager.hasStoredPhone())
            return false;

        OrderFacade fac = OrderFacade.getInstance();
        if (!fac.isPreliminaryCostEnabled())
            return false;

        if (!fac.isCostPreviewEnabled())
            return false;

        if (type.isPartnerType() || type.isDeliveryType())
            return false;

        boolean isOrderStatusPendingOrAccepted = fac.isOrderPendingOrAccepted();
        AddressBeforeCreating addr = fac.getOrderDraft().getDestinationAddress();
        return addr != null && !addr.isEmptyAddress() && !isOrderStatusPendingOrAccepted && !destinationHidden;
    }

    /**
     * After this, the next call to each load*Icon method fetches its drawable from the context
     * again.
     */
    public void clearIcons() {
        auctionIcon = null;
        prizeIcon = null;
        increasedIcon = null;
        decreasedIcon = null;
        routeIcon = null;
        departTimeIcon = null;
    }

    public void clearSelection() {
        selectedCrewType = null;
        selectedEstimateFlag = false;
    }

    /**
     * The text is split with parseHighlightRanges. The first range (prefix) is drawn at 0.8 of the
     * normal size and the third (suffix) at 0.65; the body keeps its size. Both sizes are used
     * only when prefix and suffix are both present, only the suffix is scaled when it alone is
     * present, and the text is set as-is otherwise. For "from 12.50 EUR" the prefix is (0,5) and
     * the suffix is (11,14). Empty text, or text the pattern rejects, clears the view.
     */
    private void applyHighlight(TextView view, String source) {
        if (view == null)
            return;

        if (source == null || source.isEmpty()) {
            view.setText(null);
            return;
        }

        final float small = 0.8f;
        final float tiny = 0.65f;

        List<Pair<Integer, Integer>> positions = parseHighlightRanges(source);
        if (ArrayUtils.isNullOrEmpty(positions)) {
            view.setText(null);
            return;
        }

        Pair<Integer, Integer> srcPos = positions.get(0);
        Pair<Integer, Integer> sufPos = positions.size() >= 3 ?
                positions.get(2) :
                null;

        if (srcPos != null && sufPos != null &&
                srcPos.first > -1 && srcPos.second > -1 &&
                sufPos.first > -1 && sufPos.second > -1) {
            view.setText(TextHelper.makeRelativeSizeBuilder(source, srcPos.first,
                    srcPos.second, sufPos.first, sufPos.second, small, tiny));
        } else if (sufPos != null && sufPos.first > -1 && sufPos.second > -1) {
            view.setText(TextHelper.makeRelativeSizeString(source, sufPos.first,
                    sufPos.second, tiny));
        } else {
            view.setText(source);
        }
    }

    /**
     * When the pattern matches, returns exactly three start/end pairs in the order prefix, body,
     * suffix, with (-1,-1) for a group that is absent. Each range is found with indexOf on the
     * group's text. Returns null for empty input or input that does not match.
     */
    private List<Pair<Integer, Integer>> parseHighlightRanges(String source) {
        if (source != null && !source.isEmpty()) {
            final Matcher m = priceRangePattern.matcher(source);

            if (m.matches()) {
                List<Pair<Integer, Integer>> keys = new ArrayList<>();
                String prefix = m.group("prefix");
                String body = m.group("body");
                String suffix = m.group("suffix");

                if (prefix != null && !prefix.isEmpty()) {
                    int index = source.indexOf(prefix);
                    int end = index + prefix.length();
                    keys.add(new Pair<>(index, end));
                } else {
                    keys.add(new Pair<>(-1, -1));
                }

                if (body != null && !body.isEmpty()) {
                    int index = source.indexOf(body);
                    int end = index + body.length();
                    keys.add(new Pair<>(index, end));
                } else {
                    keys.add(new Pair<>(-1, -1));
                }

                if (suffix != null && !suffix.isEmpty()) {
                    int index = source.indexOf(suffix);
                    int end = index + suffix.length();
                    keys.add(new Pair<>(index, end));
                } else {
                    keys.add(new Pair<>(-1, -1));
                }

                return keys;
            }
        }

        return null;
    }

    //region Icons loading

    private Drawable loadAuctionIcon() {
        // Each loader fetches its drawable from the context on first call and then returns the
        // cached one.
        if (auctionIcon == null)
            auctionIcon = BitmapUtils.getDrawable(context, R.drawable.ic_auction);

        return auctionIcon;
    }

    private Drawable loadPrizeIcon() {
        if (prizeIcon == null)
            prizeIcon = BitmapUtils.getDrawable(context, R.drawable.ic_tariff_prize);

        return prizeIcon;
    }

    private Drawable loadIncreasedIcon() {
        if (increasedIcon == null)
            increasedIcon = BitmapUtils.getDrawable(context, R.drawable.icon_tariff_increased);

        return increasedIcon;
    }

    private Drawable loadDecreasedIcon() {
        if (decreasedIcon == null)
            decreasedIcon = BitmapUtils.getDrawable(context, R.drawable.icon_tariff_decreased);

        return decreasedIcon;
    }

    private Drawable loadRouteIcon() {
        if (routeIcon == null)
            routeIcon = BitmapUtils.getDrawable(context, R.drawable.ic_route_transport);

        return routeIcon;
    }

    private Drawable loadDepartTimeIcon() {
        // This icon is tinted with depart_time_icon_color, unlike the others, which are loaded
        // untinted.
        if (departTimeIcon == null) {
            int colorId = R.color.depart_time_icon_color;
            departTimeIcon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_depart_time_back, colorId);
        }

        return departTimeIcon;
    }

    //endregion

    public List<CrewType> getDraraRex() {
        // Returns the adapter's own list, so changes made by the caller affect the rows directly.
        return draraRex;
    }

    public double getLastCost() {
        return lastCost;
    }

    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    /**
     * In sync-only mode the cost comes from the preliminary info for this crew group; otherwise it
     * is the type's own minimum cost. Negative values are raised to 0, so -5 gives 0. A null type,
     * or missing info in sync-only mode, also gives 0, and callers treat 0 as "show no minimum".
     */
    private double calcMinCost(CrewType crewType) {
        if (crewType == null)
            return 0;

        OrderFacade fac = OrderFacade.getInstance();
        if (fac.isOrderSyncOnly()) {
            OrderPreliminaryInfo info = fac.getPreliminaryInfo();
            if (info == null) {
                return 0;
            } else {
                OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
                return Math.max(cost.getCost(), 0);
            }

        } else {
            return Math.max(crewType.getMinCost(), 0);
        }
    }

    private String getEstimateSign(double cost, CrewType type) {
        // A cost of 0 never gets "~". For example, 350 with a non-final estimate gives "~", and
        // 350 with a final estimate gives "".
        return cost != 0 && !type.isEstimateIsFinal() ? "~" : "";
    }

    /**
     * Reports the change and then drops selectedCrewType while keeping the flag, so the next
     * setSelected on the same type goes through selectCrewType again. Without a listener, nothing
     * is reported or changed.
     */
    private void notifySelected(CrewType crewType, boolean estimateFlag) {
        if (listener != null) {
            listener.onCrewTypeChanged(crewType);
            selectedCrewType = null;
            selectedEstimateFlag = estimateFlag;
        }
    }

    /**
     * Accepts the type if it differs from the current selection, if it is a super group, or if it
     * is the same type with the other estimate flag. The same non-super-group type with the same
     * flag is ignored. When accepted, the listener receives onSelectionCleared first and then
     * onCrewTypeUpdated.
     */
    private void selectCrewType(CrewType crewType, boolean estimateFlag) {
        if (isDifferentFromSelected(crewType) ||
                crewType.isSuperGroup() || isSameSelection(crewType, estimateFlag)) {
            selectedCrewType = crewType;
            selectedEstimateFlag = estimateFlag;
            if (listener != null) {
                listener.onSelectionCleared();
                listener.onCrewTypeUpdated(crewType);
            }
        }
    }

    /**
     * True only when the type equals the current selection and the estimate flag differs from the
     * stored one.
     */
    private boolean isSameSelection(CrewType crewType, boolean estimateFlag) {
        return selectedCrewType != null && selectedCrewType.equals(crewType) && selectedEstimateFlag != estimateFlag;
    }

    /**
     * Requires a current selection with an equal crew type ID. For normal or bus types, super
     * groups, delivery types and types matched by isJaldaToBlocked, it then returns whether the
     * estimate flag is unchanged; for any other type it returns false.
     */
    private boolean canUpdateSelection(CrewType crewType, boolean estimateFlag, AppSettings man) {
        if (selectedCrewType == null)
            return false;
        if (!selectedCrewType.getCrewTypeId().equals(crewType.getCrewTypeId()))
            return false;

        if (isNormalOrBus(crewType) || crewType.isSuperGroup() ||
                crewType.isDeliveryType() || isJaldaToBlocked(crewType, man)) {
            return selectedEstimateFlag == estimateFlag;
        } else
            return false;
    }

    /**
     * A missing selection counts as different.
     */
    private boolean isDifferentFromSelected(CrewType newSelection) {
        return selectedCrewType == null || !selectedCrewType.equals(newSelection);
    }

    private boolean isNormalOrBus(CrewType type) {
        return type != null && type.isNormalOrBusType();
    }

    private boolean isJaldaToBlocked(CrewType type, AppSettings man) {
        // True for a JaldaTo type that settings allow to be selected, as long as the type is not a
        // super group.
        return type.isJaldaTo() && man.isJaldaToSelectable() && !type.isSuperGroup();
    }

    //region ViewHolder class

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView departTime;
        private final View departTimeBack;
        private final ImageView crewImage;
        private final ImageView incImageView;
        private final TextView typeName;
        private final TextView minPrice;
        private final TextView priceWithDiscount;
        private final TextView cashBackValue;
        private final ImageView cashBackImage;
        private final View rootView;
        /**
         * Pulse animators started by showPlaceholders. They are cancelled and the list cleared
         * before new ones start and in hidePlaceholders, so the pulses of one bind do not pile up
         * on those of the last.
         */
        private final List<ValueAnimator> animators = new ArrayList<>();
        /**
         * These three views cover the price, the discount price and the image while loading is
         * true.
         */
        private final View minPricePlaceholder;
        private final View priceWithDiscountPlaceholder;
        private final View crewImagePlaceholder;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            crewImage = itemView.findViewById(R.id.crew_image);
            incImageView = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            rootView = itemView.findViewById(R.id.root);
            departTime = itemView.findViewById(R.id.depart_time);
            departTimeBack = itemView.findViewById(R.id.depart_time_back);
            cashBackValue = itemView.findViewById(R.id.cash_back_value);
            cashBackImage = itemView.findViewById(R.id.cash_back_value_image_view);
            minPricePlaceholder = itemView.findViewById(R.id.min_price_placeholder);
            priceWithDiscountPlaceholder = itemView.findViewById(R.id.price_with_discount_placeholder);
            crewImagePlaceholder = itemView.findViewById(R.id.crew_image_placeholder);

            // Depends on the adapter context already being set, which onCreateViewHolder ensures
            // before it builds the holder.
            bindCashBackIcon();
        }

        public void bind(CrewType crewType, int position) {
            if (crewType == null) return;

            // The listener captures the position at bind time. onItemClick checks it against the
            // current list, because setDraraRex may replace the list in the meantime.
            setClickListener(position);
            // The order matters: bindEstimate sets departTime's visibility first, bindEstimateTime
            // may then hide it by calling showPlaceholders, and applyAlpha and setItemBackground
            // rely on the selection resolved by isSelectedType.
            bindCrewType(crewType);
            bindEstimate(crewType);
            bindEstimateTime(crewType);
            setItemBackground(crewType);
            applyAlpha(crewType);
            bindCashback(crewType);
            updateMarginStart(position);
        }

        /**
         * Returns minutes until the estimated source time. A null type or missing preliminary info
         * gives 1, and an empty time gives 16, which bindEstimateMinutes treats as too far away.
         * The millisecond difference is cast to int before it is divided, so 150000 ms gives 150 s
         * and then 2 minutes, with integer division truncating. Past times give zero or negative
         * values, which the caller raises to 1. A parse failure is logged and gives 1.
         */
        public int getEstimateMinutes(CrewType crewType) {
            if (crewType == null)
                return 1;

            OrderFacade fac = OrderFacade.getInstance();
            OrderPreliminaryInfo info = fac.getPreliminaryInfo();
            if (info == null)
                return 1;

            OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
            String estSrc = cost.getEstimatedSourceTime();
            if (estSrc == null || estSrc.isEmpty())
                return 16; // more than 15 minutes

            try {
                // The string is read as local wall time in this fixed pattern. OrderTimeManager then
                // shifts it by the server clock offset.
                Date utcFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(estSrc);
                Date src = OrderTimeManager.getInstance().toServerTime(utcFormat);
                Date now = new Date();
                long diff = src.getTime() - now.getTime();
                return (int) diff / 1000 / 60; // convert to minutes
            } catch (ParseException e) {
                ErrorLogger.getInstance().log(e);
                return 1;
            }
        }

        /**
         * Returns false when there is no OrderFacade instance.
         */
        private boolean isAuctionAvailable(CrewType type) {
            OrderFacade fac = OrderFacade.getInstance();
            if (fac == null)
                return false;

            return fac.isAuctionAvailable(type);
        }

        //region Placeholders handling

        private void hidePlaceholders() {
            // Returns early when no pulse is running, leaving the views and the loading flag as
            // they are. departTime is not made visible again here.
            if (animators.isEmpty())
                return;

            for (ValueAnimator a : animators)
                if (a != null)
                    a.cancel();
            animators.clear();
            minPricePlaceholder.setVisibility(View.GONE);
            priceWithDiscountPlaceholder.setVisibility(View.GONE);
            crewImagePlaceholder.setVisibility(View.GONE);
            minPrice.setVisibility(View.VISIBLE);
            priceWithDiscount.setVisibility(View.VISIBLE);
            incImageView.setVisibility(View.VISIBLE);
            loading = false;
        }

        private void showPlaceholders() {
            // The discount placeholder pulses only when an estimate can be shown. The real views
            // become INVISIBLE rather than GONE, so they keep their space in the layout.
            boolean isEstimateAvailable = isEstimateAvailable();
            for (ValueAnimator a : animators)
                if (a != null)
                    a.cancel();
            animators.clear();
            addPlaceholderAnimation(minPricePlaceholder, R.color.placeholder_color);
            if (isEstimateAvailable)
                addPlaceholderAnimation(priceWithDiscountPlaceholder, R.color.placeholder_color);
            addPlaceholderAnimation(crewImagePlaceholder, R.color.placeholder_color);
            setVisibilityOf(View.VISIBLE, minPricePlaceholder);
            if (isEstimateAvailable)
                setVisibilityOf(View.VISIBLE, priceWithDiscountPlaceholder);
            setVisibilityOf(View.VISIBLE, crewImagePlaceholder);
            setViewsVisibility(View.INVISIBLE, minPrice, priceWithDiscount, incImageView, departTime);
            loading = true;
        }

        /**
         * Only a view whose background is a GradientDrawable gets a pulse. Each started animator
         * is kept in the list so that it can be cancelled later. A null view or context does
         * nothing.
         */
        private void addPlaceholderAnimation(View view, @ColorRes int pulseRes) {
            if (view == null)
                return;

            Context context = CrewTypeAdapter.this.context;
            if (context == null)
                return;

            GradientDrawable gd = ViewAnimations.getGradientBackground(view);

            if (gd != null) {
                ValueAnimator a = ViewAnimations.startColorPulse(context, gd, pulseRes);
                animators.add(a);
            }
        }

        private void setViewsVisibility(int visibility, View... views) {
            if (views == null)
                return;

            for (View v : views) {
                if (v != null)
                    v.setVisibility(visibility);
            }
        }

        private void setVisibilityOf(int visibility, View view) {
            if (view != null)
                view.setVisibility(visibility);
        }

        //endregion

        private void bindCashBackIcon() {
            // The cashback image uses the same tinted drawable as the departure-time icon.
            cashBackImage.setImageDrawable(loadDepartTimeIcon());
        }

        //region Views bindings

        private void bindCrewType(CrewType crewType) {
            if (crewType == null)
                return;

            OrderFacade orderFacade = OrderFacade.getInstance();

            // The strike-through flag is added on every bind; adding it again has no further
            // effect.
            strikeThroughPrice();

            typeName.setText(crewType.getName());

            bindMapIcon(crewType);

            boolean isPrized = isPrizeType(crewType);
            boolean isAuctionAvailable = orderFacade.isAuctionAvailable(crewType);
            boolean isIncreased = hasIncreasedTariff(crewType);
            boolean isDecreased = hasReducedTariff(crewType);
            boolean isRoute = RoutesState.getInstance().isEnabled();

            // Setting up the icon
            if (isAuctionAvailable) {
                incImageView.setImageDrawable(loadAuctionIcon());
            } else if (isPrized) {
                incImageView.setImageDrawable(loadPrizeIcon());
            } else if (isIncreased) {
                incImageView.setImageDrawable(loadIncreasedIcon());
            } else if (isDecreased) {
                incImageView.setImageDrawable(loadDecreasedIcon());
            } else if (isRoute) {
                Drawable d = loadRouteIcon();
                incImageView.setImageDrawable(d);
            } else {
                incImageView.setImageDrawable(null);
            }

            // JaldaTo types never show the icon, even when one of the flags is set.
            boolean isVisible = !crewType.isJaldaTo() &&
                    (isIncreased || isDecreased || isAuctionAvailable || isPrized || isRoute);
            incImageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        private void applyAlpha(CrewType crewType) {
            // Unselected rows are dimmed to 0.35. departTime is dimmed only when the same
            // conditions as isEstimateAvailable hold.
            float alpha = isSelectedType(crewType) ? 1.0f : 0.35f;
            crewImage.setAlpha(alpha);
            incImageView.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            OrderFacade fac = OrderFacade.getInstance();
            if (fac.isDepartTimeEnabled() && AuthManager.getInstance().hasStoredPhone()
                    && !DraraRexManager.getInstance().isEstimateTimeHidden() &&
                    !AppSettings.getInstance().isDepartTimeHidden())
                departTime.setAlpha(alpha);
        }

        private void bindCashback(@Nullable CrewType crewType) {
            // Both views start hidden, so a row without cashback text shows neither of them.
            cashBackValue.setVisibility(View.GONE);
            cashBackImage.setVisibility(View.GONE);

            if (crewType == null)
                return;

            OrderFacade fact = OrderFacade.getInstance();
            OrderPreliminaryInfo prelInfo = fact.getPreliminaryInfo();
            if (prelInfo == null)
                return;

            OrderPreliminaryInfo.Cost cost = prelInfo.getCostForCrewGroup(crewType);

            OrderPreliminaryInfo.DiscountInfo disc = cost.getDiscountInfo();
            // Shown only when discount info carries cashback text, which is trimmed before it is
            // displayed.
            if (disc != null && disc.getCashbackText() != null) {
                cashBackValue.setText(disc.getCashbackText().trim());
                cashBackValue.setVisibility(View.VISIBLE);
                cashBackImage.setVisibility(View.VISIBLE);
            }
        }

        private void bindMapIconSimple(@NonNull CrewType crewType) {
            OrderFacade fac = OrderFacade.getInstance();

            // With bus icons enabled, bus types get their image through setCrewImageByType; every
            // other case uses the map icon ID directly.
            if (fac.isBusIconsEnabled()) {
                if (crewType.isBusType())
                    setCrewImageByType(crewType);
                else
                    setCrewImage(crewType.getCrewMapIconId());
            } else
                setCrewImage(crewType.getCrewMapIconId());
        }

        private boolean isInCrewGroup(CrewType crewType, CrewType type, List<CrewType> crew) {
            // True when the current selection is a member of this row's group list and the row
            // itself is not a normal or bus type. crew must not be null.
            return crewType != null && !type.isNormalOrBusType() &&
                    !crew.isEmpty() && crew.contains(crewType);
        }

        /**
         * A super-group row counts as reduced only when the current selection is a normal or
         * super-group type, DraraRexManager maps that selection to this row, and the selection's
         * own cost has a REDUCED tariff kind.
         */
        private boolean isReducedSuperGroup(CrewType crewType, OrderPreliminaryInfo prelInfo) {
            CrewType currentType = getCurrentCrewType();
            if (currentType == null)
                return false;
            if (!isNormalOrSuperGroup(currentType))
                return false;

            DraraRexManager tmp = DraraRexManager.getInstance();
            if (tmp == null)
                return false;

            CrewType superGroup = tmp.getMatchingCrewType(currentType);
            if (superGroup == null)
                return false;

            OrderPreliminaryInfo.Cost cost = prelInfo.getCostForCrewGroup(currentType);
            if (cost == null)
                return false;

            return superGroup.equals(crewType) &&
                    cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * The same as isReducedSuperGroup, but checks for the INCREASED tariff kind.
         */
        private boolean isIncreasedSuperGroup(CrewType crewType, OrderPreliminaryInfo prelInfo) {
            CrewType currentType = getCurrentCrewType();
            if (currentType == null)
                return false;
            if (!isNormalOrSuperGroup(currentType))
                return false;

            DraraRexManager tmp = DraraRexManager.getInstance();
            if (tmp == null)
                return false;

            CrewType superGroup = tmp.getMatchingCrewType(currentType);
            if (superGroup == null)
                return false;

            OrderPreliminaryInfo.Cost cost = prelInfo.getCostForCrewGroup(currentType);
            if (cost == null)
                return false;

            return superGroup.equals(crewType) &&
                    cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        private void bindMapIcon(@Nullable CrewType crewType) {
            if (crewType == null)
                return;

            CrewType currentType = getCurrentCrewType();
            OrderFacade fac = OrderFacade.getInstance();
            // handle simple icon behavior here, if it's off we don't need to do much
            if (!fac.isGroupIconsEnabled() && !fac.isBusIconsEnabled()) {
                bindMapIconSimple(crewType);
                return;
            }

            List<CrewType> crew;
            if (crewType.isJaldaTo())
                crew = DraraRexManager.getInstance().getJaldaToDraraRex(crewType);
            else
                crew = DraraRexManager.getInstance().getDraraRexForGroup(crewType);

            // The image comes from the first case that holds: a bus type (a fixed 3D image while
            // routes are enabled, otherwise its own), the current selection when it belongs to
            // this group, the first member of the group, or the type's own icon. Only the last
            // case adjusts the icon margin.
            if (crewType.isBusType()) {
                if (RoutesState.getInstance().isEnabled())
                    crewImage.setImageBitmap(CrewType.get3DImage(12));
                else
                    setCrewImageByType(crewType);
            } else if (isInCrewGroup(currentType, crewType, crew)) {
                setCrewImageByType(currentType);
            } else if (!crew.isEmpty() && crew.get(0) != null) {
                CrewType type = crew.get(0);
                if (type.isBusType())
                    setCrewImageByType(type);
                else
                    setCrewImage(type.getCrewMapIconId());
            } else {
                updateIconMargin(crewType);
                setCrewImage(crewType.getCrewMapIconId());
            }
        }

        /**
         * The first row gets a start margin, and every other row is set explicitly to 0. Without a
         * context, row 0 also gets 0.
         */
        private void updateMarginStart(int adapterPosition) {
            int marginPx;

            if (adapterPosition == 0 && context != null) {
                int octa = (int) context.getResources().getDimension(R.dimen.octa_2_margin);
                marginPx = octa;
            } else {
                marginPx = 0;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            if (params != null) {
                params.setMarginStart(marginPx);
                rootView.setLayoutParams(params);
            }
        }

        /**
         * JaldaTo types use small_margin as the bottom margin and other types use
         * crew_type_icon_margin. Without a context the margin is 0.
         */
        private void updateIconMargin(CrewType type) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) crewImage.getLayoutParams();
            if (params == null)
                return;

            float margin = 0.0f;
            int resId = type.isJaldaTo() ? R.dimen.small_margin : R.dimen.crew_type_icon_margin;
            if (context != null) {
                Resources res = context.getResources();
                margin = res.getDimension(resId);
            }
            params.bottomMargin = (int) margin;
            crewImage.setLayoutParams(params);
        }

        //endregion

        private void onItemClick(int position, View ignored) {
            // The position was captured at bind time, so it is checked against the current list
            // size before use.
            if (position < 0 || position >= draraRex.size())
                return;

            // The listener hears that loading has started before the selection logic runs. The tap
            // always uses estimate flag false.
            if (listener != null)
                listener.onLoadingChanged(true);

            CrewType crewType = draraRex.get(position);
            setSelected(crewType, false);
        }

        //region private Views bindings

        private void bindEstimate(CrewType crewType) {
            if (crewType == null)
                return;

            // The estimate is cleared when estimates are hidden, when there is no context, for bus
            // types, and for JaldaTo types while settings disable their estimate.
            if (isEstimateHidden()) {
                clearEstimate();
                return;
            }

            if (context == null || crewType.isBusType() || isJaldaToHidden(crewType)) {
                clearEstimate();
                return;
            }

            bindEstimateMinutes(crewType);
        }

        private boolean isJaldaToHidden(CrewType crewType) {
            if (crewType == null)
                return false;

            return crewType.isJaldaTo() && !AppSettings.getInstance().isJaldaToEstimateEnabled();
        }

        /**
         * Gives the opposite of isEstimateHidden, except that a missing singleton here gives false
         * instead of failing.
         */
        private boolean isEstimateAvailable() {
            OrderFacade fac = OrderFacade.getInstance();
            AuthManager manager = AuthManager.getInstance();
            DraraRexManager types = DraraRexManager.getInstance();
            AppSettings tmp = AppSettings.getInstance();

            if (fac == null || manager == null || types == null || tmp == null)
                return false;

            return fac.isDepartTimeEnabled() && manager.hasStoredPhone() &&
                    !types.isEstimateTimeHidden() && !tmp.isDepartTimeHidden();
        }

        private boolean isEstimateHidden() {
            OrderFacade fac = OrderFacade.getInstance();
            DraraRexManager types = DraraRexManager.getInstance();
            AppSettings tmp = AppSettings.getInstance();
            AuthManager manager = AuthManager.getInstance();

            return !fac.isDepartTimeEnabled() || types.isEstimateTimeHidden() || tmp.isDepartTimeHidden()
                    || !manager.hasStoredPhone();
        }

        /**
         * Values below 1 are raised to 1, and anything above 15 clears the estimate. For example,
         * 16 (no time available) is cleared, while -3 becomes 1 and is shown. departTime and its
         * background are hidden together when the formatted text is empty.
         */
        private void bindEstimateMinutes(CrewType crewType) {
            int minutes = getEstimateMinutes(crewType);
            minutes = Math.max(minutes, 1);

            if (minutes > 15.0f) {
                clearEstimate();
            } else {
                String time = formatMinutes(minutes);
                departTime.setText(time);

                boolean isTimeEmpty = time.isEmpty();
                int visibility = !isTimeEmpty ? View.VISIBLE : View.GONE;
                departTime.setVisibility(visibility);
                departTimeBack.setVisibility(visibility);
            }
        }

        /**
         * Despite the name, this binds the price views. Bus types, types that need no estimate,
         * the special transport item and partner types clear their prices. JaldaTo types return
         * without touching them.
         */
        private void bindEstimateTime(final CrewType crewType) {
            if (crewType == null) {
                clearPrices();
                return;
            }

            if (crewType.isBusType()) {
                clearPrices();
                return;
            }

            if (crewType.isJaldaTo())
                return;

            if (!crewType.needToShowEstimate()) {
                clearPrices();
                return;
            }

            if (crewType.getCrewTypeId() == CrewType.SPECIAL_TRANSPORT_ITEM_ID || crewType.isPartnerType()) {
                clearPrices();
                return;
            }

            OrderFacade fact = OrderFacade.getInstance();
            PaymentManager mgr = PaymentManager.getInstance();
            OrderPreliminaryInfo prelInfo = fact.getPreliminaryInfo();

            // Without preliminary info, with preliminary cost disabled, or while the order is
            // pending or accepted, only the minimum cost is shown, and the placeholders are left
            // as they are.
            if (isPreliminaryUnavailable(fact, prelInfo)) {
                bindPreliminaryCost(fact, mgr, crewType, prelInfo);
                return;
            }

            // Copied before the price is bound, because getEstimateSign reads this flag.
            if (crewType instanceof FakeCrewType)
                crewType.setEstimateIsFinal(fact.isEstimateFinal());

            if (prelInfo != null)
                bindCostWithCrossed(fact, mgr, crewType, prelInfo);
            else
                clearPrices();

            // The placeholders are updated only on this path.
            if (destinationHidden)
                showPlaceholders();
            else
                hidePlaceholders();
        }

        private boolean isPreliminaryUnavailable(OrderFacade fact, OrderPreliminaryInfo prelInfo) {
            return prelInfo == null || !fact.isPreliminaryCostEnabled() || fact.isOrderPendingOrAccepted();
        }

        /**
         * Refills costItems and resets lastCost, then picks a binder: crossed-sum display when
         * cost preview is allowed and a crossed sum exists, discount display when preview is
         * allowed without one, and the single "from" price otherwise.
         */
        private void bindCostWithCrossed(OrderFacade fact, PaymentManager mgr,
                                         final CrewType crewType, OrderPreliminaryInfo prelInfo) {
            costItems.clear();
            costItems.addAll(prelInfo.getCostItem());
            lastCost = 0;

            OrderPreliminaryInfo.Cost cost = prelInfo.getCostForCrewGroup(crewType);

            boolean hasCrossedSum = cost.isCrossedSumExists();

            if (isCostPreviewAllowed(crewType) && hasCrossedSum) {
                bindCrossedCost(fact, mgr, crewType, prelInfo, cost);
            } else if (isCostPreviewAllowed(crewType)) {
                bindCostWithDiscount(fact, mgr, crewType, prelInfo, cost);
            } else {
                bindSingleCost(fact, mgr, crewType, cost);
            }
        }

        private void bindSingleCost(OrderFacade fact, PaymentManager mgr, CrewType crewType,
                                    OrderPreliminaryInfo.Cost cost) {
            // do not show add additional minimal cost value if it was absent
            // for selected tariff.
            double ms = calcMinCost(crewType);
            boolean orderSyncOnly = fact.isOrderSyncOnly();
            boolean hasMultipleInputAddresses = fact.hasMultipleInputAddresses();
            double estimatedCost = cost.getCost();

            // Shows a price when the minimum cost is positive, or when there are several input
            // addresses and the estimated cost is positive. For example, with a minimum cost of 0,
            // an estimate of 300, several addresses and the simple format, the text is
            // minCostFormat filled with formatSum(300). The discount view is not touched here.
            if (ms > 0 || (estimatedCost > 0 && hasMultipleInputAddresses)) {
                if (fact.isSimpleCostFormat()) {
                    double fullCost = hasMultipleInputAddresses ? estimatedCost : ms;
                    String costText0 = mgr.formatSum(fullCost);
                    costText0 = String.format(minCostFormat, costText0);
                    minPrice.setText(costText0);
                } else {
                    final String costText1;
                    // Sync-only mode shows the estimated cost, and other modes show the minimum
                    // cost.
                    if (orderSyncOnly) {
                        String infoCost0 = mgr.formatBonus(estimatedCost);
                        costText1 = String.format(minCostFormat, infoCost0);
                    } else {
                        String infoCost0 = mgr.formatBonus(ms);
                        costText1 = String.format(minCostFormat, infoCost0);
                    }
                    applyHighlight(minPrice, costText1);
                }
            } else {
                minPrice.setText(null);
            }
        }

        /**
         * The selection changes here only in two cases, and each writes the new selection to
         * DraraRexManager. With routes enabled and a fake first row, that first row becomes the
         * selection. With routes disabled, the special transport item selected and a non-fake
         * first row, that first row becomes the selection. An empty list, and every other case,
         * returns the current selection.
         */
        private CrewType resolveCrewType(CrewType current) {
            CrewType first = getFirstCrewType();
            if (first == null)
                return current;

            boolean isFakeSelected = current != null && current.getCrewTypeId() == CrewType.SPECIAL_TRANSPORT_ITEM_ID;

            RoutesState route = RoutesState.getInstance();
            if (route.isEnabled() && first.isFake()) {
                DraraRexManager.getInstance().setSelectedCrewType(first);
                return first;
            }

            if (isFakeSelected && !route.isEnabled() && !first.isFake()) {
                DraraRexManager.getInstance().setSelectedCrewType(first);
                return first;
            }

            return current;
        }

        private void bindCostWithDiscount(OrderFacade fac, PaymentManager mgr,
                                          CrewType crewType, OrderPreliminaryInfo prelInfo,
                                          OrderPreliminaryInfo.Cost cost) {
            double estimatedCost = cost.getCost();
            String sign = getEstimateSign(estimatedCost, crewType);
            // The simple format shows only the sign and the formatted sum.
            if (fac.isSimpleCostFormat()) {
                String infoCost = mgr.formatSum(estimatedCost);
                infoCost = String.format("%1$s%2$s", sign, infoCost);
                minPrice.setText(infoCost);
            } else {
                double finalCost = mgr.getCalculatedPrice(crewType, prelInfo,
                        mgr.getFinalPriceForCrew(estimatedCost, estimatedCost, crewType));

                // When the price calculated by PaymentManager differs from the estimate and
                // discounts may be shown, the main view shows the calculated price and the
                // struck-through view shows the estimate. For example, an estimate of 500 that is
                // not final and a calculated price of 450 give "~" plus formatted 450, and "~"
                // plus formatted 500 crossed out.
                if (finalCost != estimatedCost && mgr.canShowDiscount()) {
                    String crossedText = mgr.formatBonus(estimatedCost);
                    crossedText = String.format("%1$s%2$s", sign, crossedText);
                    String totalText = mgr.formatBonus(finalCost);
                    totalText = String.format("%1$s%2$s", sign, totalText);

                    applyHighlight(minPrice, totalText);
                    setDiscountPrice(crossedText);
                } else {
                    String totalText = mgr.formatBonus(estimatedCost);
                    totalText = String.format("%1$s%2$s", sign, totalText);
                    applyHighlight(minPrice, totalText);
                    setDiscountPrice(null);
                }
            }
        }

        private void bindCrossedCost(OrderFacade fac,
                                     PaymentManager mgr, CrewType crewType,
                                     OrderPreliminaryInfo prelInfo, OrderPreliminaryInfo.Cost cost) {
            final double crossedSum;
            // A positive crossed sum is preferred; otherwise the plain cost is used.
            if (cost.getCrossedSum() > 0)
                crossedSum = cost.getCrossedSum();
            else
                crossedSum = cost.getCost();

            String sign = getEstimateSign(crossedSum, crewType);
            String costText;
            if (fac.isSimpleCostFormat()) {
                String infoCost = mgr.formatSum(crossedSum);
                costText = String.format("%1$s%2$s", sign, infoCost);
                minPrice.setText(costText);
            } else {
                double costValue = cost.getCost();
                // The calculated price is derived from the plain cost, not the crossed sum. For
                // example, a crossed sum of 600 and a calculated 500 show 500, with 600 struck
                // through.
                double finalCost = mgr.getCalculatedPrice(crewType, prelInfo,
                        mgr.getFinalCrossedPrice(costValue, costValue, crewType));

                if (finalCost != crossedSum && mgr.canShowDiscount()) {
                    String crossedText = mgr.formatBonus(crossedSum);
                    crossedText = String.format("%1$s%2$s", sign, crossedText);
                    String totalText = mgr.formatBonus(finalCost);
                    totalText = String.format("%1$s%2$s", sign, totalText);

                    applyHighlight(minPrice, totalText);
                    setDiscountPrice(crossedText);
                } else {
                    String totalText = mgr.formatBonus(crossedSum);
                    totalText = String.format("%1$s%2$s", sign, totalText);
                    applyHighlight(minPrice, totalText);
                    setDiscountPrice(null);
                }
            }
        }

        private void bindPreliminaryCost(OrderFacade fac,
                                         PaymentManager mgr, CrewType selectedCrew, OrderPreliminaryInfo pi) {
            // costItems is refilled only when the info carries items, so otherwise it keeps its
            // previous contents.
            if (pi != null && pi.getCostItem() != null) {
                costItems.clear();
                costItems.addAll(pi.getCostItem());
                lastCost = 0;
            }

            // do not show add additional minimal cost value if it was absent
            // for selected tariff.
            double ms = calcMinCost(selectedCrew);
            if (ms > 0)
                bindPriceText(fac, mgr, ms);
            else
                minPrice.setText(null);

            // erase additional cost view
            setDiscountPrice(null);
        }

        /**
         * The simple format shows the plain sum without the minCostFormat wrapper and without the
         * size changes.
         */
        private void bindPriceText(OrderFacade orderManager, PaymentManager manager, double minimalEuroCost) {
            if (orderManager.isSimpleCostFormat()) {
                String cost = manager.formatSum(minimalEuroCost);
                minPrice.setText(cost);
            } else {
                String cost = manager.formatBonus(minimalEuroCost);
                String text = String.format(minCostFormat, cost);
                applyHighlight(minPrice, text);
            }
        }

        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
        }

        private void clearEstimate() {
            // Also hides the discount placeholder, which showPlaceholders may have shown.
            departTime.setText(null);
            departTime.setVisibility(View.GONE);
            departTimeBack.setVisibility(View.GONE);
            priceWithDiscountPlaceholder.setVisibility(View.GONE);
        }

        private void clearPrices() {
            minPrice.setText(null);
            setDiscountPrice(null);
        }

        private void setDiscountPrice(String price) {
            if (price != null && !price.isEmpty()) {
                priceWithDiscount.setText(price);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.GONE);
            }
        }

        /**
         * Fills the minutes abbreviation resource and then removes any comma, dot, colon,
         * semicolon or hyphen. For example, a result of "5 min." becomes "5 min". Without a
         * context it returns an empty string.
         */
        private String formatMinutes(int minutes) {
            if (context == null)
                return "";

            String tmp = context.getString(R.string.time_minutes_abbr);
            tmp = String.format(tmp, minutes);

            return tmp.replaceAll("[,.:;-]", "");
        }

        //endregion

        //region Helpers

        private boolean isSameCrewType(CrewType left, CrewType right) {
            // left must not be null. Members of a super group must match by both name and ID,
            // other types by ID alone, and a null right never matches.
            if (left.isInSuperGroup()) {
                return right != null &&
                        right.getName().equals(left.getName()) &&
                        right.getCrewTypeId().equals(left.getCrewTypeId());
            } else {
                return right != null &&
                        left.getCrewTypeId().equals(right.getCrewTypeId());
            }
        }

        private boolean isNormalOrSuperGroup(CrewType type) {
            return type.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL ||
                    type.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
        }

        /**
         * A null type is never selected. Calling this while drawing a row can change the selection
         * through resolveCrewType.
         */
        private boolean isSelectedType(CrewType checked) {
            if (checked == null)
                return false;

            CrewType selected = getCurrentCrewType();
            CrewType tmp;
            // A selection that is absent from this list is resolved against the first entry.
            // Drawing a row can therefore update the selection held by DraraRexManager.
            if (!isInDraraRex(selected))
                tmp = resolveCrewType(selected);
            else
                tmp = selected;

            return isSameCrewType(checked, tmp);
        }

        /**
         * The prize flag belongs to the whole preliminary info, so every normal or super-group row
         * that is not a bus type shows it together.
         */
        private boolean isPrizeType(CrewType type) {
            if (type == null)
                return false;

            if (!isNormalOrSuperGroup(type))
                return false;

            if (type.isBusType())
                return false;

            OrderPreliminaryInfo prelInfo = getPreliminaryInfo();
            if (prelInfo == null)
                return false;

            return prelInfo.isPrize();
        }

        private boolean isInDraraRex(CrewType type) {
            return type != null && draraRex != null && draraRex.contains(type);
        }

        /**
         * Super groups are handled by isReducedSuperGroup. For other types an available auction
         * suppresses this icon; otherwise the type's own cost must have the REDUCED tariff kind.
         * hasIncreasedTariff follows the same steps for INCREASED.
         */
        private boolean hasReducedTariff(CrewType type) {
            if (type == null)
                return false;

            if (!isNormalOrSuperGroup(type))
                return false;

            OrderPreliminaryInfo prelInfo = getPreliminaryInfo();
            if (prelInfo == null)
                return false;

            if (type.isSuperGroup())
                return isReducedSuperGroup(type, prelInfo);
            else {
                if (isAuctionAvailable(type))
                    return false;

                OrderPreliminaryInfo.Cost cost = prelInfo.getCostForCrewGroup(type);
                if (cost == null)
                    return false;

                return cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
            }
        }

        private boolean hasIncreasedTariff(CrewType type) {
            if (type == null)
                return false;

            if (!isNormalOrSuperGroup(type))
                return false;

            OrderPreliminaryInfo prelInfo = getPreliminaryInfo();
            if (prelInfo == null)
                return false;

            if (type.isSuperGroup()) {
                return isIncreasedSuperGroup(type, prelInfo);
            } else {
                if (isAuctionAvailable(type))
                    return false;

                OrderPreliminaryInfo.Cost cost = prelInfo.getCostForCrewGroup(type);
                if (cost == null)
                    return false;

                return cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            }
        }

        private OrderPreliminaryInfo getPreliminaryInfo() {
            OrderFacade fac = OrderFacade.getInstance();
            if (fac == null)
                return null;

            return fac.getPreliminaryInfo();
        }

        private CrewType getFirstCrewType() {
            return draraRex != null && !draraRex.isEmpty() ? draraRex.get(0) : null;
        }

        //endregion

        //region Click listener

        private void setClickListener(int position) {
            // The lambda keeps the position from this bind, and onItemClick checks it against the
            // list again.
            rootView.setOnClickListener(ignored -> onItemClick(position, ignored));
        }

        //endregion

        //region Crew Image handling

        private void setCrewImageByType(CrewType type) {
            if (crewImage != null)
                crewImage.setImageBitmap(CrewType.get3DImage(type.getCrewMapIconId()));
        }

        private void setCrewImage(int resId) {
            if (crewImage != null)
                crewImage.setImageBitmap(CrewType.get3DImage(resId));
        }

        //endregion

        private void setItemBackground(CrewType crewType) {
            // Selection is worked out through isSelectedType, the same way as in applyAlpha.
            if (isSelectedType(crewType))
                rootView.setBackgroundResource(R.drawable.type_name_selected_back);
            else
                rootView.setBackgroundResource(R.drawable.type_name_unselected_back);
        }
    }

    //endregion

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Holders are not returned to the recycled pool, so rows that scroll back into view get
        // newly created holders and views.
        holder.setIsRecyclable(false);
        // position must be within the current list, so setDraraRex has to be followed by the
        // matching adapter notification.
        CrewType crewType = draraRex.get(position);
        holder.bind(crewType, position);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The adapter is not notified here, and rows are redrawn only when the caller triggers a
     * refresh.
     */
    public void setDraraRex(List<CrewType> draraRex) {
        this.draraRex = draraRex != null ? draraRex : new ArrayList<>();
    }

    public void setDestinationHidden(boolean destinationHidden) {
        // Takes effect on the next bind, through bindEstimateTime and isCostPreviewAllowed.
        this.destinationHidden = destinationHidden;
    }

    @Override
    public int getItemCount() {
        return draraRex != null ? draraRex.size() : 0;
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    public void setUseEstimate(boolean useEstimate) {
        this.useEstimate = useEstimate;
    }

    public boolean isUseEstimate() {
        return useEstimate;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setSelected(CrewType crewType, boolean estimateFlag) {
        // Null types are ignored. Without an AppSettings nothing happens either.
        if (crewType == null)
            return;

        final AppSettings man = AppSettings.getInstance();
        if (man == null)
            return;

        // For example, the first tap on a normal type with nothing selected goes to
        // selectCrewType, which stores the type and calls onSelectionCleared and
        // onCrewTypeUpdated. A second tap with the same flag passes canUpdateSelection, so
        // notifySelected calls onCrewTypeChanged and clears the stored type.
        if (canUpdateSelection(crewType, estimateFlag, man))
            notifySelected(crewType, estimateFlag);
        else
            selectCrewType(crewType, estimateFlag);
    }

    public boolean isDestinationHidden() {
        return destinationHidden;
    }

    /**
     * onLoadingChanged(true) is called on each tap before the selection callbacks.
     * onSelectionCleared always comes just before onCrewTypeUpdated.
     */
    public interface CrewTypeListener {
        void onCrewTypeChanged(CrewType crewType);

        void onCrewTypeUpdated(CrewType crewType);

        void onSelectionCleared();

        void onLoadingChanged(boolean isTariffClick);
    }
}
