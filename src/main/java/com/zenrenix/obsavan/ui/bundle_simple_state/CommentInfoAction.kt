/*
 * Switches the content view to COMMENT_INFO display mode and does nothing else.
 */
package com.zenrenix.obsavan.ui.bundle_simple_state

import injection.BundleDisplayModes

class CommentInfoAction(private val view: BundleSimpleStateContentView) : () -> Unit {

        override fun invoke() = view.setDisplayMode(BundleDisplayModes.DisplayMode.COMMENT_INFO)
}
