package app.history2

import balancelist.BalanceListItem
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem
import java.util.Comparator

class AccountHistoryComparator : Comparator<AccountHistoryItem> {

    override fun compare(item1: AccountHistoryItem, item2: AccountHistoryItem): Int {
        return compareCreateTime(item1, item2)
    }

    /**
     * Items with a null, empty or unparsable create time sort after all other items and compare
     * equal to each other, and so do items whose two times are equal.
     */
    fun compareCreateTime(item1: AccountHistoryItem, item2: AccountHistoryItem): Int {
        // Both times must be in yyyyMMddHHmmss form, fourteen digits from year down to second.
        val leftDate = if (item1.createTime == null || item1.createTime!!.isEmpty()) null
            else BalanceListItem.parseDate("yyyyMMddHHmmss", item1.createTime)
        val rightDate = if (item2.createTime == null || item2.createTime!!.isEmpty()) null
            else BalanceListItem.parseDate("yyyyMMddHHmmss", item2.createTime)

        if (leftDate == null || rightDate == null) {
            return if (leftDate == null && rightDate == null) 0 else if (leftDate == null) 1 else -1
        }

        // Newest entries first
        return rightDate.compareTo(leftDate)
    }
}
