/*
 * Sends blocking HTTP requests through two injected Retrofit services and returns the raw Retrofit
 * Response, or null when the request throws. A lazily created shared instance receives both
 * services from the application component while it is being constructed, so ObsavanApplication
 * must be set up before the first getInstance call. Each request method pairs a descriptor from
 * ObsavanApiParamsKeeper with its own arguments and runs the call on the calling thread. It then
 * records the result with ErrorLogger and, in most methods, also passes it to Interactor. The two
 * geocoding methods also hand their Call to GeocodingManager before running it. Two update methods
 * use the secondary service instead of the main one.
 */
package api.client;

import app.geocoding.GeocodingManager;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import java.io.IOException;

import logging.ErrorLogger;
import network.ServiceConfigHolder;
import retrofit2.Call;
import retrofit2.Response;

import interactor.Interactor;

/**
 * Thin synchronous wrapper over the injected Retrofit services. Every request method follows the
 * same steps. It builds the call with its request descriptor from ObsavanApiParamsKeeper and
 * executes it on the calling thread. It logs the response under the "obsavan_api" tag, passes it
 * to Interactor and returns it. On failure it logs the exception, reports it to Interactor.onError
 * and returns null.
 */
public class ObsavanApiClient {

    /**
     * Double-checked locking in getInstance depends on this field being volatile. Without it, a
     * second thread could see a non-null reference before the constructor and its injection have
     * finished writing the service fields.
     */
    public static volatile ObsavanApiClient instance;
    // Both services are filled in by the application component
    public ObsavanApiService apiService;
    /**
     * In the shown code only updateClientInfo and updateOrder build their calls on this service.
     * Every other request goes through apiService.
     */
    public ObsavanApiService secondaryApiService;

    /**
     * Injection runs inside the constructor, so a client is usable as soon as it exists. Building
     * one therefore needs the application component from ObsavanApplication to be ready.
     */
    public ObsavanApiClient() {
        injectDependencies();
    }

    /**
     * The first caller constructs the client, and that runs injection. Later callers get the same
     * object without locking.
     */
    public static ObsavanApiClient getInstance() {
        // The unlocked check keeps the common path cheap once the instance exists. The locked
        // check below stops two threads that both saw null from each building a client.
        if (instance == null) {
            synchronized (ObsavanApiClient.class) {
                if (instance == null) {
                    instance = new ObsavanApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Sends phone, orderId and a JSON body in that order after the descriptor. Retrofit converts
     * the body while execute runs, so the caller should not change the JsonObject until this
     * method returns.
     */
    public Response finishSharingOrder(String phone, String orderId, JsonObject body) {
        // The call is built before the try block. A failure at this point, such as a null
        // apiService left by injection, reaches the caller as an exception and is never logged or
        // passed to onError.
        Call<JsonObject> call = apiService.finishSharingOrder(ObsavanApiParamsKeeper.getFinishSharingOrderRequest(), phone, orderId, body);
        try {
            // execute blocks until the exchange finishes. An HTTP error status such as 404 or 500
            // does not throw here: it comes back as a Response whose isSuccessful() is false, and
            // it is logged, forwarded and returned like any other.
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            // Interactor hears about the response only after it has been logged. If logResponse or
            // onResponse throws a RuntimeException, the catch runs instead and the method returns
            // null even though the server answered.
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            // The catch takes IOException from the network exchange, including a call cancelled
            // while blocked. It also takes any RuntimeException thrown inside the try, whether
            // during execute or during the logging and forwarding steps.
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            // Null is the caller's only sign of failure, and it does not say which exception
            // happened. The exception itself has gone to ErrorLogger and to onError.
            return null;
        }
    }

    /**
     * Passes the string parameter toString, then the long userId and the int photoId, in the same
     * order as declared. The primitive ids are never null, so zero is sent as given.
     */
    public Response loadFeedbackPhoto(String toString, long userId, int photoId) {
        Call<JsonObject> call = apiService.loadFeedbackPhoto(ObsavanApiParamsKeeper.getFeedBackPhotoRequest(), toString, userId, photoId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Everything the lookup needs travels in the JSON body. The only other argument is the
     * descriptor from getAddressesInRadiusRequest.
     */
    public Response forwardGeocodeWithTM(JsonObject body) {
        Call<JsonObject> call = apiService.forwardGeocodeWithTM(ObsavanApiParamsKeeper.getAddressesInRadiusRequest(), body);
        // The Call is handed to GeocodingManager before execute, so other code can reach the
        // in-flight request while this thread is blocked. If that call is cancelled, Retrofit's
        // execute throws IOException, which ends in the catch with onError and a null result.
        GeocodingManager.getInstance().setSuggestCall(call);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes eighteen values and forwards them to the service in exactly their declared order. lat,
     * lon and radius are boxed Double, so a null among them is passed on unchanged rather than
     * failing here.
     */
    public Response reverseGeocodeWithTM(boolean allowHo, boolean allowSt, boolean allowPoi, boolean allowSub, String lang,
                                         String filter, String typedText, String substitute, boolean allowGeo, boolean highAccuracy,
                                         boolean hideTyped, boolean microAccuracy, boolean mustBeCompletePoint, Double lat, Double lon,
                                         Double radius, String token, String phone) {
        Call<JsonObject> call = apiService.reverseGeocodeWithTM(ObsavanApiParamsKeeper.getAddressesLikeRequest(), allowHo, allowSt,
                allowPoi, allowSub, lang, filter, typedText, substitute, allowGeo, highAccuracy, hideTyped, microAccuracy,
                mustBeCompletePoint, lat, lon, radius, token, phone);
        // Reported through setMainCall, whereas forwardGeocodeWithTM uses setSuggestCall. This
        // keeps the two kinds of geocoding call apart in GeocodingManager, and registering before
        // execute exposes the call while it is still running.
        GeocodingManager.getInstance().setMainCall(call);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * clientId is the first parameter here, but the service gets it after start, end, sorting and
     * order and just before token. When adding or moving a parameter, follow the service's order,
     * not this signature's.
     */
    public Response getAccountOperationsHistory(String clientId, String start, String end, String sorting, String order,
                                                String token) {
        Call<JsonObject> call = apiService.getAccountOperationsHistory(ObsavanApiParamsKeeper.getAccountOperationsHistoryRequest(), start, end, sorting, order, clientId, token);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Sends phone, orderId and a JSON message body with the sendChatMessageByOrderRequest
     * descriptor. sendChatMessageToOperator has the same shape but calls a different service
     * method with its own descriptor.
     */
    public Response sendChatMessage(String phone, String orderId, JsonObject body) {
        Call<JsonObject> call = apiService.sendChatMessage(ObsavanApiParamsKeeper.sendChatMessageByOrderRequest(), phone, orderId,
                body);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * page, pageSize and year are primitive ints, so each one always has a value. No range check
     * is made: zero or a negative page goes to the service exactly as given.
     */
    public Response getAchievementHistory(String phone, int page, int pageSize, int year) {
        Call<JsonObject> call = apiService.getAchievementHistory(ObsavanApiParamsKeeper.getAchievementHistoryRequest(),
                phone, page, pageSize, year
        );
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Same three arguments as sendChatMessage, routed to sendChatMessageToOperator with the
     * operator descriptor.
     */
    public Response sendChatMessageToOperator(String phone, String orderId, JsonObject body) {
        Call<JsonObject> call = apiService.sendChatMessageToOperator(ObsavanApiParamsKeeper.sendChatMessageToOperatorRequest(), phone, orderId,
                body);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone and the int year with no validation of the year.
     */
    public Response getAchievements(String phone, int year) {
        Call<JsonObject> call = apiService.getAchievements(ObsavanApiParamsKeeper.getAchievementsRequest(), phone, year);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Uploads the JSON body for the given phone. Any photo data has to be inside that body,
     * because this method takes nothing else.
     */
    public Response sendClientPhoto(String phone, JsonObject body) {
        Call<JsonObject> call = apiService.sendClientPhoto(ObsavanApiParamsKeeper.sendClientPhotoRequest(),
                phone,body);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * carId, x and y follow phone unchanged. The method does not check x or y, so zero or negative
     * sizes reach the service as given.
     */
    public Response getCarPhoto(String phone, String carId, int x, int y) {
        Call<JsonObject> call = apiService.getCarPhoto(
                ObsavanApiParamsKeeper.getCarPhotoRequest(),
                phone, carId, x, y);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the feedBackRequest descriptor.
     */
    public Response sendFeedback(String phone, JsonObject body) {
        Call<JsonObject> call = apiService.sendFeedback(ObsavanApiParamsKeeper.feedBackRequest(), phone, body);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Sends phone, orderId and a JSON body with the findVehiclesForOrderBundleRequest descriptor.
     */
    public Response getCarsForOrderBundle(String phone, String orderId, JsonObject body) {
        Call<JsonObject> call = apiService.getCarsForOrderBundle(ObsavanApiParamsKeeper.findVehiclesForOrderBundleRequest(), phone, orderId, body);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Uses feedBackPhotoRequest, a different descriptor from the getFeedBackPhotoRequest that
     * loadFeedbackPhoto uses.
     */
    public Response sendFeedbackPhoto(String phone, JsonObject body) {
        Call<JsonObject> call = apiService.sendFeedbackPhoto(ObsavanApiParamsKeeper.feedBackPhotoRequest(), phone, body);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * start is a primitive long and always has a value. count, start_time, end_time and
     * unread_only are boxed, so callers may pass null for any of them and it is forwarded as null.
     */
    public Response getChatMessages(String phone, String orderId, long start, Integer count, Long start_time,
                                                Long end_time, Boolean unread_only) {
        Call<JsonObject> call = apiService.getChatMessages(ObsavanApiParamsKeeper.getChatMessagesByOrderRequest(), phone, orderId, start,
                count, start_time, end_time, unread_only);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON answer for the phone with the getPollAnswerRequest descriptor.
     */
    public Response sendPollAnswer(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.sendPollAnswer(ObsavanApiParamsKeeper.getPollAnswerRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Same shape as getChatMessages except the last value: a String operatorId takes the place of
     * the unread_only flag. All eight values go to the service in their declared order.
     */
    public Response getChatMessagesWithOperator(String phone, String orderId, long start, Integer count, Long start_time,
                                                Long end_time, String operatorId) {
        Call<JsonObject> call = apiService.getChatMessagesWithOperator(ObsavanApiParamsKeeper.getChatMessagesFromOperatorRequest(),
                phone, orderId, start, count, start_time, end_time, operatorId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the clientIsComingRequest descriptor.
     */
    public Response setClientIsComing(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.setClientIsComing(ObsavanApiParamsKeeper.clientIsComingRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Requests one agreement by its long id for the given phone.
     */
    public Response getClientAgreement(String phone, long agreementId) {
        Call<JsonObject> call = apiService.getClientAgreement(ObsavanApiParamsKeeper.getClientAgreementRequest(), phone, agreementId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // Unlike most methods here, neither this response nor the exception below goes to
            // Interactor. Only ErrorLogger and the caller see the outcome.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            // Returns null without calling onError, so only the caller's null check notices the
            // failure.
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the setCrewRequest descriptor.
     */
    public Response setCrew(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.setCrew(ObsavanApiParamsKeeper.setCrewRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response getClientInfo(String phone) {
        Call<JsonObject> call = apiService.getClientInfo(ObsavanApiParamsKeeper.getClientInfoRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the setFamilyAccountOptionsRequest descriptor.
     */
    public Response setFamilyAccountOptions(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.setFamilyAccountOptions(ObsavanApiParamsKeeper.setFamilyAccountOptionsRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * size is a primitive int, passed after phone with no range check.
     */
    public Response getClientPhoto(String phone, int size) {
        Call<JsonObject> call = apiService.getClientPhoto(
                ObsavanApiParamsKeeper.getClientPhotoRequest(),
                phone, size);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * messageId sits between phone and the JSON body, in both this signature and the service call.
     */
    public Response setMessageRead(String phone,String messageId, JsonObject json) {
        Call<JsonObject> call = apiService.setMessageRead(ObsavanApiParamsKeeper.setReadChatMessageIdRequest(),
                phone, messageId, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * cityId is an int here, although several other methods take city ids as String.
     */
    public Response getClientPromoCodes(String phone, int cityId) {
        Call<JsonObject> call = apiService.getClientPromoCodes(ObsavanApiParamsKeeper.getClientPromoCodesRequest(), phone, cityId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // Like getClientAgreement, this method logs but does not notify Interactor on success
            // or on failure.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Uses optionsRequest. getCustomization uses the differently named getOptionsRequest, so the
     * two must not be swapped when editing.
     */
    public Response setOptions(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.setOptions(ObsavanApiParamsKeeper.optionsRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes no arguments, so the descriptor alone shapes the request.
     */
    public Response getCrewGroups() {
        Call<JsonObject> call = apiService.getCrewGroups(ObsavanApiParamsKeeper.getCrewGroupsRequest());
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the setOrderPaymentDetailsRequest descriptor.
     */
    public Response setOrderPaymentDetails(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.setOrderPaymentDetails(ObsavanApiParamsKeeper.setOrderPaymentDetailsRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * crewId, x and y follow phone unchanged and are not validated.
     */
    public Response getCrewPhoto(String phone, String crewId, int x, int y) {
        Call<JsonObject> call = apiService.getCrewPhoto(
                ObsavanApiParamsKeeper.getCarPhotoRequest(),
                phone, crewId, x, y);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * The flag is kept in the config returned by ServiceConfigHolder, not in this client. Anything
     * reading that config sees the change.
     */
    public void setFlag(Boolean flag) {
        ServiceConfigHolder.getInstance().getConfig().setFlag(flag);
    }

    /**
     * Reads the flag back from the same config that setFlag writes.
     */
    public boolean isFlagSet() {
        return ServiceConfigHolder.getInstance().getConfig().isFlagSet();
    }

    /**
     * The service takes geozoneOnly before token, the reverse of this signature. geozoneOnly is
     * boxed, so null is passed on unchanged.
     */
    public Response getCrewsCoords(String token, Boolean geozoneOnly) {
        Call<JsonObject> call = apiService.getCrewsCoords(ObsavanApiParamsKeeper.getCrewsCoordsRequest(), geozoneOnly, token);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON status body for the phone with the getSetPushTokenStatusRequest descriptor.
     */
    public Response setPushTokenStatus(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.setPushTokenStatus(ObsavanApiParamsKeeper.getSetPushTokenStatusRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Thirteen values are forwarded. metersPerSec and tail trade places, so the service receives
     * metersPerSec before tail. coordWithInfo and driverInfo are primitive and always set, while
     * the boxed values may be null.
     */
    public Response getCrewsTracks(String phone, String crewId, String tenantId, Double lat, Double lon, Double radius,
                                   String timeStart, String timeEnd, boolean coordWithInfo, boolean driverInfo, Integer tail, Boolean metersPerSec,
                                   Boolean trackReduction) {
        Call<JsonObject> call = apiService.getCrewsTracks(ObsavanApiParamsKeeper.getCrewsTracksRequest(), phone, crewId,
                tenantId, lat, lon, radius, timeStart, timeEnd, coordWithInfo, driverInfo, metersPerSec, tail, trackReduction);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone, deviceId, cloudMessagingToken, appGuid and appName to the service in their
     * declared order.
     */
    public Response startAuth(String phone, String deviceId, String cloudMessagingToken, String appGuid, String appName) {
        Call<JsonObject> call = apiService.startAuth(ObsavanApiParamsKeeper.getStartAuthRequest(), phone, deviceId, cloudMessagingToken, appGuid, appName);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes no arguments and builds its request from getOptionsRequest.
     */
    public Response getCustomization() {
        Call<JsonObject> call = apiService.getCustomization(ObsavanApiParamsKeeper.getOptionsRequest());
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only a login string, with no phone, unlike most methods in this class.
     */
    public Response startPasswordRecovery(String login) {
        Call<JsonObject> call = apiService.startPasswordRecovery(ObsavanApiParamsKeeper.startPasswordRecoveryRequest(), login);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * driverId, x and y follow phone unchanged and are not validated.
     */
    public Response getDriverPhoto(String phone, String driverId, int x, int y) {
        Call<JsonObject> call = apiService.getDriverPhoto(ObsavanApiParamsKeeper.getDriverPhotoRequest(), phone, driverId, x, y);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Built on secondaryApiService. If that field was not injected, the call-building line throws
     * outside the try and the exception goes straight to the caller. fields and the JSON userInfo
     * are passed as given.
     */
    public Response updateClientInfo(String phone, String fields, JsonObject userInfo) {
        Call<JsonObject> call = secondaryApiService.updateClientInfo(ObsavanApiParamsKeeper.updateClientInfoRequest(), phone, fields, userInfo);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * The origin coordinates are primitive doubles, so they are always present. A value such as
     * 0.0 is sent as a real coordinate.
     */
    public Response getEntrancePoints(String phone, String city, double originLatitude, double originLongitude) {
        Call<JsonObject> call = apiService.getEntrancePoints(ObsavanApiParamsKeeper.getEntrancePointsRequest(),
                phone, city, originLatitude, originLongitude);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the updateNewAddressRequest descriptor.
     */
    public Response updateNewAddress(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.updateNewAddress(ObsavanApiParamsKeeper.updateNewAddressRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * start and count are Strings and are passed on without parsing, so a non-numeric value
     * reaches the service as text.
     */
    public Response getExistingOrders(String phone, boolean needActive, String dateFrom, String dateTo, boolean needHistory, String start,
                                      String count, boolean sort) {
        Call<JsonObject> call = apiService.getExistingOrders(ObsavanApiParamsKeeper.getMyOrdersRequest(),
                phone, needActive, dateFrom, dateTo, needActive, needHistory, start, count, sort);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * The second method built on secondaryApiService. A null secondary service fails before the
     * try, as in updateClientInfo.
     */
    public Response updateOrder(String phone, JsonObject json) {
        Call<JsonObject> call = secondaryApiService.updateOrder(ObsavanApiParamsKeeper.updateOrderRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * orderId is a long and comes first, ahead of phone and lang, both here and in the service
     * call.
     */
    public Response getFactOrderRoute(long orderId, String phone, String lang) {
        Call<JsonObject> call = apiService.getFactOrderRoute(ObsavanApiParamsKeeper.getFactOrderRouteRequest(),
                orderId, phone, lang);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone, needHistory, dateFrom and dateTo in their declared order. The dates are plain
     * strings with no format check.
     */
    public Response getMyOrdersDates(String phone, boolean needHistory, String dateFrom, String dateTo) {
        Call<JsonObject> call = apiService.getMyOrdersDates(ObsavanApiParamsKeeper.getMyOrdersDatesRequest(),
                phone, needHistory, dateFrom, dateTo);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone and city, both as strings.
     */
    public Response getNewAddresses(String phone, String city) {
        Call<JsonObject> call = apiService.getNewAddresses(ObsavanApiParamsKeeper.getNewAddressesRequest(), phone, city);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone and lang. The method does no language fallback.
     */
    public Response getNews(String phone, String lang) {
        Call<JsonObject> call = apiService.getNews(ObsavanApiParamsKeeper.getNewsRequest(), phone, lang);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the acceptAuctionRequest descriptor.
     */
    public Response acceptAuction(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.acceptAuction(ObsavanApiParamsKeeper.acceptAuctionRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response getNewsVersion(String phone) {
        Call<JsonObject> call = apiService.getNewsVersion(ObsavanApiParamsKeeper.getNewsVersionRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the getAcceptUserAgreementsRequest descriptor.
     */
    public Response acceptUserAgreements(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.acceptUserAgreements(ObsavanApiParamsKeeper.getAcceptUserAgreementsRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the getOptimalCrewsRequest descriptor.
     */
    public Response getOptimalCrews(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.getOptimalCrews(ObsavanApiParamsKeeper.getOptimalCrewsRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the calcOrderCostRequest descriptor.
     */
    public Response calculateOrderCost(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.calculateOrderCost(ObsavanApiParamsKeeper.calcOrderCostRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone, clientId and the two primitive flags in declared order. Both flags are always
     * sent, even when false.
     */
    public Response getOrderBundles(String phone, String clientId, boolean active, boolean history) {
        Call<JsonObject> call = apiService.getOrderBundles(ObsavanApiParamsKeeper.getOrderBundlesRequest(), phone, clientId, active, history);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the cancelAuctionRequest descriptor.
     */
    public Response cancelAuction(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.cancelAuction(ObsavanApiParamsKeeper.cancelAuctionRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * limit is a primitive int and comes first. cityId is a String here.
     */
    public Response getOrderBundlesHistory(int limit, String phone, String cityId) {
        Call<JsonObject> call = apiService.getOrderBundlesHistory(ObsavanApiParamsKeeper.getOrderBundlesHistoryRequest(), limit, phone, cityId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the cancelOrderRequest descriptor.
     */
    public Response cancelOrder(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.cancelOrder(ObsavanApiParamsKeeper.cancelOrderRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response getOrderCancelReasons(String phone) {
        Call<JsonObject> call = apiService.getOrderCancelReasons(ObsavanApiParamsKeeper.getOrderCancelReasonsRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * bundleId sits between phone and the JSON body, in both this signature and the service call.
     */
    public Response cancelOrderBundle(String phone, String bundleId, JsonObject json) {
        Call<JsonObject> call = apiService.cancelOrderBundle(ObsavanApiParamsKeeper.cancelOrderBundleRequest(),
                phone, bundleId, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Another method that skips Interactor. A success or failure here is seen only by ErrorLogger
     * and the caller.
     */
    public Response getOrderFrameUrl(String phone, String orderId, String lang) {
        Call<JsonObject> call = apiService.getOrderFrameUrl(ObsavanApiParamsKeeper.getOrderFrameUrlRequest(), phone, orderId, lang);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            // Null goes back without onError being called.
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the getChangeEmployeeRequest descriptor.
     */
    public Response changeEmployee(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.changeEmployee(ObsavanApiParamsKeeper.getChangeEmployeeRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Fourteen values reach the service, but not in this order. After driverPhone, the service
     * receives vehicleLicense, then vehicleModel, then lang; the rest follow as declared.
     * externalVehicleId is the only boxed flag, so it alone may be null.
     */
    public Response getOrderState(String phone,
                                  String orderId,
                                  boolean driverPhone,
                                  String lang,
                                  boolean vehicleModel,
                                  boolean vehicleLicense,
                                  boolean vehicleName,
                                  boolean vehicleColor,
                                  String tenantId,
                                  String app,
                                  boolean geoProgress,
                                  boolean vehicleCoords,
                                  boolean pickupTime,
                                  Boolean externalVehicleId) {
        Call<JsonObject> call = apiService.getOrderState(
                ObsavanApiParamsKeeper.getOrderStateRequest(),
                phone, orderId, driverPhone, vehicleLicense, vehicleModel,
                lang, vehicleName, vehicleColor, tenantId,
                app, geoProgress, vehicleCoords, pickupTime, externalVehicleId
        );
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * isChanged is a String, not a boolean, and is passed on as given.
     */
    public Response checkAuth(String phone, String deviceId, String isChanged) {
        Call<JsonObject> call = apiService.checkAuth(ObsavanApiParamsKeeper.getCheckAuthRequest(), phone, deviceId, isChanged);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * No phone is passed. The request identifies the order by the long orderId together with
     * tenantId and lang.
     */
    public Response getOrdersByBundle(long orderId,
                                      String tenantId,
                                      String lang,
                                      boolean withCost,
                                      boolean mobileCost) {
        Call<JsonObject> call = apiService.getOrdersByBundle(
                ObsavanApiParamsKeeper.getOrdersByBundleRequest(),
                orderId, tenantId, lang, withCost, mobileCost
        );
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * The service receives orderId before phone, the reverse of this signature. clientId stays
     * last.
     */
    public Response checkCancelOrderPenalty(String phone, String orderId, String clientId) {
        Call<JsonObject> call = apiService.checkCancelOrderPenalty(ObsavanApiParamsKeeper.getCancelOrderPenaltyRequest(), orderId, phone, clientId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes eight values in declared order. pageId and pageSize are primitive ints with no range
     * check.
     */
    public Response getOrdersHistory(String phone, boolean active, String dateFrom, int pageId, int pageSize, boolean crewPhoto,
                                     String sort, String lang) {
        Call<JsonObject> call = apiService.getOrdersHistory(
                ObsavanApiParamsKeeper.getOrdersHistoryRequest(),
                phone, active, dateFrom, pageId, pageSize, crewPhoto, sort, lang
        );
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * order is a primitive int passed after promotionCode without validation.
     */
    public Response checkPromotionCode(String phone, String tenantId, String promotionCode, int order) {
        Call<JsonObject> call = apiService.checkPromotionCode(
                ObsavanApiParamsKeeper.checkCodeRequest(),
                phone, tenantId, promotionCode, order
        );
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response getPolls(String phone) {
        Call<JsonObject> call = apiService.getPolls(ObsavanApiParamsKeeper.getPollsRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the clientFinishOrderRequest descriptor.
     */
    public Response clientFinishOrder(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.clientFinishOrder(ObsavanApiParamsKeeper.clientFinishOrderRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes no arguments, so the descriptor alone shapes the request.
     */
    public Response getRequirements() {
        Call<JsonObject> call = apiService.getRequirements(ObsavanApiParamsKeeper.getRequirementsRequest());
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the clientStartOrderRequest descriptor.
     */
    public Response clientStartOrder(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.clientStartOrder(ObsavanApiParamsKeeper.clientStartOrderRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone and cityId, both as strings.
     */
    public Response getRoadEventTypes(String phone, String cityId) {
        Call<JsonObject> call = apiService.getRoadEventTypes(ObsavanApiParamsKeeper.getRoadEventTypesRequest(),
                phone, cityId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the connectClientAndDispatcherRequest descriptor.
     */
    public Response connectClientAndDispatcher(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.connectClientAndDispatcher(ObsavanApiParamsKeeper.connectClientAndDispatcherRequest(),
                phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone and cityId. It has the same shape as getRoadEventTypes but its own descriptor.
     */
    public Response getRoadEvents(String phone, String cityId) {
        Call<JsonObject> call = apiService.getRoadEvents(ObsavanApiParamsKeeper.getRoadEventsRequest(), phone, cityId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the connectClientAndDriverRequest descriptor.
     */
    public Response connectClientAndDriver(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.connectClientAndDriver(ObsavanApiParamsKeeper.connectClientAndDriverRequest(),
                phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes the same three strings as getRoutes and getRoutesVersion, with its own descriptor.
     */
    public Response getRouteStops(String phone, String cityId, String routeType) {
        Call<JsonObject> call = apiService.getRouteStops(ObsavanApiParamsKeeper.getRouteStops(), phone, cityId, routeType);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // Does not notify Interactor, so route-stop results reach only ErrorLogger and the
            // caller.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the getCreateAlarmRequest descriptor.
     */
    public Response createAlarm(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.createAlarm(ObsavanApiParamsKeeper.getCreateAlarmRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone, cityId and routeType in declared order.
     */
    public Response getRoutes(String phone, String cityId, String routeType) {
        Call<JsonObject> call = apiService.getRoutes(ObsavanApiParamsKeeper.getRoutes(), phone, cityId, routeType);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // Like getRouteStops, this method reports nothing to Interactor on success or failure.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the createInvoiceForPaymentRequest descriptor.
     */
    public Response createInvoiceForPayment(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.createInvoiceForPayment(ObsavanApiParamsKeeper.createInvoiceForPaymentRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // No Interactor call is made here. Neither the response nor the null below reaches it.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Same three arguments as getRoutes, with the getRoutesVersion descriptor.
     */
    public Response getRoutesVersion(String phone, String cityId, String routeType) {
        Call<JsonObject> call = apiService.getRoutesVersion(ObsavanApiParamsKeeper.getRoutesVersion(), phone, cityId, routeType);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // The result is only logged and returned. Interactor is not told.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the createNewAddressRequest descriptor.
     */
    public Response createNewAddress(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.createNewAddress(ObsavanApiParamsKeeper.createNewAddressRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes no arguments, so the descriptor alone shapes the request.
     */
    public Response getServerTime() {
        Call<JsonObject> call = apiService.getServerTime(ObsavanApiParamsKeeper.getServerTimeRequest());
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * version is a String placed between phone and the JSON body, in both this signature and the
     * service call.
     */
    public Response createOrder(String phone, String version, JsonObject json) {
        Call<JsonObject> call = apiService.createOrder(ObsavanApiParamsKeeper.getCreateOrderRequest(), phone, version, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * bundleId is a String here, while getSharingParkings takes bundleId as a long.
     */
    public Response getSharingCars(String phone, String bundleId, long orderId) {
        Call<JsonObject> call = apiService.getSharingCars(ObsavanApiParamsKeeper.getSharingCarsRequest(), phone, bundleId, orderId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Same argument shape as createOrder, sent with the createOrderBundleRequest descriptor.
     */
    public Response createOrderBundle(String phone, String version, JsonObject json) {
        Call<JsonObject> call = apiService.createOrderBundle(ObsavanApiParamsKeeper.createOrderBundleRequest(), phone, version, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * version comes before the long bundleId, as declared.
     */
    public Response getSharingParkings(String phone, String version, long bundleId) {
        Call<JsonObject> call = apiService.getSharingParkings(ObsavanApiParamsKeeper.getSharingParkingsRequest(), phone, version, bundleId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * city sits between phone and the JSON body.
     */
    public Response createRoadEvent(String phone, String city, JsonObject json) {
        Call<JsonObject> call = apiService.createRoadEvent(ObsavanApiParamsKeeper.createRoadEventRequest(), phone, city, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Passes phone and cityId, both as strings.
     */
    public Response getOrderBundleTypes(String phone, String cityId) {
        Call<JsonObject> call = apiService.getOrderBundleTypes(ObsavanApiParamsKeeper.getOrderBundleTypesRequest(), phone, cityId);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response deleteAccount(String phone) {
        Call<JsonObject> call = apiService.deleteAccount(ObsavanApiParamsKeeper.getDeleteAccountRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // Neither the response nor the null in the catch is passed to Interactor.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response getTaxiInfo(String phone) {
        Call<JsonObject> call = apiService.getTaxiInfo(ObsavanApiParamsKeeper.getTaxiInfoRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the deleteNewAddressRequest descriptor.
     */
    public Response deleteNewAddress(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.deleteNewAddress(ObsavanApiParamsKeeper.deleteNewAddressRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes only the phone beyond the descriptor.
     */
    public Response getUserAgreements(String phone) {
        Call<JsonObject> call = apiService.getUserAgreements(ObsavanApiParamsKeeper.getUserAgreementsRequest(), phone);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Posts the JSON body for the phone with the deleteOrderFromHistoryRequest descriptor.
     */
    public Response deleteOrderFromHistory(String phone, JsonObject json) {
        Call<JsonObject> call = apiService.deleteOrderFromHistory(ObsavanApiParamsKeeper.deleteOrderFromHistoryRequest(), phone, json);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Takes no arguments and builds its request from getGroupRequest.
     */
    public Response getVtmGroup() {
        Call<JsonObject> call = apiService.getVtmGroup(ObsavanApiParamsKeeper.getGroupRequest());
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * The service receives cloudMessagingToken before deviceId, the reverse of this signature,
     * while finishAuth keeps deviceId first. active is boxed and may be null.
     */
    public Response fastAuth(String phone, String deviceId, String cloudMessagingToken, String appGuid, String appName,
                             String language, Boolean active, String IMEI) {
        Call<JsonObject> call = apiService.fastAuth(ObsavanApiParamsKeeper.getFastAuthRequest(), phone, cloudMessagingToken, deviceId, appGuid, appName, language, active, IMEI);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * fromDate and toDate are passed as strings without a format check.
     */
    public Response getWorkCalendarDayTypes(String phone, String fromDate, String toDate) {
        Call<JsonObject> call = apiService.getWorkCalendarDayTypes(ObsavanApiParamsKeeper.getWorkCalendarDayTypes(), phone, fromDate, toDate);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");

            // Like the other route and calendar lookups, this method does not call Interactor.
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);

            return null;
        }
    }

    /**
     * Passes nine values to the service in their declared order. active is boxed and may be null.
     */
    public Response finishAuth(String phone, String authCode, String deviceId, String cloudMessagingToken,
                               String appGuid, String appName, String language, Boolean active, String IMEI) {
        Call<JsonObject> call = apiService.finishAuth(ObsavanApiParamsKeeper.getFinishAuthRequest(), phone, authCode, deviceId, cloudMessagingToken, appGuid, appName, language, active, IMEI);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

    /**
     * Declared final because the constructor calls it. A subclass therefore cannot override it and
     * run before its own fields are set up.
     */
    public final void injectDependencies() {
        // Asks the application component to fill the service fields on this object. If the
        // application instance, its injector or its component is not set yet, constructing the
        // client fails with an exception.
        ObsavanApplication.getInstance().injector.component.injectObsavanApiClient(this);
    }

    /**
     * Passes phone and authCode in declared order with the finishPasswordRecoveryRequest
     * descriptor.
     */
    public Response finishPasswordRecovery(String phone, String authCode) {
        Call<JsonObject> call = apiService.finishPasswordRecovery(ObsavanApiParamsKeeper.finishPasswordRecoveryRequest(), phone, authCode);
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "obsavan_api");
            Interactor.getInstance().onResponse(response);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logError(e);
            Interactor.getInstance().onError(e);
            return null;
        }
    }

}
