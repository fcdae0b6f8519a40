package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.customization.CustomizationManager;
import app.location.LocationStore;
import app.order.OrderFacade;
import config.AuthManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.GoogleMapView;
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import server.ServerStandIn;
import start.Host;

/** The main screen (MainActivity) as a user opens and drives it, on the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /** LocationActivity's request code for the location settings check. */
    private static final int REQUEST_CHECK_SETTINGS = 4240;
    private final ServerStandIn server = new ServerStandIn();
    private Application application;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(1, "Economy", 100);
        server.addCrewGroup(2, "Comfort", 250);
        application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void signIn() {
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", "79990000001", null, null, null).blockingGet();
        auth.registerUser("79990000001", "Ann", server.sentCode("79990000001"), null, null, null, null, null).blockingGet();
    }

    /** The device is at the point: location permission, providers on, the fix that the location manager gives. */
    private void deviceAt(double lat, double lon) {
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

    /** The launcher loads the configuration and takes the device's location; then the main screen opens. */
    private MainActivity openMain() throws Exception {
        LocationStore.getInstance().reset();
        deviceAt(55.75, 37.61);
        Robolectric.buildActivity(InitialActivity.class).setup();
        deviceAt(55.75, 37.61);
        Host.idleUntil(() -> LocationStore.getInstance().getLocation() != null);
        // as the launcher does before it routes to the main screen
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        while (shadowOf(application).getNextStartedActivity() != null) {
            // what the launcher started is not followed here
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false);
        return activity;
    }

    @Test
    public void opensSignedOutOnAServiceWithoutSignIn() throws Exception {
        MainActivity activity = openMain();
        assertTrue(activity.findViewById(R.id.main_activity_view_group).isShown());
        Host.save(activity, new File("target/screens/main-signed-out.png"));
    }

    @Test
    public void theMapShowsTheClientsLocation() throws Exception {
        server.customize("map_type", "1");
        signIn();
        MainActivity activity = openMain();
        AbstractAddressMap map = MainActivity.getMapView(activity);
        assertTrue(map instanceof YandexMapView);
        assertTrue(map.isShown());
        MapGeoPosition camera = map.getCurrentPosition();
        assertEquals(55.75, camera.getLatitude(), 1e-6);
        assertEquals(37.61, camera.getLongitude(), 1e-6);
        Host.save(activity, new File("target/screens/main-map.png"));
    }

    @Test
    public void theMyLocationButtonTakesTheNewFixAsTheDeparture() throws Exception {
        server.customize("map_type", "1");
        server.customize("sync_orders_from_tm", "true");
        signIn();
        MainActivity activity = openMain();
        activity.findViewById(R.id.current_location_button_clickable).performClick();
        // The app asks to check the location settings; the user accepts them.
        activity.onActivityResult(REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        deviceAt(55.76, 37.62);
        Host.idleUntil(() -> OrderFacade.getInstance().getDepartureAddress() != null
                && OrderFacade.getInstance().getDepartureAddress().getLatitude() == 55.76);
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        assertEquals(55.76, departure.getLatitude(), 1e-6);
        assertEquals(37.62, departure.getLongitude(), 1e-6);
    }

    @Test
    public void theSettingsPickTheGoogleMap() throws Exception {
        server.customize("map_type", "6");
        signIn();
        MainActivity activity = openMain();
        assertTrue(MainActivity.getMapView(activity) instanceof GoogleMapView);
    }

    @Test
    public void theSideMenuOpensEachScreenItLists() throws Exception {
        signIn();
        MainActivity activity = openMain();
        Map<Integer, String> items = new LinkedHashMap<>();
        items.put(R.id.nav_item_orders_history, "ui.orders_history.OrdersHistoryActivity");
        items.put(R.id.nav_item_payment_methods, "view.activities.PaymentOptionsActivity");
        items.put(R.id.nav_item_favorites_addresses, "ui.favorite.FavoriteActivity");
        items.put(R.id.nav_item_new_addresses, "ui.new_addresses.NewAddressesActivity");
        items.put(R.id.nav_item_about_company, "view.activities.TaxiCompanyActivity");
        items.put(R.id.nav_item_tariffs, "ui.tariffs.TariffsActivity");
        items.put(R.id.nav_item_news, "ui.news.NewsActivity");
        items.put(R.id.nav_item_feedback, "ui.feedbacks.FeedbacksActivity");
        items.put(R.id.nav_item_settings, "ui.settings.SettingsActivity");
        items.put(R.id.nav_item_about, "ui.about.AboutActivity");
        items.put(R.id.nav_item_dispatcher_chat, "ui.dispatcher_chat.DispatcherChatActivity");
        for (Map.Entry<Integer, String> item : items.entrySet()) {
            activity.findViewById(item.getKey()).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(application).getNextStartedActivity();
            assertNotNull(item.getValue(), next);
            assertEquals("com.zenrenix.obsavan." + item.getValue(), next.getComponent().getClassName());
        }
    }
}
