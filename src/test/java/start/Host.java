package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.vtm.selection.VtmCityManager;
import config.AuthManager;
import server.ServerStandIn;

/** The host's part that the start example and the job tests share: the device's network, waiting on the app's threads, screenshots. */
public final class Host {
    private Host() {
    }

    /** The app's singletons that keep a process's state (sign-in, configuration, city and service, orders, customization, connectivity). */
    private static final String[] SINGLETONS = {"com.zenrenix.obsavan.provider.application_provider.ApplicationProvider",
            "config.AuthManager", "app.customization.CustomizationManager", "app.vtm.selection.VtmCityManager",
            "clientinfo.ClientInfoManager", "app.order.OrderFacade", "app.push2.PushMessageHandler", "app.drararex.DraraRexManager",
            "company.cache.TaxiCompanyRepository", "requirements.RequirementsRepository", "app.payment.PaymentManager",
            "app.sharing.DralaRixOrderManager", "jaldato.JaldaToRepository", "app.location.LocationStore", "storage.DataStorage",
            "app.polls.PollStore", "app.media.MediaCache", "app.routes.RoutesState", "app.promotion.PromoCodeController", "interactor.Interactor",
            "com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrders",
            "com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrderTemplate"};

    /**
     * The app expects each launch in a new process (ObsavanApplication.restartApp exits for that); all tests share one JVM,
     * so a test that starts the app from the launcher first drops the singletons that an earlier test filled.
     */
    public static void freshProcess() throws Exception {
        for (String name : SINGLETONS) {
            java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A launch in a fresh process on a device with named networks, the stand-in serving one taxi service, "tm-1". */
    public static void start(ServerStandIn server) throws Exception {
        freshProcess();
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        nameNetworks(RuntimeEnvironment.getApplication());
    }

    /** Signs the client in as the sign-in screen does: service "tm-1" chosen, name and phone, then the code the stand-in sent. */
    public static void signIn(ServerStandIn server, String name, String phone) {
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials(name, phone, null, null, null).blockingGet();
        auth.registerUser(phone, name, server.sentCode(phone), null, null, null, null, null).blockingGet();
    }

    /** The device is at the point: location permission, providers on, the fix that the location manager gives. */
    public static void deviceAt(double lat, double lon) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /** Robolectric's networks have no type name; a device names them as Android does ("WIFI", "MOBILE"). */
    public static void nameNetworks(Application application) {
        for (NetworkInfo info : application.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
    }

    /** Idles the main looper until the condition holds (the app loads over the network on its own threads); 20 s at most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Idles until a screen's start is over: the condition holds, or for 3 s the app has sent the stand-in nothing and run
     * nothing on the main looper (its start's timers have fired by then); 20 s at most.
     */
    public static boolean idleUntilStarted(ServerStandIn server, BooleanSupplier condition) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        int requests = server.requests(null);
        for (int i = 0; i < 400; i++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (busy || server.requests(null) != requests) {
                requests = server.requests(null);
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= 3000) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The next activity that the app starts, waiting for it as {@link #idleUntil} does; null if none. */
    public static Intent awaitNextStartedActivity(Application application) throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(application).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Writes a PNG of the activity's window (with @GraphicsMode(NATIVE)). */
    public static void save(Activity activity, File file) throws Exception {
        file.getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView().getRootView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
