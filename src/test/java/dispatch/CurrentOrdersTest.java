/*
 * Checks that the current orders screen, started with the ORDERS filter, lists the one order
 * created on the server, and that tapping its row starts the order screen. The list is found by
 * polling for a RecyclerView whose adapter holds exactly one item.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.currentorders.CurrentOrdersFilter;
import start.Host;

/** Job 16: the client's open orders listed on CurrentOrdersActivity; one tapped opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurrentOrdersTest extends Dispatch {

    @Test
    public void theOpenOrdersAreListedAndATappedOneOpens() throws Exception {
        createOrder();
        // Under Robolectric, start only records an intent. The next lines take that intent and
        // build the activity from it.
        CurrentOrdersActivity.start(host(), CurrentOrdersFilter.ORDERS);
        Intent opened = shadowOf(app).getNextStartedActivity();
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class, opened).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        // The poll stores the match in the array. An adapter with no items yet does not match, so
        // the poll keeps waiting.
        Host.idleUntil(() -> (list[0] = Views.find(activity.getWindow().getDecorView(), RecyclerView.class,
                r -> r.getAdapter() != null && r.getAdapter().getItemCount() == 1)) != null);
        Host.save(activity, new File("target/screens/dispatch-current-orders.png"));
        // The poll's result is not asserted, so a timeout is caught here.
        assertTrue(list[0] != null);
        // Rows exist only after layout, so the first child is tapped after laidOut.
        laidOut(list[0]).getChildAt(0).performClick();
        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
    }
}
