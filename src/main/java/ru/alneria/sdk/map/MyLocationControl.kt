/*
 * Links one image button to a map's button model: attaching creates the model, mirrors its enabled
 * and follow-state channels onto the button's enabled flag, icon and tint, and forwards clicks to
 * it. Detaching closes the model and subscriptions.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import ru.alneria.sdk.R

/**
 * “My location” button control on the map.
 */
class MyLocationControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MapControl(context, attrs, defStyleAttr) {

    /**
     * Holds the model and both channel subscriptions made in attachToMap, so detachFromMap can
     * close each.
     */
    private val closeables: MutableList<AutoCloseable> = ArrayList()

    init {
        View.inflate(context, R.layout.dgis_my_location_control, this)
    }

    override fun attachToMap(map: Map) {

        val model = MyLocationControlModel(map)
        closeables.add(model)

        val button = findViewById<ImageButton>(R.id.dgis_my_location)

        closeables.add(
            model.isEnabledChannel.connect { isEnabled ->
                button.isEnabled = isEnabled
            }
        )

        closeables.add(
            model.followStateChannel.connect { followState ->
                val imageRes = when (followState) {
                    // OFF and FOLLOW_POSITION share one icon; the tint below is what tells them
                    // apart.
                    CameraFollowState.OFF -> R.drawable.dgis_my_location
                    CameraFollowState.FOLLOW_POSITION -> R.drawable.dgis_my_location
                    CameraFollowState.FOLLOW_DIRECTION -> R.drawable.dgis_follow_direction
                }
                button.setImageResource(imageRes)

                val colorRes = when (followState) {
                    CameraFollowState.OFF -> R.color.dgis_map_control_foreground
                    CameraFollowState.FOLLOW_POSITION -> R.color.dgis_secondary
                    CameraFollowState.FOLLOW_DIRECTION -> R.color.dgis_secondary
                }
                val colorStateList = AppCompatResources.getColorStateList(context, colorRes)
                button.imageTintList = colorStateList
            }
        )

        button.setOnClickListener { model.onClicked() }
    }

    override fun detachFromMap(map: Map) {
        // The listener is removed before the model is closed, so a click cannot reach a closed
        // model.
        findViewById<ImageButton>(R.id.dgis_my_location).setOnClickListener(null)

        closeables.onEach { it.close() }
        // Clearing lets a later attach start from an empty list.
        closeables.clear()
    }
}
