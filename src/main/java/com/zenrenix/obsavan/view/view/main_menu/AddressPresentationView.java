/*
 * Abstract base for a view presenting one address of an order, keeping the address in three forms
 * (displaying, pre-creation and suggested) plus its type, stop index, work mode and interaction
 * flags. Subclasses supply the title, display refresh and interactability logic; setInteractable
 * calls back into updateInteractable as soon as the flag is stored. Both constructors start with
 * type NONE and USUAL work mode. The delivery and order-settings checks read the OrderFacade and
 * DraraRexManager singletons at call time, so their answers follow global state rather than this
 * view's fields.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.map.descriptor.DisplayingAddress;
import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;

import app.drararex.DraraRexManager;

public abstract class AddressPresentationView extends BaseCustomView {
    @Keep
    public enum AddressType {
        DEPARTURE, STOP, ARRIVAL, NONE
    }

    /**
     * Starts as NONE; toggleAddressType only swaps DEPARTURE and ARRIVAL, leaving STOP and NONE as
     * they are.
     */
    public AddressType addressType;

    public TextView titleView;
    public TextView subtitleView;
    public ImageView imageView;
    public View rootView;

    public int stopIndex;

    public SuggestedAddress selectedAddress;
    public AddressBeforeCreating initialAddress;
    public DisplayingAddress address;

    public boolean interactable;
    /**
     * Set to true every time the view is attached to a window, which overrides an earlier
     * setFocusable(false) made while detached.
     */
    public boolean focusable;

    public MenuComboAddressesView.WorkMode workMode;

    public AddressPresentationView(Context context) {
        super(context);

        addressType = AddressType.NONE;
        workMode = MenuComboAddressesView.WorkMode.USUAL;
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addressType = AddressType.NONE;
        workMode = MenuComboAddressesView.WorkMode.USUAL;
    }

    public abstract String getAddressTitle();

    public String getStopTypeString() {
        // Fills the stop label pattern with stopIndex, e.g. stopIndex 2 puts 2 into the resource's
        // placeholder.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    /**
     * Clears all three address forms together; type, stop index, work mode and flags are kept.
     */
    public void resetAddresses() {
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    /**
     * In ORDER_EDIT mode with an updated order whose crew group id is present and not -1, the
     * answer comes from that group's crew type, and an unknown group gives false. A null updated
     * order, a null group id, or any other work mode falls through to the global delivery-group
     * flag.
     */
    public boolean isDeliveryAddress() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            UpdatedOrder updatedOrder = OrderFacade.getInstance().getUpdatedOrder();
            if (updatedOrder != null) {
                int groupId = -1;
                if (updatedOrder.getCrewGroupId() != null)
                    groupId = updatedOrder.getCrewGroupId();
                if (groupId != -1) {
                    CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(groupId);
                    return crewType != null && crewType.isDeliveryType();
                }
            }
        }
        return DraraRexManager.getInstance().isDeliveryGroup();
    }

    public boolean isOrderSettingsEnabled() {
        return DraraRexManager.getInstance().isJaldaTo();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        focusable = true;
    }

    @Override
    public abstract void showAlert();

    public abstract void updateInteractable();
    public abstract void refreshState();

    public void toggleAddressType() {
        if (addressType == AddressType.DEPARTURE)
            addressType = AddressType.ARRIVAL;
        else if (addressType == AddressType.ARRIVAL)
            addressType = AddressType.DEPARTURE;
    }

    public abstract void updateAddressDisplay();

    public void setAddress(DisplayingAddress address) {
        this.address = address;
    }

    public void setAddressType(@NonNull AddressType addressType) {
        this.addressType = addressType;
    }

    // Only tracks the flag; the view's own focusability is left unchanged.
    @Override
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setInitialAddress(AddressBeforeCreating initialAddress) {
        this.initialAddress = initialAddress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;

        // The flag is stored before updateInteractable runs, so the subclass reads the new value
        // when it refreshes.
        updateInteractable();
    }

    public void setSelectedAddress(SuggestedAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }
}
