/*
 * Positions child views over a map so that each one sits at a geographic point, and re-places them
 * whenever the map camera moves. On attach it looks for an enclosing MapView, waits for the map
 * asynchronously, keeps its camera and subscribes to camera position changes. Each change requests
 * layout and marks every child as stale. onLayout projects each child's LayoutParams position to
 * screen coordinates and sets the child's translation, shifted by its anchor and pixel offsets. On
 * detach the camera and subscription are closed, and nothing is laid out until a camera is
 * available again.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import ru.alneria.sdk.geometry.GeoPointWithElevation

public class SnapToMapLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Null before the map is delivered and after detach; onLayout returns early while it is null.
     */
    private var camera: Camera? = null
    /**
     * Holds the camera and its position subscription, so both are closed on detach.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    /**
     * When false, onLayout re-places only the children that requested their own layout.
     */
    private var needUpdateAllChildren = true

    override fun onDetachedFromWindow() {
        camera = null
        // Closing the subscription stops camera callbacks from reaching a detached view.
        closeables.forEach { it.close() }
        closeables.clear()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The layout editor preview has no map to attach to.
        if (isInEditMode) return

        // Throws if no enclosing MapView is found.
        val mapView = findMapView(this)
            ?: throw RuntimeException("SnapToMapLayout should be placed inside MapView")

        mapView.getMapAsync { map: Map ->
            if (!this.isAttachedToWindow) return@getMapAsync // Detached by now, just do nothing
            camera = map.camera.also {
                closeables.add(it)
                closeables.add(it.positionChannel.connect { _ ->
                    requestLayout()
                    needUpdateAllChildren = true
                })
            }
        }
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        // Accepting only this LayoutParams type keeps the cast in onLayout valid.
        return p is LayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? {
        return if (attrs != null) LayoutParams(context, attrs) else null
    }

    override fun generateLayoutParams(params: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        return if (params != null) LayoutParams(params) else null
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val projection = camera?.projection ?: return

        // The projection is closed when the loop ends.
        projection.use {
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == View.GONE) continue

                // The child is measured at its natural size and kept at the origin, so its
                // placement comes only from translation.
                if (child.isLayoutRequested) {
                    val measureSpec =
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    child.measure(measureSpec, measureSpec)
                    child.layout(0, 0, child.measuredWidth, child.measuredHeight)
                } else if (!needUpdateAllChildren) {
                    continue
                }

                val childLayoutParams = (child.layoutParams as LayoutParams)
                val childPos = projection.mapToScreen(childLayoutParams.position)
                if (childPos == null) {
                    // Not projectable: move the child far off screen
                    child.translationX = 1e6f
                    child.translationY = 1e6f
                } else {
                    // The anchor is a fraction of the child's size. For a 100-px-wide child with
                    // anchor.x 0.5, offsetX 10 and projected x 300, the offset is -50 + 10 = -40,
                    // so translationX is 260.
                    val anchorOffsetX = -child.width * childLayoutParams.anchor.x + childLayoutParams.offsetX
                    val anchorOffsetY = -child.height * childLayoutParams.anchor.y + childLayoutParams.offsetY
                    child.translationX = childPos.x + anchorOffsetX
                    child.translationY = childPos.y + anchorOffsetY
                }
            }
        }

        // Cleared after a full pass, so the next layout without a camera move skips unchanged
        // children.
        needUpdateAllChildren = false
    }

    class LayoutParams : ViewGroup.LayoutParams {
        var position: GeoPointWithElevation
        var anchor: Anchor
        var offsetX: Float
        var offsetY: Float

        constructor(widthVal: Int, heightVal: Int, position: GeoPointWithElevation, anchor: Anchor = Anchor(), offsetX: Float = 0f, offsetY: Float = 0f) : super(widthVal, heightVal) {
            this.position = position
            this.anchor = anchor
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        /**
         * XML attributes set only the size, so the position defaults to (0, 0) with the default
         * anchor and zero offsets.
         */
        constructor(con: Context, att: AttributeSet) : super(con, att) {
            position = GeoPointWithElevation(0.0, 0.0)
            anchor = Anchor()
            offsetX = 0f
            offsetY = 0f
        }

        constructor(source: ViewGroup.LayoutParams) : super(source) {
            // Map-specific fields are copied only when the source is this LayoutParams type;
            // otherwise they take the defaults.
            val layoutParamsSource = source as? LayoutParams
            position = layoutParamsSource?.position ?: GeoPointWithElevation(0.0, 0.0)
            anchor = layoutParamsSource?.anchor ?: Anchor()
            offsetX = layoutParamsSource?.offsetX ?: 0f
            offsetY = layoutParamsSource?.offsetY ?: 0f
        }
    }
}
