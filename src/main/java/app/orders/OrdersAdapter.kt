/*
 * Feeds a RecyclerView one row per order: it inflates the current-order item layout, keeps its
 * four text views in a holder, and on each bind copies the order's number, state, time and
 * departure title into them before passing the row view and position to the base adapter's
 * onItemClick.
 */
package app.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import adapters.BaseAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.Order

/** Lists the client's current taxi orders: number, state, departure time and address. */
class OrdersAdapter : BaseAdapter<OrdersAdapter.OrderHolder>() {

    /** Null counts as an empty list. */
    var orders: List<Order>? = ArrayList()

    override fun getItemCount(): Int = orders?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderHolder =
        OrderHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_current_order, parent, false))

    override fun onBindViewHolder(holder: OrderHolder, position: Int) {
        // The non-null assertion holds because getItemCount reports 0 for a null list, so the
        // RecyclerView binds no rows then.
        val order = orders!![position]
        holder.numberView.text = "\u2116${order.orderId}"
        holder.stateView.text = order.stateDesc
        holder.timeView.text = order.sourceTimeInPrettyFormat
        // A missing departure address sets the text to null, which leaves the view empty.
        holder.addressView.text = order.departureAddress?.title
        onItemClick(holder.itemView, position)
    }

    class OrderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberView: TextView = itemView.findViewById(R.id.order_item_id)
        val stateView: TextView = itemView.findViewById(R.id.order_status)
        val timeView: TextView = itemView.findViewById(R.id.date_time)
        val addressView: TextView = itemView.findViewById(R.id.departure_title)
    }
}
