/*
 * Follows an order's screen from the search to an assigned, moving crew. Map type 1 is loaded
 * before the order is created because carAt() casts the screen's map view to read its placemarks.
 * fare() reads the cost in the order details, which must stay ~300.00 from the search through the
 * assignment. The car must show on the map at each position the server gives it, and the call
 * button dials the driver's number.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.customization.CustomizationManager;
import app.order.OrderFacade;
import start.Host;

/** Job 11: the order's course on SelectCrewActivity as the dispatcher moves it on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderStatusTest extends Dispatch {

    private static boolean carAt(SelectCrewActivity activity, double lat, double lon) {
        // True when any placemark lies within 1e-6 degrees of both coordinates, so small rounding
        // in the stored position does not break the match.
        return ((YandexMapView) activity.mapView).placemarkData.values().stream().anyMatch(m -> m.getPosition() != null
                && Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6);
    }

    private static String fare(SelectCrewActivity activity) {
        // Gives an empty string while the details view is not built, so the equality checks never
        // meet a null.
        return activity.orderDetailView == null ? "" : ((TextView) activity.orderDetailView.findViewById(R.id.order_cost)).getText().toString();
    }

    @Test
    public void theAssignedCrewShowsOnTheMapAndItsDriverCanBeCalled() throws Exception {
        server.customize("map_type", "1");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        long id = createOrder();
        SelectCrewActivity activity = openOrder();
        // The details' fare: the cost the stand-in priced the order at (100 and 20 a km for 10 km).
        Host.idleUntil(() -> fare(activity).equals("~300.00"));
        // The wait above is not asserted; the assertEquals after the save does the check.
        Host.save(activity, new File("target/screens/dispatch-status-search.png"));
        assertEquals("~300.00", fare(activity));

        server.assignCrew(id, 7, "Ivan", "79990000007", "Kia Rio", "A123BC", 55.71, 37.60);
        // isCrewAssigned() turning true marks the assignment reaching the client; the call button
        // wait after it is not asserted either, and its visibility is asserted before the tap.
        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().isCrewAssigned()));
        Host.idleUntil(() -> activity.findViewById(R.id.driver_call_button).isShown());
        // The crew card of the order's details: the car and its number.
        assertTrue(Host.idleUntil(() -> activity.orderDetailView != null
                && Views.find(activity.orderDetailView, TextView.class, t -> t.getText().toString().contains("Kia Rio")) != null
                && Views.find(activity.orderDetailView, TextView.class, t -> t.getText().toString().contains("A123BC")) != null));
        // The car on the map, and where it moves to.
        assertTrue(Host.idleUntil(() -> carAt(activity, 55.71, 37.60)));
        server.moveCar(id, 55.72, 37.61);
        // After moveCar, a placemark must follow to 55.72, 37.61.
        assertTrue(Host.idleUntil(() -> carAt(activity, 55.72, 37.61)));
        Host.save(activity, new File("target/screens/dispatch-status-crew.png"));
        assertEquals("~300.00", fare(activity));
        View call = activity.findViewById(R.id.driver_call_button);
        assertTrue(call.isShown());
        tap(call);
        Intent dial = shadowOf(app).getNextStartedActivity();
        // The dial intent must carry the phone passed to assignCrew.
        assertEquals("tel:79990000007", String.valueOf(dial.getData()));
    }
}
