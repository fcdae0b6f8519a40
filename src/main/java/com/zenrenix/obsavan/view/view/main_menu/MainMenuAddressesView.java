/*
 * Shows a departure address row above a set of arrival address rows and switches the block between
 * a one-row height of 60dp and a two-row height of 120dp, depending on whether OrderFacade reports
 * that an order can be created now. The constructor inflates the layout into this view, finds the
 * rows, selects the departure row, binds its clicks and applies the starting height. Height
 * changes reach the addresses container, this view and its parent, either at once or by asking the
 * host's AddressMenuListener to animate them. This view is registered as the arrival rows'
 * listener only while expanded, and it passes their events, and departure clicks, on to the host
 * listener whenever one is set.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.map.descriptor.AddressSelectionType;
import app.map.descriptor.PointFocus;
import app.map.descriptor.PointType;
import app.order.OrderFacade;
import app.ui.base.BaseCustomView;
import jaldato.JaldaToRepository;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.ScreenUtils;

public class MainMenuAddressesView extends BaseCustomView implements ArrivalAddressViews.ArrivalListener {

    public AddressView departureView;
    public ArrivalAddressViews arrivalViews;
    public LinearLayout addressesContainer;

    public AddressMenuListener listener;
    /**
     * When true, showAlert keeps the current height instead of snapping it, so a resize run by the
     * listener's animation is not overwritten mid-way.
     */
    public boolean needAnimation = false;
    /**
     * Holds the last non-null type given to setDisplayingType and stays null until then; while it
     * is null, setLoadingIndicator2 does nothing.
     */
    public AddressSelectionType displayingType;

    public MainMenuAddressesView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Because attachToRoot is true, the returned root is this view itself, so the lookups
        // below search its newly inflated children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);
        addressesContainer = root.findViewById(R.id.addresses);
        departureView = root.findViewById(R.id.departure_address_view);
        departureView.setDisplayingType(PointType.DEPARTURE);
        arrivalViews = root.findViewById(R.id.arrival_address_views);
        // This runs after the lookups because setDepartureSelecting and applyLayoutMode null-check
        // the rows and would do nothing before them; the block starts with the departure row
        // selected.
        setDepartureSelecting(true);
        bindClickListeners();
        applyLayoutMode();
    }

    public final void detachArrivalListener() {
        arrivalViews.setListener(null);
    }

    /**
     * True only when recommended crew is enabled and one more condition holds: the crew type is
     * delivery, or it is partner with the pre-order template on, or multi-stop is both enabled and
     * available for the crew. A null crew type fails the first two, so only the multi-stop path is
     * left.
     */
    public final boolean isArrivalSelectionAllowed() {
        JaldaToRepository repository = JaldaToRepository.getInstance();
        final CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        final boolean isDeliveryType = crewType != null && crewType.isDeliveryType();
        final boolean isPartnerWithTemplate = crewType != null && crewType.isPartnerType() && OrderFacade.getInstance().isPreOrderTemplateOn();

        return OrderFacade.getInstance().isRecommendedCrewEnabled() && (isDeliveryType || isPartnerWithTemplate ||
                (repository.isMultiStopEnabled() && repository.isAvailableForCrew()));
    }

    public void refreshDeparture() {
        if (departureView != null) {
            departureView.showAlert();
        }
    }

    /**
     * Applies the two-row layout at once: it shows the arrival rows, registers this view as their
     * listener, and sets 120dp on the container and on this view. The parent is resized only if
     * the host reports that it is expanded.
     */
    public final void setExpandedHeight() {
        if (arrivalViews != null) {
            arrivalViews.setListener(this);
            arrivalViews.setVisibility(VISIBLE);
        }
        if (addressesContainer != null) {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = ScreenUtils.dpToPx(120);
            addressesContainer.setLayoutParams(params);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = ScreenUtils.dpToPx(120);
            setLayoutParams(layoutParams);
            requestLayout();
        }
        if (listener != null && listener.isExpanded()) {
            ViewParent rootParent = getParent();
            if (rootParent instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) rootParent;
                layoutParams = root.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = ScreenUtils.dpToPx(120);
                    root.setLayoutParams(layoutParams);
                    root.requestLayout();
                }
            }
        }
    }

    /**
     * The expand branch runs only when the measured height is below 120dp, and the collapse branch
     * only when it is above 60dp, so a view already at its target is not animated again. Nothing
     * happens without a listener.
     */
    public void adjustMenuHeight() {
        // Animate between the one-row (60dp) and two-row (120dp) layouts
        if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
            if (getMeasuredHeight() < ScreenUtils.dpToPx(120)) {
                if (listener != null) {
                    // The method reference is called when the expand animation ends, so arrival
                    // events are wired up only once the rows have reached full height.
                    listener.animateExpand(arrivalViews, addressesContainer, this, departureView.getDividers(),
                            ScreenUtils.dpToPx(60), ScreenUtils.dpToPx(120), this::attachArrivalListener);
                }
            }
        } else if (getMeasuredHeight() > ScreenUtils.dpToPx(60)) {
            if (listener != null) {
                // When arrival selection is not allowed, the height snaps to one row without
                // animation, and collapseAddresses detaches the arrival listener itself.
                if (isArrivalSelectionAllowed()) {
                    listener.animateCollapse(arrivalViews, addressesContainer, this, departureView.getDividers(),
                            ScreenUtils.dpToPx(60), this::detachArrivalListener);
                } else {
                    collapseAddresses();
                }
            }
        }
    }

    /**
     * The arrival rows report an added stop, and the host receives it as a collapsed menu.
     */
    @Override
    public void onStopAdded() {
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    /**
     * Selection moves off the departure row before the host is told, so the host sees the arrival
     * side as active.
     */
    @Override
    public void onAddressEditRequested() {
        setDepartureSelecting(false);
        if (listener != null) {
            listener.onLastAddressSelected();
        }
    }

    /**
     * Unless an animation is pending, this first snaps to the current layout mode. Once attached
     * and laid out, it refreshes both rows and sizes the container from the departure row's
     * measured height. For example, a 150px row gives 300px when an order can be created now and
     * 150px otherwise.
     */
    @Override
    public void showAlert() {
        if (!needAnimation) {
            if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
                setExpandedHeight();
            } else {
                collapseAddresses();
            }
        }
        if (isAttachedAndLaidOut()) {
            if (arrivalViews != null) {
                arrivalViews.showAlert();
            }
            if (departureView != null) {
                departureView.showAlert();
            }
            if (departureView != null && arrivalViews != null && addressesContainer != null) {
                final int departureHeight = departureView.getMeasuredHeight();
                // A height of 0 means the row has not been measured yet, and using it would
                // collapse the container to nothing.
                if (departureHeight != 0 && addressesContainer != null) {
                    ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
                    params.height = OrderFacade.getInstance().canCreateOrderNowAsync() ? departureHeight * 2 : departureHeight;
                    addressesContainer.setLayoutParams(params);
                    addressesContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Editing stops and adding a round trip both lead to the same host refresh.
     */
    @Override
    public void onStopsEditRequested() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    @Override
    public void onRoundTripAdded() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void resetDepartureAddress() {
        if (departureView != null) {
            departureView.resetIconCache();
        }
    }

    /**
     * The immediate counterpart of adjustMenuHeight, used at construction, with no animation and
     * no measured-height checks.
     */
    public void applyLayoutMode() {
        if (OrderFacade.getInstance().canCreateOrderNowAsync()) {
            setExpandedHeight();
        } else {
            collapseAddresses();
        }
    }

    /**
     * Removing a destination takes the selection off departure and tells the host that the arrival
     * was deselected.
     */
    @Override
    public void onDestinationRemoved() {
        setDepartureSelecting(false);
        if (listener != null) {
            listener.onArrivalDeselected();
        }
    }

    /**
     * Sets the departure row's selected state and redraws it; false means focus is on the arrival
     * side.
     */
    public final void setDepartureSelecting(boolean isSelecting) {
        if (departureView != null) {
            departureView.setSelected(isSelecting);
            departureView.showAlert();
        }
    }

    /**
     * The call is ignored, and displayingType is left as it was, if the argument or either row is
     * null. Types other than the two cases below are stored but change nothing on screen.
     */
    public void setDisplayingType(AddressSelectionType addressSelectionType) {
        if (addressSelectionType != null && departureView != null && arrivalViews != null) {
            displayingType = addressSelectionType;
            switch (displayingType) {
                case SELECTING_DEPARTURE_ADDRESS:
                    SavedAddressesProvider.getInstance().setState(PointFocus.DEPARTURE);
                    setDepartureSelecting(true);
                    arrivalViews.refreshAddressViews();
                    departureView.setLoadingIndicator(false);
                    break;
                case SELECTING_ARRIVAL_ADDRESS:
                    SavedAddressesProvider.getInstance().setState(PointFocus.ARRIVAL);
                    setDepartureSelecting(false);
                    arrivalViews.showAlert();
                    departureView.setLoadingIndicator(false);
                    break;
            }
        }
    }

    public void setListener(AddressMenuListener listener) {
        this.listener = listener;
        if (departureView != null) {
            // The departure row gets an adapter wrapping this view rather than the host listener,
            // so its events pass through this class.
            departureView.setListener(new AddressViewAdapter(this));
        }
    }

    public void setNeedAnimation(boolean animation) {
        needAnimation = animation;
    }

    /**
     * Sends the loading state to the row being edited: the departure row when selecting departure,
     * and the arrival rows for any other type.
     */
    public void setLoadingIndicator2(boolean b) {
        if (displayingType != null && departureView != null) {
            if (displayingType.equals(AddressSelectionType.SELECTING_DEPARTURE_ADDRESS)) {
                departureView.setLoadingIndicator(b);
            } else {
                arrivalViews.setLoadingIndicator(b);
            }
        }
    }

    /**
     * Applies the one-row layout at once. Unlike setExpandedHeight, it resizes the parent without
     * asking the host whether it is expanded.
     */
    public final void collapseAddresses() {
        if (arrivalViews != null) {
            arrivalViews.setVisibility(GONE);
            arrivalViews.setListener(null);
        }
        int targetHeight = ScreenUtils.dpToPx(60);
        if (addressesContainer != null) {
            ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
            params.height = targetHeight;
            addressesContainer.setLayoutParams(params);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = targetHeight;
            setLayoutParams(layoutParams);
            requestLayout();
        }
        ViewParent rootParent = getParent();
        if (rootParent instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) rootParent;
            layoutParams = root.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = targetHeight;
                root.setLayoutParams(layoutParams);
                root.requestLayout();
            }
        }
    }

    public final void bindClickListeners() {
        if (departureView != null) {
            departureView.setOnAddressClickListener(this::onDepartureClicked);
            departureView.setOnEntranceClickListener(this::onEntranceClicked);
        }
    }

    /**
     * Clicking departure selects it again, refreshes the arrival rows, tells the host, and logs an
     * analytics event with an empty bundle.
     */
    public final void onDepartureClicked(View view) {
        setDepartureSelecting(true);
        arrivalViews.refreshAddressViews();
        if (listener != null) {
            listener.notifyAddressesUpdated();
        }
        AnalyticsManager.getInstance().logEventWithBundle("on_departure_edit", new Bundle());
    }

    public final void onEntranceClicked(View view) {
        if (listener != null) {
            listener.onEntranceClick();
        }
    }

    /**
     * Called as the end callback of the expand animation started in adjustMenuHeight.
     */
    public final void attachArrivalListener() {
        arrivalViews.setListener(this);
    }

    /**
     * Callbacks the host supplies. The animate methods take the views to resize and heights in
     * pixels, and the EndListener passed to them is how this view attaches or detaches itself as
     * the arrival listener.
     */
    public interface AddressMenuListener {
        void onEntranceClick();

        void onArrivalDeselected();

        void onMenuCollapsed();

        void onLastAddressSelected();

        boolean isExpanded();

        void onRefresh();

        void animateExpand(View arrivalViews, View addressesContainer, View view, View[] dividers, int collapsedHeight, int expandedHeight, ViewPropertyTween.EndListener attachArrivalListener);

        void animateCollapse(View arrivalViews, View addressesContainer, View view, View[] dividers, int collapsedHeight, ViewPropertyTween.EndListener detachArrivalListener);

        void notifyAddressesUpdated();
    }
}
