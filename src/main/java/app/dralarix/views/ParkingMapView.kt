/*
 * Draws the parking-selection overlay shown over a map: a prompt or a selected title, a confirm
 * button, and a current-location button. The view moves between two states. disableConfirm shows
 * the prompt and turns off confirm; showTitle hides the prompt and turns confirm back on. Touches
 * on the clickable area are copied, shifted by headersHeight, and handed to a separately supplied
 * touchable layer, so the map underneath can still be dragged. The host supplies that layer, the
 * header height, the location icons and the listeners.
 */
package app.dralarix.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenrenix.obsavan.R
import injection.BaseOrderView

class ParkingMapView(context: Context) : BaseOrderView(context) {
    var listener: ConfirmListener? = null

    private var selectMessageView: TextView? = null
    private var confirmButton: Button? = null
    private var titleView: TextView? = null
    private var iconView: ImageView? = null

    private var locationButton: View? = null
    private var locationImage: ImageView? = null
    private var locationHoverImage: ImageView? = null
    private var locationContainer: ConstraintLayout? = null
    private var selectClickable: View? = null

    private var touchableLayer: View? = null

    /**
     * Vertical offset in pixels added to forwarded touches. For example, with a value of 120f, a
     * touch at y = 50 reaches the touchable layer at y = 170.
     */
    var headersHeight = 0f

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(
                R.layout.layout_vehicle_sharing_parking_map_view, this, false
        ).also {
            addView(it)
        }
        findViews()
        setupButtons()
        setupTouch()
    }

    private fun findViews() {
        selectMessageView = findViewById(R.id.parking_select_msg)
        confirmButton = findViewById(R.id.parking_select_confirm)
        iconView = findViewById(R.id.parking_icon)
        titleView = findViewById(R.id.parking_title)
        locationButton = findViewById(R.id.current_location_button_clickable)
        locationContainer = findViewById(R.id.find_current_location_button)
        locationImage = findViewById(R.id.current_location_button_image)
        locationHoverImage = findViewById(R.id.current_location_button_image_hover)
        selectClickable = findViewById(R.id.parking_select_clickable)
    }

    private fun setupButtons() {
        confirmButton?.setText(context.getText(R.string.bottom_view_confirm_bnt_txt))
        selectMessageView?.setText(context.getText(R.string.parking_select_msg))
        confirmButton?.setOnClickListener {
            listener?.onConfirm()
        }
    }

    // Forwards touches to the touchable layer, shifted down by the headers height.
    fun setupTouch() {
        // MotionEvent.obtain makes a copy, so the offset never alters the original event, and
        // recycle returns that copy afterwards. Returning true consumes the gesture even when no
        // layer is set or the view is detached, so the rest of the gesture keeps coming to this
        // view.
        selectClickable?.setOnTouchListener { v, event ->
            if (event != null && isAttachedToWindow) {
                val newEvent = MotionEvent.obtain(event)
                newEvent.offsetLocation(0f, headersHeight)
                touchableLayer?.dispatchTouchEvent(newEvent)
                newEvent.recycle()
            }
            true
        }
    }

    fun setTouchableLayer(layer: View?) {
        touchableLayer = layer
    }

    /**
     * This is the opposite of showTitle. It blanks the title and makes the confirm button unusable
     * until showTitle runs again.
     */
    fun disableConfirm() {
        selectMessageView?.visibility = View.VISIBLE
        confirmButton?.isEnabled = false
        confirmButton?.isClickable = false
        confirmButton?.isFocusable = false
        iconView?.visibility = View.INVISIBLE
        titleView?.visibility = View.INVISIBLE
        titleView?.text = null
    }

    override fun showAlert() {}

    /**
     * The hover image appears only when the button is both visible and hovered. The click listener
     * is replaced on every call, and passing null leaves a click handler that does nothing.
     */
    fun setLocationButtonState(visible: Boolean, hovered: Boolean, listener: (() -> Unit)?) {
        locationContainer?.visibility = if (visible) View.VISIBLE else View.GONE
        locationImage?.visibility = if (visible) View.VISIBLE else View.GONE
        locationHoverImage?.visibility = if (visible && hovered) View.VISIBLE else View.GONE
        locationButton?.visibility = if (visible) View.VISIBLE else View.GONE
        locationButton?.isEnabled = visible
        locationButton?.isClickable = visible
        locationButton?.isFocusable = visible
        locationButton?.setOnClickListener { listener?.invoke() }
    }

    override fun reset() {
    }

    /**
     * Shows the container and base icon, and always hides the hover image. Hover visibility is
     * restored only by a later setLocationButtonState call.
     */
    fun setLocationIcons(icon: Drawable?, hoverIcon: Drawable?) {
        locationImage?.setImageDrawable(icon)
        locationHoverImage?.setImageDrawable(hoverIcon)
        locationContainer?.visibility = View.VISIBLE
        locationImage?.visibility = View.VISIBLE
        locationHoverImage?.visibility = View.GONE
    }

    fun showTitle(title: String?) {
        selectMessageView?.visibility = View.GONE
        confirmButton?.isEnabled = true
        confirmButton?.isClickable = true
        confirmButton?.isFocusable = true
        iconView?.visibility = View.VISIBLE
        titleView?.visibility = View.VISIBLE
        titleView?.text = title
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}
