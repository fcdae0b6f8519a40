/*
 * Exposes payment gateway requests as blocking methods. getInstance lazily builds one shared
 * object whose constructor asks the app component to fill service. Every request method builds a
 * call from service, and execute runs it, logs it and turns a thrown I/O or runtime failure into
 * null. Delete and update calls pass through withoutBody, which keeps the status and raw response
 * but drops the JSON.
 */
package id;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.payment.PaymentGateService;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import java.io.IOException;

import logging.ErrorLogger;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Synchronous wrapper over the injected PaymentGateService, in the manner of ObsavanApiClient: each
 * method runs its call on the calling thread and returns the response, or null when no exchange
 * finished. The payment owner id is sent as the access token.
 */
public class PaymentApi {

    /** Left to ApiHeaderInterceptor, which names the app type on every request. */
    private static final String APP_TYPE = null;

    /**
     * Created on the first getInstance call; that method is synchronized so two threads can't both
     * see null and build two objects.
     */
    private static PaymentApi instance;

    public PaymentGateService service;

    public PaymentApi() {
        // The component's injectPaymentApi call fills service here, before any request method can
        // run; it needs the application instance and its injector to exist already.
        ObsavanApplication.getInstance().injector.component.injectPaymentApi(this);
    }

    public static synchronized PaymentApi getInstance() {
        if (instance == null) {
            instance = new PaymentApi();
        }
        return instance;
    }

    /**
     * The Google Pay requests go through the same instance.
     */
    public static PaymentApi getService() {
        return getInstance();
    }

    public Response<JsonObject> getCards(String appId, String vtm, String phone, Boolean cardHolder, boolean withSbp,
                                         boolean onlyAllowedVtm, Boolean onlyReadyForPayment) {
        // The service takes the three trailing flags in the order onlyReadyForPayment,
        // onlyAllowedVtm, withSbp, which differs from this method's parameter order; the boxed
        // flags may be null.
        return execute(service.getCards(ObsavanApiParamsKeeper.getCardsRequest(), appId, vtm, phone, cardHolder,
                onlyReadyForPayment, onlyAllowedVtm, withSbp));
    }

    public Response<JsonObject> addCard(JsonObject body) {
        return execute(service.startAuthorizeCard(ObsavanApiParamsKeeper.getCardsRequest(), body));
    }

    public Response<JsonObject> confirmAuthorization(String authorizationId, JsonObject body) {
        // The path template from the params keeper holds an {authorization_id} placeholder, and
        // replace puts the id in its place; a null id throws inside replace, outside execute's
        // catch.
        return execute(service.finishAuthorizeCard(ObsavanApiParamsKeeper.getFinishAuthorizeCardRequest()
                .replace("{authorization_id}", authorizationId), body));
    }

    public Response<Void> deleteCard(String appId, String cardId) {
        // Delete and update answers are reduced to their status by withoutBody.
        return withoutBody(execute(service.deleteCard(appId, cardId)));
    }

    public Response<Void> updateCard(String cardId, String appId, JsonObject body) {
        return withoutBody(execute(service.updateCardForFamily(cardId, appId, body)));
    }

    public Response<JsonObject> getCardDiscounts(String cardId, String appId) {
        return execute(service.discounts(cardId, appId));
    }

    public Response<JsonObject> getAgreement(String appId, String vtm) {
        // The second argument of getAgreement is always passed as null here.
        return execute(service.getAgreement(appId, null, vtm));
    }

    public Response<JsonObject> getDeviceInfo(String ownerId, JsonObject body) {
        return execute(service.devices(ownerId, body));
    }

    public Response<JsonObject> getPayment(String ownerId, String paymentId) {
        return execute(service.getPayment(ownerId, APP_TYPE, paymentId));
    }

    public Response<JsonObject> getOrderPayment(String ownerId, String orderId) {
        return execute(service.getPaymentByOrder(ownerId, APP_TYPE, orderId));
    }

    public Response<JsonObject> createOrderPayment(String cardId, String ownerId, JsonObject body) {
        return execute(service.payForOrder(cardId, ownerId, APP_TYPE, body));
    }

    public Response<JsonObject> createCardPayment(String cardId, String ownerId, JsonObject body) {
        return execute(service.orderCreationVerification(cardId, ownerId, APP_TYPE, body));
    }

    public Response<JsonObject> confirmPayment(String ownerId, String paymentId, JsonObject body) {
        return execute(service.confirmPayment(ownerId, APP_TYPE, paymentId, body));
    }

    public Response<JsonObject> createRefill(String cardId, String ownerId, JsonObject body) {
        return execute(service.balanceRefill(cardId, ownerId, APP_TYPE, body));
    }

    public Response<JsonObject> getRefill(String ownerId, String paymentId) {
        return execute(service.balanceRefillCheck(ownerId, APP_TYPE, paymentId));
    }

    public Response<JsonObject> getTips(String paymentId, String ownerId) {
        // The service receives ownerId before paymentId, while this method takes paymentId first.
        return execute(service.checkTipsTransaction(ownerId, APP_TYPE, paymentId));
    }

    public Response<JsonObject> createTips(String cardId, String ownerId, JsonObject body) {
        return execute(service.createTipsTransaction(ownerId, APP_TYPE, cardId, body));
    }

    public Response<JsonObject> createBalancePayment(String ownerId, JsonObject body) {
        return execute(service.balanceRefillGpay(ownerId, APP_TYPE, body));
    }

    public Response<JsonObject> createTipsPayment(String ownerId, JsonObject body) {
        return execute(service.createGpayTipsTransaction(ownerId, APP_TYPE, body));
    }

    public Response<JsonObject> createOrderPayment(String ownerId, JsonObject body) {
        // Without a card id, this overload of createOrderPayment goes to the Google Pay
        // transaction call; the overload that takes cardId goes to payForOrder.
        return execute(service.createGpayTransaction(ownerId, APP_TYPE, body));
    }

    public Response<Void> deletePayment(String ownerId, String paymentId) {
        return withoutBody(execute(service.deleteGpayTransaction(ownerId, APP_TYPE, paymentId)));
    }

    public Response<Void> updatePaymentOrder(String ownerId, String paymentId, JsonObject body) {
        return withoutBody(execute(service.updateGpayTransaction(ownerId, APP_TYPE, paymentId, body)));
    }

    /**
     * Returns whatever response the server sent, non-2xx included, so callers must check
     * isSuccessful; only a thrown IOException or RuntimeException, for example when there is no
     * connection, is logged and becomes null.
     */
    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "payment_api");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    private static Response<Void> withoutBody(Response<JsonObject> response) {
        if (response == null) {
            return null;
        }
        // On success the body becomes null, but the raw response keeps the code and headers; on
        // failure the error body is carried over. For example, a 200 from deleteCard becomes a
        // successful Response<Void> with a null body.
        return response.isSuccessful() ? Response.success(null, response.raw()) : Response.error(response.errorBody(), response.raw());
    }
}
