/*
 * Sends two kinds of request through the API client: createAlarm with a caller-supplied token, and
 * push-token status with the token read from AuthManager. Both check their inputs first. Both
 * throw IOException when the response or its body is null, and both read an integer code field in
 * which 0 means success.
 */
package app.settings;

import com.google.gson.JsonObject;
import api.client.ObsavanApiClient;
import com.zenrenix.obsavan.provider.push_provider.internal.service.PushTokenStatusService;

import java.io.IOException;

import config.AuthManager;

import retrofit2.Response;

public abstract class PushTokenRequests {

    public static boolean sendCommonRequest(JsonObject request,
            String authToken) throws IOException {

        // Invalid arguments throw IllegalArgumentException before any network call.
        if (request == null || request.isJsonNull()) {
            throw new IllegalArgumentException("request param error");
        }
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken error");
        }
        Response<JsonObject> response =
                ObsavanApiClient.getInstance().createAlarm(authToken, request);
        if (response == null || response.body() == null) {
            throw new IOException("common request error");
        }
        // If the body has no code field, Gson's get returns null and getAsInt throws
        // NullPointerException.
        return response.body().get("code").getAsInt() == 0;
    }

    public static JsonObject buildStatusObject(final boolean validServicesState,
            final boolean valid) {

        JsonObject requestObject = new JsonObject();
        requestObject.addProperty(PushTokenStatusService.VALID_KEY, validServicesState);
        requestObject.addProperty(PushTokenStatusService.ENABLED_KEY, valid);

        return requestObject;
    }

    public static boolean sendTokenStatus(final boolean validServicesState,
            final boolean valid,
            final boolean ignoreErrors) throws IOException {

        String authToken = AuthManager.getInstance().getStoredPhone();

        // With ignoreErrors set, a missing token returns false instead of throwing.
        if (authToken == null || authToken.isEmpty()) {
            if (!ignoreErrors) {
                throw new IllegalArgumentException("authToken error");
            } else {
                return false;
            }
        }

        final JsonObject request = buildStatusObject(validServicesState, valid);
        if (request.isJsonNull()) {
            if (!ignoreErrors) {
                throw new IllegalArgumentException("request param error");
            } else {
                return false;
            }
        }

        Response<JsonObject> response =
                ObsavanApiClient.getInstance().setPushTokenStatus(authToken, request);
        // This IOException is thrown even when ignoreErrors is set.
        if (response == null || response.body() == null) {
            throw new IOException("common request error");
        }
        int code = response.body().get("code").getAsInt();
        // With ignoreErrors set, the code is not checked and any response with a body returns
        // true; otherwise only code 0 returns true.
        if (!ignoreErrors) {
            boolean ok = code == 0;
            return ok;
        } else {
            return true;
        }
    }

}
