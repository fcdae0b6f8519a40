package mainscreen;

import android.app.Application;

import config.AuthManager;

import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.ServerStandIn;
import start.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(1, "Economy", 100);
        server.addCrewGroup(2, "Comfort", 250);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void opensSignedOut() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false);
        Host.save(activity, new File("target/screens/main-signed-out.png"));
    }

    @Test
    public void opensSignedIn() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", "79990000001", null, null, null).blockingGet();
        auth.registerUser("79990000001", "Ann", server.sentCode("79990000001"), null, null, null, null, null).blockingGet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false);
        Host.save(activity, new File("target/screens/main-signed-in.png"));
    }
}
