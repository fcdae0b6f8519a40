// Part of the server stand-in (see ServerStandIn): main API routes of orders history (ratings, their photos, the order's agreement), addresses, bundles and vehicle sharing.
package server;

import static server.ServerStandIn.NOT_AUTHORIZED;
import static server.ServerStandIn.OK;
import static server.ServerStandIn.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class HistoryRoutes implements Routes {
    /** Codes the app checks when a bundle or a sharing order is created, or an order rated. */
    static final int SPECIAL_TRANSPORT_RESTRICTED = 123, SPECIAL_TRANSPORT_UNAVAILABLE = 124, SHARING_CAR_UNAVAILABLE = 215,
            RATING_REJECTED = 155, SHARING_ORDER_CLOSED = 216, NO_SUCH_CAR = 106;

    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        JsonObject data = new JsonObject();
        switch (key) {
            case "getNewAddressesRequest": {
                // The client's proposed addresses; each confirmed one counts towards the bonus.
                if (client == null) return reply(NOT_AUTHORIZED, null);
                JsonArray list = new JsonArray();
                int confirmed = 0;
                for (JsonObject a : server.newAddresses.values()) {
                    if (!client.equals(a.get("client_phone").getAsString())) continue;
                    list.add(a.deepCopy());
                    if (a.get("state").getAsString().equals("confirmed")) confirmed++;
                }
                data.add("new_addresses", list);
                data.addProperty("confirmed_new_addresses_count", confirmed);
                data.addProperty("new_addresses_bonus_total_sum", 0);
                return reply(OK, data);
            }
            case "createNewAddressRequest": {
                if (client == null) return reply(NOT_AUTHORIZED, null);
                JsonObject a = body.deepCopy();
                a.addProperty("new_address_id", server.nextId++);
                a.addProperty("client_phone", client);
                a.addProperty("state", "new");
                server.newAddresses.put(a.get("new_address_id").getAsLong(), a);
                return reply(OK, data);
            }
            case "updateNewAddressRequest":
            case "deleteNewAddressRequest": {
                if (client == null) return reply(NOT_AUTHORIZED, null);
                JsonObject a = server.newAddresses.get(body.has("new_address_id") ? body.get("new_address_id").getAsLong() : -1);
                if (a == null || !client.equals(a.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                if (key.equals("deleteNewAddressRequest")) {
                    server.newAddresses.remove(a.get("new_address_id").getAsLong());
                } else {
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) a.add(e.getKey(), e.getValue());
                }
                return reply(OK, data);
            }
            case "getOrderBundleTypesRequest":
                data.add("order_bundle_types", server.bundleTypes.deepCopy());
                return reply(OK, data);
        }
        if (client == null) return null;
        switch (key) {
            case "findVehiclesForOrderBundleRequest": {
                // The vehicles for a bundle asked for: the stand-in keeps no special vehicles, so none
                // to pick by hand, and the bundle is taken at the time and for the duration asked.
                MockResponse refused = bundleRefused(server, client, body);
                if (refused != null) return refused;
                data.addProperty("success", true);
                data.add("vehicles", new JsonArray());
                data.add("start_time_iso8601", body.get("start_time_iso8601"));
                data.add("duration", body.get("duration"));
                data.addProperty("can_use_manual_select_mode", false);
                return reply(OK, data);
            }
            case "createOrderBundleRequest": {
                MockResponse refused = bundleRefused(server, client, body);
                if (refused != null) return refused;
                String lock = request.getHeader("duplicate-lock");
                Long id = lock == null ? null : server.orderLocks.get(lock);
                if (id == null) {
                    id = server.nextId++;
                    JsonObject bundle = body.deepCopy();
                    bundle.addProperty("id", id);
                    bundle.addProperty("client_phone", client);
                    bundle.addProperty("state", "new");
                    if (!bundle.has("comment")) bundle.addProperty("comment", "");
                    if (!bundle.has("start_time_iso8601")) bundle.addProperty("start_time_iso8601", now());
                    if (!bundle.has("addresses")) bundle.add("addresses", new JsonArray());
                    server.bundles.put(id, bundle);
                    if (lock != null) server.orderLocks.put(lock, id);
                }
                data.addProperty("order_bundle_id", id);
                data.add("vehicles", new JsonArray());
                return reply(OK, data);
            }
            case "getMyOrdersDatesRequest": {
                // The days (yyyyMMdd) on which the client's open bundles of special transport start.
                JsonArray dates = new JsonArray();
                for (JsonObject b : server.bundles.values()) {
                    String state = b.get("state").getAsString();
                    if (!client.equals(b.get("client_phone").getAsString()) || state.equals("aborted") || state.equals("completed")) continue;
                    JsonElement day = new JsonPrimitive(b.get("start_time_iso8601").getAsString().substring(0, 10).replace("-", ""));
                    if (!dates.contains(day)) dates.add(day);
                }
                data.add("dates", dates);
                return reply(OK, data);
            }
            case "getOrderBundlesRequest":
            case "getOrderBundlesHistoryRequest": {
                // Open bundles, or (history) those cancelled or completed, newest first.
                boolean history = key.equals("getOrderBundlesHistoryRequest");
                JsonArray list = new JsonArray();
                for (JsonObject b : server.bundles.values()) {
                    String state = b.get("state").getAsString();
                    boolean closed = state.equals("aborted") || state.equals("completed");
                    if (client.equals(b.get("client_phone").getAsString()) && closed == history) list.add(b.deepCopy());
                }
                data.add("order_bundles", list);
                return reply(OK, data);
            }
            case "getSharingCarsRequest":
            case "getSharingParkingsRequest": {
                // The free cars, or the parkings, of the sharing tariff asked for.
                boolean cars = key.equals("getSharingCarsRequest");
                JsonArray list = new JsonArray();
                for (JsonObject o : cars ? server.sharingCars : server.parkings) {
                    boolean free = !o.has("booked_by");
                    if (o.get("crew_group_id").getAsString().equals(url.queryParameter("crew_group")) && free) list.add(o.deepCopy());
                }
                data.add(cars ? "cars_info" : "parkings", list);
                return reply(OK, data);
            }
            case "getCreateOrderRequest": {
                // A sharing order books its car: refused when the car is taken (215) or gone (106); the
                // order itself is made by the main routes.
                if (!body.has("is_sharing") || !body.get("is_sharing").getAsBoolean()) return null;
                for (JsonObject car : server.sharingCars) {
                    if (car.get("car_id").equals(body.get("car_id"))) {
                        if (car.has("booked_by")) return reply(SHARING_CAR_UNAVAILABLE, null);
                        car.addProperty("booked_by", client);
                        return null;
                    }
                }
                return reply(NO_SUCH_CAR, null);
            }
            case "getOrderStateRequest":
            case "getFinishSharingOrderRequest":
                return sharingOrder(server, key, url, body, client);
            case "feedBackRequest": {
                // The client's rating of a finished order, once; any other order's rating is refused (155).
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                if (!order.get("state").getAsString().equals("finished") || order.has("feedback")) return reply(RATING_REJECTED, null);
                JsonObject feedback = new JsonObject();
                feedback.add("rating", body.get("rating"));
                feedback.add("comment", body.has("text") ? body.get("text") : null);
                feedback.add("attributes", new JsonArray());
                feedback.add("photos", new JsonArray());
                order.add("feedback", feedback);
                return reply(OK, data);
            }
            case "feedBackPhotoRequest":
            case "getFeedBackPhotoRequest": {
                // A photo sent with the client's rating of its order (kept by its number; 155 before the rating), or one read back.
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                if (!order.has("feedback")) return reply(RATING_REJECTED, null);
                if (key.equals("feedBackPhotoRequest")) {
                    keepPhoto(order, body.get("number").getAsInt(), body.get("photo").getAsString());
                    return reply(OK, data);
                }
                for (JsonElement p : order.getAsJsonObject("feedback").getAsJsonArray("photos")) {
                    if (p.getAsJsonObject().get("number").getAsString().equals(url.queryParameter("number"))) {
                        data.add("photo", p.getAsJsonObject().get("photo"));
                        return reply(OK, data);
                    }
                }
                return reply(ServerStandIn.NOT_FOUND, null);
            }
            case "getClientAgreementRequest": {
                // The agreement of the client's order, as the PDF's Base64.
                JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
                if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                data.addProperty("client_agreement", Base64.getEncoder().encodeToString(agreementPdf(ServerStandIn.orderId(url, body))));
                return reply(OK, data);
            }
            case "deleteOrderFromHistoryRequest":
            case "connectClientAndDriverRequest": {
                // A past order taken out of the client's history, or the driver asked to call the client about the order.
                long id = ServerStandIn.orderId(url, body);
                JsonObject order = server.orders.get(id);
                if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                if (key.equals("connectClientAndDriverRequest")) {
                    order.addProperty("driver_call_requested", true);
                    return reply(OK, data);
                }
                String state = order.get("state").getAsString();
                if (!state.equals("finished") && !state.equals("aborted")) return reply(ServerStandIn.NO_ORDER, null);
                server.orders.remove(id);
                return reply(OK, data);
            }
            case "getOrdersByBundleRequest": {
                // The orders the dispatcher gave the client's bundle (none until a vehicle is sent).
                JsonObject bundle = server.bundles.get(Long.parseLong(url.queryParameter("order_bundle_id")));
                if (bundle == null || !client.equals(bundle.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                data.add("orders", bundle.has("orders") ? bundle.get("orders").deepCopy() : new JsonArray());
                return reply(OK, data);
            }
            case "cancelOrderBundleRequest": {
                JsonObject bundle = server.bundles.get(body.has("order_bundle_id") ? body.get("order_bundle_id").getAsLong() : -1);
                if (bundle == null || !client.equals(bundle.get("client_phone").getAsString())) return reply(ServerStandIn.NO_ORDER, null);
                String state = bundle.get("state").getAsString();
                if (state.equals("aborted") || state.equals("completed")) return reply(ServerStandIn.ORDER_CLOSED, null);
                bundle.addProperty("state", "aborted");
                bundle.addProperty("finish_time_iso8601", now());
                return reply(OK, data);
            }
        }
        return null;
    }

    /** Keeps a feedback photo (Base64) on the rated order under its number, replacing one of that number. */
    static void keepPhoto(JsonObject order, int number, String photo) {
        JsonArray photos = order.getAsJsonObject("feedback").getAsJsonArray("photos");
        for (int i = photos.size() - 1; i >= 0; i--) {
            if (photos.get(i).getAsJsonObject().get("number").getAsInt() == number) photos.remove(i);
        }
        JsonObject p = new JsonObject();
        p.addProperty("number", number);
        p.addProperty("is_available", true);
        p.addProperty("photo", photo);
        photos.add(p);
    }

    /** A small PNG of one colour, as Base64. */
    static String png(int rgb) {
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A one-page PDF naming the order. */
    static byte[] agreementPdf(long orderId) {
        String text = "BT /F1 18 Tf 40 100 Td (Agreement for order " + orderId + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * A sharing order's state carries its booked car as the crew; finishing the rent at a parking of
     * the order's tariff ends the order and leaves the car there, free (104: no such parking, 216: no
     * open sharing order of this client). Other orders are left to the main routes.
     */
    private static MockResponse sharingOrder(ServerStandIn server, String key, HttpUrl url, JsonObject body, String client) {
        JsonObject order = server.orders.get(ServerStandIn.orderId(url, body));
        boolean sharing = order != null && client.equals(order.get("client_phone").getAsString())
                && order.has("is_sharing") && order.get("is_sharing").getAsBoolean();
        JsonObject car = null;
        for (JsonObject c : server.sharingCars) {
            if (sharing && c.get("car_id").equals(order.get("car_id"))) car = c;
        }
        if (key.equals("getOrderStateRequest")) {
            if (!sharing) return null;
            JsonObject state = order.deepCopy();
            if (car != null) state.add("crew_info", car.deepCopy());
            // The rent's bill: the tariff's minimum, paid in cash, for the time since booking.
            JsonObject bill = new JsonObject();
            for (JsonElement g : server.crewGroups) {
                if (g.getAsJsonObject().get("id").equals(order.get("crew_group"))) bill.add("sum", g.getAsJsonObject().get("min_cost"));
            }
            bill.add("cash_sum", bill.get("sum"));
            try {
                Date created = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(order.get("create_time").getAsString());
                bill.addProperty("trip_time", (System.currentTimeMillis() - created.getTime()) / 1000);
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
            state.add("bill", bill);
            return reply(OK, state);
        }
        String state = sharing ? order.get("state").getAsString() : "";
        if (!sharing || state.equals("finished") || state.equals("aborted")) return reply(SHARING_ORDER_CLOSED, null);
        JsonObject parking = null;
        for (JsonObject p : server.parkings) {
            if (p.get("parking_id").equals(body.get("finish_parking_id")) && p.get("crew_group_id").equals(order.get("crew_group"))) parking = p;
        }
        if (parking == null) return reply(ServerStandIn.NO_ORDER, null);
        order.addProperty("finish_parking_id", parking.get("parking_id").getAsLong());
        if (car != null) {
            car.remove("booked_by");
            car.add("lat", parking.get("lat"));
            car.add("lon", parking.get("lon"));
        }
        server.moveOrder(order, "finished");
        return reply(OK, new JsonObject());
    }

    /** A bundle of special transport is refused to a client not allowed it (123), or of an unknown kind (124). */
    private static MockResponse bundleRefused(ServerStandIn server, String client, JsonObject body) {
        JsonObject info = server.clients.get(client);
        if (!info.has("can_use_special_transport") || !info.get("can_use_special_transport").getAsBoolean()) {
            return reply(SPECIAL_TRANSPORT_RESTRICTED, null);
        }
        for (JsonElement t : server.bundleTypes) {
            if (body.has("order_bundle_type_id") && t.getAsJsonObject().get("id").equals(body.get("order_bundle_type_id"))) return null;
        }
        return reply(SPECIAL_TRANSPORT_UNAVAILABLE, null);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    }
}
