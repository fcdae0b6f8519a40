/*
 * Fetches order-cancellation data from the API client singleton: the penalty for cancelling an
 * order with a given reason, and the list of cancel reasons. Both calls follow one protocol. The
 * HTTP response must succeed and carry a JSON object whose code is 0 for data or 187 for a blocked
 * account. Every other outcome ends in an IOException.
 */
package com.zenrenix.obsavan.provider.order_canceling_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;
import retrofit2.Response;

public abstract class CancelReasonsLoader {
    public static double loadCancelOrderPenaltySum(String ulid, String orderId, String cancelReasonId) throws IOException {

        ObsavanApiClient client = ObsavanApiClient.getInstance();
        Response response = client.checkCancelOrderPenalty(ulid, orderId, cancelReasonId);

        if (response != null && response.isSuccessful()) {
            JsonObject result = (JsonObject) response.body();

            if (result == null) throw new IOException();

            // Codes other than 0 and 187 fall out of the switch to the IOException below.
            int errorCode = result.get("code").getAsInt();

           switch (errorCode) {
                case 0:
                    JsonObject data = result.get("data").getAsJsonObject();
                    return data.get("cancel_order_penalty_sum").getAsDouble();

                case 187: //common block error
                    throw new AuthCooldownHelper.AccountBlockedException();
            }
        }

        // Reached for a null or unsuccessful response and for unhandled codes.
        throw new IOException();
    }

    public static List loadCancelReasons(String ulid) throws IOException {
        ObsavanApiClient client = ObsavanApiClient.getInstance();
        Response response = client.getOrderCancelReasons(ulid);

        if (response != null && response.isSuccessful()) {
            JsonObject result = (JsonObject) response.body();
            if (result == null) throw new IOException();


            int errorCode = result.get("code").getAsInt();
            switch (errorCode) {
                case 0:
                    JsonObject data = result.get("data").getAsJsonObject();
                    JsonArray reasons = data.get("order_cancel_reasons").getAsJsonArray();
                    // This Gson instance skips final fields as well as transient and static ones.
                    // Each reason takes id and name from the JSON, while selected and customReason
                    // stay false and null unless matching keys are present.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    // Returned as a raw List whose elements are OrderCancelReason objects.
                    return gson.fromJson(reasons, new TypeToken<ArrayList<OrderCancelReason>>() {
                    }.getType());

                case 187: //common block error
                    throw new AuthCooldownHelper.AccountBlockedException();
            }
        }

        throw new IOException();
    }
}
