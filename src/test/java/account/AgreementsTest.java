/*
 * Runs the agreements flow under Robolectric. The server is set to use agreements and holds one
 * item not yet accepted, Ann signs in, and the start is expected to open PrivacyPolicyActivity in
 * place of the main screen. The test checks the single row and then the two-step acceptance: the
 * row's own accept enables the page-level button, and pressing that button starts MainActivity.
 * Last, it checks that the server recorded the item as accepted.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.ServerStandIn;
import start.Host;

/** Job 26: the user agreements the service asks for, accepted on the page the start opens while one is still to accept. */
@RunWith(RobolectricTestRunner.class)
public class AgreementsTest {
    /**
     * The rule supplies the server. The field below reads account.server while the object is being
     * constructed, and field initializers run in declaration order, so the rule field must stay
     * above it.
     */
    @Rule
    public final Account account = new Account();
    private final ServerStandIn server = account.server;

    @Test
    public void anUpdatedAgreementIsAcceptedAtTheStart() throws Exception {
        server.customize("use_agreements", "true");
        // Setting accepted to false is what leaves this one item still to accept. The item's name
        // is the text looked for in the list row.
        server.addAccountItem("user_agreements", "{\"id\": 7, \"name\": \"Terms of carriage\", \"url\": \"https://127.0.0.1:8443/terms\", \"accepted\": false}");
        Account.signIn(server, "Ann");
        // The start loads the agreements and, one still to accept, opens the agreements' page instead of the main screen.
        PrivacyPolicyActivity page = Account.open(Account.start(), PrivacyPolicyActivity.class);
        RecyclerView list = page.findViewById(R.id.agreements_recycler);
        // Exactly one child row is expected, one for the single item added.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1));
        assertTrue(NewsAchievementsPollsTest.hasText(list, "Terms of carriage"));
        TextView accept = page.findViewById(R.id.privacy_accept);
        // The page's accept button starts disabled and is enabled only after the row's own accept
        // is clicked.
        assertFalse(accept.isEnabled());
        assertEquals("I accept the terms", accept.getText().toString());
        Host.save(page, new File("target/screens/account/agreements.png"));

        list.getChildAt(0).findViewById(R.id.agreement_accept).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        Intent main = Host.awaitNextStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The first user_agreements item the server saw must carry accepted true, so the
        // acceptance reached the server and was not only shown on screen.
        assertTrue(server.accountItemsSeen("user_agreements").get(0).getAsJsonObject().get("accepted").getAsBoolean());
    }
}
