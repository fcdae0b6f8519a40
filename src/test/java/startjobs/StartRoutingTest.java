/*
 * Starts InitialActivity against a server configured per test and checks which screen it starts
 * next. That is MainActivity for a signed-in user or where sign-in is optional, AuthActivity where
 * sign-in is required, SelectCrewActivity once an order has been created, and an update prompt
 * when the server's minimum version is too high. Sign-in and order creation run through the app's
 * managers and facade with blockingGet, not through screens, so each test's state is set before
 * launch builds the launcher. setUp requires registration by default, and a test that wants
 * otherwise overrides it before launching.
 */
package startjobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.view.activities.ExitActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;
import dialog.ObsavanBaseDialog;
import server.ServerStandIn;
import start.Host;

/** Job 1: the launcher loads the configuration and routes by the sign-in and the orders. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {
    /**
     * A new test instance for each test gives each test its own server, stopped in tearDown.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application application;

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        server.customize("mandatory_registration", "true");
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Signs in without screens: signInWithCredentials asks for a code, then registerUser passes
     * the code the server sent for that phone, and each blockingGet must yield true.
     */
    private void signIn(String name, String phone) {
        AuthManager auth = AuthManager.getInstance();
        assertEquals(true, auth.signInWithCredentials(name, phone, null, null, null).blockingGet());
        assertEquals(true, auth.registerUser(phone, name, server.sentCode(phone), null, null, null, null, null).blockingGet());
    }

    /**
     * Builds the launcher through setup and returns the intent of the next activity it starts.
     */
    private Intent launch() throws Exception {
        Robolectric.buildActivity(InitialActivity.class).setup();
        return Host.awaitNextStartedActivity(application);
    }

    @Test
    public void aSignedInClientGoesToTheMainScreen() throws Exception {
        signIn("Ann", "79990000001");
        Intent next = launch();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSignedOutClientSignsInWhereTheServiceRequiresIt() throws Exception {
        // Relies on the required registration set in setUp.
        assertEquals(AuthActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aSignedOutClientGoesToTheMainScreenWhereTheServiceDoesNotRequireSignIn() throws Exception {
        // Overrides the value from setUp before the launcher reads the configuration.
        server.customize("mandatory_registration", "false");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void anOrderInProgressOpensItsOrderScreen() throws Exception {
        signIn("Ann", "79990000001");
        // The crew group, city selection, crew type and both addresses are all set before
        // requestPreliminaryInfo and createOrder, and each load is awaited with blockingGet.
        server.addCrewGroup(1, "Economy", 100);
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
        OrderFacade facade = OrderFacade.getInstance();
        DraraRexManager.getInstance().selectCrewTypeById(1);
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
        facade.requestPreliminaryInfo(null).blockingGet();
        long id = facade.createOrder().blockingGet().getOrderId();
        // The facade's uncreated order is reset after creation; the created order must still be
        // found by the launch below.
        facade.resetUncreatedOrder();

        Intent next = launch();
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        // After the launch, the facade's created order is still the one just created.
        assertEquals(id, facade.getCreatedOrder().getOrderId());
    }

    @Test
    public void aVersionTheServerNoLongerSupportsAsksForTheUpdate() throws Exception {
        // A minimum far above the app's version stops the start at the update prompt.
        server.customize("min_android_version", "1000");
        InitialActivity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The start stops at the update prompt: nothing is started.
        Host.idleUntil(() -> !splash.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(application).getNextStartedActivity());
        ObsavanBaseDialog prompt = (ObsavanBaseDialog) splash.getSupportFragmentManager().getFragments().get(0);
        // Only the prompt is shown.
        assertEquals(1, splash.getSupportFragmentManager().getFragments().size());
        assertEquals(splash.getString(R.string.deprecated_version_dialog_message), prompt.messageView.getText().toString());
        // The device has an app store that opens the app's page.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + application.getPackageName()));
        ComponentName store = new ComponentName("store", "store.Page");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An implicit ACTION_VIEW intent started as an activity is resolved with CATEGORY_DEFAULT,
        // so the filter needs that category and the market scheme to match the page intent.
        filter.addDataScheme("market");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(store, filter);
        prompt.button0View.performClick();
        // The store page opens, then the app closes (ExitActivity) while the user updates.
        assertEquals(ExitActivity.class.getName(), Host.awaitNextStartedActivity(application).getComponent().getClassName());
        // The other started intent must carry the same market URI built above.
        assertEquals(page.getData(), shadowOf(application).getNextStartedActivity().getData());
    }

    /**
     * Builds a house address in Moscow at the given coordinates for the order test.
     */
    private static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Moscow", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }
}
