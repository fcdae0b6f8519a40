/*
 * Talks to the card payment gateway through blocking PaymentApi calls. It builds JSON request
 * bodies shaped as data, type and attributes, reads the Retrofit response, and parses it with Gson
 * into CardPayment, CashlessTransaction or TipsTransaction objects. Most methods take the gateway
 * owner id from ApplicationProvider and the current order from OrderFacade, and most signal
 * failure by throwing IOException after logging parse errors. The card-payment flow starts with a
 * create call (payByCard, payByCardWithPromo or payByOrder) or a lookup (getOrderPayment or
 * fetchOrderPayment). handlePaymentResult then records the payment id per order in PaymentPrefs,
 * and refreshPayment or waitForCardPayment polls until the payment leaves the pending state;
 * checkPaymentAsync chains those last steps.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.payment;

import app.order.OrderFacade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.payment_provider.models.CardPayment;
import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.Meta;
import com.zenrenix.obsavan.provider.payment_provider.models.Refill;
import com.zenrenix.obsavan.provider.payment_provider.models.Tips;
import com.zenrenix.obsavan.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ScreenUtils;

import clientinfo.ClientInfoManager;

import id.PaymentApi;

import app.payment3.PaymentPrefs;
import app.payment3.PaymentSettings;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import language.LanguageManager;

import logging.ErrorLogger;

import retrofit2.Response;
import io.reactivex.rxjava3.core.Single;

public abstract class CardPaymentManager {
    /**
     * Blocks the calling thread: each pending answer sleeps ten seconds and recurses with the
     * returned payment id, adding one stack frame per poll. A failed payment throws IOException
     * directly, since that type is not in the catch list. An interrupted sleep or a parse error is
     * logged and falls through to the final IOException.
     */
    public static CardPayment waitForCardPayment(String paymentId) throws IOException {
        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().getPayment(paymentOwnerId, paymentId);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                CardPayment cardPayment = parseCardPayment(body);
                OrderStateRequests.throwForErrorCode(cardPayment.getFailedCode());

                // While the payment is pending, poll it again every 10 seconds
                if (cardPayment.isPending()) {
                    Thread.sleep(10 * 1000);
                    return waitForCardPayment(cardPayment.getPaymentId());
                } else if (cardPayment.isFailed()) {
                    throw new IOException();
                } else {
                    return cardPayment;
                }

            } catch (JsonParseException | IllegalStateException | InterruptedException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        // Reached for a null or unsuccessful response, and after any caught parse or interrupt
        // error.
        throw new IOException();
    }

    /**
     * Does not throw IOException: any failed request or parse gives an empty DeviceInfo, so
     * callers cannot tell a failure from an empty answer.
     */
    public static DeviceInfo getDeviceInfo(String userAgent) {

        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().getDeviceInfo(paymentOwnerId, buildDeviceInfoBody(userAgent));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    Type type = new TypeToken<DeviceInfo>() {
                    }.getType();
                    // Passing these modifiers replaces Gson's default exclusion of transient and
                    // static fields, so final fields are skipped as well. The same builder setup
                    // is used by every parser in this class.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    return gson.fromJson(body, type);
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        return new DeviceInfo();
    }

    /**
     * Produces {"data":{"info":{...}}} with browser-style fields. The colour depth, Java flag and
     * accept header are fixed, while the time zone offset and screen size are sent as strings.
     */
    public static JsonObject buildDeviceInfoBody(String userAgent) {
        JsonObject body = new JsonObject();

        JsonObject data = new JsonObject();
        JsonObject info = new JsonObject();

        info.addProperty("user_agent", userAgent);
        info.addProperty("tz", String.valueOf(ObsavanTimeZone.CURRENT.getOffset()));
        info.addProperty("color_depth", 24);
        info.addProperty("screen_height", String.valueOf(ScreenUtils.getScreenHeight()));
        info.addProperty("screen_width", String.valueOf(ScreenUtils.getScreenWidth()));
        info.addProperty("language", getLanguageTag());
        info.addProperty("java_enabled", false);
        info.addProperty("accept_header", "text/html");

        data.add("info", info);
        body.add("data", data);

        return body;
    }

    public static String getLanguageTag() {
        return LanguageManager.getInstance().getCurrentLocale().toLanguageTag();
    }

    /**
     * Validates its arguments with IllegalArgumentException before the network call. Unlike
     * fetchOrderPayment, it uses the caller's owner id.
     */
    public static CardPayment getOrderPayment(String ownerId, CreatedOrder createdOrder, boolean silent) throws IOException {
        if (ownerId == null || ownerId.isEmpty()) throw new IllegalArgumentException("app id empty error");
        if (createdOrder == null) throw new IllegalArgumentException("order null empty error");
        Response<JsonObject> response;
        response = PaymentApi.getInstance().getOrderPayment(ownerId, String.valueOf(createdOrder.getOrderId()));

        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject body = response.body();
                try {
                    return parseCardPayment(body);
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            } else if (!silent) {
                int code = response.code();
                String message = response.message();
                // Only a 404 whose message is exactly "Not Found", ignoring case, becomes a fake
                // payment, and only when not silent; a silent call or any other error code ends in
                // IOException.
                if (code == 404 && message.equalsIgnoreCase("Not Found")) {
                    return CardPayment.getFake();
                }
            }
        }
        throw new IOException();
    }

    /**
     * Same lookup as getOrderPayment, but it uses the application's owner id, does no argument
     * checks, and trims the 404 message before comparing it.
     */
    public static CardPayment fetchOrderPayment(CreatedOrder createdOrder, boolean silent) throws IOException {
        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().getOrderPayment(paymentOwnerId, String.valueOf(createdOrder.getOrderId()));

        if (response != null) {
            if (response.isSuccessful()) {
                JsonObject body = response.body();
                try {
                    return parseCardPayment(body);
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            } else if (!silent) {
                int code = response.code();
                String message = response.message();
                if (code == 404 && message.trim().equalsIgnoreCase("Not Found")) {
                    return CardPayment.getFake();
                }
            }
        }
        throw new IOException();
    }

    /**
     * Unlike the other create calls, this one never throws IOException and skips the error-code
     * check; any failure yields a fake payment. The owner id comes from getPaymentOwnerId, so
     * family-member orders are charged to the client's gateway owner.
     */
    public static CardPayment payByOrder(String cardId, double price, String promoName) {

        String paymentOwnerId = getPaymentOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().createOrderPayment(cardId, paymentOwnerId,
                buildOrderPaymentBody(price, null, promoName));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                return parseCardPayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        return CardPayment.getFake();

    }

    /**
     * Both ids must be non-empty, or IllegalArgumentException is thrown before any request is
     * made. After parsing, the failed code is passed to throwForErrorCode before the payment is
     * returned.
     */
    public static CardPayment payByCard(String cardId, double price, String promoName) throws IOException {

        String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        if (ownerId == null || ownerId.isEmpty()) throw new IllegalArgumentException("app id empty error");
        if (cardId == null || cardId.isEmpty()) throw new IllegalArgumentException("card id empty error");
        Response<JsonObject> response;
        response = PaymentApi.getInstance().createCardPayment(cardId, ownerId,
                buildOrderPaymentBody(price, null, promoName));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                CardPayment cardPayment = parseCardPayment(body);
                OrderStateRequests.throwForErrorCode(cardPayment.getFailedCode());
                return cardPayment;
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        throw new IOException();
    }

    /**
     * Here the caller's appId takes the owner slot of the request, while the application's owner
     * id travels in the body as initiator_id.
     */
    public static CardPayment payByCardWithPromo(String appId, String cardId, double price, String promoName) throws IOException {
        String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        if (ownerId == null || ownerId.isEmpty()) throw new IllegalArgumentException("card id empty error");
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("app id empty error");
        if (cardId == null || cardId.isEmpty()) throw new IllegalArgumentException("card id empty error");

        Response<JsonObject> response;
        response = PaymentApi.getInstance().createCardPayment(cardId, appId,
                buildOrderPaymentBody(price, ownerId, promoName));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                CardPayment cardPayment = parseCardPayment(body);
                OrderStateRequests.throwForErrorCode(cardPayment.getFailedCode());
                return cardPayment;
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        throw new IOException();
    }

    /**
     * Fake payments leave the cache untouched. A live payment saves its id under the current order
     * id, and a failed one clears both the cached id and the in-progress flag. With no created
     * order, the key is order id 0.
     */
    public static CardPayment handlePaymentResult(CardPayment cardPayment) {
        if (!cardPayment.isFake()) {
            if (!cardPayment.isFailed()) {
                PaymentPrefs.saveCachedPaymentId(getCurrentOrderId(), cardPayment.getPaymentId());
            } else {
                PaymentPrefs.removeCachedPaymentId(getCurrentOrderId());
                PaymentPrefs.removeCardPaymentInProgress(getCurrentOrderId());
            }
        }
        return cardPayment;
    }

    /**
     * Nothing runs until subscription. The payment is cached first, then delay waits three seconds
     * (by default on RxJava's computation scheduler) before refreshPayment polls, and that polling
     * may block the scheduler thread. An IOException from the poll reaches the subscriber as an
     * error.
     */
    public static Single checkPaymentAsync(CardPayment cardPayment) {
        return Single.just(cardPayment)
                .map(CardPaymentManager::handlePaymentResult)
                .delay(3000, TimeUnit.MILLISECONDS)
                .map(CardPaymentManager::refreshPayment);
    }

    /**
     * Returns 0 when no order has been created, and that 0 also serves as the PaymentPrefs key.
     */
    public static long getCurrentOrderId() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        return (createdOrder != null) ? createdOrder.getOrderId() : 0;
    }

    /**
     * The amount is sent as a decimal string (150 becomes "150.0"). Order and crew ids come from
     * the current order, not from the parameters. initiator_id and extra_info.promo_name are added
     * only for non-empty values.
     */
    public static JsonObject buildOrderPaymentBody(double amount, String initiatorId, String promoName) {

        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        // Without a created order, order_id is set to a null value rather than left out.
        String orderId = (order != null) ? String.valueOf(order.getOrderId()) : null;
        String accountId = OrderFacade.getInstance().getAssignedCrewId();

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attributes.addProperty("description", "ObsaVan autopayment by order");
        attributes.addProperty("order_id", orderId);
        attributes.addProperty("account_id", accountId);
        if (initiatorId != null && !initiatorId.isEmpty()) {
            attributes.addProperty("initiator_id", initiatorId);
        }
        if (promoName != null && !promoName.isEmpty()) {
            JsonObject extra = new JsonObject();
            extra.addProperty("promo_name", promoName);
            attributes.add("extra_info", extra);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

    /**
     * Builds a balance top-up. receiver_id is the client id as a string, and no order or crew ids
     * are included.
     */
    public static JsonObject buildBalancePaymentBody(double amount, int receiverId) {

        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attributes.addProperty("description", "ObsaVan autopayment by order");

        attributes.addProperty("receiver_id", Integer.toString(receiverId));

        data.addProperty("type", "balance_payments");
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

    /**
     * The order id is given by the caller, but account_id is still the crew assigned to the
     * current order in OrderFacade.
     */
    public static JsonObject buildTipsBody(double amount, long orderId) {
        JsonObject body = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();

        String id = String.valueOf(orderId);
        String accountId = OrderFacade.getInstance().getAssignedCrewId();

        attributes.addProperty("amount", Double.toString(amount));
        attributes.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attributes.addProperty("description", "ObsaVan autopayment by order");
        attributes.addProperty("order_id", id);
        attributes.addProperty("account_id", accountId);

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attributes);

        body.add("data", data);

        return body;
    }

    /**
     * Wraps the confirmation code as {"meta":{"confirm_code":...}}, with no data element.
     */
    public static JsonObject buildConfirmBody(String confirmCode) {
        JsonObject body = new JsonObject();
        JsonObject meta = new JsonObject();

        meta.addProperty("confirm_code", confirmCode);
        body.add("meta", meta);

        return body;
    }

    /**
     * Returns the payment as the gateway reports it after confirmation, without checking its
     * failed code; a failed request or parse throws IOException.
     */
    public static CardPayment confirmPayment(String paymentId, String confirmCode) throws IOException {
        String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().confirmPayment(ownerId, paymentId, buildConfirmBody(confirmCode));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                return parseCardPayment(body);
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        throw new IOException();
    }

    /**
     * Uses the current client's gateway owner only for a family-member order with a loaded client;
     * every other case falls back to the application's owner id.
     */
    public static String getPaymentOwnerId() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        if (createdOrder != null)
            if (createdOrder.isFamilyMemberOrder()) {
                ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
                if (clientInfo != null) return clientInfo.getPaymentGateOwnerId();
            }

        return ApplicationProvider.getInstance().getPaymentGateOwnerId();
    }

    /**
     * Creates a new Gson for each call and hands CardPayment parsing to CardPaymentDeserializer,
     * which receives the whole response object rather than its data element.
     */
    public static CardPayment parseCardPayment(JsonObject response) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CardPayment.class, new CardPaymentDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        return gson.fromJson(response, CardPayment.class);
    }

    /**
     * A fake payment is returned as it is; any other payment is polled through waitForCardPayment
     * until it is no longer pending.
     */
    public static CardPayment refreshPayment(CardPayment cardPayment) throws IOException {
        return cardPayment.isFake() ? cardPayment : waitForCardPayment(cardPayment.getPaymentId());
    }

    /**
     * Throws IOException with a message when no client is loaded, because the client id is the
     * refill receiver.
     */
    public static CashlessTransaction refillBalance(String cardId, double amount) throws IOException {
        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            throw new IOException("client info not exists");
        }

        Response<JsonObject> response;
        response = PaymentApi.getInstance().createRefill(cardId, paymentOwnerId,
                buildBalancePaymentBody(amount, clientInfo.getId()));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    // Only the data element is mapped onto Refill, then wrapped and checked for a
                    // failed code before it is returned.
                    JsonObject data = body.getAsJsonObject("data");
                    Type type = new TypeToken<Refill>() {
                    }.getType();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Refill refill = gson.fromJson(data, type);
                    CashlessTransaction transaction = new CashlessTransaction(refill);
                    OrderStateRequests.throwForErrorCode(transaction.getFailedCode());
                    return transaction;
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Like refillBalance, but it also reads the top-level meta object and attaches it only when
     * present.
     */
    public static CashlessTransaction getRefillTransaction(String id) throws IOException {
        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().getRefill(paymentOwnerId, id);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    JsonObject data = body.getAsJsonObject("data");
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type type = new TypeToken<Refill>() {
                    }.getType();
                    Refill refill = gson.fromJson(data, type);
                    // A missing meta element leaves the Refill's meta as Gson left it, because
                    // setMeta is skipped when the parsed Meta is null.
                    Meta meta = gson.fromJson(body.getAsJsonObject("meta"), new TypeToken<Meta>() {
                    }.getType());
                    if (meta != null) {
                        refill.setMeta(meta);
                    }

                    CashlessTransaction transaction = new CashlessTransaction(refill);
                    OrderStateRequests.throwForErrorCode(transaction.getFailedCode());
                    return transaction;
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * The id is passed first and the owner id second, the reverse of createTips, which takes the
     * card id first. The data element becomes Tips, and meta is attached when present.
     */
    public static TipsTransaction getTipsTransaction(String id) throws IOException {
        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().getTips(id, paymentOwnerId);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    JsonObject data = body.getAsJsonObject("data");
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type type = new TypeToken<Tips>() {
                    }.getType();
                    Tips tips = gson.fromJson(data, type);
                    Meta meta = gson.fromJson(body.getAsJsonObject("meta"), new TypeToken<Meta>() {
                    }.getType());
                    if (meta != null) {
                        tips.setMeta(meta);
                    }

                    TipsTransaction transaction = new TipsTransaction(tips);
                    OrderStateRequests.throwForErrorCode(transaction.getFailedCode());
                    return transaction;
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Posts a tips body for the given order and parses the reply in the same way as
     * getTipsTransaction, including the failed-code check before returning.
     */
    public static TipsTransaction createTipsTransaction(String cardId, double amount, long orderId) throws IOException {
        String paymentOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        Response<JsonObject> response;
        response = PaymentApi.getInstance().createTips(cardId, paymentOwnerId, buildTipsBody(amount, orderId));

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body != null) {
                try {
                    JsonObject data = body.getAsJsonObject("data");
                    Type type = new TypeToken<Tips>() {
                    }.getType();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Tips tips = gson.fromJson(data, type);
                    Meta meta = gson.fromJson(body.getAsJsonObject("meta"), new TypeToken<Meta>() {
                    }.getType());
                    if (meta != null) {
                        tips.setMeta(meta);
                    }

                    TipsTransaction transaction = new TipsTransaction(tips);
                    OrderStateRequests.throwForErrorCode(transaction.getFailedCode());
                    return transaction;
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }

        throw new IOException();
    }
}
