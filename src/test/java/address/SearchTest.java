package address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.order.OrderFacade;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.MainActivity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;

import server.ServerStandIn;
import start.Host;

/** The destination searched by typing on the main screen, and a search that finds nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        Form.service(server);
        Form.signIn(server);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void typingTheAddressFindsItAndATapMakesItTheDestination() throws Exception {
        MainActivity activity = Form.openMainAtDeparture();
        Form.searchDestination(activity, "Evergreen Terrace 742");
        assertEquals(Collections.singletonList("Evergreen Terrace, 742"), Form.found(activity));
        Host.save(activity, new File("target/address/search.png"));

        RecyclerView list = activity.findViewById(R.id.address_recycler);
        list.getChildAt(0).performClick();
        Host.idleUntil(() -> OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress() != null);
        AddressBeforeCreating destination = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress();
        assertEquals("Evergreen Terrace, 742", destination.getTitle());
        assertEquals(55.75, destination.getLatitude(), 1e-6);
    }

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyState() throws Exception {
        MainActivity activity = Form.openMainAtDeparture();
        Form.searchDestination(activity, "Nowhere Lane 1");
        assertTrue(Form.found(activity).isEmpty());
        assertTrue(activity.findViewById(R.id.suggested_nothing_found).isShown());
        Host.save(activity, new File("target/address/search-empty.png"));
    }
}
