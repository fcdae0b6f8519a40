/*
 * Fetches entrance points for a coordinate from the API and turns its JSON envelope, a code plus
 * data.entrance_points, into a list of EntrancePoint objects.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import api.client.ObsavanApiClient;
import config.AuthManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import retrofit2.Response;

/**
 * Loads entrance points for a coordinate from the Obsavan API, using the stored phone as the
 * login.
 */
public class CommonNetworkManager {

    /**
     * Returns an empty list without a request when no phone is stored or when both coordinates are
     * exactly 0; a single zero, such as (0, 30.5), is still sent. ns is passed through unchanged.
     */
    public List fetchEntrancePoints(String ns, double latitude, double longitude) throws IOException {
        String login = AuthManager.getInstance().getStoredPhone();
        if (login == null || login.isEmpty()) {
            return new ArrayList<>();
        }
        if (latitude == 0 && longitude == 0) {
            return new ArrayList<>();
        }
        Response<JsonObject> response =
            ObsavanApiClient.getInstance().getEntrancePoints(login, ns, latitude, longitude);
        if (response != null && response.body() != null) {
            JsonObject json = response.body();
            try {
                int code = json.get("code").getAsInt();
                // Code 0 is success: Gson deserialises data.entrance_points and skips final,
                // transient and static fields of EntrancePoint.
                if (code == 0) {
                    JsonArray entrance_points = json.get("data").getAsJsonObject().get("entrance_points").getAsJsonArray();
                    Type listType = new TypeToken<ArrayList<EntrancePoint>>() {
                    }.getType();
                    return new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create()
                        .fromJson(entrance_points, listType);
                } else if (code == 187) {
                    // Code 187 ends the call with AccountBlockedException instead of the
                    // IOException below.
                    throw new AuthCooldownHelper.AccountBlockedException();
                }
            } catch (JsonParseException e) {
                // A malformed body is only logged, and control then falls through to the
                // IOException. The same happens for any code other than 0 or 187 and for a null
                // response or body.
                ErrorLogger.getLogger().logException(e);
            }
        }
        throw new IOException("request error");
    }
}
