/*
 * Sets order options on the form as a user does and checks each one in the order request the test
 * server records. setUp adds pre-order presets, bonuses, a phone mask, a child-seat requirement
 * for crew groups 1 and 2, and scheduled orders for crew group 1. Each test then signs in, sets a
 * route, and works the form's pager pages, waiting with Host.idleUntil after each step because the
 * app applies it on its own threads. The order is finally placed through the rule's
 * orderAcceptingDialogs, which returns the recorded request as JSON.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;

import app.drararex.DraraRexManager;
import app.order.OrderFacade;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import requirements.RequirementsRepository;

import start.Host;

/** The order form's options, each set as the user does and each reaching the created order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class OrderOptionsTest {
    @Rule
    public final MainScreen main = new MainScreen();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Applies the rule's shared form settings first; the customizations below are added on top
        // of them.
        main.formSettings();
        // Pre-order templates give the form its pages of requirements, payment and time.
        main.server.customize("preset_minutes_for_prior_order", "30,60");
        main.server.customize("bonus_enable", "true");
        main.server.customize("phone_mask", "+7 (###) ###-##-##");
        // A boolean requirement, id 7, that defaults to false, so a request carrying true proves
        // the tick reached it.
        main.server.addRequirement("{\"id\": 7, \"name\": \"Child seat\", \"index\": 0, \"crew_groups\": [1, 2], \"can_use_in_orders\": true,"
                + " \"value\": {\"value_type\": \"bool\", \"default_value\": false}}");
        // Only crew group 1 takes scheduled orders, which the time page needs.
        main.server.setCrewGroupFlag(1, "use_prior_orders", true);
    }

    @Test
    public void theRequirementPreOrderOtherPhoneAndBonusReachTheOrder() throws Exception {
        main.signIn();
        // Set after signIn: the client may use a bonus and holds a balance of 50.
        main.server.updateClient("79990000001", "{\"can_use_bonus\": true, \"bonus_balance\": 50}");
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);

        // The requirements tab opens the list: the child seat is ticked (the list hands a tick on after
        // a 250 ms debounce, so the next tap waits for it), the other phone typed in.
        activity.findViewById(R.id.select_requirements_tab_view).performClick();
        // The pager may have no pages yet, so emptiness is checked before page 0 is read for the
        // child-seat row.
        Host.idleUntil(() -> !activity.mainMenu.addressSearchView.pagerAdapter.getPages().isEmpty()
                && MainScreen.rowOf((View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(0), "Child seat") != null);
        View list = (View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(0);
        Host.save(activity, new File("target/screens/main-requirements.png"));
        // Ticks the requirement through its image view, as a user's tap would.
        MainScreen.rowOf(list, "Child seat").findViewById(R.id.image_view).performClick();
        // The filtered list for the current crew type must be non-null before isEmpty is called,
        // hence the repeated lookup; this waits out the debounce before the next tap.
        Host.idleUntil(() -> RequirementsRepository.getInstance().getRequirementsFiltered(DraraRexManager.getInstance().getCurrentCrewType(), true, true) != null
                && !RequirementsRepository.getInstance().getRequirementsFiltered(DraraRexManager.getInstance().getCurrentCrewType(), true, true).isEmpty());
        // The other-phone row is found by its visible text from the app's string resources, then
        // tapped on its clickable child.
        MainScreen.rowOf(list, activity.getString(R.string.menu_select_other_phone_desc)).findViewById(R.id.clickable).performClick();
        Host.idleUntil(() -> activity.mainMenu.displayingType == app.map.descriptor.OrderScreen.ADDING_PHONE);
        EditText phone = activity.mainMenu.phoneToDialView.findViewById(R.id.other_number);
        phone.setText("79990000002");
        // The done action of the keyboard submits the number; setText alone does not end the wait
        // below.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wait ends once OrderFacade holds a phone to dial.
        Host.idleUntil(() -> OrderFacade.getInstance().getPhoneToDial() != null);

        // The time page: a scheduled order.
        activity.mainMenu.selectDisplayingType(app.map.descriptor.OrderState.SELECTING_PRE_ORDER_TIME);
        // The time page is pager page 2, so the pager must hold more than two pages before that
        // page's switch is read.
        Host.idleUntil(() -> activity.mainMenu.addressSearchView.pagerAdapter.getPages().size() > 2
                && ((View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(2)).findViewById(R.id.requirements_switch).isShown());
        ((View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(2)).findViewById(R.id.requirements_switch).performClick();
        // The switch turns the order into a scheduled one: the uncreated order's departure is no
        // longer now.
        Host.idleUntil(() -> !OrderFacade.getInstance().getUncreatedOrder().isDepartureTimeNow());
        // The form takes the scheduled time (priced again) on the app's threads before its button takes a tap.
        Host.idleUntilStarted(main.server, () -> false);
        Host.save(activity, new File("target/screens/main-pre-order.png"));

        // The order button: the bonus is accepted, then the price.
        JsonObject order = main.orderAcceptingDialogs(activity);
        // Only the end of the number is checked, so a prefix the app puts on the phone, such as
        // one from the phone mask, does not matter.
        assertTrue(order.toString(), order.get("phone_to_dial").getAsString().endsWith("9990000002"));
        assertEquals(false, order.get("source_time_is_now").getAsBoolean());
        assertEquals(true, order.get("client_use_bonus").getAsBoolean());
        // Matches the compact JSON of the attribute entry, id 7 with bool_value true, inside the
        // attribute list's string form.
        assertTrue(order.toString(), order.get("attribute_values").toString().contains("{\"id\":7,\"bool_value\":true}"));
    }

    @Test
    public void aRequirementWithANullDefaultLeavesTheOthersListed() throws Exception {
        // A second boolean requirement whose default is JSON null, listed after the child seat by
        // its index of 1.
        main.server.addRequirement("{\"id\": 8, \"name\": \"Pet\", \"index\": 1, \"crew_groups\": [1, 2], \"can_use_in_orders\": true,"
                + " \"value\": {\"value_type\": \"bool\", \"default_value\": null}}");
        View list = requirementsList();
        // Host.idleUntil returns whether its condition came true, so the assertion fails if the
        // child seat never appears beside the null-default entry.
        assertTrue(Host.idleUntil(() -> MainScreen.rowOf(list, "Child seat") != null));
    }

    @Test
    public void plusBelowTheMinimumGivesTheMinimum() throws Exception {
        // Numeric requirement: range 2 to 5, step 1, with a default of 0 that lies below the
        // minimum.
        main.server.addRequirement("{\"id\": 9, \"name\": \"Passengers\", \"index\": 1, \"crew_groups\": [1, 2], \"can_use_in_orders\": true,"
                + " \"value\": {\"value_type\": \"num\", \"type_num_min_value\": 2, \"type_num_max_value\": 5, \"type_num_increment\": 1, \"default_value\": 0}}");
        View list = requirementsList();
        Host.idleUntil(() -> MainScreen.rowOf(list, "Passengers") != null);
        View row = MainScreen.rowOf(list, "Passengers");
        // One plus from 0 gives 0 + 1 = 1, which is below the minimum of 2, so the field must show
        // 2.
        row.findViewById(R.id.value_plus).performClick();
        assertEquals("2", ((EditText) row.findViewById(R.id.number_value)).getText().toString());
    }

    /** The requirements tab of the signed-in form with a route: its list page. */
    private View requirementsList() throws Exception {
        // Waits only for the pager to have a page; callers wait for the rows they need.
        main.signIn();
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);
        activity.findViewById(R.id.select_requirements_tab_view).performClick();
        Host.idleUntil(() -> !activity.mainMenu.addressSearchView.pagerAdapter.getPages().isEmpty());
        // Page 0 of the pager is the requirements list the tab opened.
        return (View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(0);
    }

    @Test
    public void theClientsBidReachesTheOrderRequest() throws Exception {
        // The client's own price: offered beside the order button when both the client and the tariff take bids.
        main.server.setCrewGroupFlag(1, "use_auction_orders", true);
        main.signIn();
        // The client's flag goes in after signIn, while the tariff's flag is set before it.
        main.server.updateClient("79990000001", "{\"use_auction_orders\": true}");
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);
        // Opens the price screen through the bid control's clickable view.
        activity.mainMenu.tabsAndButtonView.auctionControl.getClickableView().performClick();
        EditText amount = activity.mainMenu.auctionAmountView.findViewById(R.id.request_view_amnt);
        // The amount field is filled only once it is shown on screen.
        Host.idleUntil(amount::isShown);
        amount.setText("150");
        Host.save(activity, new File("target/screens/main-bid.png"));
        // The price screen's bar (the footer's Done) confirms the price and returns to the form.
        ((ViewGroup) activity.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        // The form is back with no page selected once the bid screen closes.
        Host.idleUntil(() -> activity.mainMenu.displayingType == app.map.descriptor.OrderScreen.NOTHING_SELECTED);
        assertEquals(app.map.descriptor.OrderScreen.NOTHING_SELECTED, activity.mainMenu.displayingType);
        Host.save(activity, new File("target/screens/main-bid-1.png"));
        // The order button: the order the stand-in holds carries the bid.
        JsonObject order = main.orderAcceptingDialogs(activity);
        // The bid must mark the order as an auction and carry 150 as its cost, within 0.001.
        assertEquals(order.toString(), true, order.get("is_auction").getAsBoolean());
        assertEquals(order.toString(), 150.0, order.get("auction_cost").getAsDouble(), 0.001);
    }
}
