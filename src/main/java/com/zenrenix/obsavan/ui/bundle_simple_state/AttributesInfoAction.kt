/*
 * Switches the content view to ATTRS_INFO display mode when invoked; nothing else changes.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class AttributesInfoAction(private val view: BundleSimpleStateContentView) : () -> Unit {

        override fun invoke() = view.setDisplayMode(BundleDisplayModes.DisplayMode.ATTRS_INFO)
}
