package dispatch;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import app.customization.CustomizationManager;
import app.ordertime.OrderTimeManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import server.ServerStandIn;

/** The part of the dispatch tests' setting that they share: a signed-in client and the order MainActivity creates through OrderFacade. */
final class Dispatch {
    static final String PHONE = "79991234567";
    static final int ECONOMY = 1;

    private Dispatch() {
    }

    /** An activity to start the screens from, as the app's screens start each other. */
    static android.app.Activity host() {
        return org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    /** Starts the stand-in with one taxi service and tariff and signs the client in. */
    static ServerStandIn signedIn() throws Exception {
        start.Host.nameNetworks(org.robolectric.RuntimeEnvironment.getApplication());
        ServerStandIn server = new ServerStandIn();
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(ECONOMY, "Economy", 100);
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", PHONE, null, null, null).blockingGet();
        auth.registerUser(PHONE, "Ann", server.sentCode(PHONE), null, null, null, null, null).blockingGet();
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
