// Part of the server stand-in (see ServerStandIn): main API routes of push messages and links.
package server;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class PushRoutes implements Routes {
    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        switch (key) {
            case "getSetPushTokenStatusRequest":
                // Whether the device's push token is valid and pushes are enabled, kept per client.
                if (client == null) return ServerStandIn.reply(ServerStandIn.NOT_AUTHORIZED, null);
                server.pushStatus.put(client, body.deepCopy());
                return ServerStandIn.reply(ServerStandIn.OK, null);
            default:
                return null;
        }
    }
}
