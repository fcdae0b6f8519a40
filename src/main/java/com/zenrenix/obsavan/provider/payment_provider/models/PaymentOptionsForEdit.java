/*
 * Holds the payment choice for editing an existing order, built as a copy of a PaymentOptions. The
 * setUse methods switch between cash, cashless, bank card, QR and Sber pay by resetting sums,
 * flags, selected card and auto payment system together, and the use predicates read those fields
 * back. getDiscountForCurrentOrder combines the bonus and promo discounts, capped by a bonus
 * maximum derived from the client info. That client is the created order's client when OrderFacade
 * has a created order, and the current client otherwise. Bonus choices are also recorded per
 * client in the inherited bonusOptions map, and validateOptions puts the total minus bonuses into
 * the sum of the chosen method.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import app.order.OrderFacade;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.internal.helpers.PaymentHelper;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;

import app.promotion.PromoCodeController;

import clientinfo.ClientInfoManager;

import logging.ErrorLogger;

/**
 * Для редактирования заказов
 */

@Keep
public class PaymentOptionsForEdit extends PaymentOptions {

    public PaymentOptionsForEdit(PaymentOptions paymentOptions) {
        // A null source leaves all inherited fields at their defaults.
        if (paymentOptions != null) {
            totalSum = paymentOptions.totalSum;
            cashSum = paymentOptions.cashSum;
            cashlessSum = paymentOptions.cashlessSum;
            bonusSum = paymentOptions.bonusSum;
            cardSum = paymentOptions.cardSum;
            clientUseBankCard = paymentOptions.clientUseBankCard;
            autoPaymentSystem = paymentOptions.autoPaymentSystem;
            clientUseCashless = paymentOptions.clientUseCashless;
            promoName = paymentOptions.promoName;
            useBonus = paymentOptions.useBonus;
            useBonusMax = paymentOptions.useBonusMax;
            // The card id is copied only when a bank card is in use, so it cannot survive from an
            // earlier non-card choice.
            selectedCardId = clientUseBankCard ? paymentOptions.selectedCardId : null;
            // Passes the copied flag and the copied sum to the two inherited setBonusOptionsParams
            // overloads after the fields above are set.
            setBonusOptionsParams(paymentOptions.useBonus);
            setBonusOptionsParams(paymentOptions.bonusSum);
        }
    }

    /**
     * Returns the bonus amount to apply. When bonuses are on and no explicit sum was set, it
     * returns the full getBonusMax. Otherwise it returns bonusSum capped by the client's bonus
     * maximum (if useBonusMax is set) or by the client's bonus balance. For example, with a
     * balance of 150, no useBonusMax and a bonusSum of 200, it returns 150. It returns 0 when
     * there is no client info.
     */
    private double getBonusDiscount() {
        ClientInfo clientInfo = getOrderClientInfo();
        if (clientInfo != null) {

            if (clientInfo.useBonusMax()) {
                double maxBonusFromBalance = clientInfo.getBonusMax();
                return useBonus && bonusSum == 0 ? getBonusMax() : Math.min(maxBonusFromBalance, bonusSum);
            } else {
                return useBonus && bonusSum == 0 ? getBonusMax() : Math.min(clientInfo.getBonusValue(), bonusSum);
            }
        }

        return 0;
    }

    /**
     * Upper limit for the order's discount, computed from client info; a promo code is checked
     * before a referral code. With useBonusMax and a positive bonus max it returns the minimum of
     * that max and balance plus code value: a max of 300, a balance of 200 and a promo worth 150
     * give 300. With a max of 0 or less it returns the non-negative balance plus the code value,
     * or just the code value when the balance is negative. Without useBonusMax it returns the code
     * value plus the balance, which may be negative, or a positive balance alone. It returns 0 in
     * the remaining cases.
     */
    private double getBonusMax() {
        ClientInfo clientInfo = getOrderClientInfo();
        if (clientInfo != null) {
            if (clientInfo.useBonusMax()) {
                if (clientInfo.getBonusMax() > 0) {
                    if (isUsePromo()) {
                        return Math.min(clientInfo.getBonusMax(), clientInfo.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(clientInfo.getBonusMax(), clientInfo.getBonusValue() + getRefCodeValue());
                    } else {
                        return Math.min(clientInfo.getBonusMax(), clientInfo.getBonusValue());
                    }
                } else if (clientInfo.getBonusValue() >= 0) {
                    if (isUsePromo()) {
                        return clientInfo.getBonusValue() + getPromoCodeValue();
                    } else if (isUseRefCode()) {
                        return clientInfo.getBonusValue() + getRefCodeValue();
                    } else {
                        return clientInfo.getBonusValue();
                    }
                } else {
                    if (isUsePromo()) {
                        return getPromoCodeValue();
                    } else if (isUseRefCode()) {
                        return getRefCodeValue();
                    }
                }
            } else {
                if (isUsePromo()) {
                    return getPromoCodeValue() + clientInfo.getBonusValue();
                } else if (isUseRefCode()) {
                    return getRefCodeValue() + clientInfo.getBonusValue();
                } else {
                    if (clientInfo.getBonusValue() > 0) {
                        return clientInfo.getBonusValue();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * May return null when ClientInfoManager has no info for the id; callers treat null as no
     * bonus and no limit, returning 0.
     */
    private ClientInfo getOrderClientInfo() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            int clientId = createdOrder.getClientId();
            return ClientInfoManager.getInstance().getClientInfo(clientId);
        } else {
            return ClientInfoManager.getInstance().getCurrentClientInfo();
        }
    }

    /**
     * Entity clients get no promo discount. The referral code's value, once the referral is
     * eligible and no longer offered, wins over the selected promotion's code. A value that fails to parse is logged and gives 0.
     */
    private double getPromoDiscount() {
        ClientInfo clientInfo = getOrderClientInfo();
        if (clientInfo != null && clientInfo.getClientType() == ClientInfo.ClientType.ENTITY) {
            return 0;
        }

        PromoCodeController promoCodeController = PromoCodeController.getInstance();
        String promoValue = promoCodeController.getReferralCode();

        if (promoCodeController.isReferralEligible() && !promoCodeController.isReferralAvailable() && !TextUtils.isEmpty(promoValue)) {
            try {
                return Double.parseDouble(promoValue);
            } catch (Exception ex) {
                // After a failed parse the method returns 0 without trying the selected promo
                // code, because the else-if branch is skipped.
                ErrorLogger.getInstance().logException(ex);
            }
        } else if (promoCodeController.isCodeSelected()) {
            PromoCode promoCode = promoCodeController.findPromoCode(promoCodeController.getSelectedCode());
            if (promoCode != null) {
                String promoCodeValue = promoCode.getValue();
                if (promoCodeValue != null && !promoCodeValue.isEmpty()) {
                    try {
                        return Double.parseDouble(promoCodeValue);
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logException(ex);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True when no payment method has been chosen at all, which counts as cash.
     */
    private boolean implicitCash() {
        return !clientUseCashless && !clientUseBankCard && autoPaymentSystem == null;
    }

    /**
     * Treats a card as chosen when bonuses cover the whole order (bonusSum exactly equal to
     * totalSum as doubles) and that card is selected. cardId must be non-null, because equals is
     * called on it.
     */
    private boolean useCardWithBonusMax(String cardId) {
        return (useBonus
                && !clientUseCashless
                && clientUseBankCard
                && bonusSum == totalSum
                && cardId.equals(selectedCardId)
                && (autoPaymentSystem == null || autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD));
    }

    public double getDiscountForCurrentOrder() {
        // getBonusMax can be negative in the no-useBonusMax branch when the balance is negative,
        // so it is clamped to 0 here.
        double maxAllowedBonusSum = Math.max(0, getBonusMax()); // Не может быть меньше нуля

        // Each part is clamped to be non-negative after limitByBonusRounding against the same cap.
        // For example, take a cap of 300, a bonus of 200, a promo of 150 and a totalSum of 250,
        // and assume rounding leaves the parts unchanged. The parts sum to 350, the cap lowers
        // that to 300, and the order total lowers it to 250.
        double discountBonus = useBonus() ? Math.max(0, PaymentHelper.limitByBonusRounding(getBonusDiscount(), maxAllowedBonusSum)) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode()) ? Math.max(0, PaymentHelper.limitByBonusRounding(getPromoDiscount(), maxAllowedBonusSum)) : 0;
        double innerDiscount = discountBonus + promoDiscount;
        double roublesDiscount = Math.min(innerDiscount, maxAllowedBonusSum); // Не может быть меньше нуля
        double result = Math.min(roublesDiscount, totalSum); // Не больше, чем сумма заказа
        return result;
    }

    public boolean isClientUseCashless() {
        return clientUseCashless;
    }

    /**
     * Mirrors the value into the per-client bonusOptions map keyed by getClientInfoId. When no id
     * is available, only the field is set.
     */
    @Override
    public void setBonusSum(double bonusSum) {
        Integer clientInfoId = getClientInfoId();
        if (clientInfoId != null) {
            BonusOptions bonusOptions = this.bonusOptions.get(clientInfoId);
            if (bonusOptions != null) {
                bonusOptions.useBonus = useBonus;
                bonusOptions.bonusSum = bonusSum;
            } else {
                bonusOptions = new BonusOptions();
                bonusOptions.useBonus = useBonus;
            }
            this.bonusOptions.put(clientInfoId, bonusOptions);
        }

        this.bonusSum = bonusSum;
    }

    @Override
    public void setUseBonus(boolean isUseBonus) {
        // The field is set first, then the per-client record, so useBonus sees the new value
        // through either source.
        useBonus = isUseBonus;
        setBonusOptionsParams(isUseBonus);
    }

    @Override
    public void setUseCard(String cardId) {
        // A null or empty card id leaves every field unchanged, keeping the earlier choice.
        if (cardId != null && !cardId.isEmpty()) {
            cashSum = getNoneEmptySum();
            cardSum = 0;
            cashlessSum = 0;
            clientUseCashless = false;
            clientUseBankCard = true;
            selectedCardId = cardId;
            autoPaymentSystem = OrdersHistoryItem.PaySystem.CARD;
        }
    }

    @Override
    public void setUseCash() {
        // Clears the card, cashless and auto payment system settings, so useCash becomes true and
        // useCard, useCashless and useQR become false.
        cashSum = getNoneEmptySum();
        cardSum = 0;
        cashlessSum = 0;
        clientUseBankCard = false;
        clientUseCashless = false;
        autoPaymentSystem = null;
        selectedCardId = null;
    }

    @Override
    public void setUseCashless() {
        // The whole non-empty sum moves to cashlessSum and the other sums are zeroed, so
        // useCashless becomes true.
        cashlessSum = getNoneEmptySum();
        cardSum = 0;
        cashSum = 0;
        clientUseCashless = true;
        clientUseBankCard = false;
        autoPaymentSystem = null;
        selectedCardId = null;
    }

    @Override
    public void setUseQR() {
        // QR counts as a bank card without a selected card; because of this, validateOptions puts
        // the remainder into cashSum for QR.
        cashSum = getNoneEmptySum();
        cardSum = 0;
        cashlessSum = 0;
        clientUseCashless = false;
        clientUseBankCard = true;
        selectedCardId = null;
        autoPaymentSystem = OrdersHistoryItem.PaySystem.QR;
    }

    @Override
    public void setUseSber(String cardId) {
        // Same switch as setUseCard but marks SBER_PAY; useCard still reports true for this card.
        if (cardId != null && !cardId.isEmpty()) {
            cashSum = getNoneEmptySum();
            cardSum = 0;
            cashlessSum = 0;
            clientUseCashless = false;
            clientUseBankCard = true;
            selectedCardId = cardId;
            autoPaymentSystem = OrdersHistoryItem.PaySystem.SBER_PAY;
        }
    }

    @Override
    public boolean useBonus() {
        // A per-client record, when present, overrides the plain field.
        Boolean useBonusForOrder = getUseBonusFromBonusOptions();
        return useBonusForOrder != null ? useBonusForOrder : useBonus;
    }

    @Override
    public boolean useCard(String cardId) {
        // A card counts as in use for plain card, Sber pay and SBP pay, or when no auto system is
        // set; QR never matches because it selects no card. cardId must be non-null.
        if (clientUseBankCard
                && cardId.equals(selectedCardId)
                && (autoPaymentSystem == null ||
                autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD ||
                autoPaymentSystem == OrdersHistoryItem.PaySystem.SBER_PAY ||
                autoPaymentSystem == OrdersHistoryItem.PaySystem.SBP_PAY)) {
            return true;
        }

        return useCardWithBonusMax(cardId);
    }

    @Override
    public boolean useCash() {
        // True only when no cashless flag, bank card flag or auto payment system is set.
        return (cashSum > 0 || cashSum + bonusSum == totalSum || implicitCash()) && !clientUseCashless && !clientUseBankCard && autoPaymentSystem == null;
    }

    @Override
    public boolean useCashless() {
        // True only when the cashless flag is set and neither a bank card nor an auto payment
        // system is chosen.
        return (cashlessSum > 0 || cashlessSum + bonusSum == totalSum || clientUseCashless) && clientUseCashless && !clientUseBankCard && autoPaymentSystem == null;
    }

    @Override
    public boolean useCashlessAndCash() {
        // Needs the parts to add up exactly as doubles: cash 300, cashless 200 and bonus 0 against
        // a total of 500 gives true.
        return cashSum > 0 && cashlessSum > 0 && (cashSum + cashlessSum + bonusSum == totalSum) && autoPaymentSystem == null;
    }

    @Override
    public boolean useQR() {
        return autoPaymentSystem != null && (autoPaymentSystem == OrdersHistoryItem.PaySystem.QR);
    }

    @NonNull
    @Override
    public String toString() {
        return "PaymentOptionsForEdit{" +
                ", totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", cardSum=" + cardSum +
                ", bonusSum=" + bonusSum +
                ", useBonus=" + useBonus +
                ", useBonusMax=" + useBonusMax +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", autoPaymentSystem=" + autoPaymentSystem +
                "selectedCardId='" + selectedCardId + '\'' +
                '}';
    }

    /**
     * Puts the total minus bonuses into the sum of the chosen method, checking bank card first,
     * then cashless, then cash. For example, a total of 1000 and a bonusSum of 250 with a card
     * give a cardSum of 750. Other sums are left as they were.
     */
    public void validateOptions() {
        if (clientUseBankCard) {
            if (autoPaymentSystem == OrdersHistoryItem.PaySystem.QR) {
                cashSum = totalSum - bonusSum;
            } else {
                cardSum = totalSum - bonusSum;
            }
        } else if (clientUseCashless) {
            cashlessSum = totalSum - bonusSum;
        } else {
            cashSum = totalSum - bonusSum;
        }
    }
}
