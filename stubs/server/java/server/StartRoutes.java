// Part of the server stand-in (see ServerStandIn): main API routes of the start: check of the sign-in, configuration, cities and services.
package server;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class StartRoutes implements Routes {
    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        switch (key) {
            case "getCheckAuthRequest":
                // The stored sign-in is still good while its client exists (X-Auth names it).
                return ServerStandIn.reply(client == null ? ServerStandIn.NOT_AUTHORIZED : ServerStandIn.OK, new JsonObject());
            case "getUserAgreementsRequest": {
                // Asked before sign-in too (the sign-in form shows them): the agreements a test added (see AccountRoutes).
                JsonObject data = new JsonObject();
                data.add("user_agreements", server.accountItems("user_agreements").deepCopy());
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            default:
                return null;
        }
    }
}
