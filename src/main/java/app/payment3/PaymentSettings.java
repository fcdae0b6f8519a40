/*
 * Exposes payment configuration as typed static getters over CustomizationManager, one
 * customization key per method. It keeps no state or cache, so every call reads the value held at
 * that moment. Values come straight from the manager; only the two format getters add a fallback,
 * "%.2f", when the configured pattern is null or empty. Other classes use it: PaymentAvailability
 * formats the available cashless amount with getCurrencyFormat and checks
 * isCardConfirmationRequired when deciding whether to offer cashless.
 */
package app.payment3;

import android.text.TextUtils;

import app.customization.CustomizationManager;

/**
 * Has only static getters and no fields, so nothing here needs an instance.
 */
public abstract class PaymentSettings {
    public static boolean isGooglePayEnabled() {
        // Config switch for Google Pay. PaymentPrefs asks PaymentManager instead when it picks a
        // default payment type.
        return CustomizationManager.getInstance().getBoolean("gpay_enable");
    }

    public static boolean isSberPayEnabled() {
        return CustomizationManager.getInstance().getBoolean("sberpay_enable");
    }

    public static boolean canChangeBonusSumAtFinish() {
        return CustomizationManager.getInstance().getBoolean("can_change_bonus_sum_at_finish_order");
    }

    public static boolean canChangePaymentType() {
        return CustomizationManager.getInstance().getBoolean("can_change_payment_type");
    }

    public static boolean canChangePersonalAccount() {
        return CustomizationManager.getInstance().getBoolean("change_personal_account");
    }

    public static boolean isCardConfirmationRequired() {
        // When true and the payment options select a card,
        // PaymentAvailability.isCashlessPaymentAvailable reports cashless unavailable.
        return CustomizationManager.getInstance().getBoolean("payment_card_requires_confirmation");
    }

    public static String getAgreementName() {
        // Returned as stored, with no fallback, so a missing name reaches the caller unchanged.
        return CustomizationManager.getInstance().getString("payment_agreement_name");
    }

    public static double getAdditionalCommission() {
        // Fixed commission value, read as a double; the percentage comes from a separate key.
        return CustomizationManager.getInstance().getDouble("payment_additional_comission");
    }

    public static double getCommissionPercent() {
        return CustomizationManager.getInstance().getDouble("payment_comission_percent");
    }

    public static int getCardLimit() {
        // Integer limit read straight from configuration with no range check here.
        return CustomizationManager.getInstance().getInt("card_limit");
    }

    public static String getCountryCode() {
        return CustomizationManager.getInstance().getString("country_code");
    }

    public static String getPaymentCurrency() {
        return CustomizationManager.getInstance().getString("payment_currency");
    }

    public static String getCurrencyFormat() {
        // An empty or missing pattern falls back to two decimals: 12.5 becomes "12.50". A
        // configured pattern must accept one double, because getAvailableCashlessText passes a
        // single double to it.
        String currencyFormat = CustomizationManager.getInstance().getString("currency_format");
        if (TextUtils.isEmpty(currencyFormat)) {
            return "%.2f";
        }
        return currencyFormat;
    }

    public static String getFloatFormat() {
        // Same two-decimal fallback as the currency format, for plain numbers.
        String floatFormat = CustomizationManager.getInstance().getString("float_format");
        if (TextUtils.isEmpty(floatFormat)) {
            return "%.2f";
        }
        return floatFormat;
    }

    public static double getGooglePayAdditionalCommission() {
        return CustomizationManager.getInstance().getDouble("gpay_additional_comission");
    }

    public static double getGooglePayCommissionPercent() {
        return CustomizationManager.getInstance().getDouble("gpay_comission_percent");
    }

    public static String getGatewayMerchantId() {
        return CustomizationManager.getInstance().getString("gateway_merchant_id");
    }

    public static String getGateway() {
        return CustomizationManager.getInstance().getString("gateway");
    }

    public static String getPaymentSystem() {
        // Returns the raw string; hasPaymentSystem turns the same key into a presence check.
        return CustomizationManager.getInstance().getString("payment_system");
    }

    public static String getRegisterCardType() {
        return CustomizationManager.getInstance().getString("register_card_type");
    }

    public static double getSberPayAdditionalCommission() {
        return CustomizationManager.getInstance().getDouble("sberpay_additional_comission");
    }

    public static double getSberPayCommissionPercent() {
        return CustomizationManager.getInstance().getDouble("sberpay_comission_percent");
    }

    public static double getSbpAdditionalCommission() {
        return CustomizationManager.getInstance().getDouble("sbp_additional_comission");
    }

    public static double getSbpCommissionPercent() {
        return CustomizationManager.getInstance().getDouble("sbp_comission_percent");
    }

    public static boolean isGooglePayConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("gpay_payment_requires_confirmation");
    }

    public static boolean isAcquiringHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_acquiring");
    }

    public static boolean isCashHiddenForIndividual() {
        return CustomizationManager.getInstance().getBoolean("hide_cash_individual");
    }

    public static boolean isSbpEnabled() {
        return CustomizationManager.getInstance().getBoolean("sbp_enable");
    }

    public static boolean isSbpConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("sbp_payment_requires_confirmation");
    }

    public static boolean isCardDiscountsRequestEnabled() {
        return CustomizationManager.getInstance().getBoolean("enable_cards_discounts_request_to_ps");
    }

    public static boolean isBonusBalanceHintShown() {
        return CustomizationManager.getInstance().getBoolean("show_bonus_balance_hint");
    }

    public static boolean isPaymentMethodHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_payment_method");
    }

    public static boolean isSberPayConfirmationRequired() {
        return CustomizationManager.getInstance().getBoolean("sberpay_payment_requires_confirmation");
    }

    public static boolean isAgreementUsed() {
        return CustomizationManager.getInstance().getBoolean("payment_use_agreement");
    }

    public static boolean hasPaymentSystem() {
        // True for any non-empty payment_system value, whatever the system is.
        return !TextUtils.isEmpty(CustomizationManager.getInstance().getString("payment_system"));
    }

    public static boolean isQrPaymentEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_qr_payment");
    }

    public static boolean isBonusEnabled() {
        // Global bonus switch, separate from the client's own flag checked by
        // PaymentAvailability.isBonusEnabled.
        return CustomizationManager.getInstance().getBoolean("bonus_enable");
    }

    public static boolean isCardChangeDenied() {
        return CustomizationManager.getInstance().getBoolean("deny_card_change");
    }

    public static boolean isCardPaymentSupported() {
        return CustomizationManager.getInstance().getBoolean("card_payment_enable");
    }

    public static boolean isCardSelectionAllowed() {
        return CustomizationManager.getInstance().getBoolean("can_select_card");
    }

    public static boolean isCardsEnabled() {
        return CustomizationManager.getInstance().getBoolean("cards_enable");
    }

    public static boolean isCashlessEnabled() {
        return CustomizationManager.getInstance().getBoolean("cashless_enable");
    }

    public static boolean isExtendedPaymentEnabled() {
        return CustomizationManager.getInstance().getBoolean("extended_payment_enable");
    }

    public static boolean isImplicitBonusEnabled() {
        return CustomizationManager.getInstance().getBoolean("implicit_bonus_enable");
    }

    public static boolean isPartialPaymentDenied() {
        // Read from a key separate from partial_payment_enable, so both flags can be true at once;
        // callers decide which one wins.
        return CustomizationManager.getInstance().getBoolean("deny_partial_payment");
    }

    public static boolean isPartialPaymentEnabled() {
        return CustomizationManager.getInstance().getBoolean("partial_payment_enable");
    }

    public static boolean isPaymentReceiptEnabled() {
        return CustomizationManager.getInstance().getBoolean("payment_receipt_enable");
    }

    public static boolean isSberPayLegacy() {
        return CustomizationManager.getInstance().getBoolean("sberpay_legacy");
    }

    public static boolean isSbpDisabled() {
        // Independent of sbp_enable, so the two SBP flags can disagree; each getter reports only
        // its own key.
        return CustomizationManager.getInstance().getBoolean("sbp_disable");
    }
}
