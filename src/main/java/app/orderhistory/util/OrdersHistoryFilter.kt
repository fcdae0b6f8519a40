/*
 * Filters order history items by a numeric type code and by finished or aborted state, returning a
 * new list that keeps the input order.
 */
package app.orderhistory.util

import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem

class OrdersHistoryFilter {

    /**
     * Type 0 keeps all items, 1 keeps normal orders, and 2 keeps family owner or member orders;
     * any other type gives an empty list. Passing true keeps finished items, and false keeps
     * aborted ones. For example, type 1 with false over a finished normal order, an aborted normal
     * order and an aborted family order returns only the aborted normal order.
     */
    fun filterByOrderType(
        type: Int,
        isOrderFinished: Boolean,
        ordersHistoryItemList: ArrayList<OrdersHistoryItem>
    ): ArrayList<OrdersHistoryItem> {
        val filtered = ArrayList<OrdersHistoryItem>()
        when (type) {
            0 -> for (historyItem in ordersHistoryItemList) {
                if (isOrderFinished) {
                    if (historyItem.isFinished) filtered.add(historyItem)
                } else {
                    if (historyItem.isAborted) filtered.add(historyItem)
                }
            }
            1 -> for (historyItem in ordersHistoryItemList) {
                if (!historyItem.isNormalOrder) continue
                if (isOrderFinished) {
                    if (historyItem.isFinished) filtered.add(historyItem)
                } else {
                    if (historyItem.isAborted) filtered.add(historyItem)
                }
            }
            2 -> for (historyItem in ordersHistoryItemList) {
                if (!(historyItem.isFamilyOwnerOrder || historyItem.isFamilyMemberOrder)) continue
                if (isOrderFinished) {
                    if (historyItem.isFinished) filtered.add(historyItem)
                } else {
                    if (historyItem.isAborted) filtered.add(historyItem)
                }
            }
        }
        return filtered
    }
}
