// Stand-in for the servers the app talks to (main API, payment gate, push, geocoder/locator, map tiles): one
// small in-process HTTPS server on 127.0.0.1 for tests and the start example. See the class comment.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the main taxi API
 * (taxi_caller_api, replies {code, data}), the payment gate (JSON:API), the push server, the
 * geocoder/locator and the map tiles. One HTTPS server on 127.0.0.1:{@link #PORT}, with the
 * certificate that src/main/res/raw/tm_ca_root_cert.pem bundles into the app; the app's address
 * settings (strings service_address, payment_server, push_address, geocode_maps_yandex_url) point
 * here. Main API requests are routed by the last path segment, the opaque key that the native
 * library stand-in (stubs/native) answers. It keeps what it is told: a phone that asked for a code
 * signs in with it, orders and cards live until the server stops. It is not a dispatch system: no
 * crews are assigned and no costs are worked out. Payments stay unpaid ("pending") unless a test
 * calls {@link #setPaymentStatus}.
 */
public final class ServerStandIn extends Dispatcher {

    public static final int PORT = 8443;
    /** The stand-in's tariff: what a kilometre between two stops adds to a tariff's minimum cost. */
    static final double PRICE_PER_KM = 20;
    /** Main API codes that the app checks for. */
    static final int OK = 0, NOT_AUTHORIZED = 100, WRONG_CODE = 159, NO_CODE_ASKED = 160, NO_ORDER = 104,
            ORDER_CLOSED = 169, NOT_FOUND = 105, INVOICE_LIMIT = 162;

    /** Each part's own routes of the main API, asked before the routes below. */
    private static final Routes[] PARTS = {new StartRoutes(), new MainScreenRoutes(), new DispatchRoutes(),
            new PaymentRoutes(), new AccountRoutes(), new HistoryRoutes(), new PushRoutes(), new StopsRoutes(), new PromoRoutes(),
            new AccelerationRoutes(), new CrewChoiceRoutes(), new OrderUpdateRoutes()};

    private final MockWebServer web = new MockWebServer();
    final SecureRandom random = new SecureRandom();
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, JsonObject> clients = new LinkedHashMap<>();
    final Map<String, JsonArray> otherAccounts = new LinkedHashMap<>();
    final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    /** Each order's track: the points its car was moved through (moveCar), as the order's route answers them. */
    final Map<Long, JsonArray> tracks = new LinkedHashMap<>();
    final Map<String, Long> orderLocks = new LinkedHashMap<>();
    final Map<String, JsonObject> cards = new LinkedHashMap<>();
    final Map<String, JsonObject> payments = new LinkedHashMap<>();
    final List<JsonObject> accountOperations = new ArrayList<>();
    /** Card pages of the gate still waiting for a card: authorization id -> the client's phone. */
    final Map<String, String> cardForms = new LinkedHashMap<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Chat messages (DispatchRoutes): each with its order_id (0 for the chat with the dispatcher) and client_phone. */
    final List<JsonObject> chat = new ArrayList<>();
    final JsonArray cancelReasons = new JsonArray();
    final JsonArray roadEventTypes = new JsonArray();
    final JsonArray roadEvents = new JsonArray();
    /** Invoices clients asked for (DispatchRoutes): the request bodies. */
    final List<JsonObject> invoices = new ArrayList<>();
    final Map<String, JsonObject> deviceOptions = new LinkedHashMap<>();
    /** The requests by key, counted (see {@link #requests}). */
    private final Map<String, Integer> requests = new LinkedHashMap<>();
    final Map<String, JsonObject> pushStatus = new LinkedHashMap<>();
    final List<JsonObject> addresses = new ArrayList<>();
    /** Entrances of the kept addresses (StopsRoutes): name, address, lat, lon and the place_id of their building. */
    final List<JsonObject> entrances = new ArrayList<>();
    final Map<Long, JsonObject> newAddresses = new LinkedHashMap<>();
    final Map<Long, JsonObject> bundles = new LinkedHashMap<>();
    final JsonArray bundleTypes = new JsonArray();
    final List<JsonObject> sharingCars = new ArrayList<>();
    final List<JsonObject> parkings = new ArrayList<>();
    final JsonArray crewGroups = new JsonArray();
    final JsonObject customization = new JsonObject();
    /** The tariffs' requirements (crew_props), e.g. the one that carries a tip. */
    final JsonArray requirements = new JsonArray();
    final JsonArray taxiServices = new JsonArray();
    /** Account screens' items by kind (achievements, polls, news, promo_codes; poll_answers, callback_requests): see AccountRoutes. */
    private final Map<String, JsonArray> accountItems = new LinkedHashMap<>();
    String paymentStatus = "pending";
    /** How far the server's clock runs ahead of the device's (behind when negative), as its time answers. */
    long clockAheadMillis;
    String cardAgreement = "";
    double[] located;
    long nextId = 1;

    public synchronized void start() throws Exception {
        web.useHttps(sslContext().getSocketFactory(), false);
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    /** The "SMS" the server sent to a phone: the last code that phone asked for, or null. */
    public synchronized String sentCode(String phone) {
        return smsCodes.get(digits(phone));
    }

    /** Adds an address that the geocoder, reverse geocoder and address search can answer. */
    public synchronized void addAddress(String city, String street, String house, double lat, double lon) {
        JsonObject a = new JsonObject();
        a.addProperty("city", city);
        a.addProperty("street", street);
        a.addProperty("house", house);
        a.addProperty("point", "");
        a.addProperty("kind", house.isEmpty() ? "street" : "house");
        a.addProperty("lat", lat);
        a.addProperty("lon", lon);
        a.addProperty("place_id", String.valueOf(addresses.size() + 1));
        addresses.add(a);
    }

    /** Adds an entrance to the kept address of that street and house (see addAddress). */
    public synchronized void addEntrance(String street, String house, String name, double lat, double lon) {
        for (JsonObject a : addresses) {
            if (a.get("street").getAsString().equals(street) && a.get("house").getAsString().equals(house)) {
                JsonObject e = new JsonObject();
                e.addProperty("name", name);
                // The form SuggestedAddress reads: "street house/city/ , entrance".
                e.addProperty("address", street + " " + house + "/" + a.get("city").getAsString() + "/ , " + name);
                e.addProperty("lat", lat);
                e.addProperty("lon", lon);
                e.add("place_id", a.get("place_id"));
                entrances.add(e);
            }
        }
    }

    /** The service takes tips for the driver: a number requirement flagged "tips", for every tariff, with its default amount. */
    public synchronized void addTipsRequirement(long id, String name, double amount) {
        JsonObject value = new JsonObject();
        value.addProperty("value_type", "num");
        value.addProperty("type_num_increment", 10);
        value.addProperty("type_num_max_value", 1000);
        value.addProperty("default_value", amount);
        JsonObject tips = new JsonObject();
        tips.addProperty("id", id);
        tips.addProperty("name", name);
        tips.addProperty("tips", true);
        JsonArray groups = new JsonArray();
        for (JsonElement g : crewGroups) groups.add(g.getAsJsonObject().get("id"));
        tips.add("crew_groups", groups);
        tips.add("value", value);
        requirements.add(tips);
    }

    /** Adds a tariff (crew group) to the list that the server answers. */
    public synchronized void addCrewGroup(int id, String name, double minCost) {
        JsonObject group = new JsonObject();
        group.addProperty("id", id);
        group.addProperty("name", name);
        group.addProperty("min_cost", minCost);
        group.addProperty("index", crewGroups.size());
        crewGroups.add(group);
    }

    /** Adds a taxi service (VTM) to the group that the server answers. */
    public synchronized void addTaxiService(String tmKey, String companyName) {
        JsonObject vtm = new JsonObject();
        vtm.addProperty("tm_key", tmKey);
        vtm.addProperty("company_name", companyName);
        vtm.addProperty("title", companyName);
        vtm.add("geo_objects", new JsonArray());
        taxiServices.add(vtm);
    }

    /** Adds a city (geo object) that the taxi service {@code tmKey} serves. */
    public synchronized void addCity(String tmKey, int id, String name) {
        JsonObject city = new JsonObject();
        city.addProperty("id", id);
        city.addProperty("name", name);
        city.addProperty("is_visible", true);
        for (JsonElement vtm : taxiServices) {
            if (vtm.getAsJsonObject().get("tm_key").getAsString().equals(tmKey)) vtm.getAsJsonObject().getAsJsonArray("geo_objects").add(city);
        }
    }

    /** Sets a taxi service's contacts that its company info answers (null leaves one out). */
    public synchronized void setCompanyContacts(String tmKey, String phone, String email, String url) {
        for (JsonElement vtm : taxiServices) {
            if (!vtm.getAsJsonObject().get("tm_key").getAsString().equals(tmKey)) continue;
            if (phone != null) vtm.getAsJsonObject().addProperty("phone", phone);
            if (email != null) vtm.getAsJsonObject().addProperty("email", email);
            if (url != null) vtm.getAsJsonObject().addProperty("url", url);
        }
    }

    /** Sets a customization value (e.g. "custom_map_source" for tiles served under /tiles/). */
    public synchronized void customize(String name, String value) {
        customization.addProperty(name, value);
    }

    /** Sets a customization value that is JSON (an object or a list, e.g. "guide_screens"). */
    public synchronized void customizeJson(String name, String json) {
        customization.add(name, JsonParser.parseString(json));
    }

    /** Where the locator places the device; until set, it finds nothing. */
    public synchronized void setLocation(double lat, double lon) {
        located = new double[]{lat, lon};
    }

    /** Adds a kind of order bundle (special transport work) that clients may order. */
    public synchronized void addBundleType(int id, String name, int defaultDuration) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("name", name);
        type.addProperty("default_duration", defaultDuration);
        type.addProperty("can_change_duration", true);
        type.add("requirements", new JsonArray());
        bundleTypes.add(type);
    }

    /** Plays the dispatcher entering a bundle for a client, in a state ("new", "confirmed", "completed"); its id. */
    public synchronized long addBundle(String phone, int typeId, String comment, String address, double lat, double lon, String state) {
        JsonObject point = new JsonObject();
        point.addProperty("address", address);
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        JsonArray points = new JsonArray();
        points.add(point);
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
        JsonObject bundle = new JsonObject();
        bundle.addProperty("id", nextId);
        bundle.addProperty("client_phone", digits(phone));
        bundle.addProperty("order_bundle_type_id", typeId);
        bundle.addProperty("duration", 60);
        bundle.addProperty("comment", comment);
        bundle.add("addresses", points);
        bundle.add("requirements", new JsonArray());
        bundle.addProperty("state", state);
        bundle.addProperty("start_time_iso8601", now);
        bundle.addProperty("finish_time_iso8601", now);
        bundles.put(nextId, bundle);
        return nextId++;
    }

    /** Plays the dispatcher sending a vehicle on a bundle: an order of the bundle from its address, in a state ("NEW", "CREW_ASSIGNED", "FINISHED", ...); its id. */
    public synchronized long addBundleOrder(long bundleId, String state) {
        JsonObject bundle = bundles.get(bundleId);
        JsonObject order = new JsonObject();
        order.addProperty("orderId", nextId);
        order.addProperty("state", state);
        order.add("addresses", bundle.get("addresses").deepCopy());
        order.addProperty("comment", bundle.get("comment").getAsString());
        if (!bundle.has("orders")) bundle.add("orders", new JsonArray());
        bundle.getAsJsonArray("orders").add(order);
        return nextId++;
    }

    /** A bundle's state ("new", "confirmed", "completed", "aborted"); null for none. */
    public synchronized String bundleState(long id) {
        return bundles.containsKey(id) ? bundles.get(id).get("state").getAsString() : null;
    }

    /** Plays the dispatcher moving a bundle to a state (e.g. "completed"). */
    public synchronized void setBundleState(long id, String state) {
        bundles.get(id).addProperty("state", state);
    }

    /** Plays the service having checked an address the client proposed: kept in a state ("confirmed", "rejected"). */
    public synchronized void addNewAddress(String phone, String city, String street, String house, String state) {
        JsonObject a = new JsonObject();
        a.addProperty("new_address_id", nextId);
        a.addProperty("client_phone", digits(phone));
        a.addProperty("city", city);
        a.addProperty("street", street);
        a.addProperty("house", house);
        a.addProperty("state", state);
        newAddresses.put(nextId++, a);
    }

    /** Adds a car of the vehicle sharing tariff {@code crewGroup}, free to book, standing at the point. */
    public synchronized void addSharingCar(long carId, int crewGroup, String mark, String model, String number, double lat, double lon) {
        JsonObject car = new JsonObject();
        car.addProperty("car_id", carId);
        car.addProperty("car_mark", mark);
        car.addProperty("car_model", model);
        car.addProperty("car_color", "");
        car.addProperty("car_number", number);
        car.addProperty("crew_group_id", crewGroup);
        car.addProperty("lat", lat);
        car.addProperty("lon", lon);
        sharingCars.add(car);
    }

    /** Another client books the car: it leaves the free cars. */
    public synchronized void bookSharingCar(long carId, String phone) {
        for (JsonObject car : sharingCars) if (car.get("car_id").getAsLong() == carId) car.addProperty("booked_by", phone);
    }

    /** Adds a parking of the vehicle sharing tariff {@code crewGroup} where a rent may end. */
    public synchronized void addParking(long parkingId, int crewGroup, String name, double lat, double lon) {
        JsonObject parking = new JsonObject();
        parking.addProperty("parking_id", parkingId);
        parking.addProperty("crew_group_id", crewGroup);
        parking.addProperty("name", name);
        parking.addProperty("lat", lat);
        parking.addProperty("lon", lon);
        parkings.add(parking);
    }

    /** Sets a flag of a signed-in client's info (e.g. "can_use_special_transport"). */
    public synchronized void setClientFlag(String phone, String name, boolean value) {
        clients.get(digits(phone)).addProperty(name, value);
    }

    /** Sets a flag of a tariff (e.g. "special_transport" for order bundles). */
    public synchronized void setCrewGroupFlag(int id, String name, boolean value) {
        for (JsonElement g : crewGroups) {
            if (g.getAsJsonObject().get("id").getAsInt() == id) g.getAsJsonObject().addProperty(name, value);
        }
    }

    /** Adds an item (JSON text) of an account screen's kind, e.g. "news", "polls", "achievements", "promo_codes". */
    public synchronized void addAccountItem(String kind, String json) {
        accountItems(kind).add(JsonParser.parseString(json));
    }

    /** The items of that kind the server keeps, as added or recorded (a copy). */
    public synchronized JsonArray accountItemsSeen(String kind) {
        return accountItems(kind).deepCopy();
    }

    /** Sets fields (JSON text) of a signed-up client's info, e.g. its referral code. */
    public synchronized void updateClient(String phone, String json) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            clients.get(digits(phone)).add(e.getKey(), e.getValue());
        }
    }

    /** Whether the server still has an account for that phone. */
    public synchronized boolean hasClient(String phone) {
        return clients.containsKey(digits(phone));
    }

    JsonArray accountItems(String kind) {
        return accountItems.computeIfAbsent(kind, k -> new JsonArray());
    }

    /** A card the client added on the payment gate, with the discounts (JSON text) the gate gives it; its id. */
    public synchronized String addCard(String phone, String number, String discounts) {
        JsonObject given = new JsonObject();
        given.addProperty("card_number", number);
        given.addProperty("phone", phone);
        JsonObject card = PaymentRoutes.newCard(this, given);
        card.add("discounts", JsonParser.parseString(discounts));
        return card.get("id").getAsString();
    }

    public synchronized void setClockAhead(long millis) {
        clockAheadMillis = millis;
    }

    /** Other client accounts the phone may use (a company's), listed after its own. */
    public synchronized void addClientAccount(String phone, String json) {
        otherAccounts.computeIfAbsent(digits(phone), p -> new JsonArray()).add(JsonParser.parseString(json));
    }

    /** The status each payment answers ("pending" until a test sets "success" or "failed"). */
    public synchronized void setPaymentStatus(String status) {
        paymentStatus = status;
    }

    /** The gate's card agreement text (a link or the agreement itself), "" until a test sets it. */
    public synchronized void setCardAgreement(String text) {
        cardAgreement = text;
    }

    /** The payments the gate holds (their attributes: amount, order_id, card_id, ...), oldest first. */
    public synchronized List<JsonObject> gatePayments() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : payments.values()) list.add(p.getAsJsonObject("attributes").deepCopy());
        return list;
    }

    /** Adds an operation to a client's account history: kind 0 is the cashless account, 1 the bonus one. */
    public synchronized void addAccountOperation(String phone, int accountKind, String operType, String kind, double sum, String name) {
        JsonObject operation = new JsonObject();
        operation.addProperty("id", nextId++);
        operation.addProperty("client_phone", digits(phone));
        operation.addProperty("account_kind", accountKind);
        operation.addProperty("oper_type", operType);
        operation.addProperty("kind", kind);
        operation.addProperty("sum", sum);
        operation.addProperty("name", name);
        operation.addProperty("create_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        accountOperations.add(operation);
    }

    // ---- the dispatcher's side of an order in progress (DispatchRoutes answers the app) ----

    /** The dispatcher assigns a crew to the order: its driver, car and where the car stands. */
    public synchronized void assignCrew(long orderId, long crewId, String driver, String driverPhone, String car,
                                        String carNumber, double lat, double lon) {
        JsonObject crew = new JsonObject();
        crew.addProperty("crew_id", crewId);
        crew.addProperty("driver_name", driver);
        crew.addProperty("driver_phone", driverPhone);
        crew.addProperty("car_mark", car);
        crew.addProperty("car_number", carNumber);
        crew.addProperty("lat", lat);
        crew.addProperty("lon", lon);
        orders.get(orderId).add("crew_info", crew);
        setOrderState(orderId, "crew_assigned");
    }

    /** On an auction order a crew offers to take it at its price, for a minute. */
    public synchronized void offerCrew(long orderId, int crewId, String driver, String car, String carNumber, double cost) {
        JsonObject order = orders.get(orderId);
        JsonObject crew = new JsonObject();
        crew.addProperty("crew_id", crewId);
        crew.addProperty("driver_name", driver);
        crew.addProperty("car_mark", car);
        crew.addProperty("car_number", carNumber);
        crew.addProperty("driver_cost", cost);
        SimpleDateFormat compact = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        crew.addProperty("offer_time", compact.format(new Date()));
        crew.addProperty("timeout", compact.format(new Date(System.currentTimeMillis() + 60000)));
        order.addProperty("is_auction", true);
        if (!order.has("auction_drivers")) order.add("auction_drivers", new JsonArray());
        order.getAsJsonArray("auction_drivers").add(crew);
    }

    /** The order moves on (e.g. "crew_at_place", "client_inside"). */
    public synchronized void setOrderState(long orderId, String state) {
        moveOrder(orders.get(orderId), state);
    }

    /** The dispatcher aborts the order, telling the client why (its state's abort_reason). */
    public synchronized void abortOrder(long orderId, String reason) {
        orders.get(orderId).addProperty("abort_reason", reason);
        moveOrder(orders.get(orderId), "aborted");
    }

    /** The assigned crew's car moves; the point joins the order's track. */
    public synchronized void moveCar(long orderId, double lat, double lon) {
        JsonObject crew = orders.get(orderId).getAsJsonObject("crew_info");
        crew.addProperty("lat", lat);
        crew.addProperty("lon", lon);
        JsonObject point = new JsonObject();
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        tracks.computeIfAbsent(orderId, id -> new JsonArray()).add(point);
    }

    /** Adds a kind of road event, lasting the given minutes once reported. */
    public synchronized void addRoadEventType(long id, String name, int minutes) {
        JsonObject type = new JsonObject();
        type.addProperty("id", id);
        type.addProperty("name", name);
        type.addProperty("duration", minutes);
        type.addProperty("icon", 0);
        roadEventTypes.add(type);
    }

    /** A road event of a known type is reported at a point from now for its type's duration. */
    public synchronized void addRoadEvent(long typeId, double lat, double lon, String comment) {
        int minutes = 0;
        for (JsonElement t : roadEventTypes) {
            if (t.getAsJsonObject().get("id").getAsLong() == typeId) minutes = t.getAsJsonObject().get("duration").getAsInt();
        }
        SimpleDateFormat compact = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        JsonObject event = new JsonObject();
        event.addProperty("id", nextId++);
        event.addProperty("road_event_type_id", typeId);
        event.addProperty("start_time", compact.format(new Date(System.currentTimeMillis() - 60000)));
        event.addProperty("finish_time", compact.format(new Date(System.currentTimeMillis() + minutes * 60000L)));
        event.addProperty("lat", lat);
        event.addProperty("lon", lon);
        event.addProperty("comment", comment);
        roadEvents.add(event);
    }

    /** The road events as the server keeps them: each one's comment, or "" without one. */
    public synchronized List<String> roadEventComments() {
        List<String> comments = new ArrayList<>();
        for (JsonElement e : roadEvents) {
            JsonElement c = e.getAsJsonObject().get("comment");
            comments.add(c == null || c.isJsonNull() ? "" : c.getAsString());
        }
        return comments;
    }

    /** The sums of the invoices clients asked for. */
    public synchronized List<Double> invoiceSums() {
        List<Double> sums = new ArrayList<>();
        for (JsonObject invoice : invoices) sums.add(invoice.get("sum").getAsDouble());
        return sums;
    }

    /** Adds a reason that the client can give for cancelling. */
    public synchronized void addCancelReason(int id, String name) {
        JsonObject reason = new JsonObject();
        reason.addProperty("id", id);
        reason.addProperty("name", name);
        cancelReasons.add(reason);
    }

    /** A field of an order as the server keeps it (e.g. "state", "order_cancel_reason_id"), or null. */
    public synchronized String orderField(long orderId, String name) {
        JsonObject order = orders.get(orderId);
        return order == null || !order.has(name) ? null : order.get(name).getAsString();
    }

    /** An order as the server keeps it (a copy), or null. */
    public synchronized JsonObject order(long orderId) {
        JsonObject order = orders.get(orderId);
        return order == null ? null : order.deepCopy();
    }

    /** How many requests the app has sent with the key (the main API's, e.g. getOptimalCrewsRequest; a path's last segment); all with null. */
    public synchronized int requests(String key) {
        return key == null ? requests.values().stream().mapToInt(Integer::intValue).sum() : requests.getOrDefault(key, 0);
    }

    /** How many photos came with the rating of the order. */
    public synchronized int feedbackPhotos(long orderId) {
        JsonObject order = orders.get(orderId);
        return order == null || !order.has("feedback") ? 0 : order.getAsJsonObject("feedback").getAsJsonArray("photos").size();
    }

    /** The driver of the order writes to its client. */
    public synchronized void driverWrites(long orderId, String text) {
        DispatchRoutes.addMessage(this, orderId, orders.get(orderId).get("client_phone").getAsString(), "driver", "client", text);
    }

    /** The dispatcher writes to a client. */
    public synchronized void dispatcherWrites(String phone, String text) {
        DispatchRoutes.addMessage(this, 0, digits(phone), "operator", "client", text);
    }

    /** The dispatcher puts another client's order into the order's car (a combined order); the other order's id. */
    public synchronized long combineOrder(long orderId, double fromLat, double fromLon, double toLat, double toLon) {
        return DispatchRoutes.combine(this, orderId, fromLat, fromLon, toLat, toLon);
    }

    /** The texts a client sent in the order's driver chat, or to the dispatcher with orderId 0. */
    public synchronized List<String> clientTexts(String phone, long orderId) {
        List<String> texts = new ArrayList<>();
        for (JsonObject m : chat) {
            if (m.get("order_id").getAsLong() == orderId && m.get("client_phone").getAsString().equals(digits(phone))
                    && m.get("sender_type").getAsString().equals("client")) texts.add(m.get("text").getAsString());
        }
        return texts;
    }

    /** The dispatcher closes the order as finished with its bill. */
    public synchronized void finishOrder(long orderId, double sum) {
        JsonObject bill = new JsonObject();
        bill.addProperty("sum", sum);
        bill.addProperty("cash_sum", sum);
        // The trip: the kilometres between its stops and the minutes since it was created.
        JsonObject order = orders.get(orderId);
        JsonArray stops = order.has("addresses") ? order.getAsJsonArray("addresses") : new JsonArray();
        double km = 0;
        for (int i = 1; i < stops.size(); i++) {
            JsonObject a = stops.get(i - 1).getAsJsonObject(), b = stops.get(i).getAsJsonObject();
            km += metres(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), b.get("lat").getAsDouble(), b.get("lon").getAsDouble()) / 1000;
        }
        bill.addProperty("trip_distance", Math.round(km * 10) / 10.0);
        try {
            long created = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(order.get("create_time").getAsString()).getTime();
            bill.addProperty("trip_time", (System.currentTimeMillis() - created) / 60000);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        order.add("bill", bill);
        setOrderState(orderId, "finished");
    }

    /** Adds a requirement (JSON text) of the tariffs, e.g. the tip ({"tips": true, ...}). */
    public synchronized void addRequirement(String json) {
        requirements.add(JsonParser.parseString(json));
    }

    /** A photo (a small PNG of one colour the stand-in makes) among the client's feedback on the rated order, as the app sends one. */
    public synchronized void addFeedbackPhoto(long orderId, int number, int rgb) {
        HistoryRoutes.keepPhoto(orders.get(orderId), number, HistoryRoutes.png(rgb));
    }

    /** A fiscal receipt of the order (kind: order_payment, tips or cancel_order_penalty) at the url, as its state lists them. */
    public synchronized void addFiscalOperation(long orderId, String kind, String url) {
        JsonObject order = orders.get(orderId);
        if (!order.has("fiscal_operations")) order.add("fiscal_operations", new JsonArray());
        JsonObject operation = new JsonObject();
        operation.addProperty("kind", kind);
        operation.addProperty("url", url);
        order.getAsJsonArray("fiscal_operations").add(operation);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        requests.merge(path.get(path.size() - 1), 1, Integer::sum);
        String body = request.getBody().readUtf8();
        JsonObject json = body.isEmpty() ? new JsonObject() : body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        if (!body.isEmpty() && !body.startsWith("{")) json.addProperty("form", body);
        try {
            switch (path.get(0)) {
                case "taxi_caller_api":
                    return main(path.get(path.size() - 1), url, request, json);
                case "payment":
                    return payment(request.getMethod(), path.subList(3, path.size()), url, json);
                case "api":
                    return push(request.getMethod(), path.subList(2, path.size()), json);
                case "geocode":
                    return geocoder(path.get(path.size() - 1), url);
                case "tiles":
                    return tile();
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    // ---- main API ----

    private MockResponse main(String key, HttpUrl url, RecordedRequest request, JsonObject body) {
        String phone = digits(url.queryParameter("phone"));
        String client = clientOf(request.getHeader("X-Auth"));
        for (Routes part : PARTS) {
            MockResponse answer = part.main(this, key, url, request, body, client);
            if (answer != null) return answer;
        }
        JsonObject data = new JsonObject();
        switch (key) {
            case "getStartAuthRequest":
            case "startPasswordRecoveryRequest":
                if (phone.isEmpty()) return reply(NOT_AUTHORIZED, null);
                smsCodes.put(phone, String.format(Locale.US, "%04d", random.nextInt(10000)));
                return reply(OK, data);
            case "getFinishAuthRequest":
            case "getFastAuthRequest":
            case "finishPasswordRecoveryRequest": {
                String sent = smsCodes.get(phone);
                boolean verified = "true".equals(url.queryParameter("verify_disabled"));
                if (!verified) {
                    if (sent == null) return reply(NO_CODE_ASKED, null);
                    // Main path: the "code" parameter; fastAuth sends the code in another field.
                    verified = url.queryParameterValues("code").contains(sent) || (!key.equals("getFinishAuthRequest")
                            && url.queryParameterNames().stream().anyMatch(n -> url.queryParameterValues(n).contains(sent)));
                    if (!verified) return reply(WRONG_CODE, null);
                }
                smsCodes.remove(phone);
                String token = UUID.randomUUID().toString();
                tokens.put(token, phone);
                clients.computeIfAbsent(phone, p -> newClient(p, url.queryParameter("name")));
                data.addProperty("auth_token", token);
                data.addProperty("phone", phone);
                data.addProperty("login", phone);
                data.addProperty("password", token.substring(0, 8));
                return reply(OK, data);
            }
            case "getServerTimeRequest":
                data.addProperty("server_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() + clockAheadMillis)));
                return reply(OK, data);
            case "getGroupRequest":
                data.add("vtm_list", taxiServices.deepCopy());
                return reply(OK, data);
            case "getTaxiInfoRequest":
                for (JsonElement vtm : taxiServices) {
                    if (vtm.getAsJsonObject().get("tm_key").getAsString().equals(request.getHeader("X-TM-Key"))) {
                        data.addProperty("description", vtm.getAsJsonObject().get("company_name").getAsString());
                        for (String contact : new String[]{"phone", "email", "url"}) {
                            if (vtm.getAsJsonObject().has(contact)) data.add(contact, vtm.getAsJsonObject().get(contact));
                        }
                        // The tariffs' page: each tariff the server prices, with its minimum.
                        StringBuilder tariffs = new StringBuilder("<body>");
                        for (JsonElement g : crewGroups) {
                            tariffs.append("<p>").append(g.getAsJsonObject().get("name").getAsString()).append(": from ")
                                    .append(Math.round(g.getAsJsonObject().get("min_cost").getAsDouble())).append("</p>");
                        }
                        data.addProperty("tariffs", tariffs.append("</body>").toString());
                        return reply(OK, data);
                    }
                }
                return reply(NOT_AUTHORIZED, null);
            case "getRequirementsRequest":
                data.add("crew_props", requirements.deepCopy());
                return reply(OK, data);
            case "getOptionsRequest":
                return reply(OK, customization.deepCopy());
            case "getCrewGroupsRequest":
                data.add("crew_groups", crewGroups.deepCopy());
                return reply(OK, data);
            case "getAddressesLikeRequest":
            case "getAddressesInRadiusRequest": {
                String text = key.equals("getAddressesLikeRequest") ? url.queryParameter("search_text")
                        : body.has("search_text") ? body.get("search_text").getAsString() : null;
                Double lat = key.equals("getAddressesLikeRequest") ? number(url.queryParameter("lat")) : number(body, "lat");
                Double lon = key.equals("getAddressesLikeRequest") ? number(url.queryParameter("lon")) : number(body, "lon");
                Double radius = key.equals("getAddressesLikeRequest") ? number(url.queryParameter("radius")) : number(body, "radius");
                data.add("addresses", findAddresses(text, lat, lon, radius));
                data.add("entrance_points", new JsonArray());
                return reply(OK, data);
            }
            case "calcOrderCostRequest": {
                // Each tariff asked for costs its minimum plus PRICE_PER_KM for each kilometre between the stops.
                JsonArray stops = body.has("addresses") ? body.getAsJsonArray("addresses") : new JsonArray();
                double km = 0;
                for (int i = 1; i < stops.size(); i++) {
                    JsonObject a = stops.get(i - 1).getAsJsonObject(), b = stops.get(i).getAsJsonObject();
                    km += metres(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(),
                            b.get("lat").getAsDouble(), b.get("lon").getAsDouble()) / 1000;
                }
                JsonArray costs = new JsonArray();
                for (JsonElement g : crewGroups) {
                    int id = g.getAsJsonObject().get("id").getAsInt();
                    boolean asked = body.has("crew_groups_ids") ? body.getAsJsonArray("crew_groups_ids").contains(g.getAsJsonObject().get("id"))
                            : !body.has("crew_group") || body.get("crew_group").getAsInt() == id;
                    if (!asked) continue;
                    JsonObject cost = new JsonObject();
                    cost.addProperty("crew_group_id", id);
                    long full = Math.round(g.getAsJsonObject().get("min_cost").getAsDouble() + km * PRICE_PER_KM);
                    // The client's promo code (PromoRoutes) takes its bonus off; the full price shows crossed out.
                    double off = Math.min(PromoRoutes.discount(this, client, body), full);
                    cost.addProperty("cost", full - off);
                    if (off > 0) {
                        JsonObject discount = new JsonObject();
                        discount.addProperty("crossed_out_sum", full);
                        cost.add("discount_info", discount);
                    }
                    costs.add(cost);
                }
                data.add("costs", costs);
                data.addProperty("is_prize", false);
                data.add("routes", new JsonArray());
                return reply(OK, data);
            }
        }
        // Everything below needs a signed-in client.
        if (client == null) return reply(NOT_AUTHORIZED, null);
        JsonObject order = orders.get(orderId(url, body));
        switch (key) {
            case "getClientInfoRequest": {
                JsonArray list = new JsonArray();
                list.add(clients.get(client).deepCopy());
                if (otherAccounts.containsKey(client)) list.addAll(otherAccounts.get(client).deepCopy());
                data.add("clients", list);
                return reply(OK, data);
            }
            case "updateClientInfoRequest":
                for (Map.Entry<String, JsonElement> e : body.entrySet()) clients.get(client).add(e.getKey(), e.getValue());
                return reply(OK, data);
            case "getUserAgreementsRequest":
                data.add("user_agreements", new JsonArray());
                return reply(OK, data);
            case "getDeleteAccountRequest":
                clients.remove(client);
                tokens.values().removeIf(client::equals);
                return reply(OK, data);
            case "getCreateOrderRequest": {
                String lock = request.getHeader("duplicate-lock");
                Long id = lock == null ? null : orderLocks.get(lock);
                if (id == null) {
                    id = nextId++;
                    JsonObject created = body.deepCopy();
                    created.addProperty("order_id", id);
                    created.addProperty("client_phone", client);
                    created.addProperty("state", "new");
                    created.addProperty("create_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
                    created.addProperty("client_can_cancel_order", true);
                    // Created through the client API, i.e. by the app (not by a dispatcher).
                    created.addProperty("is_obsavan_order", true);
                    // An order of a special transport tariff is one of special transport.
                    for (JsonElement g : crewGroups) {
                        JsonObject group = g.getAsJsonObject();
                        if (group.get("id").equals(body.get("crew_group")) && group.has("special_transport")) created.add("special_transport", group.get("special_transport"));
                    }
                    orders.put(id, created);
                    if (lock != null) orderLocks.put(lock, id);
                }
                data.addProperty("order_id", id);
                data.addProperty("can_create_order", true);
                return reply(OK, data);
            }
            case "getMyOrdersRequest":
            case "getOrdersHistoryRequest": {
                boolean history = key.equals("getOrdersHistoryRequest");
                JsonArray list = new JsonArray();
                for (JsonObject o : orders.values()) {
                    String state = o.get("state").getAsString();
                    boolean closed = state.equals("finished") || state.equals("aborted");
                    if (client.equals(o.get("client_phone").getAsString()) && closed == history) list.add(DispatchRoutes.state(o));
                }
                data.add("orders", list);
                return reply(OK, data);
            }
        }
        // Order requests: the order must exist and belong to this client.
        if (order == null || !client.equals(order.get("client_phone").getAsString())) return reply(NO_ORDER, null);
        String state = order.get("state").getAsString();
        boolean closed = state.equals("finished") || state.equals("aborted");
        switch (key) {
            case "getOrderStateRequest":
                return reply(OK, DispatchRoutes.state(order));
            case "getFactOrderRouteRequest":
                data.add("route", tracks.getOrDefault(orderId(url, body), new JsonArray()).deepCopy());
                return reply(OK, data);
            case "updateOrderRequest":
                if (closed) return reply(ORDER_CLOSED, null);
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (!e.getKey().equals("order_id")) order.add(e.getKey(), e.getValue());
                }
                data.addProperty("can_create_order", true);
                return reply(OK, data);
            case "cancelOrderRequest":
                return closed ? reply(ORDER_CLOSED, null) : moveOrder(order, "aborted");
            case "clientStartOrderRequest":
                return closed ? reply(ORDER_CLOSED, null) : moveOrder(order, "client_inside");
            case "clientFinishOrderRequest":
                return closed ? reply(ORDER_CLOSED, null) : moveOrder(order, "finished");
            case "clientIsComingRequest":
                if (!closed) order.addProperty("client_is_coming", true);
                return reply(closed ? ORDER_CLOSED : OK, data);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    MockResponse moveOrder(JsonObject order, String state) {
        order.addProperty("state", state);
        order.addProperty("client_can_cancel_order", state.equals("new"));
        if (state.equals("finished") || state.equals("aborted")) {
            order.addProperty("finish_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        }
        return reply(OK, new JsonObject());
    }

    JsonObject newClient(String phone, String name) {
        JsonObject info = new JsonObject();
        info.addProperty("id", clients.size() + 1);
        info.addProperty("name", name == null ? "" : name);
        info.addProperty("phone", phone);
        info.addProperty("balance", 0);
        info.addProperty("bonus_balance", 0);
        return info;
    }

    /** X-Auth carries a token that sign-in gave out, or the phone of a client who signed in. */
    String clientOf(String auth) {
        if (auth == null) return null;
        if (tokens.containsKey(auth)) return tokens.get(auth);
        String phone = digits(auth);
        return clients.containsKey(phone) ? phone : null;
    }

    static long orderId(HttpUrl url, JsonObject body) {
        String id = url.queryParameter("order_id");
        if (id == null && body.has("order_id")) id = body.get("order_id").getAsString();
        try {
            return id == null ? -1 : Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    JsonArray findAddresses(String text, Double lat, Double lon, Double radius) {
        JsonArray found = new JsonArray();
        for (JsonObject a : addresses) {
            String label = (a.get("city").getAsString() + " " + a.get("street").getAsString() + " "
                    + a.get("house").getAsString()).toLowerCase(Locale.ROOT);
            boolean match;
            if (text != null && !text.trim().isEmpty()) {
                match = true;
                for (String word : text.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
                    match &= label.contains(word);
                }
            } else {
                match = lat != null && lon != null
                        && metres(lat, lon, a.get("lat").getAsDouble(), a.get("lon").getAsDouble())
                        <= (radius == null || radius <= 0 ? 100 : radius);
            }
            if (match) found.add(a.deepCopy());
        }
        return found;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- payment gate (JSON:API) ----

    private MockResponse payment(String method, List<String> path, HttpUrl url, JsonObject body) {
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("getCardsRequest") && method.equals("GET")) {
            String phone = digits(url.queryParameter("phone"));
            JsonArray list = new JsonArray();
            for (JsonObject card : cards.values()) {
                if (phone.equals(card.getAsJsonObject("attributes").get("phone").getAsString())) list.add(card.deepCopy());
            }
            return jsonApi(list, null);
        }
        if (first.equals("getCardsRequest") && method.equals("POST")) {
            JsonObject given = body.getAsJsonObject("data").getAsJsonObject("attributes");
            if (given.get("card_number").getAsString().isEmpty()) {
                // No card data: the card is entered on the gate's own page (web form), kept as an authorization.
                JsonObject authorization = new JsonObject();
                authorization.addProperty("type", "authorizations");
                authorization.addProperty("id", String.valueOf(nextId++));
                JsonObject attributes = new JsonObject();
                attributes.addProperty("confirmation", "web_form");
                attributes.addProperty("authorization_path", PaymentRoutes.gatePage(url, "card_form", authorization.get("id").getAsString()));
                authorization.add("attributes", attributes);
                cardForms.put(authorization.get("id").getAsString(), digits(given.has("phone") ? given.get("phone").getAsString() : ""));
                return jsonApi(authorization, null);
            }
            if (PaymentRoutes.refused(given)) return new MockResponse().setResponseCode(422);
            return jsonApi(PaymentRoutes.newCard(this, given).deepCopy(), null);
        }
        if (first.equals("card_form") && path.size() == 2 && cardForms.containsKey(path.get(1))) {
            // The gate's card page: its form posts the card back here; a refused card shows the form's answer.
            if (method.equals("GET")) return PaymentRoutes.page("<form method='post'>Card number <input name='card_number'/> Expiry <input name='card_expiry'/>"
                    + " CVC <input name='card_cvv'/> Holder <input name='card_holder'/><button type='submit'>Add card</button></form>");
            JsonObject given = new JsonObject();
            for (String name : new String[]{"card_number", "card_expiry", "card_cvv", "card_holder"}) given.addProperty(name, "");
            for (String pair : body.has("form") ? body.get("form").getAsString().split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                given.addProperty(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8) : "");
            }
            if (PaymentRoutes.refused(given)) return PaymentRoutes.page("<p>The card was refused</p>");
            given.addProperty("phone", cardForms.remove(path.get(1)));
            PaymentRoutes.newCard(this, given);
            // Done: the page sends the browser on to the return address.
            return new MockResponse().setResponseCode(302).setHeader("Location", PaymentRoutes.gatePage(url, "card_form", "done"));
        }
        if (first.equals("card_form")) return PaymentRoutes.page("<p>Card added</p>");
        if (first.equals("cards") && path.size() >= 2) {
            JsonObject card = cards.get(path.get(1));
            if (card == null) return new MockResponse().setResponseCode(404);
            if (path.size() == 2 && method.equals("DELETE")) {
                cards.remove(path.get(1));
                return new MockResponse().setResponseCode(204);
            }
            if (path.size() == 2 && method.equals("PATCH")) {
                JsonObject changed = body.getAsJsonObject("data").getAsJsonObject("attributes");
                for (Map.Entry<String, JsonElement> e : changed.entrySet()) card.getAsJsonObject("attributes").add(e.getKey(), e.getValue());
                return new MockResponse().setResponseCode(204);
            }
            if (path.size() == 3 && path.get(2).equals("discounts")) return jsonApi(card.has("discounts") ? card.get("discounts").deepCopy() : new JsonArray(), null);
            if (path.size() >= 4 && path.get(2).equals("payments") && method.equals("POST")) {
                if (!path.get(3).equals("balance")) return newPayment(path.get(1), body);
                // A top-up by card asks for 3-D Secure: the gate's page (secure3d) confirms it.
                MockResponse created = newPayment(path.get(1), body);
                JsonObject payment = payments.get(String.valueOf(nextId - 1));
                JsonObject meta = new JsonObject();
                meta.addProperty("confirmation", "web_form");
                meta.addProperty("confirmation_path", PaymentRoutes.gatePage(url, "secure3d", payment.get("id").getAsString()));
                payment.add("meta", meta);
                return created;
            }
        }
        if (first.equals("payment_aggregator") && method.equals("POST")) return newPayment(null, body);
        if (first.equals("secure3d") && path.size() == 2 && payments.containsKey(path.get(1))) {
            // The 3-D Secure page: the form posts back to the same address, which confirms the payment.
            if (method.equals("POST")) payments.get(path.get(1)).getAsJsonObject("meta").addProperty("confirmed", true);
            return PaymentRoutes.page(method.equals("POST") ? "<p>Payment confirmed</p>"
                    : "<form method='post'><p>Confirm the payment</p><button type='submit'>Confirm</button></form>");
        }
        if (first.equals("payments") && path.size() >= 2) {
            if (path.size() == 2 && method.equals("GET") && path.get(1).equals("order")) {
                String orderId = url.queryParameter("order_id");
                for (JsonObject p : payments.values()) {
                    if (String.valueOf(orderId).equals(p.getAsJsonObject("attributes").get("order_id").getAsString())) {
                        return jsonApi(withStatus(p), null);
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
            JsonObject p = payments.get(path.get(path.size() - 1).equals("confirm") ? path.get(path.size() - 2) : path.get(path.size() - 1));
            if (p == null) return new MockResponse().setResponseCode(404);
            if (method.equals("DELETE")) {
                payments.remove(p.get("id").getAsString());
                return new MockResponse().setResponseCode(204);
            }
            return jsonApi(withStatus(p), null);
        }
        if (first.equals("devices")) return jsonApi(new JsonObject(), null);
        if (first.equals("settings")) {
            JsonObject meta = new JsonObject();
            // The card agreement's text (settings/agreement), as a test's own call sets it.
            meta.addProperty("text", path.size() > 1 && path.get(1).equals("agreement") ? cardAgreement : "");
            return jsonApi(new JsonObject(), meta);
        }
        return new MockResponse().setResponseCode(404);
    }

    MockResponse newPayment(String cardId, JsonObject body) {
        JsonObject given = body.has("data") ? body.getAsJsonObject("data").getAsJsonObject("attributes") : body;
        JsonObject attributes = new JsonObject();
        for (String name : new String[]{"amount", "currency", "description", "order_id", "comission", "failed_reason", "finished", "failed_code"}) {
            attributes.add(name, given != null && given.has(name) ? given.get(name) : com.google.gson.JsonNull.INSTANCE);
        }
        attributes.addProperty("card_id", cardId);
        attributes.addProperty("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        JsonObject payment = new JsonObject();
        payment.addProperty("type", "payments");
        payment.addProperty("id", String.valueOf(nextId++));
        payment.add("attributes", attributes);
        payments.put(payment.get("id").getAsString(), payment);
        return jsonApi(withStatus(payment), null);
    }

    JsonObject withStatus(JsonObject payment) {
        JsonObject copy = payment.deepCopy();
        boolean unconfirmed = copy.has("meta") && !copy.getAsJsonObject("meta").has("confirmed");
        copy.getAsJsonObject("attributes").addProperty("status", unconfirmed ? "waiting_confirm" : paymentStatus);
        return copy;
    }

    // ---- push server ----

    /** What the push server holds for a device id (the client's phone) or a push token, or null. */
    public synchronized JsonObject device(String id) {
        JsonObject device = devices.get(id);
        return device == null ? null : device.deepCopy();
    }

    /** The push token status a client last sent to the main API (token_is_valid, push_enabled), or null. */
    public synchronized JsonObject pushStatus(String phone) {
        JsonObject status = pushStatus.get(digits(phone));
        return status == null ? null : status.deepCopy();
    }

    private MockResponse push(String method, List<String> path, JsonObject body) {
        if (path.isEmpty() || !path.get(0).equals("device_info")) return new MockResponse().setResponseCode(404);
        if (method.equals("POST")) {
            body.add("deleted_at", com.google.gson.JsonNull.INSTANCE);
            for (String id : new String[]{"device_id", "push_token"}) {
                if (body.has(id)) devices.put(body.get(id).getAsString(), body);
            }
            return json(200, body.deepCopy());
        }
        JsonObject device = path.size() > 1 ? devices.get(path.get(1)) : null;
        if (device == null) return new MockResponse().setResponseCode(404);
        if (method.equals("DELETE")) device.addProperty("deleted_at", new Date().getTime() / 1000);
        return json(200, device.deepCopy());
    }

    // ---- geocoder and locator ----

    private MockResponse geocoder(String method, HttpUrl url) {
        if (method.equals("geocoderSearchMethod")) return geocoderSearch(url);
        if (method.equals("locator") || url.queryParameter("geocode") == null) {
            if (located == null) return new MockResponse().setResponseCode(404);
            JsonObject point = new JsonObject();
            point.addProperty("lat", located[0]);
            point.addProperty("lon", located[1]);
            JsonObject location = new JsonObject();
            location.add("point", point);
            JsonObject reply = new JsonObject();
            reply.add("location", location);
            return json(200, reply);
        }
        String geocode = url.queryParameter("geocode");
        JsonArray found;
        String[] lonLat = geocode.split(",");
        if (lonLat.length == 2 && number(lonLat[0]) != null && number(lonLat[1]) != null) {
            found = findAddresses(null, number(lonLat[1]), number(lonLat[0]), null);
        } else {
            found = findAddresses(geocode, null, null, null);
        }
        JsonArray members = new JsonArray();
        for (JsonElement e : found) members.add(geoObject(e.getAsJsonObject()));
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return json(200, reply);
    }

    /**
     * The taxi service's own geocoder (geoclient.GeocoderClient): the addresses that match the text,
     * or, with no text, those at the point (the first as "address"), with this machine's time zone
     * (offset in minutes).
     */
    private MockResponse geocoderSearch(HttpUrl url) {
        JsonArray found = findAddresses(url.queryParameter("text"), number(url.queryParameter("lat")),
                number(url.queryParameter("lon")), number(url.queryParameter("radius")));
        JsonObject reply = new JsonObject();
        reply.add("addresses", found);
        if (found.size() > 0) reply.add("address", found.get(0));
        TimeZone zone = TimeZone.getDefault();
        reply.addProperty("timezone", zone.getID());
        reply.addProperty("utc_offset", zone.getRawOffset() / 60000);
        return json(200, reply);
    }

    private static JsonObject geoObject(JsonObject a) {
        String street = a.get("street").getAsString(), house = a.get("house").getAsString();
        JsonObject thoroughfare = new JsonObject();
        thoroughfare.addProperty("ThoroughfareName", street);
        JsonObject premise = new JsonObject();
        premise.addProperty("PremiseNumber", house);
        if (!house.isEmpty()) thoroughfare.add("Premise", premise);
        JsonObject locality = new JsonObject();
        locality.addProperty("LocalityName", a.get("city").getAsString());
        locality.add("Thoroughfare", thoroughfare);
        JsonObject country = new JsonObject();
        country.addProperty("AddressLine", a.get("city").getAsString() + ", " + street + (house.isEmpty() ? "" : ", " + house));
        country.add("Locality", locality);
        JsonObject details = new JsonObject();
        details.add("Country", country);
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", a.get("kind").getAsString());
        meta.add("AddressDetails", details);
        JsonObject metaProperty = new JsonObject();
        metaProperty.add("GeocoderMetaData", meta);
        JsonObject point = new JsonObject();
        point.addProperty("pos", a.get("lon").getAsDouble() + " " + a.get("lat").getAsDouble());
        JsonObject geo = new JsonObject();
        geo.addProperty("name", street + (house.isEmpty() ? "" : ", " + house));
        geo.addProperty("description", a.get("city").getAsString());
        geo.add("Point", point);
        geo.add("metaDataProperty", metaProperty);
        JsonObject member = new JsonObject();
        member.add("GeoObject", geo);
        return member;
    }

    // ---- tiles: one plain grey square for every tile ----

    private static MockResponse tile() {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) image.setRGB(x, y, Color.LIGHT_GRAY.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(png.toByteArray()));
    }

    // ---- helpers ----

    static MockResponse reply(int code, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add("data", data == null ? new JsonObject() : data);
        return json(200, reply);
    }

    static MockResponse jsonApi(JsonElement data, JsonObject meta) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        if (meta != null) reply.add("meta", meta);
        return json(200, reply);
    }

    static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Double number(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsDouble() : null;
    }

    /** TLS with the key in stubs/server and the certificate that the app bundles as its root. */
    private static SSLContext sslContext() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/server-key.pem")), "US-ASCII");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/res/raw/tm_ca_root_cert.pem"))));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
