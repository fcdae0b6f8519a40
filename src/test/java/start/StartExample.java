package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.ServerStandIn;

/**
 * The start example: Robolectric plays the host. It starts the server stand-in, builds the launcher
 * activity from the manifest (so the real Application runs), idles the main looper, launches each
 * activity that the app starts in turn, writes a PNG of each screen under target/screens/ and prints
 * the chain of activities. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void startServer() throws Exception {
        server.start();
        // One taxi service that lets a signed-out client order, so the start goes on to the main screen.
        server.addTaxiService("tm-1", "City Taxi");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void startsTheApp() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Application application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
        List<String> chain = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        for (int step = 0; activity != null && step < 8; step++) {
            String name = activity.getClass().getSimpleName();
            chain.add(name);
            Intent next = Host.awaitNextStartedActivity(application);
            Host.save(activity, new File(dir, step + "-" + name + ".png"));
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        System.out.println("Activities: " + String.join(" -> ", chain));
    }
}
