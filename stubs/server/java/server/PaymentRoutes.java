// Part of the server stand-in (see ServerStandIn): main API routes of payments, family account and balance.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class PaymentRoutes implements Routes {
    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (!key.equals("getAccountOperationsHistoryRequest") && !key.equals("getChangeEmployeeRequest")
                && !key.equals("setFamilyAccountOptionsRequest")) return null;
        if (client == null) return ServerStandIn.reply(ServerStandIn.NOT_AUTHORIZED, null);
        JsonObject info = server.clients.get(client);
        JsonObject data = new JsonObject();
        switch (key) {
            case "getAccountOperationsHistoryRequest": {
                // The client's operations on the account asked for, newest first, one page (limit, offset).
                String kind = url.queryParameter("account_kind");
                int offset = parse(url.queryParameter("offset"), 0), limit = parse(url.queryParameter("limit"), Integer.MAX_VALUE);
                JsonArray list = new JsonArray();
                for (int i = server.accountOperations.size() - 1; i >= 0; i--) {
                    JsonObject o = server.accountOperations.get(i);
                    if (client.equals(o.get("client_phone").getAsString()) && o.get("account_kind").getAsString().equals(kind)) {
                        if (offset-- <= 0 && list.size() < limit) list.add(o.deepCopy());
                    }
                }
                data.add("account_operations", list);
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            case "getChangeEmployeeRequest": {
                // A family member added (by phone), renamed or removed from the client's employees.
                if (!info.has("employees")) info.add("employees", new JsonArray());
                JsonArray employees = info.getAsJsonArray("employees");
                String action = body.get("action").getAsString();
                long id = action.equals("add") ? server.nextId++ : body.get("employee_id").getAsLong();
                JsonObject member = null;
                for (JsonElement e : employees) if (e.getAsJsonObject().get("id").getAsLong() == id) member = e.getAsJsonObject();
                if (action.equals("delete") && member != null) employees.remove(member);
                if (!action.equals("delete")) {
                    if (member == null) employees.add(member = new JsonObject());
                    member.addProperty("id", id);
                    member.addProperty("name", body.has("name") ? body.get("name").getAsString() : "");
                    member.addProperty("phone", ServerStandIn.digits(body.has("phone") ? body.get("phone").getAsString() : ""));
                }
                data.addProperty("employee_id", id);
                return ServerStandIn.reply(ServerStandIn.OK, data);
            }
            default:
                // setFamilyAccountOptionsRequest: what family members may pay with and what they are told, kept with the client.
                for (String name : body.keySet()) if (!name.equals("client_id")) info.add(name, body.get(name));
                return ServerStandIn.reply(ServerStandIn.OK, data);
        }
    }

    /** The gate's checks of a card: a valid number (Luhn), an expiry (MM/YY) not past, a CVC of 3 or 4 digits. */
    static boolean refused(JsonObject given) {
        String number = ServerStandIn.digits(given.get("card_number").getAsString());
        return number.length() < 12 || !luhn(number) || !validExpiry(given.get("card_expiry").getAsString())
                || !given.get("card_cvv").getAsString().matches("[0-9]{3,4}");
    }

    static JsonObject newCard(ServerStandIn server, JsonObject given) {
        String number = ServerStandIn.digits(given.get("card_number").getAsString());
        JsonObject attributes = new JsonObject();
        attributes.addProperty("number", number.substring(0, 4) + "X".repeat(number.length() - 8)
                + number.substring(number.length() - 4));
        String system = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard"
                : number.startsWith("2") ? "mir" : "unknown";
        attributes.addProperty("brand", system);
        attributes.addProperty("payment_system", system);
        attributes.addProperty("authorized", true);
        attributes.addProperty("family_available", false);
        attributes.addProperty("phone", ServerStandIn.digits(given.has("phone") ? given.get("phone").getAsString() : ""));
        JsonObject card = new JsonObject();
        card.addProperty("type", "cards");
        card.addProperty("id", String.valueOf(server.nextId++));
        card.add("attributes", attributes);
        server.cards.put(card.get("id").getAsString(), card);
        return card;
    }

    /** An address on the payment gate, under the prefix the app's requests come with. */
    static String gatePage(HttpUrl url, String... segments) {
        HttpUrl.Builder page = url.newBuilder().encodedPath("/").query(null);
        for (String s : url.pathSegments().subList(0, 3)) page.addPathSegment(s);
        for (String s : segments) page.addPathSegment(s);
        return page.build().toString();
    }

    static MockResponse page(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>" + body + "</body></html>");
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    /** MM/YY, not before this month. */
    static boolean validExpiry(String expiry) {
        if (!expiry.matches("(0[1-9]|1[0-2])/[0-9]{2}")) return false;
        String now = new SimpleDateFormat("yyMM", Locale.US).format(new Date());
        return (expiry.substring(3) + expiry.substring(0, 2)).compareTo(now) >= 0;
    }

    private static int parse(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
