// Part of the server stand-in (see ServerStandIn): the update of an order in progress.
package server;

import static server.ServerStandIn.NO_ORDER;
import static server.ServerStandIn.OK;
import static server.ServerStandIn.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * updateOrderRequest as the app sends it (OrderManager.buildUpdateOrderJson: UpdatedOrder's fields,
 * null where unchanged, and its "requirements" as attribute values): each field given is applied to
 * the kept order, whose tariff and requirements are checked first, and the order is priced again.
 */
public final class OrderUpdateRoutes implements Routes {
    /** UpdatedOrder.ATTR_ERROR: a requirement the order's tariff does not offer. */
    static final int ATTR_ERROR = 135;
    /** The fields of UpdatedOrder that the kept order takes as they come. */
    private static final String[] FIELDS = {"crew_group", "comment", "phone_to_dial", "passenger", "flight_number", "addresses"};

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (!key.equals("updateOrderRequest") || client == null) return null;
        JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
        if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(NO_ORDER, null);
        String state = order.get("state").getAsString();
        if (state.equals("finished") || state.equals("aborted")) return reply(ServerStandIn.ORDER_CLOSED, null);
        JsonObject updated = order.deepCopy();
        for (String field : FIELDS) {
            JsonElement value = body.get(field);
            if (value != null && !value.isJsonNull() && !(value.isJsonArray() && value.getAsJsonArray().isEmpty())) updated.add(field, value);
        }
        // A time chosen for the order (source_time_is_now false) goes with it.
        if (body.has("source_time_is_now") && !body.get("source_time_is_now").isJsonNull()) {
            updated.add("source_time_is_now", body.get("source_time_is_now"));
            if (!body.get("source_time_is_now").getAsBoolean() && body.has("source_time")) updated.add("source_time", body.get("source_time"));
        }
        JsonObject group = crewGroup(server, updated.get("crew_group"));
        if (group == null) return reply(ServerStandIn.NOT_FOUND, null);
        JsonArray attributes = updated.has("attribute_values") ? updated.getAsJsonArray("attribute_values") : new JsonArray();
        JsonArray given = body.has("requirements") && body.get("requirements").isJsonArray() ? body.getAsJsonArray("requirements") : new JsonArray();
        for (JsonElement e : given) {
            JsonObject value = e.getAsJsonObject();
            removeAttribute(attributes, value.get("id").getAsLong());
            // A value sent as null takes the requirement off the order.
            boolean set = false;
            for (String name : new String[]{"bool_value", "num_value", "str_value"}) {
                set |= value.has(name) && !value.get(name).isJsonNull() && !(name.equals("bool_value") && !value.get(name).getAsBoolean());
            }
            if (set) attributes.add(value.deepCopy());
        }
        // Each requirement the order keeps must be one its tariff offers.
        for (JsonElement e : attributes) {
            JsonObject requirement = requirement(server, e.getAsJsonObject().get("id").getAsLong());
            if (requirement == null || !offered(requirement, group.get("id").getAsInt())) {
                JsonObject data = new JsonObject();
                data.addProperty("message", (requirement == null ? "This requirement" : requirement.get("name").getAsString())
                        + " is not available for " + group.get("name").getAsString());
                data.addProperty("incorrect_field", "requirements");
                data.addProperty("can_create_order", false);
                return reply(ATTR_ERROR, data);
            }
        }
        updated.add("attribute_values", attributes);
        // Priced again as a speed-up is (AccelerationRoutes.price), billed as a running order is.
        updated.add("bill", DispatchRoutes.bill(updated, AccelerationRoutes.price(server, updated)));
        for (Map.Entry<String, JsonElement> e : updated.entrySet()) order.add(e.getKey(), e.getValue());
        JsonObject data = new JsonObject();
        data.addProperty("can_create_order", true);
        return reply(OK, data);
    }

    /** The dispatcher stops offering a requirement with a tariff (orders that have it are refused their next update). */
    public static void withdrawRequirement(ServerStandIn server, long id, int crewGroup) {
        synchronized (server) {
            JsonArray groups = requirement(server, id).getAsJsonArray("crew_groups");
            for (int i = groups.size() - 1; i >= 0; i--) {
                if (groups.get(i).getAsInt() == crewGroup) groups.remove(i);
            }
        }
    }

    /** The kind of a tariff (its crew_group_properties: "normal", "delivery", "super_group", ...). */
    public static void setTariffProperties(ServerStandIn server, int crewGroup, String properties) {
        synchronized (server) {
            crewGroup(server, new JsonPrimitive(crewGroup)).addProperty("crew_group_properties", properties);
        }
    }

    private static JsonObject crewGroup(ServerStandIn server, JsonElement id) {
        for (JsonElement g : server.crewGroups) {
            if (id != null && !id.isJsonNull() && g.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) return g.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject requirement(ServerStandIn server, long id) {
        for (JsonElement r : server.requirements) {
            if (r.getAsJsonObject().get("id").getAsLong() == id) return r.getAsJsonObject();
        }
        return null;
    }

    private static boolean offered(JsonObject requirement, int crewGroup) {
        if (!requirement.has("crew_groups")) return true;
        for (JsonElement g : requirement.getAsJsonArray("crew_groups")) {
            if (g.getAsInt() == crewGroup) return true;
        }
        return false;
    }

    private static void removeAttribute(JsonArray attributes, long id) {
        for (int i = attributes.size() - 1; i >= 0; i--) {
            if (attributes.get(i).getAsJsonObject().get("id").getAsLong() == id) attributes.remove(i);
        }
    }
}
