/*
 * Sends car-sharing requests through ObsavanApiClient: create an order, finish at a parking, list
 * cars, list parkings and fetch the order state. Each method checks its arguments, sends one
 * request and reads the integer "code" from the JSON body. Code 0 yields parsed data, known
 * nonzero codes become typed exceptions, and a null body or unmatched code becomes IOException.
 * Every Gson here skips final, transient and static fields. getOrderState also pushes its results
 * into shared singletons: order timing, polls, the Interactor and payment options.
 */
package com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal;

import app.order.OrderFacade;

import app.orders2.OrderInfo;
import app.orders2.SharingSession;
import app.payment.PaymentManager;
import app.polls.PollStore;
import app.sharing.DralaRixOrderManager;
import app.vtm.selection.VtmCityManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;

import api.client.ObsavanApiClient;

import clientinfo.ClientInfoManager;

import config.AuthManager;

import interactor.Interactor;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.ErrorLogger;

import retrofit2.Response;

import security.WrongAuthTokenException;

public class DralaRixLoader {

    /**
     * These checked exceptions each stand for one server result code, so callers can react case by
     * case; the mapping from code to exception is in createOrder and finishParking.
     */
    public static class ClientBlockedException extends Exception {}

    public static class OrderNotAllowedException extends Exception {}

    public static class OrderRejectedException extends Exception {}

    public static class CrewTypeException extends Exception {}

    /**
     * Carries a localized text taken from a string resource when the server answers code 215.
     */
    public static class SharingCarsException extends Exception {
        public SharingCarsException(String message) {
            super(message);
        }
    }

    /**
     * Validates every argument, builds the body with buildCreateOrderJson and sends it with the
     * session UUID as text. Code 0 is parsed into the response type. Code 135 is assembled by
     * hand, and the other listed codes throw.
     */
    public OrderForCreatingResponse createOrder(String authToken, UncreatedOrder uncreatedOrder, SharingSession uncreatedSharingOrder, CrewType crewType, ClientInfo client, String vtmKey)
            throws OrderNotAllowedException, OrderRejectedException, CrewTypeException, ClientBlockedException, SharingCarsException, SharingUnavailableException, IOException {

        // Only a missing token gives IllegalArgumentException; the other missing arguments give
        // IllegalStateException, and the two order checks share one message.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }
        if (uncreatedSharingOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (uncreatedOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (client == null) {
            throw new IllegalStateException("client empty");
        }

        if (crewType == null) {
            throw new IllegalStateException("crew type empty");
        }

        // The session UUID is turned into text for the request, so it must be present before that
        // call is made.
        if (uncreatedSharingOrder.getSessionUuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalStateException("vtm key is empty");
        }

        JsonObject jsonBody = buildCreateOrderJson(uncreatedSharingOrder, uncreatedOrder, crewType, client, vtmKey);
        Response<JsonObject> bodyResponse = ObsavanApiClient.getInstance().createOrder(authToken, uncreatedSharingOrder.getSessionUuid().toString(), jsonBody);

        if (bodyResponse != null && bodyResponse.body() != null) {

            JsonObject jsonResponse = bodyResponse.body();
            int code = jsonResponse.get("code").getAsInt();

            if (code == 0) {

                try {
                    // A malformed payload is logged and rethrown as IOException, so callers see
                    // one failure type for transport and parse errors.
                    return new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(jsonResponse, OrderForCreatingResponse.class);
                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                    throw new IOException("response parsing error");
                }

            } else if (code == 112) {
                throw new OrderRejectedException();
            } else if (code == 106) {
                throw new CrewTypeException();
            } else if (code == 110) {
                throw new OrderNotAllowedException();
            } else if (code == 122) {
                throw new ClientBlockedException();
            } else if (code == 215) {
                String errorMessage = ObsavanApplication.getApplication().getString(R.string.get_sharing_cars_error_215);
                throw new SharingCarsException(errorMessage);
            } else if (code == 214) {
                throw new SharingUnavailableException();
            } else if (code == 109) {
                // The AuthCooldownHelper exceptions are not in the throws clause, so they must be
                // unchecked and reach callers that catch only the declared types.
                throw new AuthCooldownHelper.PhoneBlockedException();
            } else if (code == 117) {
                throw new AuthCooldownHelper.PasswordResetRequiredException();
            } else if (code == 121) {
                throw new AuthCooldownHelper.PasswordChangeRequiredException();
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (code == 135) {
                // Code 135 is the only nonzero code that returns instead of throwing. It reads
                // message and can_create_order from the top level of the body and keeps code 135
                // in the result, so callers must check code.
                OrderForCreatingResponse emptyResult = new OrderForCreatingResponse();
                emptyResult.code = jsonResponse.get("code").getAsInt();
                OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
                data.message = jsonResponse.get("message").getAsString();
                data.canCreateOrder = jsonResponse.get("can_create_order").getAsBoolean();
                emptyResult.data = data;
                return emptyResult;
            }

        }

        // Reached both when the response or body is null and when the code matches no branch, for
        // example 999.
        throw new IOException("request body = null");
    }

    /**
     * Builds the two-field body for finishParking; it has no state, so it can be called at any
     * time.
     */
    public final JsonObject createFinishParkingJson(long sharingOrderId, long finishParkingId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("order_id", sharingOrderId);
        jsonObject.addProperty("finish_parking_id", finishParkingId);
        return jsonObject;
    }

    public static class ParkingFinishException extends Exception {}

    public static class ParkingNotFoundException extends Exception {}

    public static class OrderStateException extends Exception {}

    public static class SharingUnavailableException extends Exception {}

    /**
     * Returns true only on code 0 and never returns false; every other outcome throws. Both ids
     * must be positive, and the key and token must be non-empty.
     */
    public boolean finishParking(String authToken, String vtmKey, long sharingOrderId, long finishParkingId)
            throws ParkingFinishException, ParkingNotFoundException, OrderStateException, SharingUnavailableException, IOException {
        if (sharingOrderId <= 0) {
            throw new IllegalArgumentException( "orderId error" );
        }

        if (finishParkingId <= 0) {
            throw new IllegalArgumentException( "finishParkingId error" );
        }

        // Building the body before checking the key and token is harmless, since it only creates a
        // JsonObject.
        JsonObject request = createFinishParkingJson(sharingOrderId, finishParkingId);

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtmKey error");
        }

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken error");
        }

        Response<JsonObject> bodyResponse = ObsavanApiClient.getInstance().finishSharingOrder(authToken, vtmKey, request);

        // A present body with an unlisted code ends in "unknown request error", while a null
        // response or body ends in "common request error", so the message tells the two apart.
        if (bodyResponse != null && bodyResponse.body() != null) {
            JsonObject response = bodyResponse.body();
            int code = response.get("code").getAsInt();

            if (code == 0) {
                return true;
            }
            else
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            else
            if (code == 214) {
                throw new SharingUnavailableException();
            }
            else
            if (code == 216) {
                throw new OrderStateException();
            }
            else
            if (code == 106) {
                throw new ParkingFinishException();
            }
            else
            if (code == 104) {
                throw new ParkingNotFoundException();
            }
            else {
                throw new IOException("unknown request error");
            }
        }
        else {
            throw new IOException("common request error");
        }
    }

    /**
     * Fetches the cars of a crew group and deserializes data.cars_info into a list. Only codes 0,
     * 187 and 215 are handled; a missing body and every other code share the IOException at the
     * end.
     */
    public List<SharingCarsModel> getSharingCars(String authToken, String vtmKey, long groupTypeId)
            throws SharingCarsException, IOException {
        if (groupTypeId <= 0) {
            throw new IllegalArgumentException( "crewGroup error" );
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtmKey error");
        }

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken error");
        }

        Response<JsonObject> bodyResponse = ObsavanApiClient.getInstance().getSharingCars(authToken, vtmKey, groupTypeId);

        if (bodyResponse != null && bodyResponse.body() != null) {
            JsonObject response = bodyResponse.body();
            int code = response.get("code").getAsInt();

            if (code == 0) {

                JsonArray cars = response
                        .get("data").getAsJsonObject()
                        .get("cars_info").getAsJsonArray();

                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds SharingCarsModel objects rather than plain maps.
                Type listOfCars = new TypeToken<ArrayList<SharingCarsModel>>(){}.getType();

                return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create().fromJson(cars, listOfCars);

            }
            else
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            else
            if (code == 215) {
                String message = ObsavanApplication.getApplication().getString(R.string.get_sharing_cars_error_215);
                throw new SharingCarsException(message);
            }
        }

        throw new IOException("common request error");
    }

    /**
     * Mirrors getSharingCars but reads data.parkings. It reuses SharingCarsException and the same
     * resource text for code 215.
     */
    public List<ParkingModel> getParkings(String authToken, String vtmKey, long groupTypeId)
            throws SharingCarsException, IOException {
        if (groupTypeId <= 0) {
            throw new IllegalArgumentException( "crewGroup error" );
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtmKey error");
        }

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken error");
        }

        Response<JsonObject> bodyResponse = ObsavanApiClient.getInstance().getSharingParkings(authToken, vtmKey, groupTypeId);

        if (bodyResponse != null && bodyResponse.body() != null) {
            JsonObject response = bodyResponse.body();
            int code = response.get("code").getAsInt();

            if (code == 0) {

                JsonArray parkings = response
                        .get("data").getAsJsonObject()
                        .get("parkings").getAsJsonArray();

                Type listOfParkings = new TypeToken<ArrayList<ParkingModel>>(){}.getType();

                return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create().fromJson(parkings, listOfParkings);

            }
            else
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            else
            if (code == 215) {
                String message = ObsavanApplication.getApplication().getString(R.string.get_sharing_cars_error_215);
                throw new SharingCarsException(message);
            }
        }

        throw new IOException("common request error");
    }

    /**
     * The IOException message holds a number as text: -1001 for a missing token, -1000 for a
     * failed response, or the server code otherwise. This lets a caller tell the cases apart by
     * parsing it as an integer.
     */
    public OrderInfo getOrderState(String authToken, boolean getLastOrder, boolean isRequestFromDetailContainer, boolean isPaymentViewShown, Boolean isChangeTariff) throws IOException {

        if (authToken == null || authToken.isEmpty()) {
            ErrorLogger.getInstance().logError(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException(String.valueOf(-1001));
        }

        String currentSearchTime = null;
        // The current search time is sent only for requests from the detail container; otherwise
        // null goes in its place.
        if (isRequestFromDetailContainer) {
            currentSearchTime = DralaRixOrderManager.getInstance().getSearchTime();
        }

        String phone = AuthManager.getInstance().getStoredPhone();

        boolean isFavoriteOrder = OrderFacade.getInstance().isFavoritePromptOn();

        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        // timeDiff starts as minus the start time, and adding the end time yields the elapsed
        // milliseconds, for example -1000 + 1250 = 250.
        long timeDiff = -System.currentTimeMillis();
        ObsavanApiClient obsavanApiClient = ObsavanApiClient.getInstance();
        Response<JsonObject> jsonResponse = obsavanApiClient.getOrderState(phone, authToken, getLastOrder, currentSearchTime, false, true, isPaymentViewShown,
                !isFavoriteOrder, null, vtmKey, false, PollStore.getInstance().isAutoRefreshEnabled(), ClientInfoManager.getInstance().isEntityListEmpty(), isChangeTariff);
        timeDiff += System.currentTimeMillis();

        // The duration is stored before the response is checked, so it is recorded even when the
        // request then fails.
        DralaRixOrderManager.getInstance().setLastUpdateTime(timeDiff);

        // Unlike the other methods, this one also rejects a non-successful HTTP status, mapping it
        // to -1000.
        if (jsonResponse == null || !jsonResponse.isSuccessful() || jsonResponse.body() == null) {
            ErrorLogger.getInstance().logError(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException(String.valueOf(-1000));
        }

        // The refresh runs for any successful HTTP response, before the code is read, so it also
        // runs when the server reports an error code.
        Interactor.getInstance().refresh();

        JsonObject response = jsonResponse.body();
        int code = response.get("code").getAsInt();

        if (code == 0) {

            JsonObject dataJson = response.get("data").getAsJsonObject();
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            JsonElement polls = response.get("data").getAsJsonObject().get("need_pass_polls");
            JsonElement orderState = response.get("data").getAsJsonObject().get("state");
            JsonElement billJson = response.get("data").getAsJsonObject().get("bill");
            JsonElement autoPaymentJson = response.get("data").getAsJsonObject().get("auto_payment");

            // A missing bill or auto_payment member gives null here, and later steps allow for
            // that.
            BillForState billForState = gson.fromJson(billJson, BillForState.class);
            AutoPaymentForState autoPaymentForState = gson.fromJson(autoPaymentJson, AutoPaymentForState.class);

            // An absent need_pass_polls counts as false. The same value sets the poll loading flag
            // and the order's urgent flag.
            boolean needPassPolls = polls != null && polls.getAsBoolean();
            PollStore.getInstance().setLoading(needPassPolls);

            // The whole data object is parsed first, and the following steps override the status,
            // urgency, trip time and distance.
            OrderInfo orderInfo = gson.fromJson(dataJson, OrderInfo.class);

            // A missing or JSON-null state leaves the status as parsed from data. Otherwise the
            // state code is mapped through JaldaToStatus.
            if (orderState != null && !orderState.isJsonNull()) {
                String orderCode = orderState.getAsString();
                orderInfo.setJaldaToType(JaldaToStatus.fromCode(orderCode));
            }

            orderInfo.setUrgent(needPassPolls);

            // Trip time and distance are copied only when a bill is present; otherwise the values
            // parsed from data stay.
            if (billForState != null) {
                orderInfo.setTripTime(billForState.getTripTime());
                orderInfo.setTripDistance(billForState.getTripDistance());
            }

            // Payment options are updated on every successful state, even when the bill and
            // auto-payment are both null.
            PaymentManager.getInstance().getPaymentOptions()
                    .updateFromNewState(billForState, autoPaymentForState, orderInfo.getClientName());

            return orderInfo;
        }

        // Checked before the wrong-token test, so code 187 always maps to AccountBlockedException.
        if (code == 187) {
            throw new AuthCooldownHelper.AccountBlockedException();
        }

        if (WrongAuthTokenException.isWrongAuthToken(code)) {
            throw new WrongAuthTokenException();
        }

        //Логгирование
        ErrorLogger.getInstance().logError(OrderStateRequests.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));

        throw new IOException(String.valueOf(code));
    }

    /**
     * is_sharing is always true. The car comes from the session, the crew group id from the crew
     * type, and the client id from the client. createOrder checks that none of these arguments is
     * null before calling this.
     */
    public final JsonObject buildCreateOrderJson(SharingSession orderSessionData, UncreatedOrder order, CrewType crewType, ClientInfo client, String vtmKey) {
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("source_time_is_now", order.isDepartureTimeNow());
        jsonBody.addProperty("is_sharing", true);
        jsonBody.addProperty("crew_group", crewType.getCrewTypeId());
        jsonBody.addProperty("car_id", orderSessionData.getCarId());
        jsonBody.addProperty("client_id", client.getId());
        jsonBody.addProperty("vtm_key", vtmKey);
        return jsonBody;
    }

}
