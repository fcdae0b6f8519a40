// Part of the server stand-in (see ServerStandIn): main API routes of the main screen's order form.
package server;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class MainScreenRoutes implements Routes {
    /** The code the main API refuses an order with while the client's balance is negative. */
    static final int NEGATIVE_BALANCE = 140;

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        switch (key) {
            case "optionsRequest": {
                // The device's own options (e.g. its language), kept per application id.
                String device = request.getHeader("X-Application-Id");
                if (device == null || !body.has("options")) return ServerStandIn.reply(ServerStandIn.NOT_AUTHORIZED, null);
                server.deviceOptions.put(device, body.getAsJsonObject("options").deepCopy());
                return ServerStandIn.reply(ServerStandIn.OK, new JsonObject());
            }
            case "getCreateOrderRequest": {
                // A client in debt (a negative balance) may not order until it is paid: the server's NEGATIVE_BALANCE.
                JsonObject info = client == null ? null : server.clients.get(client);
                if (info != null && info.has("balance") && info.get("balance").getAsDouble() < 0) {
                    return ServerStandIn.reply(NEGATIVE_BALANCE, null);
                }
                return null;
            }
            default:
                return null;
        }
    }
}
