/*
 * Manages the arrival address row of an order being created, held inside a LinearLayout. When
 * updateView runs on an attached, laid-out view, it clears the layout. With multi-stop off it adds
 * one AddressView for the last destination; with multi-stop on it hides the layout. Row clicks
 * either go to the listener (when stops exist) or edit the uncreated order in OrderFacade
 * directly: adding a stop, appending a round trip back to departure, or deleting through a
 * CardDeleteDialog that reports back via onCardDeleteConfirmed. The OrderFacade current status
 * code serves as the shared index of the destination being worked on, and setLoadingIndicator uses
 * it as a child position.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;

import jaldato.JaldaToRepository;

import app.analytics.AnalyticsManager;

import app.map.descriptor.PointType;

import app.dialogs4.CardDeleteDialog;

import java.util.List;

public class ArrivalAddressViews extends BaseCustomView implements CardDeleteDialog.CardDeleteListener {
    public ArrivalListener listener;
    /**
     * Set by onAddStopClicked just before the new row is added, so addArrivalView fires
     * onStopAdded exactly once and then clears it.
     */
    public boolean addPending;

    public LinearLayout addressesLayout;

    public ArrivalAddressViews(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public void refreshAddressViews() {
        // The index is reset to -1 before the rows refresh, and setLoadingIndicator treats a
        // negative index as "no row".
        OrderFacade.getInstance().setCurrentStatusCode(-1);
        for (int index = 0; index < addressesLayout.getChildCount(); index++) {
            // The cast holds because addArrivalView is the only code here that adds children, and
            // it adds only AddressView instances.
            AddressView child = (AddressView) addressesLayout.getChildAt(index);
            child.showAlert();
        }
    }

    private void rebuildAddresses() {
        addressesLayout.removeAllViews();
        // Restores wrap-content height, visibility and full alpha on this view and the layout, so
        // a row hidden, faded or fixed in height by an earlier animation comes back fully shown.
        resetAnimations();

        int newAddressIndex = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount();

        if (!JaldaToRepository.getInstance().isMultiStopEnabled()) {
            addressesLayout.setVisibility(VISIBLE);
            // The single row takes the last destination's index, e.g. 3 destinations give index 2.
            int index = newAddressIndex - 1;
            addArrivalView(index);
        } else {
            addressesLayout.setVisibility(GONE);
        }
    }

    private void initLayout() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = layout.findViewById(R.id.arrival_addresses_layout);
    }

    public final void resetAnimations() {
        ViewAnimations.wrapContentHeight(this);
        ViewAnimations.wrapContentHeight(addressesLayout);

        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);

        if (getAlpha() != 1f)
            setAlpha(1f);

        if (addressesLayout.getVisibility() != VISIBLE)
            addressesLayout.setVisibility(VISIBLE);

        if (addressesLayout.getAlpha() != 1f)
            addressesLayout.setAlpha(1f);
    }

    @Override
    public void showAlert() { updateView(); }

    public void updateView() {
        // When the view is detached or not yet laid out, nothing is rebuilt and the current rows
        // stay.
        if (isAttachedAndLaidOut()) {
            rebuildAddresses();
        }
    }

    @Override
    public void onCardDeleteConfirmed(int addressIndex) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        uncreatedOrder.removeDestinationAddressAtIndex(addressIndex);

        int size = uncreatedOrder.getAddresses().size();
        // Traced: removing index 2 and leaving 3 addresses makes 2 >= 2 true, so the current index
        // becomes 1; removing a middle entry keeps the removed index as the current one.
        if (addressIndex >= size - 1) {
            OrderFacade.getInstance().setCurrentStatusCode(size - 2);
        } else {
            OrderFacade.getInstance().setCurrentStatusCode(addressIndex);
        }

        if (listener != null)
            listener.onDestinationRemoved();

        // The rows are rebuilt from the order after the removal, so the shown row matches the new
        // last destination.
        updateView();

        AnalyticsManager.getInstance().logWalletClosed();
    }

    public final void addArrivalView(int destinationAddressIndex) {
        AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(PointType.ARRIVAL);
        addressView.setArrivalIndex(destinationAddressIndex);

        // stopsExists is read once when the row is built, and all of the row's click handlers use
        // that snapshot until the next rebuild.
        boolean stopsExists = OrderFacade.getInstance().getUncreatedOrder()
                .isStopsExists();
        addressView.setOnAddressClickListener(v -> onAddressClicked(destinationAddressIndex, stopsExists, v));
        addressView.setOnEntranceClickListener(v -> onEntranceClicked(stopsExists, v));
        addressView.setDeleteAddressClickListener(v -> onDeleteClicked(stopsExists, destinationAddressIndex, v));
        addressView.setOnAddAddressClickListener(v -> onAddStopClicked(stopsExists, v));
        addressView.setOnThereAndBackClickHandler(v -> onThereAndBackClicked(addressView, v));

        addressesLayout.addView(addressView);
        if (addPending) {
            addPending = false;
            if (listener != null)
                listener.onStopAdded();
        }
    }

    public void setListener(ArrivalListener listener) {
        this.listener = listener;
    }

    public final void onAddressClicked(int destinationIndex, boolean stopsExists, View v) {
        // The index is stored before the listener is notified, so the listener's handlers can read
        // which destination was tapped.
        OrderFacade.getInstance().setCurrentStatusCode(destinationIndex);
        if (listener != null) {
            if (stopsExists) {
                listener.onStopsEditRequested();
            } else {
                listener.onAddressEditRequested();
                AnalyticsManager.getInstance().logEventWithBundle("on_arrival_edit", new Bundle());
            }
        }
    }

    public final void onEntranceClicked(boolean stopsExists, View v) {
        if (listener != null && stopsExists) {
            listener.onStopsEditRequested();
        }
    }

    public final void onDeleteClicked(boolean stopsExists, int destinationIndex, View v) {
        // Without a listener, the delete dialog is shown even when stops exist, because both
        // conditions must hold to route to stops editing.
        if (listener != null && stopsExists) {
            listener.onStopsEditRequested();
        } else {
            CardDeleteDialog dialog = new CardDeleteDialog();
            dialog.setListener(this);
            dialog.setItemId(destinationIndex);
            // The cast requires the context to be a FragmentActivity; any other context throws
            // ClassCastException here.
            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    public final void onAddStopClicked(boolean stopsExists, View v) {
        if (listener != null && stopsExists) {
            listener.onStopsEditRequested();
            AnalyticsManager.getInstance().logEventWithBundle("on_stops_edit", new Bundle());
        } else {
            // The add button is hidden and an empty (null) destination is appended, so the new row
            // has no address yet.
            addPending = true;
            v.setVisibility(GONE);
            OrderFacade.getInstance().getUncreatedOrder().addDestinationAddress(null);

            // Traced: after appending to 1 destination, the count is 2, so both the current index
            // and the new row's index become 1.
            int lastAddressIndex = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount();
            OrderFacade.getInstance().setCurrentStatusCode(lastAddressIndex - 1);
            // This call fires onStopAdded through addPending; the updateView that follows, if the
            // view is attached and laid out, clears the rows and rebuilds them from the order.
            addArrivalView(lastAddressIndex - 1);

            updateView();

            AnalyticsManager.getInstance().logEventWithBundle("on_stop_add", new Bundle());
        }
    }

    public final void onThereAndBackClicked(AddressView addressView, View v) {
        // The departure is copied into a new entry appended to the address list, and the order is
        // stored back in OrderFacade; with no departure, nothing changes and nothing is logged.
        if (addressView.isThereAndBackAllowed()) {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
            if (departure != null) {
                addresses.add(new AddressBeforeCreating(departure));
                uncreatedOrder.setAddresses(addresses);
                OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);
                if (listener != null)
                    listener.onRoundTripAdded();
                logRoundTrip();
            }
        }
    }

    public final void logRoundTrip() {
        AnalyticsManager.getInstance().logEventWithBundle("on_round_trip", new Bundle());
    }

    public void setLoadingIndicator(boolean loadingState) {
        int currentIndex = OrderFacade.getInstance().getCurrentStatusCode();

        if (currentIndex >= 0) {
            // A current index past the last child makes getChildAt return null, which the null
            // check below skips.
            AddressView addressView = (AddressView) addressesLayout.getChildAt(currentIndex);

            if (addressView != null) addressView.setLoadingIndicator(loadingState);
        }
    }

    public interface ArrivalListener {
        void onStopAdded();

        void onAddressEditRequested();

        void onStopsEditRequested();

        void onRoundTripAdded();

        void onDestinationRemoved();
    }
}
