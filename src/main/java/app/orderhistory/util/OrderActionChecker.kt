/*
 * Decides whether the feedback, repeat and cancel actions are offered for an order history item.
 * The decision uses PaymentManager flags and the client the item belongs to. The item is matched
 * to a ClientInfo by its clientId in ClientInfoManager's client list, falling back to the current
 * client, and that client drives both the family-account check and eligibility. Each action rule
 * is a short-circuit AND chain, so later checks, including the client lookup, run only when the
 * earlier ones pass.
 */
package app.orderhistory.util

import android.content.Context
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import app.payment.PaymentManager
import requirements.RequirementsRepository
import app.drararex.DraraRexManager
import clientinfo.ClientInfoManager
import er.SafetyChecker

class OrderActionChecker {

    /**
     * checkExtraCondition uses this for deeplink payments; setting it to null makes that check
     * return false.
     */
    @JvmField
    var feedbackHelper: SafetyChecker? = SafetyChecker()

    /**
     * The last clause treats a limit of 0 as no cap; otherwise crewTypeId must be below the limit,
     * so limit 3 allows crewTypeId 2 but not 3.
     */
    fun isFeedbackAllowed(
        paymentManager: PaymentManager,
        clientInfoManager: ClientInfoManager,
        item: OrdersHistoryItem?
    ): Boolean =
        isProviderEnabled(paymentManager) &&
        isClientEligible(paymentManager, clientInfoManager, item) &&
        (paymentManager.limit == 0 || paymentManager.crewTypeId < paymentManager.limit)

    /**
     * Passing false as the default means that when neither a matching client nor a current client
     * exists, the item is not treated as a family account and this check passes.
     */
    fun isOrderRepeatAllowed(
        paymentManager: PaymentManager,
        context: Context,
        clientInfoManager: ClientInfoManager,
        item: OrdersHistoryItem?
    ): Boolean =
        !isFamilyAccountForItem(false, clientInfoManager, item) &&
        paymentManager.isPaymentSystemAvailable &&
        !paymentManager.hasSbpCard() &&
        isClientEligible(paymentManager, clientInfoManager, item)

    /**
     * Like the repeat rule, but it requires card payment support instead of general availability,
     * excludes SberPay instead of SBP cards, and adds checkExtraCondition last.
     */
    fun isOrderCancelAllowed(
        paymentManager: PaymentManager,
        context: Context,
        clientInfoManager: ClientInfoManager,
        item: OrdersHistoryItem?
    ): Boolean =
        !isFamilyAccountForItem(false, clientInfoManager, item) &&
        paymentManager.isCardPaymentSupported &&
        !paymentManager.hasSberPayCard() &&
        isClientEligible(paymentManager, clientInfoManager, item) &&
        checkExtraCondition(paymentManager, context)

    fun isProviderEnabled(paymentManager: PaymentManager): Boolean =
        paymentManager.isCashlessEnabled && !paymentManager.isCashAllowed

    fun isProviderFlagSet(paymentManager: PaymentManager): Boolean =
        paymentManager.isEligibleForPayment

    fun isOrderAllowedForProvider(paymentManager: PaymentManager): Boolean =
        paymentManager.isCashlessEnabled && !paymentManager.isCashAllowed && paymentManager.isCardsEnabled

    /**
     * Deeplink payments depend on whether the helper reports itself available for the context; all
     * other payments fall back to the push-payment flag.
     */
    fun checkExtraCondition(paymentManager: PaymentManager, context: Context): Boolean =
        if (paymentManager.isDeeplinkPayment) feedbackHelper?.isAvailable(context) ?: false
        else paymentManager.isPushPayment

    /**
     * A null item or a clientId of 0 or less skips the search, and a null or empty client list, or
     * no matching id, falls through. In all of these cases the result is the current client, which
     * itself may be null.
     */
    fun getClientInfoForItem(item: OrdersHistoryItem?, clientInfoManager: ClientInfoManager): ClientInfo? {
        if (item != null) {
            val clientId = item.clientId
            if (clientId > 0) {
                clientInfoManager.clients
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { clients ->
                        for (clientInfo in ArrayList(clients)) {
                            if (clientInfo != null && clientInfo.id == clientId) return clientInfo
                        }
                    }
            }
        }
        return clientInfoManager.getCurrentClient()
    }

    fun getRequirementForCrewGroup(
        draraRexManager: DraraRexManager?,
        requirementsRepository: RequirementsRepository?,
        item: OrdersHistoryItem?
    ): Requirement? {
        if (item == null) return null
        // An item without a crew group looks up crew type id 0. A null manager or repository
        // yields null.
        val crewType = draraRexManager?.getCrewTypeById(item.crewGroup?.crewTypeId ?: 0)
        return requirementsRepository?.findByCrewType(crewType)
    }

    fun isFamilyAccountForItem(
        defaultValue: Boolean,
        clientInfoManager: ClientInfoManager,
        item: OrdersHistoryItem?
    ): Boolean {
        val clientInfo = getClientInfoForItem(item, clientInfoManager)
        return clientInfo?.isFamilyAccountForSimpleUser ?: defaultValue
    }

    /**
     * With no client, only the cashless and cash flags decide. With a client, that client must
     * also be a family super user, a personal account or an entity client.
     */
    fun isClientEligible(
        paymentManager: PaymentManager,
        clientInfoManager: ClientInfoManager,
        item: OrdersHistoryItem?
    ): Boolean {
        val clientInfo = getClientInfoForItem(item, clientInfoManager)
        return if (clientInfo == null) {
            paymentManager.isCashlessEnabled() && !paymentManager.isCashAllowed
        } else paymentManager.isCashlessEnabled() && !paymentManager.isCashAllowed &&
            (clientInfo.isFamilyAccountForSuperUser ||
             clientInfo.isPersonalAccount ||
             clientInfo.isEntityClientType)
    }
}
