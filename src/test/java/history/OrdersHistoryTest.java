/*
 * Drives OrdersHistoryActivity under Robolectric against the ServerStandIn that the
 * Client.SignedIn rule owns, after orders are made with Client.order and ended through the server
 * or OrderFacade. The first test puts a finished order and a cancelled one on separate tabs. It
 * then opens the finished one's detail, sends a rating of 5 and repeats the order into
 * MainActivity. The second test gives a finished order a crew and two car moves, then opens its
 * detail over a map. It checks the track, the window's texts and that the main thread threw
 * nothing. Every wait goes through Host.idleUntil, because results arrive on the app's threads.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.order.OrderFacade;
import history.provider.OrdersHistoryManager;
import server.ServerStandIn;
import start.Host;

/** Job 18: the client's past orders in OrdersHistoryActivity, on orders made through OrderFacade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersHistoryTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own rule and
     * its own server.
     */
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    /**
     * Field initialisers run in textual order, so this line reads a client that is already built;
     * declared above the rule, it would read null.
     */
    private final ServerStandIn server = client.server;

    @Test
    public void finishedAndCancelledOrdersAreListedAndOneIsRatedAndRepeated() throws Exception {
        long finished = Client.order();
        // The cost of 300 is the figure later searched for in the detail's statistics.
        server.finishOrder(finished, 300);
        long cancelled = Client.order();
        // blockingAwait lets the cancel complete before the history loads, so the order is already
        // on the cancelled tab.
        OrderFacade.getInstance().cancelOrderAsync(cancelled).blockingAwait();
        OrderFacade.getInstance().resetUncreatedOrder();

        OrdersHistoryActivity activity = Client.openFromMenu(R.id.nav_item_orders_history, OrdersHistoryActivity.class);
        // The count must be exactly 1, not just nonzero, so the cancelled order may not share the
        // finished tab.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.history_recycler)).getChildCount() == 1));
        RecyclerView list = activity.findViewById(R.id.history_recycler);
        List<String> row = Client.texts(list.getChildAt(0));
        // The row's texts are printed on failure; they must include the number after "№ " and the
        // street names Lenina and Mira.
        assertTrue(row.toString(), row.contains("№ " + finished) && row.contains("Lenina") && row.contains("Mira"));
        Host.save(activity, new File("target/screens/history/18-orders-finished.png"));
        // The wait reuses list, so it relies on the tabs refilling the same RecyclerView rather
        // than replacing it.
        activity.findViewById(R.id.tab_title_1).performClick();
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1 && Client.texts(list.getChildAt(0)).contains("№ " + cancelled)));
        activity.findViewById(R.id.tab_title_0).performClick();
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1 && Client.texts(list.getChildAt(0)).contains("№ " + finished)));

        // The detail opens in the same activity; the feedback control being shown is what marks it
        // as loaded.
        list.getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.add_feedback_clickable) != null
                && activity.findViewById(R.id.add_feedback_clickable).isShown()));
        List<String> statistics = Client.texts(activity.findViewById(R.id.order_history_statistics_view));
        // Any text containing 300 passes, so formatting around the cost does not matter.
        assertTrue(statistics.toString(), statistics.stream().anyMatch(text -> text.contains("300")));
        Host.save(activity, new File("target/screens/history/18-order-detail.png"));
        activity.findViewById(R.id.add_feedback_clickable).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.finish_order_rating) != null
                && activity.findViewById(R.id.finish_order_rating).isShown()));
        ((RatingBar) activity.findViewById(R.id.finish_order_rating)).setRating(5);
        activity.findViewById(R.id.finish_order_comment_send).performClick();
        // The feedback is polled with fresh requestOrderState calls, because sending completes off
        // the main thread; the next line then reads its rating from another request.
        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().requestOrderState(finished, false).blockingGet().getFeedback() != null));
        assertEquals(5, OrderFacade.getInstance().requestOrderState(finished, false).blockingGet().getFeedback().getRating());
        Host.save(activity, new File("target/screens/history/18-order-rated.png"));

        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.repeat_order) != null && activity.findViewById(R.id.repeat_order).isShown()));
        activity.findViewById(R.id.repeat_order).performClick();
        // Robolectric records the started intent instead of launching it; the class name shows
        // that repeating leads to MainActivity.
        Intent next = Host.awaitNextStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // String.valueOf turns a null title into "null", so the check fails instead of throwing;
        // Lenina shows that the departure came from the repeated order.
        assertTrue(String.valueOf(OrderFacade.getInstance().getDepartureAddress().getTitle()).contains("Lenina"));
    }

    @Test
    public void aTripOnAServiceWithAMapOpensWithTheTrackItsCarTook() throws Exception {
        long finished = Client.order();
        // The crew's start at 55.70,37.60 is not part of the expected track below, only the two
        // moveCar points are.
        server.assignCrew(finished, 7, "Ivan", "79990000007", "Kia Rio", "A007AA", 55.70, 37.60);
        server.moveCar(finished, 55.74, 37.61);
        server.moveCar(finished, 55.78, 37.60);
        server.finishOrder(finished, 410);
        // What the main thread leaves uncaught (an error of a subscriber there) stops the app on a phone.
        List<Throwable> uncaught = new ArrayList<>();
        Thread main = Looper.getMainLooper().getThread();
        // The handler is installed before the screen opens, so nothing thrown while the detail
        // loads is missed.
        main.setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            // Unlike in the first test, the menu is opened from a MainActivity showing a map, so
            // the detail can hold an AbstractAddressMap.
            OrdersHistoryActivity activity = Client.openFromMenu(Client.openMainWithMap(server, 55.70, 37.60),
                    R.id.nav_item_orders_history, OrdersHistoryActivity.class);
            assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.history_recycler) != null
                    && ((RecyclerView) activity.findViewById(R.id.history_recycler)).getChildCount() == 1));
            ((RecyclerView) activity.findViewById(R.id.history_recycler)).getChildAt(0).performClick();
            // The result is not asserted, because the lines below tell which case ended it. Since
            // && binds tighter than ||, the wait stops on any error, or on the map found while the
            // statistics are shown.
            Host.idleUntil(() -> !uncaught.isEmpty() || Client.find(activity.getWindow().getDecorView(), AbstractAddressMap.class) != null
                    && activity.findViewById(R.id.order_history_statistics_view).isShown());
            // The screen is saved before the assertions, so a failing run still leaves a picture.
            Host.save(activity, new File("target/screens/history/18-order-detail-map.png"));
            assertTrue(uncaught.toString(), uncaught.isEmpty());
            AbstractAddressMap map = Client.find(activity.getWindow().getDecorView(), AbstractAddressMap.class);
            assertTrue(map != null && map.isShown());
            // The top bar shows the order's time as the rows do, not the server's raw digits.
            List<String> texts = Client.texts(activity.getWindow().getDecorView());
            // Any run of fourteen digits in any text of the window fails the check.
            assertTrue(texts.toString(), texts.stream().noneMatch(text -> text.matches(".*\\d{14}.*")));
            // The selected item is the one the row tap chose, and its track must equal the two
            // moveCar positions in order.
            assertEquals(List.of(new MapGeoPosition(55.74, 37.61), new MapGeoPosition(55.78, 37.60)),
                    OrdersHistoryManager.getInstance().getSelectedItem().getOrderTrack());
        } finally {
            // The finally block restores the default handling even when an assertion fails, so
            // later tests are unaffected.
            main.setUncaughtExceptionHandler(null);
        }
    }
}
