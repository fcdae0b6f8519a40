package account;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenrenix.obsavan.R;

import org.junit.rules.ExternalResource;

import app.customization.CustomizationManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import dialog.ObsavanBaseDialog;
import server.ServerStandIn;
import start.Host;

/**
 * What the account tests share: the server stand-in with one taxi service (a rule: started before each test, stopped
 * after it), a signed-in client with the service's settings loaded, the start and the main screen's menu, and the app's dialogs.
 */
final class Account extends ExternalResource {
    static final String PHONE = "79990000011";

    final ServerStandIn server = new ServerStandIn();

    @Override
    protected void before() throws Throwable {
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Signs in by SMS code as the sign-in screen does, then loads the service's settings and the client, as the start does. */
    static void signIn(ServerStandIn server, String name) throws Exception {
        Host.nameNetworks(org.robolectric.RuntimeEnvironment.getApplication());
        AuthManager auth = AuthManager.getInstance();
        assertTrue((Boolean) auth.signInWithCredentials(name, PHONE, null, null, null).blockingGet());
        assertTrue((Boolean) auth.registerUser(PHONE, name, server.sentCode(PHONE), null, null, null, null, null).blockingGet());
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        ClientInfoManager.getInstance().fetchClients().blockingGet();
    }

    /** Runs the app's start (the launcher loads the service's settings, company, news) up to the screen it opens next. */
    static android.content.Intent start() throws InterruptedException {
        org.robolectric.Robolectric.buildActivity(com.zenrenix.obsavan.view.activities.load.InitialActivity.class).setup();
        return Host.awaitNextStartedActivity(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * As the user: the app starts (launcher to the main screen), the main screen's menu item is tapped,
     * and the screen that item opens (its intent) is returned.
     */
    static android.content.Intent fromMenu(int itemId) throws Exception {
        android.content.Intent main = start();
        org.junit.Assert.assertEquals(com.zenrenix.obsavan.view.activities.MainActivity.class.getName(), main.getComponent().getClassName());
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(com.zenrenix.obsavan.view.activities.MainActivity.class, main).setup().get();
        Host.idleUntil(() -> true);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The menu button opens the drawer; the header takes its taps once the drawer starts moving.
        activity.findViewById(R.id.taxi_company_logo_clickable).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        click(activity.getWindow().getDecorView(), itemId);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return Host.awaitNextStartedActivity(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Taps the view with that id that listens for taps (the drawer's header may be inflated more than once). */
    private static void click(android.view.View view, int id) {
        if (view.getId() == id && view.hasOnClickListeners()) view.performClick();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) click(group.getChildAt(i), id);
        }
    }

    /**
     * The app restarts itself (language changed, account deleted) by starting its launcher and ending the process; with no
     * launcher entry in the package manager its code leaves the process running, so the steps up to the restart run here.
     */
    static void withoutLauncher() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).removeActivity(
                new android.content.ComponentName(app, com.zenrenix.obsavan.view.activities.load.InitialActivity.class));
    }

    /** Builds the screen the intent names. */
    static <T extends android.app.Activity> T open(android.content.Intent intent, Class<T> type) {
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app's dialog showing on the activity, or null. */
    static Dialog dialog(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ObsavanBaseDialog && ((ObsavanBaseDialog) f).getDialog() != null
                    && ((ObsavanBaseDialog) f).getDialog().isShowing()) {
                return ((ObsavanBaseDialog) f).getDialog();
            }
        }
        return null;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.app_dialog_msg)).getText().toString();
    }
}
