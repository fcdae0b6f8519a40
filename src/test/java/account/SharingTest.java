/*
 * Checks the invitation-code screen opened from the navigation menu. The set-up turns on the
 * referral settings, signs the client in, gives that client a code on the server and loads the
 * client list. Together these steps give the screen a code to show. The first test waits for the
 * code, saves a screenshot, then taps share and checks that a chooser wraps a send intent whose
 * text holds the code. The second test checks the two term lines' labels against the app's
 * strings.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.sharing.SharingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import clientinfo.ClientInfoManager;
import server.ServerStandIn;
import start.Host;

/** Job 28: the client's invitation code from the server, shown and shared through the system's share sheet. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @Rule
    public final Account account = new Account();
    /**
     * The Account rule owns the server. This initializer can read it because field initializers
     * run in declaration order, and account is declared first.
     */
    private final ServerStandIn server = account.server;

    @Before
    public void setUp() throws Exception {
        server.customize("use_referral_system", "true");
        // The format carries a %code placeholder. The test only checks that the shared text
        // contains the code, not the whole sentence.
        server.customize("referral_code_format", "Ride with City Taxi, my code: %code");
        Account.signIn(server, "Ann");
        // All three code fields carry the same value. So whichever one the screen shows, the
        // checks for ANN123 hold.
        server.updateClient(Account.PHONE, "{\"can_use_referral_codes\": true, \"referral_code\": \"ANN123\", \"invite_referral_code\": \"ANN123\"}");
        // blockingGet makes the client fetch finish before any test opens the screen.
        ClientInfoManager.getInstance().fetchClients().blockingGet();
    }

    @Test
    public void theInvitationCodeIsSharedThroughTheShareSheet() throws Exception {
        SharingActivity activity = Account.open(Account.fromMenu(R.id.nav_item_my_code), SharingActivity.class);
        TextView code = activity.findViewById(R.id.code_sharing_code);
        // The code appears only after the screen has had its idle time, so reading the text at
        // once could see it empty.
        assertTrue(Host.idleUntil(() -> code.getText().toString().contains("ANN123")));
        Host.save(activity, new File("target/screens/account/sharing.png"));

        activity.findViewById(R.id.code_sharing_share).performClick();
        // Robolectric records started activities on the application's shadow instead of launching
        // them. The next one recorded is what the share tap started.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser holds the real send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text doubles as the failure message, so a failing run prints what was
        // actually sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("ANN123"));
    }

    @Test
    public void eachLineOfTheInvitationTermsHasItsOwnLabel() throws Exception {
        SharingActivity activity = Account.open(Account.fromMenu(R.id.nav_item_my_code), SharingActivity.class);
        // Waiting for the code first ensures the screen has bound its data before the labels are
        // read.
        assertTrue(Host.idleUntil(() -> ((TextView) activity.findViewById(R.id.code_sharing_code)).getText().toString().contains("ANN123")));
        assertEquals(activity.getString(R.string.code_sharing_line_1_label), ((TextView) activity.findViewById(R.id.line_1_label)).getText().toString());
        assertEquals(activity.getString(R.string.code_sharing_line_2_label), ((TextView) activity.findViewById(R.id.line_2_label)).getText().toString());
    }
}
