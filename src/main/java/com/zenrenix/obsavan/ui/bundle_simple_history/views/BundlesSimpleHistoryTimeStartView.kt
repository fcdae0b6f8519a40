/*
 * Shows a title and the start time of a history item. The stored time is parsed from a fixed
 * fourteen-digit pattern, passed through timeProvider.toServerTime, and written back as hours and
 * minutes followed by month, day and year in the device locale. Dependencies are injected in init
 * before the layout is inflated, so timeProvider is set before showAlert can reach setupDateTime.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.ui.base.BaseCustomView
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

class BundlesSimpleHistoryTimeStartView(
  context: Context,
  attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    private var dateTimeLabel: TextView? = null
    private var dateTimeValue: TextView? = null

    @Inject
    lateinit var timeProvider: OrderTimeManager

    override fun showAlert() {
		// The local copy allows the smart cast. With a null item, both texts are left as they
		// were.
		val item = historyItem
		if (item != null) {
			setupDateTime(item)
		}
	}

    init {
        injectDependencies()
        inflateLayout()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundlesSimpleHistoryTimeStartView(this)
    }

    private fun inflateLayout() {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.orders_history_two_strings_view, this, true)

        bindViews()
    }

    private fun bindViews() {
        dateTimeLabel  = findViewById(R.id.date_time_label)
        dateTimeValue = findViewById(R.id.date_time)
    }

    private fun setupDateTime(item: OrdersHistoryItem) {
        dateTimeLabel?.text = context?.getText(R.string.sp_transpoort_date_time_title).toString()

        // The input must match year, month, day, hour, minute and second digits with no
        // separators. Locale.US keeps parsing independent of the device locale.
        val dateFormatSource = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        val originDate: Date? = try {
            // A missing sourceTime is parsed as an empty string. That fails with a ParseException,
            // which clears the value text and returns before any formatting.
            dateFormatSource.parse(item.sourceTime ?: "")
        } catch (e: ParseException) {
            dateTimeValue?.text = ""
            return
        }
        val localDate: Date = timeProvider.toServerTime(originDate)

        val dateFormatWrite = SimpleDateFormat(dateTimeFormat, Locale.getDefault())
        dateTimeValue?.text  = dateFormatWrite.format(localDate)
    }

    /**
     * Initialised after the init block runs, which causes no problem because only setupDateTime
     * reads it.
     */
    private val dateTimeFormat = "HH:mm MM.dd.yyyy"
}
