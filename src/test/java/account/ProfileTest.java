package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.user_info.UserInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.customization.CustomizationManager;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** Job 24: the profile (name shown, the header opens the profile form), sign out, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        server.customize("phone_mask", "+7 (###) ###-##-##");
        Account.signIn(server, "Ann");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theProfileShowsTheClientAndSignsOut() throws Exception {
        // The drawer's header has no tap listener yet (MenuActivity.refreshMenuHeader), so the profile opens as openProfile opens it.
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.menu_header_icon_need_auth);
        assertTrue(Host.idleUntil(() -> name.isShown() && name.getText().toString().equals("Ann")));
        Host.save(activity, new File("target/screens/account/profile.png"));

        activity.findViewById(R.id.rounded_corners_background).performClick();
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), form.getComponent().getClassName());

        activity.findViewById(R.id.action).performClick();
        TextView signOut = activity.findViewById(R.id.top_menu_layout_account_exit);
        assertTrue(Host.idleUntil(signOut::isShown));
        assertEquals("Sign out", signOut.getText().toString());
        Host.save(activity, new File("target/screens/account/profile-menu.png"));
        signOut.performClick();
        assertTrue(Host.idleUntil(() -> Account.dialog(activity) != null));
        Account.dialog(activity).findViewById(R.id.app_dialog_0).performClick();
        assertTrue(Host.idleUntil(() -> !AuthManager.getInstance().hasStoredPhone()));
    }

    @Test
    public void theAccountIsDeletedOnlyWithItsOwnPhone() throws Exception {
        // The service lets clients delete their accounts: the profile's menu has the row.
        server.customize("allow_delete_account", "true");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        profile.findViewById(R.id.action).performClick();
        TextView deleteRow = profile.findViewById(R.id.top_menu_layout_account_delete);
        assertTrue(Host.idleUntil(deleteRow::isShown));
        assertEquals("Delete account", deleteRow.getText().toString());
        deleteRow.performClick();
        assertTrue(Host.idleUntil(() -> Account.dialog(profile) != null));
        assertEquals("Delete your account? This cannot be undone.", Account.message(Account.dialog(profile)));
        Account.dialog(profile).findViewById(R.id.app_dialog_0).performClick();
        AccountDeleteActivity activity = Account.open(Host.awaitNextStartedActivity(RuntimeEnvironment.getApplication()), AccountDeleteActivity.class);
        EditText phone = activity.findViewById(R.id.account_delete_phone_value);
        Button delete = activity.findViewById(R.id.account_delete_button);
        assertEquals("Enter the phone number *******0011 to confirm",
                ((TextView) activity.findViewById(R.id.account_delete_phone_hint)).getText().toString());

        phone.setText("79990000012");
        assertFalse(delete.isEnabled());
        delete.performClick();
        assertTrue(server.hasClient(Account.PHONE));

        phone.setText(Account.PHONE);
        assertTrue(delete.isEnabled());
        Host.save(activity, new File("target/screens/account/delete.png"));
        delete.performClick();
        assertTrue(Host.idleUntil(() -> Account.dialog(activity) != null));
        assertEquals("Your account has been deleted.", Account.message(Account.dialog(activity)));
        assertFalse(server.hasClient(Account.PHONE));
        Host.save(activity, new File("target/screens/account/deleted.png"));

        Account.dialog(activity).findViewById(R.id.app_dialog_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AuthManager.getInstance().hasStoredPhone());
    }
}
