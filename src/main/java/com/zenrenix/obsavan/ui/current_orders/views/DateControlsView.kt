/*
 * Builds a one-row date bar in code: a back arrow, a centred date label that takes the spare
 * width, and a forward arrow. Each click is passed to the DateChangeListener when one is set. The
 * view keeps no date of its own, so the owner has to set new text with setDateTextString after
 * each previous, next or picker event.
 */
package com.zenrenix.obsavan.ui.current_orders.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

/**
 * The date filter of the order lists: previous day, the shown date (a tap asks for the date
 * picker) and next day. The owner sets the text and reacts through DateChangeListener.
 */
class DateControlsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseCustomView(context, attrs) {

    /**
     * Layout and clicks are the same for both values; the value is only stored by setType and read
     * back through type.
     */
    enum class DateControlsType {
        HISTORY, CURRENT
    }

    interface DateChangeListener {
        fun onDatePickerRequested()
        fun onPreviousDay()
        fun onNextDay()
    }

    /**
     * The private setter leaves setType as the only way to change this from outside.
     */
    var type = DateControlsType.CURRENT
        private set
    /**
     * While this is null, taps on the arrows and the label do nothing.
     */
    private var listener: DateChangeListener? = null
    private val dateText = TextView(context)

    init {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val previous = ImageView(context)
        previous.setImageResource(R.drawable.ic_arrow_back)
        previous.setOnClickListener { listener?.onPreviousDay() }
        val next = ImageView(context)
        next.setImageResource(R.drawable.ic_arrow_back)
        // The forward arrow reuses the back-arrow drawable, turned half a circle so that it points
        // the other way.
        next.rotation = 180f
        next.setOnClickListener { listener?.onNextDay() }
        dateText.gravity = Gravity.CENTER
        dateText.setOnClickListener { listener?.onDatePickerRequested() }
        row.addView(previous)
        // A width of 0 with weight 1 lets the label fill all the space the two arrows leave, which
        // pushes the forward arrow to the right edge.
        row.addView(dateText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(next)
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setType(type: DateControlsType) {
        this.type = type
    }

    fun setListener(listener: DateChangeListener?) {
        this.listener = listener
    }

    fun setDateTextString(text: String?) {
        dateText.text = text
    }

    override fun showAlert() {}
}
