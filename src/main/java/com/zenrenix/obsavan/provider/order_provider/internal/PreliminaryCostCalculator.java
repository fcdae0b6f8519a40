/*
 * Requests a preliminary order cost. It serialises the request model with Gson, merges the crew
 * requirements into it under attribute_values, posts it through ObsavanApiClient, and parses the
 * reply into OrderPreliminaryInfo. The parsed info is also stored in OrderFacade. Every failure
 * path ends in PreliminaryCostException.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.order.OrderFacade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import java.io.IOException;
import java.lang.reflect.Modifier;

import api.client.ObsavanApiClient;

import config.AuthManager;

import logging.ErrorLogger;

import retrofit2.Response;

import security.WrongAuthTokenException;

public abstract class PreliminaryCostCalculator {

  /**
   * This is the only checked exception that calculatePreliminaryCost declares and throws.
   */
  static public class PreliminaryCostException extends IOException {
  }

  static public class OrderRequestException extends IOException {
  }

  /**
   * Blocks on the network. existedOrder decides where the requirements come from: null means the
   * current crew requirements, and an existing order means its own crew requirements.
   */
  public static OrderPreliminaryInfo calculatePreliminaryCost(
      @NonNull OrderPreliminaryCostRequest calcCost,
      @Nullable UpdatedOrder existedOrder
  ) throws PreliminaryCostException {
    final String clientPhone = AuthManager.getInstance().getStoredPhone();
    // An estimated source time is requested only for a new order that has a departure set.
    calcCost.setNeedEstimatedSourceTime(
        existedOrder == null && calcCost.isDepartureExists()
    );

    Gson gson = new Gson();
    JsonObject requestJsonObject = null;
    try {
      // If the serialised form cannot be parsed as JSON, the error is logged and requestJsonObject
      // stays null, which leads to the exception below.
      requestJsonObject =
          (JsonObject) JsonParser.parseString(gson.toJson(calcCost));
    } catch (JsonParseException | IllegalStateException ex) {
      ErrorLogger.getInstance().exception(ex);
    }

    if (requestJsonObject != null) {
      try {
        requestJsonObject = existedOrder != null ?
            OrderManager.addRequirementsArray(
                requestJsonObject,
                OrderManager.getOrderRequirementsForCrew(existedOrder),
                "attribute_values", null,
                false,
                false
            ) : OrderManager.addRequirementsArray(
                requestJsonObject,
                OrderManager.getCrewRequirements(),
                "attribute_values", null,
                false,
                false
            );
      } catch (JsonParseException | IllegalStateException ex) {
        // the request is still sent without the merged attributes
        ErrorLogger.getInstance().exception(ex);
      }
    }

    if (requestJsonObject == null) {
      ErrorLogger.getInstance().error(
          PreliminaryCostCalculator.class,
          "расчет предварительной стоимости",
          "невозможно произвести расчет стоимости, нет необходимых параметров"
      );
      throw new PreliminaryCostException();
    }

    Response<JsonObject> response =
        ObsavanApiClient.getInstance().calculateOrderCost(clientPhone, requestJsonObject);
    // A null response skips straight to the final throw. A non-null response with a null body
    // throws inside the try.
    if (response != null) {
      try {
        JsonObject responseBody = response.body();
        if (responseBody == null) {
          throw new PreliminaryCostException();
        }
        final int code = responseBody.get("code").getAsInt();
        switch (code) {
          case 0:
            JsonObject data = responseBody.get("data").getAsJsonObject();
            GsonBuilder builder = new GsonBuilder();
            gson = builder
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                    Modifier.STATIC)
                .create();
            OrderPreliminaryInfo costInfo =
                gson.fromJson(data, OrderPreliminaryInfo.class);
            // OrderFacade keeps the latest cost info, so the call both caches the result and
            // returns it.
            OrderFacade.getInstance().setPreliminaryInfo(costInfo);
            return costInfo;
          default:
            if (WrongAuthTokenException.isWrongAuthToken(code)) {
              throw new WrongAuthTokenException();
            }
            // Codes other than 0, a wrong auth token or 187 leave the switch without throwing and
            // reach the final throw.
            if (code == 187) {
              throw new AuthCooldownHelper.AccountBlockedException();
            }
        }
      } catch (Exception ex) {
        // Every exception raised in the try, including WrongAuthTokenException and
        // AccountBlockedException, is caught and only logged here. As a result, callers see only
        // PreliminaryCostException.
        ErrorLogger.getInstance().exception(ex);
      }
    }
    throw new PreliminaryCostException();
  }
}
