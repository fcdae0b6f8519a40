/*
 * Exercises the actions on an open order's screen. A cancel with a chosen reason is followed by a
 * new order from the main screen, and a second cancel is refused because the order closed first.
 * While the client is inside, the trip is shared and the SOS dialog dials; on the way, where-am-I
 * sends the position, and at the place the client-is-coming signal is sent. cancelWithReasonAt()
 * serves both cancel tests and leaves the reason list open with a row picked, so the caller
 * decides what to press next.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.select_crew.CancelReasonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import address.StopsTest;
import address.TypedDestinationTest;
import app.customization.CustomizationManager;
import app.dialogs4.SosDialog;
import app.location.LocationStore;
import dialog.ObsavanBaseDialog;
import start.Host;

/** Job 14: the order's actions on SelectCrewActivity: cancel with a reason, SOS, share the trip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderActionsTest extends Dispatch {

    /** Opens the order's screen with cancel reasons on, taps cancel and picks the reason at a row. */
    private CancelReasonView cancelWithReasonAt(int row) throws Exception {
        // Reasons with ids 1 and 2 are put on the server; rows count from zero, so row 1 picks id
        // 2 and row 0 picks id 1.
        server.addCancelReason(1, "Plans changed");
        server.addCancelReason(2, "Waited too long");
        switchOn("use_order_cancel_reasons");
        SelectCrewActivity activity = openOrder();
        tap(activity.findViewById(R.id.order_cancel_button));
        CancelReasonView reasons = Views.find(activity.getWindow().getDecorView(), CancelReasonView.class, v -> true);
        RecyclerView list = reasons.findViewById(R.id.cancel_reasons_recycler);
        // Waits until the adapter holds both reasons, then laidOut() lays the list out and the
        // child at the row is clicked.
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        laidOut(list).getChildAt(row).performClick();
        Host.save(activity, new File("target/screens/dispatch-cancel-reasons.png"));
        return reasons;
    }

    @Test
    public void theOrderIsCancelledWithTheChosenReason() throws Exception {
        long id = createOrder();
        cancelWithReasonAt(1).closeButton.contentLayout.performClick();

        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The server must hold the order as aborted, with reason id 2, picked by row 1, stored as
        // text.
        assertEquals("aborted", server.orderField(id, "state"));
        assertEquals("2", server.orderField(id, "order_cancel_reason_id"));

        // In the main screen the cancel opened, the client orders again: another destination, the order button.
        server.addAddress("Moscow", "Oak Avenue", "5", 55.75, 37.61);
        // Destination use, map type 1, a map centre, search offsets and a result limit are set so
        // the main screen can search for and place the typed address; all of them are loaded
        // before MainActivity is built.
        for (String[] setting : new String[][]{{"use_destination", "true"}, {"map_type", "1"}, {"map_latitude", "55.7"}, {"map_longitude", "37.6"},
                {"yandex_search_lat_offset", "0.2"}, {"yandex_search_lon_offset", "0.2"}, {"max_searched_items_count", "10"}}) {
            server.customize(setting[0], setting[1]);
        }
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        // The order's screen is destroyed before the main screen is built from the intent the
        // cancel started.
        orderScreen.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StopsTest.pick(main, "Oak Avenue 5", "Oak Avenue, 5");
        // Drains every started intent queued so far, so the peek after the footer tap sees only
        // what the order button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the order button starts is followed
        }
        Host.save(main, new File("target/screens/dispatch-order-again.png"));
        StopsTest.tapFooter(main, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent again = Host.awaitNextStartedActivity(app);
        assertEquals(SelectCrewActivity.class.getName(), again.getComponent().getClassName());
        // The new order is read as id + 1, the next id after the cancelled one; index 1 of its
        // addresses is the picked destination at latitude 55.75.
        assertEquals("55.75", server.order(id + 1).getAsJsonArray("addresses").get(1).getAsJsonObject().get("lat").getAsString());
        SelectCrewActivity second = Robolectric.buildActivity(SelectCrewActivity.class, again).setup().get();
        View route = second.orderDetailView.findViewById(R.id.address_view);
        // The second order's screen must show the picked address in its route view.
        assertTrue(Host.idleUntil(() -> TypedDestinationTest.texts(route).contains("Oak Avenue, 5")));
    }

    @Test
    public void cancellingAnOrderClosedMeanwhileIsRefusedAndSaysSo() throws Exception {
        long id = createOrder();
        CancelReasonView reasons = cancelWithReasonAt(0);
        SelectCrewActivity activity = (SelectCrewActivity) reasons.getContext();

        // The server closes the order before the cancel is sent. The cancel must then fail: an
        // ObsavanBaseDialog appears, the screen stays open, the order stays finished and no reason
        // id is stored.
        server.finishOrder(id, 250);
        reasons.closeButton.contentLayout.performClick();
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ObsavanBaseDialog)));
        assertFalse(activity.isFinishing());
        assertEquals("finished", server.orderField(id, "state"));
        assertNull(server.orderField(id, "order_cancel_reason_id"));
    }

    @Test
    public void inTheCarTheTripIsSharedAndSosCallsTheDispatcher() throws Exception {
        switchOn("enable_share_order_button");
        long id = orderWithCrew();
        // client_inside is set before the screen opens, so the screen starts in the in-car state
        // where sharing is shown.
        server.setOrderState(id, "client_inside");
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.share_trip_button).isShown()));
        Host.save(activity, new File("target/screens/dispatch-inside.png"));

        tap(activity.findViewById(R.id.share_trip_button));
        Intent share = shadowOf(app).getNextStartedActivity();
        // The share intent wraps the real one under EXTRA_INTENT, and that intent's text must
        // contain the car, its number and the driver's name.
        String text = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Kia Rio") && text.contains("A123BC") && text.contains("Ivan"));

        // In the car the where-am-I place holds SOS: its dialog counts down, its call button dials now.
        tap(activity.findViewById(R.id.where_am_i_button));
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sos") != null));
        SosDialog sos = (SosDialog) activity.getSupportFragmentManager().findFragmentByTag("sos");
        Host.save(activity, new File("target/screens/dispatch-sos.png"));
        // The negative button is the call: it must start ACTION_DIAL at tel: followed by the
        // dispatcher phone the status view holds.
        sos.negativeButton.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.orderStatusView.getDispatcherPhone(), String.valueOf(dial.getData()));
    }

    @Test
    public void onTheWayWhereAmISendsThePositionAndAtThePlaceTheDriverLearnsTheClientIsComing() throws Exception {
        switchOn("use_client_is_coming");
        long id = orderWithCrew();
        Location here = new Location("gps");
        here.setLatitude(55.701);
        here.setLongitude(37.602);
        // The location is stored before the screen opens so where-am-I has a position to send; the
        // text sent under PHONE for this order must contain both coordinates.
        LocationStore.getInstance().setLocation(here);
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.where_am_i_button).isShown()));
        tap(activity.findViewById(R.id.where_am_i_button));
        assertTrue(Host.idleUntil(() -> !server.clientTexts(PHONE, id).isEmpty()));
        String sent = server.clientTexts(PHONE, id).get(0);
        assertTrue(sent, sent.contains("55.701") && sent.contains("37.602"));

        // Moving the order to crew_at_place must show the client-coming button, and tapping it
        // must set client_is_coming on the order to true.
        server.setOrderState(id, "crew_at_place");
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.client_coming_button).isShown()));
        Host.save(activity, new File("target/screens/dispatch-at-place.png"));
        tap(activity.findViewById(R.id.client_coming_button));
        assertTrue(Host.idleUntil(() -> "true".equals(server.orderField(id, "client_is_coming"))));
    }
}
