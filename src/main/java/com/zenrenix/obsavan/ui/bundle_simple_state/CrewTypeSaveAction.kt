/*
 * Saves the view's edited order as a CREW_TYPE change after syncing its requirements, then
 * rebuilds the order content container with CrewTypeOrderDetailAction as callback and hides both
 * buttons.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2

class CrewTypeSaveAction(
        private val view: BundleSimpleStateContentView,
        private val presenter: BundleSimpleStatePresenter,
) : () -> Unit {

        override fun invoke() {
                val unwrappedEditedOrder = view.getEditedOrder()

                if (unwrappedEditedOrder != null) {
                        unwrappedEditedOrder.setChangeType(JaldaToOrder2.ChangeType.CREW_TYPE)
                        // syncRequirements runs between setting the change type and saving; of the
                        // saves shown, only the CREW_TYPE ones call it.
                        unwrappedEditedOrder.syncRequirements()
                        presenter.saveEditedOrder(unwrappedEditedOrder)
                }
                
                view.setupViews(
                        view.getAttachedView(),
                        view.getDetailView(),
                        R.id.order_content_container,
                        CrewTypeOrderDetailAction(view),
                )
                view.setButtonsVisible(false, false)
        }
}
