/*
 * Tells DiffUtil how two order lists differ; either list may be null. A null list counts as an
 * empty list of size 0. Two rows are the same item when both orders are non-null and have the same
 * orderId. Their contents match only if the shown fields and the crew's driver and car ids are all
 * equal.
 */
package app.dialogs

import androidx.recyclerview.widget.DiffUtil
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
class JaldaToDiffCallback(
    private val oldList: List<JaldaToOrder>?,
    private val newList: List<JaldaToOrder>?
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList?.size ?: 0

    override fun getNewListSize() = newList?.size ?: 0

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldOrder = oldList?.get(oldItemPosition)
        val newOrder = newList?.get(newItemPosition)

        // A null entry on either side always counts as changed, so the row is bound again.
        if (oldOrder == null || newOrder == null) return false

        if (oldOrder.createTime != newOrder.createTime) return false
        if (oldOrder.state != newOrder.state) return false
        if (oldOrder.firstAddress != newOrder.firstAddress) return false
        if (oldOrder.sourceTimeFormatted != newOrder.sourceTimeFormatted) return false
        if (oldOrder.durationMinutes != newOrder.durationMinutes) return false

        // Compare crewInfo if at least one is present
        val oldCrew = oldOrder.crewInfo
        val newCrew = newOrder.crewInfo
        // Two null crews count as equal, and a crew on only one side counts as changed. Otherwise
        // only driverId and carId are compared, so changes to other crew fields do not cause a
        // rebind.
        if (oldCrew != null || newCrew != null) {
            if (oldCrew == null || newCrew == null) return false
            if (oldCrew.driverId != newCrew.driverId) return false
            if (oldCrew.carId != newCrew.carId) return false
        }

        return true
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldOrder = oldList?.get(oldItemPosition)
        val newOrder = newList?.get(newItemPosition)

        // orderId is the identity key, so a changed order with the same id is treated as an
        // update, not as a removal plus an insert.
        return oldOrder != null && newOrder != null && oldOrder.orderId == newOrder.orderId
    }

}
