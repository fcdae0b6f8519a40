/*
 * Shows order status: a default hint, the assigned car's mark, colour and number, and optionally a
 * message rebuilt every second from an on-the-way title plus a coloured time suffix. showAlert
 * picks one of these states from createdOrder and uncreatedOrder. The timer is an Rx interval held
 * in timerSubscription: startTimer does nothing while a subscription exists, and stopTimer
 * disposes it and clears the field, so release and detaching always end it. setTimeProvider
 * supplies the time text, and setLogger receives timer errors. Without a time provider the suffix
 * is empty and the message stays uncoloured.
 */
package app.scan

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.select_crew.DoubleLineViewPlaceholder
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import logging.ErrorLogger
import injection.BaseOrderView
import app.ordertime.OrderTimeManager
import java.util.concurrent.TimeUnit

class VehicleStateView(context: Context) : BaseOrderView(context) {

    private var orderInfoView: TextView? = null
    private var crewMarkView: TextView? = null
    private var crewColorView: TextView? = null
    private var crewNumberView: TextView? = null
    private var crewBackView: View? = null
    private var placeholder: DoubleLineViewPlaceholder? = null
    private var placeholderBackView: View? = null
    /**
     * Non-null exactly while a timer subscription exists; startTimer and showOrderInfo test it to
     * avoid a second timer.
     */
    private var timerSubscription: Disposable? = null

    private var logger: ErrorLogger? = null
    private var timeProvider: OrderTimeManager? = null

    init {
        initViews()
    }

    fun setLogger(logger: ErrorLogger) {
        this.logger = logger
    }

    fun setTimeProvider(timeProvider: OrderTimeManager) {
        this.timeProvider = timeProvider
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_vehicle_sharing_state_view, this, false)
            .also {
                addView(it)
                bindViews()
                reserveSlot()
            }
    }

    private fun bindViews() {
        orderInfoView = findViewById(R.id.order_info)
        crewMarkView = findViewById(R.id.crew_mark)
        crewColorView = findViewById(R.id.crew_color)
        crewNumberView = findViewById(R.id.crew_number)
        crewBackView = findViewById(R.id.crew_back)
        placeholder = findViewById(R.id.double_line_placeholder)
        placeholderBackView = findViewById(R.id.double_line_placeholder_back)
        placeholder?.cancelAnimations()
    }

    private fun reserveSlot() {
    }

    fun setPlaceholderVisible(isVisible: Boolean) {
        if (isVisible) {
            placeholder?.startAnimations()
        } else {
            placeholder?.cancelAnimations()
        }
        placeholderBackView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        placeholder?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The car fields are always shown, even when their texts are null. Turning the timer off
     * clears and hides the info text.
     */
    fun showOrderInfo(
        showTimer: Boolean,
        carMark: String?,
        carColor: String?,
        carNumber: String?
    ) {
        if (showTimer) {
            // The placeholder text is written only before the first subscription, so it cannot
            // overwrite a message that a running timer already delivered.
            if (timerSubscription == null) {
                // Shown until the timer delivers its first message
                val defaultMessage = "$currentMessage\n00:00"
                orderInfoView?.text = defaultMessage
            }
            startTimer()
        } else {
            stopTimer()
            orderInfoView?.text = null
        }
        orderInfoView?.visibility = if (showTimer) View.VISIBLE else View.GONE
        crewMarkView?.text = carMark
        crewMarkView?.visibility = View.VISIBLE
        crewColorView?.text = carColor
        crewColorView?.visibility = View.VISIBLE
        crewNumberView?.text = carNumber
        crewNumberView?.visibility = View.VISIBLE
        crewBackView?.visibility = View.VISIBLE
    }

    fun showDefaultState() {
        stopTimer()
        crewMarkView?.text = null
        crewMarkView?.visibility = View.GONE
        crewColorView?.text = null
        crewColorView?.visibility = View.GONE
        crewNumberView?.text = null
        crewNumberView?.visibility = View.GONE
        crewBackView?.visibility = View.GONE
        orderInfoView?.text = context.getText(R.string.order_info_text_sharing)
        orderInfoView?.visibility = View.VISIBLE
    }

    fun hideOrderInfo() {
        crewMarkView?.text = null
        crewMarkView?.visibility = View.GONE
        crewColorView?.text = null
        crewColorView?.visibility = View.GONE
        crewNumberView?.text = null
        crewNumberView?.visibility = View.GONE
        crewBackView?.visibility = View.GONE
    }

    override fun showAlert() {
        when {
            // A created order with car info gets the timer and the car fields. Without car info
            // the car fields are hidden, but the timer still runs in the info text.
            createdOrder != null -> if (hasCreatedOrderCar()) {
                showOrderInfo(
                    true,
                    createdOrder?.crewInfo?.carMark,
                    createdOrder?.crewInfo?.carColor,
                    createdOrder?.crewInfo?.carNumber
                )
            } else {
                hideOrderInfo()
                startTimer()
            }
            // An order that is not yet created shows its car without a timer, or the default state
            // when it has no car.
            uncreatedOrder != null -> uncreatedOrder?.car?.let {
                showOrderInfo(false, it.carMark, it.carColor, it.carNumber)
            } ?: showDefaultState()
            else -> showDefaultState()
        }
    }

    fun hasCreatedOrderCar(): Boolean {
        // True only when crewInfo exists and its isEmpty() returns false.
        return createdOrder?.crewInfo != null && createdOrder?.crewInfo?.isEmpty() == false
    }

    // Rebuilds the on-the-way message once per second
    private fun startTimer() {
        if (timerSubscription == null) {
            // The first tick fires at once. onBackpressureLatest keeps only the newest tick if
            // messages are consumed slowly. Each message is built on the interval's scheduler, and
            // only observeOn moves the text update onto the main thread.
            timerSubscription = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .flatMap { createMessageStream(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNextSuccess, this::onNextFailure)
        }
    }

    private fun stopTimer() {
        timerSubscription?.dispose()
        timerSubscription = null
    }

    fun onNextFailure(throwable: Throwable?) {
        // A null throwable or a missing logger means nothing is logged.
        throwable?.let { logger?.log(it) }
    }

    fun onNextSuccess(message: Spannable?) {
        // Set as SPANNABLE so the colour span on the time suffix is kept.
        orderInfoView?.setText(message, TextView.BufferType.SPANNABLE)
        orderInfoView?.requestLayout()
    }

    fun createMessageStream(tick: Long): Flowable<Spannable> {
        return Flowable.defer { Flowable.fromCallable { autoSearchMessage } }
    }

    private val autoSearchMessage: Spannable
        get() {
            val suffix = timeSuffix
            return buildColoredText(currentMessage, suffix)
        }

    private val currentMessage: String
        get() = context.getString(R.string.vehicle_sharing_on_the_way_title)

    private val timeSuffix: String
        get() = timeProvider?.getMhOrderTimeText() ?: ""

    /**
     * The time is appended directly, with no separator. For example, a 10-character message plus
     * "05:12" gives 15 characters, with the colour span covering 10 to 15.
     */
    fun buildColoredText(message: String, time: String): Spannable {
        // If either part is empty, only the plain message is returned, so an empty time suffix
        // adds no span.
        if (message.isEmpty() || time.isEmpty()) {
            return SpannableString(message)
        }
        val fullText = message + time
        return SpannableString(fullText)
            .apply {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.vehicle_sharing_on_the_way_text_color
                        )
                    ),
                    fullText.length - time.length,
                    fullText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
    }

    /**
     * Pixel size of the dimension resource, read fresh on each access.
     */
    val infoTextHeight: Int
        get() = context.resources.getDimensionPixelSize(R.dimen.vehicle_sharing_approximate_content_size)

    val itemHeightForSelectionHeight: Int
        get() = context.resources.getDimensionPixelSize(R.dimen.vehicle_sharing_approximate_crew_select_size)

    override fun release() {
        stopTimer()
    }

    /**
     * The timer is stopped before the superclass detach, so no further ticks update a detached
     * view.
     */
    override fun onDetachedFromWindow() {
        stopTimer()
        super.onDetachedFromWindow()
    }
}
