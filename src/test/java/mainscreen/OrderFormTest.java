/*
 * Checks the order form on a 360x760 dp screen. setUp applies the form's settings through the
 * MainScreen rule; each test then fills the form, reads its texts, taps its controls, and checks
 * the test server's record of the created order. Orders are read back by id 1, and an activity
 * started after the order button is the sign that the order went through.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.map.descriptor.OrderState;
import app.map.descriptor.OrderScreen;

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
import java.util.ArrayList;
import java.util.List;

import start.Host;

/** The main screen's order form: tariffs with their prices, options, payment, the order button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class OrderFormTest {
    @Rule
    public final MainScreen main = new MainScreen();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        main.formSettings();
    }

    /** Taps the order button; the order is created. */
    private Intent order() throws Exception {
        // The tap goes through the rule's helper and the started intent through Host, which waits
        // for the application to start an activity and returns that intent.
        MainScreen.tapOrderButton(activity);
        return Host.awaitNextStartedActivity(main.application);
    }

    @Test
    public void theTariffsAreListedWithThePriceOfTheRoute() throws Exception {
        activity = main.formFilledIn();
        // Switches the form straight to the tariff page instead of tapping a tab.
        activity.mainMenu.selectDisplayingType(OrderState.SELECTING_CREW_TYPE);
        // Waits until all four strings are among the container's texts at once; MainScreen.texts
        // fills the list passed to it, so each poll starts from a fresh ArrayList.
        Host.idleUntil(() -> MainScreen.texts(activity.findViewById(R.id.main_view_container), new ArrayList<>())
                .containsAll(List.of("Economy", "from 133.00", "Comfort", "from 283.00")));
        List<String> texts = MainScreen.texts(activity.findViewById(R.id.main_view_container), new ArrayList<>());
        Host.save(activity, new File("target/screens/main-tariffs.png"));
        // The collected texts serve as the failure message, so a failure shows everything the
        // container held.
        assertTrue(texts.toString(), texts.contains("Economy") && texts.contains("from 133.00"));
        assertTrue(texts.toString(), texts.contains("Comfort") && texts.contains("from 283.00"));
    }

    @Test
    public void theOrderButtonCreatesTheOrderAndOpensItsCrewSearch() throws Exception {
        activity = main.formFilledIn();
        // Cash is the payment shown by default on a freshly filled form.
        assertEquals("Cash", ((android.widget.TextView) activity.findViewById(R.id.payment_type)).getText().toString());
        Host.save(activity, new File("target/screens/main-form.png"));
        // The tariff strip sits below the address rows, not over them.
        View rows = activity.findViewById(R.id.main_view_container), strip = activity.findViewById(R.id.crew_types_view_container);
        // A zero height would pass the top check trivially, so the strip must also have been laid
        // out with height.
        assertTrue(strip.getHeight() > 0 && strip.getTop() >= rows.getBottom());
        // The cost shown is the one ordered: no cost-changed dialog.
        Intent next = order();
        // Read once for the message and again for the check; an empty list means no dialog text of
        // any kind appeared.
        assertTrue(MainScreen.dialogTexts().toString(), MainScreen.dialogTexts().isEmpty());
        assertEquals("com.zenrenix.obsavan.view.activities.SelectCrewActivity", next.getComponent().getClassName());
        // The server's order 1 must be in state "new" with crew group "1", the tariff the form had
        // selected.
        assertEquals("new", main.server.orderField(1, "state"));
        assertEquals("1", main.server.orderField(1, "crew_group"));
    }

    @Test
    public void theCommentReachesTheOrder() throws Exception {
        // The comment field is used only with this customization on, so it is set before the form
        // is filled.
        main.server.customize("use_order_comment", "true");
        activity = main.formFilledIn();
        ((EditText) activity.findViewById(R.id.menu_comment)).setText("Blue door");
        order();
        // The typed text must arrive unchanged in the created order's comment field.
        assertEquals("Blue door", main.server.orderField(1, "comment"));
    }

    @Test
    public void theSharedRideButtonOpensTheCrewChoiceAndCreatesNoOrder() throws Exception {
        // The crew group flag is set before signIn and the client flag after it; both must be on
        // for the shared-ride switch to be offered.
        main.server.setCrewGroupFlag(1, "use_combined_orders", true);
        main.signIn();
        main.server.setClientFlag("79990000001", "use_combined_orders_optionally", true);
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);
        // the shared-ride switch beside the order button, tapped
        View touchable = activity.mainMenu.tabsAndButtonView.combinedControl.checkbox.touchable;
        // The down and up events go straight to the switch's touchable view, with zero times and
        // coordinates, rather than through the screen.
        touchable.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touchable.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.idleUntil(() -> MainScreen.texts(activity.findViewById(R.id.footer_button), new ArrayList<>()).contains("Order a shared ride"));
        assertTrue(MainScreen.texts(activity.findViewById(R.id.footer_button), new ArrayList<>()).contains("Order a shared ride"));
        ((ViewGroup) activity.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        // The wait ends on either outcome, so an order created by mistake stops it early and the
        // assertNull below fails at once rather than timing out.
        Host.idleUntil(() -> activity.mainMenu.displayingType == OrderScreen.SELECTING_CREW || main.server.order(1) != null);
        assertEquals(OrderScreen.SELECTING_CREW, activity.mainMenu.displayingType);
        assertNull(main.server.order(1));
    }
}
