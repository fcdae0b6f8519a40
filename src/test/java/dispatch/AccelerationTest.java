package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.AccelerationsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.dialogs4.AccelerationDialog;
import dialog.ObsavanBaseDialog;
import requirements.RequirementsRepository;
import start.Host;

/**
 * Speeding the search for a car up (raising the price) on SelectCrewActivity: the speed-up button
 * opens the tariff's accelerations, the chosen one goes as the order's update and the stand-in
 * prices it in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccelerationTest extends Dispatch {

    /** The tariff's two accelerations, each adding the amount its name gives; the app loads them as at its start. */
    @Before
    public void addAccelerations() {
        for (int i = 1; i <= 2; i++) {
            server.addRequirement("{\"id\": " + (20 + i) + ", \"name\": \"+" + 50 * i + " to find a car sooner\", \"index\": " + i
                    + ", \"crew_groups\": [1], \"can_use_in_orders\": true, \"car_search_acceleration\": true,"
                    + " \"value\": {\"value_type\": \"bool\", \"default_value\": false}}");
        }
        RequirementsRepository.getInstance().loadRequirements().blockingAwait();
    }

    /** Ticks the acceleration at a row of the open accelerations and applies it with their footer. */
    private static AccelerationsView apply(SelectCrewActivity activity, int row) {
        AccelerationsView accelerations = activity.accelerationsView;
        laidOut(accelerations.accelerationsRecycler).getChildAt(row).findViewById(R.id.item_requirements_view).performClick();
        accelerations.footerButton.contentLayout.performClick();
        return accelerations;
    }

    @Test
    public void theChosenAccelerationIsSentAndTheOrderShowsItsNewPrice() throws Exception {
        long id = createOrder();
        SelectCrewActivity activity = openOrder();
        assertTrue(activity.findViewById(R.id.acceleration_button).isShown());
        tap(activity.findViewById(R.id.acceleration_button));
        assertEquals(2, activity.accelerationsView.accelerationsRecycler.getAdapter().getItemCount());
        assertTrue(Host.idleUntil(() -> activity.accelerationsView.getHeight() > 0));
        Host.save(activity, new File("target/screens/dispatch-accelerations.png"));
        apply(activity, 0);

        // The stand-in prices the order again: 100 and 20 a km for the 10 km of its route, and the acceleration's 50.
        assertTrue(Host.idleUntil(() -> activity.orderDetailView.getOrderCost().getText().toString().contains("350")));
        assertEquals(350, server.order(id).getAsJsonObject("bill").get("sum").getAsInt());
        // The payment row under "Cash" shows the new fare too.
        assertTrue(Host.idleUntil(() -> activity.orderDetailView.getPaymentLine0Value().getText().toString().contains("350")));
        assertNull(activity.accelerationsView);
        Host.save(activity, new File("target/screens/dispatch-accelerated.png"));
    }

    @Test
    public void theOfferedSpeedUpOfAnOrderCancelledMeanwhileIsRefused() throws Exception {
        // The service offers the speed-up once the search shows (it sets no wait).
        switchOn("use_car_search_acceleration_dialog");
        long id = createOrder();
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("acceleration") != null));
        ((AccelerationDialog) activity.getSupportFragmentManager().findFragmentByTag("acceleration")).positiveButton.performClick();

        server.setOrderState(id, "aborted");
        apply(activity, 1);
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ObsavanBaseDialog)));
        Host.save(activity, new File("target/screens/dispatch-acceleration-refused.png"));
        assertFalse(server.order(id).has("bill"));
        assertFalse(activity.accelerationsView.isAccelerating());
    }
}
