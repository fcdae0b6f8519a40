/*
 * Asks the server to assign a crew to the current created order through the set_crew call.
 * buildRequest collects the crew id, the order id and the auth token from OrderFacade and
 * AuthManager, and returns null when a required piece is missing. sendSetCrewRequest serializes
 * the request and posts it, and parseResponse maps the reply onto SetCrewResponse. assignCrew
 * chains these steps and returns true only when the server reports that the crew was assigned.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewRequest;
import com.zenrenix.obsavan.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;

import config.AuthManager;
import api.client.ObsavanApiClient;
import logging.ErrorLogger;

import retrofit2.Response;

public class SetCrewHelper {
    public boolean assignCrew() {
        SetCrewRequest setCrewRequest = buildRequest();

        if (setCrewRequest != null) {
            // If sendSetCrewRequest returns null, Gson's fromJson also yields null, so assignCrew
            // returns false. An AccountBlockedException from the send step propagates out of
            // assignCrew.
            SetCrewResponse response = parseResponse(sendSetCrewRequest(setCrewRequest));
            return response != null && response.isCrewSuccessfullyAssignedToOrder();
        } else {
            ErrorLogger.getInstance().log(SetCrewHelper.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
        }

        return false;
    }

    public final SetCrewResponse parseResponse(JsonObject jsonResponse) {
        Gson gson = new Gson();
        return gson.fromJson(jsonResponse, SetCrewResponse.class);
    }

    public final JsonObject sendSetCrewRequest(SetCrewRequest request) {
        Gson gson = new Gson();
        // The request is serialized to a string and parsed back into a tree, because setCrew takes
        // a JsonObject. The cast holds because a request object serializes as a JSON object.
        String requestString = gson.toJson(request);

        JsonParser parser = new JsonParser();
        JsonElement requestElement = parser.parse(requestString);

        JsonObject json = (JsonObject) requestElement;

        ObsavanApiClient apiClient = ObsavanApiClient.getInstance();
        Response<JsonObject> response = apiClient.setCrew(request.authToken, json);

        // isSuccessful is not checked. With Retrofit, an error response has a null body, so it is
        // handled here as well.
        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().log(SetCrewHelper.class, "Не удается выполнить запрос set_crew, response или response.body null");
            return null;
        }

        JsonObject jsonResponse = response.body();

        // Response code 187 raises AccountBlockedException instead of returning the body.
        if (jsonResponse.get("code").getAsInt() == 187) {
            throw new AuthCooldownHelper.AccountBlockedException();
        }

        return jsonResponse;
    }

    public final SetCrewRequest buildRequest() {
        SetCrewRequest request = new SetCrewRequest();

        int crewId;

        // With auto search on, crew id 0 is sent and no selected crew is needed. Otherwise a
        // selected crew must exist, or there is no request.
        if (OrderFacade.getInstance().getCrewSearchOptions() != null && OrderFacade.getInstance().getCrewSearchOptions().isUseAutoSearch()) {
            crewId = 0;
        } else {
            CrewInfo crew = OrderFacade.getInstance().getSelectedCrew();

            if (crew != null) {
                crewId = crew.getId();
            } else {
                return null;
            }
        }

        // Если заявки нет, то вообще нечего делать
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        if (order == null) {
            return null;
        }

        // Если токен не получен, то вообще нечего делать
        if (AuthManager.getInstance().getStoredPhone() != null) {
            request.authToken = AuthManager.getInstance().getStoredPhone();
        } else {
            return null;
        }

        // The order id is narrowed with a cast to int.
        request.orderId = (int) order.getOrderId();
        request.crewId = crewId;

        return request;
    }
}
