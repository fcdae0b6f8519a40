/*
 * Whether the animator finishes or is cancelled, this listener nulls the shared animator reference
 * and asks the map view to remove the ripple view.
 */
package com.zenrenix.obsavan.view.view.map.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import kotlin.jvm.internal.Ref

class ViewCleanupAnimatorListenerAlt(
    private val animatorRef: Ref.ObjectRef<in Nothing?>,
    private val mapView: DgisMapView,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        // A cancel is followed by an end callback, so this cleanup runs again there.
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
