/*
 * Checks failure paths for the client signed in by the Client.SignedIn rule. With the server
 * stopped, the orders history and new addresses screens each show a snackbar with a message, and
 * the history one also offers a retry action. Ordering a bundle fails with an IOException cause.
 * The snackbarText helper reads the material snackbar's text view by its library id.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.new_addresses.NewAddressesActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import jaldato.JaldaToRepository;
import server.ServerStandIn;
import start.Host;

/** The error branches the history part's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorBranchesTest {
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;

    @Test
    public void listsThatCannotBeLoadedSayWhyAndOfferARetry() throws Exception {
        // Stopped before either activity is built, so the first load of each screen fails.
        server.stop();
        OrdersHistoryActivity history = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> snackbarText(history) != null));
        assertEquals(history.getString(R.string.dialog_about_unable_to_cancel_order_title), snackbarText(history));
        // Both sides are upper-cased because the snackbar's action button may show its label in
        // capitals.
        assertEquals(history.getString(R.string.chat_msg_send_error_repeat).toUpperCase(),
                ((TextView) history.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString().toUpperCase());

        // The server is still stopped, so this screen's load fails too; only its message is
        // checked, not an action.
        NewAddressesActivity addresses = Robolectric.buildActivity(NewAddressesActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> snackbarText(addresses) != null));
        assertEquals(addresses.getString(R.string.dialog_network_error_msg), snackbarText(addresses));
    }

    @Test
    public void aClientNotAllowedSpecialTransportCannotOrderABundle() {
        try {
            // blockingGet rethrows the failure wrapped in a RuntimeException, so the server's
            // refusal is looked for as the IOException cause.
            JaldaToRepository.getInstance().createOrderBundleAsync().blockingGet();
            fail("a bundle was ordered");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e.getCause() instanceof IOException);
            assertEquals("access restricted", e.getCause().getMessage());
        }
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no snackbar is shown, which is what the idle conditions above wait
        // on.
        return text == null ? null : text.getText().toString();
    }
}
