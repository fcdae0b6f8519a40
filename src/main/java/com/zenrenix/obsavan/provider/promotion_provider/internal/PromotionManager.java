/*
 * Loads the list of promo codes attached to a client from the server. The single static method
 * validates the client id and stored phone, calls the API, maps server codes 187 and 110 to a
 * blocked-account exception and an empty list, and otherwise deserialises data.promo_codes into
 * CodeResponse objects.
 */
package com.zenrenix.obsavan.provider.promotion_provider.internal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;

import api.client.ObsavanApiClient;
import config.AuthManager;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public abstract class PromotionManager {

    public static List<CodeResponse> fetchClientPromoCodes(int clientId) throws Exception {
        // Ids of 0 or below are rejected before any network call.
        if (clientId <= 0) {
            throw new Exception("Client id cannot be less than 1");
        }

        String phone = AuthManager.getInstance().getStoredPhone();
        if (phone == null || phone.isEmpty()) {
            throw new Exception("Auth token cannot be empty");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance().getClientPromoCodes(phone, clientId);

        // HTTP failure, a null response or a null body all collapse into one generic exception.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new Exception("Common request error");
        }

        final JsonObject json = response.body();
        final int responseCode = json.get("code").getAsInt();
        if (responseCode == 187) {
            throw new AuthCooldownHelper.AccountBlockedException();
        }
        // 110: у клиента нет промокодов
        if (responseCode == 110) {
            // Code 110 is not an error: the client simply has no codes, so callers get an empty
            // mutable list.
            return new ArrayList<>();
        }
        // Any other code, including non-zero ones, falls through to parsing data.promo_codes.
        final JsonObject data = json.get("data").getAsJsonObject();
        final JsonArray promoCodes = data.get("promo_codes").getAsJsonArray();

        // Final, transient and static fields are excluded, the same Gson setup used when checking
        // a single code.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        final Type type = new TypeToken<ArrayList<CodeResponse>>() {
        }.getType();
        return gsonBuilder.create().fromJson(promoCodes, type);
    }
}
