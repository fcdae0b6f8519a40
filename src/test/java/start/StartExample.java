package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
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
        server.addTaxiService("tm-1", "City Taxi");
        // The service requires sign-in, so a signed-out client goes on to AuthActivity.
        server.customize("mandatory_registration", "true");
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
        // Robolectric's networks have no type name; a device names them as Android does ("WIFI", "MOBILE").
        for (NetworkInfo info : application.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
        List<String> chain = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        for (int step = 0; activity != null && step < 8; step++) {
            String name = activity.getClass().getSimpleName();
            chain.add(name);
            Intent next = awaitNextStartedActivity(application);
            save(activity, new File(dir, step + "-" + name + ".png"));
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        System.out.println("Activities: " + String.join(" -> ", chain));
    }

    /** The app loads over the network on its own threads: idle the main looper until it starts a screen (10 s at most). */
    private static Intent awaitNextStartedActivity(Application application) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
