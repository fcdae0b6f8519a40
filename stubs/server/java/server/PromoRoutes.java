// Part of the server stand-in (see ServerStandIn): main API routes of the promo codes the order form applies.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** A code is one of the client's promo codes (ServerStandIn#addAccountItem "promo_codes": client_id, name, bonus). */
final class PromoRoutes implements Routes {
    /** The main API's code for a code it does not know. */
    static final int WRONG_PROMO_CODE = 110;

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (!key.equals("checkCodeRequest")) return null;
        if (client == null) return ServerStandIn.reply(ServerStandIn.NOT_AUTHORIZED, null);
        JsonObject code = code(server, client, url.queryParameter("code"));
        if (code == null) return ServerStandIn.reply(WRONG_PROMO_CODE, null);
        JsonObject data = new JsonObject();
        data.addProperty("kind", "promo");
        data.add("name", code.get("name"));
        data.add("bonus", code.get("bonus"));
        data.addProperty("activated", false);
        return ServerStandIn.reply(ServerStandIn.OK, data);
    }

    /** What the client's promo code takes off a price: its bonus; 0 for no code or one not the client's. */
    static double discount(ServerStandIn server, String client, JsonObject body) {
        JsonObject code = client == null || !body.has("promo_code") ? null : code(server, client, body.get("promo_code").getAsString());
        return code == null || !code.has("bonus") ? 0 : code.get("bonus").getAsDouble();
    }

    private static JsonObject code(ServerStandIn server, String client, String name) {
        String id = server.clients.get(client).get("id").getAsString();
        for (JsonElement e : server.accountItems("promo_codes")) {
            JsonObject code = e.getAsJsonObject();
            boolean ofClient = !code.has("client_id") || code.get("client_id").getAsString().equals(id);
            if (ofClient && code.get("name").getAsString().equalsIgnoreCase(name)) return code;
        }
        return null;
    }
}
