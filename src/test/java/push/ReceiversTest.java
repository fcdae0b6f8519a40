package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.about.AboutActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import config.AuthManager;
import interactor.Interactor;
import server.ServerStandIn;
import start.Host;

/** The system's broadcasts reach the screens that register the app's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String PHONE = "79995550202";
    /** The tag under which the screens show the no-connection dialog. */
    private static final String NO_CONNECTION_DIALOG = "5148abae-e89a-445e-8d32-ac6d2b1be4ea";
    private final Application application = RuntimeEnvironment.getApplication();
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Push.server();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The device's connection is back for whatever runs next.
        Interactor.getInstance().refresh();
    }

    @Test
    public void anSmsWithTheCodeFillsTheSignInCodeFieldAndSignsIn() throws Exception {
        // The taxi service requires sign-in by a 4-digit SMS code: the start opens the sign-in screen.
        server.customize("mandatory_registration", "true");
        server.customize("auth_code_length", "4");
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent signIn = Host.awaitNextStartedActivity(application);
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
        ((EditText) auth.findViewById(R.id.user_phone)).setText(PHONE);
        auth.findViewById(R.id.auth_view_start_auth).performClick();
        assertTrue(Host.idleUntil(() -> server.sentCode(PHONE) != null && auth.findViewById(R.id.auth_view_code_input) != null));
        String code = server.sentCode(PHONE);

        // Play services hands the SMS Retriever's consent screen to the registered receiver.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        // The consent intent inside the broadcast is what the receiver is expected to launch for a
        // result.
        application.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
        assertTrue(Host.idleUntil(() -> shadowOf(auth).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult asked = shadowOf(auth).getNextStartedActivityForResult();
        // The result below is delivered with this same request code, so the screen can match it to
        // the consent request.
        assertEquals(848, asked.requestCode);

        // The user allows it: the SMS text comes back, and its code fills the code field.
        shadowOf(auth).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: " + code));
        // Entering the code completes the sign-in, and the stored phone is how this test sees that
        // it finished.
        assertTrue(Host.idleUntil(() -> AuthManager.getInstance().hasStoredPhone()));
        assertEquals(code, ((TextView) auth.findViewById(R.id.auth_view_code_input)).getText().toString());
    }

    /**
     * Set by disconnect() and used by reconnect(); it stays null until disconnect() has run.
     */
    private NetworkInfo[] networks;

    private void disconnect() {
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        networks = manager.getAllNetworkInfo();
        for (NetworkInfo info : networks) shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // With no active network, the app's receiver finds the device offline when the broadcast
        // reaches it.
        shadowOf(manager).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void reconnect() {
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : networks) shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // The first captured network becomes the active one again, so the receiver sees the
        // connection restored.
        shadowOf(manager).setActiveNetworkInfo(networks[0]);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static boolean noConnectionShown(AboutActivity about) {
        // A fragment with this tag that is no longer added counts as not shown, so a dismissed
        // dialog fails the first wait and passes the second.
        Fragment dialog = about.getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG);
        return dialog != null && dialog.isAdded();
    }

    @Test
    public void aLostConnectionReachesTheOpenScreenAndItsReturnClearsIt() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        disconnect();
        assertTrue(Host.idleUntil(() -> noConnectionShown(about)));

        reconnect();
        assertTrue(Host.idleUntil(() -> !noConnectionShown(about)));
    }

    @Test
    public void gpsSwitchedOffAndOnReachesTheMainScreen() throws Exception {
        // Signing in, granting location and turning GPS on before the start is why the start opens
        // MainActivity, as asserted below.
        Push.signIn(server, PHONE);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = application.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent main = Host.awaitNextStartedActivity(application);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The view is captured once; idleUntil then polls its visibility after each switch.
        View noGps = activity.findViewById(R.id.no_gps_container);

        switchGps(location, false);
        assertTrue(Host.idleUntil(() -> noGps.isShown()));
        // Saves an image of the screen as it looks with GPS off.
        Host.save(activity, new File("target/screens/push-gps-off.png"));

        switchGps(location, true);
        assertTrue(Host.idleUntil(() -> !noGps.isShown()));
    }

    private void switchGps(LocationManager location, boolean on) {
        // The provider state changes before the broadcast, so a receiver that queries
        // LocationManager on PROVIDERS_CHANGED_ACTION reads the new value.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        application.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
}
