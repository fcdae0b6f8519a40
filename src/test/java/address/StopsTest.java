package address;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderFacade;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import app.map.descriptor.OrderScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import start.Host;

/** Job 6: stops added in the form's address search and removed in its stop list (use_stops) reach the order; a building's entrance chosen as the address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopsTest extends Form {
    /** Both tests run in one process: the next one starts from the departure alone. */
    @After
    public void forgetDestinations() {
        OrderFacade.getInstance().getUncreatedOrder().removeAllDestinationAddress();
    }

    @Test
    public void aStopAddedRemovedAndAddedAgainGoesIntoTheOrder() throws Exception {
        server.customize("use_destination", "true");
        server.customize("use_stops", "true");
        server.customize("use_calc_order_cost", "true");
        server.addAddress("Springfield", "Maple Avenue", "5", 55.77, 37.63);
        MainActivity activity = Form.openMainAtDeparture();
        MainMenuView menu = activity.mainMenu;
        RecyclerView stops = routeWithMaple(activity);
        assertEquals("[Elm Street, 13, Evergreen Terrace, 742, Maple Avenue, 5]", route().toString());
        Host.save(activity, new File("target/address/stops.png"));
        assertEquals(3, stops.getChildCount());

        // The stop's row removes it; the last row's add button starts a new point after the destination.
        stops.getChildAt(1).findViewById(R.id.action_button).performClick();
        Host.idleUntil(() -> route().size() == 2);
        assertEquals("[Elm Street, 13, Maple Avenue, 5]", route().toString());
        stops.getChildAt(1).findViewById(R.id.action_button).performClick();
        Host.idleUntil(() -> activity.findViewById(R.id.arrival_address_container) != null
                && activity.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name).isShown());
        ((EditText) activity.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name)).setText("Evergreen Terrace 742");
        pick(activity, null, "Evergreen Terrace, 742");

        // Back on the form the order button creates the order with the departure, the stop and the destination.
        tapFooter(activity, () -> menu.displayingType == OrderScreen.NOTHING_SELECTED && menu.tabsAndButtonView.footerButton.isEnabled());
        tapFooter(activity, () -> server.order(1) != null);
        List<String> lats = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement a : server.order(1).getAsJsonArray("addresses")) lats.add(a.getAsJsonObject().get("lat").getAsString());
        assertEquals("[55.76, 55.77, 55.75]", lats.toString());
    }

    @Test
    public void aStopSwipedAwayLeavesTheRemoveButtonBelowRemovingItsOwnStop() throws Exception {
        server.customize("use_destination", "true");
        server.customize("use_stops", "true");
        server.addAddress("Springfield", "Maple Avenue", "5", 55.77, 37.63);
        server.addAddress("Springfield", "Oak Lane", "7", 55.78, 37.64);
        MainActivity activity = Form.openMainAtDeparture();
        MainMenuView menu = activity.mainMenu;
        RecyclerView stops = routeWithMaple(activity);
        stops.getChildAt(2).findViewById(R.id.action_button).performClick();
        Host.idleUntil(() -> activity.findViewById(R.id.arrival_address_container) != null
                && activity.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name).isShown());
        ((EditText) activity.findViewById(R.id.arrival_address_container).findViewById(R.id.address_name)).setText("Oak Lane 7");
        pick(activity, null, "Oak Lane, 7");
        tapFooter(activity, () -> menu.displayingType == OrderScreen.NOTHING_SELECTED);
        ((ViewGroup) activity.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.address_clickable_area).performClick();
        Host.idleUntil(() -> stops.isShown() && stops.getChildCount() == 4);
        assertEquals("[Elm Street, 13, Evergreen Terrace, 742, Maple Avenue, 5, Oak Lane, 7]", route().toString());

        // The first stop swiped away (the list's touch helper hands the swipe to its callback), then at once the
        // remove button of the stop that was below it.
        View maple = stops.getChildAt(2);
        menu.trackListView.callback.onSwiped(stops.getChildViewHolder(stops.getChildAt(1)), ItemTouchHelper.END);
        Host.idleUntil(() -> route().size() == 3);
        maple.findViewById(R.id.action_button).performClick();
        Host.idleUntil(() -> route().size() == 2);
        assertEquals("[Elm Street, 13, Oak Lane, 7]", route().toString());
    }

    @Test
    public void theDestinationDraggedAboveTheDepartureLeavesTheDepartureButtonWithoutTheAddAction() throws Exception {
        server.customize("use_destination", "true");
        server.customize("use_stops", "true");
        server.addAddress("Springfield", "Maple Avenue", "5", 55.77, 37.63);
        MainActivity activity = Form.openMainAtDeparture();
        MainMenuView menu = activity.mainMenu;
        RecyclerView stops = routeWithMaple(activity);

        // The destination dragged to the top (the touch helper hands the move to its callback, and the rows slide into
        // place), then dropped: the list is bound again 250 ms later.
        AddressBeforeCreating departure = OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress();
        try {
            RecyclerView.ViewHolder moved = stops.getChildViewHolder(stops.getChildAt(2));
            menu.trackListView.callback.onMove(stops, moved, stops.getChildViewHolder(stops.getChildAt(0)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            menu.trackListView.callback.clearView(stops, moved);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("[Maple Avenue, 5, Elm Street, 13, Evergreen Terrace, 742]", route().toString());

            // The new departure's button adds no point after the destination.
            stops.getLayoutManager().findViewByPosition(0).findViewById(R.id.action_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[Maple Avenue, 5, Elm Street, 13, Evergreen Terrace, 742]", route().toString());
        } finally {
            // The next test starts from the device's departure again.
            OrderFacade.getInstance().getUncreatedOrder().setDepartureAddress(departure);
        }
    }

    /** To Evergreen Terrace with a stop at Maple Avenue 5 (typed, then picked), and the stops list open on its 3 rows. */
    private static RecyclerView routeWithMaple(MainActivity activity) throws Exception {
        MainMenuView menu = activity.mainMenu;
        pick(activity, "Evergreen Terrace 742", "Evergreen Terrace, 742");
        // The tapped destination returns to the form; its "To" opens the search again, whose add button beside the
        // destination starts a new point after it.
        Form.openDestination(activity);
        activity.findViewById(R.id.addresses_add_icon).performClick();
        ViewGroup box = activity.findViewById(R.id.arrival_address_container);
        Host.idleUntil(() -> box.findViewById(R.id.address_name).isShown() && ((EditText) box.findViewById(R.id.address_name)).length() == 0);
        ((EditText) box.findViewById(R.id.address_name)).setText("Maple Avenue 5");
        pick(activity, null, "Maple Avenue, 5");
        // "Done" returns to the form, whose destination row opens the stop list.
        tapFooter(activity, () -> menu.displayingType == OrderScreen.NOTHING_SELECTED);
        ViewGroup rows = activity.findViewById(R.id.arrival_addresses_layout);
        rows.getChildAt(0).findViewById(R.id.address_clickable_area).performClick();
        RecyclerView stops = menu.trackListView.findViewById(R.id.recycler);
        Host.idleUntil(() -> stops.isShown() && stops.getChildCount() == 3);
        return stops;
    }

    /** Taps the footer's button (its content takes the taps) and waits for what it leads to. */
    public static void tapFooter(MainActivity activity, java.util.function.BooleanSupplier then) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        Host.idleUntil(then);
    }

    @Test
    public void theEntranceChosenForAnAddressIsItsPoint() throws Exception {
        server.customize("use_destination", "true");
        server.customize("use_entrance_points", "true");
        server.customize("geocoding_source", "2");
        server.addEntrance("Evergreen Terrace", "742", "2", 55.7503, 37.6102);
        MainActivity activity = Form.openMainAtDeparture();
        // The address tapped asks the server for its entrances, which the list then offers.
        pick(activity, "Evergreen Terrace 742", "Evergreen Terrace, 742");
        Host.idleUntil(() -> Form.found(activity).equals(Collections.singletonList("2")));
        Host.save(activity, new File("target/address/entrances.png"));
        assertEquals(Collections.singletonList("2"), Form.found(activity));

        ((RecyclerView) activity.findViewById(R.id.address_recycler)).getChildAt(0).performClick();
        Host.idleUntil(() -> OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress() != null);
        AddressBeforeCreating destination = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress();
        assertEquals(55.7503, destination.getLatitude(), 1e-6);
        assertEquals(37.6102, destination.getLongitude(), 1e-6);
    }

    /** Types the text into the open search (when given), waits for the address in the list and taps it. */
    public static void pick(MainActivity activity, String text, String title) throws Exception {
        if (text != null) Form.searchDestination(activity, text);
        Host.idleUntil(() -> Form.found(activity).contains(title));
        RecyclerView list = activity.findViewById(R.id.address_recycler);
        list.getChildAt(Form.found(activity).indexOf(title)).performClick();
        // The address joins the route, or (with entrances) the list turns to its entrances.
        Host.idleUntil(() -> route().contains(title) || !Form.found(activity).contains(title));
    }

    /** The titles of the order's addresses, departure first. */
    static List<String> route() {
        List<String> titles = new java.util.ArrayList<>();
        for (AddressBeforeCreating a : OrderFacade.getInstance().getUncreatedOrder().getAddresses()) titles.add(a == null ? null : a.getTitle());
        return titles;
    }
}
