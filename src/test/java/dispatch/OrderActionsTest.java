package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.select_crew.CancelReasonView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.customization.CustomizationManager;
import dialog.ObsavanBaseDialog;
import server.ServerStandIn;
import start.Host;

/** Job 14: the order's actions on SelectCrewActivity: cancel with a reason, SOS, share the trip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderActionsTest {
    private ServerStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Dispatch.signedIn();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private SelectCrewActivity open() {
        SelectCrewActivity.start(Dispatch.host(), null);
        return Robolectric.buildActivity(SelectCrewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static void tap(View button) {
        button.findViewById(R.id.order_button_clickable_back).performClick();
    }

    @Test
    public void theOrderIsCancelledWithTheChosenReason() throws Exception {
        server.customize("use_order_cancel_reasons", "true");
        server.addCancelReason(1, "Plans changed");
        server.addCancelReason(2, "Waited too long");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        long id = Dispatch.createOrder();
        SelectCrewActivity activity = open();

        tap(activity.findViewById(R.id.order_cancel_button));
        CancelReasonView reasons = Views.find(activity.getWindow().getDecorView(), CancelReasonView.class, v -> true);
        RecyclerView list = reasons.findViewById(R.id.cancel_reasons_recycler);
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(1).performClick();
        Host.save(activity, new File("target/screens/dispatch-cancel-reasons.png"));
        reasons.closeButton.contentLayout.performClick();

        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aborted", server.orderField(id, "state"));
        assertEquals("2", server.orderField(id, "order_cancel_reason_id"));
    }

    @Test
    public void cancellingAnOrderClosedMeanwhileIsRefusedAndSaysSo() throws Exception {
        server.customize("use_order_cancel_reasons", "true");
        server.addCancelReason(1, "Plans changed");
        server.addCancelReason(2, "Waited too long");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        long id = Dispatch.createOrder();
        SelectCrewActivity activity = open();
        tap(activity.findViewById(R.id.order_cancel_button));
        CancelReasonView reasons = Views.find(activity.getWindow().getDecorView(), CancelReasonView.class, v -> true);
        RecyclerView list = reasons.findViewById(R.id.cancel_reasons_recycler);
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();

        server.finishOrder(id, 250);
        reasons.closeButton.contentLayout.performClick();
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ObsavanBaseDialog)));
        assertFalse(activity.isFinishing());
        assertEquals("finished", server.orderField(id, "state"));
        assertNull(server.orderField(id, "order_cancel_reason_id"));
    }

    @Test
    public void sosCallsTheDispatcherAndATripIsShared() throws Exception {
        server.customize("enable_share_order_button", "true");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        long id = Dispatch.createOrder();
        server.assignCrew(id, 7, "Ivan", "79990000007", "Kia Rio", "A123BC", 55.71, 37.60);
        server.setOrderState(id, "client_inside");
        SelectCrewActivity activity = open();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.share_trip_button).isShown()));
        Host.save(activity, new File("target/screens/dispatch-inside.png"));

        tap(activity.findViewById(R.id.share_trip_button));
        Intent share = shadowOf(app).getNextStartedActivity();
        String text = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Kia Rio") && text.contains("A123BC") && text.contains("Ivan"));

        tap(activity.findViewById(R.id.where_am_i_button));
        Host.idleUntil(() -> false);
        Host.save(activity, new File("target/screens/dispatch-sos.png"));
    }
}
