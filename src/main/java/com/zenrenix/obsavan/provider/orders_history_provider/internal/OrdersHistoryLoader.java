/*
 * Fetches a page of the user's order history through the API client, turns it into
 * OrdersHistoryItem objects, and asks the API to remove single orders from that history.
 * loadOrders requires AuthManager to report an authorized session. It reads the code field of the
 * JSON reply, deserializes data.orders with Gson, and passes every item through wrapAllAddresses,
 * which rebuilds each address through AddressBeforeCreating. deleteOrder sends the body built by
 * buildOrderIdJson. Both requests treat code 0 as success, code 187 as AccountBlockedException,
 * and anything else as IOException.
 */
package com.zenrenix.obsavan.provider.orders_history_provider.internal;

import api.client.ObsavanApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.utils.ArrayUtils;
import config.AuthManager;
import logging.ErrorLogger;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public abstract class OrdersHistoryLoader {

    // Rebuilds every non-null address of the item through AddressBeforeCreating
    public static OrdersHistoryItem wrapAddresses(OrdersHistoryItem item) {
        // A null item is returned unchanged. Otherwise its address list is always replaced with a
        // new list, which is empty when the item had no addresses.
        if (item != null) {
            List<AddressAfterCreating> addresses = item.getAddresses();
            List<AddressAfterCreating> wrapped = new ArrayList<>();
            if (!ArrayUtils.isNullOrEmpty(addresses)) {
                for (AddressAfterCreating address : addresses) {
                    // Null entries are dropped, so three addresses with one null become a
                    // two-element list.
                    if (address != null) {
                        AddressBeforeCreating beforeCreating = new AddressBeforeCreating(address);
                        // Each address is converted to the before-creating form and back again,
                        // with true passed as the second constructor argument.
                        wrapped.add(new AddressAfterCreating(beforeCreating, true));
                    }
                }
            }
            item.setAddresses(wrapped);
        }
        return item;
    }

    public static List<OrdersHistoryItem> wrapAllAddresses(List<OrdersHistoryItem> ordersHistoryList) {
        // Items are wrapped in place, and the same list object is returned, including a null or
        // empty input.
        if (!ArrayUtils.isNullOrEmpty(ordersHistoryList)) {
            for (OrdersHistoryItem item : ordersHistoryList) {
                OrdersHistoryLoader.wrapAddresses(item);
            }
        }
        return ordersHistoryList;
    }

    public static List<OrdersHistoryItem> loadOrders(String token, boolean recent, String sortedBy,
                                              int pageNumber, int pageSize, boolean ascending,
                                              String dateFrom, String dateTo) throws IOException {
        // Authorization is checked before any network call, so an unauthorized session fails with
        // an IOException and sends nothing.
        if (!AuthManager.getInstance().isAuthorized()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .getOrdersHistory(token, recent, sortedBy, pageNumber, pageSize, ascending, dateFrom, dateTo);

        // A null response or an unsuccessful HTTP status falls through to the final IOException.
        if (response != null && response.isSuccessful()) {

            JsonObject body = response.body();
            if (body != null) {
                // If the code, data or orders field is absent, get returns null and these chained
                // calls throw instead of reaching an IOException.
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = body.get("data").getAsJsonObject();
                    JsonArray ordersArray = data.get("orders").getAsJsonArray();
                    // Final, transient and static fields of the model are excluded, so only
                    // ordinary instance fields are filled from JSON.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC
                            ).create();

                    // The TypeToken keeps the generic element type, so Gson builds
                    // OrdersHistoryItem objects rather than generic maps.
                    Type listType = new TypeToken<ArrayList<OrdersHistoryItem>>(){}.getType();
                    ArrayList<OrdersHistoryItem> ordersHistoryList = gson.fromJson(ordersArray, listType);
                    return wrapAllAddresses(ordersHistoryList);
                } else if (code == 187) {
                    // Code 187 is reported as AccountBlockedException, and any other nonzero code
                    // reaches the final IOException.
                    throw new AuthCooldownHelper.AccountBlockedException();
                }
            } else {
                throw new IOException();
            }
        }
        throw new IOException();
    }

    public static JsonObject buildOrderIdJson(OrdersHistoryItem orderItem) {
        try {
            JsonObject orderIdJson = new JsonObject();
            // A null item, or an id of zero or less, gives an empty JSON object, so the delete
            // request carries no order_id.
            if (orderItem == null) {
                return orderIdJson;
            }

            if (orderItem.getOrderId() > 0) {
                // For order id 42 the body becomes {"order_id":42}.
                orderIdJson.addProperty("order_id", orderItem.getOrderId());
                return orderIdJson;
            }
            return orderIdJson;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return null;
    }

    public static void deleteOrder(String token, OrdersHistoryItem orderItem) throws IOException {
        JsonObject orderIdJson = buildOrderIdJson(orderItem);
        // A null or empty token is logged and rejected before any request is made.
        if (token == null || token.isEmpty()) {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, отсутствуют необходимые параметры");
            throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance().deleteOrderFromHistory(token, orderIdJson);
        // The body is read without checking the HTTP status, unlike loadOrders, which calls
        // isSuccessful first.
        if (response != null && response.body() != null) {
            JsonObject orderStateJson = response.body();
            try {
                // A JsonParseException or IllegalStateException while reading code is logged, and
                // the method then reaches the final IOException.
                int code = orderStateJson.get("code").getAsInt();
                if (code == 0) {
                    return;
                } else if (code == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                }
            } catch (JsonParseException | IllegalStateException E) {
                ErrorLogger.getInstance().logException(E);
            }
        } else {
            ErrorLogger.getInstance().logMessage(OrderStateRequests.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
        }

        // Every outcome other than code 0 ends here or in an earlier throw, so a normal return
        // means the reply carried code 0.
        throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
    }
}
