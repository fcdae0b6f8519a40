// Part of the server stand-in (see ServerStandIn): main API routes of the dispatch side of an order in progress.
package server;

import static server.ServerStandIn.NO_ORDER;
import static server.ServerStandIn.OK;
import static server.ServerStandIn.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The chats (with the order's driver, keyed by order; with the dispatcher, keyed by client), read
 * after an id the app names; what the dispatcher's side sends comes through ServerStandIn's
 * test-facing methods.
 */
final class DispatchRoutes implements Routes {
    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (client == null) return null;
        JsonObject data = new JsonObject();
        switch (key) {
            case "sendChatMessageByOrderRequest": {
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(NO_ORDER, null);
                data.addProperty("message_id", addMessage(server, order.get("order_id").getAsLong(), client, "client", "driver",
                        body.get("text").getAsString()).get("id").getAsLong());
                return reply(OK, data);
            }
            case "sendChatMessageToOperatorRequest":
                data.addProperty("message_id", addMessage(server, 0, client, "client", "operator",
                        body.get("text").getAsString()).get("id").getAsLong());
                return reply(OK, data);
            case "getChatMessagesByOrderRequest":
            case "getChatMessagesFromOperatorRequest": {
                long orderId = key.equals("getChatMessagesByOrderRequest") ? ServerStandIn.orderId(url, body) : 0;
                JsonObject order = server.orders.get(orderId);
                if (orderId != 0 && (order == null || !client.equals(order.get("client_phone").getAsString()))) return reply(NO_ORDER, null);
                Long after = ServerStandIn.number(url.queryParameter("get_messages_greater_than_id")) == null ? null
                        : ServerStandIn.number(url.queryParameter("get_messages_greater_than_id")).longValue();
                Long before = ServerStandIn.number(url.queryParameter("get_messages_lesser_than_id")) == null ? null
                        : ServerStandIn.number(url.queryParameter("get_messages_lesser_than_id")).longValue();
                JsonArray messages = new JsonArray();
                for (JsonObject m : server.chat) {
                    long id = m.get("id").getAsLong();
                    if (m.get("order_id").getAsLong() == orderId && client.equals(m.get("client_phone").getAsString())
                            && (after == null || id > after) && (before == null || id < before)) messages.add(m.deepCopy());
                }
                data.add("messages", messages);
                return reply(OK, data);
            }
            case "setReadChatMessageIdRequest": {
                // The message read and those before it in its chat are read (the chat is the message's own).
                JsonObject read = null;
                for (JsonObject m : server.chat) {
                    if (body.has("message_id") && m.get("id").getAsLong() == body.get("message_id").getAsLong() && client.equals(m.get("client_phone").getAsString())) read = m;
                }
                if (read == null) return reply(ServerStandIn.NOT_FOUND, null);
                for (JsonObject m : server.chat) {
                    if (m.get("order_id").equals(read.get("order_id")) && client.equals(m.get("client_phone").getAsString())
                            && m.get("id").getAsLong() <= read.get("id").getAsLong()) m.addProperty("read", true);
                }
                return reply(OK, data);
            }
            case "getOrderStateRequest":
            case "getMyOrdersRequest":
                // ServerStandIn answers with the orders, each counting its unread messages as it is now.
                countUnread(server, client);
                return null;
            case "acceptAuctionRequest":
            case "cancelAuctionRequest": {
                // The client takes an offer (its crew is assigned) or turns it down (it leaves the list).
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(NO_ORDER, null);
                if (!order.get("state").getAsString().equals("new")) return reply(ServerStandIn.ORDER_CLOSED, null);
                JsonArray offers = order.has("auction_drivers") ? order.getAsJsonArray("auction_drivers") : new JsonArray();
                for (int i = 0; i < offers.size(); i++) {
                    JsonObject offer = offers.get(i).getAsJsonObject();
                    if (offer.get("crew_id").getAsLong() != body.get("crew_id").getAsLong()) continue;
                    offers.remove(i);
                    if (key.equals("acceptAuctionRequest")) {
                        order.add("crew_info", offer);
                        server.moveOrder(order, "crew_assigned");
                    }
                    return reply(OK, data);
                }
                return reply(NO_ORDER, null);
            }
            case "getRoadEventTypesRequest":
                data.add("road_event_types", server.roadEventTypes.deepCopy());
                return reply(OK, data);
            case "getRoadEventsRequest":
                data.add("road_events", server.roadEvents.deepCopy());
                return reply(OK, data);
            case "createRoadEventRequest": {
                JsonObject type = null;
                for (int i = 0; i < server.roadEventTypes.size(); i++) {
                    JsonObject t = server.roadEventTypes.get(i).getAsJsonObject();
                    if (body.has("road_event_type_id") && t.get("id").getAsLong() == body.get("road_event_type_id").getAsLong()) type = t;
                }
                if (type == null) return reply(ServerStandIn.NOT_FOUND, null);
                server.addRoadEvent(type.get("id").getAsLong(), body.get("lat").getAsDouble(), body.get("lon").getAsDouble(),
                        body.has("comment") && !body.get("comment").isJsonNull() ? body.get("comment").getAsString() : null);
                return reply(OK, data);
            }
            case "createInvoiceForPaymentRequest": {
                JsonObject info = server.clients.get(client);
                if (!body.has("client_id") || body.get("client_id").getAsInt() != info.get("id").getAsInt()) return reply(NO_ORDER, null);
                // One invoice a client until it is dealt with: the limit the app tells the client of.
                for (JsonObject invoice : server.invoices) {
                    if (invoice.get("client_id").getAsInt() == info.get("id").getAsInt()) return reply(ServerStandIn.INVOICE_LIMIT, null);
                }
                server.invoices.add(body.deepCopy());
                return reply(OK, data);
            }
            case "getOrderCancelReasonsRequest":
                data.add("order_cancel_reasons", server.cancelReasons.deepCopy());
                return reply(OK, data);
            case "cancelOrderRequest": {
                // The reason goes with the order; ServerStandIn's own route then cancels it.
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order != null && client.equals(order.get("client_phone").getAsString())
                        && !order.get("state").getAsString().equals("finished") && !order.get("state").getAsString().equals("aborted")) {
                    for (String name : new String[]{"order_cancel_reason_id", "client_comment"}) {
                        if (body.has(name)) order.add(name, body.get(name));
                    }
                }
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * The order's state as the app reads it: a running order's bill (until the dispatcher's own at the finish) holds the
     * cost the stand-in priced it at (preliminary_cost), paid as the order says.
     */
    static JsonObject state(JsonObject order) {
        JsonObject state = order.deepCopy();
        String now = state.get("state").getAsString();
        double cost = state.has("preliminary_cost") ? state.get("preliminary_cost").getAsDouble() : 0;
        if (state.has("bill") || cost <= 0 || now.equals("finished") || now.equals("aborted")) return state;
        state.add("bill", bill(state, cost));
        return state;
    }

    /** A running order's bill: the cost it is priced at, paid as the order says (cash, cashless, by card, with bonuses). */
    static JsonObject bill(JsonObject order, double cost) {
        JsonObject bill = new JsonObject();
        bill.addProperty("sum", cost);
        boolean cashless = order.has("cashless") && order.get("cashless").getAsBoolean();
        bill.addProperty(cashless ? "cashless_sum" : "cash_sum", cost);
        for (String name : new String[]{"cashless", "client_use_bank_card", "client_use_bonus", "bonus_sum"}) {
            if (order.has(name)) bill.add(name, order.get(name));
        }
        return bill;
    }

    /** A chat message of the order's driver chat (orderId), or of the client's chat with the dispatcher (orderId 0). */
    static JsonObject addMessage(ServerStandIn server, long orderId, String client, String sender, String receiver, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", server.nextId++);
        m.addProperty("order_id", orderId);
        m.addProperty("client_phone", client);
        m.addProperty("sender_type", sender);
        m.addProperty("receiver_type", receiver);
        m.addProperty("text", text);
        m.addProperty("time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        m.addProperty("state", "delivered");
        server.chat.add(m);
        return m;
    }

    /**
     * The unread messages that each of the client's orders carries in its state: the driver's in its chat
     * (chat_client_unread_messages_count) and the dispatcher's, by client (operator_chat_client_unread_messages_count).
     */
    static void countUnread(ServerStandIn server, String client) {
        JsonObject info = server.clients.get(client);
        for (JsonObject order : server.orders.values()) {
            if (info == null || !client.equals(order.get("client_phone").getAsString())) continue;
            int driver = 0, dispatcher = 0;
            for (JsonObject m : server.chat) {
                if (!client.equals(m.get("client_phone").getAsString()) || m.get("sender_type").getAsString().equals("client") || m.has("read")) continue;
                if (m.get("order_id").getAsLong() == 0) dispatcher++;
                else if (m.get("order_id").equals(order.get("order_id"))) driver++;
            }
            JsonObject operator = new JsonObject();
            operator.add("client_id", info.get("id"));
            operator.addProperty("count", dispatcher);
            JsonArray operators = new JsonArray();
            operators.add(operator);
            order.addProperty("chat_client_unread_messages_count", driver);
            order.add("operator_chat_client_unread_messages_count", operators);
        }
    }

    /**
     * The dispatcher puts another client's order (from one point to another) into the car of the order: both
     * are part of a combined order, with the same crew, each carrying the other's pick-up and drop-off points.
     */
    static long combine(ServerStandIn server, long orderId, double fromLat, double fromLon, double toLat, double toLon) {
        JsonObject order = server.orders.get(orderId);
        JsonObject other = new JsonObject();
        other.addProperty("order_id", server.nextId++);
        other.addProperty("client_phone", "");
        JsonArray stops = new JsonArray();
        for (double[] point : new double[][]{{fromLat, fromLon}, {toLat, toLon}}) {
            JsonObject stop = new JsonObject();
            stop.addProperty("lat", point[0]);
            stop.addProperty("lon", point[1]);
            stops.add(stop);
        }
        other.add("addresses", stops);
        other.add("crew_info", order.get("crew_info").deepCopy());
        other.add("state", order.get("state"));
        server.orders.put(other.get("order_id").getAsLong(), other);
        for (JsonObject[] pair : new JsonObject[][]{{order, other}, {other, order}}) {
            JsonArray partner = pair[1].getAsJsonArray("addresses");
            JsonArray sources = new JsonArray(), destinations = new JsonArray();
            sources.add(partner.get(0).deepCopy());
            destinations.add(partner.get(partner.size() - 1).deepCopy());
            pair[0].addProperty("is_part_of_combined", true);
            pair[0].add("combined_order_source_addresses_points", sources);
            pair[0].add("combined_order_dest_addresses_points", destinations);
        }
        return other.get("order_id").getAsLong();
    }
}
