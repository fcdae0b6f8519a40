/*
 * As a no-argument action, it expands the presenter view's top bar when that bar is hidden, then
 * passes onDelayedCountdownStart's result to setFavorites and calls hideEmpty.
 */
package com.zenrenix.obsavan.ui.favorite

import android.view.View
import com.zenrenix.obsavan.utils.animation_utils.ViewVisibilityAnimations

class TopBarRevealAction(private val presenter: FavoriteAddressPresenter) : () -> Unit {
    fun reveal() {
        with(presenter) {
            // Only a GONE bar is animated, and the steps after this block are not placed in the
            // empty completion callback.
            if (view.topBar.visibility == View.GONE) {
                ViewVisibilityAnimations.showWithExpand(view.topBar) {
                    // nothing to do once the top bar is shown
                }
            }

            setFavorites(onDelayedCountdownStart())
            hideEmpty()
        }
    }

    override fun invoke() {
        reveal()
    }
}
