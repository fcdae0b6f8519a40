/*
 * Groups stateless helpers for order history that read shared singletons such as OrderFacade,
 * OrderTimeManager, OrdersHistoryManager and CreatedOrders instead of keeping their own state.
 * Time checks pass the current moment through OrderTimeManager before comparing it with order
 * times. The title text depends on whether OrdersHistoryManager has finished loading. Two helpers
 * change shared state: detecting an active order clears the application session, and updating an
 * item pushes several marks into the history manager.
 */
package app.orderhistory.util

import android.content.Context
import android.text.TextUtils
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrders
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.PhoneUtils
import history.provider.OrdersHistoryManager
import java.util.Calendar
import java.util.Date
import jaldato.JaldaToRepository

class OrderHistoryUtils {

    fun isFeedbackAvailable(item: OrdersHistoryItem?, ignoreFinishTime: Boolean): Boolean {
        if (item == null) return false
        if (item.feedback != null) return false
        if (!item.isFinished) return false
        if (item.isFamilyOwnerOrder) return false
        // Feedback is only offered for finished orders that have no feedback yet and are not the
        // family owner's, and, unless the finish time is ignored, only when a finish time is known.
        if (ignoreFinishTime) return true
        if (TextUtils.isEmpty(item.finishTimeIso)) return false

        // A limit of zero keeps feedback available without a time limit
        val orderPhoneLimit = OrderFacade.getInstance().orderPhoneLimit
        if (orderPhoneLimit == 0) return true

        // The deadline is the finish time plus the limit in minutes. With a finish at 12:00 and a
        // limit of 30, the deadline is 12:30, so a local time of 12:29 gives true and 12:30 gives
        // false.
        val finishTime = DateTimeHelper.parseIsoCalendar(item.finishTimeIso)
        finishTime.add(Calendar.MINUTE, orderPhoneLimit)
        val finishMillis = finishTime.timeInMillis
        val now = Calendar.getInstance()
        // Now is converted with OrderTimeManager.toLocalTime before it is compared with the parsed
        // finish time.
        now.time = OrderTimeManager.getInstance().toLocalTime(Date())
        return finishMillis > now.timeInMillis
    }

    /**
     * Returns the first index whose orderId matches, or -1 for a null item, a null list or no
     * match. Every element is cast to OrdersHistoryItem, so the list must hold only that type.
     */
    fun indexOfOrder(item: OrdersHistoryItem?, list: List<*>?): Int {
        if (item == null) return -1
        list?.let {
            for (i in it.indices)
                if ((it[i] as OrdersHistoryItem).orderId == item.orderId) return i
        }
        return -1
    }

    fun getOrderTitle(item: OrdersHistoryItem?): String? {
        if (item != null) {
            val manager = OrdersHistoryManager.getInstance()
            // The creation time is parsed, shifted to server time, then formatted back into date
            // text.
            val dateText = manager.formatDate(OrderTimeManager.getInstance().toServerTime(manager.parseDate(item.createTime)))
            // Until history is loaded only the date is returned. After that the title is "address,
            // date", or null if either part is null.
            if (!OrdersHistoryManager.getInstance().isLoaded) return dateText
            val addressText = manager.formatItem(item)
            if (dateText != null && addressText != null) return "$addressText, $dateText"
        }
        return null
    }

    fun hasSelectedFeedback(orderProvider: OrderFacade): Boolean {
        val answersAttributes = orderProvider.getAnswersAttributes(true)
        if (answersAttributes != null && answersAttributes.isNotEmpty()) {
            for (answersAttribute in answersAttributes) {
                if (answersAttribute != null && answersAttribute.isSelectedFeedback) return true
            }
        }
        return false
    }

    fun callPhone(context: Context, phone: String) {
        if (phone.isNotEmpty()) {
            PhoneUtils.dialPhone(context, phone)
        }
    }

    /**
     * Besides reporting an active order, this clears the application session whenever one exists.
     */
    fun hasActiveOrder(): Boolean {
        if (CreatedOrders.getInstance().active != null) {
            ApplicationProvider.getInstance().clearSession()
            return true
        }
        return false
    }

    /**
     * Resets the multi-stop flag, sets the item flag, then applies each mark in a fixed order; the
     * shared mark is added only when the flag is true.
     */
    fun updateHistoryProviders(
        historyItem: OrdersHistoryItem,
        flag: Boolean,
        historyProvider: OrdersHistoryManager,
        jaldaToProvider: JaldaToRepository
    ) {
        jaldaToProvider.isMultiStop = false
        historyProvider.setItemFlag(historyItem, flag)
        historyProvider.markAsRepeated(historyItem)
        historyProvider.markAsCancelled(historyItem)
        historyProvider.markAsRated(historyItem)
        historyProvider.markAsEdited(historyItem)
        historyProvider.markAsViewed(historyItem)
        if (flag) historyProvider.markAsShared(historyItem)
    }
}
