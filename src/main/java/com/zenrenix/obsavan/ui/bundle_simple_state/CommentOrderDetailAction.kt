/*
 * Switches the content view to ORDER_DETAIL mode; CommentSaveAction passes it to setupViews as
 * callback.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class CommentOrderDetailAction(private val view: BundleSimpleStateContentView) : () -> Unit {

        override fun invoke() = view.setDisplayMode(BundleDisplayModes.DisplayMode.ORDER_DETAIL)
}
