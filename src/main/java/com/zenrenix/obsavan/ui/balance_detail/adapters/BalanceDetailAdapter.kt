/*
 * Shows an account's balance history as a RecyclerView list of date headers, dividers and
 * operation rows, and supplies the sticky-header callbacks that pin the current section's date at
 * the top. Items are passed in through setItems, and each item's view type ordinal selects the
 * layout inflated in onCreateViewHolder. ItemViewHolder.bind then fills header or content views
 * from the same list. Every date goes through resolveDate before it is formatted. The Context
 * field must be assigned before any binding happens, because icons, colors, titles and header
 * margins all read it.
 */
package com.zenrenix.obsavan.ui.balance_detail.adapters

import app.order.OrderFacade
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration
import app.payment.PaymentManager
import app.ordertime.OrderTimeManager
import language.LanguageManager
import logging.ErrorLogger
import balancelist.BalanceListItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import adapters.BaseAdapter

class BalanceDetailAdapter : BaseAdapter<BalanceDetailAdapter.ItemViewHolder>(),
    StickyHeaderDecoration.StickyHeaderCallbacks {
    /**
     * Filled by the component injection in the init block, so it is usable only after
     * construction.
     */
    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var paymentProvider: PaymentManager

    /**
     * Must be assigned before the first bind or sticky-header call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    private var items: List<BalanceListItem> = ArrayList()
    /**
     * Built once in init, so a later change of text direction or system locale does not reach an
     * adapter that already exists.
     */
    private val dateFormat: SimpleDateFormat
    private val timeFormat: SimpleDateFormat

    init {
        ObsavanApplication.getInstance().injector.component.injectBalanceDetailAdapter(this)
        // Left-to-right layouts separate the day, month and year with dots, and right-to-left
        // layouts use slashes; the field order stays the same.
        val dateFormatPattern = if (SystemUtils.isLeftToRight()) "dd.MM.yyyy" else "dd/MM/yyyy"
        dateFormat = SimpleDateFormat(dateFormatPattern, LanguageManager.getInstance().getSystemLocale())
        timeFormat = SimpleDateFormat("HH:mm", LanguageManager.getInstance().getSystemLocale())
    }

    /**
     * The bounds check makes an out-of-range position, including -1, count as not a header instead
     * of throwing, which getHeaderPositionForItem relies on.
     */
    override fun isHeaderPosition(position: Int): Boolean {
        return position in items.indices &&
            items[position].getViewType() == ViewType.HEADER
    }

    override fun getHeaderLayout(position: Int): Int {
        return R.layout.balance_list_item_header
    }

    /**
     * Binds the pinned header view for the decoration; view must be non-null and its root a
     * ConstraintLayout, otherwise the !! or the cast throws.
     */
    override fun bindHeader(view: View?, position: Int) {
        val item = items[position]
        val headerValueTextView =
            view!!.findViewById<TextView>(R.id.balance_list_item_header_value)
        val date = resolveDate(item)

        // Anchor the header value to the start or end edge depending on text direction
        val constraintSet = ConstraintSet()
        val header = view as ConstraintLayout
        // The set is cloned from the live header, so only the value's horizontal anchor changes
        // and every other constraint is kept.
        constraintSet.clone(header)

        if (SystemUtils.isLeftToRight()) {
            // The opposite edge is cleared first; if it stayed connected, the value would be
            // pinned to both sides and centered instead of sitting at one edge.
            constraintSet.clear(
                R.id.balance_list_item_header_value,
                ConstraintSet.END
            )

            // The medium_margin dimension is in pixels and is truncated by toInt, so 16.75 becomes
            // 16.
            constraintSet.connect(
                R.id.balance_list_item_header_value, ConstraintSet.START,
                R.id.balance_list_item_header_root, ConstraintSet.START,
                context.getResources().getDimension(R.dimen.medium_margin).toInt()
            )
        } else {
            constraintSet.clear(
                R.id.balance_list_item_header_value,
                ConstraintSet.START
            )

            constraintSet.connect(
                R.id.balance_list_item_header_value, ConstraintSet.END,
                R.id.balance_list_item_header_root, ConstraintSet.END,
                context.getResources().getDimension(R.dimen.medium_margin).toInt()
            )
        }
        constraintSet.applyTo(header)
        header.requestLayout()

        try {
            headerValueTextView.text = dateFormat.format(date)
            // Only switches the value to visible; it never hides it.
            if (headerValueTextView.visibility != View.VISIBLE) {
                headerValueTextView.visibility = View.VISIBLE
            }
        } catch (e: IllegalArgumentException) {
            loggingProvider.logException(e)
        }
    }

    // Nearest header at or above the item, or 0 if there is none
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var headerPosition = 0
        var position = itemPosition
        // Walks upward from the item. With items [H, C, C, H, C], position 2 checks 2, 1 and 0 and
        // returns 0, while position 4 checks 4 and 3 and returns 3. If no header is found, the
        // result is 0 even when row 0 is not a header.
        do {
            if (this.isHeaderPosition(position)) {
                headerPosition = position
                break
            }
        } while (--position >= 0)
        return headerPosition
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal is the view type integer that onCreateViewHolder maps back to a layout.
        return items[position].getViewType().ordinal
    }

    fun getItems(): List<BalanceListItem> {
        return items
    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView, so the caller has to
     * trigger the refresh.
     */
    fun setItems(itemsList: List<BalanceListItem>) {
        items = itemsList
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Any type other than HEADER or DIVIDER, including CONTENT, gets the content layout.
        val view: View = if (viewType == ViewType.HEADER.ordinal) {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_header, parent, false)
        } else if (viewType == ViewType.DIVIDER.ordinal) {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_divider, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_content, parent, false)
        }
        return ItemViewHolder(view)
    }

    companion object

    /**
     * Kept from shrinking because its ordinals serve as view type integers; reordering the
     * constants changes those integers.
     */
    @Keep
    enum class ViewType {
        HEADER,
        CONTENT,
        DIVIDER
    }

    /**
     * Serves all three layouts. Each view field stays null when the inflated layout has no
     * matching ID, which is why every field is nullable and accessed with ?.
     */
    inner class ItemViewHolder : RecyclerView.ViewHolder {
        val headerValue: TextView?
        val icon: ImageView?
        val title: TextView?
        val time: TextView?
        val value: TextView?

        constructor(itemView: View) : super(itemView) {
            headerValue =
                itemView
                    .findViewById(R.id.balance_list_item_header_value)
            icon =
                itemView
                    .findViewById(R.id.balance_list_item_content_icon)
            title = itemView
                .findViewById(R.id.balance_list_item_content_title)
            time = itemView
                .findViewById(R.id.balance_list_item_content_time)
            value = itemView
                .findViewById(R.id.balance_list_item_content_value)
        }

        fun bind(position: Int) {
            // A stale or invalid position leaves the holder untouched; DIVIDER rows also fall
            // through with nothing bound.
            if (position !in items.indices) {
                return
            }

            val item = items[position]
            if (item.getViewType() === ViewType.HEADER) {
                bindHeader(item)
            } else if (item.getViewType() === ViewType.CONTENT) {
                bindContent(item)
                bindIcon(item)
            }
        }

        fun bindIcon(item: BalanceListItem) {
            // Every operation kind is tinted with the same color. PASSED_POLL_BONUS, OTHER and any
            // unlisted kind all share ic_other.
            when (item.getOperationKind()) {
                AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_cancel_order_penalty,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.ORDER_PAYMENT -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_order_payment,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_add_balance,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.REFERRAL, AccountHistoryItem.OperationKind.REFERRER -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_referrer,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.PROMO_CODE -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_promo_code,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.PASSED_POLL_BONUS -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_other,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.OTHER -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_other,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_order_extra_operations,
                            R.color.order_history_header_text_color
                        )
                    )
                }

                else -> {
                    icon?.setImageDrawable(
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_other,
                            R.color.order_history_header_text_color
                        )
                    )
                }
            }
        }

        /**
         * Unlike resolveDate's fallback to the current moment, a null date here clears the text,
         * so a list header with no date shows nothing.
         */
        fun bindHeader(item: BalanceListItem) {
            val calendar = item.getDate()
            if (calendar != null) {
                val date = resolveDate(item)
                try {
                    // The Long milliseconds are accepted because DateFormat.format treats a Number
                    // as epoch milliseconds. A value it cannot format throws
                    // IllegalArgumentException, which is logged and leaves the previous text in
                    // place.
                    headerValue?.text = dateFormat.format(date.time)
                } catch (e: IllegalArgumentException) {
                    loggingProvider.logException(e)
                }
            } else {
                headerValue?.text = null
            }
        }

        fun bindContent(item: BalanceListItem) {
            title?.text = item.getTitle(context)

            // Shows only hours and minutes, because the day is already shown by the row's header.
            if (item.getDate() != null) {
                val date = resolveDate(item)
                time?.text = timeFormat.format(date)
            } else {
                time?.text = null
            }

            // Only EXPENSE is marked with a minus; every other operation type, including null,
            // shows a plus.
            val sumPrefix: String =
                if (item.getOperationType() === AccountHistoryItem.OperationType.EXPENSE) "-" else "+"
            // The !! below throws if the payment provider returns no pattern.
            val currencyFormat = paymentProvider.getFormatPattern()
            // Negative sums are clamped to zero, so the sign comes only from the operation type.
            // An EXPENSE of 150.0 with a pattern of %.2f shows -150.00, and an income of -20.0
            // shows +0.00.
            val sum = item.getSum().coerceAtLeast(0.0)
            value?.text =
                sumPrefix + String.format(localeProvider.getSystemLocale(), currencyFormat!!, sum)

            // Expenses use the regular history text color, and every other type uses the
            // check-mark color.
            value?.setTextColor(
                if (item.getOperationType() === AccountHistoryItem.OperationType.EXPENSE) {
                    ContextCompat.getColor(context, R.color.order_history_text_color)
                } else {
                    ContextCompat.getColor(context, R.color.check_mark_color)
                }
            )
        }
    }

    /**
     * Dates are shifted into the departure timezone of the order being formed, not the device's. A
     * missing date falls back to the current moment, so a header with no date shows today.
     */
    private fun resolveDate(item: BalanceListItem): Date {
        // The timezone is read from the order being formed on every call, so rows rebound after it
        // changes follow the new zone.
        val departureTimezone =
            OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone()
        val date: Date = if (item.getDate() != null) {
            OrderTimeManager.getInstance()
                .calendarInZone(item.getDate()!!.time, departureTimezone).time
        } else {
            Calendar.getInstance().time
        }
        return date
    }
}
