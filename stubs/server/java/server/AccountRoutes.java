// Part of the server stand-in (see ServerStandIn): main API routes of account and information screens.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Achievements, polls, news, the client's promo codes and the call-back request, answered from the
 * items a test added ({@link ServerStandIn#addAccountItem}) and recorded in the same store
 * ("poll_answers", "callback_requests"); the client's profile photo kept on its info (photo_time,
 * photo_hash as the client list carries them, the picture itself as client_photo).
 */
final class AccountRoutes implements Routes {
    /** The main API's code for "nothing there" (e.g. a client without promo codes). */
    static final int NOT_FOUND = 110;

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (!Arrays.asList("getAchievementsRequest", "getAchievementHistoryRequest", "getPollsRequest", "getPollAnswerRequest",
                "getNewsVersionRequest", "getNewsRequest", "getClientPromoCodesRequest", "connectClientAndDispatcherRequest", "sendClientPhotoRequest", "getClientPhotoRequest").contains(key)) {
            return null;
        }
        if (client == null) return ServerStandIn.reply(ServerStandIn.NOT_AUTHORIZED, null);
        int clientId = server.clients.get(client).get("id").getAsInt();
        JsonObject data = new JsonObject();
        switch (key) {
            case "getAchievementsRequest":
                data.add("achievements", ofClient(server.accountItems("achievements"), url.queryParameter("client_id")));
                return ServerStandIn.reply(ServerStandIn.OK, data);
            case "getAchievementHistoryRequest": {
                // The achieved ones below the id given, newest first, at most "limit".
                JsonArray page = new JsonArray();
                long below = Long.parseLong(url.queryParameter("id_lower_than"));
                int limit = Integer.parseInt(url.queryParameter("limit"));
                JsonArray all = ofClient(server.accountItems("achievements"), url.queryParameter("client_id"));
                for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
                    JsonObject a = all.get(i).getAsJsonObject();
                    if (a.get("completed").getAsBoolean() && (below <= 0 || a.get("id").getAsLong() < below)) page.add(a);
                }
                data.add("achievements", page);
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            case "getPollsRequest":
                data.add("polls", ofClient(server.accountItems("polls"), String.valueOf(clientId)));
                return ServerStandIn.reply(ServerStandIn.OK, data);
            case "getPollAnswerRequest": {
                // An answered poll is kept as answered and no longer asked.
                JsonArray polls = server.accountItems("polls");
                for (int i = 0; i < polls.size(); i++) {
                    if (polls.get(i).getAsJsonObject().get("poll_id").equals(body.get("poll_id"))) {
                        server.accountItems("poll_answers").add(body.deepCopy());
                        polls.remove(i);
                        return ServerStandIn.reply(ServerStandIn.OK, data);
                    }
                }
                return ServerStandIn.reply(NOT_FOUND, null);
            }
            case "getNewsVersionRequest": {
                JsonArray versions = new JsonArray();
                int max = 0;
                for (JsonElement n : server.accountItems("news")) {
                    JsonObject v = new JsonObject();
                    v.add("id", n.getAsJsonObject().get("id"));
                    v.add("version", n.getAsJsonObject().get("version"));
                    versions.add(v);
                    max = Math.max(max, n.getAsJsonObject().get("version").getAsInt());
                }
                data.addProperty("version", max);
                data.add("news", versions);
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            case "getNewsRequest": {
                List<String> ids = Arrays.asList(String.valueOf(url.queryParameter("news_ids")).split(","));
                JsonArray news = new JsonArray();
                for (JsonElement n : server.accountItems("news")) {
                    if (ids.contains(n.getAsJsonObject().get("id").getAsString())) news.add(n.deepCopy());
                }
                data.add("news", news);
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            case "getClientPromoCodesRequest": {
                JsonArray codes = ofClient(server.accountItems("promo_codes"), url.queryParameter("client_id"));
                if (codes.size() == 0) return ServerStandIn.reply(NOT_FOUND, null);
                data.add("promo_codes", codes);
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            case "sendClientPhotoRequest": {
                // A picture with its hash and time; an empty picture with a hash only changes the time; no hash removes the photo.
                JsonObject info = server.clients.get(client);
                String hash = body.get("client_photo_hash").getAsString();
                if (body.has("client_photo_time")) info.add("photo_time", body.get("client_photo_time"));
                info.addProperty("photo_hash", hash);
                if (hash.isEmpty()) info.remove("client_photo");
                else if (!body.get("client_photo").getAsString().isEmpty()) info.add("client_photo", body.get("client_photo"));
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            case "getClientPhotoRequest": {
                JsonObject info = server.clients.get(client);
                if (!info.has("client_photo") || !url.queryParameter("client_id").equals(String.valueOf(clientId))) {
                    return ServerStandIn.reply(NOT_FOUND, null);
                }
                data.add("client_photo", info.get("client_photo"));
                data.add("client_photo_hash", info.get("photo_hash"));
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            default: // connectClientAndDispatcherRequest: the dispatcher is to call this client back.
                if (!body.has("client_id") || body.get("client_id").getAsInt() != clientId) return ServerStandIn.reply(NOT_FOUND, null);
                server.accountItems("callback_requests").add(body.deepCopy());
                return ServerStandIn.reply(ServerStandIn.OK, data);
        }
    }

    /** The items whose client_id is the one asked for (all of them when an item names none). */
    private static JsonArray ofClient(JsonArray items, String clientId) {
        JsonArray found = new JsonArray();
        for (JsonElement e : items) {
            JsonElement id = e.getAsJsonObject().get("client_id");
            if (id == null || id.getAsString().equals(clientId)) found.add(e.deepCopy());
        }
        return found;
    }
}
