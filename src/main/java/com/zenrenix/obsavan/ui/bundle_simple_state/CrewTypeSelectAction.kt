/*
 * Fills the view's distance labels from the presenter's crew type items and selected index, and
 * only then switches to CREW_TYPE_SELECT mode.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class CrewTypeSelectAction(
        private val view: BundleSimpleStateContentView,
        private val presenter: BundleSimpleStatePresenter,
) : () -> Unit {

        override fun invoke() {
                view.setDistanceLabels(presenter.getCrewTypeItems(), presenter.getSelectedCrewTypeIndex())
                view.setDisplayMode(BundleDisplayModes.DisplayMode.CREW_TYPE_SELECT)
        }
}
