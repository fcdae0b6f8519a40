/*
 * Covers the profile screens under Robolectric, after a phone mask and a currency format are
 * customized and Ann signs in. One test edits the name and e-mail on AuthActivity and hands a PNG
 * back through the picker's result. It then saves, and starts the app again so
 * ProfileImageWorkerService runs and the client gains a photo hash. Another test shifts the
 * server's clock and checks that a local photo survives its removal on the server. The rest sign
 * out from the profile menu and delete the account, where only the account's own phone enables
 * deletion. startPhotoWorker is shared by the photo tests and pairs each start with the worker
 * service that start asked for.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.user_info.UserInfoActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import app.customization.CustomizationManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.push_provider.internal.service.ProfileImageWorkerService;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** Job 24: the profile (name shown, the header opens the profile form), sign out, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final Account account = new Account();
    private final ServerStandIn server = account.server;

    @Before
    public void setUp() throws Exception {
        server.customize("phone_mask", "+7 (###) ###-##-##");
        server.customize("payment_currency", "%.2f $");
        Account.signIn(server, "Ann");
    }

    @Test
    public void theProfileIsEditedWithAPhotoAndKept() throws Exception {
        server.customize("save_client_photos", "true");
        server.customize("client_photo_max_size", "2");
        // blockingAwait loads the customizations just set on the server before any screen opens.
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        // The drawer's header opens the profile.
        UserInfoActivity profile = Account.open(Account.fromMenu(R.id.menu_header_clickable), UserInfoActivity.class);
        TextView name = profile.findViewById(R.id.menu_header_icon_need_auth);
        // Waits until the header is shown with the signed-in name.
        assertTrue(Host.idleUntil(() -> name.isShown() && name.getText().toString().equals("Ann")));
        Host.save(profile, new File("target/screens/account/profile.png"));

        profile.findViewById(R.id.rounded_corners_background).performClick();
        // The click on the background starts the edit form. Its intent is taken from the
        // application and opened as AuthActivity.
        AuthActivity form = Account.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), AuthActivity.class);
        // The condition is true from the start, so this call is used only to let pending work run.
        Host.idleUntil(() -> true);
        ((EditText) form.findViewById(R.id.user_name)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.user_mail)).setText("ann@example.test");
        // The photo: the system's picker hands back a picture.
        form.findViewById(R.id.auth_view_user_icon).performClick();
        // The photo click starts a chooser for a result. Its intent is kept so the result can be
        // delivered back to that same request.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 40 bitmap filled with one opaque colour is compressed to PNG bytes at quality
        // 100.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves those bytes for the picked URI, so the form can read the
        // image it is handed back.
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // RESULT_OK with the URI as data plays the picker returning the picture.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Host.idleUntil(() -> true);
        Host.save(form, new File("target/screens/account/profile-edit.png"));
        assertEquals("Save", ((Button) form.findViewById(R.id.auth_view_start_auth)).getText().toString());
        form.findViewById(R.id.auth_view_start_auth).performClick();
        // Saving must finish the form. The header, still on the profile screen, then shows the new
        // name.
        assertTrue(Host.idleUntil(form::isFinishing));
        assertTrue(Host.idleUntil(() -> name.getText().toString().equals("Ann Lee")));
        // The first client from fetchClients must hold the saved name and e-mail.
        ClientInfo kept = (ClientInfo) ((List<?>) ClientInfoManager.getInstance().fetchClients().blockingGet()).get(0);
        assertEquals("Ann Lee", kept.getName());
        assertEquals("ann@example.test", kept.getEmail());

        // The next start hands the photo to ProfileImageWorkerService, which uploads it.
        startPhotoWorker();
        // A non-null photo hash on the first client means the worker's upload reached the server.
        assertTrue(Host.idleUntil(() -> ((ClientInfo) ((List<?>) ClientInfoManager.getInstance().fetchClients().blockingGet()).get(0)).getPhotoHash() != null));
    }

    @Test
    public void aPhotoRemovedAtTheTimeSavedWithItStays() throws Exception {
        // The server's clock runs three hours behind the device's.
        server.setClockAhead(-3 * 3600_000L);
        // The photo settings are set and loaded before the file exists and before any start.
        server.customize("save_client_photos", "true");
        server.customize("client_photo_max_size", "2");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        // A 40 by 40 JPEG written as profile.jpg in the app's files directory. Its existence is
        // what the last assertion checks.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A start uploads the photo; then it is removed elsewhere, its time left as this device saved it.
        assertTrue(Host.idleUntil(shadowOf(startPhotoWorker())::isStoppedBySelf));
        // An empty photo_hash is written to the client that has the account's phone.
        server.updateClient(Account.PHONE, "{\"photo_hash\": \"\"}");
        // At the next start both sides hold the same time: the local photo is left as it is.
        startPhotoWorker();
        // The file still being there means the second run left the local photo in place.
        assertTrue(photo.exists());
    }

    /** Starts the app and runs the ProfileImageWorkerService that the start asks for. */
    private static ProfileImageWorkerService startPhotoWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;
        // Earlier started services were drained just above, so the search below sees only services
        // asked for by this start.
        Account.start();
        // A one-element array lets the lambda keep the intent it finds, since captured locals must
        // be effectively final.
        Intent[] worker = new Intent[1];
        assertTrue(Host.idleUntil(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            // Each call takes the next started service and discards intents for other services.
            // Once the worker is found, worker[0] keeps the condition true.
            if (started != null && started.getComponent().getClassName().equals(ProfileImageWorkerService.class.getName())) worker[0] = started;
            return worker[0] != null;
        }));
        // Builds the service with the found intent, creates it, and gives it one start command
        // (flags 0, start id 1). The instance is returned so callers can inspect it, for example
        // with isStoppedBySelf.
        return Robolectric.buildService(ProfileImageWorkerService.class, worker[0]).create().startCommand(0, 1).get();
    }

    @Test
    public void theProfileSignsOut() throws Exception {
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The action view opens the profile's menu, where the sign-out row appears.
        activity.findViewById(R.id.action).performClick();
        TextView signOut = activity.findViewById(R.id.top_menu_layout_account_exit);
        assertTrue(Host.idleUntil(signOut::isShown));
        assertEquals("Sign out", signOut.getText().toString());
        Host.save(activity, new File("target/screens/account/profile-menu.png"));
        signOut.performClick();
        assertTrue(Host.idleUntil(() -> Account.dialog(activity) != null));
        // The confirming button of the sign-out dialog here is app_dialog_0.
        Account.dialog(activity).findViewById(R.id.app_dialog_0).performClick();
        // The sign-out is checked through AuthManager: no stored phone may remain.
        assertTrue(Host.idleUntil(() -> !AuthManager.getInstance().hasStoredPhone()));
    }

    @Test
    public void theAccountIsDeletedOnlyWithItsOwnPhone() throws Exception {
        // The service lets clients delete their accounts: the profile's menu has the row.
        server.customize("allow_delete_account", "true");
        // The customization must be loaded before the profile is built, so the delete row can show
        // in its menu.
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
        // Confirming the dialog starts AccountDeleteActivity. The test waits for that intent and
        // opens it.
        AccountDeleteActivity activity = Account.open(Host.awaitNextStartedActivity(RuntimeEnvironment.getApplication()), AccountDeleteActivity.class);
        EditText phone = activity.findViewById(R.id.account_delete_phone_value);
        Button delete = activity.findViewById(R.id.account_delete_button);
        // The hint shows the phone masked with asterisks except for its ending.
        assertEquals("Enter the phone number *******0011 to confirm",
                ((TextView) activity.findViewById(R.id.account_delete_phone_hint)).getText().toString());

        // A number that differs from the account's phone keeps the button disabled. A click then
        // deletes nothing, and the server still has the client.
        phone.setText("79990000012");
        assertFalse(delete.isEnabled());
        delete.performClick();
        assertTrue(server.hasClient(Account.PHONE));

        // Typing exactly the account's phone enables deletion.
        phone.setText(Account.PHONE);
        assertTrue(delete.isEnabled());
        Host.save(activity, new File("target/screens/account/delete.png"));
        delete.performClick();
        assertTrue(Host.idleUntil(() -> Account.dialog(activity) != null));
        // The deletion's result comes as a dialog. By then the server no longer has the client.
        assertEquals("Your account has been deleted.", Account.message(Account.dialog(activity)));
        assertFalse(server.hasClient(Account.PHONE));
        Host.save(activity, new File("target/screens/account/deleted.png"));

        // Called before confirming, because that press leads to the restart noted below.
        Account.withoutLauncher();
        Account.dialog(activity).findViewById(R.id.app_dialog_0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the local data cleared, then the restart
        // After the restart, no phone is stored on the device.
        assertFalse(AuthManager.getInstance().hasStoredPhone());
    }
}
