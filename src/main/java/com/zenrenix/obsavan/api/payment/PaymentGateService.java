/*
 * Declares the HTTP calls an app makes to a card payment gateway. They list, edit and delete saved
 * cards, charge orders, and refill balance or pay tips either by card or through the payment
 * aggregator. They then look up, check or confirm the resulting payments. Each method returns an
 * unstarted Retrofit Call; it runs only on execute or enqueue, once per Call object, and the
 * response comes back as a Gson JsonObject. Every method except the two 3DS authorize calls sends
 * X-Access-Token, and most payment calls also send X-App-Type.
 */
package com.zenrenix.obsavan.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit builds the implementation as a proxy from these annotations. The fixed paths below have
 * no leading slash, so they are appended to the path of that Retrofit instance's base URL, which
 * Retrofit requires to end with a slash.
 */
public interface PaymentGateService {

    /**
     *  GET cards
     *
     */
    @GET
    Call<JsonObject> getCards(@Url String url, @Header("X-Access-Token") String x_access_token,
                              @Query("taxi_id") String taxiId, @Query("phone") String phone,
                              @Query("card_holder") Boolean cardHolder, @Query("with_aggregator_type") Boolean withAggregatorType,
                              @Query("need_update") boolean needUpdate, @Query("with_sbp") Boolean sbpEnabled);

    /**
     * The body is serialized as given and sent with PATCH to the card's own path. Retrofit throws
     * IllegalArgumentException before sending if cardId or body is null.
     */
    @PATCH("cards/{card_id}")
    Call<JsonObject> updateCardForFamily(@Path("card_id") String cardId, @Header("X-Access-Token") String x_access_token,
                              @Body JsonObject body);

    /**
     * Unlike the other card calls, the token comes before the card ID here. Both are Strings, so
     * swapped arguments still compile and hit the wrong path.
     */
    @DELETE("cards/{card_id}")
    Call<JsonObject> deleteCard(@Header("X-Access-Token") String x_access_token, @Path("card_id") String cardId);

    /**
     * Charges the card named by card_id for an order. The card ID is percent-encoded into the
     * path, so a slash inside it becomes %2F rather than a new path segment.
     */
    @POST("cards/{card_id}/payments/order")
    Call<JsonObject> payForOrder(@Path("card_id") String cardId, @Header("X-Access-Token") String x_access_token,
                                 @Header("X-App-Type") String x_app_type, @Body JsonObject body);

    /**
     * Same kind of refill as balanceRefill, but with no card in the path; it goes to the
     * aggregator route instead.
     */
    @POST("payment_aggregator/payments/balance")
    Call<JsonObject> balanceRefillGpay(@Header("X-Access-Token") String x_access_token,
                                       @Header("X-App-Type") String x_app_type, @Body JsonObject body);

    /**
     * Card-based balance refill; balanceRefillCheck reads a refill payment by its payment_id.
     */
    @POST("cards/{card_id}/payments/balance")
    Call<JsonObject> balanceRefill(@Path("card_id") String cardId, @Header("X-Access-Token") String x_access_token,
                                   @Header("X-App-Type") String x_app_type, @Body JsonObject body);

    /**
     * A GET with no body, so only the path ID and the two headers identify the refill. A null
     * paymentId throws before sending.
     */
    @GET("payments/balance/{payment_id}")
    Call<JsonObject> balanceRefillCheck(@Header("X-Access-Token") String x_access_token,
                                   @Header("X-App-Type") String x_app_type, @Path("payment_id") String paymentId);

    /**
     * POSTs to the order payment path with an extra check segment, reusing the card_id and headers
     * of payForOrder.
     */
    @POST("cards/{card_id}/payments/order/check")
    Call<JsonObject> orderCreationVerification(@Path("card_id") String cardId, @Header("X-Access-Token") String x_access_token,
                                               @Header("X-App-Type") String x_app_type, @Body JsonObject body);

    /**
     * Only the token header is sent with this read; X-App-Type is not.
     */
    @GET("cards/{card_id}/discounts")
    Call<JsonObject> discounts(@Path("card_id") String cardId, @Header("X-Access-Token") String x_access_token);


    /**
     *  Authorize NON-3DS GPAY card
     *
     */
    @POST("payment_aggregator")
    Call<JsonObject> createGpayTransaction(@Header("X-Access-Token") String x_access_token,
                                           @Header("X-App-Type") String x_app_type,
                                           @Body JsonObject body);

    /**
     *  Finish Authorize NON-3DS GPAY card (DELETE spawned transaction)
     *
     */
    @DELETE("payments/{payment_id}")
    Call<JsonObject> deleteGpayTransaction(@Header("X-Access-Token") String x_access_token,
                                           @Header("X-App-Type") String x_app_type,
                                           @Path("payment_id") String paymentId);

    /**
     *  Update pending GPAY authorize operation
     *
     */
    @PATCH("payment_aggregator/{payment_id}")
    Call<JsonObject> updateGpayTransaction(@Header("X-Access-Token") String x_access_token,
                                           @Header("X-App-Type") String x_app_type,
                                           @Path("payment_id") String paymentId,
                                           @Body JsonObject body);

    /**
     *  Authorize 3DS card, start request
     *
     */
    @POST
    Call<JsonObject> startAuthorizeCard(@Url String url,
                                        @Body JsonObject body);

    /**
     *  Authorize 3DS card, finish request
     *
     */
    @POST
    Call<JsonObject> finishAuthorizeCard(@Url String url,
                                         @Body JsonObject body);

    /**
     * Reads a tips payment by its ID. createTipsTransaction and createGpayTipsTransaction are the
     * two POST routes under tips, one by card and one via the aggregator.
     */
    @GET("payments/tips/{payment_id}")
    Call<JsonObject> checkTipsTransaction(@Header("X-Access-Token") String x_access_token,
                                          @Header("X-App-Type") String x_app_type,
                                          @Path("payment_id") String paymentId);

    /**
     * Here the card ID follows the two headers, the reverse of payForOrder and balanceRefill, so
     * positional String arguments must be matched carefully.
     */
    @POST("cards/{card_id}/payments/tips")
    Call<JsonObject> createTipsTransaction(@Header("X-Access-Token") String x_access_token,
                                           @Header("X-App-Type") String x_app_type,
                                           @Path("card_id") String cardId,
                                           @Body JsonObject body);

    /**
     * Aggregator tips take no card_id; the payment is described only by the JSON body.
     */
    @POST("payment_aggregator/payments/tips")
    Call<JsonObject> createGpayTipsTransaction(@Header("X-Access-Token") String x_access_token,
                                               @Header("X-App-Type") String x_app_type,
                                               @Body JsonObject body);

    /**
     * Finds payments through the order_id query. A null orderId drops the parameter, and the
     * request goes out without it.
     */
    @GET("payments/order")
    Call<JsonObject> getPaymentByOrder(@Header("X-Access-Token") String x_access_token,
                                  @Header("X-App-Type") String x_app_type,
                                  @Query("order_id") String orderId);

    /**
     * Looks up one order payment by payment_id in the path rather than by order.
     */
    @GET("payments/order/{payment_id}")
    Call<JsonObject> getPayment(@Header("X-Access-Token") String x_access_token,
                                  @Header("X-App-Type") String x_app_type,
                                  @Path("payment_id") String paymentId);

    /**
     * POST to the confirm sub-path of an order payment. The ID and body must both be set, since a
     * null path value or body throws.
     */
    @POST("payments/order/{payment_id}/confirm")
    Call<JsonObject> confirmPayment(@Header("X-Access-Token") String x_access_token,
                                @Header("X-App-Type") String x_app_type,
                                @Path("payment_id") String paymentId,
                                @Body JsonObject body);

    /**
     * Sends device data with only the access token, without X-App-Type.
     */
    @POST("devices")
    Call<JsonObject> devices(@Header("X-Access-Token") String x_access_token,
                             @Body JsonObject body);

    /**
     * Both query values are omitted when null, so passing a null taxiId sends only type.
     */
    @GET("settings/agreement")
    Call<JsonObject> getAgreement(@Header("X-Access-Token") String x_access_token,
                                  @Query("type") String type,
                                  @Query("taxi_id") String taxiId);
}
