package address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.descriptor.OrderScreen;

import com.google.gson.JsonElement;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import start.Host;

/** The destination typed into the form's search and tapped returns the form to its order state, whose button orders it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypedDestinationTest extends Form {
    /**
     * The route as the order's screen prints it, departure first, then the picked destination;
     * containsAll accepts it among other texts and in any order.
     */
    private static final List<String> ROUTE = List.of("Elm Street, 13", "Evergreen Terrace, 742");

    @Test
    public void theTappedDestinationIsOrdered() throws Exception {
        order(false);
    }

    @Test
    public void theTappedDestinationIsOrderedWithStopsOn() throws Exception {
        order(true);
    }

    private void order(boolean stops) throws Exception {
        server.customize("use_destination", "true");
        server.customize("use_calc_order_cost", "true");
        server.customize("display_min_cost_from_tm", "true");
        server.customize("use_stops", String.valueOf(stops));
        MainActivity activity = Form.openMainAtDeparture();
        MainMenuView menu = activity.mainMenu;
        // Types the first string into the search and taps the suggestion showing the second, which
        // sends the form back to its order state.
        StopsTest.pick(activity, "Evergreen Terrace 742", "Evergreen Terrace, 742");

        // Back on the form: the tariff strip priced for the route (Economy's 100 and 20 a km for 1.28 km), the order button on.
        View strip = activity.findViewById(R.id.crew_types_view_container);
        // The wait's result is not checked here; if it runs out, the assertions below fail with
        // the strip's texts in the message.
        Host.idleUntil(() -> menu.displayingType == OrderScreen.NOTHING_SELECTED && texts(strip).contains("~126.00"));
        Host.save(activity, new File("target/address/typed-destination" + (stops ? "-stops" : "") + ".png"));
        assertEquals(OrderScreen.NOTHING_SELECTED, menu.displayingType);
        assertTrue(texts(strip).toString(), texts(strip).contains("~126.00"));
        assertTrue(menu.tabsAndButtonView.footerButton.isEnabled());

        Application application = RuntimeEnvironment.getApplication();
        // Drains every activity started so far, so the next one seen can only come from the footer
        // tap.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // only what the tap starts is followed
        }
        // Taps the order button and keeps idling until some activity has been started.
        StopsTest.tapFooter(activity, () -> shadowOf(application).peekNextStartedActivity() != null);
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals("com.zenrenix.obsavan.view.activities.SelectCrewActivity", next.getComponent().getClassName());
        List<String> lats = new ArrayList<>();
        for (JsonElement a : server.order(1).getAsJsonArray("addresses")) lats.add(a.getAsJsonObject().get("lat").getAsString());
        assertEquals("[55.76, 55.75]", lats.toString());

        // The order's screen: under "Route" its details list the departure and the destination from the first poll.
        SelectCrewActivity screen = Robolectric.buildActivity(SelectCrewActivity.class, next).setup().get();
        View route = screen.orderDetailView.findViewById(R.id.address_view);
        Host.idleUntil(() -> texts(route).containsAll(ROUTE));
        Host.save(screen, new File("target/screens/typed-destination-route" + (stops ? "-stops" : "") + ".png"));
        assertTrue(texts(screen.orderDetailView).toString(), texts(route).containsAll(ROUTE));
    }

    /** The texts of the shown views under the view. */
    public static List<String> texts(View view) {
        List<String> into = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) into.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return into;
    }
}
