/*
 * Switches the content view to PARTNER_INFO display mode and does nothing else.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class PartnerInfoAction(private val view: BundleSimpleStateContentView) : () -> Unit {

        override fun invoke() = view.setDisplayMode(BundleDisplayModes.DisplayMode.PARTNER_INFO)
}
