/*
 * Stores and reads the payment choices for each order and each client in AppPreferences. Each key
 * joins a prefix, an order or person part, the program key and sometimes a client key. Most
 * methods first call updateProgramKey, updateOrderId or updateClientKey. These refresh the shared
 * static fields from the selected city program, the order held by OrderFacade and the client info,
 * and the read or write is skipped when a part it needs is empty. Because the fields are shared
 * and rewritten on every update call, key helpers such as getCardPaymentInProgressKey read
 * whatever value was last set. With no created order the order part becomes "0", which is also the
 * part used by the default-selection keys.
 */
package app.payment3;

import app.order.OrderFacade;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;

import app.payment.PaymentManager;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import app.preferences.AppPreferences;

public abstract class PaymentPrefs {
    /**
     * Program key set by the last updateProgramKey call. Almost every key includes it, so stored
     * choices stay separate for each program.
     */
    public static String programKey;
    /**
     * The current order id as text, or "0" when no order has been created.
     */
    public static String orderId;
    /**
     * Client part of the card-selection keys, taken from the created order's client id or else
     * from getClientId.
     */
    public static String clientKey;

    public static String getGpayTransactionKey(String str) {
        // Reads programKey without refreshing it, so the key depends on the last update call made
        // by the caller.
        return "gpay_tran" + str + programKey + getClientId();
    }

    public static String getOrderPayCardId(long orderId) {
        // Returns an empty string rather than null when no program key can be found.
        return updateProgramKey() ? AppPreferences.getString("order_pay_card_id" + orderId + programKey) : "";
    }

    public static String getDefaultPaymentType(int personId) {
        // Same key shape as a per-order payment type under order "0", so a type saved while no
        // order exists lands here. Example: program "P" and person 12 give
        // "selected_payment_type0P12".
        return updateProgramKey() ? AppPreferences.getString("selected_payment_type0" + programKey + personId) : null;
    }

    public static String getDefaultCardId(String personKey) {
        String cardId = null;
        // A null or empty person key, a missing program key and an empty stored value all return
        // null, so callers check for a single "no card" value.
        if (personKey == null || personKey.isEmpty() || !updateProgramKey()) {
            return null;
        }

        cardId = AppPreferences.getString("selected_card_id0" + programKey + personKey);
        if (cardId == null || cardId.isEmpty()) {
            return null;
        }

        return cardId;
    }

    public static String getSelectedCardId() {
        // Looks up the selected card for the current order, or order "0" when none exists.
        return updateOrderId() ? getSelectedCardId(orderId) : null;
    }

    public static String getSelectedCardId(String key) {
        return updateProgramKey() && updateClientKey() ? AppPreferences.getString("selected_card_id" + key + programKey + clientKey) : null;
    }

    public static String getSelectedCardId(String clientKey, String orderKey) {
        // The parameter clientKey hides the field, so the stored client key is named through the
        // class. This overload does not refresh programKey and does not include it in the key.
        return !TextUtils.isEmpty(clientKey) && !TextUtils.isEmpty(orderKey) && updateClientKey() ? AppPreferences.getString("selected_card_id" + clientKey + orderKey + PaymentPrefs.clientKey) : null;
    }

    public static String getSelectedPaymentType(int personId) {
        // Uses the current order id, or "0" when no order exists, together with the given person.
        return updateOrderId() ? getSelectedPaymentType(orderId, personId) : "cash";
    }

    public static String getSelectedPaymentType(String key, int personId) {
        // Resolution order: the person's stored type; for an INDIVIDUAL client with nothing
        // stored, person 0's entry; a known stored name returned unchanged; otherwise a default
        // derived from the client's state.
        if (updateProgramKey()) {
            String selectedClientId = AppPreferences.getString("selected_payment_type" + key + programKey + personId);
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo(personId);
            // The fallback to person id 0 applies only to clients of type INDIVIDUAL.
            if (TextUtils.isEmpty(selectedClientId) && clientInfo != null && clientInfo.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
                selectedClientId = AppPreferences.getString("selected_payment_type" + key + programKey + 0);
            }
            PaymentManager paymentManager = PaymentManager.getInstance();

            // Only these six names pass through. Any other stored text falls to the derived
            // default, just as an empty value does.
            switch (selectedClientId) {
                case "cashless": {
                    return "cashless";
                }
                case "cash": {
                    return "cash";
                }
                case "cashless_n_cash": {
                    return "cashless_n_cash";
                }
                case "card": {
                    return "card";
                }
                case "gPay": {
                    return "gPay";
                }
                case "qr": {
                    return "qr";
                }
                default: {
                    // Checks in this order: cashless preselected, then Google Pay enabled in
                    // PaymentManager, then cards of the family owner, then the client's own cards
                    // when card payment is allowed, and cash last.
                    if (PaymentAvailability.isCashlessSelectedByDefault(personId)) {
                        return "cashless";
                    } else if (paymentManager.isGooglePayEnabled()) {
                        return "gPay";
                    } else if (hasFamilyOwnerCards(personId)) {
                        return "card";
                    } else if (paymentManager.isCardPaymentAllowed() && paymentManager.hasAnyCards(clientInfo)) {
                        return "card";
                    } else {
                        return "cash";
                    }
                }
            }
        } else {
            return "cash";
        }
    }

    public static String getSelectedPaymentType() {
        // Uses the current client's id as the person id, together with the current order.
        return getSelectedPaymentType(getClientId());
    }

    public static String getSelectedPaymentType(String orderIdKey) {
        // Looks up the given order key for the current client.
        return getSelectedPaymentType(orderIdKey, getClientId());
    }

    public static boolean isBonusOrderFinished(long orderId) {
        // Reads false when the program key is missing or the flag was never stored.
        return updateProgramKey() ? AppPreferences.getBoolean("bonus_order_finished" + orderId + programKey, false) : false;
    }

    public static boolean isOrderWithBonus(long orderId) {
        return updateProgramKey() ? AppPreferences.getBoolean("order_with_bonus" + orderId + programKey, false) : false;
    }

    public static boolean isCardPaymentInProgress(long orderId) {
        if (updateProgramKey()) {
            // Key comes from getCardPaymentInProgressKey, which reads the programKey just
            // refreshed on the line above.
            return AppPreferences.getBoolean(getCardPaymentInProgressKey(orderId), false);
        }
        return false;
    }

    public static boolean isCashlessChanged(String orderKey, String addressIdKey) {
        // These keys hold no program key. They depend only on the order and address arguments, so
        // they are shared across programs.
        return AppPreferences.getBoolean("cashless_changed" + orderKey + addressIdKey);
    }

    public static boolean isNonAutoPaymentCash(String orderKey, String addressIdKey) {
        return AppPreferences.getBoolean("non_auto_payment_cash" + orderKey + addressIdKey);
    }

    public static boolean isOrderPaidByGoogle(long orderId) {
        return updateProgramKey() ? AppPreferences.getBoolean("order_pay_by_google" + orderId + programKey) : false;
    }

    public static boolean isBonusesSelected() {
        // Reads the bonus selection of the current order, or of order "0" when none exists.
        return updateOrderId() ? isBonusesSelected(orderId) : false;
    }

    public static boolean isBonusesSelected(String orderKey) {
        if (updateProgramKey()) {
            return AppPreferences.getBoolean("is_selected_bonuses" + orderKey + programKey);
        }

        return false;
    }

    public static void removeCachedPaymentId(long orderId) {
        if (updateProgramKey()) {
            // Cleared after use so that a later payment for the same order does not reuse the old
            // id.
            AppPreferences.remove("cached_payment_id" + orderId + programKey);
        }
    }

    public static void removeCardPaymentInProgress(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.remove(getCardPaymentInProgressKey(orderId));
        }
    }

    public static void removeDefaultCardId(String personKey) {
        if (TextUtils.isEmpty(personKey) || !updateProgramKey()) {
            return;
        }
        AppPreferences.remove("selected_card_id0" + programKey + personKey);
    }

    public static void resetDefaultBonusesSelection() {
        if (!updateProgramKey() || !updateOrderId()) {
            return;
        }
        // Always resets the default (order "0") bonus entry, whatever the current order is.
        // updateOrderId only needs to succeed.
        AppPreferences.putBoolean("is_selected_bonuses0" + programKey, false);
    }

    public static void setCashlessChanged(boolean isChanged, String keyOrder, String keyAddress) {
        AppPreferences.putBoolean("cashless_changed" + keyOrder + keyAddress, isChanged);
    }

    public static void saveDeviceInfo(String deviceId) {
        if (!updateProgramKey() || !updateOrderId() || TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Key built by getDeviceInfoKey from the refreshed orderId, and it also includes the
        // current client id.
        AppPreferences.putString(getDeviceInfoKey(orderId), deviceId);
    }

    public static void saveGpayTransaction(String transactionId) {
        if (!updateProgramKey() || !updateOrderId() || TextUtils.isEmpty(transactionId)) {
            return;
        }
        // The current order id fills the transaction part of the key, so each order holds one
        // stored Google Pay transaction for each client.
        AppPreferences.putString(getGpayTransactionKey(orderId), transactionId);
    }

    public static void saveCachedPaymentId(long orderId, String paymentId) {
        if (updateProgramKey()) {
            AppPreferences.putString("cached_payment_id" + orderId + programKey, paymentId);
        }
    }

    public static void setBonusOptionMax(long orderId, boolean used) {
        if (updateProgramKey()) {
            AppPreferences.putBoolean("bonus_option_max" + orderId + programKey, used);
        }
    }

    /**
     * With no created order the key comes from getClientId, which can be "0" when no client id is
     * known.
     */
    public static boolean updateClientKey() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            clientKey = String.valueOf(createdOrder.getClientId());
        } else {
            clientKey = String.valueOf(PaymentPrefs.getClientId());
        }
        return !TextUtils.isEmpty(clientKey);
    }

    public static void setBonusOrderFinished(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.putBoolean("bonus_order_finished" + orderId + programKey, true);
        }
    }

    public static boolean updateOrderId() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            // "0" stands for "no order yet" and matches the order part of the default keys.
            orderId = "0";
        } else {
            orderId = String.valueOf(createdOrder.getOrderId());
        }
        return !TextUtils.isEmpty(orderId);
    }

    public static void setOrderWithBonus(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.putBoolean("order_with_bonus" + orderId + programKey, true);
        }
    }

    public static boolean updateProgramKey() {
        // The selected city program is used first; the stored "LastProgramKey" preference is used
        // only when that is null or empty.
        programKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (programKey == null || programKey.isEmpty()) {
            programKey = AppPreferences.getString("LastProgramKey");
        }
        return !TextUtils.isEmpty(programKey);
    }

    public static void setCardPaymentInProgress(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.putBoolean(getCardPaymentInProgressKey(orderId), true);
        }
    }

    public static void removeDeviceInfo(String orderId) {
        // The argument is used as the order part, as in getDeviceInfo, not the refreshed orderId.
        if (TextUtils.isEmpty(orderId) || !updateProgramKey()) {
            return;
        }
        AppPreferences.remove(getDeviceInfoKey(orderId));
    }

    public static void setNonAutoPaymentCash(String keyOrder, String keyAddress, boolean selected) {
        AppPreferences.putBoolean("non_auto_payment_cash" + keyOrder + keyAddress, selected);
    }

    public static void removeGpayTransaction(String transactionId) {
        if (TextUtils.isEmpty(transactionId) || !updateProgramKey()) {
            return;
        }
        // The argument fills the same slot of the key that saveGpayTransaction fills with the
        // order id.
        AppPreferences.remove(getGpayTransactionKey(transactionId));
    }

    public static void setOrderPaidByGoogle(long orderId, boolean paidByGoogle) {
        if (updateProgramKey()) {
            AppPreferences.putBoolean("order_pay_by_google" + orderId + programKey, paidByGoogle);
        }
    }

    public static void removeSelectedCardId(String cardId) {
        // cardId is only checked for being non-empty; the removed entry is the one for the current
        // order, program and client.
        if (TextUtils.isEmpty(cardId) || !updateProgramKey() || !updateOrderId() || !updateClientKey()) {
            return;
        }
        AppPreferences.remove("selected_card_id" + orderId + programKey + clientKey);
    }

    public static void saveOrderPayCardId(long orderId, String cardId) {
        if (updateProgramKey()) {
            AppPreferences.putString("order_pay_card_id" + orderId + programKey, cardId);
        }
    }

    public static void clearOrderSelection() {
        if (updateOrderId()) {
            // Clears the selection for the current order, or order "0" when none exists, which
            // also resets the stored default entries.
            clearOrderSelection(orderId);
        }
    }

    public static void setBonusesSelected(boolean isSelected) {
        if (!updateProgramKey() || !updateOrderId()) {
            return;
        }
        AppPreferences.putBoolean("is_selected_bonuses" + orderId + programKey, isSelected);
    }

    public static void clearOrderSelection(String str) {
        if (!updateProgramKey() || !updateClientKey()) {
            return;
        }
        // The payment-type key uses getClientId and the card key uses clientKey, matching the keys
        // built by saveSelectedPaymentType and saveSelectedCardId.
        AppPreferences.remove("selected_payment_type" + str + programKey + getClientId());
        AppPreferences.remove("selected_card_id" + str + programKey + clientKey);
        AppPreferences.remove("is_selected_bonuses" + str + programKey);
        AppPreferences.remove(getGpayTransactionKey(str) + getClientId());
        AppPreferences.remove(getGpayTransactionKey(str));
    }

    public static void saveSelectedCardId(String cardId) {
        if (!updateProgramKey() || !updateOrderId() || !updateClientKey()) {
            return;
        }
        AppPreferences.putString("selected_card_id" + orderId + programKey + clientKey, cardId);
    }

    public static void clearDefaultSelection(int personId) {
        // The card entry is keyed by the person id as text, the same key getDefaultCardId reads.
        removeDefaultPaymentType(personId);
        removeDefaultCardId(String.valueOf(personId));
    }

    public static void saveSelectedCardId(String cardId, int personId) {
        if (updateProgramKey() && updateOrderId()) {
            // The person id takes the place of the client key, so the key differs from the one
            // built by the single-argument overload.
            AppPreferences.putString("selected_card_id" + orderId + programKey + personId, cardId);
        }
    }

    public static void removeBonusOptionMax(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.remove("bonus_option_max" + orderId + programKey);
        }
    }

    public static void saveSelectedCardId(String cardId, String orderKey) {
        if (!updateProgramKey() || !updateOrderId() || !updateClientKey()) {
            return;
        }
        // The given orderKey replaces the current order in the key, although updateOrderId is
        // still called first.
        AppPreferences.putString("selected_card_id" + orderKey + programKey + clientKey, cardId);
    }

    public static void removeBonusOrderFinished(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.remove("bonus_order_finished" + orderId + programKey);
        }
    }

    public static void saveSelectedPaymentType(String paymentTypeName) {
        // The person id is read before the keys are refreshed, and then put after the program key.
        final int personId = getClientId();
        if (!updateProgramKey() || !updateOrderId()) {
            return;
        }
        AppPreferences.putString("selected_payment_type" + orderId + programKey + personId, paymentTypeName);
    }

    /**
     * Сброс опции 'С учетом бонусов' для текущего заказа
     */
    public static void removeCurrentOrderWithBonus() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        // Does nothing when no order has been created.
        if (createdOrder != null) {
            removeOrderWithBonus(createdOrder.getOrderId());
        }
    }

    public static void saveDefaultPaymentType(String paymentTypeName, int personId) {
        if (updateProgramKey()) {
            AppPreferences.putString("selected_payment_type0" + programKey + personId, paymentTypeName);
        }
    }

    public static void removeOrderWithBonus(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.remove("order_with_bonus" + orderId + programKey);
        }
    }

    /**
     * True only for a simple member of a family account whose owner id is set and whose owner has
     * at least one card on the payment gate.
     */
    public static boolean hasFamilyOwnerCards(int personId) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo(personId);
        if (clientInfo == null) {
            return false;
        }

        if (!clientInfo.isFamilyAccountForSimpleUser()) {
            return false;
        }

        String ownerId = clientInfo.getPaymentGateOwnerId();
        if (ownerId == null || ownerId.isEmpty()) {
            return false;
        }

        return !PaymentManager.getInstance().getCardsForGate(ownerId).isEmpty();
    }

    public static void removeCashlessChanged(String keyOrder, String keyAddress) {
        AppPreferences.remove("cashless_changed" + keyOrder + keyAddress);
    }

    public static void removeNonAutoPaymentCash(String keyOrder, String keyAddress) {
        AppPreferences.remove("non_auto_payment_cash" + keyOrder + keyAddress);
    }

    public static void removeOrderPaidByGoogle(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.remove("order_pay_by_google" + orderId + programKey);
        }
    }

    public static void removeOrderPayCardId(long orderId) {
        if (updateProgramKey()) {
            AppPreferences.remove("order_pay_card_id" + orderId + programKey);
        }
    }

    public static void removeDefaultPaymentType(int personId) {
        if (updateProgramKey()) {
            AppPreferences.remove("selected_payment_type0" + programKey + personId);
        }
    }

    public static boolean isBonusOptionMax(long orderId) {
        return updateProgramKey() ? AppPreferences.getBoolean("bonus_option_max" + orderId + programKey, false) : false;
    }

    public static String getCachedPaymentId(long orderId) {
        if (updateProgramKey()) {
            return AppPreferences.getString("cached_payment_id" + orderId + programKey);
        }
        return null;
    }

    public static String getCardPaymentInProgressKey(long orderId) {
        // Does not refresh programKey; callers run updateProgramKey first so that the suffix is
        // current.
        return "card_payment_in_progress" + orderId + programKey;
    }

    public static int getClientId() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Falls back to the stored "client_id" preference and turns values of zero or below into
        // 0.
        if (clientInfo != null) {
            return clientInfo.getId();
        } else {
            int personId = AppPreferences.getInt("client_id");
            return personId > 0 ? personId : 0;
        }
    }

    public static String getDeviceInfo(String str) {
        // The argument supplies the order part; updateOrderId runs only to meet the guard.
        return (updateProgramKey() && updateOrderId()) ? AppPreferences.getString(getDeviceInfoKey(str)) : null;
    }

    public static String getDeviceInfoKey(String str) {
        // Uses the cached programKey and the live client id, so the key changes when the client
        // changes.
        return "device_info" + str + programKey + getClientId();
    }

    public static String getGpayTransaction(String transactionId) {
        return (updateProgramKey() && updateOrderId()) ? AppPreferences.getString(getGpayTransactionKey(transactionId)) : null;
    }
}
