/*
 * A horizontal crew-type picker with an optional strip of super groups above it, kept in step with
 * shared order state. The routes subject from OrderFacade, debounced by 1500 ms, triggers
 * updateDraraRex and updateSuperGroupsList, which rebuild both lists from singletons: RoutesState
 * trips when routes are enabled, otherwise DraraRexManager types filtered by JaldaTo availability,
 * visibility, the bus filter and the selected super group. Taps come back through the
 * CrewTypeAdapter listener into onCrewTypeUpdated, then selectCrewType, then setSelectedCrewType,
 * which writes the choice into the repositories before notifying Listener. Rebuilds are skipped
 * unless needToUpdateTypes is set or isDataChanged sees a difference against the stored costItems,
 * discount and prize snapshot. Programmatic scrolls yield to isScrolling, and showAlert is
 * throttled through pendingUpdate.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.routes.RoutesState;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.adapters.CustomLayoutManager;

import app.ui.base.BaseCustomView;

import app.payment.PaymentManager;

import jaldato.JaldaToRepository;

import app.analytics.AnalyticsManager;

import app.drararex.DraraRexManager;

import app.ui.CrewTypeAdapter;

import app.ui.CrewTypeAdapter2;

import requirements.RequirementsRepository;

import clientinfo.ClientInfoManager;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

/**
 * Acts as the CrewTypeAdapter listener, so taps, loading changes and selection clears from the
 * crew-type list arrive here, and the outcome is forwarded through the Listener field.
 */
public class MenuSelectCrewTypeView extends BaseCustomView implements CrewTypeAdapter.CrewTypeListener {

    public RecyclerView superGroupsRecycler;
    public RecyclerView draraRexRecycler;
    public View topDivider;
    /**
     * Receives selection, loading and super group events. It is set through setListener and stays
     * null until then, which is why most calls here check it first.
     */
    public Listener listener;
    public MenuSelectCrewGroupsViewPlaceholder placeholder;
    /**
     * When true, the working list drops bus and delivery types, a super group is kept only if it
     * holds a type that is not bus, delivery or partner, and double clicks are not forwarded.
     */
    public boolean needToFilterBuses;
    /**
     * When false, onCrewTypeUpdated stops after its delivery step and onCrewTypeChanged ignores
     * the tap.
     */
    public boolean selectable;
    /**
     * When true, JaldaTo, partner and delivery types outside a super group cannot be selected, and
     * double clicks are not forwarded.
     */
    public boolean partialSelectable;
    /**
     * Forces the next updateDraraRexList to rebuild regardless of isDataChanged. It starts true
     * so the first fill always happens.
     */
    public boolean needToUpdateTypes = true;
    /**
     * First height seen in onSizeChanged. A value of 0 means it has not been measured yet, so the
     * next size change tries again.
     */
    public int viewOriginalHeight;
    /**
     * Gate for showAlert. It is cleared while a refresh runs and set again by
     * enableUpdatesRunnable 300 ms later, so repeated calls inside that window do nothing.
     */
    public boolean pendingUpdate = true;

    public Vibrator vibrator;
    /**
     * Null means no super group filter. filterBySuperGroup then passes the list through unchanged.
     */
    public CrewType selectedSuperGroup;
    public CrewTypeAdapter2 superGroupsAdapter;
    public CustomLayoutManager superGroupsLayoutManager;
    public CrewTypeAdapter draraRexAdapter;
    public CustomLayoutManager draraRexLayoutManager;
    /**
     * Index used by scrollSuperGroupsToPosition. Nothing in this class assigns it, so it stays 0
     * unless set from outside.
     */
    public int scrollPosition;
    /**
     * Written by the scroll listener and read by every programmatic scroll path, which backs off
     * while it is true.
     */
    public boolean isScrolling;
    /**
     * Released by disposeSubscription when the adapter reports onSelectionCleared; it is not
     * assigned in this class.
     */
    public Disposable disposable;
    /**
     * Holds the routes subscription and the delayed loading timers. clearDisposables ends them all
     * at once.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Copy of the preliminary cost items taken at the last rebuild. isDataChanged compares it item
     * by item against the current costs.
     */
    public final List<OrderPreliminaryInfo.Cost> costItems = new ArrayList<>();
    /** Discount and prize flag at the last rebuild, also compared by isDataChanged. */
    public double discount;
    /**
     * Prize flag last seen by isDataChanged. Only that method updates it, and only when routes are
     * not active.
     */
    public boolean prize;
    /**
     * Ensures the scroll listener is added to draraRexRecycler once, lazily, on the first
     * scrollToCrewType call.
     */
    public boolean scrollListenerAttached;

    /**
     * The no-argument Handler binds to the looper of the constructing thread. For a view this is
     * the UI thread, so posted runnables touch views safely.
     */
    public final Handler handler = new Handler();
    /**
     * Kept as a single instance so the same runnable object is the one posted after each
     * showAlert.
     */
    public final Runnable enableUpdatesRunnable = this::enableUpdates;

    public interface Listener {
        void onCrewTypeDoubleClick(CrewType crewType);

        void onSuperGroupChanged();

        void setLoadingVisible(boolean visible);

        void onLoadingChanged(boolean loading);

        void onSelectionChanged(boolean selected);

        void onCrewTypeChanged();
    }

    /**
     * Everything is wired in init, so the routes subscription starts as soon as the view is
     * constructed.
     */
    public MenuSelectCrewTypeView(Context context) {
        super(context);
        init();
    }

    /**
     * Example: with "Comfort" selected, only types with isInSuperGroup true and super group name
     * "Comfort" remain. With the default group selected, types outside any group, or with an empty
     * group name, remain. Null or empty input, or no selected group, returns the same list object.
     * A selected group with a null name yields an empty list, because every item is skipped.
     */
    private List<CrewType> filterBySuperGroup(List<CrewType> draraRex) {
        if (ArrayUtils.isNullOrEmpty(draraRex) || selectedSuperGroup == null) {
            return draraRex;
        }

        List<CrewType> filtered = new ArrayList<>();
        String superGroupName = selectedSuperGroup.getName();
        // Resolved from resources each call, so the default group is recognised by its localized
        // display name.
        String defaultSuperGroupName = getContext().getString(R.string.usual_super_groups_default);

        for (CrewType crewType : draraRex) {
            if (crewType == null || superGroupName == null) {
                continue;
            }

            // The default super group holds the crew types that belong to no super group
            if (superGroupName.equals(defaultSuperGroupName)) {
                if (!crewType.isInSuperGroup() || TextUtils.isEmpty(crewType.getSuperGroupName())) {
                    filtered.add(crewType);
                }
            } else {
                if (crewType.isInSuperGroup() &&
                        crewType.getSuperGroupName() != null &&
                        crewType.getSuperGroupName().equals(superGroupName)) {
                    filtered.add(crewType);
                }
            }
        }
        return filtered;
    }

    private void init() {
        // Inflation must come first, because findViews looks up children of the inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);

        findViews();
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The adapters set layout managers on the recyclers found above, so they depend on
        // findViews having run.
        initDraraRexAdapter();
        setupRecyclers();
        disableOverScroll(draraRexRecycler);
        disableOverScroll(superGroupsRecycler);

        // Starts listening last, so a debounced emission only arrives after both adapters exist.
        subscribeToOrderInfo();
    }

    private void initSuperGroupsRecycler() {
        superGroupsAdapter = new CrewTypeAdapter2();
        superGroupsLayoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        superGroupsRecycler.setLayoutManager(superGroupsLayoutManager);
        superGroupsRecycler.setAdapter(superGroupsAdapter);
    }

    private void findViews() {
        superGroupsRecycler = findViewById(R.id.super_groups_recycler);
        draraRexRecycler = findViewById(R.id.recycler);
        topDivider = findViewById(R.id.departure_address_title_divider);
        placeholder = findViewById(R.id.placeholder);
    }

    /**
     * Returns 0 when no context or resources are available. getDimension yields pixels, and the
     * cast truncates them.
     */
    private int getNormalMarginPx() {
        if (getContext() == null || getContext().getResources() == null) {
            return 0;
        }
        return (int) getContext().getResources().getDimension(R.dimen.normal_margin);
    }

    /**
     * Builds a fresh listener on each call. scrollToCrewType attaches only one through
     * scrollListenerAttached.
     */
    private RecyclerView.OnScrollListener getOnScrollListener() {
        return new RecyclerView.OnScrollListener() {
            private final Runnable resetScrollingRunnable = this::resetScrolling;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // isScrolling stays true for 300 ms after the
                // list settles, and while it is true, programmatic scrolls elsewhere in this class
                // are skipped so they do not fight the user's fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(resetScrollingRunnable, 300);
                } else {
                    // Cancelling the pending reset stops a reset left over from an earlier idle
                    // from clearing the flag in the middle of a new drag.
                    handler.removeCallbacks(resetScrollingRunnable);
                    isScrolling = true;
                }
            }

            private void resetScrolling() {
                isScrolling = false;
            }
        };
    }

    /**
     * debounce passes on only the last item after 1500 ms of quiet. For example, three emissions
     * 200 ms apart produce one call, 1500 ms after the third. The work runs on the io scheduler,
     * and results are observed on the main thread because they touch views.
     */
    private void subscribeToOrderInfo() {
        Disposable subscription = OrderFacade
            .getInstance()
            .getRoutesSubject()
            .debounce(1500L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                info -> onPreliminaryInfo((OrderPreliminaryInfo) info),
                error -> ErrorLogger.getInstance().log(error)
            );

        // Stored in disposables, so clearDisposables also ends this subscription.
        disposables.add(subscription);
    }

    /**
     * The payload is used only as a trigger. Both lists are rebuilt from the singletons, not from
     * its fields.
     */
    public final void onPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) {
        if (orderPreliminaryInfo == null) {
            return;
        }
        updateDraraRex();
        updateSuperGroupsList();
    }

    /**
     * Uses the same centering offset as scrollDraraRexToPosition, applied to scrollPosition in
     * the super group strip.
     */
    public final void scrollSuperGroupsToPosition() {
        if (superGroupsLayoutManager != null) {
            float selectedSuperGroupWith = ScreenUtils.dpToPx(122.5f);
            float offset = (ScreenUtils.getScreenWidth() / 2f) - selectedSuperGroupWith / 2f;
            superGroupsLayoutManager.scrollToPositionWithOffset(scrollPosition, (int) offset);
            superGroupsRecycler.requestLayout();
        }
    }

    /**
     * Reached from the 300 ms timer in setSelectedCrewType. Unlike most listener calls, it does
     * not check listener for null.
     */
    public final void showLoading() {
        listener.setLoadingVisible(true);
    }

    /**
     * Applies a new crew type to the shared order state. Requirements are moved from the old type
     * before DraraRexManager is updated, and the listener is told last, so it sees the finished
     * state. When there was no previous selection, nothing is transferred or recalculated, and
     * analytics gets false.
     */
    private void setSelectedCrewType(CrewType newCrewType) {
        // The previous selection is read from the adapter before any state changes. Everything
        // below compares against it.
        CrewType lastCrewType = draraRexAdapter.getSelectedCrewType();
        if (lastCrewType != null && newCrewType != null && !lastCrewType.equals(newCrewType)) {
            // The requirements cache is cleared before the move, and this only happens when both
            // types are present and differ by equals.
            RequirementsRepository.getInstance().clearRequirementsCache();
            RequirementsRepository.getInstance().moveRequirements(lastCrewType, newCrewType);
        }

        // The route is re-applied except when moving between two different non-empty super group
        // names. In both cases DraraRexManager receives the new type.
        if (lastCrewType != null && newCrewType != null) {
            if (newCrewType.isSuperGroup() && newCrewType.getSuperGroupName() != null && !newCrewType.getSuperGroupName().isEmpty() &&
                    lastCrewType.isSuperGroup() && lastCrewType.getSuperGroupName() != null &&
                    !lastCrewType.getSuperGroupName().isEmpty() && !newCrewType.getSuperGroupName().equals(lastCrewType.getSuperGroupName())) {

                DraraRexManager.getInstance().selectCrewType(newCrewType);
            } else {
                DraraRexManager.getInstance().selectCrewType(newCrewType);

                if (RoutesState.getInstance().isEnabled()) {
                    Route route = RoutesState
                        .getInstance()
                        .findRoute(newCrewType.getCrewTypeId());
                    RoutesState
                        .getInstance()
                        .setSelectedRoute(route);
                    RoutesState
                        .getInstance()
                        .clearStops();
                }
            }
        }

        // True only when both types exist and their ids differ. The value becomes the analytics
        // tracking flag.
        boolean isNeedResetAddresses = lastCrewType != null && newCrewType != null &&
            !lastCrewType.getCrewTypeId().equals(newCrewType.getCrewTypeId());

        AnalyticsManager
            .getInstance()
            .setTrackingEnabled(isNeedResetAddresses);

        // Set on every call, so a null new type leaves JaldaTo deselected.
        boolean isJaldaTo = newCrewType != null && newCrewType.isJaldaTo();
        JaldaToRepository
            .getInstance()
            .setJaldaToSelected(isJaldaTo);

        if (lastCrewType != null && newCrewType != null) {

            // Fires when exactly one of the two types is JaldaTo, meaning a switch in either
            // direction between JaldaTo and other types.
            if ((lastCrewType.isJaldaTo() && !newCrewType.isJaldaTo()) || (!lastCrewType.isJaldaTo() && newCrewType.isJaldaTo())) {
                OrderFacade
                    .getInstance()
                    .setNeedsRecalculation(true);

                // After the switch, the draft departure is set back to now and the price is marked
                // for recalculation.
                OrderFacade
                    .getInstance()
                    .getOrderDraft()
                    .setDepartureTimeNow(true);

                OrderFacade
                        .getInstance()
                        .getOrderDraft()
                        .setDepartureTime(new Date());

                // The destination reset is limited to switches between JaldaTo and no-destination
                // types.
                if ((lastCrewType.isJaldaTo() && newCrewType.isNoDestinationType()) ||
                        (lastCrewType.isNoDestinationType() && newCrewType.isJaldaTo())) {
                    OrderFacade.getInstance().setNeedToResetDestination(true);
                }

                // With a new or active order, the loading indicator is hidden at once and shown
                // again 300 ms later on the main thread through showLoading.
                boolean isLoadingEnabled = hasActiveOrder();
                if (isLoadingEnabled && (listener != null)) {
                    listener.setLoadingVisible(false);

                    disposables.add(Completable
                        .timer(300, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showLoading, ErrorLogger.getInstance()::log));
                }
            } else if ((lastCrewType.isNormalOrBusType() && !newCrewType.isNormalOrBusType()) ||
                !lastCrewType.isNormalOrBusType() && newCrewType.isNormalOrBusType()) {
                OrderFacade
                    .getInstance()
                    .setNeedsRecalculation(true);
            }
        }

        // Delivery mode is written on every call, and becomes false when the new type is null.
        boolean isDelivery = newCrewType != null && newCrewType.isDeliveryType();
        OrderFacade
            .getInstance()
            .setDeliveryMode(isDelivery);

        // Delivery and partner types clear destinations in both the facade and the order draft.
        boolean resetAddresses = isDelivery || (newCrewType != null && newCrewType.isPartnerType());
        if (resetAddresses) {
            OrderFacade
                .getInstance()
                .resetDestinations();

            OrderFacade
                .getInstance()
                .getOrderDraft()
                .removeAllDestinationAddress();
        }

        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }

    public final void disposeSubscription() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * The adapter reports a repeated tap through this callback, and it is forwarded as a double
     * click only in fully selectable mode with buses not filtered.
     */
    @Override
    public void onCrewTypeChanged(CrewType crewType) {
        if (selectable) {
            if (listener != null && !partialSelectable && !needToFilterBuses) {
                listener.onCrewTypeDoubleClick(crewType);
                logCrewGroupDoubleClick();
            }
        }
    }

    /**
     * Delivery types mark the crew type as switched in MainActivity even when this view is not
     * selectable. That is why this step runs before the selectable check.
     */
    @Override
    public void onCrewTypeUpdated(CrewType crewType) {
        if (crewType != null && crewType.isDeliveryType()) {
            Context context = getContext();
            if (context instanceof MainActivity) {
                ((MainActivity) context).setCrewTypeSwitched(true);
            }
        }

        if (!selectable || crewType == null) {
            return;
        }

        // In partial mode, JaldaTo, partner and delivery types outside a super group are dropped
        // here, before any state is touched.
        if (partialSelectable && (
            !crewType.isInSuperGroup() &&
                (crewType.isJaldaTo() || crewType.isPartnerType() || crewType.isDeliveryType()))) {
            return;
        }

        // Forces the updateDraraRexList call inside selectCrewType to rebuild, even if the list
        // content is unchanged.
        needToUpdateTypes = true;
        if (listener != null) {
            listener.onSelectionChanged(true);
        }
        selectCrewType(crewType);

        // Vibration and scrolling need a window, so a detached view only records the selection.
        if (isAttachedToWindow()) {
            vibrate();
            scrollDraraRexToSelected();
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // A 15 ms pulse, given only when the device reports a vibrator.
            vibrator.vibrate(15);
        }
    }

    /** Back leaves an opened super group first. */
    public boolean handleBackPressed() {
        if (selectedSuperGroup == null) {
            return false;
        }
        resetSuperGroup();
        return true;
    }

    /**
     * Empties and hides the strip. The top margin is 0 in route mode and the normal margin
     * otherwise.
     */
    public final void resetSuperGroup() {
        this.selectedSuperGroup = null;
        if (superGroupsAdapter != null) {
            superGroupsAdapter.setDraraRex(new ArrayList<>());
            superGroupsAdapter.setSelectedCrewType(null);
            superGroupsAdapter.notifyDataSetChanged();
        }
        if (superGroupsRecycler != null) {
            superGroupsRecycler.setVisibility(GONE);
        }

        if (isRouteActive()) {
            setTopMarginForRecyclerView(0);
        } else {
            setTopMarginForRecyclerView(getNormalMarginPx());
        }
    }

    /**
     * Acts only when a group is already selected and the new name differs. With no current group,
     * or the same name, nothing changes.
     */
    public final void setSelectedSuperGroup(CrewType superGroup) {
        if (superGroup == null) {
            return;
        }

        if (selectedSuperGroup != null && selectedSuperGroup.getName() != null &&
                !selectedSuperGroup.getName().equals(superGroup.getName())) {
            selectedSuperGroup = superGroup;
            superGroupsAdapter.setSelectedCrewType(superGroup);

            notifySuperGroupChanged();
            // getDraraRexWorkingList is now filtered by the new group, so the first type of that
            // group is selected.
            selectFirstCrewType();

            showAlert();
        }
    }

    /**
     * Follows the crew type held by DraraRexManager. A type with no super group name clears
     * selectedSuperGroup. When no available group matches the name, the current group is kept.
     */
    public final void updateSelectedSuperGroup() {
        List<CrewType> superGroups = filterAvailableSuperGroups(getSuperTypesWorkingList());
        if (ArrayUtils.isNullOrEmpty(superGroups)) {
            return;
        }

        CrewType lastSelectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        if (lastSelectedCrewType != null) {
            // A type outside any super group with no group name clears the selection. A type
            // outside a group that does carry a name falls through to the name search.
            if (!lastSelectedCrewType.isInSuperGroup()) {

                if (lastSelectedCrewType.getSuperGroupName() == null ||
                        lastSelectedCrewType.getSuperGroupName().isEmpty()) {
                    selectedSuperGroup = null;
                    return;
                }
            }

            // The first group whose name equals the type's super group name wins. With no match,
            // selectedSuperGroup keeps its previous value.
            for (CrewType superGroup : superGroups) {
                if (superGroup != null && superGroup.getName() != null) {
                    if (superGroup.getName().equals(lastSelectedCrewType.getSuperGroupName())) {
                        selectedSuperGroup = superGroup;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs only when buses are filtered. A group survives if at least one of its types is not bus,
     * delivery or partner. For example, a group holding only bus types is removed. Null entries
     * are skipped, and each group is added at most once because of the break.
     */
    public final List<CrewType> filterAvailableSuperGroups(List<CrewType> superGroups) {
        if (!needToFilterBuses) {
            return superGroups;
        }

        if (ArrayUtils.isNullOrEmpty(superGroups)) {
            return superGroups;
        }

        List<CrewType> filtered = new ArrayList<>();
        String defaultSuperGroupName =
            getContext().getString(R.string.usual_super_groups_default);

        DraraRexManager draraRexManager = DraraRexManager.getInstance();
        for (CrewType superGroup : superGroups) {
            if (superGroup == null) {
                continue;
            }

            List<CrewType> groupDraraRex;
            // The default group is checked against types without a super group, or against all
            // JaldaTo types in JaldaTo mode.
            if (superGroup.getName().equals(defaultSuperGroupName)) {
                if (JaldaToRepository.getInstance().isJaldaToMode()) {
                    groupDraraRex = draraRexManager.getJaldaToDraraRex(null);
                } else {
                    groupDraraRex = draraRexManager.getDraraRexWithoutSuperGroup();
                }

                if (!ArrayUtils.isNullOrEmpty(groupDraraRex)) {
                    for (CrewType crewType : groupDraraRex) {
                        if ((crewType != null) && !crewType.isBusType() && !crewType.isDeliveryType() && !crewType.isPartnerType()) {
                            filtered.add(superGroup);
                            break;
                        }
                    }
                }
            } else {
                // Named groups are looked up as JaldaTo groups or as regular groups, depending on
                // the group's own flag.
                if (superGroup.isJaldaTo()) {
                    groupDraraRex = draraRexManager.getJaldaToDraraRex(superGroup);
                } else {
                    groupDraraRex = draraRexManager.getDraraRexForGroup(superGroup);
                }

                if (!ArrayUtils.isNullOrEmpty(groupDraraRex)) {
                    for (CrewType crewType : groupDraraRex) {
                        if ((crewType != null) && !crewType.isBusType() && !crewType.isDeliveryType() && !crewType.isPartnerType()) {
                            filtered.add(superGroup);
                            break;
                        }
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Always returns a new list, empty for null input, with null and hidden types removed.
     */
    public final List<CrewType> filterVisible(List<CrewType> draraRex) {
        List<CrewType> filtered = new ArrayList<>();
        if (!ArrayUtils.isNullOrEmpty(draraRex)) {
            for (CrewType crewType : draraRex) {
                if (crewType != null && !crewType.isHidden()) {
                    filtered.add(crewType);
                }
            }
        }
        return filtered;
    }

    /**
     * Chooses one of three sources. With both JaldaTo flags set, it takes every JaldaTo type from
     * the full sorted list and ignores the argument. With only crew availability, it takes the
     * single JaldaTo type for the client, or an empty list when the client cannot use it.
     * Otherwise it takes the argument minus its JaldaTo types.
     */
    public final List<CrewType> filterJaldaTo(List<CrewType> draraRex) {
        List<CrewType> filtered = new ArrayList<>();

        boolean canUseJaldaTo = JaldaToRepository
            .getInstance()
            .isAvailableForCrew();
        boolean canUseJaldaToDraraRex = JaldaToRepository
            .getInstance()
            .isJaldaToAvailable();

        if (canUseJaldaTo && canUseJaldaToDraraRex) {
            List<CrewType> allDraraRex = DraraRexManager.getInstance().getSortedAllDraraRex();
            if (!ArrayUtils.isNullOrEmpty(allDraraRex)) {
                for (CrewType crewType : allDraraRex) {
                    if (crewType != null && crewType.isJaldaTo()) {
                        filtered.add(crewType);
                    }
                }
            }
        } else if (canUseJaldaTo) {
            ClientInfo clientInfo = ClientInfoManager
                .getInstance()
                .getClientInfo();

            if (clientInfo == null || !clientInfo.canUseJaldaTo()) {
                return new ArrayList<>();
            }

            CrewType jaldaToCrewType =
                DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
            // The result may be null. getDraraRexWorkingList passes it through filterVisible,
            // which drops null entries.
            filtered.add(jaldaToCrewType);
        } else {
            if (!ArrayUtils.isNullOrEmpty(draraRex)) {
                for (CrewType crewType : draraRex) {
                    if (crewType != null && !crewType.isJaldaTo()) {
                        filtered.add(crewType);
                    }
                }
            }
        }
        return filtered;
    }

    public final void initDraraRexAdapter() {
        draraRexAdapter = new CrewTypeAdapter();
        draraRexAdapter.setContext(getContext());
        draraRexLayoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        draraRexRecycler.setLayoutManager(draraRexLayoutManager);
        draraRexRecycler.setAdapter(draraRexAdapter);

        // The view registers as the adapter's listener, so taps flow back into onCrewTypeUpdated
        // and onCrewTypeChanged.
        draraRexAdapter.setListener(this);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (listener != null) {
            listener.onLoadingChanged(loading);
        }
    }

    @Override
    public void onSelectionCleared() {
        this.disposeSubscription();
    }

    /**
     * When skipped, superGroupsAdapter stays null. setCrewTypeClickListener and resetSuperGroup
     * check for that case.
     */
    public final void setupRecyclers() {
        if (superGroupsRecycler == null || getContext() == null) {
            return;
        }

        initSuperGroupsRecycler();
        setCrewTypeClickListener();
        // Delayed by 300 ms so the strip has been laid out before it scrolls.
        scheduleScrollToSelected();
    }

    public final boolean isRouteActive() {
        RoutesState routesState = RoutesState.getInstance();
        return routesState != null && routesState.isEnabled();
    }

    /**
     * The super group is resolved first, so that updateDraraRex filters by it. Only then are the
     * lists rebuilt and scrolled. pendingUpdate is restored 300 ms later.
     */
    @Override
    public void showAlert() {
        if (pendingUpdate) {
            pendingUpdate = false;
            updateSelectedSuperGroup();
            updateSuperGroupsList();
            updateDraraRex();
            scrollToSelectedCrewType();
            handler.postDelayed(enableUpdatesRunnable, 300);
            invalidateSuperGroupsView();
        }
    }

    /**
     * Besides the null and empty checks, this is false when the whole list fits on screen and
     * cannot scroll either way.
     */
    public final boolean canScrollToSelected(List<CrewType> draraRex, CrewType selectedType) {
        if (draraRex == null || draraRex.isEmpty() || selectedType == null) {
            return false;
        }
        if (draraRexLayoutManager == null) {
            return false;
        }

        return canScrollDraraRex();
    }

    public final boolean isValidIndex(List<?> list, int index) {
        return list != null && !list.isEmpty() && index >= 0 && index < list.size();
    }

    public final void enableUpdates() {
        pendingUpdate = true;
    }

    /**
     * Loading is reported before the group changes. When setSelectedSuperGroup has already run
     * showAlert, this second call finds pendingUpdate false and does nothing. It does the refresh
     * only when the group was left unchanged.
     */
    public final void onCrewTypeClicked(int position) {
        if (listener != null) {
            listener.onLoadingChanged(true);
        }

        List<CrewType> superGroups = superGroupsAdapter.getCrewTypeList();
        if (isValidIndex(superGroups, position)) {
            setSelectedSuperGroup(superGroups.get(position));
            showAlert();
        }
    }

    /**
     * Reports a selection before the super group change, so the listener sees both events in that
     * order.
     */
    public final void notifySuperGroupChanged() {
        if (listener != null) {
            listener.onSelectionChanged(true);
            listener.onSuperGroupChanged();
        }
    }

    public void invalidateDraraRexView() {
        if (draraRexRecycler != null) {
            draraRexRecycler.invalidate();
            draraRexRecycler.requestLayout();
        }
    }

    public final void invalidateSuperGroupsView() {
        if (superGroupsRecycler != null) {
            superGroupsRecycler.invalidate();
            superGroupsRecycler.requestLayout();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
        requestLayout();
        // Scrolling needs the attachment, so it can only succeed from here onward.
        scrollToSelectedCrewType();
        invalidateSuperGroupsView();
    }

    @Override
    public void onDetachedFromWindow() {
        // Force the list to be rebuilt when the view is shown again
        needToUpdateTypes = true;
        // Re-sets the adapter's own list and refreshes the cost and discount snapshot. This clears
        // needToUpdateTypes, which is why the flag is set again on the next line.
        updateDraraRexList(draraRexAdapter.getDraraRex());
        needToUpdateTypes = true;
        hidePlaceholder();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Records getHeight once. If the height is still 0, the next size change tries again.
        if (viewOriginalHeight == 0) {
            viewOriginalHeight = getHeight();
        }
    }

    /**
     * The selection comes from the adapter, and its position is matched by name and id in the
     * current working list.
     */
    public final void scrollToSelectedCrewType() {
        if (!isAttachedToWindow()) {
            return;
        }

        final List<CrewType> draraRex = getDraraRexWorkingList();
        CrewType selectedCrewType = draraRexAdapter.getSelectedCrewType();
        if (!canScrollToSelected(draraRex, selectedCrewType)) {
            return;
        }

        if (selectedCrewType == null) {
            return;
        }
        int position = indexOfCrewType(draraRex, selectedCrewType);
        if (position == -1) {
            return;
        }

        scrollDraraRexToPosition(position);
    }

    public final void scrollDraraRexToPosition(int position) {
        // Centres an item about 122.5 dp wide. For example, on a 1080 px screen at density 3, the
        // item is 367.5 px and the offset is 540 - 183.75 = 356.25, cast to 356.
        float offset = ScreenUtils.getScreenWidth() / 2f - ScreenUtils.dpToPx(122.5f) / 2f;
        draraRexLayoutManager.scrollToPositionWithOffset(position, (int) offset);
        draraRexRecycler.requestLayout();
    }

    /**
     * State is applied first, then the list rebuilds and scrolls, and analytics logs last.
     * crewType must be non-null, because logCrewGroupClick trims its name.
     */
    public final void selectCrewType(CrewType crewType) {
        setSelectedCrewType(crewType);
        updateDraraRexList(draraRexAdapter.getDraraRex());
        scrollToCrewType(crewType);
        logCrewGroupClick(crewType);
    }

    /**
     * Rebuilds only when forced or when isDataChanged reports a difference. A relayout is posted
     * 100 ms later on every call, even when nothing was rebuilt.
     */
    public final void updateDraraRexList(List<CrewType> draraRex) {
        if (needToUpdateTypes || isDataChanged(draraRex)) {
            try {
                // Cleared before the work, so an exception that is caught below still leaves the
                // flag false.
                needToUpdateTypes = false;
                draraRexAdapter.setDraraRex(draraRex);
                OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade
                    .getInstance()
                    .getPreliminaryInfo();
                List<OrderPreliminaryInfo.Cost> newCosts;

                if (orderPreliminaryInfo != null) {
                    newCosts = orderPreliminaryInfo.getCostItem();
                } else {
                    newCosts = new ArrayList<>();
                }

                // The snapshot compared by isDataChanged is refreshed here. prize is not updated
                // here.
                costItems.clear();
                if (newCosts != null) {
                    costItems.addAll(newCosts);
                }
                discount = PaymentManager.getInstance().getPaymentOptions().getDiscount();

                // RecyclerView throws if notified during a layout pass, so in that case the data
                // is stored but not announced.
                if (!draraRexRecycler.isComputingLayout()) {
                    draraRexAdapter.notifyDataSetChanged();
                }

            } catch (Exception ex) {
                ErrorLogger
                    .getInstance()
                    .log(ex);
            }
        }

        postDelayed(this::requestLayout, 100);
    }

    /**
     * Checks run cheapest first: an empty or loading adapter, then size, then the case-insensitive
     * toString of both lists, then the discount, then prize, then costs. The prize check is
     * skipped while routes are active, and it updates prize when it fires.
     */
    public final boolean isDataChanged(List<CrewType> draraRex) {
        if (draraRexAdapter.getItemCount() == 0 || draraRexAdapter.isLoading()) {
            return true;
        }

        if (draraRex == null) {
            draraRex = new ArrayList<>();
        }

        List<CrewType> oldDraraRex = draraRexAdapter.getDraraRex();
        if (oldDraraRex == null) {
            oldDraraRex = new ArrayList<>();
        }

        if (oldDraraRex.size() != draraRex.size()) {
            return true;
        }

        if (!oldDraraRex
            .toString()
            .equalsIgnoreCase(draraRex.toString())) {
            return true;
        }

        double discount = PaymentManager
            .getInstance()
            .getPaymentOptions()
            .getDiscount();
        if (this.discount != discount) {
            return true;
        }

        OrderPreliminaryInfo order = OrderFacade
            .getInstance()
            .getPreliminaryInfo();

        boolean isPrize = (order != null) && order.isPrize();
        boolean wasPrize = prize;
        boolean hasActiveRoutes = RoutesState
            .getInstance()
            .isEnabled();

        if (isPrize != wasPrize && !hasActiveRoutes) {
            prize = isPrize;
            return true;
        }

        List<OrderPreliminaryInfo.Cost> newCosts;
        if (order != null) {
            newCosts = order.getCostItem();
        } else {
            newCosts = new ArrayList<>();
        }

        List<OrderPreliminaryInfo.Cost> oldCosts = costItems;
        if (oldCosts == null) {
            oldCosts = new ArrayList<>();
        }

        // A different number of cost items counts as a change. After this, both lists have the
        // same size, so the index loop below stays in range.
        if (newCosts != null && oldCosts != null && newCosts.size() != oldCosts.size()) {
            return true;
        }

        int length = newCosts != null ? newCosts.size() : 0;
        for (int i = 0; i < length; i++) {
            OrderPreliminaryInfo.Cost newCost = newCosts.get(i);
            OrderPreliminaryInfo.Cost oldCost = oldCosts.get(i);
            if (newCost != null && oldCost != null) {
                // Items at the same index are compared only when their group ids match. Two
                // different ids at one index are not counted as a change.
                if (newCost.getCrewGroupId() == oldCost.getCrewGroupId()) {
                    if (newCost.getCost() != oldCost.getCost()
                        || newCost.getTariffKind() != oldCost.getTariffKind()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A match needs an equal name and id. The result is -1 when nothing matches. crewType's name
     * must be non-null.
     */
    public final int indexOfCrewType(List<CrewType> draraRex, CrewType crewType) {
        String crewTypeName = crewType.getName();
        int crewTypeId = crewType.getCrewTypeId();

        CrewType crewTypeListItem;
        for (int i = 0; i < draraRex.size(); i++) {
            crewTypeListItem = draraRex.get(i);
            if (crewTypeListItem != null) {
                if (crewTypeName.equals(crewTypeListItem.getName()) && (crewTypeId
                    == crewTypeListItem.getCrewTypeId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final boolean hasActiveOrder() {
        boolean hasNewOrder = OrderFacade
            .getInstance()
            .hasNewOrder();
        boolean hasActiveOrder = OrderFacade
            .getInstance()
            .hasActiveOrder();
        return hasNewOrder || hasActiveOrder;
    }

    /**
     * Only margin layout params are changed. Any other params type is left alone.
     */
    private void setTopMarginForRecyclerView(int marginPixels) {
        if (draraRexRecycler == null) {
            return;
        }
        ViewGroup.LayoutParams params = draraRexRecycler.getLayoutParams();

        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) params;
            marginLayoutParams.topMargin = marginPixels;
            draraRexRecycler.setLayoutParams(marginLayoutParams);
        }
    }

    public void setNeedToFilterBuses(boolean needToFilterBuses) {
        this.needToFilterBuses = needToFilterBuses;
    }

    public void setPartialSelectable(boolean isPartialSelectable) {
        this.partialSelectable = isPartialSelectable;
    }

    /**
     * DraraRexManager is set first, then onCrewTypeUpdated runs while the adapter still holds the
     * previous type, and the adapter selection is cleared last. If onCrewTypeUpdated returns
     * early, for example because the view is not selectable, only the manager keeps the new type.
     */
    public final void selectFirstCrewType() {
        List<CrewType> crewTypeListForSelectedGroup = getDraraRexWorkingList();

        if (crewTypeListForSelectedGroup == null || crewTypeListForSelectedGroup.isEmpty() || crewTypeListForSelectedGroup.get(0) == null) {
            return;
        }
        CrewType crewType = crewTypeListForSelectedGroup.get(0);
        DraraRexManager.getInstance().setSelectedCrewType(crewType);
        onCrewTypeUpdated(crewType);
        this.clearCrewTypeSelection();
    }

    /**
     * Direction 1 checks scrolling toward the end, and -1 toward the start. The list is scrollable
     * if either is possible.
     */
    public final boolean canScrollDraraRex() {
        boolean canRight = draraRexRecycler.canScrollHorizontally(1);
        boolean canLeft = draraRexRecycler.canScrollHorizontally(-1);
        return canRight || canLeft;
    }

    /**
     * A non-JaldaTo selection that is a super group or belongs to one is replaced by
     * DraraRexManager's matching type before scrolling.
     */
    public final void updateSuperGroupSelectionFromCrewType() {
        CrewType crewTypeToSelect = draraRexAdapter.getSelectedCrewType();
        if (crewTypeToSelect != null) {
            if (!crewTypeToSelect.isJaldaTo()) {
                if (crewTypeToSelect.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP ||
                    crewTypeToSelect.isInSuperGroup()) {

                    crewTypeToSelect = DraraRexManager.getInstance().getMatchingCrewType(crewTypeToSelect);
                }
            }
        }

        if (crewTypeToSelect != null) {
            scrollToCrewType(crewTypeToSelect);
        }
    }

    /**
     * Runs only for clients allowed to use JaldaTo. It preselects the first JaldaTo type when
     * JaldaTo is available, otherwise the client's own JaldaTo type, and then rebuilds both lists.
     */
    public void onClientInfoChanged() {
        ClientInfo clientInfo = ClientInfoManager
            .getInstance()
            .getClientInfo();
        if (clientInfo == null || !clientInfo.canUseJaldaTo()) {
            return;
        }

        CrewType crewType = null;
        if (JaldaToRepository.getInstance().isJaldaToAvailable()) {
            List<CrewType> draraRex = DraraRexManager.getInstance().getJaldaToTypes(true);
            if (!ArrayUtils.isNullOrEmpty(draraRex)) {
                crewType = draraRex.get(0);
            }
        } else {
            crewType = DraraRexManager.getInstance().getJaldaToCrewType(clientInfo);
        }

        draraRexAdapter.clearSelection();
        draraRexAdapter.setSelected(crewType, false);

        updateDraraRex();
        updateSuperGroupsList();
    }

    public final void scheduleScrollToSelected() {
        new Handler().postDelayed(this::scrollSuperGroupsToPosition, 300);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public final void updateDraraRex() {
        List<CrewType> draraRexToSet = getDraraRexWorkingList();

        if (draraRexToSet != null) {
            updateDraraRexList(draraRexToSet);
        } else {
            draraRexAdapter.setDraraRex(new ArrayList<>());
            draraRexAdapter.notifyDataSetChanged();
        }

        // Runs after the rebuild, so the scroll uses the new list.
        updateSuperGroupSelectionFromCrewType();
        draraRexRecycler.requestLayout();
    }

    /**
     * In route mode, getSuperTypesWorkingList returns null, so this path always hides the strip.
     */
    public final void updateSuperGroupsList() {
        List<CrewType> superGroups = filterAvailableSuperGroups(getSuperTypesWorkingList());
        if (!ArrayUtils.isNullOrEmpty(superGroups)) {
            setSuperGroups(superGroups);
        } else {
            resetSuperGroup();
        }
        if (superGroupsRecycler != null) {
            superGroupsRecycler.requestLayout();
        }
    }

    public final void updateSuperGroups(List<CrewType> superGroups) {
        try {
            // The selected group is set before the data, so the notify below draws with the
            // selection already in place.
            superGroupsAdapter.setSelectedCrewType(selectedSuperGroup);
            superGroupsAdapter.setDraraRex(superGroups);

            if (!superGroupsRecycler.isComputingLayout()) {
                superGroupsAdapter.notifyDataSetChanged();
            }

            superGroupsRecycler.setVisibility(VISIBLE);
        } catch (Exception ex) {
            ErrorLogger
                .getInstance()
                .log(ex);
        }

        postDelayed(this::requestLayout, 100);
    }

    public final void setSuperGroups(List<CrewType> superGroups) {
        // When nothing is selected, the first available group becomes the selected one.
        if (selectedSuperGroup == null && !superGroups.isEmpty()) {
            selectedSuperGroup = superGroups.get(0);
        }

        updateSuperGroups(superGroups);

        int marginPx = getNormalMarginPx();
        setTopMarginForRecyclerView(marginPx);
    }

    public final void setCrewTypeClickListener() {
        if (superGroupsAdapter == null) {
            return;
        }
        superGroupsAdapter.setOnItemClickListener(this::onCrewTypeClicked);
    }

    public void showPlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(VISIBLE);
            placeholder.startPlaceholders();
        }
    }

    public void hidePlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(GONE);
            placeholder.stopPlaceholders();
        }
    }

    public void setIndeterminateCostState(boolean enabled) {
        draraRexAdapter.setDestinationHidden(enabled);
        // The prices are drawn again: placeholders while the cost is asked for, the costs once they came.
        if (!draraRexRecycler.isComputingLayout()) {
            draraRexAdapter.notifyDataSetChanged();
        }
    }

    public void refreshDraraRex() {
        List<CrewType> draraRexToSet = getDraraRexWorkingList();
        CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        // A type inside a super group is exchanged for DraraRexManager's matching type before the
        // checks below.
        if (selectedCrewType != null && selectedCrewType.isInSuperGroup()) {
            selectedCrewType = DraraRexManager
                .getInstance()
                .getMatchingCrewType(selectedCrewType);
        }

        if (draraRexToSet == null || draraRexToSet.isEmpty() || selectedCrewType == null) {
            return;
        }

        CrewType crewType2;
        final int count = draraRexToSet.size();
        for (int i = 0; i < count; i++) {
            crewType2 = draraRexToSet.get(i);
            if (crewType2 != null && crewType2.getName().equals(selectedCrewType.getName())) {
                break;
            }
        }

        // Scrolls only when the user is not scrolling and the view is visible on screen.
        if (!isScrolling && isShown()) {
            draraRexRecycler.requestLayout();
            scrollToSelectedCrewType();
        }
    }

    /**
     * The route's name is matched against the route-derived list. A smooth scroll happens only
     * when a match is found and the user is not scrolling.
     */
    public void refreshRouteDraraRex() {
        List<CrewType> crewTypeList = getDraraRexWorkingList();
        Route selectedRoute = RoutesState
            .getInstance()
            .getSelectedRoute();

        if (selectedRoute == null || !RoutesState
            .getInstance()
            .isEnabled() || crewTypeList == null || crewTypeList.isEmpty()) {
            return;
        }

        int i = 0;

        for (i = 0; i < crewTypeList.size(); i++) {
            CrewType crewType = crewTypeList.get(i);
            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(selectedRoute.getName())) {
                break;
            }
        }
        if (!isScrolling && i < crewTypeList.size()) {
            draraRexRecycler.smoothScrollToPosition(i);
        }
    }

    public void scrollDraraRexToSelected() {
        List<CrewType> crewTypeList = getDraraRexWorkingList();
        CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();

        if (crewTypeList == null || crewTypeList.isEmpty() || selectedCrewType == null) {
            return;
        }

        int i = 0;

        for (i = 0; i < crewTypeList.size(); i++) {
            CrewType crewType = crewTypeList.get(i);
            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(selectedCrewType.getName())) {
                break;
            }
        }

        // Besides the user-scroll guard, this also requires content that can actually scroll.
        if (!isScrolling && canScrollDraraRex()) {
            draraRexRecycler.smoothScrollToPosition(i);
        }
    }

    public void setNeedToUpdateTypes(boolean needToUpdateTypes) {
        this.needToUpdateTypes = needToUpdateTypes;
    }

    /**
     * Never smaller than the approximate container height. For example, when no height was
     * measured (0), the dimension value is returned.
     */
    public int getViewOriginalHeight() {
        int paddedHeight = (int) getContext()
            .getResources()
            .getDimension(R.dimen.crew_types_container_approximate_height);

        return Math.max(viewOriginalHeight, paddedHeight);
    }

    public View getTopDivider() {
        return topDivider;
    }

    public View getSuperHolderView() {
        return superGroupsRecycler;
    }

    public final void scrollToCrewType(CrewType crewType) {
        List<CrewType> crewTypeList = getDraraRexWorkingList();

        if (crewTypeList == null || crewTypeList.isEmpty()) {
            return;
        }

        CrewType crewType2;
        final int count = crewTypeList.size();
        for (int i = 0; i < count; i++) {
            crewType2 = crewTypeList.get(i);
            if (crewType2 != null && crewType2.getName().equals(crewType.getName()) && crewType2.getCrewTypeId()
                .equals(crewType.getCrewTypeId())) {
                break;
            }
        }

        // The scroll listener is attached here on first use, so isScrolling stays false until this
        // method has run once.
        if (!scrollListenerAttached) {
            scrollListenerAttached = true;
            draraRexRecycler.addOnScrollListener(getOnScrollListener());
        }

        // Scrolls only when no user scroll is active and a rebuild is pending or the data differs
        // from the snapshot.
        if (!isScrolling && (needToUpdateTypes || isDataChanged(crewTypeList))) {
            draraRexRecycler.requestLayout();
            scrollToSelectedCrewType();
        }
    }

    /**
     * Route mode shows one entry per trip. Otherwise the sorted types pass through filterJaldaTo
     * and filterVisible, then, when buses are filtered, lose bus and delivery types, and finally
     * are narrowed to the selected super group.
     */
    public List<CrewType> getDraraRexWorkingList() {
        if (RoutesState
            .getInstance()
            .isEnabled()) {
            return mapRoutesToDraraRex(RoutesState
                .getInstance()
                .getTrips());
        }

        List<CrewType> draraRex = filterVisible(filterJaldaTo(DraraRexManager
            .getInstance()
            .getSortedAllDraraRex()));

        if (!ArrayUtils.isNullOrEmpty(draraRex) && needToFilterBuses) {
            List<CrewType> filtered = new ArrayList<>();
            for (CrewType crewType : draraRex) {
                if (crewType == null) {
                    continue;
                }

                if (!crewType.isBusType() && !crewType.isDeliveryType()) {
                    filtered.add(crewType);
                }
            }
            return filterBySuperGroup(filtered);
        }

        return filterBySuperGroup(draraRex);
    }

    /**
     * Returns null in route mode, in JaldaTo mode without JaldaTo availability, and when JaldaTo
     * is available for the crew outside JaldaTo mode. Otherwise it returns visible special types
     * after JaldaTo filtering.
     */
    public List<CrewType> getSuperTypesWorkingList() {
        if (RoutesState
            .getInstance()
            .isEnabled()) {
            return null;
        }

        if (JaldaToRepository
            .getInstance()
            .isJaldaToMode()) {
            boolean canUseDraraRex = JaldaToRepository
                .getInstance()
                .isJaldaToAvailable();
            return canUseDraraRex
                ? filterVisible(DraraRexManager
                .getInstance()
                .getSortedActiveDraraRex())
                : null;
        }
        if (JaldaToRepository
            .getInstance()
            .isAvailableForCrew()) {
            return null;
        }

        return filterVisible(filterJaldaTo(DraraRexManager
            .getInstance()
            .getSortedSpecialDraraRex()));
    }

    /**
     * Each non-null route becomes one entry built by the adapter. Null or empty input gives an
     * empty list.
     */
    public final List<CrewType> mapRoutesToDraraRex(List<Route> routes) {
        List<CrewType> draraRex = new ArrayList<>();
        if (routes != null && !routes.isEmpty()) {
            for (Route route : routes) {
                if (route != null) {
                    draraRex.add(draraRexAdapter.createFakeCrewType(route));
                }
            }
        }
        return draraRex;
    }

    public void refreshLists() {
        updateDraraRex();
        updateSuperGroupsList();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearCrewTypeSelection() {
        draraRexAdapter.clearSelection();
    }

    /**
     * Clears only the super group selection. clearCrewTypeSelection clears the crew-type adapter's
     * selection instead.
     */
    public void clearSelection() {
        selectedSuperGroup = null;
        superGroupsAdapter.setSelectedCrewType(null);
    }

    /**
     * CompositeDisposable.clear disposes every held subscription, including the routes one, which
     * this class does not start again.
     */
    public void clearDisposables() {
        disposables.clear();
    }

    public void clearCache() {
        draraRexAdapter.clearIcons();
    }

    public void resetSelectedSuperGroup() {
        selectedSuperGroup = null;
    }

    /**
     * Lists are rebuilt before selecting, so the selection and scroll work on fresh data.
     */
    public void updateCrewType(CrewType crewType) {
        updateDraraRex();
        updateSuperGroupsList();
        selectCrewType(crewType);
    }

    public final void logCrewGroupClick(CrewType crewType) {
        Bundle params = new Bundle();
        // The trimmed crew type name is sent as the crew_group parameter.
        params.putString("crew_group", crewType
            .getName()
            .trim());

        AnalyticsManager
            .getInstance()
            .logEvent("on_crew_group_click", params);
    }

    public void logCrewGroupDoubleClick() {
        AnalyticsManager
            .getInstance()
            .logEvent("on_crew_group_double_click", new Bundle());
    }
}
