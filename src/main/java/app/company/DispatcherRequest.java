/*
 * Asks the server to connect the client of an order with the dispatcher. sendClientRequest checks
 * the order id, reads the stored phone, wraps the id in a json body with buildClientIdObject and
 * posts both through the api client. It returns normally only when the reply code is 0. Code 187
 * raises AccountBlockedException, and every other outcome ends in IOException.
 */
package app.company;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper.AccountBlockedException;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;

import java.io.IOException;

import api.client.ObsavanApiClient;
import config.AuthManager;
import logging.ErrorLogger;
import retrofit2.Response;

/**
 * Sends requests for connecting the client with the dispatcher.
 */
public class DispatcherRequest {
    /**
     * Запрашивает соеденение с текущим клиентом у диспетчера.
     */
    public void sendClientRequest(final int orderId) throws IOException {
        // Zero and negative ids fail before any network work, and this is the only case that
        // throws IllegalArgumentException.
        if (orderId <= 0)
            throw new IllegalArgumentException(
                    "Не удается выполнить запрос соеденения с диспетчером, параметры не корректны"
            );

        final String phone = AuthManager.getInstance().getStoredPhone();
        // With no stored phone the request is never sent; the error is logged and the method ends
        // with IOException.
        if (phone != null && !phone.isEmpty()) {
            // The order id fills the client_id value, so orderId 42 gives {"client_id":42}.
            final JsonObject body = buildClientIdObject(orderId);
            if (body != null) {
                final Response<JsonObject> response =
                        ObsavanApiClient.getInstance().connectClientAndDispatcher(phone, body);

                // A null response or a null body falls straight through to the final IOException.
                if (response != null && response.body() != null) {
                    final JsonObject result = response.body();
                    try {
                        final int code = result.get("code").getAsInt();
                        if (code == 0)
                            return;
                        // 187 - account is blocked
                        if (code == 187)
                            throw new AccountBlockedException();
                    } catch (JsonParseException | IllegalStateException e) {
                        // A code that is not a valid int is logged, then control falls through to
                        // IOException.
                        ErrorLogger.getInstance().logException(e);
                    }
                }
            } else {
                ErrorLogger.getInstance().logError(OrderStateRequests.class,
                        "Не удается выполнить запрос соеденения с диспетчером, "
                        + "response или response.body null");
            }
        } else {
            ErrorLogger.getInstance().logError(OrderStateRequests.class,
                    "Не удается выполнить запрос соеденения с диспетчером, отсутсвуют необходимые параметры");
        }

        // Reached on every path that did not return on code 0, including any code other than 0 and
        // 187.
        throw new IOException();
    }

    /**
     * Формирует json объект с client id.
     *
     * @return объект с client id.
     */
    public final JsonObject buildClientIdObject(long clientId) {
        JsonObject params = null;
        try {
            params = new JsonObject();
            params.addProperty("client_id", clientId);
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return params;
    }
}
