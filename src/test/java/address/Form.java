package address;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.customization.CustomizationManager;
import app.location.LocationStore;
import config.AuthManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.ServerStandIn;
import start.Host;

/**
 * What the address part's tests share: the server stand-in for each test, a signed-in client at Elm Street 13 whose
 * service geocodes with the Yandex geocoder.
 */
public abstract class Form {
    static final String PHONE = "79990000001";
    /** Where the device is: Elm Street 13. */
    static final double LAT = 55.76, LON = 37.62;
    final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        service(server);
        signIn(server);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The taxi service, its geocoder's settings (map centre, search box), two addresses the geocoder knows. */
    static void service(ServerStandIn server) {
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(1, "Economy", 100);
        server.addAddress("Springfield", "Evergreen Terrace", "742", 55.75, 37.61);
        server.addAddress("Springfield", "Elm Street", "13", LAT, LON);
        server.customize("map_type", "1");
        server.customize("map_latitude", String.valueOf(LAT));
        server.customize("map_longitude", String.valueOf(LON));
        server.customize("yandex_search_lat_offset", "0.1");
        server.customize("yandex_search_lon_offset", "0.1");
        server.customize("max_searched_items_count", "10");
        Host.nameNetworks(RuntimeEnvironment.getApplication());
    }

    static void signIn(ServerStandIn server) {
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", PHONE, null, null, null).blockingGet();
        auth.registerUser(PHONE, "Ann", server.sentCode(PHONE), null, null, null, null, null).blockingGet();
    }

    /** The launcher loads the configuration and takes the device's location; then the main screen opens. */
    static MainActivity openMain() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        LocationStore.getInstance().reset();
        Host.deviceAt(LAT, LON);
        Robolectric.buildActivity(InitialActivity.class).setup();
        Host.deviceAt(LAT, LON);
        Host.idleUntil(() -> LocationStore.getInstance().getLocation() != null);
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        while (shadowOf(application).getNextStartedActivity() != null) {
            // what the launcher started is not followed here
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> !departureShown(activity).isEmpty());
        return activity;
    }

    /** The main screen opened with its departure geocoded at the device's location. */
    static MainActivity openMainAtDeparture() throws Exception {
        MainActivity activity = openMain();
        Host.idleUntil(() -> !departureShown(activity).isEmpty());
        return activity;
    }

    /** The user taps the destination row ("To") and types the text into its search field; the search waits for the answer. */
    static void searchDestination(MainActivity activity, String text) throws Exception {
        openDestination(activity);
        ViewGroup box = activity.findViewById(R.id.arrival_address_container);
        EditText field = box.findViewById(R.id.address_name);
        field.requestFocus();
        field.setText(text);
        Host.idleUntil(() -> !found(activity).isEmpty() || activity.findViewById(R.id.suggested_nothing_found).isShown());
    }

    /** The user taps the destination row ("To"): its search opens. */
    static void openDestination(MainActivity activity) throws Exception {
        ViewGroup rows = activity.findViewById(R.id.arrival_addresses_layout);
        rows.getChildAt(0).findViewById(R.id.address_clickable_area).performClick();
        Host.idleUntil(() -> activity.mainMenu.isSelectingDestination()
                && activity.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name).isShown());
    }

    /** The titles of the addresses that the search list shows. */
    static List<String> found(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.address_recycler);
        List<String> titles = new ArrayList<>();
        if (list == null || !list.isShown()) return titles;
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.address_title)).getText().toString());
        }
        return titles;
    }

    /** The street and house that the main screen's departure row shows. */
    static String departureShown(MainActivity activity) {
        View row = activity.findViewById(R.id.departure_address_view);
        TextView title = row.findViewById(R.id.address_title);
        return title.isShown() ? title.getText().toString() : "";
    }
}
