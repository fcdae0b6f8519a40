/*
 * Draws the bottom action bar of an order screen, where each DisplayType shows its own buttons:
 * the order buttons (cancel or close, plus driver call), a back-to-history button, or a
 * close-attrs button. setDisplayType only records the type; showAlert reads it and runs the
 * matching show method. Each show method makes its own buttons visible and sets the rest
 * INVISIBLE, so they keep their layout space. Clicks on the cancel and back-history buttons go to
 * OrderActionListener.onCancelOrder, close-attrs goes to onAttrsClosed, and the call button takes
 * its own handler. orders must be set before showOrderButtons runs for the label choice to see
 * them.
 */
package com.zenrenix.obsavan.ui.renvino.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity

class JaldaToBottomView2 @JvmOverloads constructor(context: Context): BaseCustomView(context) {

    /**
     * Kept so that code shrinking does not strip or rename the constants.
     */
    @Keep
    enum class DisplayType {
        ORDER,
        HISTORY,
        ATTRS
    }

    private var displayType: DisplayType? = null

    private var listener: OrderActionListener? = null

    /**
     * Read only by allOrdersCompleted to choose between the close and cancel labels.
     */
    var orders: List<JaldaToOrder> = listOf()

    private fun initViews() {
        // attachToRoot is true, so the layout's views become children of this view and bindButtons
        // can find them right away.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_bottom_view, this, true)
        bindButtons()
        bindCancelAction()
        bindCloseAttrsAction()
        bindBackHistoryAction()
    }

    lateinit var cancelButton: ConstraintLayout

    lateinit var driverCallButton: ConstraintLayout

    lateinit var backHistoryButton: ConstraintLayout

    /**
     * Guards applyIconPadding so the cancel icon is enlarged once, even though showOrderButtons
     * can run many times.
     */
    private var imagePadded = false

    lateinit var closeAttrsButton: Button

    private var cancelClicked = false

    private fun bindButtons() {
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        backHistoryButton = findViewById(R.id.back_history_button)
        closeAttrsButton = findViewById(R.id.close_attrs)
    }

    private fun allOrdersCompleted(): Boolean {
        // An empty list yields false, so with no orders the cancel label is shown. Otherwise every
        // order must report isFinished for the close label.
        return if (orders.isEmpty()) false else orders.all { it?.isFinished() ?: true }
    }

    fun bindCancelAction() {
        setCancelAction(cancelButton)
    }

    private fun setCancelAction(container: ViewGroup?) {
        // The lambda becomes an OnClickListener on the button's inner clickable area. If no
        // listener is set at click time, nothing happens.
        setClickListener(container){
            listener?.run {
                onCancelOrder()
                cancelClicked = true
            }
        }
    }

    fun bindBackHistoryAction() {
        // Routes the back-history button to the same onCancelOrder callback as the cancel button.
        setCancelAction(backHistoryButton)
    }

    private fun setCancelButtonText(@StringRes stringRes: Int) {
        setButtonText(cancelButton, stringRes)
    }

    private fun setButtonText(container: ViewGroup?, @StringRes stringRes: Int) {
        // The composite buttons share child ids, so the text view is looked up inside the given
        // container; a missing container or child is ignored.
        container?.findViewById<TextView>(R.id.button_text)?.setText(stringRes)
    }

    fun bindCloseAttrsAction() {
        closeAttrsButton.setText(R.string.fragment_referral_code_checked_button)
        closeAttrsButton.setOnClickListener {
            listener?.onAttrsClosed()
        }
    }

    fun showCloseAttrs() {
        closeAttrsButton.visibility = View.VISIBLE
        backHistoryButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.INVISIBLE
    }

    fun showBackHistory() {
        setButtonText(backHistoryButton, R.string.renvino_menu_title)
        setButtonIcon(backHistoryButton, R.drawable.ic_back_to_history)
        backHistoryButton.visibility = View.VISIBLE
        driverCallButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.INVISIBLE
        closeAttrsButton.visibility = View.INVISIBLE
    }

    fun showOrderButtons() {

        if (allOrdersCompleted())
            setCancelButtonText(R.string.special_transport_close_bundle)
        else
            setCancelButtonText(R.string.special_transport_cancel_bundle)

        setButtonIcon(cancelButton, R.drawable.ic_order_cancel)
        // Without this flag each call would scale the padding again: a left padding of 8 becomes
        // 10 on the first call and 12 on the second.
        if (!imagePadded) {
            imagePadded = true
            val image = cancelButton.findViewById<ImageView>(R.id.order_button_image)
            applyIconPadding(image)
        }

        cancelButton.visibility = View.VISIBLE

        // The call button is shown when hasVtmPhoneNumber or hasDriverPhone returns true, and
        // hidden only when both return false.
        if (!BundlesStatusActivity.CrewCallHelper.hasVtmPhoneNumber() && !BundlesStatusActivity.CrewCallHelper.hasDriverPhone()) {
            driverCallButton.visibility = View.INVISIBLE
        } else {
            driverCallButton.visibility = View.VISIBLE
            setButtonText(driverCallButton, R.string.call_and_exit_dialog_call_btn)
            setButtonIcon(driverCallButton, R.drawable.ic_phone)
        }

        backHistoryButton.visibility = View.INVISIBLE
        closeAttrsButton.visibility = View.INVISIBLE
    }

    fun applyIconPadding(view: ImageView?) {
        view?.run {
            // All four sides use paddingLeft scaled by 1.25 and truncated, so a left padding of 10
            // gives 12 on every side.
            setPadding(
                (paddingLeft * 1.25f).toInt(),
                (paddingLeft * 1.25f).toInt(),
                (paddingLeft * 1.25f).toInt(),
                (paddingLeft * 1.25f).toInt()
            )
            requestLayout()
        }
    }

    init {
        initViews()
    }

    fun setListener(orderActionListener: OrderActionListener?) {
        listener = orderActionListener
    }

    fun setDisplayType(displayType: DisplayType?) {
        this.displayType = displayType
    }

    override fun showAlert() {
        // A null type leaves every button as it is.
        when(displayType) {
            DisplayType.ORDER -> showOrderButtons()
            DisplayType.HISTORY -> showBackHistory()
            DisplayType.ATTRS -> showCloseAttrs()
            null -> {}
        }
    }

    fun setCallDriverClickHandler(listener: OnClickListener?) {
        // Replaces any handler on the call button's clickable area; a null listener leaves the old
        // handler in place.
        setClickListener(driverCallButton, listener)
    }

    fun setDriverCallEnableState(enabled: Boolean) {
        setButtonEnabled(driverCallButton, enabled)
    }

    fun setClickListener(container: ViewGroup?, listener: OnClickListener?) {
        // Both arguments must be non-null. The listener goes on the order_button_clickable_back
        // child, not on the container itself.
        if (container != null && listener != null) {
            container.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener(listener)
        }
    }

    fun setButtonEnabled(container: ViewGroup?, enabled: Boolean) {
        container?.run {
            findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = enabled
            // A disabled button's icon drops to 45% opacity, and its clickable area stops taking
            // clicks.
            findViewById<ImageView>(R.id.order_button_image)?.alpha = if (enabled) 1f else 0.45f
        }
    }

    fun setButtonIcon(container: ViewGroup?, @DrawableRes drawableRes: Int) {
        container?.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(BitmapUtils.getDrawable(context, drawableRes))
    }

    companion object

    interface OrderActionListener {
        fun onCancelOrder()
        fun onAttrsClosed()
    }
}
