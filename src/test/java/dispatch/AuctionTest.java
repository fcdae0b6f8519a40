package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

import app.order.OrderFacade;
import start.Host;

/** Job 12: the crews' offers on an auction order; the one the client takes is its crew. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuctionTest extends Dispatch {

    @Test
    public void theOffersAreListedAndTheTakenOneIsTheOrdersCrew() throws Exception {
        // The offers list shows an endless progress bar (a width animation restarted on its end): with
        // the choreographer running on its own, idling the looper would never end.
        ShadowChoreographer.setPaused(true);
        long id = createOrder();
        server.offerCrew(id, 11, "Oleg", "Skoda Octavia", "B456CD", 320);
        server.offerCrew(id, 12, "Pavel", "VW Polo", "C789EF", 300);
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.auctionDriversView != null && activity.auctionDriversView.isShown()));
        RecyclerView offers = activity.auctionDriversView.findViewById(R.id.auction_drivers_recycler);
        assertEquals(2, offers.getAdapter().getItemCount());
        // The paused choreographer lays nothing out: the screen is laid out here to be drawn.
        View screen = activity.getWindow().getDecorView();
        android.util.DisplayMetrics size = activity.getResources().getDisplayMetrics();
        screen.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, size.widthPixels, size.heightPixels);
        // The offers stand at the foot of the order's details: scrolled to as the user would.
        ((View) activity.auctionDriversView.getParent().getParent()).scrollTo(0, activity.auctionDriversView.getBottom());
        Host.save(activity, new File("target/screens/dispatch-auction.png"));

        // Offers are listed nearest first; both stand at the same distance here, so find Pavel's.
        int pavel = activity.auctionDriversView.getDriverIdAt(0) == 12 ? 0 : 1;
        laidOut(offers).getChildAt(1 - pavel).findViewById(R.id.auction_crew_rejected).performClick();
        assertTrue(Host.idleUntil(() -> offers.getAdapter().getItemCount() == 1));
        laidOut(offers).getChildAt(0).findViewById(R.id.auction_crew_accepted).performClick();

        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().isCrewAssigned()));
        assertEquals("crew_assigned", server.orderField(id, "state"));
        assertEquals("VW Polo", OrderFacade.getInstance().getCreatedOrder().getAssignedCrew().getCarMark());
        assertTrue(Host.idleUntil(() -> !activity.auctionDriversView.isShown()));
    }
}
