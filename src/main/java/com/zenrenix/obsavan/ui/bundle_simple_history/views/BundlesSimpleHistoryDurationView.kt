/*
 * Shows an order history item's work duration as whole hours under a fixed label. init inflates
 * the two-string layout and binds its views. showAlert, once historyItem is set, calls
 * setupDurationBlock. That method turns durationMinutes into hours and passes the text through
 * formatHours before displaying it.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem

class BundlesSimpleHistoryDurationView(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    private var dateTimeLabelTextView: TextView? = null
    private var dateTimeTextView: TextView? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_two_strings_view, this, true)

        findViews()
    }

    private fun findViews() {
        dateTimeLabelTextView = findViewById(R.id.date_time_label)
        dateTimeTextView = findViewById(R.id.date_time)
    }

    private fun setupDurationBlock(item: OrdersHistoryItem) {

        dateTimeLabelTextView?.setText(R.string.special_transport_request_work_duration)
        // Integer division truncates, so 150 minutes gives "2" and 59 minutes gives "0", which
        // formatHours turns into an empty string. A null duration becomes the string "null", which
        // has no digits and also ends up empty.
        dateTimeTextView?.text = formatHours((item.historyItemDetails?.durationMinutes?.let { it / 60 }).toString())

    }


    override fun showAlert() {
        historyItem?.run {
            setupDurationBlock(this)
        }
    }


    // Keeps only digits, drops leading zeros and formats the rest as hours
    fun formatHours(hours: CharSequence?): String {
        // Null or empty input returns an empty string without reading the format resource.
        if (!TextUtils.isEmpty(hours)) {
            var value = hours.toString()

            value = value.replace("\\D".toRegex(), "")
            value = value.replaceFirst("^0*".toRegex(), "")

            if (!TextUtils.isEmpty(value)) {
                // The hours string resource is used as a format pattern, with the cleaned digits
                // as its only argument.
                value = String.format(
                    context.getString(R.string.special_transport_request_hours_abbr),
                    value
                )

            } else {
                value = ""
            }

            return value
        }

        return ""
    }

}
