package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;

import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;

import app.currentorders.CurrentOrdersFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import server.ServerStandIn;
import start.Host;

/** Job 29: order bundles (special transport) for a client allowed them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundlesTest {
    private static final int TOW = 7;
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;

    @Before
    public void setUp() throws Exception {
        server.addCrewGroup(2, "Special transport", 300);
        server.setCrewGroupFlag(2, "special_transport", true);
        server.customize("display_special_transport_on_main_screen", "true");
        server.setClientFlag(Client.PHONE, "can_use_special_transport", true);
        server.addBundleType(TOW, "Tow truck", 60);
        Client.reload();
    }

    @Test
    public void theBundleScreenOpensAndAClosedBundleIsInTheHistory() throws Exception {
        server.customize("use_order_bundles_for_special_transport", "true");
        Client.reload();
        server.addBundle(Client.PHONE, TOW, "Gate 3", "Lenina 1", 55.70, 37.60, "completed");
        BundleSimpleStateActivity state = Robolectric.buildActivity(BundleSimpleStateActivity.class).setup().get();
        Host.idleUntil(() -> false);
        assertFalse(state.isFinishing());
        assertTrue(((View) state.view).isShown());

        BundlesHistoryActivity activity = Client.openFromMenu(R.id.nav_item_renvino, BundlesHistoryActivity.class);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 1));
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> row = Client.texts(list.getChildAt(0));
        assertTrue(row.toString(), row.contains("Tow truck") && row.contains("Lenina 1"));
        Host.save(activity, new File("target/screens/history/29-bundles-history.png"));
    }

    @Test
    public void anOpenBundleIsListedInTheCurrentOrdersAndOpensItsStatus() throws Exception {
        server.customize("use_order_bundles_for_special_transport", "true");
        Client.reload();
        server.addBundle(Client.PHONE, TOW, "Gate 3", "Lenina 1", 55.70, 37.60, "new");
        Application application = RuntimeEnvironment.getApplication();
        // The main screen's orders button (onCurrentOrdersClick) opens the current orders.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(application).clearNextStartedActivities();
        CurrentOrdersActivity.start(main, CurrentOrdersFilter.BUNDLES);
        CurrentOrdersActivity current = Robolectric.buildActivity(CurrentOrdersActivity.class,
                Host.awaitNextStartedActivity(application)).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(Host.idleUntil(() -> (list[0] = find(current.getWindow().getDecorView())) != null));
        assertTrue(Client.texts(list[0].getChildAt(0)).toString(), Client.texts(list[0].getChildAt(0)).contains("Lenina 1"));
        Host.save(current, new File("target/screens/history/29-current-bundles.png"));

        // The status screen's map is the service's map type, as the main screen's.
        server.customize("map_type", "1");
        Client.reload();
        list[0].getChildAt(0).findViewById(R.id.root_view).performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(BundlesStatusActivity.class.getName(), next.getComponent().getClassName());
        BundlesStatusActivity status = Robolectric.buildActivity(BundlesStatusActivity.class, next).setup().get();
        assertFalse(status.isFinishing());
        Host.save(status, new File("target/screens/history/29-bundle-status.png"));
    }

    /** The shown list of one row under the view. */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() == 1) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
