// Part of the server stand-in (see ServerStandIn): main API routes of the crew the client chooses for an order.
package server;

import static server.ServerStandIn.NOT_FOUND;
import static server.ServerStandIn.NO_ORDER;
import static server.ServerStandIn.OK;
import static server.ServerStandIn.ORDER_CLOSED;
import static server.ServerStandIn.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The crews a server keeps (added by a test, each standing at a point with its rating) and the
 * clients' favourite crews: the free crews of a tariff offered for an order (or for the order being
 * filled in), each with its distance from the order's departure, and the crew the client chooses
 * for the order (crew id 0 leaves the choice to the dispatcher), kept on the order as its crew_id
 * and crew_chosen_by ("client" or "dispatcher").
 */
public final class CrewChoiceRoutes implements Routes {
    /** The code the app gets for a crew that is no longer free (it shows the crew as unavailable). */
    static final int CREW_UNAVAILABLE = 106;

    private static final Map<ServerStandIn, JsonArray> CREWS = new WeakHashMap<>();

    /** A free crew of the tariff {@code crewGroup}: its driver and car, where it stands and its rating. */
    public static void addCrew(ServerStandIn server, int crewId, int crewGroup, String driver, String car, String carNumber,
                               double lat, double lon, double rating) {
        synchronized (server) {
            JsonObject crew = new JsonObject();
            crew.addProperty("crew_id", crewId);
            crew.addProperty("crew_group_id", crewGroup);
            crew.addProperty("driver_name", driver);
            crew.addProperty("car_mark", car);
            crew.addProperty("car_number", carNumber);
            crew.addProperty("lat", lat);
            crew.addProperty("lon", lon);
            crew.addProperty("rating", rating);
            crew.addProperty("state", "free");
            crew.add("favourite_of", new JsonArray());
            crews(server).add(crew);
        }
    }

    /** The client (by phone) marks the crew a favourite. */
    public static void addFavourite(ServerStandIn server, String phone, int crewId) {
        synchronized (server) {
            crew(server, crewId).getAsJsonArray("favourite_of").add(ServerStandIn.digits(phone));
        }
    }

    /** The crew's state: "free", or e.g. "on_order" once it took another order. */
    public static void setCrewState(ServerStandIn server, int crewId, String state) {
        synchronized (server) {
            crew(server, crewId).addProperty("state", state);
        }
    }

    private static JsonArray crews(ServerStandIn server) {
        return CREWS.computeIfAbsent(server, s -> new JsonArray());
    }

    private static JsonObject crew(ServerStandIn server, long crewId) {
        for (JsonElement c : crews(server)) {
            if (c.getAsJsonObject().get("crew_id").getAsLong() == crewId) return c.getAsJsonObject();
        }
        return null;
    }

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        JsonObject data = new JsonObject();
        switch (key) {
            case "getOptimalCrewsRequest": {
                // For a created order its tariff and departure; else those of the order being filled in.
                JsonObject source = body;
                if (body.has("order_id")) {
                    source = server.orders.get(ServerStandIn.orderId(url, body));
                    if (source == null || !source.get("client_phone").getAsString().equals(client)) return reply(NO_ORDER, null);
                }
                JsonArray stops = source.has("addresses") ? source.getAsJsonArray("addresses") : new JsonArray();
                JsonObject from = stops.size() > 0 ? stops.get(0).getAsJsonObject() : null;
                JsonArray offered = new JsonArray();
                for (JsonElement c : crews(server)) {
                    JsonObject crew = c.getAsJsonObject();
                    if (!crew.get("state").getAsString().equals("free")
                            || source.has("crew_group") && source.get("crew_group").getAsInt() != crew.get("crew_group_id").getAsInt()) continue;
                    JsonObject o = crew.deepCopy();
                    o.remove("favourite_of");
                    o.addProperty("favourite_kind", client != null && crew.getAsJsonArray("favourite_of").contains(new JsonPrimitive(client))
                            ? "favourite" : "usual");
                    if (from != null) {
                        // In metres, as the app reads it.
                        o.addProperty("distance", Math.round(ServerStandIn.metres(from.get("lat").getAsDouble(), from.get("lon").getAsDouble(),
                                crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble())));
                    }
                    offered.add(o);
                }
                data.add("crews_info", offered);
                return reply(OK, data);
            }
            case "setCrewRequest": {
                // The crew the client chose goes with the order; crew id 0 leaves the choice to the dispatcher.
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order == null || !order.get("client_phone").getAsString().equals(client)) return reply(NO_ORDER, null);
                String state = order.get("state").getAsString();
                if (state.equals("finished") || state.equals("aborted")) return reply(ORDER_CLOSED, null);
                long crewId = body.get("crew_id").getAsLong();
                if (crewId != 0) {
                    JsonObject crew = crew(server, crewId);
                    if (crew == null) return reply(NOT_FOUND, null);
                    if (!crew.get("state").getAsString().equals("free")) return reply(CREW_UNAVAILABLE, null);
                }
                order.addProperty("crew_id", crewId);
                // Who chose: the client, or (auto search) the dispatcher.
                order.addProperty("crew_chosen_by", crewId == 0 ? "dispatcher" : "client");
                return reply(OK, data);
            }
        }
        return null;
    }
}
