/*
 * Drives the main activity under Robolectric with native graphics. Each test sets the test
 * server's customizations through the shared MainScreen rule, then signs in, opens the screen, and
 * checks what the user sees or what the app's singletons hold. Every test that customizes does so
 * before it calls signIn and openMain. The private helpers only forward to the rule, which owns
 * the server and the application. Several tests also write screenshots under target/screens.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.map.TrafficMapView;
import app.map2.MapSettings;
import app.order.OrderFacade;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.GoogleMapView;
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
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
    /**
     * JUnit builds a new test instance, and so a new rule, for each test, and runs the rule around
     * that test including setUp. The server and application read from it therefore belong to the
     * current test only.
     */
    @Rule
    public final MainScreen main = new MainScreen();
    /**
     * Taken from the same rule instance when the test object is built, so customizations made
     * through this field reach the server the rule serves to the app.
     */
    private final ServerStandIn server = main.server;
    private Application application;

    @Before
    public void setUp() throws Exception {
        // Read in setUp rather than at construction like server, which still falls within the
        // rule's wrapping of the test.
        application = main.application;
    }

    private void signIn() {
        main.signIn();
    }

    private MainActivity openMain() throws Exception {
        return main.openMain();
    }

    @Test
    public void opensSignedOutOnAServiceWithoutSignIn() throws Exception {
        // No signIn call comes first, so the screen opens signed out; only the main view group
        // being shown is asserted.
        MainActivity activity = openMain();
        assertTrue(activity.findViewById(R.id.main_activity_view_group).isShown());
        Host.save(activity, new File("target/screens/main-signed-out.png"));
    }

    @Test
    public void theMapShowsTheClientsLocation() throws Exception {
        // Customization value "1" selects the map kind the next assertions expect, a
        // YandexMapView.
        server.customize("map_type", "1");
        signIn();
        MainActivity activity = openMain();
        AbstractAddressMap map = MainActivity.getMapView(activity);
        assertTrue(map instanceof YandexMapView);
        assertTrue(map.isShown());
        // The camera's starting point is compared with the expected coordinates to within 1e-6
        // degrees.
        MapGeoPosition camera = map.getCurrentPosition();
        assertEquals(55.75, camera.getLatitude(), 1e-6);
        assertEquals(37.61, camera.getLongitude(), 1e-6);
        Host.save(activity, new File("target/screens/main-map.png"));
    }

    @Test
    public void aDoubleTapZoomsTheMapInOneLevel() throws Exception {
        server.customize("map_type", "1");
        signIn();
        MainActivity activity = openMain();
        YandexMapView mapView = (YandexMapView) MainActivity.getMapView(activity);
        // Reaches through the view's public mapView field into the MapKit map, so the camera zoom
        // can be read before and after the taps.
        com.yandex.mapkit.map.Map map = mapView.mapView.getMapWindow().getMap();
        float zoom = map.getCameraPosition().getZoom();
        // Two short taps on the map, 100 ms apart (to the map itself: the stand-in's MapKit view takes no
        // touches, so the screen's touch layer would not hand it the lifts).
        long now = SystemClock.uptimeMillis();
        // Each pass sends a down and an up 50 ms later. The first tap runs from now to now+50 and
        // the second from now+150 to now+200, which leaves the 100 ms gap between them.
        for (long t : new long[]{0, 150}) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(now + t, now + t, MotionEvent.ACTION_DOWN, 150, 150, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now + t, now + t + 50, MotionEvent.ACTION_UP, 150, 150, 0));
        }
        // The two taps must count as one double tap, raising the zoom by one level (for example
        // 10.0 to 11.0) within 1e-3.
        assertEquals(zoom + 1, map.getCameraPosition().getZoom(), 1e-3);
    }

    @Test
    public void theMyLocationButtonTakesTheNewFixAsTheDeparture() throws Exception {
        server.customize("map_type", "1");
        // Set together with the map type before signIn, like every customization in these tests.
        server.customize("sync_orders_from_tm", "true");
        signIn();
        MainActivity activity = openMain();
        // The app asks to check the location settings; the user accepts them.
        main.departureFromFix(activity, 55.76, 37.62);
        // OrderFacade is a singleton, so the departure the form took is read back from it rather
        // than from the screen.
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        assertEquals(55.76, departure.getLatitude(), 1e-6);
        assertEquals(37.62, departure.getLongitude(), 1e-6);
    }

    @Test
    public void theSettingsPickTheGoogleMap() throws Exception {
        // Value "6" yields a GoogleMapView, as the assertion below requires.
        server.customize("map_type", "6");
        signIn();
        MainActivity activity = openMain();
        assertTrue(MainActivity.getMapView(activity) instanceof GoogleMapView);
    }

    @Test
    public void theTwoGisMapTakesTheServicesZoomRange() throws Exception {
        // Value "5", with the offline map library switched on, yields the TrafficMapView cast
        // below; the zoom bounds go in as strings.
        server.customize("map_type", "5");
        server.customize("use_offline_map_library", "true");
        server.customize("map_min_zoom", "3");
        server.customize("map_max_zoom", "18");
        signIn();
        MainActivity activity = openMain();
        MapView map = ((TrafficMapView) MainActivity.getMapView(activity)).mapView;
        // The map zooms out no further than the service's minimum; its tiles are asked for up to its maximum.
        assertEquals(3, map.getMinZoomLevel(), 1e-6);
        assertEquals(18, map.getTileProvider().getTileSource().getMaximumZoomLevel());
        // The OSM and custom maps' tile source likewise.
        assertEquals(3, MapSettings.getInstance().getPrimaryMapProvider().getMinimumZoomLevel());
        assertEquals(18, MapSettings.getInstance().getPrimaryMapProvider().getMaximumZoomLevel());
    }

    @Test
    public void theSideMenuOpensEachScreenItLists() throws Exception {
        signIn();
        MainActivity activity = openMain();
        // A LinkedHashMap keeps insertion order, so the items are clicked in the order listed and
        // a failure points at the first item that opened nothing.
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
            // Advances the main looper's clock by 200 ms, so posted or delayed work from the click
            // runs before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Robolectric removes the intent it returns from its queue, so each pass sees only the
            // start caused by its own click.
            Intent next = shadowOf(application).getNextStartedActivity();
            // The expected class name serves as the failure message, naming the menu item that
            // started nothing.
            assertNotNull(item.getValue(), next);
            assertEquals("com.zenrenix.obsavan." + item.getValue(), next.getComponent().getClassName());
        }
    }
}
