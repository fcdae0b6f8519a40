package push;

import org.robolectric.RuntimeEnvironment;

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
}
