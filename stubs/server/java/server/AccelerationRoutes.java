// Part of the server stand-in (see ServerStandIn): main API route of an order's speed-up (its accelerations).
package server;

import static server.ServerStandIn.NO_ORDER;
import static server.ServerStandIn.OK;
import static server.ServerStandIn.ORDER_CLOSED;
import static server.ServerStandIn.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * An order's update that carries accelerations (the tariffs' requirements flagged
 * car_search_acceleration, which the client adds to speed the search for a car up): its
 * requirements are applied to the kept order's attribute_values, and the order is priced again as
 * its bill (the sum, paid as the order says) — its tariff's price for the route (as calcOrderCostRequest prices it) plus what
 * each chosen acceleration adds: a ticked one the amount in its name (its first number, as the
 * app's AccelerationsView reads it), a number one its number. Once the search is over (the order is
 * no longer new) the update is refused (ORDER_CLOSED, as offers are then). Other updates go on to
 * ServerStandIn's own route.
 */
final class AccelerationRoutes implements Routes {
    private static final Pattern AMOUNT = Pattern.compile("(\\d+)");

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (client == null || !key.equals("updateOrderRequest") || !body.has("requirements") || !body.get("requirements").isJsonArray()) return null;
        JsonArray changes = body.getAsJsonArray("requirements");
        boolean accelerations = false;
        for (JsonElement change : changes) accelerations |= acceleration(server, change.getAsJsonObject().get("id").getAsLong()) != null;
        if (!accelerations) return null;
        JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
        if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(NO_ORDER, null);
        if (!order.get("state").getAsString().equals("new")) return reply(ORDER_CLOSED, null);
        // Each requirement sent replaces the order's value of it; one sent without a value is taken off.
        JsonArray values = order.has("attribute_values") ? order.getAsJsonArray("attribute_values") : new JsonArray();
        for (JsonElement e : changes) {
            JsonObject change = e.getAsJsonObject();
            for (int i = values.size() - 1; i >= 0; i--) {
                if (values.get(i).getAsJsonObject().get("id").equals(change.get("id"))) values.remove(i);
            }
            boolean set = false;
            for (String value : new String[]{"bool_value", "num_value", "str_value"}) set |= change.has(value) && !change.get(value).isJsonNull();
            if (set) values.add(change.deepCopy());
        }
        order.add("attribute_values", values);
        order.add("bill", DispatchRoutes.bill(order, price(server, order)));
        JsonObject data = new JsonObject();
        data.addProperty("can_create_order", true);
        return reply(OK, data);
    }

    /** The order's price, for a speed-up and for any update (OrderUpdateRoutes): its tariff's minimum plus PRICE_PER_KM a kilometre between its stops, and its accelerations. */
    static double price(ServerStandIn server, JsonObject order) {
        JsonArray stops = order.has("addresses") ? order.getAsJsonArray("addresses") : new JsonArray();
        double km = 0;
        for (int i = 1; i < stops.size(); i++) {
            JsonObject a = stops.get(i - 1).getAsJsonObject(), b = stops.get(i).getAsJsonObject();
            km += ServerStandIn.metres(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), b.get("lat").getAsDouble(), b.get("lon").getAsDouble()) / 1000;
        }
        double minCost = 0;
        for (JsonElement g : server.crewGroups) {
            if (g.getAsJsonObject().get("id").equals(order.get("crew_group"))) minCost = g.getAsJsonObject().get("min_cost").getAsDouble();
        }
        double price = Math.round(minCost + km * ServerStandIn.PRICE_PER_KM);
        for (JsonElement e : order.has("attribute_values") ? order.getAsJsonArray("attribute_values") : new JsonArray()) {
            JsonObject value = e.getAsJsonObject();
            JsonObject acceleration = acceleration(server, value.get("id").getAsLong());
            if (acceleration == null) continue;
            if (value.has("bool_value") && value.get("bool_value").getAsBoolean()) {
                Matcher amount = AMOUNT.matcher(acceleration.get("name").getAsString());
                if (amount.find()) price += Double.parseDouble(amount.group(1));
            } else if (value.has("num_value")) {
                price += value.get("num_value").getAsDouble();
            }
        }
        return price;
    }

    /** The kept requirement of that id if it is an acceleration, else null. */
    private static JsonObject acceleration(ServerStandIn server, long id) {
        for (JsonElement r : server.requirements) {
            JsonObject requirement = r.getAsJsonObject();
            if (requirement.get("id").getAsLong() == id && requirement.has("car_search_acceleration")
                    && requirement.get("car_search_acceleration").getAsBoolean()) return requirement;
        }
        return null;
    }
}
