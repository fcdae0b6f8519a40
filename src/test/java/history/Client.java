package history;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.customization.CustomizationManager;
import app.location.LocationStore;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** What the history part's tests share: a signed-in client of one taxi service, past orders, the main menu, texts shown. */
final class Client {
    static final String PHONE = "79991234567";
    static final int ECONOMY = 1;

    private Client() {
    }

    /** What each test class holds as its rule: the stand-in started and the client signed in before each test, the stand-in stopped after. */
    static final class SignedIn extends ExternalResource {
        final ServerStandIn server = new ServerStandIn();

        @Override
        protected void before() throws Throwable {
            server.start();
            signIn(server);
        }

        @Override
        protected void after() {
            try {
                server.stop();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The taxi service with one tariff, its options, and the client signed in by SMS code. */
    static void signIn(ServerStandIn server) throws Exception {
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(ECONOMY, "Economy", 100);
        Host.nameNetworks(RuntimeEnvironment.getApplication());
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", PHONE, null, null, null).blockingGet();
        auth.registerUser(PHONE, "Ann", server.sentCode(PHONE), null, null, null, null, null).blockingGet();
        reload();
    }

    /** Loads what the server keeps for the client again (its info, the options, the tariffs). */
    static void reload() {
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
    }

    /** An order from Lenina 1 to Mira 10 created through OrderFacade; its id. */
    static long order() {
        return order(ECONOMY);
    }

    /** The same order of the tariff {@code crewType}; its id. */
    static long order(int crewType) {
        OrderFacade facade = OrderFacade.getInstance();
        DraraRexManager.getInstance().selectCrewTypeById(crewType);
        facade.resetUncreatedOrder();
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
        facade.requestPreliminaryInfo(null).blockingGet();
        return facade.createOrder().blockingGet().getOrderId();
    }

    static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Moscow", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }

    /**
     * Opens the screen as a user does: the main screen, its menu's item {@code itemId} tapped, and the
     * screen that the app starts for it.
     */
    static <T extends Activity> T openFromMenu(int itemId, Class<T> screen) throws Exception {
        return openFromMenu(Robolectric.buildActivity(MainActivity.class).setup().get(), itemId, screen);
    }

    /** The same from the main screen given. */
    static <T extends Activity> T openFromMenu(MainActivity main, int itemId, Class<T> screen) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        if (!Host.idleUntil(() -> main.findViewById(itemId) != null && main.findViewById(itemId).getVisibility() == View.VISIBLE)) {
            throw new AssertionError("the menu shows no item " + main.getResources().getResourceEntryName(itemId));
        }
        shadowOf(application).clearNextStartedActivities();
        main.findViewById(itemId).performClick();
        // The menu opens its item's screen a moment after the tap, as the drawer closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = Host.awaitNextStartedActivity(application);
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the menu item opened " + next);
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The orders history opened from the menu, its only order (a finished one) tapped: the screen showing its details. */
    static OrdersHistoryActivity openOnlyOrder() throws Exception {
        OrdersHistoryActivity activity = openFromMenu(R.id.nav_item_orders_history, OrdersHistoryActivity.class);
        if (!Host.idleUntil(() -> activity.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.history_recycler)).getChildCount() == 1)) {
            throw new AssertionError("the history lists no order");
        }
        ((RecyclerView) activity.findViewById(R.id.history_recycler)).getChildAt(0).performClick();
        if (!Host.idleUntil(() -> activity.findViewById(R.id.order_history_statistics_view) != null
                && activity.findViewById(R.id.order_history_statistics_view).isShown())) {
            throw new AssertionError("the order's details did not open");
        }
        return activity;
    }

    /**
     * The main screen on the service's map (map_type 1), opened as the launcher opens it once it has
     * the device's location fix at the point.
     */
    static MainActivity openMainWithMap(ServerStandIn server, double lat, double lon) throws Exception {
        server.customize("map_type", "1");
        reload();
        Host.deviceAt(lat, lon);
        Robolectric.buildActivity(InitialActivity.class).setup();
        Host.deviceAt(lat, lon);
        Host.idleUntil(() -> LocationStore.getInstance().getLocation() != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Its start ends as it asks for the crews around the departure (where it shows them).
        Host.idleUntilStarted(server, () -> server.requests("getOptimalCrewsRequest") > 0);
        return main;
    }

    /** The first view of the type under the view, or null. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (!view.isShown()) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
