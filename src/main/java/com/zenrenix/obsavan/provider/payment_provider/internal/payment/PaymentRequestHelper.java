/*
 * Builds and sends the request that tells the server how the current order is paid across bonus,
 * cash, cashless sum, bank card and an automatic payment system. buildPaymentJson reads its state
 * from the shared PaymentManager, OrderFacade and ClientInfoManager singletons, so the payment
 * options and totals must be set before it runs. sendPayment rounds the four sums, builds the
 * body, posts it with the stored phone as login and turns the reply code into a return or an
 * exception. The is* checks each read the same payment options and return false when none are
 * loaded; buildPaymentJson uses them to pick pay_system.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.payment;

import app.order.OrderFacade;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.Discount;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;

import app.payment.PaymentManager;

import java.io.IOException;
import java.util.List;

import config.AuthManager;

import logging.ErrorLogger;

import retrofit2.Response;

import clientinfo.ClientInfoManager;

import api.client.ObsavanApiClient;

public abstract class PaymentRequestHelper {

    /**
     * In buildPaymentJson this check comes after Google Pay, isSbpPayment and isSberPayPayment, so
     * it chooses pay_system only when those three fail.
     */
    public static boolean isSbpPaymentSystem() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && paymentOptions.isSbpPaymentSystem();
    }

    /**
     * Builds the request body describing how the current order is split between bonus, cash, cashless and bank card.
     */
    public static JsonObject buildPaymentJson(double requestedBonus, double cashSumForOrder, double cashlessSumForOrder, double bankCardSumForOrder, boolean isFinalRequestForOrder, boolean ignoreGpayDisabled, String discount) {
        // Precondition: PaymentManager must hold payment options, because colleaguePaymentOptions
        // is used below without a null check.
        JsonObject paymentJson = new JsonObject();
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        PaymentOptions colleaguePaymentOptions = paymentManager.getPaymentOptions();
        double orderSum = paymentManager.getTotalSum();
        ClientInfo colleagueClient = null;
        long orderId = 0;
        // With a created order, the client is that order's client and order_id is its id; without
        // one, order_id stays 0 and the current client is used.
        if (createdOrder != null) {
            orderId = createdOrder.getOrderId();
            colleagueClient = ClientInfoManager.getInstance().findClientById(createdOrder.getClientId());
        } else {
            colleagueClient = ClientInfoManager.getInstance().getCurrentClient();
        }

        paymentJson.addProperty("order_id", orderId);
        // Starts as (0, 0), so when the max-cashless split below does not run, paymentPair.second
        // adds nothing to cash_sum and paymentPair.first yields a cashless_sum of 0.
        Pair<Double, Double> paymentPair = new Pair<>(0d, 0d);

        // PaymentManager.isCashAllowed is true when the client's cash is denied and cashless is
        // there; the split below needs cash for the rest, so it runs only when that is false.
        boolean isCashNotAllowed = !PaymentManager.getInstance().isCashAllowed();
        // The cashless flag is written only when a client was found; with no client the request
        // has no cashless property.
        if (colleagueClient != null) {
            if (cashlessSumForOrder > 0d || colleaguePaymentOptions.isCashlessSumChanged()){
                if (colleagueClient.isUseMaxCashlessAmount() && isCashNotAllowed) {
                    double finalMax;
                    // Each limit falls back to the order sum less the bonus when its client flag
                    // is off, and the smaller limit is passed on. Example: order 500, bonus 100
                    // and a client max cashless sum of 300, with useCashlessMinLimit off and
                    // isUseMaxCashlessSum on, give minLimit 400, maxSum 300 and a limit of 300.
                    double minLimit = colleagueClient.useCashlessMinLimit() ? colleagueClient.getMaxCashlessSum() : (orderSum - requestedBonus);
                    double maxSum = colleagueClient.isUseMaxCashlessSum() ? colleagueClient.getMaxCashlessSum() : minLimit;

                    finalMax = colleagueClient.getMaxCashlessPercent();
                    paymentPair = paymentManager.getHelperPair(orderSum - requestedBonus, Math.min(minLimit, maxSum), finalMax);
                    double minSum = orderSum - requestedBonus;
                    // cashless is true only when paymentPair.first reaches the whole sum left
                    // after bonus; in the example above, only if it is at least 400.
                    paymentJson.addProperty("cashless", minSum <= paymentPair.first);


                } else {
                    // Without the split, cashless is true when the options mark the cashless sum
                    // as changed, or when cashless is selected and the bonus covers the whole
                    // order.
                    paymentJson.addProperty("cashless",
                            colleaguePaymentOptions.isCashlessSumChanged() || (colleaguePaymentOptions.useCashless() && requestedBonus == orderSum));
                }
            } else {
                paymentJson.addProperty("cashless", false);
            }
        }

        // Bonus counts as used when it covers a positive order in full, when bonus is selected but
        // no amount was requested, or when the max-bonus option is on. Example: an order of 300
        // with requestedBonus 300 gives true.
        boolean isUseBonus = (requestedBonus == orderSum && orderSum > 0) || (colleaguePaymentOptions.useBonus() && requestedBonus == 0) || colleaguePaymentOptions.isUseBonusMax();
        paymentJson.addProperty("client_use_bonus", isUseBonus);
        // True for QR or card selection, for a changed positive card sum, or for a bank-card
        // client with no auto payment system who has a card sum, full bonus cover, or cash on a
        // non-final request.
        paymentJson.addProperty("client_use_bank_card", colleaguePaymentOptions.useQR() ||
                (colleaguePaymentOptions.isCardSumChanged() && bankCardSumForOrder > 0) ||
                ((bankCardSumForOrder > 0 || requestedBonus == orderSum) && colleaguePaymentOptions.isClientUseBankCard() && colleaguePaymentOptions.isNoAutoPaymentSystem()) ||
                (!isFinalRequestForOrder && cashSumForOrder > 0 && colleaguePaymentOptions.isClientUseBankCard() && colleaguePaymentOptions.isNoAutoPaymentSystem()) ||
                colleaguePaymentOptions.useCard());


        // For card, Google Pay, QR, Sber Pay or SBP pay, a final request sends the card sum as is.
        // A non-final request with isUseBonus writes neither sum.
        if (colleaguePaymentOptions.useCard() || colleaguePaymentOptions.useGooglePay()
                || colleaguePaymentOptions.useQR() || colleaguePaymentOptions.useSberPay() || colleaguePaymentOptions.useSbpPay()) {
            if (isFinalRequestForOrder) {
                paymentJson.addProperty("cash_sum", paymentPair.second);
                paymentJson.addProperty("bank_card_sum", bankCardSumForOrder);
            } else if (!isUseBonus) {
                // The larger of cash and card goes to cash_sum. Example: cash 0, card 250 and
                // paymentPair.second 0 give cash_sum 250 and bank_card_sum 0.
                paymentJson.addProperty("cash_sum", paymentPair.second + Math.max(cashSumForOrder, bankCardSumForOrder));
                paymentJson.addProperty("bank_card_sum", 0.0);
            }
        } else {
            // A final request splits cash and card only when the card sum is below the total, the
            // client uses a bank card, and some cash is requested.
            if (isFinalRequestForOrder && colleaguePaymentOptions.getTotalSum() > bankCardSumForOrder && colleaguePaymentOptions.isClientUseBankCard() && cashSumForOrder > 0) {
                paymentJson.addProperty("cash_sum", paymentPair.second + cashSumForOrder);
                paymentJson.addProperty("bank_card_sum", bankCardSumForOrder);
            } else if (!isUseBonus) {
                // Requested cash is kept when there is no cashless sum, when cashless covers the
                // total, or when bonus fills exactly the rest. Otherwise cash_sum is the total
                // less cashless. Example: total 500, cashless 200 and bonus 0 give cash_sum 300.
                if (!(cashlessSumForOrder > 0) || colleaguePaymentOptions.getTotalSum() == cashlessSumForOrder || requestedBonus == colleaguePaymentOptions.getTotalSum() - cashlessSumForOrder) {
                    paymentJson.addProperty("cash_sum", paymentPair.second + cashSumForOrder);
                } else {
                    paymentJson.addProperty("cash_sum", colleaguePaymentOptions.getTotalSum() - cashlessSumForOrder);
                }

                paymentJson.addProperty("bank_card_sum", 0.0);
            }
        }


        // Every branch below adds this object as auto_payment, so the request always has one. Card
        // details are put into the same object later and so appear inside auto_payment.
        JsonObject autoPayment = new JsonObject();

        if (PaymentRequestHelper.isGooglePayAvailable(ignoreGpayDisabled)) {
            autoPayment.addProperty("pay_system", "gpay");
            autoPayment.addProperty("card_id", "");
            paymentJson.add("auto_payment", autoPayment);
        }
            // Checked in this order, and only the first match applies: Google Pay, SBP pay, Sber
            // Pay, SBP payment system, card, QR.
            else if (PaymentRequestHelper.isSbpPayment()) {
            autoPayment.addProperty("pay_system", "sbp");
            String cardId = colleaguePaymentOptions.getUseCard();
            // For SBP, Sber Pay and the SBP payment system, card_id is sent only when a card is
            // selected and the cashless promo is off.
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isCashlessPromo()) {
                autoPayment.addProperty("card_id", cardId);
            }
            paymentJson.add("auto_payment", autoPayment);
        } else if (PaymentRequestHelper.isSberPayPayment()) {
            autoPayment.addProperty("pay_system", "sber_pay");
            String cardId = colleaguePaymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty()  && !paymentManager.isCashlessPromo()) {
                autoPayment.addProperty("card_id", cardId);
            }
            paymentJson.add("auto_payment", autoPayment);
        } else if (PaymentRequestHelper.isSbpPaymentSystem()) {
            autoPayment.addProperty("pay_system", "sbp");
            String cardId = colleaguePaymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isCashlessPromo()) {
                autoPayment.addProperty("card_id", cardId);
            }
            paymentJson.add("auto_payment", autoPayment);
        } else if (PaymentRequestHelper.isCardPayment()) {
            autoPayment.addProperty("pay_system", "card");
            String cardId = colleaguePaymentOptions.getUseCard();
            // For card payments, card_id depends on the bank-card flag instead of the cashless
            // promo.
            if (cardId != null && !cardId.isEmpty() && paymentManager.isClientUseBankCardFlag()) {
                autoPayment.addProperty("card_id", cardId);
            }
            paymentJson.add("auto_payment", autoPayment);
        } else if (PaymentRequestHelper.isQrPayment()) {
            autoPayment.addProperty("pay_system", "qr");
            autoPayment.addProperty("card_id", "");
            paymentJson.add("auto_payment", autoPayment);
        }

        else {
            autoPayment.addProperty("pay_system", "");
            autoPayment.addProperty("card_id", "");
            paymentJson.add("auto_payment", autoPayment);
        }

        // addProperty replaces an existing key, so on a final request with positive cash this
        // cash_sum overrides the one written above. A final request always carries bonus_sum. A
        // non-final one needs the max-bonus option off, and with isUseBonus also a positive bonus.
        if (isFinalRequestForOrder) {
            // With the max-cashless amount flag, paymentPair.first is sent, which is 0 unless the
            // split ran; with no client, no cashless_sum is sent.
            if (colleagueClient != null && colleagueClient.isUseMaxCashlessAmount()) {
                paymentJson.addProperty("cashless_sum", paymentPair.first);
            } else if (colleagueClient != null) {
                paymentJson.addProperty("cashless_sum", cashlessSumForOrder);
            }
            if (cashSumForOrder > 0) {
                paymentJson.addProperty("cash_sum", cashSumForOrder + paymentPair.second);
            }
            paymentJson.addProperty("bonus_sum", requestedBonus);
        } else if (!isUseBonus) {
            if (colleagueClient != null && colleagueClient.isUseMaxCashlessAmount()) {
                paymentJson.addProperty("cashless_sum", paymentPair.first);
            } else if (colleagueClient != null) {
                paymentJson.addProperty("cashless_sum", cashlessSumForOrder);
            }
            if (!colleaguePaymentOptions.isUseBonusMax()) {
                paymentJson.addProperty("bonus_sum", requestedBonus);
            }
        } else if (requestedBonus > 0 && !colleaguePaymentOptions.isUseBonusMax()) {
            paymentJson.addProperty("bonus_sum", requestedBonus);
        }
        paymentJson.addProperty("is_final", isFinalRequestForOrder);

        // Card details are added only when the selected id matches a stored card and one of the
        // auto payment systems is active; empty brand, subtype or bank values are left out.
        String selectedCardId = colleaguePaymentOptions.getUseCard();
        if (selectedCardId != null && !selectedCardId.isEmpty()) {
            List<CardForStorage> cards = PaymentManager.getInstance().getCards();

            CardForStorage selectedCard = null;
            if (!ArrayUtils.isNullOrEmpty(cards)) {
                for (CardForStorage card : cards) {
                    // The ids are compared with exact equals, not the case-insensitive
                    // CardForStorage.equals.
                    if (card != null && card.getCardId().equals(selectedCardId)) {
                        selectedCard = card;
                        break;
                    }
                }
            }

            if (selectedCard != null && (isGooglePayAvailable(ignoreGpayDisabled) || isSbpPayment() || isSberPayPayment() || isSbpPaymentSystem() || isCardPayment() || isQrPayment())) {
                String brand = selectedCard.getBrand();
                String subtype = selectedCard.getBrandSubtype();
                String issueBank = selectedCard.getIssueBank();

                if (brand != null && !brand.isEmpty()) {
                    autoPayment.addProperty("card_brand", brand);
                }

                if (subtype != null && !subtype.isEmpty()) {
                    autoPayment.addProperty("card_brand_subtype", subtype);
                }

                if (issueBank != null && !issueBank.isEmpty()) {
                    autoPayment.addProperty("card_issue_bank", issueBank);
                }

                // The discount string is parsed by Discount.fromJson and must serialize to a JSON
                // array, because getAsJsonArray throws IllegalStateException otherwise.
                if (PaymentRequestHelper.isCardPayment() && discount != null && !discount.isEmpty()) {
                    JsonObject discountInfo = new JsonObject();
                    discountInfo.add("data", new Gson().toJsonTree(Discount.fromJson(discount)).getAsJsonArray());
                    autoPayment.add("pay_system_discount_info", discountInfo);
                }
            }
        }

        return paymentJson;
    }

    /**
     * Returns normally only when the server answers with code 0, after each sum is rounded to two
     * places by NumberUtils2.roundByDirection. Code 187 throws
     * AuthCooldownHelper.AccountBlockedException. Any other code throws an IOException whose
     * message is that code, and a failed call, a null response or an empty body throws a bare
     * IOException.
     */
    public static void sendPayment(double requestedBonus, double cashSumForOrder, double cashlessSumForOrder,
                                   double bankCardSumForOrder, boolean isFinalRequestForOrder, boolean ignoreGpayDisabled, String discount)
            throws IOException {
        String login = AuthManager.getInstance().getStoredPhone();
        JsonObject paymentJson = buildPaymentJson(NumberUtils2.roundByDirection(requestedBonus, 2), NumberUtils2.roundByDirection(cashSumForOrder, 2), NumberUtils2.roundByDirection(cashlessSumForOrder, 2), NumberUtils2.roundByDirection(bankCardSumForOrder, 2), isFinalRequestForOrder, ignoreGpayDisabled, discount);
        Response<JsonObject> response = ObsavanApiClient.getInstance().setOrderPaymentDetails(login, paymentJson);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject body = response.body();

                if (body != null) {
                    int code = body.get("code").getAsInt();

                    if (code == 0) {
                        return;
                    }

                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    }

                    throw new IOException(String.valueOf(code));
                }

                throw new IOException();
            } catch (JsonParseException | IllegalStateException e) {
                // Only parse errors are caught here; they are logged and fall through to the
                // IOException below. The IOExceptions thrown inside the try pass straight out.
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    public static boolean isCardPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && paymentOptions.useCard();
    }

    /**
     * ignoreGpayDisabled bypasses the manager's Google Pay disabled flag, but the options must
     * still select Google Pay.
     */
    public static boolean isGooglePayAvailable(boolean ignoreGpayDisabled) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        return paymentOptions != null && paymentOptions.useGooglePay() && (ignoreGpayDisabled || !paymentManager.isGooglePayDisabled());
    }

    public static boolean isQrPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && paymentOptions.useQR();
    }
    public static boolean isSberPayPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && paymentOptions.useSberPay();
    }

    public static boolean isSbpPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && paymentOptions.useSbpPay();
    }
}
