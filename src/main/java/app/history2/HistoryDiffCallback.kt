/*
 * Tells DiffUtil how two lists of BalanceListItem line up. Items are matched by operationId or,
 * for the -1 and -2 kinds, by numeric id.
 */
package app.history2

import androidx.recyclerview.widget.DiffUtil
import balancelist.BalanceListItem

class HistoryDiffCallback(private val oldItems: List<BalanceListItem>,
                          private val newItems: List<BalanceListItem>)
    : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    /**
     * Reuses the identity check, so any pair DiffUtil has matched is also reported as having the
     * same contents.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return areItemsTheSame(oldItemPosition, newItemPosition)
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        // Two positive operationIds decide the match alone. For example, 5 and 5 match, while 5
        // and 7 do not.
        if (oldItem.operationId > 0 && newItem.operationId > 0) {
            return oldItem.operationId == newItem.operationId
        }
        // When both items share the kind -1 or -2, their ids are parsed from string form. An id
        // that fails to parse, such as "abc", falls through to false.
        if (oldItem.operationId == -1 && newItem.operationId == -1 || oldItem.operationId == -2 && newItem.operationId == -2) {
            try {
                return java.lang.Long.parseLong(oldItem.id.toString()) == java.lang.Long.parseLong(newItem.id.toString())
            } catch (e: NumberFormatException) {
            }
        }
        return false
    }
}
