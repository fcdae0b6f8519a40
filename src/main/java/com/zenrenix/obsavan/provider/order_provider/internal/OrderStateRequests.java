/*
 * Requests the state of an order from ObsavanApiClient and turns the JSON reply into an
 * OrderForStateResponse, or into an exception. The wrappers differ only in the flags they pass to
 * performOrderStateRequest, and the Single and Flowable variants run those blocking calls lazily
 * or every ten seconds. A successful reply also updates shared singletons: OrderFacade timing and
 * cached values, PollStore loading and Interactor refresh. Payment error codes found in the reply
 * are mapped to a fixed set of exception types.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.error.AuthException;
import app.error.CancelException;
import app.error.ConfigException;
import app.error.ConnectionException;
import app.error.NetworkException;
import app.error.ParseException2;
import app.error.RequestException;
import app.error.ResponseException;
import app.error.ServerException;
import app.error.StateException;
import app.error.TimeoutException;
import app.error.ValidationException;
import app.order.OrderFacade;
import app.order2.OrderPreferences;
import app.polls.PollStore;
import app.vtm.selection.VtmCityManager;

import api.client.ObsavanApiClient;

import clientinfo.ClientInfoManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import config.AuthManager;

import interactor.Interactor;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import retrofit2.Response;

import security.WrongAuthTokenException;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

/**
 * Static helpers that request order state from ObsavanApiClient and map server and payment error
 * codes to exceptions.
 */
public abstract class OrderStateRequests {
  /**
   * A null response or a missing auto_payment member is ignored. Only when auto_payment is a JSON
   * object is its error_code checked, which may throw.
   */
  public static void checkAutoPayment(@Nullable JsonObject response) throws IOException {
    if (response == null) return;
    final JsonElement autoPayment = response.get("auto_payment");
    if (autoPayment != null
        && autoPayment.isJsonObject()
        && !autoPayment.isJsonNull())
      checkErrorObject(autoPayment.getAsJsonObject());
  }

  /**
   * Builds the same exception that throwForErrorCode throws for the same code, but returns it
   * instead of throwing. It returns null for a null or empty code, and any unknown code becomes a
   * plain IOException whose message is the code.
   */
  public static IOException toPaymentException(@Nullable String errorCode) {
    if (errorCode == null || errorCode.isEmpty()) {
      return null;
    }
    switch (errorCode) {
      case "request_failed":
        return new CancelException();
      case "hold_disabled":
        return new AuthException();
      case "card_transaction_limit_exceeded":
        return new TimeoutException();
      case "card_blocked":
        return new RequestException();
      case "fraud_suspected":
        return new ParseException2();
      case "invalid_token":
        return new StateException();
      case "card_spending_limit_exceeded":
        return new ConnectionException();
      case "payment_cancelled":
        return new ConfigException();
      case "internal_error":
        return new NetworkException();
      case "insufficient_funds_for_withdrawal":
        return new ValidationException();
      case "card_expired":
        return new ResponseException();
      case "insufficient_funds":
        return new ServerException();
      default:
        return new IOException(errorCode);
    }
  }

  /**
   * An absent error_code member or a JSON null value means no error and nothing is thrown.
   */
  public static void checkErrorObject(JsonObject response) throws IOException {
    final JsonElement errorCodeProp = response.get("error_code");
    if (errorCodeProp != null && !errorCodeProp.isJsonNull())
      throwForErrorCode(errorCodeProp.getAsString());
  }

  /**
   * A null or empty code returns normally. Every other code throws: the known codes throw their
   * mapped exception, and any other string throws an IOException carrying the code.
   */
  public static void throwForErrorCode(@Nullable String errorCode) throws IOException {
    if (errorCode != null && !errorCode.isEmpty()) {
      switch (errorCode) {
        case "request_failed":
          throw new CancelException();
        case "hold_disabled":
          throw new AuthException();
        case "card_transaction_limit_exceeded":
          throw new TimeoutException();
        case "card_blocked":
          throw new RequestException();
        case "fraud_suspected":
          throw new ParseException2();
        case "invalid_token":
          throw new StateException();
        case "card_spending_limit_exceeded":
          throw new ConnectionException();
        case "payment_cancelled":
          throw new ConfigException();
        case "internal_error":
          throw new NetworkException();
        case "insufficient_funds_for_withdrawal":
          throw new ValidationException();
        case "card_expired":
          throw new ResponseException();
        case "insufficient_funds":
          throw new ServerException();
        default:
          throw new IOException(errorCode);
      }
    }
  }

  /** Пересоздаёт адреса, полученные после создания заказа, через адреса до создания. */
  public static OrderForStateResponse convertAddresses(@Nullable OrderForStateResponse response) {
    // A null response is returned as null. Otherwise the address list is always replaced, so a
    // null or empty list becomes an empty one.
    if (response != null) {
      List<AddressAfterCreating> list = response.getAddresses();
      List<AddressAfterCreating> newList = new ArrayList<>();

      if (!ArrayUtils.isNullOrEmpty(list)) {
        for (AddressAfterCreating addressAfter : list) {
          // Null entries are dropped. Each remaining address is rebuilt by going through
          // AddressBeforeCreating and back with the flag set to true.
          if (addressAfter != null) {
            AddressBeforeCreating addressBefore = new AddressBeforeCreating(addressAfter);
            AddressAfterCreating addressAfterFromBefore = new AddressAfterCreating(addressBefore, true);
            newList.add(addressAfterFromBefore);
          }
        }
      }
      response.setAddresses(newList);
    }
    return response;
  }

  /**
   * Used by polling: it sends the device id and asks for response details. The caller's
   * defaultAttributesParam is passed on as checkPayment, and tick is not forwarded.
   */
  public static OrderForStateResponse requestOrderState(
      @NonNull String orderId,
      boolean includeCompletionOrderIds, boolean defaultAttributesParam,
      @Nullable Long tick
  ) throws IOException {
    return performOrderStateRequest(orderId, false, true, true, includeCompletionOrderIds, defaultAttributesParam);
  }

  /**
   * Looks the order up by numeric id, with details but without the device id or completion ids.
   */
  public static OrderForStateResponse requestOrderStateById(long id, boolean checkPayment) throws IOException {
    return performOrderStateRequest(String.valueOf(id), false,
                                    false, true, false, checkPayment);
  }

  /**
   * Looks the order up by uid (orderUid true), without the device id, details or completion ids.
   */
  public static OrderForStateResponse requestOrderStateByUid(@Nullable String uid, boolean checkPayment) throws IOException {
    return performOrderStateRequest(uid, true,
                                    false, false, false, checkPayment);
  }

  public static OrderForStateResponse requestHistoricalOrderState(String id) throws IOException {
    return requestOrderFromHistory(id);
  }


  /**
   * The five flags choose the request parameters and whether payment is checked. The call blocks
   * on the network and must run off the main thread. It returns a parsed response only when the
   * body's code is 0; any other outcome is thrown as an IOException or one of its subclasses.
   */
  public static OrderForStateResponse performOrderStateRequest(
      @NonNull String orderId,
      boolean orderUid, boolean pushMessages,
      boolean responseDetails, boolean includeCompletionOrderIds, boolean checkPayment) throws IOException {

    // A non-empty id with no stored phone fails at once with message -1001, before any network
    // call. An empty id skips this check.
    if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getStoredPhone() == null) {
      ErrorLogger.getInstance().warning(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
      throw new IOException(String.valueOf(-1001));
    }

    // The device id is sent only when push messages are requested; otherwise null is passed.
    final String deviceId = pushMessages ? OrderFacade.getInstance().getDeviceOrCachedId() : null;

    final String clientPhone = AuthManager.getInstance().getStoredPhone();
    final long beforeTime = System.currentTimeMillis();
    boolean useRoutes = OrderFacade.getInstance().needsRouteLoad();

    CreatedOrder createdOrderCached = OrderFacade.getInstance().getCreatedOrder();

    // isOrderFinishable is consulted only when the cached order has a non-null state that is not
    // one of the three listed states.
    boolean hasActiveOrderParam = createdOrderCached != null && createdOrderCached.getState() != null && (
        createdOrderCached.getState().equals("in_queue")
            || createdOrderCached.getState().equals("crew_assigned")
            || createdOrderCached.getState().equals("moving_to_source_address")
            || OrderFacade.getInstance().isOrderFinishable()
    );

    boolean noFavoritesParam = !OrderFacade.getInstance().isFavoritePromptOn();

    // The brackets of the string form are stripped. For example "[12, 34]" becomes "12, 34".
    String orderHistoryCompletionIds = OrderPreferences.getNeedToShowCompletionOrderIds().toString().replaceAll("[\\[\\]]", "");

    if (!orderHistoryCompletionIds.isEmpty()) {
      // из полученной строки удаляем, если вдруг присутствует, текущий orderId,
      // т.к. текущий orderId будет передан следующим параметром
      if (orderHistoryCompletionIds.contains(orderId)) {
        // Removing the current id can leave a stray comma. For example "12, 34" with orderId 34
        // becomes "12," after trim, and the check below turns it into "12".
        orderHistoryCompletionIds = orderHistoryCompletionIds.replaceAll(orderId, "").trim();
      }

      // если после удаления orderId первым или последним символом является " , "
      if (orderHistoryCompletionIds.startsWith(",")) {
        orderHistoryCompletionIds = orderHistoryCompletionIds.substring(1);
      }
      if (orderHistoryCompletionIds.endsWith(",")) {
        orderHistoryCompletionIds = orderHistoryCompletionIds.substring(
            0,
            orderHistoryCompletionIds.length() - 1
        );
      }
    }
    // Completion ids are sent only when the caller asks for them and at least one remains;
    // otherwise null is passed.
    if (!(includeCompletionOrderIds && !orderHistoryCompletionIds.isEmpty())) {
      orderHistoryCompletionIds = null;
    }

    String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

    // The argument order must match getOrderState's parameter list. Combining is flagged when the
    // cached order can be combined or the client is inside.
    final Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderState(
        clientPhone, orderId,
        orderUid, deviceId, useRoutes,
        hasActiveOrderParam, responseDetails, noFavoritesParam,
        orderHistoryCompletionIds, vtmKey,
        createdOrderCached != null && (createdOrderCached.isCanBeCombined() || createdOrderCached.isClientInside()),
        PollStore.getInstance().isAutoRefreshEnabled(),
        ClientInfoManager.getInstance().isEntityListEmpty(),
        null
    );

    final long afterTime = System.currentTimeMillis();
    // Stores the round-trip time of the request in milliseconds, measured from just before the
    // call to just after it returns.
    OrderFacade.getInstance().setLastCreateTime(afterTime - beforeTime);


    // A null response, an HTTP failure or an empty body all throw an IOException with message
    // -1000.
    if (response == null || !response.isSuccessful() || response.body() == null) {
      ErrorLogger.getInstance().warning(
          OrderStateRequests.class,
          "Не удается выполнить удаление заказа из истории, response или response.body = null"
      );
      throw new IOException(String.valueOf(-1000));
    } else {
      // The refresh runs for every HTTP-successful reply, before the body's code is inspected.
      Interactor.getInstance().refresh();
      JsonObject jsonObject = response.body();
      JsonObject data = jsonObject.get("data").getAsJsonObject();
      boolean clientCanCancelOrderValue = false;

      if (data != null && data.isJsonObject()) {
        // Records only whether the key client_can_cancel_order exists in data, not the value it
        // holds.
        clientCanCancelOrderValue = data.has("client_can_cancel_order");
      }

      // The body's own code decides the outcome: 0 is success, 187 means the account is blocked,
      // and anything else is an error.
      final int statusCode = jsonObject.get("code").getAsInt();

      switch (statusCode) {
        case 0:
          JsonObject orderStateJsonObject = jsonObject.get("data").getAsJsonObject();
          GsonBuilder builder = new GsonBuilder();
          // Fields declared final, transient or static in the model are skipped during parsing.
          Gson customsGson = builder
                                 .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                                                             Modifier.STATIC)
                                 .create();

          JsonElement jsonPollsNeedPass = orderStateJsonObject.get("need_pass_polls");
          // A missing need_pass_polls member counts as false.
          boolean pollsNeedPass = jsonPollsNeedPass != null && jsonPollsNeedPass.getAsBoolean();
          PollStore.getInstance().setLoading(pollsNeedPass);

          // This runs before the model is parsed, so an auto-payment error aborts the call with a
          // payment exception.
          if (checkPayment) checkAutoPayment(orderStateJsonObject);

          OrderForStateResponse ofsr = convertAddresses(customsGson.fromJson(orderStateJsonObject, OrderForStateResponse.class));
          ofsr.setHasPropertyClientCanCancelOrder(clientCanCancelOrderValue);
          return updateCrewTrackTime(ofsr);

        case 187: {
          throw new AuthCooldownHelper.AccountBlockedException();
        }
        default:
          ErrorLogger.getInstance().warning(
              OrderStateRequests.class,
              String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", statusCode)
          );
          // A code recognised as a wrong auth token throws its own exception; any other code
          // throws an IOException whose message is the code.
          if (WrongAuthTokenException.isWrongAuthToken(statusCode)) {
            throw new WrongAuthTokenException();
          }
          throw new IOException(String.valueOf(statusCode));
      }
    }
  }

  /**
   * Unlike performOrderStateRequest, this sends fixed defaults for most parameters and returns the
   * parsed model without address conversion, payment check or crew-track handling.
   */
  public static OrderForStateResponse requestOrderFromHistory(@Nullable String id) throws IOException {
    if (!TextUtils.isEmpty(id) && AuthManager.getInstance().getStoredPhone() == null) {
      // Here the missing-phone case and the failed-response case below only log; both then fall
      // through to the message-less IOException at the end.
      ErrorLogger.getInstance().warning(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
    } else {
      final String clientPhone = AuthManager.getInstance().getStoredPhone();
      boolean isPredictedExistTmp = OrderFacade.getInstance().needsRouteLoad();
      boolean isVtmHandling = ClientInfoManager.getInstance().isEntityListEmpty();

      Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderState(
          clientPhone, id,
          false, null, isPredictedExistTmp, false, false,
          false, null, null, false,
          false, isVtmHandling, null
      );
      if (response != null && response.isSuccessful() && response.body() != null) {
        Interactor.getInstance().refresh();
        JsonObject jsonObject = response.body();
        int statusCode = jsonObject.get("code").getAsInt();
        switch (statusCode) {
          case 0: {
            JsonObject orderStateJsonObject = jsonObject.get("data").getAsJsonObject();
            GsonBuilder builder = new GsonBuilder();
            Gson customsGson = builder
                                   .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                                                               Modifier.STATIC)
                                   .create();
            return customsGson.fromJson(orderStateJsonObject, OrderForStateResponse.class);
          }
          case 187: {
            throw new AuthCooldownHelper.AccountBlockedException();
          }
          default: {
            ErrorLogger.getInstance().warning(
                OrderStateRequests.class,
                String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", statusCode)
            );
            throw new IOException(String.valueOf(statusCode));
          }
        }
      } else {
        ErrorLogger.getInstance().warning(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
      }
    }
    throw new IOException();
  }


  /**
   * The order id is read once, when this method is called; it is "0" if there is no created order.
   * The first request fires immediately and then one fires every 10000 ms. Flowable.interval emits
   * on RxJava's computation scheduler, and an exception thrown inside map ends the stream with an
   * error.
   */
  public static Flowable pollOrderState(boolean includeCompletionOrderIds,
                                      boolean defaultAttributesParam) {
    CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
    String orderId = String.valueOf(order != null ? order.getOrderId() : 0L);
    return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
               .map(aLong -> requestOrderState(orderId, includeCompletionOrderIds,
                                             defaultAttributesParam, aLong));
  }

  public static Single singleOrderStateById(long id, boolean checkPayment) {
    // The request runs only when the Single is subscribed, and a thrown IOException is delivered
    // as onError.
    return Single.fromCallable(() -> requestOrderStateById(id, checkPayment));
  }

  public static Single singleOrderStateByUid(String uid, boolean checkPayment) {
    return Single.fromCallable(() -> requestOrderStateByUid(uid, checkPayment));
  }

  public static Single singleHistoricalOrderState(final String id) {
    return Single.fromCallable(() -> requestHistoricalOrderState(id));
  }

  /**
   * Returns the same response unchanged. If there are no crew tracks, no key points, or the last
   * key point is null, it does nothing else.
   */
  public static OrderForStateResponse updateCrewTrackTime(OrderForStateResponse response) {
    CrewTracksResponse crewTracksResponse = response.getCrewTracks();

    if (crewTracksResponse == null) return response;

    List<KeyPoint> keyPoints = crewTracksResponse.getCrewKeyPoints();

    if (keyPoints == null || keyPoints.isEmpty()) return response;

    KeyPoint lastKeyPoint = keyPoints.get(keyPoints.size() - 1);
    if (lastKeyPoint == null) return response;

    Date time = lastKeyPoint.getTimeInDateFormat();
    // Uses the last key point's time, formatted by DateTimeHelper.formatCompactDate, as the value
    // passed to setCachedPhotoUrl.
    OrderFacade.getInstance().setCachedPhotoUrl(DateTimeHelper.formatCompactDate(time));

    return response;
  }
}
