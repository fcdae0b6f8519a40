/*
 * Decides, from the current client's ClientInfo held by ClientInfoManager, whether bonus or
 * cashless payment can be used and whether cashless starts out selected. Each method looks the
 * client up again when called, so answers follow whatever the manager holds at that moment; with
 * no client every check returns false and every amount 0.0. The availability checks build on the
 * small getters lower in the class, and the cashless check also reads the current payment options
 * from PaymentManager and one flag from PaymentSettings. Amounts are plain doubles compared
 * directly, with no rounding.
 */
package app.payment3;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;

import app.payment.PaymentManager;

import language.LanguageManager;

import clientinfo.ClientInfoManager;

/**
 * Has only static methods and no fields, so nothing here needs an instance.
 */
public abstract class PaymentAvailability {
    /**
     * Бонусный счет включен, и бонусов достаточно с учетом остатка
     */
    public static boolean isBonusPaymentAvailable() {
        // Without a loaded client, bonus payment is reported unavailable before any amount is
        // read.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }

        // When useBonusLeft is set, the bonus value must reach the remaining-balance figure;
        // otherwise any positive bonus value is enough.
        boolean useBonusLeft = clientInfo.useBonusLeft();
        double bonusValue = getBonusValue();
        double balance = getBonusLeft();

        // A zero or negative bonus value ends the check at once, whatever the flags say.
        if (bonusValue <= 0) {
            return false;
        }

        // Also needs the client's own bonus flag. Example with useBonusLeft true and balance 100:
        // bonus 150 gives true, bonus 80 gives false; with useBonusLeft false, bonus 80 gives
        // true.
        return isBonusEnabled() && (!useBonusLeft && bonusValue > 0 || useBonusLeft && bonusValue >= balance);
    }

    /**
     * Безналичный счет текущего клиента выбирается по умолчанию
     */
    public static boolean isCashlessSelectedByDefault() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // A simple member of a family account without permission to use cashless is never
        // preselected for cashless, before the other rules are tried.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseCashless()) {
            return false;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // True when the client prefers cashless by default, or has a cashless account while cards
        // cannot serve: card payment is not allowed, or the client has no cards. Example: a
        // cashless account with card payment allowed and one saved card gives false.
        return clientInfo != null && (clientInfo.useCashlessByDefault() || clientInfo.isUseCashlessAccount() && (!paymentManager.isCardPaymentAllowed() || !paymentManager.hasAnyCards(clientInfo)));
    }

    /**
     * Безналичный счет указанного клиента выбирается по умолчанию
     */
    public static boolean isCashlessSelectedByDefault(int personId) {
        // Same rule as the overload above, applied to the client looked up by personId.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo(personId);
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseCashless()) {
            return false;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        return clientInfo != null && (clientInfo.useCashlessByDefault() || clientInfo.isUseCashlessAccount() && (!paymentManager.isCardPaymentAllowed() || !paymentManager.hasAnyCards(clientInfo)));
    }

    public static double getBonusLeft() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Returns 0.0 when no client is loaded, so callers can compare it without a null check.
        return clientInfo != null ? clientInfo.getBonusLeft() : 0.0;
    }

    public static double getBonusValue() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null ? clientInfo.getBonusValue() : 0.0;
    }

    /**
     * Leaves the minimum limit untouched and never goes below zero. Example: value 500 and limit
     * 100 give 400; value 80 and limit 100 give 0.0.
     */
    public static double getAvailableCashless() {
        double cashlessValue = getCashlessValue();
        double cashlessMinLimit = getCashlessMinLimit();
        if (cashlessValue < cashlessMinLimit) {
            return 0.0;
        }
        return cashlessValue - cashlessMinLimit;
    }

    public static String getAvailableCashlessText() {
        String currencyFormat = PaymentSettings.getCurrencyFormat();
        // Uses the configured currency pattern (default "%.2f") and the app's current locale, so
        // 400.0 becomes "400.00", or "400,00" in a locale that uses a comma as the decimal
        // separator.
        return String.format(LanguageManager.getInstance().getCurrentLocale(), currencyFormat, getAvailableCashless());
    }

    public static double getCashlessLeft() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null ? clientInfo.getCashlessLeft() : 0.0;
    }

    public static double getCashlessMinLimit() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null ? clientInfo.getCashlessMinLimit() : 0.0;
    }

    public static double getCashlessValue() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null ? clientInfo.getCashlessValue() : 0.0;
    }

    /**
     * Оплата с безналичного счета по умолчанию возможна с учетом остатка и минимального лимита
     */
    public static boolean isCashlessPaymentAvailable() {
        // Without a client, cashless is reported unavailable before the payment options are read.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return false;
        }

        double cashlessValue = getCashlessValue();
        boolean useCashlessLeft = ClientInfoManager.getInstance().getClientInfo().useCashlessLeft();
        double cashlessLeft = getCashlessLeft();
        boolean minLimitUsed = isCashlessMinLimitUsed();
        double cashlessMinLimit = getCashlessMinLimit();

        // Bonus counts as in use only when the payment options ask for it and
        // isBonusPaymentAvailable also passes.
        boolean useBonus = PaymentManager.getInstance().getPaymentOptions().useBonus() && isBonusPaymentAvailable();
        // Both useCash and useCard are true exactly when the settings require card confirmation
        // and the payment options select a card.
        boolean useCash = PaymentSettings.isCardConfirmationRequired() && PaymentManager.getInstance().getPaymentOptions().useCard();
        boolean useCard = PaymentSettings.isCardConfirmationRequired() && PaymentManager.getInstance().getPaymentOptions().useCard();

        // With no payment options the order sum stays 0, so only the reserves themselves have to
        // be covered.
        double sum = 0;
        if (PaymentManager.getInstance().getPaymentOptions() != null) {
            sum = PaymentManager.getInstance().getPaymentOptions().getTotalSum();
        }

        // Cashless must be the default, no bonus or card flag may be set, and each reserve that is
        // switched on must leave strictly more than the sum. Example: value 1000, left 200, sum
        // 700 gives 800 > 700, true; sum 800 gives false.
        return isCashlessByDefault() && !useBonus && !useCash && !useCard &&
                (!useCashlessLeft || cashlessValue >= cashlessLeft && cashlessValue - cashlessLeft > sum) &&
                (!minLimitUsed || cashlessValue > cashlessMinLimit && cashlessValue - cashlessMinLimit > sum);
    }

    /**
     * Клиенту доступен безналичный счет
     */
    public static boolean isCashlessAccountEnabled() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            // A simple member of a family account needs both the family's cashless permission and
            // the cashless-account flag.
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
            } else {
                return clientInfo.isUseCashlessAccount();
            }
        }
        return false;
    }

    /**
     * Reads the client's own bonus flag, which is separate from the global bonus_enable setting in
     * PaymentSettings.
     */
    public static boolean isBonusEnabled() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.useBonus();
    }

    public static boolean isCashlessByDefault() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Only the client's stored preference; unlike isCashlessSelectedByDefault, it ignores
        // cards and family rules.
        return clientInfo != null && clientInfo.useCashlessByDefault();
    }

    public static boolean isCashlessMinLimitUsed() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Says whether the minimum cashless limit applies; isCashlessPaymentAvailable skips the
        // limit check when this is false.
        return clientInfo != null && clientInfo.useCashlessMinLimit();
    }
}
