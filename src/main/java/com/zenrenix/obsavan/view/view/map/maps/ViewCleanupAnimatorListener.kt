/*
 * Cleans up after a ripple view's animator: when the animation ends or is cancelled, it clears the
 * shared animator reference and removes the view from the map view.
 */
package com.zenrenix.obsavan.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class ViewCleanupAnimatorListener(
    private val animatorRef: Ref.ObjectRef<in Nothing?>,
    private val mapView: DgisMapView,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        // Android calls end after cancel, so on cancellation both steps run twice.
        animatorRef.element = null
        mapView.removeRippleView(view)
        super.onAnimationCancel(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        animatorRef.element = null
        mapView.removeRippleView(view)
        super.onAnimationEnd(animation)
    }
}
