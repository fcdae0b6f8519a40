/*
 * Keeps the map camera's padding in step with this view's layout. attachToMap registers a global
 * layout listener, keeps the map's camera and its current padding, then applies padding computed
 * from this view and its map view. Each later layout pass reapplies it. detachFromMap unregisters
 * the listener, restores the saved padding and closes the camera.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver

/**
 * This element do not draw anything on the view. It just listen its paddings
 * and updates content paddings of the parent map view.
 */
class MapPaddingControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : MapControl(context, attrs, defStyle), ViewTreeObserver.OnGlobalLayoutListener {

    private var camera: Camera? = null
    /**
     * Padding the camera had before attaching; detachFromMap writes it back so the map returns to
     * its earlier insets.
     */
    private var prevPadding: Padding? = null

    private fun applyPadding(camera: Camera) {
        val mapView = findMapView() ?: return
        camera.padding = getPadding(this, mapView)
    }

    override fun attachToMap(map: Map) {
        viewTreeObserver.addOnGlobalLayoutListener(this)

        camera = map.camera
        prevPadding = camera?.padding

        applyPadding(camera ?: return)
    }

    override fun detachFromMap(map: Map) {
        viewTreeObserver.removeOnGlobalLayoutListener(this)

        val camera = camera ?: return
        prevPadding?.let { camera.padding = it }

        this.camera = null
        this.prevPadding = null
        camera.close()
    }

    override fun onGlobalLayout() {
        applyPadding(camera ?: return)
    }
}
