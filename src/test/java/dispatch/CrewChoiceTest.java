/*
 * Tests the crew choice that follows an order placed from the main form with the crew list
 * switched on. orderFromTheForm seeds two Economy crews, one Comfort crew and one favourite, then
 * runs the launcher and the form as the app would. It returns the order screen once its crew pager
 * has rows. rows and row read the pager's cached list fragments to find crews by car number. The
 * tests confirm a tapped crew, leave the choice to the dispatcher with auto search, or make the
 * chosen crew busy just before confirming, then check the server's order fields and the screen
 * that follows.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.fragments.CrewListFragment;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.drararex.DraraRexManager;
import app.location.LocationStore;
import app.order.OrderFacade;
import dialog.ObsavanBaseDialog;
import server.CrewChoiceRoutes;
import start.Host;

/** The client chooses the order's crew among those offered, or leaves it to the dispatcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class CrewChoiceTest extends Dispatch {

    /**
     * With the crew list on, the form's order button creates the order and opens its crew choice;
     * two free Economy crews (Oleg nearer, Ivan the client's favourite) and a Comfort one stand by.
     */
    private SelectCrewActivity orderFromTheForm() throws Exception {
        // These four settings are saved on the server now and read together when switchOn reloads
        // customization below.
        for (String setting : new String[]{"show_crew_route", "show_crew_type", "use_destination", "use_calc_order_cost"}) {
            server.customize(setting, "true");
        }
        server.customize("map_type", "1");
        // Tariff 2 is Comfort, the group that crew 9 joins.
        server.addCrewGroup(2, "Comfort", 250);
        // The client stands at 55.70, 37.60. Crew 8 (B456CD) at latitude 55.703 is about 0.3 km
        // away, and crew 7 (A123BC) at 55.71 about 1.1 km, so B456CD heads the nearest tab.
        CrewChoiceRoutes.addCrew(server, 7, ECONOMY, "Ivan", "Kia Rio", "A123BC", 55.71, 37.60, 4.5);
        CrewChoiceRoutes.addCrew(server, 8, ECONOMY, "Oleg", "Skoda Octavia", "B456CD", 55.703, 37.60, 4.9);
        CrewChoiceRoutes.addCrew(server, 9, 2, "Petr", "Audi A6", "C789EF", 55.70, 37.60, 5.0);
        // Crew 7 becomes the client's favourite, the only row expected on tab 2.
        CrewChoiceRoutes.addFavourite(server, PHONE, 7);
        switchOn("show_crews");

        // The launcher takes the device's location and opens the main screen.
        LocationStore.getInstance().reset();
        // The device location is set both before and after the launcher is built, and the poll
        // waits until LocationStore holds a location.
        Host.deviceAt(55.70, 37.60);
        Robolectric.buildActivity(InitialActivity.class).setup();
        Host.deviceAt(55.70, 37.60);
        Host.idleUntil(() -> LocationStore.getInstance().getLocation() != null);
        // Drains every intent the launcher queued, so that the later getNextStartedActivity calls
        // see only what the order button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the main screen is built below
        }
        // The form's tariff and addresses must be in OrderFacade before MainActivity is set up.
        fillInTheForm();
        ActivityController<MainActivity> form = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = form.get();
        // Requests the price, then polls until OrderFacade holds the preliminary info before the
        // order button is clicked.
        main.requestPreliminaryCost();
        Host.idleUntil(() -> OrderFacade.getInstance().getPreliminaryInfo() != null);
        // Drains again, since the form may have started screens of its own while it loaded.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the order button starts is followed
        }
        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        // The order button starts the crew choice screen. Its intent is passed to buildActivity
        // below, so the screen gets the extras the form set.
        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        // The order's screen covers the form.
        form.pause().stop();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, next).setup().get();
        // Waits for the pager and at least one row on the nearest tab, so callers can read rows at
        // once.
        assertTrue(Host.idleUntil(() -> activity.crewPagerView != null && activity.crewPagerView.isShown()
                && !rows(activity, 0).isEmpty()));
        return activity;
    }

    /** The crews' rows (their car numbers) on a tab: 0 nearest, 1 most rated, 2 favourite. */
    private static List<String> rows(SelectCrewActivity activity, int tab) {
        // Returns an empty list instead of failing while the tab's fragment is not cached, its
        // recycler is missing, or the list is not shown. The idle polls in the tests rely on this
        // to keep waiting.
        List<String> numbers = new ArrayList<>();
        CrewListFragment list = (CrewListFragment) activity.crewPagerView.adapter.fragmentCache.get(tab);
        if (list == null || list.recyclerView == null || !list.recyclerView.isShown()) return numbers;
        laidOut(list.recyclerView);
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            // A row's car number is the text made of one capital letter, three digits and two
            // capitals, like A123BC. Rows without such a text are skipped.
            TextView number = Views.find(list.recyclerView.getChildAt(i), TextView.class,
                    t -> t.getText().toString().matches("[A-Z]\\d{3}[A-Z]{2}"));
            if (number != null) numbers.add(number.getText().toString());
        }
        return numbers;
    }

    private static View row(SelectCrewActivity activity, int tab, String number) {
        // Unlike rows, this expects the tab's fragment and recycler to exist already. It matches
        // the CrewInfoView that holds a TextView equal to the number.
        CrewListFragment list = (CrewListFragment) activity.crewPagerView.adapter.fragmentCache.get(tab);
        return Views.find(list.recyclerView, CrewInfoView.class,
                v -> Views.find(v, TextView.class, t -> number.contentEquals(t.getText())) != null);
    }

    @Test
    public void theCrewTappedInTheListAndConfirmedGoesWithTheOrder() throws Exception {
        SelectCrewActivity activity = orderFromTheForm();
        // Nearest first: crew 8 (B456CD), then crew 7 (A123BC).
        assertEquals(List.of("B456CD", "A123BC"), rows(activity, 0));
        // Most rated first, and the client's favourite.
        activity.crewPagerView.tabLayout.getTabAt(2).view.performClick();
        Host.idleUntil(() -> rows(activity, 2).equals(List.of("A123BC")));
        assertEquals(List.of("B456CD", "A123BC"), rows(activity, 1));
        assertEquals(List.of("A123BC"), rows(activity, 2));
        activity.crewPagerView.tabLayout.getTabAt(0).view.performClick();

        // Tapping crew 7's row brings up the confirm button and the swipe view.
        row(activity, 0, "A123BC").performClick();
        assertTrue(Host.idleUntil(() -> activity.crewButtonsView.confirmButton.isShown() && activity.crewSwipeView.isShown()));
        Host.save(activity, new File("target/screens/dispatch-crew-choice.png"));
        // tap clicks the button's inner order_button_clickable_back view.
        tap(activity.crewButtonsView.confirmButton);

        // Order 1 is the first order on this test's fresh server. The client's choice records crew
        // 7 as the crew.
        assertTrue(Host.idleUntil(() -> "client".equals(server.orderField(1, "crew_chosen_by"))));
        assertEquals("7", server.orderField(1, "crew_id"));
        // After confirming, the choice closes and the order status takes its place.
        assertTrue(Host.idleUntil(() -> !activity.crewChoiceView.isShown() && activity.orderStatusView.isShown()));
    }

    @Test
    public void autoSearchLeavesTheChoiceToTheDispatcher() throws Exception {
        SelectCrewActivity activity = orderFromTheForm();
        // Auto search records the dispatcher as the chooser, with crew_id 0.
        tap(activity.crewButtonsView.autoSearchButton);

        assertTrue(Host.idleUntil(() -> "dispatcher".equals(server.orderField(1, "crew_chosen_by"))));
        assertEquals("0", server.orderField(1, "crew_id"));
        assertTrue(Host.idleUntil(() -> !activity.crewChoiceView.isShown()));
    }

    @Test
    public void aCrewThatTookAnotherOrderMeanwhileIsRefusedAndSaysSo() throws Exception {
        SelectCrewActivity activity = orderFromTheForm();
        row(activity, 0, "A123BC").performClick();
        Host.idleUntil(() -> activity.crewButtonsView.confirmButton.isShown());
        // Crew 7 goes on another order after it was picked but before the confirm, so the server
        // refuses it.
        CrewChoiceRoutes.setCrewState(server, 7, "on_order");
        tap(activity.crewButtonsView.confirmButton);

        // The refusal appears as an ObsavanBaseDialog among the activity's fragments.
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ObsavanBaseDialog)));
        // No chooser is recorded on order 1 after the refusal.
        assertNull(server.orderField(1, "crew_chosen_by"));
        // The list no longer offers that crew, and the choice stays open.
        assertTrue(Host.idleUntil(() -> rows(activity, 0).equals(List.of("B456CD"))));
        assertNotNull(activity.crewChoiceView);
        assertTrue(activity.crewChoiceView.isShown());
    }

    /** The form's addresses and tariff, as the address entry and the tariff strip set them. */
    private static void fillInTheForm() {
        // Puts the tariff and both addresses straight into the facade instead of going through the
        // form's views.
        OrderFacade facade = OrderFacade.getInstance();
        DraraRexManager.getInstance().selectCrewTypeById(ECONOMY);
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
    }

    private static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        // Only the display text and the coordinates are set. The crews' distances are measured
        // from the departure point, 55.70, 37.60.
        AddressBeforeCreating a = new AddressBeforeCreating(street + " " + house);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }
}
