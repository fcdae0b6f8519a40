/*
 * Covers road events and invoices through the app's own repositories and dialogs, reading each
 * outcome back from the server. The event types are loaded into RoadEventsRepository before the
 * creation dialog opens, so its list has rows to pick. A report must send one comment even when OK
 * is tapped twice, and an event added on the server must come back from a repository load and show
 * in the view dialog. The invoice test asks for two invoices in a row and expects the second to be
 * refused.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

import app.dialogs.OrderDialogs;
import app.dialogs.errors.ErrorDialogs;
import app.dialogs4.CreateRoadEventDialog;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import crew.gps.RoadEventsRepository;
import invoice.InvoiceSender;
import start.Host;

/** Job 17: road events reported and shown; the invoice request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoadEventsAndInvoiceTest extends Dispatch {

    @Test
    public void aRoadEventIsReportedAndOneTheDispatcherAddsIsShown() throws Exception {
        // Types 1 and 2 are put on the server and loaded before the dialog is shown.
        server.addRoadEventType(1, "Accident", 30);
        server.addRoadEventType(2, "Road works", 60);
        RoadEventsRepository.getInstance().loadEventTypesSingle().blockingGet();
        createOrder();
        SelectCrewActivity activity = openOrder();

        OrderDialogs.INSTANCE.showRoadEventCreationDialog(activity, null, new MapGeoPosition(55.70, 37.60));
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG") != null);
        CreateRoadEventDialog dialog = (CreateRoadEventDialog) activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
        RecyclerView types = dialog.typesRecycler;
        // measure() is given raw ints here, which read as unspecified-mode specs of size 1080 and
        // 400. Measuring and laying out make the RecyclerView create its rows, so child 0, the
        // first type, can be clicked.
        types.measure(1080, 400);
        types.layout(0, 0, 1080, 400);
        types.getChildAt(0).performClick();
        dialog.commentEdit.setText("Left lane closed");
        dialog.okButton.performClick();
        // The server must hold exactly one comment, the one typed.
        assertTrue(Host.idleUntil(() -> server.roadEventComments().equals(Collections.singletonList("Left lane closed"))));

        server.addRoadEvent(2, 55.72, 37.61, "Two cars");
        // blockingFirst() takes only the first load, which must hold the reported event and the
        // one of type 2. Index 1 is the server's event, and its title must be that type's name.
        List<RoadEvent> events = (List<RoadEvent>) RoadEventsRepository.getInstance().loadEventsPeriodically().blockingFirst();
        assertEquals(2, events.size());
        ErrorDialogs.INSTANCE.showRoadEventDialog(activity, events.get(1));
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_VIEW_DIALOG_TAG") != null);
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_VIEW_DIALOG_TAG");
        assertEquals("Road works", ((TextView) shown.getDialog().findViewById(R.id.event_title)).getText().toString());
        assertEquals("Two cars", ((TextView) shown.getDialog().findViewById(R.id.event_comment)).getText().toString());
    }

    @Test
    public void aSecondTapOnOkReportsTheRoadEventOnce() throws Exception {
        server.addRoadEventType(1, "Accident", 30);
        RoadEventsRepository.getInstance().loadEventTypesSingle().blockingGet();
        createOrder();
        SelectCrewActivity activity = openOrder();

        OrderDialogs.INSTANCE.showRoadEventCreationDialog(activity, null, new MapGeoPosition(55.70, 37.60));
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG") != null);
        CreateRoadEventDialog dialog = (CreateRoadEventDialog) activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
        RecyclerView types = dialog.typesRecycler;
        types.measure(1080, 400);
        types.layout(0, 0, 1080, 400);
        types.getChildAt(0).performClick();
        dialog.commentEdit.setText("Left lane closed");
        dialog.okButton.performClick();
        // OK is tapped twice in a row; the dialog must close and the server must hold the comment
        // only once.
        dialog.okButton.performClick();
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG") == null));
        assertEquals(Collections.singletonList("Left lane closed"), server.roadEventComments());
    }

    @Test
    public void anInvoiceIsRequestedOnceUntilItIsDealtWith() {
        int client = ClientInfoManager.getInstance().getCurrentClient().getId();
        // The first invoice, of 500, must be accepted and recorded as 500.0.
        assertEquals(Boolean.TRUE, PaymentManager.getInstance().createInvoiceObservable(new CreateInvoiceParam(client, 500)).blockingGet());
        assertEquals(Collections.singletonList(500.0), server.invoiceSums());
        try {
            // fail() throws an AssertionError, which the RuntimeException catch does not take, so
            // an accepted second invoice fails the test.
            PaymentManager.getInstance().createInvoiceObservable(new CreateInvoiceParam(client, 300)).blockingGet();
            fail("a second invoice was accepted");
        } catch (RuntimeException e) {
            // The refusal arrives wrapped, and its cause must be InvoiceSender's limit exception.
            assertTrue(String.valueOf(e), e.getCause() instanceof InvoiceSender.InvoiceLimitException);
        }
    }
}
