/*
 * Follows one marker's movement animation between two key points and uses descriptor.isSelected as
 * a cancel flag. At start the flag is cleared and the key point's start time is stamped. On cancel
 * the flag is set, so the end call that Android issues next stores the unused time on the key
 * point and keeps that point current. On a normal end, currentKeyPoint becomes nextKeyPoint when
 * the queue is empty. When the queue is not empty, currentKeyPoint is cleared and the icon is
 * refreshed. In every case the animator is then removed from pendingMarkers.
 */
package com.zenrenix.obsavan.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import app.map.descriptor.MapMarkerDescriptor
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint
import java.util.Queue
import kotlin.math.max
import ru.alneria.sdk.map.Marker

class MarkerAnimationListener(
    private val descriptor: MapMarkerDescriptor,
    private val mapView: DgisMapView,
    private val keyPoint: KeyPoint,
    private val expectedDuration: Long,
    private val queue: Queue<*>,
    private val marker: Marker,
    private val nextKeyPoint: KeyPoint,
    private val animator: ValueAnimator
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        descriptor.isSelected = false
        if (descriptor.type == 1) {
            mapView.logMessageFrom("animation start")
        }
        keyPoint.startTimestamp = System.currentTimeMillis()
        keyPoint.actualDuration = 0L
    }

    override fun onAnimationEnd(animation: Animator) {
        if (descriptor.isSelected) {
            if (descriptor.type == 1) {
                mapView.logMessageFrom("animation canceled")
            }
            val elapsedTime = System.currentTimeMillis() - keyPoint.startTimestamp
            // With 1000 ms expected and 400 ms elapsed, 600 is stored; an overrun clamps to 0.
            keyPoint.actualDuration = max(expectedDuration - elapsedTime, 0L)
            descriptor.currentKeyPoint = keyPoint
        } else {
            if (descriptor.type == 1) {
                mapView.logMessageFrom("animation finished")
            }
            if (!queue.isEmpty()) {
                descriptor.currentKeyPoint = null
                mapView.updateMarkerIconFrom(marker)
            } else {
                descriptor.currentKeyPoint = nextKeyPoint
            }
        }
        mapView.pendingMarkers.remove(animator)
    }

    override fun onAnimationCancel(animation: Animator) {
        descriptor.isSelected = true
    }

    override fun onAnimationRepeat(animation: Animator) {}
}
