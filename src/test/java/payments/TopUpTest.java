/*
 * Tests a balance top-up by card on a local ServerStandIn server: from the payment options screen
 * through the top-up screen to the bank's 3-D Secure page and back to a confirmation. setUp
 * enables cashless, card and card-payment options, signs in a client allowed to view and top up
 * the balance, loads customization and clients, and registers one card so the top-up screen has a
 * card to list. The test then moves through each started activity in turn, building it from the
 * intent the previous screen started.
 */
package payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.customization.CustomizationManager;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.view.activities.PaymentAuthActivity;
import com.zenrenix.obsavan.view.activities.PaymentOptionsActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerStandIn;
import start.Host;

/** Job 21: a top-up of the balance by card from the payment options, through the gate's 3-D Secure page. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    private final ServerStandIn server = new ServerStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        server.customize("cashless_enable", "true");
        server.customize("cards_enable", "true");
        // can_select_card and card_payment_enable let the top-up screen list and pay with the
        // stored card.
        server.customize("can_select_card", "true");
        server.customize("card_payment_enable", "true");
        String phone = "79990000022";
        Host.signIn(server, "Eve", phone);
        // can_replenish_balance_by_bank_card in the client JSON allows topping up the balance by
        // card.
        server.updateClient(phone, "{\"client_type\": \"individual\", \"employee_id\": 0, \"employee_name\": \"\", \"use_cashless_account\": true, \"obsavan_can_view_balance\": true, \"can_replenish_balance_by_bank_card\": true}");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        // Registers the card through PaymentManager before any screen opens, so the options and
        // top-up screens list it on first load.
        PaymentManager.getInstance().createCommonCardObservable(new CardForGate("4111-1111-1111-1111", "EVE", "12/30", "123")).blockingGet();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aTopUpByCardGoesThroughTheBanksPageAndShowsTheFundsAdded() throws Exception {
        PaymentOptionsActivity options = Robolectric.buildActivity(PaymentOptionsActivity.class).setup().get();
        View root = options.getWindow().getDecorView();
        String addFunds = options.getString(R.string.add_funds_bnt_title);
        // The Add funds button shows once the balance row is loaded.
        Host.idleUntil(() -> PaymentOptionsTest.withText(root, addFunds) != null);
        Host.save(options, new File("target/payments/21-balance.png"));
        // Paying from the balance is chosen first; then its "Add funds" button opens the top-up.
        String balance = options.getString(R.string.activity_balance_item_client_type_individual);
        ((View) PaymentOptionsTest.withText(root, balance).getParent()).findViewById(R.id.item_payment_options_view).performClick();
        // The main looper is idled so the balance selection is applied before Add funds is
        // pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PaymentOptionsTest.withText(root, addFunds).performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(IxsaBexActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so the top-up screen gets the options screen's extras.
        IxsaBexActivity topUp = Robolectric.buildActivity(IxsaBexActivity.class, next).setup().get();
        View screen = topUp.getWindow().getDecorView();
        // Same masked form as the options screen: first four digits, eight U+2217 asterisks, last
        // four.
        String card = "4111" + "\u2217".repeat(8) + "1111";
        Host.idleUntil(() -> PaymentOptionsTest.withText(screen, card) != null);
        ((View) PaymentOptionsTest.withText(screen, card).getParent()).findViewById(R.id.item_payment_options_view).performClick();
        ((TextView) topUp.findViewById(R.id.bonus_selected_value)).setText("500");
        Host.save(topUp, new File("target/payments/21-top-up.png"));
        // The action button sends the payment, for which the gate answers by asking for 3-D
        // Secure.
        topUp.findViewById(R.id.action_button).performClick();

        // The gate asks for 3-D Secure: its page opens; the user confirms there and the bank pays.
        Intent auth = Host.awaitNextStartedActivity(application);
        assertEquals(PaymentAuthActivity.class.getName(), auth.getComponent().getClassName());
        PaymentAuthActivity bank = Robolectric.buildActivity(PaymentAuthActivity.class, auth).setup().get();
        WebView page = PaymentOptionsTest.ofType(bank.getWindow().getDecorView(), WebView.class);
        Host.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        String bankPage = shadowOf(page).getLastLoadedUrl();
        // The URL must be the gate's 3-D Secure page, which the test then submits itself.
        assertTrue(bankPage, bankPage.contains("/secure3d/"));
        Host.save(bank, new File("target/payments/21-3ds.png"));
        // The payment status is set before the page is posted, so the server reports success when
        // the app checks.
        server.setPaymentStatus("success");
        // Posting the page stands for the user confirming on the bank's page; its answer is not
        // needed.
        PaymentOptionsTest.postForm(bankPage, "");

        String done = topUp.getString(R.string.transfer_confirmed_msg);
        // The confirmation text shows on the top-up screen once the app learns the payment
        // succeeded.
        Host.idleUntil(() -> PaymentOptionsTest.withText(screen, done) != null);
        Host.save(topUp, new File("target/payments/21-top-up-done.png"));
        assertNotNull(PaymentOptionsTest.withText(screen, done));
    }
}
