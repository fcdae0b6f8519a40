/*
 * Shows order-history entries as a list of OrdersHistoryAddressView rows. Each row is set to LIST
 * display with its alert shown and is handed to the base adapter's onItemClick. A null list
 * reports zero items, so no binding happens until setItems supplies one, and setItems itself makes
 * no notify call.
 */
package app.order.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView
import adapters.BaseAdapter

class OrdersHistoryAdapter : BaseAdapter<OrdersHistoryAdapter.AddressHolder>() {
    private var items: List<OrdersHistoryItem>? = null

    override fun getItemCount(): Int = items?.size ?: 0

    fun setItems(items: List<OrdersHistoryItem>?) {
        this.items = items
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): AddressHolder {
        // The row is built in code rather than inflated, so it needs explicit layout params: full
        // width, height wrapping its content.
        val itemView = OrdersHistoryAddressView(parent.context)
        itemView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return AddressHolder(itemView)
    }

    override fun onBindViewHolder(holder: AddressHolder, pos: Int) {
        // items!! is reached only when getItemCount was non-zero, which means the list was
        // non-null.
        if (pos >= 0 && pos < items!!.size) {
            holder.bind(items!![pos], pos)
        }
    }

    inner class AddressHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This cast holds because onCreateViewHolder only ever creates OrdersHistoryAddressView
         * rows.
         */
        val addressView = itemView as OrdersHistoryAddressView

        fun bind(item: OrdersHistoryItem?, pos: Int) {
            if (item == null) return

            addressView.setOrdersHistoryItem(item)
            addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST)
            addressView.showAlert()
            onItemClick(addressView, pos)
        }
    }
}
