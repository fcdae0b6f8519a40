package app.history2

import balancelist.BalanceListItem
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem
import java.util.Comparator

class AccountHistoryComparator : Comparator<AccountHistoryItem> {

    override fun compare(item1: AccountHistoryItem, item2: AccountHistoryItem): Int {
        return compareCreateTime(item1, item2)
    }

    /**
     * Items with a null, empty or unparsable create time compare equal to any other item, and so
     * do items whose two times are equal.
     */
    fun compareCreateTime(item1: AccountHistoryItem, item2: AccountHistoryItem): Int {
        if (item1.createTime == null || item1.createTime!!.isEmpty()) {
            return 0
        }

        if (item2.createTime == null || item2.createTime!!.isEmpty()) {
            return 0
        }

        // Both times must be in yyyyMMddHHmmss form, fourteen digits from year down to second.
        val leftDate = BalanceListItem.parseDate("yyyyMMddHHmmss", item1.createTime)
        val rightDate = BalanceListItem.parseDate("yyyyMMddHHmmss", item2.createTime)

        if (leftDate == null || rightDate == null) {
            return 0
        }

        // Newest entries first
        return rightDate.compareTo(leftDate)
    }
}
