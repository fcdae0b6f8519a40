/*
 * Checks the family account screen end to end against a local ServerStandIn server: allowing the
 * family to pay from the personal account, inviting a member by name and phone, listing them,
 * enabling order notifications and removing them. setUp sets the phone format on the server and
 * loads it into CustomizationManager before signing in and fetching clients, so the screen sees
 * both. kept() refetches the client from the server on each call, so every check and wait reads
 * what the server stored rather than what the screen shows.
 */
package payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.customization.CustomizationManager;
import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.ui.family.FamilyActivity;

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

/** Job 22: the family account: a member invited by phone is listed, limited and removed, each kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    private final ServerStandIn server = new ServerStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        // Mask and pattern are set on the server before loadCustomization, which reads them into
        // CustomizationManager for the screens built later.
        server.customize("phone_mask", "+7 (###) ###-##-##");
        server.customize("phone_regexp", "\\+7 \\(\\d{3}\\) \\d{3}-\\d{2}-\\d{2}");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        String phone = "79990000024";
        Host.signIn(server, "Gil", phone);
        // can_can_use_family_account in the client JSON is what enables the family screen's
        // options for this client.
        server.updateClient(phone, "{\"client_type\": \"individual\", \"employee_id\": 0, \"employee_name\": \"\", \"can_use_family_account\": true, \"use_cashless_account\": true}");
        ClientInfoManager.getInstance().fetchClients().blockingGet();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Each call makes a blocking fetch, so when used inside idleUntil it polls the server until
     * the change arrives.
     */
    private ClientInfo kept() {
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        return ClientInfoManager.getInstance().getClientInfo();
    }

    @Test
    public void aMemberInvitedByPhoneIsListedLimitedAndRemoved() throws Exception {
        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class, new Intent(application, FamilyActivity.class)).setup().get();
        View root = family.getWindow().getDecorView();
        String invite = family.getString(R.string.family_payments_invite_button);
        // The options row appears only once the screen has loaded, so the wait precedes the
        // screenshot and the click.
        Host.idleUntil(() -> family.findViewById(R.id.item_payment_options_view) != null);
        Host.save(family, new File("target/payments/22-family.png"));

        // The family may pay from the personal account (kept by the server); then one is invited.
        family.findViewById(R.id.item_payment_options_view).performClick();
        // The invite button is also awaited as enabled, since it is clicked next and a disabled
        // button ignores performClick.
        Host.idleUntil(() -> kept().isFamilyAccountUseCashless() && PaymentOptionsTest.withText(root, invite).isEnabled());

        PaymentOptionsTest.withText(root, invite).performClick();
        ((TextView) family.findViewById(R.id.family_payments_name_value)).setText("Hal");
        ((TextView) family.findViewById(R.id.family_payments_phone_value)).setText("79990000025");
        Host.save(family, new File("target/payments/22-invite.png"));
        // Sending posts the invitation; the result header appears once the server answers.
        family.findViewById(R.id.family_payments_invite_send).performClick();
        TextView result = family.findViewById(R.id.family_invite_result_header);
        Host.idleUntil(result::isShown);
        assertEquals(family.getString(R.string.family_member_invite_success), result.getText().toString());
        Host.save(family, new File("target/payments/22-invited.png"));

        ClientInfo client = kept();
        // Exactly one employee proves the invite was stored once and not duplicated.
        assertEquals(1, client.getEmployees().size());
        assertEquals("Hal", client.getEmployees().get(0).getName());
        assertEquals("79990000025", client.getEmployees().get(0).getPhone());

        // Back on the account the member is listed; members are told of new orders; then the
        // member is removed (confirmed in the dialog).
        family.getOnBackPressedDispatcher().onBackPressed();
        // idleUntil's result is asserted, so a wait that ends without the member listed fails
        // here.
        assertTrue(Host.idleUntil(() -> PaymentOptionsTest.withText(root, "Hal") != null));
        family.findViewById(R.id.layout_settings_push_info_family_order_create).performClick();
        // Waits on the server flag and the re-enabled invite button together, so the next clicks
        // do not race the save.
        Host.idleUntil(() -> kept().needToNotifyCreateOrder() && PaymentOptionsTest.withText(root, invite).isEnabled());
        assertTrue(kept().isFamilyAccountUseCashless() && kept().needToNotifyCreateOrder());
        Host.save(family, new File("target/payments/22-members.png"));
        family.findViewById(R.id.family_member_remove).performClick();
        // Removal asks for confirmation in an app dialog, which shows asynchronously.
        Host.idleUntil(() -> PaymentOptionsTest.dialog(family) != null);
        // app_dialog_0 is the dialog button the test presses to confirm removal.
        PaymentOptionsTest.dialog(family).findViewById(R.id.app_dialog_0).performClick();
        assertTrue(Host.idleUntil(() -> PaymentOptionsTest.withText(root, "Hal") == null));
        Host.save(family, new File("target/payments/22-removed.png"));
        // The server's client record must hold no employees after removal.
        assertTrue(kept().getEmployees().isEmpty());
    }
}
