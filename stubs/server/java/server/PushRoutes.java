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
            case "getNewsVersionRequest":
            case "getNewsRequest": {
                // The server holds no news: the list that a push's route waits on loads empty.
                JsonObject data = new JsonObject();
                data.addProperty("version", 0);
                data.add("news", new com.google.gson.JsonArray());
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            default:
                return null;
        }
    }
}
