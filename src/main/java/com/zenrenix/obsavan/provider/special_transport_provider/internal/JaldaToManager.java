/*
 * Wraps the special-transport order and bundle endpoints of ObsavanApiClient. It builds JSON
 * request bodies from app state held in singletons such as JaldaToRepository, DraraRexManager,
 * OrderFacade and RequirementsRepository, sends them, and maps the integer "code" of each reply to
 * a return value or an exception. The request-building helpers feed the create, cancel and
 * crew-lookup calls. getOrders passes each fetched list through a fixed chain of filters that also
 * clear locally saved data for the orders they drop. Several replies change shared state as they
 * are read: PollStore's loading flag, OrderFacade's message snapshot, Interactor.refresh and
 * JaldaToRepository's timing and short code.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.AvailableCrewInfoRequest;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderUtils;
import com.zenrenix.obsavan.provider.order_provider.internal.SetCrewHelper;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundlesResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.ResponseBase;
import com.zenrenix.obsavan.provider.special_transport_provider.models.SetCrewRequestForBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrderRequest;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrderResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.order2.OrderPreferences;
import app.order2.OrderSettings;
import app.payment.PaymentManager;
import app.polls.PollStore;
import requirements.RequirementsRepository;
import app.vtm.selection.VtmCityManager;
import api.client.ObsavanApiClient;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import interactor.Interactor;
import logging.ErrorLogger;
import security.WrongAuthTokenException;
import jaldato.JaldaToRepository;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import retrofit2.Response;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

/**
 * Sends special-transport order and bundle requests through ObsavanApiClient and turns the JSON
 * replies into models. Every reply carries an integer "code": 0 means success, and most methods
 * turn 187 into AccountBlockedException.
 */
public class JaldaToManager {

    /**
     * Returns the requirement list for the crew type currently selected in DraraRexManager,
     * filtered with both boolean flags false. buildCreateOrderJson sends this list as
     * "attribute_values", and buildAvailableCrewRequest calls the same repository filter directly.
     */
    public static List getCurrentRequirements() {
        DraraRexManager draraRex = DraraRexManager.getInstance();

        CrewType myCrewType = draraRex.getCurrentCrewType();
        RequirementsRepository requirementsForWorkType = RequirementsRepository.getInstance();

        return requirementsForWorkType
                .getRequirementsFiltered(myCrewType, false, false);
    }

    /**
     * Returns null for null input and throws ClassCastException if the element is not a JSON
     * object. The same object is modified and returned; the array is added only when
     * buildRequirementsArray returns non-null.
     */
    public static JsonObject addArrayToObject(JsonElement jsonElement, List requirementsList,
                                              String arrayName, List selectedItems,
                                              boolean forTable,
                                              boolean includeMissing) {
        if (jsonElement == null) {
            return null;
        }

        JsonObject objectElement = (JsonObject) jsonElement;

        JsonArray jsonArray = OrderManager.buildRequirementsArray(
                requirementsList, selectedItems, forTable, includeMissing);

        if (jsonArray != null) {
            objectElement.add(arrayName, jsonArray);
        }

        return objectElement;
    }


    /**
     * Attaches the requirements of the repository's current work type under the key
     * "requirements". It serves the bundle-creation body, while single orders use
     * getCurrentRequirements instead. A null element gives null, and a non-object element fails on
     * the cast. When there is no work type, getRequirementsForWorkType yields null, and whatever
     * RequirementsJson returns for that input decides whether a key is added.
     */
    public final JsonObject addRequirementsToObject(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }

        JsonObject objectElement = (JsonObject) jsonElement;
        List requirementsForWorkType = getRequirementsForWorkType();
        JsonArray jsonArray = requirementsToJsonArray(requirementsForWorkType);

        if (jsonArray != null) {
            objectElement.add("requirements", jsonArray);
        }

        return objectElement;
    }

    /**
     * Kept as a separate method so callers convert requirement lists through this class. All the
     * conversion work is done by RequirementsJson.
     */
    public final JsonArray requirementsToJsonArray(List requirementsForWorkType) {
        return RequirementsJson.toJsonArray(requirementsForWorkType);
    }

    /**
     * Case-sensitive exact match, so "Finished" or a null state counts as not finished.
     * isOrderFinished builds on this check, and removeFinishedOrders repeats the same literal
     * comparison inline.
     */
    public final boolean isFinishedState(String state) {
        return (state != null) && (state.equals("finished"));
    }

    /**
     * Runs the cancel request synchronously on the calling thread. Every outcome that is not
     * success surfaces as an exception from sendCancelOrder, so a normal return means the server
     * replied with code 0.
     */
    public final void cancelOrder(JaldaToOrder2 order) throws IOException {
        sendCancelOrder(order);
    }

    /**
     * Despite the name, this does exactly what cancelOrder does and blocks the caller. The
     * asynchronous behaviour comes from cancelOrderAsyncFor, which wraps this call in a
     * Completable.
     */
    public final void cancelOrderAsync(JaldaToOrder2 order) throws IOException {
        sendCancelOrder(order);
    }

    /**
     * Fetches one bundle or order state and deserialises its "data" object. Input and transport
     * failures become IOException with a negative numeric message, and a server code becomes the
     * message otherwise. Alongside the result it records the request's duration, refreshes
     * Interactor, updates PollStore's loading flag and stores a short code derived from the crew
     * track.
     */
    public CreatedBundleStateResponse getBundleState(String orderId,
                                                     boolean includeCrews,
                                                     boolean needDriverCall,
                                                     boolean requestRoute) throws IOException {

        // The "-1001" message lets callers tell a missing id apart from a failed reply ("-1000")
        // and from server codes, which are passed through as positive numbers.
        if (orderId == null || orderId.isEmpty()) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException(String.valueOf(-1001));
        }

        // The creation time from JaldaToRepository is sent only when needDriverCall is true.
        // Otherwise null goes to the client call for that parameter.
        String createTime = null;
        if (needDriverCall) {
            createTime = JaldaToRepository.getInstance().getCreateTimeString();
        }

        String authToken = AuthManager.getInstance().getStoredPhone();
        // This flag is the inverse of OrderFacade's favourite-prompt setting: it is true when the
        // prompt is off. getBundleDates and getOrders derive their own flag the same way.
        boolean getDamage = !OrderFacade.getInstance().isFavoritePromptOn();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        // These two request flags are fixed here: pay statuses are always requested and the
        // estimation is never requested, whatever the caller passes.
        boolean needPayStatuses = true;
        boolean needEstimation = false;
        // Wall-clock time taken around the blocking getOrderState call only. It excludes the
        // parsing that follows.
        long startTime = System.currentTimeMillis();
        Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderState(authToken, orderId, includeCrews, createTime, false, needPayStatuses, requestRoute, getDamage, null,
                vtmKey, needEstimation, PollStore.getInstance().isAutoRefreshEnabled(), ClientInfoManager.getInstance().isEntityListEmpty(),
                null);

        long endTime = System.currentTimeMillis();
        long diffTime = (endTime - startTime);

        // The elapsed milliseconds are handed to setTempOrderId on every call, including calls
        // whose reply then fails the checks below. For example, a request started at 1000 ms that
        // returns at 1350 ms stores 350.
        JaldaToRepository.getInstance().setTempOrderId(diffTime);

        // A non-2xx status, a missing Response or an empty body all end in the same
        // IOException("-1000"), so callers cannot tell them apart.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException(String.valueOf(-1000));
        }
        // Runs after any successful HTTP reply and before the code is checked, so Interactor is
        // refreshed even when the server then reports an error code.
        Interactor.getInstance().refresh();

        JsonObject responseBody = response.body();
        // A reply without a "code" member makes get return null and this line throw
        // NullPointerException, which nothing in this method catches.
        int code = responseBody.get("code").getAsInt();

        if (code == 0) {
            JsonObject data = responseBody.get("data").getAsJsonObject();
            // Gson built this way skips final, transient and static fields in both directions.
            // Model fields declared final therefore stay at their defaults after fromJson. Every
            // parsing method in this class uses the same builder setup.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL,
                    Modifier.TRANSIENT,
                    Modifier.STATIC
            ).create();

            // A missing "need_pass_polls" counts as false, and PollStore's loading flag is written
            // on every successful reply. So a reply without the flag clears a flag that was set
            // earlier.
            JsonElement needPassPolls = responseBody.get("data").getAsJsonObject().get("need_pass_polls");
            boolean isNeedPassPolls = (needPassPolls != null && needPassPolls.getAsBoolean());
            PollStore.getInstance().setLoading(isNeedPassPolls);

            CreatedBundleStateResponse bundleState = gson.fromJson(data, CreatedBundleStateResponse.class);
            // The bundle state itself is returned unchanged. The only effect of this call is that
            // the short code in JaldaToRepository is updated from the last crew key point, when
            // one exists.
            return updateShortCodeFromTrack(bundleState);

        } else {
            // Code 187 is thrown before anything is logged, so blocked-account replies leave no
            // ErrorLogger entry, while every other non-zero code is logged first.
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else {
                ErrorLogger.getInstance().logMessage(OrderStateRequests.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
                // After logging, codes recognised by WrongAuthTokenException become that
                // exception. All remaining codes fall through to an IOException whose message is
                // the decimal code, for example "113".
                if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                }
            }
            throw new IOException(String.valueOf(code));
        }
    }

    /**
     * A lighter state query: crews, route, pay statuses, creation time and VTM key are all left
     * out. Its reply is parsed into OrderForStateResponse instead of the bundle model. Unlike
     * getBundleState, it neither times the request nor touches PollStore or the short code.
     */
    public OrderForStateResponse getOrderState(String orderId) throws IOException {

        // Fails before any request when the id is null or empty or no phone is stored. The
        // IOException has no message here, unlike the numbered messages in getBundleState.
        if (TextUtils.isEmpty(orderId) || AuthManager.getInstance().getStoredPhone() == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }
        String authToken = AuthManager.getInstance().getStoredPhone();
        boolean emptyEntityList = ClientInfoManager.getInstance().isEntityListEmpty();

        // Only the order id, the stored phone and the empty-entity-list flag carry information.
        // Every optional flag is false and every optional string is null.
        Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderState(authToken, orderId, false, null, false, false, false, false, null,
                null, false, false, emptyEntityList,
                null);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException();
        }
        Interactor.getInstance().refresh();

        JsonObject responseBody = response.body();
        int code = responseBody.get("code").getAsInt();

        if (code == 0) {
            JsonObject data = responseBody.get("data").getAsJsonObject();
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL,
                    Modifier.TRANSIENT,
                    Modifier.STATIC
            ).create();
            OrderForStateResponse currentState = gson.fromJson(data, OrderForStateResponse.class);

            return currentState;
        } else {
            // Unlike getBundleState, this method does not check for a wrong auth token. Every
            // non-zero code other than 187 is logged and ends in IOException carrying the code.
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else {
                ErrorLogger.getInstance().logMessage(OrderStateRequests.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
            }
            throw new IOException(String.valueOf(code));
        }
    }

    /**
     * The body holds the bundle id stored in JaldaToRepository, not an id passed by the caller. An
     * id of zero or below means there is no bundle, and null is returned so that cancelOrderBundle
     * can refuse to send the request.
     */
    public final JsonObject buildBundleIdObject() {
        long bundleId = JaldaToRepository.getInstance().getBundleId();
        if (bundleId <= 0) {
            return null;
        }

        JsonObject root = new JsonObject();
        root.addProperty("order_bundle_id", bundleId);
        return root;
    }

    /**
     * Builds the cancel body from the order id plus at most one reason field. A null reason sends
     * the order id alone.
     */
    public final JsonObject buildCancelOrderJson(JaldaToOrder2 orderForCancel) {
        try {
            JsonObject jsonOrder = new JsonObject();
            OrderCancelReason reason = orderForCancel.getOrderCancelReason();

            jsonOrder.addProperty("order_id", orderForCancel.getOrderId());

            // A positive reason id takes precedence, and the free-text comment is sent only when
            // the id is zero or negative and the text is non-empty. For example, id 5 with text
            // "late" sends only order_cancel_reason_id 5, while id 0 with "late" sends
            // client_comment "late".
            if (reason != null) {
                if (reason.getId() > 0) {
                    jsonOrder.addProperty("order_cancel_reason_id", reason.getId());
                } else if (!TextUtils.isEmpty(reason.getCustomReason())) {
                    jsonOrder.addProperty("client_comment", reason.getCustomReason());
                }
            }

            return jsonOrder;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Wraps a numeric id as {"order_id": id}. connectClientToDriver uses it, and
     * buildOrderIdObject below builds the same shape for getCrewsInfo.
     */
    public final JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject jsonOrderId = new JsonObject();
            jsonOrderId.addProperty("order_id", orderId);

            return jsonOrderId;

        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Serialises the bundle request with a default Gson and parses the string back into a tree.
     * The round trip is what lets addRequirementsToObject add the "requirements" array before the
     * body is sent. A parse failure is logged and returns null, which createOrderBundle turns into
     * IllegalStateException.
     */
    public final JsonObject buildCreateBundleJson(UncreatedOrder order, CarsForOrderBundle carsForOrderBundle,
                                                  ClientInfo clientForCreate) {
        Gson gson = new Gson();
        CreateOrderBundleRequest jsonBundle = new CreateOrderBundleRequest(order, carsForOrderBundle, clientForCreate);
        String firstToJson = gson.toJson(jsonBundle);

        try {
            // The default Gson here, unlike the parsing instances, has no modifier exclusions, so
            // it uses Gson's standard rules for which fields of CreateOrderBundleRequest reach the
            // JSON.
            JsonElement root = JsonParser.parseString(firstToJson);
            if (root != null) {
                return addRequirementsToObject(root);
            }
        } catch (JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Builds the single-order creation body in a fixed order. It records the crew group, fills in
     * a blank departure address if needed, builds the request, strips address fields the endpoint
     * does not take and appends the requirements as "attribute_values". Returns null only when
     * reparsing the serialised request fails.
     */
    public final JsonObject buildCreateOrderJson(JaldaToParams orderForCreation) {

        Gson gson = new Gson();
        CrewType myCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        // Zero stands in for the group when no crew type is selected. That zero is both stored in
        // the repository and sent as the crew group.
        int crewGroupId = 0;

        if (myCrewType != null) {
            crewGroupId = myCrewType.getCrewTypeId();
        }
        // The crew type id is handed to JaldaToRepository through setCarsAmount before the request
        // object exists.
        JaldaToRepository.getInstance().setCarsAmount(crewGroupId);

        // Runs before the request is constructed, so when the params carry no addresses,
        // OrderFacade already holds a blank map-sourced departure address by the time
        // JaldaToOrderRequest is built.
        addressesFromParams(orderForCreation);

        JaldaToOrderRequest jsonOrder = new JaldaToOrderRequest(orderForCreation);
        // The validation flag mirrors JaldaToRepository.isSubmitted at the moment the body is
        // built.
        jsonOrder.setNeedCustomValidate(JaldaToRepository.getInstance().isSubmitted());
        jsonOrder.setCrewGroup(crewGroupId);

        // A non-zero getDurationMinutes is the switch for sending explicit crew, car and driver
        // ids. The three values come from getDurationMinutes, getId and getWaitingTime of the
        // params respectively. With zero, none of the three are set on the request.
        if (orderForCreation.getDurationMinutes() != 0) {
            jsonOrder.setCrewId(orderForCreation.getDurationMinutes());
            jsonOrder.setCarId(orderForCreation.getId());
            jsonOrder.setDriverId(orderForCreation.getWaitingTime());
        }
        String jsonString = gson.toJson(jsonOrder);
        try {
            JsonElement jsonElement = JsonParser.parseString(jsonString);
            // Address entries lose stop_duration and tmEntrance here, before the requirements are
            // appended. A null tree passes through and makes the method return null.
            jsonElement = removeExtraAddressFields(jsonElement);
            if (jsonElement != null) {
                // The array is built from the current crew type's requirements with no selected
                // items and both trailing flags false, the same flags getCurrentRequirements
                // itself uses for filtering.
                return addArrayToObject(jsonElement, getCurrentRequirements(), "attribute_values", null, false, false);
            }
        } catch (JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Builds the {"order_id": ...} body for the client start and finish calls. Its output is
     * identical to buildOrderIdFromOrderModel, so the two can be used interchangeably.
     */
    public final JsonObject buildOrderIdFromOrder(JaldaToOrder2 createdOrder) {
        try {
            JsonObject orderId = new JsonObject();
            orderId.addProperty("order_id", createdOrder.getOrderId());
            return orderId;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Same body as buildOrderIdFromOrder. It is used by finishOrderRequest, while
     * finishClientOrder and startClientOrder use the other method.
     */
    public final JsonObject buildOrderIdFromOrderModel(JaldaToOrder2 createdOrder) {
        try {
            JsonObject orderId = new JsonObject();
            orderId.addProperty("order_id", createdOrder.getOrderId());
            return orderId;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Decides whether buildAvailableCrewRequest may pin a crew group. The answer is false only
     * when the cached list has two or more entries and its first entry is non-null and hidden. For
     * example, two types with the first hidden give false, while two types with the first visible,
     * a single type, an empty list, a null list or no cache at all give true.
     */
    public final boolean isCrewTypeSingle() {
        boolean singleCrewType = true;

        ListDraraRex cache = DraraRexManager.getInstance().getDraraRexCache();
        if (cache != null) {
            List<CrewType> crewTypeList = cache.getDraraRex();

            if ((crewTypeList != null && crewTypeList.isEmpty())
                    || (crewTypeList != null && crewTypeList.size() == 1)) {
                singleCrewType = true;
            } else if (crewTypeList != null) {

                // Only the first element is examined. A hidden type in any later position does not
                // change the result.
                CrewType crewType = crewTypeList.get(0);
                //noinspection ConstantConditions
                if (crewType != null && crewType.isHidden()) {
                    singleCrewType = false;
                } else {
                    singleCrewType = true;
                }
            }
        }

        return singleCrewType;
    }

    /**
     * Finished means the state string is exactly "finished" and OrderUtils.isBeforeDeadline
     * accepts the finish time. processCompletedOrders drops orders that fail this check. A null
     * state object counts as not finished.
     */
    public final boolean isOrderFinished(CreatedBundleStateResponse state) {
        if (state == null) {
            return false;
        }

        String deadline = state.getFinishTime();
        return isFinishedState(state.getState())
                && OrderUtils.isBeforeDeadline(deadline);
    }

    /**
     * Removes entries whose state is exactly "aborted", editing the caller's list in place and
     * returning that same list. Null entries and entries without a state are kept. The list must
     * support removal through its iterator.
     */
    public final List removeAbortedOrders(List bundles) {
        for (ListIterator<CreatedBundleStateResponse> iterator = bundles.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse state = iterator.next();
            if (state != null && state.getState() != null && state.getState().equals("aborted")) {
                iterator.remove();
            }
        }
        return bundles;
    }

    /**
     * Keeps only orders for the VTM key currently selected in VtmCityManager, editing the list in
     * place. With no selected key, nothing is filtered.
     */
    public final List filterByVtmKey(List<CreatedBundleStateResponse> orders) {
        String myVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (TextUtils.isEmpty(myVtmKey)) {
            return orders;
        }
        for (ListIterator<CreatedBundleStateResponse> iterator = orders.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse currState = iterator.next();
            // An order that arrives without a VTM key is stamped with the selected key, so it
            // passes the comparison below and is kept. The stamp stays on the model object after
            // this method returns.
            if (TextUtils.isEmpty(currState.getVtmKey())) {
                currState.setVtmKey(myVtmKey);
            }
            if (!myVtmKey.equals(currState.getVtmKey())) {
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * Drops orders whose id appears in the id set kept by JaldaToRepository.getBundleIds. When
     * that set is null or empty, the list is returned untouched.
     */
    public final List filterCancelledOrders(List<CreatedBundleStateResponse> orders) {
        Set<String> cancelledOrders = JaldaToRepository.getInstance().getBundleIds();
        if (cancelledOrders == null || cancelledOrders.isEmpty()) {
            return orders;
        }
        for (ListIterator<CreatedBundleStateResponse> iterator = orders.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse savedState = iterator.next();
            // The set holds strings, so each numeric order id is compared as its decimal text:
            // order id 42 is removed when the set contains "42".
            if (savedState != null && cancelledOrders.contains(String.valueOf(savedState.getOrderId()))) {
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * Every order whose model reports isFinished has its local data cleared and is removed.
     * Clearing runs before removal, so each order is cleared exactly once per pass. The list must
     * not contain null entries.
     */
    public final List processFinishedOrders(List<CreatedBundleStateResponse> orders) {
        for (ListIterator<CreatedBundleStateResponse> iterator = orders.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse savedState = iterator.next();
            if (savedState.isFinished()) {
                clearOrderData(savedState);
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * Returns true whether simultaneous orders are enabled or not. getOrders therefore returns its
     * filtered list at the isCheckPassed test.
     */
    public final boolean isCheckPassed() {

        if (!OrderSettings.isUseSimultaneousOrders()) {
            return true;
        }
        return true;
    }

    /**
     * Edits the list in place. The setting is read again for each element.
     */
    public final List filterObsavanOrders(List<CreatedBundleStateResponse> orders) {
        for (ListIterator<CreatedBundleStateResponse> iterator = orders.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse savedState = iterator.next();
            // With simultaneous orders enabled nothing is removed. Otherwise only orders flagged
            // as Obsavan orders stay.
            if (!OrderSettings.isUseSimultaneousOrders() && !savedState.isObsavanOrder()) {
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * An order with a non-empty finish time stays only if isOrderFinished accepts it. For example,
     * an "accepted" order with a finish time is cleared and removed, a "finished" order is removed
     * only if isBeforeDeadline rejects its finish time, and an order without a finish time is
     * always kept by this step.
     */
    public final List processCompletedOrders(List<CreatedBundleStateResponse> orders) {
        for (ListIterator<CreatedBundleStateResponse> iterator = orders.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse savedState = iterator.next();
            if (!TextUtils.isEmpty(savedState.getFinishTime()) && !isOrderFinished(savedState)) {
                clearOrderData(savedState);
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * Removes orders the user marked as untracked. removeFinishedOrders first prunes the stored
     * untracked ids, and then every order whose id was in the set read at entry is dropped from
     * the list.
     */
    public final List removeUntrackedOrders(List<CreatedBundleStateResponse> orders) {
        // The ids are copied into a new set first, so the preference removals made by
        // removeFinishedOrders do not change the set this method iterates and checks. Orders whose
        // ids were just pruned are still removed below.
        Set<String> untrackedOrderIds = new HashSet<>(OrderPreferences.getUntrackedOrderIds());
        removeFinishedOrders(orders, untrackedOrderIds);
        for (ListIterator<CreatedBundleStateResponse> iterator = orders.listIterator(); iterator.hasNext();) {
            CreatedBundleStateResponse savedState = iterator.next();
            if (untrackedOrderIds.contains(String.valueOf(savedState.getOrderId()))) {
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * Deletes the stop_duration and tmEntrance keys from every object inside the root's
     * "addresses" array. The address objects are edited in place. A null root, a missing array or
     * an empty array returns the root unchanged, and non-object entries are skipped. The root must
     * be a JSON object.
     */
    public final JsonElement removeExtraAddressFields(JsonElement jsonObject) {

        if (jsonObject == null) {
            return jsonObject;
        }

        JsonArray jsonAddresses =
                jsonObject.getAsJsonObject().getAsJsonArray("addresses");

        // getAsJsonArray returns null when the key is absent, so that is the case this check
        // catches for a missing member.
        if (jsonAddresses == null || !jsonAddresses.isJsonArray() || jsonAddresses.isJsonNull() || jsonAddresses.isEmpty()) {
            return jsonObject;
        }

        // The length is read once before the loop. That is correct here because entries are edited
        // but never added or removed.
        for (int index = 0, len = jsonAddresses.size(); index < len; index++) {
            JsonElement element = jsonAddresses.get(index);

            if (element == null || element.isJsonNull() || !element.isJsonObject()) {
                continue;
            }

            JsonObject object = element.getAsJsonObject();
            if (object == null || !object.isJsonObject()) {
                continue;
            }

            if (object.has("stop_duration")) {
                object.remove("stop_duration");
            }

            if (object.has("tmEntrance")) {
                object.remove("tmEntrance");
            }

        }

        // The edits were already made inside the array the root refers to, so this puts the same
        // array instance back under "addresses".
        jsonObject.getAsJsonObject().add("addresses", jsonAddresses);

        return jsonObject;
    }


    /**
     * Prunes the stored untracked order ids in two passes. The first pass handles untracked orders
     * that the server now reports as "finished": each one loses its stored id, gets
     * setClientIdentifier and has its cache entry cleared. The second pass drops stored ids whose
     * orders no longer appear in the server's list at all. The order list itself is not modified.
     */
    public final void removeFinishedOrders(List<CreatedBundleStateResponse> orders,
                                           Set<String> untrackedOrderIds) {
        for (CreatedBundleStateResponse order: orders) {
            String wrapperOrderId = String.valueOf(order.getOrderId());
            if ((untrackedOrderIds.contains(wrapperOrderId))
                    && "finished".equals(order.getState())) {
                OrderPreferences.removeUntrackedOrderId(Long.valueOf(wrapperOrderId));
                PaymentManager.getInstance().setClientIdentifier(wrapperOrderId);
                OrderFacade.getInstance().clearOrderCacheEntry(
                        order.getOrderId());
            }
        }
        // Collects the ids of every order in the current reply, finished or not. Only untracked
        // ids missing from this reply are pruned in the next loop.
        List<String> stillAliveIds = new ArrayList<>();
        for (CreatedBundleStateResponse order: orders) {
            stillAliveIds.add(String.valueOf(order.getOrderId()));
        }
        // Iterates the set passed in while removing ids from OrderPreferences, so the caller must
        // pass a set that is independent of the preferences, as removeUntrackedOrders does. Each
        // id must parse as a long.
        for (String id: untrackedOrderIds) {
            if (!stillAliveIds.contains(id)) {
                OrderPreferences.removeUntrackedOrderId(Long.valueOf(id));
                PaymentManager.getInstance().setClientIdentifier(id);
            }
        }
    }

    /**
     * Clears the per-order local state through AnalyticsManager, OrderFacade and PaymentManager
     * for one order that processFinishedOrders or processCompletedOrders is about to drop. Every
     * call receives the same order id, as a number or as its decimal text, and the calls that take
     * a city use the VTM key read once at the start.
     */
    public final void clearOrderData(CreatedBundleStateResponse finishedOrder) {
        // Read once so that every save and clear call below uses the same key, even if the
        // selection changes while this method runs.
        String vtmCityName = VtmCityManager.getInstance().getSelectedVtmKey();

        AnalyticsManager.getInstance().clearUserData();
        AnalyticsManager.getInstance().syncConfig();

        OrderFacade.getInstance().resetOrderTimer(finishedOrder.getOrderId());

        PaymentManager.getInstance().setPaymentId(finishedOrder.getOrderId());
        PaymentManager.getInstance().setOrderId(finishedOrder.getOrderId());
        PaymentManager.getInstance().setTransactionId(finishedOrder.getOrderId());
        PaymentManager.getInstance().markOrderPaid(String.valueOf(finishedOrder.getOrderId()));
        PaymentManager.getInstance().clearClientCard(String.valueOf(finishedOrder.getOrderId()));
        OrderFacade.getInstance().clearOrderCacheEntry(finishedOrder.getOrderId());
        OrderFacade.getInstance().saveOrderPhoneStore(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderCache(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderNote(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderDetails(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderBalance(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderSnapshot(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().clearOrderSaved(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderLocation(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderHash(finishedOrder.getOrderId(), vtmCityName);
        OrderFacade.getInstance().saveOrderCrewPhone(String.valueOf(finishedOrder.getOrderId()), vtmCityName);
        OrderFacade.getInstance().saveOrderKey(finishedOrder.getOrderId(), vtmCityName);

        PaymentManager.getInstance().cancelOrderPayment(finishedOrder.getOrderId(), vtmCityName);
        PaymentManager.getInstance().setOrderPaymentId(finishedOrder.getOrderId(), vtmCityName);
        PaymentManager.getInstance().clearOrderId(finishedOrder.getOrderId());
        PaymentManager.getInstance().clearOrderState(finishedOrder.getOrderId());

        PaymentManager.getInstance().setClientIdentifier(String.valueOf(finishedOrder.getOrderId()));
        OrderFacade.getInstance().clearOrderNote(String.valueOf(finishedOrder.getOrderId()));
    }

    /**
     * Builds the address list sent in the available-crews request. With a current order in
     * JaldaToRepository, the list has at most its first address, or one blank AddressAfterCreating
     * if it has none. Without one, every non-null address of OrderFacade's uncreated order is
     * converted, and a blank one is supplied if there are none.
     */
    public final List buildAddressList() {
        List uncreatedList = new ArrayList();

        JaldaToOrder2 currentOrder = JaldaToRepository.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            List afterCreatingAddresses = currentOrder.getAddresses();

            // subList gives a view of the first element only. For example, an order with three
            // addresses contributes just the first, and the view is only read from here.
            if (afterCreatingAddresses != null && afterCreatingAddresses.size() > 1) {
                afterCreatingAddresses = afterCreatingAddresses.subList(0, 1);
            }

            // A null list becomes an empty one so that the loop below adds nothing, leaving the
            // single blank address added here as the only entry.
            if (afterCreatingAddresses == null) {
                afterCreatingAddresses = new ArrayList<AddressAfterCreating>(1);
                uncreatedList.add(new AddressAfterCreating());
            } else if (afterCreatingAddresses.isEmpty()) {
                uncreatedList.add(new AddressAfterCreating());
            }

            for (AddressAfterCreating currAddress : (List<AddressAfterCreating>) afterCreatingAddresses) {
                if (currAddress == null) {
                    continue;
                }
                uncreatedList.add(currAddress);
            }
        } else {
            // Requires OrderFacade to have an uncreated order, because getAddresses is called on
            // it directly.
            List<AddressBeforeCreating> beforeCreatingAddresses =
                    OrderFacade.getInstance()
                            .getUncreatedOrder()
                            .getAddresses();

            if (beforeCreatingAddresses == null) {
                beforeCreatingAddresses = new ArrayList<AddressBeforeCreating>(1);
                beforeCreatingAddresses.add(new AddressBeforeCreating());
            } else if (beforeCreatingAddresses.isEmpty()) {
                beforeCreatingAddresses.add(new AddressBeforeCreating());
            }

            for (AddressBeforeCreating currAddress : beforeCreatingAddresses) {
                if (currAddress == null) {
                    continue;
                }
                // Each before-creation address is wrapped with the constructor flag true. For
                // example, an uncreated order with two addresses, one of them null, yields a
                // one-element list.
                uncreatedList.add(new AddressAfterCreating(currAddress,
                        true));
            }
        }

        return uncreatedList;
    }

    /**
     * Formats a date as an eight-digit year, month and day string in the US locale, without
     * separators. Null gives null, but getOrders never passes null because it defaults to the
     * current date first.
     */
    public final String formatSourceDate(Date sourceDate) {

        if (sourceDate != null) {
            return new SimpleDateFormat("yyyyMMdd", Locale.US)
                    .format(sourceDate);
        }
        return null;
    }

    /**
     * Sends the cancel request and returns normally only when the server replies with code 0. Code
     * 187 throws AccountBlockedException, 169 throws CancelOrderException and any other code
     * throws IOException("order not canceled!!!"). A missing phone, a null body, a null reply or a
     * malformed reply all end in IOException("request param error").
     */
    public final void sendCancelOrder(JaldaToOrder2 orderForCancel) throws IOException {

        String authToken = AuthManager.getInstance().getStoredPhone();
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject jsonOrderForCancel = buildCancelOrderJson(orderForCancel);

        // A null body is logged and then falls through to the IOException thrown at the end of the
        // method. No request is sent in that case.
        if (jsonOrderForCancel == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        } else {
            Response<JsonObject> response = ObsavanApiClient.getInstance().cancelOrder(
                    authToken, jsonOrderForCancel);

            if (response == null || response.body() == null) {
                ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            } else {
                JsonObject responseBody;
                try {
                    responseBody = response.body();
                    int code = responseBody.get("code").getAsInt();

                    // The exceptions thrown from this switch leave the method directly. The catch
                    // below only handles JsonParseException and IllegalStateException, raised for
                    // example when "code" is not a number.
                    switch (code) {
                        case 187: {
                            throw new AuthCooldownHelper.AccountBlockedException();
                        }
                        case 169: {
                            throw new CancelOrderException();
                        }
                        case 0: {
                            return;
                        }
                        default: {
                            throw new IOException("order not canceled!!!");
                        }
                    }
                } catch (JsonParseException | IllegalStateException caught) {
                    ErrorLogger.getInstance().logException(caught);
                }
            }
        }
        // Reached only after a failure has been logged, because the success case returns from
        // inside the switch.
        throw new IOException("request param error");
    }

    /**
     * When the params carry no addresses, OrderFacade receives a departure address built from an
     * empty suggestion with source "map", so later steps find a departure address present. Params
     * that have addresses, and null params, are left alone.
     */
    public final void addressesFromParams(JaldaToParams params) {
        if (params == null) {
            return;
        }
        List addresses = params.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            SuggestedAddress address = new SuggestedAddress("");
            AddressBeforeCreating departureAddress = new AddressBeforeCreating(address, "map");
            OrderFacade.getInstance().setDepartureAddress(departureAddress);
        }
    }

    /**
     * Cancels a bundle and returns true only if the reply has code 0 and its parsed ResponseBase
     * reports success. Code 187 throws AccountBlockedException, and every other code returns false
     * without an exception.
     */
    public boolean cancelOrderBundle(String authToken, String bundleId) throws IOException {

        boolean result = false;

        // The request body uses the bundle id stored in JaldaToRepository, while the bundleId
        // argument is passed to the client call separately. Without a positive stored id,
        // IllegalStateException is thrown before any request is made.
        JsonObject jsonBundleId = buildBundleIdObject();

        if (jsonBundleId == null) {
            throw new IllegalStateException("incorrect bundle id");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance().cancelOrderBundle(
                authToken, bundleId, jsonBundleId);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject responseBody = response.body();
        int code = responseBody.get("code").getAsInt();
        // Codes other than 0 and 187 match no case and leave the result false.
        switch (code) {
            case 0: {
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();
                ResponseBase responseFields = gson.fromJson(responseBody, ResponseBase.class);
                result = responseFields != null && responseFields.isResultSuccess();

                break;
            }
            case 187: {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
        }

        return result;
    }

    /**
     * Returns a Completable that runs cancelOrderAsync on the subscriber's thread when subscribed.
     * Any exception thrown by the cancel call becomes the Completable's error. A null order is
     * logged and gives a Completable that completes at once without sending anything.
     */
    public Completable cancelOrderAsyncFor(JaldaToOrder2 orderForCancel) {
        if (orderForCancel == null) {
            ErrorLogger.getInstance().logMessage(OrderFacade.class,
                    "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }

        return Completable.fromAction(() -> cancelOrderAsync(orderForCancel));
    }

    /**
     * Takes the time of the last crew key point, formats it with DateTimeHelper.formatCompactDate
     * and stores the result as JaldaToRepository's short code. A missing track, an empty point
     * list or a null last point leaves the stored code unchanged. The bundle state object is
     * returned as it came in every case.
     */
    public final CreatedBundleStateResponse updateShortCodeFromTrack(CreatedBundleStateResponse bundleState) {

        CrewTracksResponse tracks = bundleState.getCrewTracks();
        if (tracks == null) {
            return bundleState;
        }

        List<KeyPoint> points = tracks.getCrewKeyPoints();
        if (points == null || points.isEmpty()) {
            return bundleState;
        }

        // Only the newest point matters. For example, with three key points, the one at index 2
        // supplies the time.
        KeyPoint lastPoint = points.get(points.size() - 1);

        if ((lastPoint == null)) {
            return bundleState;
        }
        Date requestTime = lastPoint.getTimeInDateFormat();
        String timeString = DateTimeHelper.formatCompactDate(requestTime);
        JaldaToRepository.getInstance().setShortCode(timeString);
        return bundleState;
    }

    /**
     * Assigns a crew to an order. Returns true for code 0 and false only when the reply or its
     * body is missing. Code 187 throws AccountBlockedException, and every other code throws
     * IllegalStateException.
     */
    public boolean setCrew(JaldaToOrder2 createdOrder) {

        if (createdOrder == null) {
            throw new IllegalArgumentException("createdOrder cannot be null");
        }

        boolean result = false;

        String authToken = AuthManager.getInstance().getStoredPhone();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token is null or empty");
        }

        // The request fields are filled from the order's getOrderNumber, getCurrentAddressIndex,
        // getLastUpdateTime and getPollInterval, in that order, for orderId, crewId, carId and
        // driverId.
        SetCrewRequestForBundle request = new SetCrewRequestForBundle();
        request.orderId = createdOrder.getOrderNumber();
        request.crewId = createdOrder.getCurrentAddressIndex();
        request.carId = createdOrder.getLastUpdateTime();
        request.driverId = createdOrder.getPollInterval();

        Gson gson = new Gson();
        // Serialised with a default Gson and reparsed, so the fields of SetCrewRequestForBundle
        // reach the body under Gson's default naming and exclusion rules.
        JsonObject jsonRequest =
                (JsonObject) JsonParser.parseString(gson.toJson(request));

        Response<JsonObject> response = ObsavanApiClient.getInstance().setCrew(authToken, jsonRequest);

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logMessage(SetCrewHelper.class, "Не удается выполнить запрос set_crew, response или response.body null");
            return false;
        }

        JsonObject responseBody = response.body();
        int code = responseBody.get("code").getAsInt();

        switch (code) {
            case 187: {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            case 0: {
                result = true;
                break;
            }
            case 104:
            case 106:
            case 112:
            case 113:
            case 134: {
                throw new IllegalStateException(String.valueOf(code));
            }
            // Code 148 is reported with the message "134", so callers that switch on the exception
            // message handle 148 exactly like 134.
            case 148: {
                throw new IllegalStateException(String.valueOf(134));
            }
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202: {
                throw new IllegalStateException(String.valueOf(code));
            }
            // Unlisted codes throw an IllegalStateException without a message, so callers cannot
            // read the code back from it.
            default: {
                throw new IllegalStateException();
            }
        }
        return result;
    }

    /**
     * Asks the server to finish the client's order. Returns true for code 0. Every other outcome,
     * including codes 104 and 106, a missing body and a malformed reply, ends in
     * IOException("request param error").
     */
    public boolean finishClientOrder(JaldaToOrder2 createdOrder, String authToken) throws IOException {

        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject orderId = buildOrderIdFromOrder(createdOrder);

        if (orderId == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        } else {
            Response<JsonObject> response =
                    ObsavanApiClient.getInstance().clientFinishOrder(authToken, orderId);

            if (response == null || response.body() == null) {
                ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            } else {
                JsonObject responseBody;
                try {
                    responseBody = response.body();
                    int code = responseBody.get("code").getAsInt();

                    // The IllegalStateException thrown by the non-zero branches is caught by the
                    // catch below, logged and turned into the IOException at the end. The code
                    // carried in its message therefore does not reach the caller.
                    switch (code) {
                        case 0: {
                            return true;
                        }
                        case 104:
                        case 106: {
                            throw new IllegalStateException(String.valueOf(code));
                        }
                        default: {
                            throw new IllegalStateException();
                        }
                    }
                } catch (JsonParseException | IllegalStateException caught) {
                    ErrorLogger.getInstance().logException(caught);
                }
            }
        }
        throw new IOException("request param error");
    }

    /**
     * Calls the same finish endpoint as finishClientOrder but reports any non-zero code as false
     * instead of raising. IOException is thrown only for a missing token, a missing body or an
     * unreadable reply.
     */
    public boolean finishOrderRequest(JaldaToOrder2 createdOrder, String authToken) throws IOException {

        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject orderId = buildOrderIdFromOrderModel(createdOrder);

        if (orderId == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        } else {
            Response<JsonObject> response =
                    ObsavanApiClient.getInstance().clientFinishOrder(authToken, orderId);

            if (response == null || response.body() == null) {
                ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            } else {
                JsonObject responseBody;
                try {
                    responseBody = response.body();
                    int code = responseBody.get("code").getAsInt();

                    return code == 0;
                } catch (JsonParseException | IllegalStateException caught) {
                    ErrorLogger.getInstance().logException(caught);
                }
            }
        }
        throw new IOException("request param error");
    }

    /**
     * Asks the server to start the client's order. Returns true for code 0. As in
     * finishClientOrder, codes 104, 106, 196 and any other non-zero code raise
     * IllegalStateException inside the try, which is caught and logged, so the caller sees
     * IOException("request param error").
     */
    public boolean startClientOrder(JaldaToOrder2 createdOrder, String authToken) throws IOException {

        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject orderId = buildOrderIdFromOrder(createdOrder);

        if (orderId == null) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        } else {
            Response<JsonObject> response =
                    ObsavanApiClient.getInstance().clientStartOrder(authToken, orderId);

            if (response == null || response.body() == null) {
                ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            } else {
                JsonObject responseBody;
                try {
                    responseBody = response.body();
                    int code = responseBody.get("code").getAsInt();

                    switch (code) {
                        case 0: {
                            return true;
                        }
                        case 104:
                        case 106:
                        case 196: {
                            throw new IllegalStateException(String.valueOf(code));
                        }
                        default: {
                            throw new IllegalStateException();
                        }
                    }
                } catch (JsonParseException | IllegalStateException caught) {
                    ErrorLogger.getInstance().logException(caught);
                }
            }
        }
        throw new IOException("request param error");
    }

    /**
     * Requests a connection between client and driver for the given order. It returns normally
     * only for code 0. Code 187 throws AccountBlockedException and other codes throw
     * OrderManager.ConnectRequestException. A missing phone, reply or body ends in IOException
     * with no message.
     */
    public void connectClientToDriver(JaldaToOrder2 order) throws IOException {

        String authToken = AuthManager.getInstance().getStoredPhone();

        if (authToken == null || authToken.isEmpty()) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject orderId = buildOrderIdJson(order.getOrderId());
        if (orderId != null) {
            Response<JsonObject> response =
                    ObsavanApiClient.getInstance().connectClientAndDriver(authToken, orderId);

            if (response != null && response.body() != null) {
                JsonObject responseBody;
                try {
                    responseBody = response.body();
                    int code = responseBody.get("code").getAsInt();

                    switch (code) {
                        case 187: {
                            throw new AuthCooldownHelper.AccountBlockedException();
                        }
                        case 0: {
                            return;
                        }
                        default: {
                            throw new OrderManager.ConnectRequestException();
                        }
                    }
                } catch (JsonParseException | IllegalStateException caught) {
                    ErrorLogger.getInstance().logException(caught);
                }
            }
        } else {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
        }
        throw new IOException();
    }

    /**
     * Creates a single special-transport order. The params must carry a UUID, whose text is sent
     * to the client call along with the body. Code 187 throws AccountBlockedException. Any other
     * reply is parsed and returned as it is, even one with a non-zero code, so callers must check
     * the code inside the result.
     */
    public OrderForCreatingResponse createOrder(String authToken,
                                                JaldaToParams orderForCreation) {

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (orderForCreation == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (orderForCreation.getUuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject jsonOrder = buildCreateOrderJson(orderForCreation);

        if (jsonOrder == null) {
            throw new IllegalStateException("request param error");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance().createOrder(
                authToken, orderForCreation.getUuid().toString(), jsonOrder);

        if (response != null && response.body() != null) {
            JsonObject responseJson = response.body();
            int code = responseJson.get("code").getAsInt();

            // Only this code is turned into an exception. Every other code, including error codes,
            // reaches the parser below.
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }

            try {
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();

                return gson.fromJson(responseJson, OrderForCreatingResponse.class);

            } catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        // A null reply, a null body or a parse failure ends here, and the caller gets a response
        // whose code is -1 instead of an exception.
        ErrorLogger.getInstance().logMessage(OrderManager.class, "Не удалось выполнить метод создания заказа, response или response.body null");
        OrderForCreatingResponse orderFor = new OrderForCreatingResponse();
        orderFor.setCode(-1);
        return orderFor;
    }

    /**
     * Creates an order bundle from an uncreated order, its car selection and a client. Requires a
     * non-null order with a current GUID and a non-null client; carsForOrderBundle is not checked
     * here. Returns the parsed reply only for code 0 and throws for every other outcome.
     */
    public CreateOrderBundleResponse createOrderBundle(String authToken,
                                                       UncreatedOrder orderForCreation,
                                                       CarsForOrderBundle carsForOrderBundle,
                                                       ClientInfo clientForCreate)
            throws
            IOException {
        if (orderForCreation == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (orderForCreation.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        if (clientForCreate == null) {
            throw new IllegalStateException("client empty");
        }

        JsonObject jsonOrder = buildCreateBundleJson(
                orderForCreation, carsForOrderBundle, clientForCreate);

        if (jsonOrder == null) {
            throw new IllegalStateException("Error creating request params");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance().createOrderBundle(
                authToken, orderForCreation.getCurrentGuid().toString(), jsonOrder);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject responseJson = response.body();
        int code = responseJson.get("code").getAsInt();

        // 123 and 124 get their own IOException messages, which callers can match. Every other
        // non-zero code except 187 becomes IOException("unsuccessful request").
        switch (code) {
            case 187: {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            case 123: {
                throw new IOException("special transport restricted");
            }
            case 124: {
                throw new IOException("special transport unavailable");
            }
            case 0: {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create();
                    return gson.fromJson(responseJson, CreateOrderBundleResponse.class);

                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                    throw new IOException("response parsing error");
                }
            }
            default: {
                throw new IOException("unsuccessful request");
            }
        }
    }

    /**
     * Looks up available crews using the request built from the current special-transport state.
     * optimalCrews controls whether a crew group can be pinned. Returns the data's "crews_info"
     * array as CrewInfo objects for code 0. Codes 187 and 109 throw the blocked-account and
     * blocked-phone exceptions, wrong-token codes throw WrongAuthTokenException, and other codes
     * end in IOException.
     */
    public List getAvailableCrews(boolean optimalCrews) throws IOException {
        String authToken = AuthManager.getInstance().getStoredPhone();
        Response<JsonObject> response;

        response = ObsavanApiClient.getInstance().getOptimalCrews(
                authToken, buildAvailableCrewRequest(optimalCrews));

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }
        try {

            JsonObject responseBody = response.body();
            if (responseBody == null) {
                // This IOException is not covered by the catch clause below and leaves the method
                // directly.
                throw new IOException();
            }

            int code = responseBody.get("code").getAsInt();

            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (code == 0) {
                JsonObject data = responseBody.get("data").getAsJsonObject();
                JsonArray crewInfoArray = data.get("crews_info").getAsJsonArray();

                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();

                Type listType = new TypeToken<ArrayList<CrewInfo>>() {}
                        .getType();

                return gson.fromJson(crewInfoArray, listType);
            } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            } else if (code == 109) {
                throw new AuthCooldownHelper.PhoneBlockedException();
            }
        } catch (JsonParseException | IllegalStateException caught) {
            ErrorLogger.getInstance().logException(caught);
        }

        throw new IOException();
    }

    /**
     * Fetches crews for one existing order through the same endpoint that getAvailableCrews uses,
     * sending only the order id. Returns the "crews_info" list for code 0. Code 187 throws
     * AccountBlockedException, and everything else ends in IOException.
     */
    public List getCrewsInfo(long orderId) throws IOException {
        String authToken = AuthManager.getInstance().getStoredPhone();
        Response<JsonObject> response = null;
        JsonObject params = null;

        // An id of zero or below leaves params null, so no request is sent and the null-response
        // check below throws IOException.
        if (orderId > 0L) {
            params = buildOrderIdObject(orderId);
        }

        if (authToken != null && params != null) {
            response = ObsavanApiClient.getInstance().getOptimalCrews(authToken, params);
        }

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }
        try {

            JsonObject responseBody = response.body();
            if (responseBody == null) {
                throw new IOException();
            }

            int code = responseBody.get("code").getAsInt();

            if (code == 0) {
                JsonObject data = responseBody.get("data").getAsJsonObject();
                JsonArray crewInfoArray = data.get("crews_info").getAsJsonArray();

                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();

                Type listType = new TypeToken<ArrayList<CrewInfo>>() {}
                        .getType();

                return gson.fromJson(crewInfoArray, listType);
            } else if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
        } catch (JsonParseException | IllegalStateException caught) {
            ErrorLogger.getInstance().logException(caught);
        }

        throw new IOException();
    }

    /**
     * Builds the body for getAvailableCrews. When special-transport params exist, it fills in the
     * client, addresses, start time, comment and duration. It pins a crew group only when optimal
     * crews are wanted, the crew type is real and isCrewTypeSingle is true. The current crew
     * type's requirements are appended as "attribute_values".
     */
    public final JsonObject buildAvailableCrewRequest(boolean optimalCrews) {
        RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
        JaldaToParams jaldaToParams = JaldaToRepository
                .getInstance().getJaldaToState();
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        AvailableCrewInfoRequest request = new AvailableCrewInfoRequest();

        if (jaldaToParams != null) {
            ClientInfo myCurrClient = ClientInfoManager.getInstance().getCurrentClient();
            if (myCurrClient != null) {
                request.clientId = myCurrClient.getId();
            }

            // buildAddressList prefers the repository's current order and falls back to
            // OrderFacade's uncreated order.
            request.addresses = buildAddressList();

            // The start date is written as a fourteen-digit string of year, month, day, hour,
            // minute and second, using the device's default time zone.
            request.sourceTime = format.format(jaldaToParams.getStartDate());
            request.sourceTimeIsNow = jaldaToParams.isTimeNow();
            request.comment = jaldaToParams.getComment();

            // The request wants minutes while the params hold hours. For example, a 3-hour
            // duration is sent as 180.
            int duration = jaldaToParams.getDurationHours() * 60;
            request.durationMinutes = duration;
        }

        // A FakeCrewType is never sent as a group, and neither is a real one unless
        // isCrewTypeSingle allows it.
        if (crewType != null && !(crewType instanceof FakeCrewType) && optimalCrews) {
            if (isCrewTypeSingle()) {
                request.crewGroupId = crewType.getCrewTypeId();
            }

        }

        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC
        ).create();
        JsonObject jsonRequest = JsonParser.parseString(gson.toJson(request)).getAsJsonObject();
        if (crewType != null && !(crewType instanceof FakeCrewType)) {
            List parameters = requirementsRepository.getRequirementsFiltered(crewType, false, false);

            // When the filtered requirements are null or empty, the repository's full sorted copy
            // for the crew type is sent instead, so a real crew type always contributes its
            // requirement list.
            parameters = parameters == null || parameters.isEmpty()
                    ? requirementsRepository.getSortedCopy(crewType)
                    : parameters;

            jsonRequest = OrderManager.addRequirementsArray(
                    jsonRequest,
                    parameters,
                    "attribute_values", null, false, false);
        }

        return jsonRequest;
    }

    /**
     * Builds the same {"order_id": id} body as buildOrderIdJson. It is used by getCrewsInfo.
     */
    public final JsonObject buildOrderIdObject(long orderId) {
        try {
            JsonObject jsonOrderId = new JsonObject();
            jsonOrderId.addProperty("order_id", orderId);

            return jsonOrderId;

        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Fetches the list of order dates for the selected VTM key as strings from the data's "dates"
     * array. The phone and VTM key are required up front, and a missing one throws
     * IllegalArgumentException before any request. Code 187 and wrong-token codes throw their
     * exceptions, while any other failure, including unreadable data, ends in IOException.
     */
    public List getBundleDates(String filter) throws IOException {
        List result = null;
        String authToken = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        boolean getDamage = !OrderFacade.getInstance().isFavoritePromptOn();

        Response<JsonObject> response =
                ObsavanApiClient.getInstance().getMyOrdersDates(authToken, getDamage, vtmKey, filter);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        Interactor.getInstance().refresh();

        JsonObject responseBody = response.body();
        try {
            int code = responseBody.get("code").getAsInt();

            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            if (code == 0) {
                JsonObject data = responseBody.get("data").getAsJsonObject();

                JsonArray datesJson = data.get("dates").getAsJsonArray();

                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();

                Type typeDraraRex = new TypeToken<ArrayList<String>>() {}
                        .getType();

                result = gson.fromJson(datesJson, typeDraraRex);

                return result;
            }

            if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            }

        } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException caught) {
            ErrorLogger.getInstance().logException(caught);
        }
        throw new IOException();
    }

    /**
     * Loads existing orders for one day and returns them after a fixed chain of filters. The
     * filters are VTM key, untracked ids, the Obsavan-order setting, completed orders, aborted
     * orders, finished orders and ids stored by JaldaToRepository, in that order. Several steps
     * clear local data or stored ids for the orders they drop, so the order of the chain matters.
     * It also refreshes Interactor, PollStore's loading flag and OrderFacade's message snapshot.
     */
    public List getOrders(String operatorKey, Date sourceDate, String filter) throws IOException {
        String authToken = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        boolean getDamage = !OrderFacade.getInstance().isFavoritePromptOn();
        String formattedDate;
        // A null date means the current device date, formatted through formatSourceDate.
        Date currDate = sourceDate;
        if (currDate == null) {
            currDate = new Date();
        }

        formattedDate = formatSourceDate(currDate);
        boolean emptyEntityList = ClientInfoManager.getInstance().isEntityListEmpty();

        // An empty operator key is sent as null, so the client call treats "" and null the same.
        Response<JsonObject> response = ObsavanApiClient.getInstance().getExistingOrders(
                authToken, getDamage,
                operatorKey != null && !operatorKey.isEmpty() ? operatorKey : null,
                vtmKey, PollStore.getInstance().isAutoRefreshEnabled(), filter, formattedDate,
                emptyEntityList);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        Interactor.getInstance().refresh();

        JsonObject responseBody = response.body();
        try {
            int code = responseBody.get("code").getAsInt();

            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            } else if (code == 0) {
                JsonObject data = responseBody.get("data").getAsJsonObject();
                JsonArray bundleData = data.get("orders").getAsJsonArray();
                // Read on every code-0 reply, so a missing flag resets PollStore's loading state
                // to false.
                JsonElement needPassPolls = responseBody.get("data").getAsJsonObject().get("need_pass_polls");
                boolean isNeedPassPolls = (needPassPolls != null && needPassPolls.getAsBoolean());
                PollStore.getInstance().setLoading(isNeedPassPolls);

                // The snapshot is replaced on every successful reply. A missing, JSON-null or
                // empty unread-message array stores an empty list, and a non-empty array is parsed
                // into ClientMessage objects. A value that is not an array makes getAsJsonArray
                // throw IllegalStateException, which the outer catch logs before the final
                // IOException.
                JsonElement operator_chat_client_unread_messages_count = responseBody.get("data").getAsJsonObject().get("operator_chat_client_unread_messages_count");
                if (operator_chat_client_unread_messages_count != null
                        && !operator_chat_client_unread_messages_count.isJsonNull()) {
                    JsonArray operator_chat_client_unread_messages_array = operator_chat_client_unread_messages_count.getAsJsonArray();

                    if (operator_chat_client_unread_messages_array != null
                            && !operator_chat_client_unread_messages_array.isJsonNull()
                            && operator_chat_client_unread_messages_array.isJsonArray()) {
                        if (!operator_chat_client_unread_messages_array.isEmpty()) {
                            Type typeDraraRex = new TypeToken<ArrayList<OrderForStateResponse.ClientMessage>>() {
                            }
                                    .getType();
                            Gson gson0 = new GsonBuilder().excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC
                            ).create();
                            List<OrderForStateResponse.ClientMessage> clientMessages = gson0.fromJson(operator_chat_client_unread_messages_count, typeDraraRex);

                            OrderFacade.getInstance().setOrdersSnapshot(clientMessages);
                        } else {
                            OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                        }
                    } else {
                        OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                    }
                } else {
                    OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                }

                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();

                Type typeDraraRex = new TypeToken<ArrayList<CreatedBundleStateResponse>>() {}
                        .getType();

                // The deserialised list must support iterator removal, because every filter below
                // edits it in place.
                List ordersList = gson.fromJson(bundleData, typeDraraRex);

                ordersList = filterByVtmKey(ordersList);

                // This step runs before the finished and completed steps, so untracked orders are
                // dropped without passing through clearOrderData.
                ordersList = removeUntrackedOrders(ordersList);

                ordersList = filterObsavanOrders(ordersList);

                ordersList = processCompletedOrders(ordersList);

                ordersList = removeAbortedOrders(ordersList);

                // The bundle cache is cleared only when the list is already empty at this point. A
                // list that becomes empty only through the finished-order or cancelled-id steps
                // below leaves the cache as it is.
                if (ordersList.isEmpty()) {
                    JaldaToRepository.getInstance().clearBundleCache();
                }

                ordersList = processFinishedOrders(ordersList);

                ordersList = filterCancelledOrders(ordersList);

                // The list returned here is the result of the full chain. The single-order
                // reduction below applies only when isCheckPassed is false.
                if (isCheckPassed()) {
                    return ordersList;
                } else if (ordersList.size() > 1){
                    // Keeps only the order with the smallest id. For example, orders with ids 7, 3
                    // and 9 reduce to a one-element list holding order 3.
                    CreatedBundleStateResponse maxOrder = null;
                    for (CreatedBundleStateResponse response0: (List<CreatedBundleStateResponse>) ordersList) {
                        if (maxOrder == null || response0.getOrderId() < maxOrder.getOrderId()) {
                            maxOrder = response0;
                        }
                    }
                    ordersList = new ArrayList();
                    ordersList.add(maxOrder);
                }

                return ordersList;
            }
            if (WrongAuthTokenException.isWrongAuthToken(code)) {
                throw new WrongAuthTokenException();
            }

        } catch (JsonParseException | IllegalStateException |
                IndexOutOfBoundsException caught) {
            ErrorLogger.getInstance().logException(caught);
        }
        throw new IOException();
    }

    /**
     * Returns the requirements of JaldaToRepository's current work type, or null when no work type
     * is set, which addRequirementsToObject passes on to the JSON conversion.
     */
    public final List getRequirementsForWorkType() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();

        if (workType == null) {
            return null;
        }
        return workType.getRequirements();
    }

    /**
     * Loads order bundles and returns OrderBundlesResponse.getOrderBundles for code 0. It updates
     * PollStore's loading flag and OrderFacade's message snapshot first. Code 187 and wrong-token
     * codes throw their exceptions, and other codes give IOException("unsuccessful request").
     */
    public List getOrderBundles(String authToken, String clientFilter, boolean optimalCrews, boolean useSimultaneousOrders) throws IOException {

        Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderBundles(authToken, clientFilter, optimalCrews, useSimultaneousOrders);
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();
        int code = body.get("code").getAsInt();

        switch (code) {
            case 0: {
                try {
                    // OrderBundle objects are read through OrderBundleDeserializer. All other
                    // types in the reply use the reflective rules with the modifier exclusions.
                    Gson gson = new GsonBuilder().registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC
                            ).create();
                    JsonElement needPassPolls = body.get("data").getAsJsonObject().get("need_pass_polls");
                    boolean isNeedPassPolls = (needPassPolls != null && needPassPolls.getAsBoolean());
                    PollStore.getInstance().setLoading(isNeedPassPolls);

                    JsonElement operator_chat_client_unread_messages_count = body.get("data").getAsJsonObject().get("operator_chat_client_unread_messages_count");
                    if (operator_chat_client_unread_messages_count != null
                            && !operator_chat_client_unread_messages_count.isJsonNull()) {
                        JsonArray operator_chat_client_unread_messages_array = operator_chat_client_unread_messages_count.getAsJsonArray();

                        if (operator_chat_client_unread_messages_array != null
                                && !operator_chat_client_unread_messages_array.isJsonNull()
                                && operator_chat_client_unread_messages_array.isJsonArray()) {
                            if (!operator_chat_client_unread_messages_array.isEmpty()) {
                                Type typeDraraRex = new TypeToken<ArrayList<OrderForStateResponse.ClientMessage>>() {
                                }
                                        .getType();
                                Gson gson0 = new GsonBuilder().excludeFieldsWithModifiers(
                                        Modifier.FINAL,
                                        Modifier.TRANSIENT,
                                        Modifier.STATIC
                                ).create();
                                List<OrderForStateResponse.ClientMessage> clientMessages = gson0.fromJson(operator_chat_client_unread_messages_count, typeDraraRex);

                                OrderFacade.getInstance().setOrdersSnapshot(clientMessages);
                            } else {
                                OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                            }
                        } else {
                            OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                        }
                    } else {
                        OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                    }

                    // The whole body is parsed here, not just "data". A null result gives
                    // IOException("request body = null").
                    OrderBundlesResponse responseObject = gson.fromJson(body, OrderBundlesResponse.class);

                    if (responseObject != null) {
                        return responseObject.getOrderBundles();
                    }

                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                    throw new IOException("incorrect response");
                }
                throw new IOException("request body = null");
            }
            case 187: {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            default: {
                if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                } else {
                    throw new IOException("unsuccessful request");
                }
            }
        }
    }

    /**
     * Loads bundle history for a category and date range, sending no auth token from this class.
     * For code 0 it returns the data's "order_bundles" array read through
     * BundlesHistoryItemDeserializer. Code 187 throws AccountBlockedException and other codes give
     * IOException("unsuccessful request").
     */
    public List getBundlesHistory(int categoryId, String dateFrom, String dateTo) throws IOException {

        Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderBundlesHistory(categoryId, dateFrom, dateTo);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();
        int code = body.get("code").getAsInt();

        switch (code) {
            case 0: {
                try {
                    // A malformed array or item is logged by the JsonSyntaxException catch and
                    // reported as IOException("request body = null"). A "data" or "order_bundles"
                    // of the wrong JSON type throws IllegalStateException, which this method does
                    // not catch.
                    JsonArray bundleData = body.get("data").getAsJsonObject().get("order_bundles").getAsJsonArray();

                    Gson gson = new GsonBuilder().registerTypeAdapter(BundlesHistoryItem.class, new BundlesHistoryItemDeserializer())
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC
                            ).create();

                    Type typeHistoryItems = new TypeToken<ArrayList<BundlesHistoryItem>>() {}
                            .getType();

                    return gson.fromJson(bundleData, typeHistoryItems);
                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                }
                throw new IOException("request body = null");
            }
            case 187: {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            default: {
                throw new IOException("unsuccessful request");
            }
        }
    }

    /**
     * Loads the orders of one bundle and returns JaldaToOrderResponse.getOrders for code 0. Like
     * getOrderBundles, it first updates PollStore's loading flag and OrderFacade's message
     * snapshot. Parse failures and a null parsed body both end in IOException("request body =
     * null").
     */
    public List getOrdersByBundle(long bundleId, String clientId, String authToken, boolean simpleValidation, boolean tryFake) throws IOException {

        Response<JsonObject> response =
                ObsavanApiClient.getInstance().getOrdersByBundle(bundleId, clientId, authToken, simpleValidation, tryFake);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject body = response.body();
        int code = body.get("code").getAsInt();

        switch (code) {
            case 0: {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create();

                    JsonElement needPassPolls = body.get("data").getAsJsonObject().get("need_pass_polls");
                    boolean isNeedPassPolls = (needPassPolls != null && needPassPolls.getAsBoolean());
                    PollStore.getInstance().setLoading(isNeedPassPolls);

                    JsonElement operator_chat_client_unread_messages_count = body.get("data").getAsJsonObject().get("operator_chat_client_unread_messages_count");
                    if (operator_chat_client_unread_messages_count != null
                            && !operator_chat_client_unread_messages_count.isJsonNull()) {
                        JsonArray operator_chat_client_unread_messages_array = operator_chat_client_unread_messages_count.getAsJsonArray();

                        if (operator_chat_client_unread_messages_array != null
                                && !operator_chat_client_unread_messages_array.isJsonNull()
                                && operator_chat_client_unread_messages_array.isJsonArray()) {
                            if (!operator_chat_client_unread_messages_array.isEmpty()) {
                                Type typeDraraRex = new TypeToken<ArrayList<OrderForStateResponse.ClientMessage>>() {
                                }
                                        .getType();
                                Gson gson0 = new GsonBuilder().excludeFieldsWithModifiers(
                                        Modifier.FINAL,
                                        Modifier.TRANSIENT,
                                        Modifier.STATIC
                                ).create();
                                List<OrderForStateResponse.ClientMessage> clientMessages = gson0.fromJson(operator_chat_client_unread_messages_count, typeDraraRex);

                                OrderFacade.getInstance().setOrdersSnapshot(clientMessages);
                            } else {
                                OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                            }
                        } else {
                            OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                        }
                    } else {
                        OrderFacade.getInstance().setOrdersSnapshot(new ArrayList<>());
                    }

                    JaldaToOrderResponse responseObject =
                            gson.fromJson(body, JaldaToOrderResponse.class);

                    if (responseObject != null) {
                        return responseObject.getOrders();
                    }
                } catch (JsonSyntaxException e) {
                    ErrorLogger.getInstance().logException(e);
                }

                throw new IOException("request body = null");
            }
            case 187: {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            default: {
                if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                } else {
                    throw new IOException("unsuccessful request");
                }
            }
        }
    }

    /**
     * Sends an order update built by the caller and returns an UpdateResult instead of throwing
     * for server errors. Code 0 gives a result holding only the code. A non-zero code copies
     * "message", "incorrect_field" and "can_create_order" from the data when present. Code 187
     * throws AccountBlockedException. A null params object or missing phone throws
     * IllegalStateException before any request.
     */
    public UpdatedOrder.UpdateResult updateOrder(JsonObject params) {
        if (params == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        String authToken = AuthManager.getInstance().getStoredPhone();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .updateOrder(authToken, params);

        if (response != null && response.body() != null) {
            JsonObject jsonBody = response.body();

            try {
                int code = jsonBody.get("code").getAsInt();

                UpdatedOrder.UpdateResult updateResult = new UpdatedOrder.UpdateResult();
                updateResult.code = code;

                // For code 187 no result is built further, because the exception leaves the
                // method.
                if (code != 0) {
                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    }
                    JsonElement data = jsonBody.get("data");
                    if (data != null && data.isJsonObject()) {
                        JsonElement message = data.getAsJsonObject().get("message");
                        JsonElement incorrectField = data.getAsJsonObject().get("incorrect_field");
                        JsonElement canCreateOrder = data.getAsJsonObject().get("can_create_order");
                        if (message != null) {
                            updateResult.message = message.getAsString();
                        }
                        if (incorrectField != null) {
                            updateResult.incorrectField = incorrectField.getAsString();
                        }
                        if (canCreateOrder != null) {
                            updateResult.canCreateOrder = canCreateOrder.getAsBoolean();
                        }
                    }
                }
                return updateResult;
            } catch (JsonParseException | IllegalStateException caught) {
                ErrorLogger.getInstance().logException(caught);
            }
        }

        // A missing reply or body and a logged parse failure both end here. The result carries
        // UpdatedOrder.ATTR_ERROR with an empty message, so callers always receive a result
        // object.
        ErrorLogger.getInstance().logMessage(OrderManager.class,
                "Не удалось выполнить метод обновления заказа, response или response.body null");
        UpdatedOrder.UpdateResult updateResult = new UpdatedOrder.UpdateResult();
        updateResult.code = UpdatedOrder.ATTR_ERROR;
        updateResult.message = "";
        return updateResult;
    }

    /**
     * Cancels JaldaToRepository's current order. The order is read when this method is called, not
     * when the Completable is subscribed, so a later change of the current order does not affect
     * it. Without a current order, the failure is logged and the returned Completable completes at
     * once.
     */
    public Completable cancelCurrentOrder() {
        JaldaToOrder2 currentOrder =
                JaldaToRepository.getInstance().getCurrentOrder();

        if (currentOrder == null) {
            ErrorLogger.getInstance().logMessage(OrderFacade.class,
                    "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }

        // The cancel request is sent on the subscriber's thread and only once the Completable is
        // subscribed. Exceptions from cancelOrder become the Completable's error.
        return Completable.fromAction(() -> cancelOrder(currentOrder));

    }
}
