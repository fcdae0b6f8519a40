/*
 * Checks the feedback screen's contact rows under Robolectric. Each test starts from the company
 * contacts set on the server, and Ann signs in. In the first test, clicking the call row starts a
 * dial intent for the set phone, and clicking the mail row starts an intent that carries the set
 * address. With use_connect_client_and_dispatcher on, the same call row posts one
 * callback_requests item for client 1 and starts no activity.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.feedbacks.FeedbacksActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.ServerStandIn;
import start.Host;

/** Job 28: contacting the company: a call, an e-mail, or (where the service offers it) a call-back request sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final Account account = new Account();
    private final ServerStandIn server = account.server;

    @Before
    public void setUp() throws Exception {
        // The phone and address set here are the values that the dial and mail assertions compare
        // against later. The fourth argument is left null.
        server.setCompanyContacts("tm-1", "+79001112233", "support@citytaxi.test", null);
    }

    @Test
    public void theCompanyIsCalledOrWrittenTo() throws Exception {
        Account.signIn(server, "Ann");
        // The screen is opened from the drawer's feedback item.
        FeedbacksActivity activity = Account.open(Account.fromMenu(R.id.nav_item_feedback), FeedbacksActivity.class);
        View call = activity.findViewById(R.id.feedback_view_call_item);
        View mail = activity.findViewById(R.id.feedback_view_mail_item);
        // Both rows must be visible before anything is clicked.
        assertTrue(call.isShown() && mail.isShown());
        assertEquals("Call", ((TextView) call.findViewById(R.id.feedback_item_title)).getText().toString());
        Host.save(activity, new File("target/screens/account/feedback.png"));

        Application app = RuntimeEnvironment.getApplication();
        call.findViewById(R.id.feedback_root).performClick();
        // getNextStartedActivity hands back started intents in order, so this is the one started
        // by the call click just before.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79001112233", dial.getDataString());

        mail.findViewById(R.id.feedback_root).performClick();
        Intent write = shadowOf(app).getNextStartedActivity();
        // The mail click may start a chooser that wraps the real intent in EXTRA_INTENT.
        // Unwrapping it lets the check accept either form.
        Intent inner = write.hasExtra(Intent.EXTRA_INTENT) ? write.getParcelableExtra(Intent.EXTRA_INTENT) : write;
        // The address may sit in the data string or in EXTRA_EMAIL, so both are joined. With no
        // EXTRA_EMAIL the string is the data string plus a trailing space, which still contains
        // the address if the data holds it. The same string serves as the assertion's failure
        // message.
        String to = inner.getDataString() + " " + (inner.hasExtra(Intent.EXTRA_EMAIL) ? String.join(",", inner.getStringArrayExtra(Intent.EXTRA_EMAIL)) : "");
        assertTrue(to, to.contains("support@citytaxi.test"));
    }

    @Test
    public void whereTheServiceCallsBackTheCallButtonSendsTheRequest() throws Exception {
        server.customize("use_connect_client_and_dispatcher", "true");
        Account.signIn(server, "Ann");
        Account.start();
        // Here the activity is built directly after Account.start and is not opened through the
        // drawer.
        FeedbacksActivity activity = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        activity.findViewById(R.id.feedback_view_call_item).findViewById(R.id.feedback_root).performClick();
        // The request is checked through the server's record of callback_requests, not through the
        // screen.
        assertTrue(Host.idleUntil(() -> server.accountItemsSeen("callback_requests").size() == 1));
        assertEquals(1, server.accountItemsSeen("callback_requests").get(0).getAsJsonObject().get("client_id").getAsInt());
        // A null result means the click started no activity, so no dialer opened alongside the
        // request.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
