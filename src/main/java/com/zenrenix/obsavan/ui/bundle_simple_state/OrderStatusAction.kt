/*
 * Decides what happens after an order status check, using the order captured at construction and
 * the presenter's current content view. A DRIVER_REFUSED state unlocks the presenter and rebuilds
 * the order detail container. Any other state hides both buttons and, when the route is non-empty
 * and the comment is not valid, walks a fixed priority chain: open the order, save attributes,
 * save the comment, save the crew type, or load available crews. Otherwise the presenter is
 * unlocked and shows the current order.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStatePresenter.OrderAcceptanceState

/**
 * The order object is fixed at construction, while its state is read each time invoke runs; a null
 * order passes null to OrderAcceptanceState.map.
 */
class OrderStatusAction(
        private val order: JaldaToOrder2?,
        private val presenter: BundleSimpleStatePresenter,
) : () -> Unit {

        override fun invoke() {
                val unwrappedOrder = order

                // Only DRIVER_REFUSED gets its own branch; every other mapped value, whatever map
                // returns for a null state, falls through to the else branch.
                when (OrderAcceptanceState.map(unwrappedOrder?.getState())) {
                        OrderAcceptanceState.DRIVER_REFUSED -> {
                                // Busy is cleared and interaction re-enabled before the view is
                                // touched, so the presenter is unlocked even when no content view
                                // is attached.
                                presenter.setBusy(false)
                                presenter.setInteractionEnabled(true)
                                val unwrappedView = presenter.getContentView()

                                // Without a content view the refused case ends here, with only the
                                // presenter flags changed.
                                if (unwrappedView != null) {
                                        // Rebuilds the order content container from the view's
                                        // attached and detail views, passing
                                        // OrderDetailDisplayAction as the callback.
                                        unwrappedView.setupViews(
                                                unwrappedView.getAttachedView(),
                                                unwrappedView.getDetailView(),
                                                R.id.order_content_container,
                                                OrderDetailDisplayAction(unwrappedView),
                                        )
                                        unwrappedView.setButtonsVisible(false, false)
                                }

                        }

                        else -> {
                                // The non-refused path does nothing when the presenter has no
                                // content view; busy and interaction flags stay as they were.
                                val unwrappedView = presenter.getContentView()

                                if (unwrappedView != null) {
                                        // Both buttons are hidden up front, so the branches below
                                        // do not hide them again after rebuilding the container.
                                        unwrappedView.setButtonsVisible(false, false)

                                        // Gate for the priority chain: the route must be non-empty
                                        // and the comment invalid. For example, an empty route, or
                                        // a valid comment, goes straight to the unlock-and-show
                                        // branch at the bottom.
                                        if (!unwrappedView.isRouteEmpty() && !unwrappedView.isCommentValid()) {
                                                // Each check is a bound reference to the view,
                                                // called once when its if is evaluated; later checks
                                                // run only when every earlier one returned false.
                                                val onIsPinVisible: Function0<Boolean> =
                                                        unwrappedView::isPinVisible

                                                // First priority: a visible pin opens the order and
                                                // skips every save below.
                                                if (onIsPinVisible()) {
                                                        presenter.openOrder()
                                                } else {
                                                        val onIsEditable: Function0<Boolean> =
                                                                unwrappedView::isEditable

                                                        // Second: an editable view saves the edited order as
                                                        // ATTRIBUTES; unlike AttributesSaveAction, the
                                                        // rebuilt container gets OrderDetailEditAction as
                                                        // its callback.
                                                        if (onIsEditable()) {
                                                                val editedOrder: JaldaToOrder2? =
                                                                        unwrappedView.getEditedOrder()

                                                                // A null edited order skips the save, but the
                                                                // container is still rebuilt below.
                                                                if (editedOrder != null) {
                                                                        editedOrder.setChangeType(
                                                                                JaldaToOrder2.ChangeType.ATTRIBUTES
                                                                        )
                                                                        presenter.saveEditedOrder(editedOrder)
                                                                }

                                                                unwrappedView.setupViews(
                                                                        unwrappedView.getAttachedView(),
                                                                        unwrappedView.getDetailView(),
                                                                        R.id.order_content_container,
                                                                        OrderDetailEditAction(unwrappedView),
                                                                )
                                                        } else {
                                                                val onIsBundleMode: Function0<Boolean> =
                                                                        unwrappedView::isBundleMode

                                                                // Third: bundle mode saves the edited order as
                                                                // COMMENT and rebuilds with CommentEditAction.
                                                                // Example: pin hidden, not editable, bundle mode on,
                                                                // gives a COMMENT save.
                                                                if (onIsBundleMode()) {
                                                                        val editedOrder: JaldaToOrder2? =
                                                                                unwrappedView.getEditedOrder()

                                                                        if (editedOrder != null) {
                                                                                editedOrder.setChangeType(
                                                                                        JaldaToOrder2.ChangeType.COMMENT
                                                                                )
                                                                                presenter.saveEditedOrder(editedOrder)
                                                                        }

                                                                        unwrappedView.setupViews(
                                                                                unwrappedView.getAttachedView(),
                                                                                unwrappedView.getDetailView(),
                                                                                R.id.order_content_container,
                                                                                CommentEditAction(unwrappedView),
                                                                        )
                                                                } else {
                                                                        val onIsPhoneValid: Function0<Boolean> =
                                                                                unwrappedView::isPhoneValid

                                                                        // Fourth: a valid phone saves as CREW_TYPE, with
                                                                        // syncRequirements before the save as in
                                                                        // CrewTypeSaveAction; the container is rebuilt with
                                                                        // CrewTypeEditAction.
                                                                        if (onIsPhoneValid()) {
                                                                                val editedOrder: JaldaToOrder2? =
                                                                                        unwrappedView.getEditedOrder()

                                                                                if (editedOrder != null) {
                                                                                        editedOrder.setChangeType(
                                                                                                JaldaToOrder2.ChangeType.CREW_TYPE
                                                                                        )
                                                                                        editedOrder.syncRequirements()
                                                                                        presenter.saveEditedOrder(editedOrder)
                                                                                }

                                                                                unwrappedView.setupViews(
                                                                                        unwrappedView.getAttachedView(),
                                                                                        unwrappedView.getDetailView(),
                                                                                        R.id.order_content_container,
                                                                                        CrewTypeEditAction(unwrappedView),
                                                                                )
                                                                        } else {
                                                                                val onIsFormValid: Function0<Boolean> =
                                                                                        unwrappedView::isFormValid

                                                                                // Last: a valid form shows listener progress and
                                                                                // loads available crews, the same two steps as
                                                                                // FinishWorkAction. If the form is also invalid,
                                                                                // nothing happens beyond the hidden buttons.
                                                                                if (onIsFormValid()) {
                                                                                        presenter.getListener()?.setProgressVisible(true)
                                                                                        presenter.loadAvailableCrews()
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        } else {
                                                // Route empty or comment valid: unlock the presenter
                                                // and show the current order, the steps of
                                                // ShowCrewSelectAction plus clearing busy.
                                                presenter.setBusy(false)
                                                presenter.setInteractionEnabled(true)
                                                presenter.showCurrentOrder()
                                        }

                                }

                        }
                }
        }
}
