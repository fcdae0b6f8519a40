/*
 * Tests the list of addresses the signed-in client has proposed in NewAddressesActivity, which is
 * opened from the navigation menu in both cases. One case fills the city, street and house form,
 * sends it, and waits for the list's adapter to hold one item. The other seeds a confirmed and a
 * rejected proposal on the server and checks each row's state colour. Views are looked up again
 * inside the waits because the recycler may not exist when the screen opens.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.new_addresses.NewAddressesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.ServerStandIn;
import start.Host;

/** Job 20: the client's proposed addresses in NewAddressesActivity; one added and sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewAddressesTest {
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;

    @Test
    public void anAddressIsProposedSentAndListed() throws Exception {
        NewAddressesActivity activity = Client.openFromMenu(R.id.nav_item_new_addresses, NewAddressesActivity.class);
        // The recycler is awaited before it is read, as it may only appear once the screen has
        // loaded.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.new_addresses_recycler) != null));
        RecyclerView list = activity.findViewById(R.id.new_addresses_recycler);
        // A missing adapter counts as zero items: the list must start empty.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());

        activity.findViewById(R.id.new_addresses_action).performClick();
        // The form fields are read only after the add action makes them appear.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.address_input_city) != null));
        ((EditText) activity.findViewById(R.id.address_input_city)).setText("Moscow");
        ((EditText) activity.findViewById(R.id.address_input_street)).setText("Lenina");
        ((EditText) activity.findViewById(R.id.address_input_house)).setText("5");
        Host.save(activity, new File("target/screens/history/20-new-address-form.png"));
        activity.findViewById(R.id.address_input_done).performClick();

        // Passes once a recycler with an adapter holding exactly one item is found; the recycler
        // is fetched anew on each check.
        boolean listed = Host.idleUntil(() -> {
            RecyclerView shown = activity.findViewById(R.id.new_addresses_recycler);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getItemCount() == 1;
        });
        assertTrue(listed);
        Host.save(activity, new File("target/screens/history/20-new-addresses.png"));
    }

    @Test
    public void aConfirmedAddressShowsTheSuccessColourAndARejectedOneTheCanceledColour() throws Exception {
        // Two proposals under Client.PHONE, one confirmed and one rejected, so two rows are
        // expected.
        server.addNewAddress(Client.PHONE, "Moscow", "Lenina", "5", "confirmed");
        server.addNewAddress(Client.PHONE, "Moscow", "Mira", "7", "rejected");
        NewAddressesActivity activity = Client.openFromMenu(R.id.nav_item_new_addresses, NewAddressesActivity.class);
        assertTrue(Host.idleUntil(() -> {
            RecyclerView shown = activity.findViewById(R.id.new_addresses_recycler);
            return shown != null && shown.getChildCount() == 2;
        }));
        Host.save(activity, new File("target/screens/history/20-new-addresses-checked.png"));
        RecyclerView list = activity.findViewById(R.id.new_addresses_recycler);
        // Row order is not assumed: each row's state text decides which colour it must have.
        for (int i = 0; i < 2; i++) {
            TextView state = list.getChildAt(i).findViewById(R.id.new_address_item_state);
            // Any text other than the success label is taken as the rejected row, so only these
            // two states are told apart.
            boolean confirmed = state.getText().toString().equals(activity.getString(R.string.new_addresses_filters_success));
            int colour = confirmed ? R.color.new_address_dot_success_state : R.color.new_address_dot_canceled_state;
            // The state text is the failure message, naming the row whose colour differs.
            assertEquals(state.getText().toString(), activity.getColor(colour), state.getCurrentTextColor());
        }
    }
}
