/*
 * Rebuilds the order content container with CrewSelectCancelAction as its callback, then hides
 * both buttons; the presenter's busy flag itself is not changed here.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import com.zenrenix.obsavan.R

class CrewSelectCloseAction(
        private val view: BundleSimpleStateContentView,
        private val presenter: BundleSimpleStatePresenter,
) : () -> Unit {

        override fun invoke() {
                view.setupViews(
                        view.getAttachedView(),
                        view.getDetailView(),
                        R.id.order_content_container,
                        CrewSelectCancelAction(presenter, view),
                )
                view.setButtonsVisible(false, false)
        }
}
