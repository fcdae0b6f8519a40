/*
 * Runs the start with two taxi services, tm-1 "City Taxi" and tm-2 "Town Cabs", and checks which
 * choice screen appears and what it keeps. When the services are in different cities, the city
 * list appears. When they share a city, the service list appears. setUp relies on Host.start to
 * clear the singletons, start the server and add tm-1. Each step then uses next() to take the
 * activity the app started, check its class and build it. Host.freshProcess simulates a new
 * process, so a kept choice must survive it. The last test counts how many service names are cut
 * short on the list.
 */
package startjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCityActivity;
import com.zenrenix.obsavan.view.activities.SelectVtmActivity;
import com.zenrenix.obsavan.view.activities.TaxiCompanyActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.view.EllipsizedTextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.vtm.selection.VtmCityManager;
import server.ServerStandIn;
import start.Host;

/** Job 4: two taxi services, in two cities or in one; the user picks a city, the choice is kept, and the company's card is that service's. */
@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {
    /**
     * A new server per test instance; setUp starts it through Host.start and tearDown stops it.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application application;

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        // Added after Host.start, which adds only tm-1.
        server.addTaxiService("tm-2", "Town Cabs");
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Waits up to 20 s for the next started activity, checks that it is the expected class and
     * builds it; if nothing starts, the intent is null and the call fails.
     */
    private Activity next(Class<? extends Activity> expected) throws Exception {
        Intent intent = Host.awaitNextStartedActivity(application);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void theChosenCitysServiceIsKeptAndItsCompanyCardShown() throws Exception {
        // Different city ids, 1 and 2, give two cities, so the start shows the city list.
        server.addCity("tm-1", 1, "Springfield");
        server.addCity("tm-2", 2, "Shelbyville");
        Robolectric.buildActivity(InitialActivity.class).setup();
        SelectCityActivity cities = (SelectCityActivity) next(SelectCityActivity.class);
        assertEquals(2, cities.cityAdapter.getItemCount());
        Host.save(cities, new File("target/screens/startjobs-cities.png"));

        TextView first = cities.cityRecycler.getChildAt(0).findViewById(R.id.item_city_title);
        TextView second = cities.cityRecycler.getChildAt(1).findViewById(R.id.item_city_title);
        (first.getText().toString().equals("Shelbyville") ? first : second).performClick();
        // Advances the main looper's clock by 300 ms so delayed work posted after the tap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The choice restarts InitialActivity, which then opens the main screen.
        next(InitialActivity.class);
        next(MainActivity.class);
        assertEquals("tm-2", VtmCityManager.getInstance().getSelectedVtm().getKey());

        // The next start (a new process) keeps the choice and opens the main screen directly.
        shadowOf(application).clearNextStartedActivities();
        // With the singletons cleared, the selected city must come from the app's saved state.
        Host.freshProcess();
        Robolectric.buildActivity(InitialActivity.class).setup();
        MainActivity main = (MainActivity) next(MainActivity.class);
        assertEquals("Shelbyville", VtmCityManager.getInstance().getSelectedCity().getName());

        // openCompany starts TaxiCompanyActivity, whose name is loaded for the kept service.
        main.openCompany();
        TaxiCompanyActivity company = (TaxiCompanyActivity) next(TaxiCompanyActivity.class);
        // The company name arrives after a load, so it is polled until it reads "Town Cabs".
        assertTrue(Host.idleUntil(() -> "Town Cabs".equals(((TextView) company.findViewById(R.id.taxi_company_name)).getText().toString())));
        Host.save(company, new File("target/screens/startjobs-company.png"));
    }

    @Test
    public void twoServicesInOneCityAreChosenFromTheirListAndCompanyCard() throws Exception {
        // Both services use city id 3, so the start shows the list of services instead of cities.
        server.addCity("tm-1", 3, "Ogdenville");
        server.addCity("tm-2", 3, "Ogdenville");
        Robolectric.buildActivity(InitialActivity.class).setup();
        SelectVtmActivity services = (SelectVtmActivity) next(SelectVtmActivity.class);
        // The wait for two rows is not asserted; the getChildAt calls below need the rows to
        // exist.
        Host.idleUntil(() -> services.recyclerView.getChildCount() == 2);
        Host.save(services, new File("target/screens/startjobs-services.png"));

        TextView first = services.recyclerView.getChildAt(0).findViewById(R.id.item_vtm_name);
        // Picks the row index of "Town Cabs", 0 or 1, whatever the list order.
        int townCabs = first.getText().toString().equals("Town Cabs") ? 0 : 1;
        services.recyclerView.getChildAt(townCabs).findViewById(R.id.item_vtm_view).performClick();
        // Lets 200 ms of posted work run so the selection is registered before the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        services.findViewById(R.id.select_vtm_button).performClick();

        TaxiCompanyActivity company = (TaxiCompanyActivity) next(TaxiCompanyActivity.class);
        assertTrue(Host.idleUntil(() -> "Town Cabs".equals(((TextView) company.findViewById(R.id.taxi_company_name)).getText().toString())));
        // Choosing the company card restarts the start, which ends on the main screen.
        company.findViewById(R.id.taxi_company_select_button).performClick();
        next(InitialActivity.class);
        MainActivity main = (MainActivity) next(MainActivity.class);
        assertEquals("tm-2", VtmCityManager.getInstance().getSelectedVtm().getKey());

        // The network error dialog's city button opens the list again: the kept service is selected without a tap on its row.
        shadowOf(application).clearNextStartedActivities();
        // onSupportRequested opens the service list again, as the error dialog's city button does.
        main.onSupportRequested();
        SelectVtmActivity again = (SelectVtmActivity) next(SelectVtmActivity.class);
        Host.idleUntil(() -> again.recyclerView.getChildCount() == 2);
        // The button is already enabled because the kept service tm-2 is selected without a tap on
        // its row.
        assertTrue(again.findViewById(R.id.select_vtm_button).isEnabled());
        again.findViewById(R.id.select_vtm_button).performClick();
        TaxiCompanyActivity kept = (TaxiCompanyActivity) next(TaxiCompanyActivity.class);
        assertTrue(Host.idleUntil(() -> "Town Cabs".equals(((TextView) kept.findViewById(R.id.taxi_company_name)).getText().toString())));
    }

    @Test
    public void aLongServiceNamesListenersAreToldThatItIsCut() throws Exception {
        // A name long enough to be cut short in the list row.
        String longName = "Ogdenville Municipal Airport, Railway Station and Harbour Night and Day Taxi Cooperative of Drivers and Owners";
        server.addTaxiService("tm-3", longName);
        server.addCity("tm-1", 3, "Ogdenville");
        server.addCity("tm-2", 3, "Ogdenville");
        // Three services now share city 3.
        server.addCity("tm-3", 3, "Ogdenville");
        Robolectric.buildActivity(InitialActivity.class).setup();
        // Only create runs here, so the attach listener is in place before any row is attached.
        ActivityController<SelectVtmActivity> controller = Robolectric.buildActivity(SelectVtmActivity.class,
                Host.awaitNextStartedActivity(application)).create();
        SelectVtmActivity services = controller.get();
        List<Boolean> told = new ArrayList<>();
        // Each attached row adds told::add to its name view's listeners, recording every value
        // that view reports.
        services.recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View view) {
                ((EllipsizedTextView) view.findViewById(R.id.item_vtm_name)).listeners.add(told::add);
            }
            @Override public void onChildViewDetachedFromWindow(View view) {}
        });
        // The rest of the lifecycle runs, and the rows are bound and attached.
        controller.start().postCreate(null).resume().visible();
        assertTrue(Host.idleUntil(() -> services.recyclerView.getChildCount() == 3));
        Host.save(services, new File("target/screens/startjobs-services-long-name.png"));

        // Exactly one report, true: only the long name is cut, and the two short names report
        // nothing.
        assertEquals(List.of(true), told);
    }
}
