/*
 * Fetches special transport data from the server through ObsavanApiClient and unpacks the reply
 * envelope. Both loaders check the HTTP response and then read the integer code from the body.
 * Code 0 means the data object is parsed, 187 raises AccountBlockedException, and any other code
 * ends in IOException. loadCarsForOrderBundle first builds its request body through JaldaToHelper,
 * so a missing order or work type throws IllegalStateException before any network call.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundleResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;
import retrofit2.Response;

public abstract class JaldaToLoader {

    // -------- helpers --------
    public static CarsForOrderBundle loadCarsForOrderBundle(String serverUrl, String phone) throws IOException {
        JsonObject request = JaldaToHelper.buildCarsForOrderBundleRequest();
        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .getCarsForOrderBundle(serverUrl, phone, request);

        if (response == null || !response.isSuccessful())
            throw new IOException("response == null or unsuccessful");

        JsonObject jsonMessage = response.body();
        if (jsonMessage == null) throw new IOException("response == null");

        switch (jsonMessage.get("code").getAsInt()) {
            case 0:
                JsonObject dataJson = jsonMessage.get("data").getAsJsonObject();
                // Excluding final, transient and static fields replaces Gson's default exclusion
                // of transient and static fields, so final fields are also skipped during parsing.
                GsonBuilder gsonBuilder = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                CarsForOrderBundleResponse internal = gsonBuilder.create().fromJson(dataJson, new TypeToken<CarsForOrderBundleResponse>() {}.getType());
                return new CarsForOrderBundle(internal);
            case 187:
                throw new AuthCooldownHelper.AccountBlockedException();
            default:
                break;
        }

        // Reached for any code other than 0 or 187.
        throw new IOException("response == null or unsuccessful");
    }

    public static List<WorkType> loadWorkTypes(String serverUrl, String phone) throws IOException {
        Response<JsonObject> response = ObsavanApiClient.getInstance().getOrderBundleTypes(serverUrl, phone);
        if (response == null || !response.isSuccessful())
            throw new IOException("response == null or unsuccessful");

        JsonObject jsonMessage = response.body();
        if (jsonMessage == null) throw new IOException("response == null");

        switch (jsonMessage.get("code").getAsInt()) {
            case 0:
                JsonObject dataJson = jsonMessage.get("data").getAsJsonObject();
                // The work types are in data.order_bundle_types. Each element goes through the
                // WorkTypeDeserializer registered for WorkType, and the result is an ArrayList.
                JsonArray orderBundleTypesArray = dataJson.get("order_bundle_types").getAsJsonArray();
                GsonBuilder gsonBuilder = new GsonBuilder()
                        .registerTypeAdapter(WorkType.class, new WorkTypeDeserializer())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                return gsonBuilder.create().fromJson(orderBundleTypesArray, new TypeToken<ArrayList<WorkType>>() {}.getType());
            case 187:
                throw new AuthCooldownHelper.AccountBlockedException();
            default:
                break;
        }

        throw new IOException("response == null or unsuccessful");
    }
}
