/*
 * Defines the callbacks that main menu views send to the screen that hosts them: order and
 * navigation actions, address and crew selection, requests to animate the tabs and changes to the
 * map. Implementers must provide the abstract methods. Each other method is a default that does
 * nothing, so an owner overrides only the events it cares about. Only two defaults return values:
 * isInvoiceAllowed reads the current client and isInteractionAllowed always allows interaction.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.view.View;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.OrderScreen;
import app.map.descriptor.PointFocus;
import clientinfo.ClientInfoManager;

public interface MainMenuListener {

	void onOrderClicked();

	void onAddressClicked();

	void onBackClicked();

	void onRefreshRequested();

	/** The tabs asked for the order's preliminary cost (MainMenuTabsAndButtonView.refreshViews). */
	void requestPreliminaryCost();

	// The main menu's owner (MainActivity) reacts to these; the drag animator reports the menu's
	// drag events through the same listener.
	void onArrivalSelectionStarted();

	void onBackRequested();

	void onBusSelected();

	void onCloseRequested();

	void onDismissed();

	void onDisplayingTypeChanged(OrderScreen displayingType);

	void setStopEditedFlag(boolean edited);

	/**
	 * The owner decides whether the crew type choice is offered.
	 */
	boolean isCrewSelectionAllowed();

	void openFamilyScreen();

	/**
	 * Gets the start and end heights of the transition; applyAnimatedTabsTransition below gets one
	 * height delta instead. Both take the three tab views, the rest as an array, the crew views
	 * and an EndListener.
	 */
	void onTabsTransition(View first, View second, View third, View[] others, View crewGroup, View crewBody,
						  int fromHeight, int toHeight, ViewPropertyTween.EndListener endListener);

	void applyAnimatedTabsTransition(View first, View second, View third, View[] others, View crewGroup, View crewBody,
									 int heightDelta, ViewPropertyTween.EndListener endListener);

	/**
	 * The amount comes as a double.
	 */
	void onInvoiceRequested(double amount);

	void onAddressTypeChanged(PointFocus type, String currentAddress);

	void setCrewTypeSelection(DraraRexSwitch.Selection selection);

	void onMarkersDisplayTypeChanged(MapDisplayMode mode);

	/**
	 * Hands over the menu view itself; the no-argument onMenuLayoutChanged further down is a
	 * separate overload, so implementing one does not cover calls to the other.
	 */
	void onMenuLayoutChanged(MainMenuTabsAndButtonView menuView);

	void animateAdditionalGroup(MainMenuTabsAndButtonView menuView);

	void setRouteVisibility(boolean visible);

	void applyMapBottomPadding(int bottomPadding);

	void updateBottomPanelVisibility(boolean visible);

	void onAddressEntered(String address);

	void onCurrentOrdersClicked();
	/** The special transport form's create button (MainMenuTabsAndButtonView.onSpecialCreateOrderClick). */
	void createJaldaToOrder();

	/** Invoices are offered to a client that pays by invoice. */
	default boolean isInvoiceAllowed() {
		// Read on each call, so a change of current client is picked up. With no client the answer
		// is false.
		ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
		return client != null && client.isUseInvoiceForPayment();
	}

	/** The owner may block the menu's touch handling; by default it does not. */
	default boolean isInteractionAllowed() {
		return true;
	}

	// Notifications the owner may ignore.
	default void onAddressSelecting() {}
	default void onArrivalAddressesPressed() {}
	default void onArrivalSelectionShown() {}
	default void onArrivalSuggestionsShown() {}
	default void onBackToMain() {}
	default void onBusLayoutShown() {}
	default void onBusesFiltered() {}
	default void onCrewApplied() {}
	default void onCrewSelectionReset() {}
	default void onCrewTypeChanged() {}
	default void onDepartureSelectionStarted() {}
	default void onDragPositionChanged() {}
	default void onDragStarted() {}
	default void onDurationChanged(int duration) {}
	default void onEntranceEditingStarted() {}
	default void onHideBottom() {}
	default void onInputChanged(String text) {}
	default void onMainScreenReset() {}
	default void onMainScreenRestored() {}
	default void onMainScreenShown() {}
	default void onMapSearchSelected() {}
	default void onMenuActionRequested() {}
	default void onMenuCollapsed() {}
	default void onMenuExpanded() {}
	default void onMenuDragStarted() {}
	default void onMenuReturnedToPreScreen() {}
	default void onMenuLayoutChanged() {}
	default void onMenuReset() {}
	default void onNothingSelected() {}
	default void onOptionsClosed() {}
	default void onOrderCompleted() {}
	default void onOrderStateReset() {}
	default void onPassengerNameChanged(String name) {}
	/**
	 * Separate from onRefreshRequested, which owners must implement.
	 */
	default void onRefresh2() {}
	default void onResetRequested() {}
	default void onResetTransition(boolean reset) {}
	default void onResumed() {}
	default void onRoutesRefreshed() {}
	default void onSelectionReset() {}
	default void onStopListUpdated() {}
	default void onTrackShownHandled() {}
	default void onTransitionFlagChanged(boolean flag) {}
	default void onValueSelected(String value) {}
	default void resetCrewSelection() {}
	default void setBottomHidden(boolean hidden) {}
	default void setHeaderHidden(boolean hidden) {}
	default void setMainContentVisible(boolean visible) {}
	default void setOrderCreateMode(boolean createMode) {}
	default void showStops() {}
	default void updateStopsCamera() {}
	// The map lives with the owner; the menu asks it for these.
	default void resetRoute() {}
	default void setCrewsVisible(boolean visible) {}
	default void updateCamera() {}
}
