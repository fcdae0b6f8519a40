/*
 * Checks the balance history screen against account operations held by a local ServerStandIn
 * server: which operations are listed, how the deposit and expense filters narrow them, and that
 * the first account page survives recreation. setUp starts the server, signs a client in, grants
 * the history rights, adds three operations and fetches clients, so ClientInfoManager holds the
 * client before any activity is built; tearDown stops the server. View lookups use
 * PaymentOptionsTest's tree-walking helpers, and page() reduces the shown account page to one
 * comparable string.
 */
package payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.obsavan.ui.balance_detail.views.AccountItemView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ServerStandIn;
import start.Host;

/** Job 23: the balance history shows the operations the server holds, filtered by deposits and expenses. */
@RunWith(RobolectricTestRunner.class)
public class BalanceHistoryTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    private final ServerStandIn server = new ServerStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        String phone = "79990000023";
        Host.signIn(server, "Fay", phone);
        // The client's JSON turns on the cashless account, its history and balance viewing; the
        // history screen is built from these flags.
        server.updateClient(phone, "{\"client_type\": \"individual\", \"employee_id\": 0, \"employee_name\": \"\", \"use_cashless_account\": true, \"use_cashless_account_history\": true, \"obsavan_can_view_balance\": true}");
        server.addAccountOperation(phone, 0, "receipt", "replenish_balance", 500, "Top-up by card");
        server.addAccountOperation(phone, 0, "expense", "order_payment", 120, "Ride to the airport");
        // Added with 1 instead of 0 as the second argument; the first test expects this operation
        // to be absent from the list it checks.
        server.addAccountOperation(phone, 1, "receipt", "promo_code", 50, "Promo code bonus");
        // Blocks until the client list is fetched, so the activity built later reads this client's
        // settings.
        ClientInfoManager.getInstance().fetchClients().blockingGet();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theAccountsOperationsShowAndTheFiltersKeepDepositsOrExpenses() throws Exception {
        BalanceDetailActivity history = Robolectric.buildActivity(BalanceDetailActivity.class,
                new Intent(application, BalanceDetailActivity.class)).setup().get();
        View root = history.getWindow().getDecorView();
        // The listing loads asynchronously; waiting for one entry before asserting avoids checking
        // an empty list.
        Host.idleUntil(() -> PaymentOptionsTest.withText(root, "Ride to the airport") != null);
        Host.save(history, new File("target/payments/23-history.png"));
        assertNotNull(PaymentOptionsTest.withText(root, "Top-up by card"));
        assertNotNull(PaymentOptionsTest.withText(root, "Ride to the airport"));
        assertNull(PaymentOptionsTest.withText(root, "Promo code bonus"));

        PaymentOptionsTest.withText(root, history.getString(R.string.account_filter_deposits)).performClick();
        // Lets 150 ms of main-looper time pass so work the filter click posts with a delay up to
        // that can run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Waits on both conditions together, so a moment when the list is empty, or still
        // unfiltered, does not end the wait.
        Host.idleUntil(() -> PaymentOptionsTest.withText(root, "Ride to the airport") == null
                && PaymentOptionsTest.withText(root, "Top-up by card") != null);
        Host.save(history, new File("target/payments/23-deposits.png"));
        assertNotNull(PaymentOptionsTest.withText(root, "Top-up by card"));
        assertNull(PaymentOptionsTest.withText(root, "Ride to the airport"));

        // The losses filter keeps expenses only, so the deposit must now vanish and the ride
        // reappear.
        PaymentOptionsTest.withText(root, history.getString(R.string.account_filter_losses)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Host.idleUntil(() -> PaymentOptionsTest.withText(root, "Top-up by card") == null
                && PaymentOptionsTest.withText(root, "Ride to the airport") != null);
        assertNotNull(PaymentOptionsTest.withText(root, "Ride to the airport"));
        assertNull(PaymentOptionsTest.withText(root, "Top-up by card"));
    }

    @Test
    public void theAccountsPageKeepsItsAccountWhenTheScreenIsRecreated() throws Exception {
        ActivityController<BalanceDetailActivity> screen = Robolectric.buildActivity(BalanceDetailActivity.class,
                new Intent(application, BalanceDetailActivity.class)).setup();
        // The pattern needs non-empty subtitle and balance after two "|" separators; for example
        // "A|B|C" matches while "A||" and the empty string do not, so the wait lasts until a page
        // is filled in.
        Host.idleUntil(() -> page(screen.get()).matches(".*\\|.+\\|.+"));
        String shown = page(screen.get());
        assertTrue(shown, shown.matches(".*\\|.+\\|.+"));
        // Rotation: the system recreates the screen and its pager's pages from their saved state.
        screen.recreate();
        // The rebuilt page must show exactly the same title, subtitle and balance as before.
        Host.idleUntil(() -> page(screen.get()).equals(shown));
        assertEquals(shown, page(screen.get()));
    }

    /** The first account page's title, subtitle and balance; "" while none shows. */
    static String page(BalanceDetailActivity activity) {
        // ofType returns the first AccountItemView met in a depth-first walk from the decor view,
        // or null.
        AccountItemView item = PaymentOptionsTest.ofType(activity.getWindow().getDecorView(), AccountItemView.class);
        // Joining the three texts with "|" lets a single string comparison cover all of them.
        return item == null ? "" : item.getTitleTextView().getText() + "|" + item.getSubtitleTextView().getText()
                + "|" + item.getValueTextView().getText();
    }
}
