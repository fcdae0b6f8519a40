/*
 * Polls the server every 10 seconds for the client's existing orders and turns each JSON response
 * into a list of OrderForStateResponse items. Along the way, the unread operator messages are
 * stored in OrderFacade and the polls flag in PollStore. The parsed list then passes through a
 * fixed chain of filters. Each filter changes the list in place and returns it, and some also have
 * side effects: they clear stored data for finished orders, send analytics events, and publish
 * sharing orders to DralaRixOrderManager. The order of that chain matters. Unless simultaneous
 * orders are enabled, only the order with the lowest id is returned. Failed or unusable responses
 * end in an IOException.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.utils.ArrayUtils;

import app.payment.PaymentManager;
import app.order2.OrderPreferences;
import app.order2.OrderSettings;
import app.analytics.AnalyticsManager;
import app.session.ReferralData;
import app.vtm.selection.VtmCityManager;
import app.sharing.DralaRixOrderManager;
import app.polls.PollStore;
import io.reactivex.rxjava3.core.Flowable;
import clientinfo.ClientInfoManager;
import api.client.ObsavanApiClient;
import config.AuthManager;
import logging.ErrorLogger;
import security.WrongAuthTokenException;
import interactor.Interactor;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class ExistingOrderProvider {

    // Опрос состояния заявок каждые 10 секунд
    public Flowable<List> loadOrdersObservable(final String vtmKey, final String vtmGuid, final boolean addPrizeOrders) {
        // Flowable.interval emits its first tick immediately and then every 10000 ms, by default
        // on RxJava's computation scheduler, so the network call runs there. Any exception thrown
        // inside map ends the stream with onError.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(tick -> loadOrdersOnTick(vtmKey, vtmGuid, addPrizeOrders, tick));
    }

    /**
     * The tick value is ignored; this only adapts the interval to loadOrders.
     */
    public final List loadOrdersOnTick(String vtmKey, String vtmGuid, boolean addPrizeOrders, Long aLong) throws IOException {
        return loadOrders(vtmKey, vtmGuid, addPrizeOrders);
    }

    public List loadOrders(String vtmKey, String vtmGuid, boolean addPrizeOrders) throws IOException {
        // The stored phone value is what gets sent as the auth token.
        final String authToken = AuthManager.getInstance().getStoredPhone();
        final String userVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        // These checks sit outside the try block, so the IllegalArgumentException reaches the
        // caller instead of becoming an IOException.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }
        if (userVtmKey == null || userVtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        ObsavanApiClient apiClient = ObsavanApiClient.getInstance();

        final boolean showOnlyUnassignedCars = !OrderFacade.getInstance().isAllCarsShown();

        Response<JsonObject> postJsonResponse;
        // An empty vtmKey is normalized to null before it is passed to the API call.
        if (vtmKey == null || vtmKey.isEmpty()) {
            vtmKey = null;
        }
        postJsonResponse = apiClient.getExistingOrders(authToken, showOnlyUnassignedCars, vtmKey, userVtmKey, PollStore.getInstance().getPollsState(), vtmGuid, null, ClientInfoManager.getInstance().canUseDispatcherChat());

        if (postJsonResponse != null && postJsonResponse.isSuccessful() && postJsonResponse.body() != null) {
            // The request is reported as succeeded as soon as the HTTP call succeeds, before the
            // response code is examined.
            Interactor.getInstance().onRequestSucceeded();

            JsonObject jsonObject = postJsonResponse.body();
            try {
                int code = jsonObject.get("code").getAsInt();

                // Response code 187 raises AccountBlockedException instead of returning orders.
                if (code == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                }

                if (code == 0) {
                    JsonArray jsonOrders;
                    JsonElement jsonElementOrders;

                    jsonElementOrders = jsonObject.get("data").getAsJsonObject().get("orders");
                    // getAsJsonArray throws IllegalStateException if "orders" is not an array. The
                    // catch below logs it, and the method then ends with IOException.
                    jsonOrders = jsonElementOrders.getAsJsonArray();

                    JsonElement needPassPolls = jsonObject.get("data").getAsJsonObject().get("need_pass_polls");
                    // A missing flag counts as false.
                    boolean needPassPollsBoolean = needPassPolls != null && needPassPolls.getAsBoolean();

                    PollStore.getInstance().setNeedPassPolls(needPassPollsBoolean);

                    // Непрочитанные сообщения чата с оператором по заявкам
                    JsonElement messages = jsonObject.get("data").getAsJsonObject().get("operator_chat_client_unread_messages_count");

                    // Whenever the messages array is missing, null or empty, the unread list is
                    // reset to an empty list, so messages from an earlier tick are replaced.
                    if (messages != null && !messages.isJsonNull()) {
                        JsonArray array = messages.getAsJsonArray();

                        if (array != null && !array.isJsonNull() && array.isJsonArray() && !array.isEmpty()) {
                            Type listType = new TypeToken<ArrayList<OrderForStateResponse.ClientMessage>>() {
                            }.getType();
                            // Unlike Gson's defaults, which skip only transient and static fields,
                            // this builder also skips final fields.
                            List orderVieModels = new GsonBuilder()
                                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                    .create()
                                    .fromJson(messages, listType);

                            OrderFacade.getInstance().setUnreadOperatorMessages(orderVieModels);
                        } else {
                            OrderFacade.getInstance().setUnreadOperatorMessages(new ArrayList<>());
                        }
                    } else {
                        OrderFacade.getInstance().setUnreadOperatorMessages(new ArrayList<>());
                    }

                    Type listType = new TypeToken<ArrayList<OrderForStateResponse>>() {
                    }.getType();

                    List orderVieModels = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(jsonOrders, listType);
                    // Order of the chain: missing VTM keys are filled in first. Stored finished
                    // ids are reconciled before the finished-state and finish-time passes run
                    // handleFinishedOrder. Sharing orders are published before hidden orders are
                    // removed, so hidden sharing orders still reach DralaRixOrderManager.
                    orderVieModels = filterByVtmKey(orderVieModels);
                    orderVieModels = removeStoredOrders(orderVieModels);
                    orderVieModels = removeNonObsavanOrders(orderVieModels);
                    orderVieModels = removeFinishedOrders(orderVieModels);
                    orderVieModels = removeOrdersWithFinishTime(orderVieModels);
                    orderVieModels = removeAbortedOrders(orderVieModels);
                    orderVieModels = removeAssignedOrders(orderVieModels);
                    orderVieModels = collectSharingOrders(orderVieModels, addPrizeOrders);

                    // The emptiness test comes before removeHiddenOrders. If the only remaining
                    // orders are hidden ones, active orders are not cleared.
                    if (orderVieModels.isEmpty()) {
                        OrderFacade.getInstance().clearActiveOrders();
                        DralaRixOrderManager.getInstance().clearSharingOrders();
                    }

                    orderVieModels = removeHiddenOrders(orderVieModels);

                    // In simultaneous mode every remaining order is returned; otherwise the list
                    // is cut to a single order below.
                    if (OrderSettings.isUseSimultaneousOrders()) {
                        return orderVieModels;
                    }

                    OrderForStateResponse lastItem = null;

                    // The loop keeps the smallest orderId, and on ties the first one seen.
                    // Example: ids 42, 17, 30 leave 17, because 30 >= 17 is skipped. A list of one
                    // order is returned unchanged.
                    if (orderVieModels.size() > 1) {
                        for (OrderForStateResponse orderExisting : (List<OrderForStateResponse>) orderVieModels) {
                            if (lastItem != null && orderExisting.getOrderId() >= lastItem.getOrderId()) {
                                continue;
                            }

                            lastItem = orderExisting;
                        }

                        orderVieModels = new ArrayList<>();

                        orderVieModels.add(lastItem);
                    }

                    return orderVieModels;
                } else {
                    // A nonzero code that is not a wrong-token code drops out of the try block and
                    // ends in the IOException below.
                    if (WrongAuthTokenException.isWrongAuthToken(code)) {
                        // Неверный токен в запросе
                        throw new WrongAuthTokenException();
                    }
                }
            } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException exception) {
                // Parse and shape errors are only logged here; control continues to the
                // IOException.
                ErrorLogger.getInstance().logException(exception);
            }

        }
        // Reached for a null response, an unsuccessful call, a null body, a non-auth error code,
        // or a caught parse error.
        throw new IOException();
    }

    public final boolean isFinishedState(OrderForStateResponse order) {
        // The order counts as finished when its state is in the set returned by
        // CreatedOrder.isSimpleSpTrOrderFinished().
        return order != null && order.getState() != null && CreatedOrder.isSimpleSpTrOrderFinished().contains(order.getState());
    }

    public final boolean isUnassigned(OrderForStateResponse order) {
        // A null order counts as unassigned. Otherwise both the employee id and the employee name
        // must be absent.
        return order == null || (order.getEmployeeId() == null && order.getEmployeeName() == null);
    }


    public final List removeAbortedOrders(List orders) {
        Iterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse orderItem = iterator.next();
            if (orderItem != null && orderItem.getState() != null && orderItem.getState().equals("aborted")) {
                iterator.remove();
            }
        }

        return orders;
    }

    public final List filterByVtmKey(List orders) {
        String userVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        // An empty selected key disables filtering altogether.
        if (TextUtils.isEmpty(userVtmKey)) {
            return orders;
        }

        Iterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();
            // An order without a VTM key takes the selected key (the order object itself is
            // changed) and is therefore kept.
            if (TextUtils.isEmpty(order.getVtmKey())) {
                order.setVtmKey(userVtmKey);
            }
            if (!userVtmKey.equals(order.getVtmKey())) {
                iterator.remove();
            }
        }

        return orders;
    }

    public final List removeAssignedOrders(List orders) {
        // When assigned orders are shown this is a no-op; otherwise only unassigned orders remain.
        if (OrderFacade.getInstance().isAssignedOrdersShown()) {
            return orders;
        }
        Iterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            if (!isUnassigned(iterator.next())) {
                iterator.remove();
            }
        }
        return orders;
    }

    public final List removeHiddenOrders(List orders) {
        Set set = OrderFacade.getInstance().getHiddenOrderIds();

        if (set == null || set.isEmpty()) {
            return orders;
        }

        Iterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();
            // Hidden ids are stored as strings, so each order id is converted with String.valueOf
            // before the lookup.
            if (order != null && set.contains(String.valueOf(order.getOrderId()))) {
                iterator.remove();
            }
        }

        return orders;
    }

    public final List removeFinishedOrders(List orders) {
        // When the facade keeps finished orders, neither removal nor the finished-order cleanup
        // happens here.
        if (OrderFacade.getInstance().isFinishedOrdersKept()) {
            return orders;
        }

        Iterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();
            if (isFinishedState(order)) {

                // Cleanup runs before the order is dropped from the list.
                handleFinishedOrder(order);

                iterator.remove();
            }
        }
        return orders;
    }

    public final List removeNonObsavanOrders(List orders) {
        Iterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();

            // The simultaneous-orders setting is read per element. While it is on, nothing is
            // removed.
            if (!OrderSettings.isUseSimultaneousOrders() && !order.isObsavanOrder()) {
                iterator.remove();
            }
        }

        return orders;
    }

    public final void handleFinishedOrder(OrderForStateResponse order) {
        // The selected VTM key is read once and used for every per-VTM cleanup call below.
        String currentVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        AnalyticsManager.getInstance().clearUserData();
        AnalyticsManager.getInstance().trackOrderCompletion();

        // The cost is tracked only when the order has a bill. trackPaymentEvents below also checks
        // for a null bill before reading the sum.
        if (order.getBill() != null) {
            AnalyticsManager.getInstance().trackOrderCost(order.getBill().getSum());
        }

        // Every call below is keyed by the order id; some stores take it as a string.
        OrderFacade.getInstance().markOrderFinished(order.getOrderId());

        PaymentManager.getInstance().clearPaymentState(order.getOrderId());
        PaymentManager.getInstance().clearPaymentStatus(order.getOrderId());
        PaymentManager.getInstance().clearPaymentDetails(order.getOrderId());
        PaymentManager.getInstance().clearPaymentInfo(String.valueOf(order.getOrderId()));
        PaymentManager.getInstance().clearPaymentCache(String.valueOf(order.getOrderId()));
        OrderFacade.getInstance().removeOrder(order.getOrderId());

        OrderFacade.getInstance().clearOrderState(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderStatus(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderDetails(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderInfo(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderCache(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderParams(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderExtras(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderEntries(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderRecords(order.getOrderId(), currentVtmKey);
        OrderFacade.getInstance().clearOrderNotes(String.valueOf(order.getOrderId()), currentVtmKey);
        OrderFacade.getInstance().clearOrderMarks(order.getOrderId(), currentVtmKey);

        PaymentManager.getInstance().clearPaymentParams(order.getOrderId(), currentVtmKey);
        PaymentManager.getInstance().clearPaymentExtras(order.getOrderId(), currentVtmKey);
        PaymentManager.getInstance().clearPaymentEntries(order.getOrderId());
        PaymentManager.getInstance().clearPaymentRecords(order.getOrderId());

        PaymentManager.getInstance().clearOrderPayment(String.valueOf(order.getOrderId()));
        OrderFacade.getInstance().clearOrderTraces(String.valueOf(order.getOrderId()));

        // Runs after all cleanup; it reads only the order object and the session profile, so the
        // clearing above does not affect it.
        trackPaymentEvents(order);
    }

    public final List removeOrdersWithFinishTime(List orders) {
        Iterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();

            // Orders without a finish time, or whose finish the facade reports as pending, are
            // kept. Every other order is handled as finished and removed, even when
            // isFinishedOrdersKept is on.
            if (TextUtils.isEmpty(order.getFinishTime()) || OrderFacade.getInstance().isFinishPending(order)) {
                continue;
            }

            handleFinishedOrder(order);
            iterator.remove();
        }

        return orders;
    }

    public final List collectSharingOrders(List<OrderForStateResponse> orders, boolean addSharing) {
        List<OrderForStateResponse> sharingOrders = new ArrayList();
        Iterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();
            // Sharing orders are always collected for DralaRixOrderManager. They are removed from
            // the returned list only when addSharing is false, and loadOrdersObservable passes its
            // addPrizeOrders flag in here.
            if (order.isSharing()) {
                sharingOrders.add(order);
                if (!addSharing) {
                    iterator.remove();
                }
            }
        }

        // Sharing orders found in this response replace the manager's set; if there are none, its
        // set is cleared.
        if (!ArrayUtils.isNullOrEmpty(sharingOrders)) {
            List list = DralaRixOrderManager.getInstance().toSharingOrders(sharingOrders);
            DralaRixOrderManager.getInstance().setSharingOrders(list);
        } else {
            DralaRixOrderManager.getInstance().clearSharingOrders();
        }

        return orders;
    }

    public final List removeStoredOrders(List<OrderForStateResponse> orders) {
        // uidSet is a copy, so ids that cleanupStaleOrders removes from OrderPreferences are still
        // used below to drop those orders from the list.
        Set<String> uidSet = new HashSet<>(OrderPreferences.getFinishedOrderIds());

        // Удаление сохранённых заявок, которые завершены или отсутствуют в ответе
        cleanupStaleOrders(orders, uidSet);

        Iterator<OrderForStateResponse> existingOrdersIterator = orders.listIterator();

        while (existingOrdersIterator.hasNext()) {
            OrderForStateResponse existingOrder = existingOrdersIterator.next();

            // Set entries are distinct strings, so at most one entry matches and remove runs at
            // most once per element.
            for (String orderUid : uidSet) {
                if (orderUid.equals(String.valueOf(existingOrder.getOrderId()))) {
                    existingOrdersIterator.remove();
                }
            }
        }

        return orders;
    }

    /**
     * Two passes. First, a stored id whose order is present in the "finished" state is dropped
     * from preferences, and its payment and facade entry are cleared. Second, a stored id missing
     * from the response is dropped and its payment cleared. Example: stored {5, 9} with orders 5
     * (finished) and 7; id 5 goes in the first pass and id 9 in the second.
     */
    public final void cleanupStaleOrders(List<OrderForStateResponse> orders, Set<String> uidSet) {
        for (OrderForStateResponse order : orders) {
            String orderId = String.valueOf(order.getOrderId());
            if (uidSet.contains(orderId) && "finished".equals(order.getState())) {
                OrderPreferences.removeFinishedOrderId(Long.valueOf(orderId));
                PaymentManager.getInstance().clearOrderPayment(orderId);
                OrderFacade.getInstance().removeOrder(order.getOrderId());
            }
        }

        List<String> orderIds = new ArrayList<>();
        for (OrderForStateResponse existingOrder : orders) {
            orderIds.add(String.valueOf(existingOrder.getOrderId()));
        }

        for (String orderUid : uidSet) {
            if (!orderIds.contains(orderUid)) {
                OrderPreferences.removeFinishedOrderId(Long.valueOf(orderUid));
                PaymentManager.getInstance().clearOrderPayment(orderUid);
            }
        }
    }

    public final void trackPaymentEvents(OrderForStateResponse order) {
        if (order == null) {
            return;
        }

        BillForState bill = order.getBill();

        if (bill != null) {
            Bundle params = new Bundle();
            // The bill sum is logged as "cost", and referral_code is the literal string "null"
            // when there is no valid referral profile.
            params.putDouble("cost", bill.getSum());

            ReferralData referralData = AuthManager.getInstance().getSessionProfile();

            if (referralData != null && referralData.isValid()) {
                params.putString("referral_code", referralData.getCode());
            } else {
                params.putString("referral_code", "null");
            }

            AnalyticsManager.getInstance().logEvent("on_order_finish", params);
        }

        AutoPaymentForState autoPayment = order.getAutoPayment();

        if (autoPayment != null) {
            OrdersHistoryItem.PaySystem paySystem = autoPayment.getPaySystem();

            // Only the QR and SBP pay systems produce an event; any other pay system logs nothing.
            if (paySystem == OrdersHistoryItem.PaySystem.QR) {
                AnalyticsManager.getInstance().logEvent("on_pay_by_qr", new Bundle());
            } else if (paySystem == OrdersHistoryItem.PaySystem.SBP_PAY) {
                AnalyticsManager.getInstance().logEvent("on_pay_by_sbp", new Bundle());
            }
        }
    }
}
