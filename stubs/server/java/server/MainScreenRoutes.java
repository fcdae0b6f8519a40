// Part of the server stand-in (see ServerStandIn): main API routes of the main screen's order form.
package server;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class MainScreenRoutes implements Routes {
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
            default:
                return null;
        }
    }
}
