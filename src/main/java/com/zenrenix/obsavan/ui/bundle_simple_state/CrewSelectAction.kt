/*
 * Marks the presenter busy and enters CREW_SELECT mode, then via runWhenViewReady installs the
 * presenter's crew select handlers on its content view at that time, skipping a null view.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class CrewSelectAction(
        private val presenter: BundleSimpleStatePresenter,
        private val view: BundleSimpleStateContentView,
) : () -> Unit {

        override fun invoke() {
                presenter.setBusy(true)
                view.setDisplayMode(BundleDisplayModes.DisplayMode.CREW_SELECT)

                presenter.runWhenViewReady {
                        presenter.getContentView()?.setCrewSelectHandlers(
                                presenter.getCrewSelectHandlers(),
                        )
                }
        }
}
