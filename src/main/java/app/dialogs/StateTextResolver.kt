/*
 * Turns an order's status into a display string for two order models. History items hold a raw
 * state code, which JaldaToStatus.fromCode converts; live orders already hold a JaldaToStatus. A
 * null item, or a status with no branch, gives an empty string. For NEW, the text depends on
 * whether a crew is attached.
 */
package app.dialogs

import android.content.Context
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2 as JaldaToOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus

object StateTextResolver {
    fun getStateText(item: OrdersHistoryItem?, context: Context): String {
        item ?: return ""
        when (JaldaToStatus.fromCode(item.state)) {
            // A history item in NEW with no assignedCrew gets the no-prior text, and any crew at
            // all gets the prior text.
            JaldaToStatus.NEW -> if (item.assignedCrew == null) {
                return context.getString(R.string.sp_transport_state_new_no_prior)
            } else {
                return context.getString(R.string.sp_transport_state_new_prior)
            }
            JaldaToStatus.WAITING_CONFIRM -> return context.getString(R.string.sp_transport_state_waiting_confirm)
            JaldaToStatus.CREW_AT_PLACE -> return context.getString(R.string.sp_transport_state_crew_at_place)
            JaldaToStatus.CLIENT_INSIDE -> return context.getString(R.string.sp_transport_state_client_inside)
            // All four statuses share the crew-assigned text, including DRIVER_REFUSED.
            JaldaToStatus.CREW_ASSIGNED,
            JaldaToStatus.CREW_IN_QUEUE,
            JaldaToStatus.MOVING_TO_SOURCE,
            JaldaToStatus.DRIVER_REFUSED -> return context.getString(R.string.sp_transport_state_crew_assigned)
            // Finished and aborted texts exist only in this history resolver.
            JaldaToStatus.CALC_COMPLETED,
            JaldaToStatus.PAY_TYPE_DEFINED,
            JaldaToStatus.FINISHED -> return context.getString(R.string.special_transport_work_status_client_finished)
            JaldaToStatus.ABORTED -> return context.getString(R.string.special_transport_work_status_client_aborted)
            else -> {}
        }
        // Reached when the converted status matches no branch above.
        return ""
    }

    fun getOrderStateText(order: JaldaToOrder?, context: Context): String {
        order ?: return ""
        // state is already an enum here, so no code conversion is done.
        when (order.state) {
            JaldaToStatus.NEW -> if (order.crewInfo != null) {
                return context.getString(R.string.sp_transport_state_new_prior)
            } else return context.getString(R.string.sp_transport_state_new_no_prior)
            JaldaToStatus.WAITING_CONFIRM -> return context.getString(R.string.sp_transport_state_waiting_confirm)
            JaldaToStatus.CREW_AT_PLACE -> return context.getString(R.string.sp_transport_state_crew_at_place)
            JaldaToStatus.CLIENT_INSIDE -> return context.getString(R.string.sp_transport_state_client_inside)
            // These four statuses map to the same text as in getStateText.
            JaldaToStatus.CREW_ASSIGNED,
            JaldaToStatus.CREW_IN_QUEUE,
            JaldaToStatus.MOVING_TO_SOURCE,
            JaldaToStatus.DRIVER_REFUSED -> return context.getString(R.string.sp_transport_state_crew_assigned)
            else -> {}
        }
        // Unlike getStateText, CALC_COMPLETED, PAY_TYPE_DEFINED, FINISHED and ABORTED also end
        // here and give an empty string.
        return ""
    }
}
