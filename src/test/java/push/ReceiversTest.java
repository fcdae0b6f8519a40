package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.about.AboutActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** The system's broadcasts reach the screens that register the app's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String PHONE = "79995550202";
    /** The tag under which the screens show the no-connection dialog. */
    private static final String NO_CONNECTION_DIALOG = "5148abae-e89a-445e-8d32-ac6d2b1be4ea";
    private final ServerStandIn server = new ServerStandIn();
    private Application application;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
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
        application.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
        assertTrue(Host.idleUntil(() -> shadowOf(auth).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult asked = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(848, asked.requestCode);

        // The user allows it: the SMS text comes back, and its code fills the code field.
        shadowOf(auth).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: " + code));
        assertTrue(Host.idleUntil(() -> AuthManager.getInstance().hasStoredPhone()));
        assertEquals(code, ((TextView) auth.findViewById(R.id.auth_view_code_input)).getText().toString());
    }

    private void disconnect() {
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : manager.getAllNetworkInfo()) shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aLostConnectionReachesTheOpenScreen() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        disconnect();
        assertTrue(Host.idleUntil(() -> about.getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG) != null));
    }
}
