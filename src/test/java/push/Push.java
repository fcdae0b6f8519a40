package push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** The setting the push tests share: the server stand-in with one taxi service, the device's networks named, a client signed in. */
final class Push {
    private Push() {
    }

    /** Starts the stand-in with the taxi service tm-1 and names the device's networks. */
    static ServerStandIn server() throws Exception {
        ServerStandIn server = new ServerStandIn();
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        Host.nameNetworks(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Signs the client in with the code the stand-in sent. */
    static void signIn(ServerStandIn server, String phone) {
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", phone, null, null, null).blockingGet();
        auth.registerUser(phone, "Ann", server.sentCode(phone), null, null, null, null, null).blockingGet();
    }

    /** The signed-in client's order from Lenina 1 to Mira 10 by the tariff Economy, created through OrderFacade as the main screen does; its id. */
    static long order(ServerStandIn server) {
        server.addCrewGroup(1, "Economy", 100);
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
        DraraRexManager.getInstance().selectCrewTypeById(1);
        OrderFacade facade = OrderFacade.getInstance();
        facade.resetUncreatedOrder();
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
        facade.requestPreliminaryInfo(null).blockingGet();
        return facade.createOrder().blockingGet().getOrderId();
    }

    private static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Moscow", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }

    /** Runs the service of that class the app started (as Android would), skipping others it started meanwhile. */
    static void runStarted(Class<? extends Service> type) throws Exception {
        Intent[] started = new Intent[1];
        assertTrue(type.getName(), Host.idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) started[0] = next;
            }
            return started[0] != null;
        }));
        Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }
}
