package dispatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.customization.CustomizationManager;
import app.ordertime.OrderTimeManager;
import clientinfo.ClientInfoManager;
import server.ServerStandIn;

/**
 * The part of the dispatch tests' setting that they share: a signed-in client on a fresh server
 * stand-in for each test, the order MainActivity creates through OrderFacade, and the order's screen.
 */
abstract class Dispatch {
    static final String PHONE = "79991234567";
    static final int ECONOMY = 1;

    final Application app = RuntimeEnvironment.getApplication();
    ServerStandIn server;

    @Before
    public void signIn() throws Exception {
        server = signedIn();
    }

    @After
    public void stopServer() throws Exception {
        ShadowChoreographer.setPaused(false);
        server.stop();
    }

    /** The order's screen that openOrder built, to destroy once it has finished. */
    ActivityController<SelectCrewActivity> orderScreen;

    /** Opens the active order's screen as the app does once the order is created. */
    SelectCrewActivity openOrder() {
        SelectCrewActivity.start(host(), null);
        orderScreen = Robolectric.buildActivity(SelectCrewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return orderScreen.get();
    }

    /** The taxi service switches a setting on; the app reads its settings again. */
    void switchOn(String setting) {
        server.customize(setting, "true");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
    }

    /** An order created with Ivan's Kia Rio assigned to it; its id. */
    long orderWithCrew() {
        long id = createOrder();
        server.assignCrew(id, 7, "Ivan", "79990000007", "Kia Rio", "A123BC", 55.71, 37.60);
        return id;
    }

    /** Taps one of the order screen's buttons. */
    static void tap(View button) {
        button.findViewById(R.id.order_button_clickable_back).performClick();
    }

    /** Lays a list out on a phone's screen so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** An activity to start the screens from, as the app's screens start each other. */
    static android.app.Activity host() {
        return org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    /** Starts the stand-in with one taxi service and tariff and signs the client in. */
    static ServerStandIn signedIn() throws Exception {
        ServerStandIn server = new ServerStandIn();
        start.Host.start(server);
        // A new app's dispatcher chat: no cursor left from an earlier test's server (each numbers its messages from 1).
        OrderFacade.getInstance().resetChatManager();
        server.addCrewGroup(ECONOMY, "Economy", 100);
        start.Host.signIn(server, "Ann", PHONE);
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        OrderTimeManager.getInstance().observeServerDate().blockingGet();
        return server;
    }

    /** An order from Lenina 1 to Mira 10, priced and created through OrderFacade; its id. */
    static long createOrder() {
        OrderFacade facade = OrderFacade.getInstance();
        DraraRexManager.getInstance().selectCrewTypeById(ECONOMY);
        facade.resetUncreatedOrder();
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
        facade.requestPreliminaryInfo(null).blockingGet();
        long id = facade.createOrder().blockingGet().getOrderId();
        // The orders the app knows are this server's (an earlier test's server numbered its own from 1 too).
        facade.refreshOrdersState(false).blockingGet();
        return id;
    }

    private static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Moscow", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }
}
