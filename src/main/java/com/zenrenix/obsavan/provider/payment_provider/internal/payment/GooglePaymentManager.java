/*
 * Builds the client's card payment requests for a payment gateway, sends them through PaymentApi
 * and maps the replies into app models. Parameter getters collect the amount, keys, phone, email,
 * token, currency and order id from app-wide singletons at call time. The build*Json methods
 * validate those params and wrap them as {"data":{"type":...,"attributes":{...}}}. The network
 * methods send these bodies and parse the reply's "data" with Gson. Each network method returns a
 * result or throws: IOException for an unusable reply, and IllegalArgumentException for null or
 * invalid params. Because nothing is cached here, results depend on what PaymentManager,
 * OrderFacade and the other singletons hold when a method runs.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.payment;

import app.drararex.DraraRexManager;

import android.text.TextUtils;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransactionResponse;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.payment_provider.models.Refill;

import config.AuthManager;

import id.PaymentApi;

import java.io.IOException;
import java.lang.reflect.Modifier;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class GooglePaymentManager {

    /**
     * Sends a balance top-up whose body comes from buildBalancePaymentJson, keyed by the gateway
     * owner id. It returns the parsed Refill wrapped in a CashlessTransaction. The builder runs
     * before the request, so an empty vtm key, pay token or payment system, or a receiver id of
     * -1, throws IllegalArgumentException without any network call.
     */
    public static CashlessTransaction refillBalance(GpayRefillTransactionParams gpayParams) throws IOException {

        String vtmKey = ApplicationProvider.getInstance().getPaymentGateOwnerId();

        Response<JsonObject> response = PaymentApi.getService()
                .createBalancePayment(vtmKey, buildBalancePaymentJson(gpayParams));
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            if (responseBody != null) {
                try {
                    JsonObject data = responseBody.getAsJsonObject("data");
                    // This Gson skips final, transient and static fields of the target model, so
                    // only plain instance fields are filled from the "data" object.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    Refill refillBalance = gson.fromJson(data, (new TypeToken<Refill>() {
                    }).getType());
                    CashlessTransaction refillModel = new CashlessTransaction(refillBalance);

                    // A failed code carried in the parsed reply goes through throwForErrorCode
                    // before returning, so a failure reported by the gateway can surface as an
                    // exception rather than as a returned model.
                    OrderStateRequests.throwForErrorCode(refillModel.getFailedCode());

                    return refillModel;

                } catch (JsonParseException | IllegalStateException e) {
                    // Parse errors are only logged and then fall through to the IOException below.
                    // Callers therefore see the same exception for a malformed body as for a
                    // non-2xx reply.
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        // Reached for a null response, a non-2xx status, an empty body or a logged parse error.
        throw new IOException();
    }

    /**
     * Follows the same request, parse and error-code path as refillBalance. The body is built by
     * buildTipsByOrderJson with type tips_by_order and is sent through createTipsPayment.
     */
    public static CashlessTransaction payTipsByOrder(GpayRefillTransactionParams gpayParams, String payToken) throws IOException {

        String vtmKey = ApplicationProvider.getInstance().getPaymentGateOwnerId();

        Response<JsonObject> response = PaymentApi.getService()
                .createTipsPayment(vtmKey, buildTipsByOrderJson(gpayParams, payToken));
        if (response != null && response.isSuccessful()) {
            JsonObject responseBody = response.body();
            if (responseBody != null) {
                try {
                    JsonObject data = responseBody.getAsJsonObject("data");
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    // The tips reply is parsed into the same Refill model as a balance top-up.
                    Refill refillBalance = gson.fromJson(data, (new TypeToken<Refill>() {
                    }).getType());
                    CashlessTransaction refillModel = new CashlessTransaction(refillBalance);

                    OrderStateRequests.throwForErrorCode(refillModel.getFailedCode());

                    return refillModel;

                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Returns null when no gpay transaction is stored. Otherwise it returns params with order id
     * -1. Such params work with deleteGpayTransaction, which ignores the order id. Passing them to
     * updateGpayTransactionOrder ends in IllegalArgumentException, because
     * buildOrderPaymentJsonById rejects ids <= 0.
     */
    public static GpayTransactionUpdateParams getUpdateParamsForCurrentTransaction() {

        GpayTransactionUpdateParams updateParams = null;

        GpayTransaction gpayTransaction = PaymentManager.getInstance().getPaymentOptions().getGPayTransaction();
        if (gpayTransaction != null) {
            updateParams = new GpayTransactionUpdateParams(-1L, gpayTransaction.getId(), ApplicationProvider.getInstance().getPaymentGateOwnerId());
        }

        return updateParams;
    }

    /**
     * The amount is getCrewMinCost, the payment system is "gpay", the currency is the upper-cased
     * currency symbol, and the order id is getCurrentOrderId, which is 0 when no order exists. The
     * token is read from the payment options now, so an empty token here later makes
     * buildOrderPaymentJson throw when payTokenRequired is true.
     */
    public static GpayTransactionCreationParams getCrewCostCreationParams() {

        return new GpayTransactionCreationParams(
                getCrewMinCost(),
                VtmCityManager.getInstance().getSelectedVtmKey(),
                AuthManager.getInstance().getStoredPhone(),
                ClientInfoManager.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "gpay",
                PaymentManager.getInstance().getCurrencySymbol().toUpperCase(),
                ApplicationProvider.getInstance().getPaymentGateOwnerId(),
                getCurrentOrderId()
        );
    }

    /**
     * Uses the same fields as getCrewCostCreationParams, except that the amount comes from
     * getCashOrCardSum.
     */
    public static GpayTransactionCreationParams getCashCardCreationParams() {

        return new GpayTransactionCreationParams(
                getCashOrCardSum(),
                VtmCityManager.getInstance().getSelectedVtmKey(),
                AuthManager.getInstance().getStoredPhone(),
                ClientInfoManager.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "gpay",
                PaymentManager.getInstance().getCurrencySymbol().toUpperCase(),
                ApplicationProvider.getInstance().getPaymentGateOwnerId(),
                getCurrentOrderId()
        );
    }

    /**
     * Returns non-null only when both a created order and a stored transaction exist. It pairs
     * that order's id with the transaction id, which is the input updateGpayTransactionOrder
     * expects.
     */
    public static GpayTransactionUpdateParams getUpdateParamsForOrder() {

        GpayTransactionUpdateParams updateParams = null;

        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            GpayTransaction gpayTransaction = PaymentManager.getInstance().getPaymentOptions().getGPayTransaction();
            if (gpayTransaction != null) {
                updateParams = new GpayTransactionUpdateParams(currentOrder.getOrderId(), gpayTransaction.getId(), ApplicationProvider.getInstance().getPaymentGateOwnerId());
            }
        }

        return updateParams;
    }

    /**
     * Null params throw IllegalArgumentException at once. buildOrderPaymentJson then validates the
     * body before the request, and the params' app id selects the gateway account. Only a
     * successful reply whose "data" parses becomes a GpayTransaction; every other outcome ends in
     * IOException.
     */
    public static GpayTransaction createGpayTransaction(GpayTransactionCreationParams createParams, boolean payTokenRequired) throws IOException {

        if (createParams == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> response = PaymentApi.getService()
                .createOrderPayment(createParams.getAppId(), buildOrderPaymentJson(createParams, payTokenRequired));
        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject data = response.body();
                if (data != null) {
                    try {
                        // When the key is missing, get("data") returns null and getAsJsonObject
                        // then throws NullPointerException. That is why NullPointerException sits
                        // in the catch list beside the parse errors.
                        JsonObject transaction = data.get("data").getAsJsonObject();

                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                .create();
                        GpayTransactionResponse gpayTransactionResponse = gson.fromJson(transaction, (new TypeToken<GpayTransactionResponse>() {
                        }).getType());

                        return new GpayTransaction(gpayTransactionResponse);

                    } catch (JsonParseException | IllegalStateException | NullPointerException e) {

                        ErrorLogger.getInstance().logException(e);
                    }
                }
            }
        }
        throw new IOException("payment_aggregator response error");
    }

    /**
     * Copies the caller's token, card info and summ into refill params. The client id comes from
     * ClientInfoManager, and both the crew argument and the last constructor argument are null.
     */
    public static GpayRefillTransactionParams getRefillParams(PaymentOptions.GpayCardInfo cardInfo, String payToken, double summ) {

        return new GpayRefillTransactionParams(
                getCrewMinCost(),
                VtmCityManager.getInstance().getSelectedVtmKey(),
                AuthManager.getInstance().getStoredPhone(),
                ClientInfoManager.getInstance().getEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getCurrencySymbol().toUpperCase(),
                ApplicationProvider.getInstance().getPaymentGateOwnerId(),
                null,
                ClientInfoManager.getInstance().getClientId(),
                summ,
                cardInfo,
                null

        );
    }

    /**
     * The amount is floored at 1. With no crew type, getCrewMinCost gives 0, which becomes 1; a
     * cost of 0.5 also becomes 1, while 250 stays 250. The payment-system string is the
     * lower-cased literal instead of "gpay".
     */
    public static GpayTransactionCreationParams getSberPayCrewCostCreationParams() {

        return new GpayTransactionCreationParams(
                Math.max(1, getCrewMinCost()),
                VtmCityManager.getInstance().getSelectedVtmKey(),
                AuthManager.getInstance().getStoredPhone(),
                ClientInfoManager.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "SberPay".toLowerCase(),
                PaymentManager.getInstance().getCurrencySymbol().toUpperCase(),
                ApplicationProvider.getInstance().getPaymentGateOwnerId(),
                getCurrentOrderId()
        );
    }

    /**
     * Differs from getCashCardCreationParams only in the payment-system string, and unlike the
     * crew-cost variant it does not floor the amount.
     */
    public static GpayTransactionCreationParams getSberPayCashCardCreationParams() {

        return new GpayTransactionCreationParams(
                getCashOrCardSum(),
                VtmCityManager.getInstance().getSelectedVtmKey(),
                AuthManager.getInstance().getStoredPhone(),
                ClientInfoManager.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getgPayToken(),
                "SberPay".toLowerCase(),
                PaymentManager.getInstance().getCurrencySymbol().toUpperCase(),
                ApplicationProvider.getInstance().getPaymentGateOwnerId(),
                getCurrentOrderId()
        );
    }

    /**
     * Works like getRefillParams but passes the given crew and idForRefill where that method
     * passes nulls.
     */
    public static GpayRefillTransactionParams getRefillParamsWithCrew(PaymentOptions.GpayCardInfo cardInfo, String payToken, double summ, CrewInfo currentCrew, long idForRefill) {

        return new GpayRefillTransactionParams(
                getCrewMinCost(),
                VtmCityManager.getInstance().getSelectedVtmKey(),
                AuthManager.getInstance().getStoredPhone(),
                ClientInfoManager.getInstance().getEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getCurrencySymbol().toUpperCase(),
                ApplicationProvider.getInstance().getPaymentGateOwnerId(),
                currentCrew,
                ClientInfoManager.getInstance().getClientId(),
                summ,
                cardInfo,
                idForRefill
        );
    }

    /**
     * Deletes a payment by app id and payment id; the params' order id is not used. Only a 2xx
     * reply whose raw code is 204 counts as a response to return from. Any other reply throws
     * IOException, and null params throw IllegalArgumentException.
     */
    public static boolean deleteGpayTransaction(GpayTransactionUpdateParams updateParams) throws IOException {

        if (updateParams != null) {

            Response<Void> response = PaymentApi.getService()
                    .deletePayment(updateParams.getAppId(), updateParams.getPaymentId());
            if (response != null && response.isSuccessful() && response.raw().code() == 204) {

                // Retrofit gives a null body for a 204 reply, so this check normally yields true.
                return response.body() == null;
            }
            throw new IOException("payment_aggregator response error");
        }
        throw new IllegalArgumentException("request params error");
    }

    /**
     * Takes the first positive value of the cash sum, then the card sum, and otherwise falls back
     * to the total. For example, cash 0, card 300 and total 500 gives 300, while cash 0 and card 0
     * give the total even when it is 0. Without payment options the result is 0.
     */
    public static double getCashOrCardSum() {

        double sum = 0;
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            double cashSum = paymentOptions.getCashSum();
            double cardSum = paymentOptions.getCardSum();
            double totalSum = paymentOptions.getTotalSum();
            if (cashSum > 0) {
                sum = cashSum;
            } else if (cardSum > 0) {
                sum = cardSum;
            } else {
                sum = totalSum;
            }
        }
        return sum;
    }

    /**
     * Returns 0 when OrderFacade holds no created order.
     */
    public static long getCurrentOrderId() {

        long orderId = 0;
        CreatedOrder currentOrder = OrderFacade.getInstance().getCreatedOrder();
        if (currentOrder != null) {
            orderId = currentOrder.getOrderId();
        }

        return orderId;
    }

    /**
     * Starts from the current crew type's minimum cost and replaces it with the preliminary cost
     * for that crew group when one exists and is non-zero. For example, a minimum of 150 with a
     * preliminary cost of 320 gives 320, a preliminary cost of 0 keeps 150, and no crew type gives
     * 0.
     */
    public static double getCrewMinCost() {

        double crewMinCost = 0;
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null) {
            crewMinCost = currentCrewType.getMinCost();
            OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            if (preliminaryInfo != null) {
                OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostForCrewGroup(currentCrewType);
                if (cost.getCost() != 0) {
                    crewMinCost = cost.getCost();
                }
            }
        }

        return crewMinCost;
    }

    /**
     * Builds a tips_by_order body. All checks run before any JSON object is built, so invalid
     * input throws IllegalArgumentException and payTipsByOrder never reaches the network. The
     * amount, account_id and order_id come from the params.
     */
    public static JsonObject buildTipsByOrderJson(GpayRefillTransactionParams paymentParams, String payToken) {
        if (TextUtils.isEmpty(paymentParams.getVtmKey())) {
            throw new IllegalArgumentException("empty vtm key");
        }
        // This check passes when either the params hold a non-empty token or payToken is non-null.
        // For example, a params token of "" with payToken "x" passes, while "" with null throws.
        if (TextUtils.isEmpty(paymentParams.getPayToken()) && payToken == null) {
            throw new IllegalArgumentException("empty pay token");
        }
        if (TextUtils.isEmpty(paymentParams.getPaymentSystem())) {
            throw new IllegalArgumentException("empty payment system");
        }

        JsonObject payment = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", paymentParams.getVtmKey());
        attributes.addProperty("phone", paymentParams.getPhone());
        attributes.addProperty("email", paymentParams.getEmail());
        attributes.addProperty("payment_systems", paymentParams.getPaymentSystem());
        attributes.addProperty("pay_token", paymentParams.getPayToken());
        attributes.addProperty("amount", String.valueOf(paymentParams.getCardSum()));
        attributes.addProperty("currency", paymentParams.getCurrency());
        attributes.addProperty("account_id", paymentParams.getAccountId());
        attributes.addProperty("order_id",String.valueOf(paymentParams.getOrderId()));

        PaymentOptions.GpayCardInfo cardInfo = paymentParams.getGpayCardInfo();
        // The info object is added only when the card info and both its network and details are
        // non-null; otherwise the "info" key is left out entirely.
        if (cardInfo != null && cardInfo.cardDetails != null && cardInfo.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", cardInfo.cardNetwork);
            info.addProperty("cardDetails", cardInfo.cardDetails);

            attributes.add("info", info);
        }

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attributes);

        payment.add("data", data);

        return payment;
    }

    /**
     * Builds an order_payments body. The token check applies only when payTokenRequired is true,
     * so a payment can be created without a token. Card info is taken from the shared payment
     * options rather than from the params.
     */
    public static JsonObject buildOrderPaymentJson(GpayTransactionCreationParams paymentParams, boolean payTokenRequired) {
        if (TextUtils.isEmpty(paymentParams.getVtmKey())) {
            throw new IllegalArgumentException("empty vtm key");
        }
        if (TextUtils.isEmpty(paymentParams.getPayToken()) && payTokenRequired) {
            throw new IllegalArgumentException("empty pay token");
        }
        if (TextUtils.isEmpty(paymentParams.getPaymentSystem())) {
            throw new IllegalArgumentException("empty payment system");
        }

        JsonObject payment = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", paymentParams.getVtmKey());
        attributes.addProperty("phone", paymentParams.getPhone());
        attributes.addProperty("email", paymentParams.getEmail());
        attributes.addProperty("payment_systems", paymentParams.getPaymentSystem());
        attributes.addProperty("pay_token", paymentParams.getPayToken());
        attributes.addProperty("amount", String.valueOf(paymentParams.getSum()));
        attributes.addProperty("currency", paymentParams.getCurrency());
        // order_id is left out of the attributes when the params hold no order id.
        if (paymentParams.getOrderId() != null)
            attributes.addProperty("order_id", String.valueOf(paymentParams.getOrderId()));

        // Reads the card info from the singleton's current payment options, so it reflects
        // whatever card was last stored there.
        PaymentOptions.GpayCardInfo cardInfo = paymentOptions.getgPayCardInfo();
        if (paymentOptions.getgPayCardInfo() != null && cardInfo.cardDetails != null && cardInfo.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", paymentOptions.getgPayCardInfo().cardNetwork);
            info.addProperty("cardDetails", paymentOptions.getgPayCardInfo().cardDetails);

            attributes.add("info", info);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        payment.add("data", data);

        return payment;
    }

    /**
     * Builds a body carrying only the order id, which updateGpayTransactionOrder sends to attach a
     * payment to an order. Ids <= 0, such as the -1 from getUpdateParamsForCurrentTransaction,
     * throw IllegalArgumentException.
     */
    public static JsonObject buildOrderPaymentJsonById(long orderId) {

        if (orderId <= 0) {
            throw new IllegalArgumentException("order id incorrect");
        }

        JsonObject payment = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("order_id", Long.toString(orderId));

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        payment.add("data", data);

        return payment;
    }

    /**
     * Builds a balance_payments body. Unlike the other builders it always requires a pay token and
     * rejects a receiver id of -1. It sends receiver_id where the tips body sends account_id and
     * order_id.
     */
    public static JsonObject buildBalancePaymentJson(GpayRefillTransactionParams paymentParams) {

        if (TextUtils.isEmpty(paymentParams.getVtmKey())) {
            throw new IllegalArgumentException("empty vtm key");
        }
        if (TextUtils.isEmpty(paymentParams.getPayToken())) {
            throw new IllegalArgumentException("empty pay token");
        }
        if (TextUtils.isEmpty(paymentParams.getPaymentSystem())) {
            throw new IllegalArgumentException("empty payment system");
        }
        if (paymentParams.getReceiverId() == -1) {
            throw new IllegalArgumentException("client info not exists");
        }

        JsonObject payment = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("owner_type", "client");
        attributes.addProperty("taxi_id", paymentParams.getVtmKey());
        attributes.addProperty("phone", paymentParams.getPhone());
        attributes.addProperty("email", paymentParams.getEmail());
        attributes.addProperty("payment_systems", paymentParams.getPaymentSystem());
        attributes.addProperty("pay_token", paymentParams.getPayToken());
        attributes.addProperty("amount", String.valueOf(paymentParams.getCardSum()));
        attributes.addProperty("currency", paymentParams.getCurrency());
        attributes.addProperty("receiver_id", String.valueOf(paymentParams.getReceiverId()));

        //TODO проверить параметры для GPAY
        PaymentOptions.GpayCardInfo cardInfo = paymentParams.getGpayCardInfo();
        // The same rule as the other builders applies: the info object goes in only when the card
        // network and details are both present.
        if (cardInfo != null && cardInfo.cardDetails != null && cardInfo.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", cardInfo.cardNetwork);
            info.addProperty("cardDetails", cardInfo.cardDetails);

            attributes.add("info", info);
        }

        data.addProperty("type", "balance_payments");
        data.add("attributes", attributes);

        payment.add("data", data);

        return payment;
    }

    /**
     * Attaches the payment in the params to their order id, using the body from
     * buildOrderPaymentJsonById. Success means a 204 reply, and any other reply throws
     * IOException. Null params, or an order id <= 0 (through the builder), throw
     * IllegalArgumentException before anything is sent.
     */
    public static boolean updateGpayTransactionOrder(GpayTransactionUpdateParams updateParams) throws IOException {

        if (updateParams != null) {
            Response<Void> response = PaymentApi.getService()
                    .updatePaymentOrder(updateParams.getAppId(), updateParams.getPaymentId(), buildOrderPaymentJsonById(updateParams.getOrderId()));
            if (response != null && response.isSuccessful() && response.raw().code() == 204) {
                return response.body() == null;
            } else {
                throw new IOException("payment_aggregator response error");
            }
        }
        throw new IllegalArgumentException("request params error");
    }
}
