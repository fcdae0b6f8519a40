/*
 * Shows the auction offers for the current created order as a list sorted by distance, and passes
 * the user's choices to an AuctionDriversListener. updateDrivers pulls offers from OrderFacade,
 * drops those whose timeout has passed and replaces the adapter's items. onAuctionTimeout and
 * removeDriverById rebuild that same item list minus an entry. Before updateDrivers swaps in the
 * new list, it compares it with the adapter's current items, so the sound and onNewDrivers fire
 * only when an unseen driver appears and the view is attached, not paused, not silent and already
 * loaded. A width-expanding progress animation runs from construction until reset stops it.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.ordertime.OrderTimeManager;
import app.drararex.DraraRexManager;
import app.ui.AuctionDriversAdapter;
import app.ui.base.BaseCustomView;
import clientinfo.ClientInfoManager;
import logging.ErrorLogger;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.internal.CrewUtils;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.animation_utils.ViewTransitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AuctionDriversView extends BaseCustomView
        implements AuctionDriversAdapter.AuctionDriversListener {

    /**
     * Holds the displayed list: positions passed back by the adapter index into its items, and
     * every id lookup reads from them.
     */
    public final AuctionDriversAdapter driversAdapter = new AuctionDriversAdapter();
    /**
     * Set from outside through setActivityPaused; while it is true, notifyNewDriversIfNeeded plays
     * nothing.
     */
    public boolean activityPaused;
    /**
     * Stays false until the first updateDrivers, onAuctionTimeout or removeDriverById finishes, so
     * the initial batch of offers never plays the sound.
     */
    public boolean driversLoaded = false;

    public TextView title;
    public View progress;
    public RecyclerView driversRecycler;
    public TextView message;
    public View progressBack, blackBackground;
    public View progressBackBack;
    public ViewPropertyTween progressAnimator;
    public AuctionDriversListener listener;
    /**
     * Last crew picked in onAcceptCrew; it stays null until an accept arrives with an in-range
     * position.
     */
    public CrewInfo acceptedCrew;

    public AuctionDriversView(Context context) {
        super(context);
        initView();
    }

    @Nullable
    private List<CrewInfo> getDrivers() {
        // Returns null, which the caller treats like an empty list, when there is no created
        // order, when the order isn't an auction, or when no offer survives filtering.
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        if (order == null
                || !order.isAuction()) {
            return null;
        }

        List<CrewInfo> drivers = filterExpiredDrivers(order.getAuctionDrivers());

        if (drivers == null || drivers.isEmpty()) {
            return null;
        }

        // Second pass: an offer kept by filterExpiredDrivers stays only if isNotExpired also holds
        // for it, so both time checks must pass.
        List<CrewInfo> availableDrivers = new ArrayList<>();
        for (CrewInfo crewInfo : drivers) {
            if (isNotExpired(crewInfo)) {
                availableDrivers.add(crewInfo);
            }
        }

        // Сортировка по дистанции
        GeoUtils.updateCrewDistances(availableDrivers, true, true);
        Collections.sort(availableDrivers, CrewUtils.distanceComparator());

        return availableDrivers;
    }

    private void initView(){
        // Must run before bindViews, since findViewById can only find the children once they are
        // inflated into this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_drivers_view, this, true);

        bindViews();
        setupContent();
        disableOverScroll(driversRecycler);

        // Nothing in this class hides the progress views again; reset only stops the animation.
        showProgress();
    }

    private void setupContent() {
        title.setText(R.string.auction_drivers_title);

        driversAdapter.setListener(this);
        driversRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        driversRecycler.setAdapter(driversAdapter);

        // With a font scale above 1, e.g. 1.3, the line breaks in the message become spaces so the
        // enlarged text can rewrap freely; at 1.0 the breaks stay.
        float scale = getContext().getResources().getConfiguration().fontScale;
        String content = getContext().getString(R.string.auction_drivers_msg);
        if (scale > 1) {
            content = content.replaceAll("\\n", " ");
        }
        message.setText(content);

        blackBackground.setOnClickListener(this::onBlackBackgroundClick);
    }

    private void bindViews() {
        this.title = findViewById(R.id.auction_drivers_title);
        this.progress = findViewById(R.id.auction_drivers_progress);
        this.driversRecycler = findViewById(R.id.auction_drivers_recycler);
        this.message = findViewById(R.id.auction_drivers_msg);
        this.progressBack = findViewById(R.id.auction_drivers_progress_back);
        this.blackBackground = findViewById(R.id.auction_drivers_black_background);
        this.progressBackBack = findViewById(R.id.auction_drivers_progress_back_back);

        // Dimmer backdrop at night: alpha 0.25 in night mode, 0.4 otherwise.
        progressBack.setAlpha(SystemUtils.isNightMode() ? 0.25f : 0.4f);
    }

    private boolean isCurrentUserOrderOwner() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        // A missing order counts as owned, so before any order exists the caller is treated as the
        // owner.
        return createdOrder == null || createdOrder.isOrderOwner();
    }

    public final void playAuctionSound() {
        Resources resources = getContext().getResources();
        // Resolves the raw resource named "auction" at runtime; getIdentifier returns 0 when it is
        // absent, and 0 selects the default notification sound instead.
        int soundResId = resources.getIdentifier("auction", "raw", getContext().getPackageName());

        if (soundResId != 0) {
            // Builds an android.resource URI from the resource's package, type and entry names, a
            // form RingtoneManager can open.
            Uri soundUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(soundResId))
                    .appendPath(resources.getResourceTypeName(soundResId))
                    .appendPath(resources.getResourceEntryName(soundResId))
                    .build();
            RingtoneManager.getRingtone(getContext(), soundUri).play();
        } else {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            RingtoneManager.getRingtone(getContext(), notification).play();
        }
    }

    public final void showProgress() {
        // A repeated call does not restart the tween, because startProgressAnimation creates one
        // only when none is held.
        startProgressAnimation();

        progressBack.setVisibility(VISIBLE);
        progress.setVisibility(VISIBLE);
        progressBackBack.setVisibility(VISIBLE);
    }

    public final void startProgressAnimation() {
        if (progressAnimator == null) {
            progressAnimator = ViewTransitions.expandWidth(progress);
            progressAnimator.start();
        }
    }

    public final void stopProgressAnimation() {
        if (progressAnimator != null) {
            // The end listener is cleared before cancelling so the cancel triggers no end
            // callback; nulling the field lets the next startProgressAnimation create a fresh
            // tween.
            progressAnimator.setOnEndListener(null);
            progressAnimator.cancelAnimation();

            progressAnimator = null;
        }
    }

    public final void updateDrivers() {
        List<CrewInfo> drivers = getDrivers();

        if (drivers == null || drivers.isEmpty()) {
            driversRecycler.setVisibility(View.INVISIBLE);
        } else {
            driversRecycler.setVisibility(View.VISIBLE);
        }

        // The comparison runs before setItems, while the adapter still holds the previous list;
        // after the swap every driver would already be contained.
        if (hasNewDrivers(drivers)) {
            notifyNewDriversIfNeeded();
        }

        // The adapter receives a fresh ArrayList rather than the list getDrivers built; null
        // clears it.
        driversAdapter.setItems(drivers != null ? new ArrayList<>(drivers) : null);
        driversAdapter.notifyDataSetChanged();
        driversLoaded = true;
    }

    @Override
    public void showAlert() {
        updateDrivers();
    }

    @Override
    public void onRejectCrew(int position) {
        if (listener != null) {
            // Passes -1 when the position is outside the current items, as getDriverIdAt returns.
            listener.onDriverSelected(getDriverIdAt(position));
        }
    }

    @Nullable
    public CrewInfo getAcceptedCrew() {
        return this.acceptedCrew;
    }

    public View getBlackBackground(){
        return this.blackBackground;
    }

    @Override
    public void onAcceptCrew(int position) {
        if (listener != null) {
            // Works on a copy of the items, so the lookup does not depend on the adapter's own
            // list.
            List<CrewInfo> crews = driversAdapter.getItems() != null
                    ? new ArrayList<>(driversAdapter.getItems())
                    : new ArrayList<>();

            if (crews.size() > position) {
                this.acceptedCrew = crews.get(position);
            }

            // Fires even when the position was out of range, with id -1 and acceptedCrew left
            // unchanged.
            listener.onDriverAccepted(getDriverIdAt(position));
        }
    }

    public void reset(){
        // Stops the adapter's timers and the progress tween; the driver list itself is kept.
        driversAdapter.resetTimers();
        stopProgressAnimation();
    }

    // true, если таймаут водителя ещё не истёк
    public final boolean isNotExpired(CrewInfo driver) {
        // The timeout must fall strictly after the end of the current day as returned by
        // OrderTimeManager.endOfDay; an equal instant fails.
        Date orderTimeout = DateTimeHelper.parseCompactDateOrNow(driver.getTimeout());
        Date maxDate = OrderTimeManager.getInstance().endOfDay(new Date());

        return maxDate.before(orderTimeout);
    }

    @Nullable
    public final List<CrewInfo> filterExpiredDrivers(@Nullable List<CrewInfo> drivers) {
        // Null or empty input comes back unchanged, as the same instance.
        if (drivers == null || drivers.isEmpty()) return drivers;

        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crewInfo : drivers) {
            String timeout = crewInfo.getTimeout();
            // An offer with a null or empty timeout is dropped outright rather than parsed.
            if (timeout == null || timeout.isEmpty()) continue;

            Date orderTimeout = DateTimeHelper.parseCompactDateOrNow(timeout);
            // Uses the server date, not the device clock; an offer whose timeout equals that
            // instant is dropped, because after is strict.
            Date now = OrderTimeManager.getInstance().getServerDate();
            if (orderTimeout.after(now)) {
                result.add(crewInfo);
            }
        }

        return result;
    }

    public final int getDriverIdAt(int position) {
        List<CrewInfo> drivers = driversAdapter.getItems();

        if (drivers == null
                || position < 0
                || position >= drivers.size()) {
            // -1 means no driver; callers forward it to the listener unchanged.
            return -1;
        }

        return drivers.get(position).getId();
    }

    public void setActivityPaused(boolean value) {
        activityPaused = value;
    }

    public void setListener(AuctionDriversListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAuctionTimeout(int position) {
        if (listener != null) {
            // The listener hears that a removal is starting before the list is rebuilt, and hears
            // onDriversChanged after the adapter has the new items.
            listener.onDriverRemoveStarted();
        }

        List<CrewInfo> crews = driversAdapter.getItems() != null
                ? driversAdapter.getItems()
                : new ArrayList<>();

        // Copies every item except the one at the given position; with an out-of-range position,
        // e.g. 5 on a 3-item list, all three stay and only the refresh and callbacks happen.
        List<CrewInfo> newItems = new ArrayList<>();
        for (int i = 0, size = crews.size(); i < size; i++) {
            if (i == position) {
                continue;
            }
            CrewInfo crew = crews.get(i);
            newItems.add(crew);
        }

        if (!newItems.isEmpty()) {
            driversRecycler.setVisibility(View.VISIBLE);
        } else {
            driversRecycler.setVisibility(View.INVISIBLE);
        }

        if (hasNewDrivers(crews)) {
            notifyNewDriversIfNeeded();
        }

        driversAdapter.setItems(newItems);
        driversAdapter.notifyDataSetChanged();
        driversLoaded = true;

        if (listener != null) {
            listener.onDriversChanged();
        }
    }

    public boolean isAuctionAvailable() {
        // Auction is offered only when the order-type flag holds and every check below passes.
        if (!OrderFacade.getInstance().isOrderTypeBool()) {
            return false;
        }

        ClientInfo currentUser = ClientInfoManager.getInstance().getCurrentClient();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        CrewType currentCrewType;
        // With an order, the crew type comes from that order's crew group id; without one, from
        // the currently selected type.
        if (createdOrder != null) {
            currentCrewType = DraraRexManager.getInstance().getCrewTypeById(createdOrder.getCrewGroupId());
        } else {
            currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        }

        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

        // Client, crew type and preliminary info must all be present, and both the client and the
        // crew type must allow auction orders.
        return currentUser != null
                && currentCrewType != null
                && preliminaryInfo != null
                && currentUser.canUseAuctionOrders()
                && currentCrewType.canUseAuctionOrders();
    }

    public boolean shouldShowAuctionDrivers() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();

            // For an existing order, the list shows only while the order is an auction owned by
            // this user, has no assigned crew, and its state is exactly "new" or "driver_refused".
            return order.isAuction()
                    && isCurrentUserOrderOwner()
                    && assignedCrew == null
                    && order.getState() != null
                    && (order.getState().equals("new") || order.getState().equals("driver_refused"));
        }

        // Without an order, isCurrentUserOrderOwner is always true, so this reduces to the payment
        // or availability check.
        return (PaymentManager.getInstance().isAuctionOrder() || isAuctionAvailable())
                && isCurrentUserOrderOwner();
    }

    public final void onBlackBackgroundClick(View view) {
        if (listener != null) {
            listener.onBackgroundClicked();
        }
    }

    public final boolean hasNewDrivers(List<CrewInfo> newDrivers){
        // Null counts as an empty list, which returns false.
        if (newDrivers == null) {
            newDrivers = new ArrayList<>();
        }

        List<CrewInfo> oldDrivers = driversAdapter.getItems() != null
                ? driversAdapter.getItems()
                : new ArrayList<>();

        // Returns true at the first driver not contained, by equals, in the current items. For
        // example, with current [A, B], new [B, C] returns true on C, while new [B] or [] returns
        // false.
        for (int i = 0, size = newDrivers.size(); i < size; i++) {
            CrewInfo newDriver = newDrivers.get(i);

            if (!oldDrivers.contains(newDriver)) {
                return true;
            }
        }

        return false;
    }

    public void removeDriverById(long crewId) {
        List<CrewInfo> oldDrivers = driversAdapter.getItems() != null
                ? driversAdapter.getItems()
                : new ArrayList<>();

        List<CrewInfo> newDrivers = new ArrayList<>();
        for (int i = 0, size = oldDrivers.size(); i < size; i++) {
            CrewInfo oldDriver = oldDrivers.get(i);

            // Every entry with a matching id is removed, duplicates included; an unknown id leaves
            // the list as it was but still refreshes it.
            if (oldDriver.getId() != crewId) {
                newDrivers.add(oldDriver);
            }
        }

        if (!newDrivers.isEmpty()) {
            driversRecycler.setVisibility(View.VISIBLE);
        } else {
            driversRecycler.setVisibility(View.INVISIBLE);
        }

        if (hasNewDrivers(oldDrivers)) {
            notifyNewDriversIfNeeded();
        }

        driversAdapter.setItems(newDrivers);
        driversAdapter.notifyDataSetChanged();
        driversLoaded = true;
    }

    public final void notifyNewDriversIfNeeded() {
        try {
            // All four conditions must hold; during the first load driversLoaded is still false,
            // so no sound plays.
            if (this.isAttachedToWindow() && !activityPaused &&
                    !SystemUtils.isSilentMode() && driversLoaded) {
                playAuctionSound();
                if (listener != null) {
                    listener.onNewDrivers();
                }
            }
        } catch (Exception e) {
            // Any failure, in sound playback or in the listener, is logged and not rethrown, so
            // the list update that called this still completes.
            ErrorLogger.getInstance().logException(e);
        }
    }

    /**
     * Implemented by the host to receive selection, acceptance, removal and new-driver events; the
     * driver id is -1 when the position was out of range.
     */
    public interface AuctionDriversListener {
        void onDriverSelected(int driverId);
        void onDriversChanged();
        void onBackgroundClicked();
        void onDriverAccepted(int driverId);
        void onNewDrivers();
        void onDriverRemoveStarted();
    }
}
