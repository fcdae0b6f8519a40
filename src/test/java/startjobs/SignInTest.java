/*
 * Drives the sign-in screen that the launcher opens when the server requires registration: it
 * types a name and phone and asks for a code, then checks three outcomes. A wrong code shows the
 * error, and the code the server recorded leads to MainActivity; a second request right after the
 * first brings up a countdown dialog; with agreements switched on, no code goes out until the
 * privacy box is ticked. Each test gets its own server object, configured in setUp before any
 * screen starts. signInScreen keeps the AuthActivity controller so that tearDown can destroy it
 * before the server stops.
 */
package startjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.dialogs4.OrderAbortedDialog3;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** Job 3: a new user signs in from the start: name, phone, "get code", the code the server sent, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The same number is typed into the phone field, used to look up the code the server sent, and
     * expected as the stored login after sign-in.
     */
    private static final String PHONE = "79990000001";
    /**
     * JUnit makes a new test instance for each test, so each test has its own server, stopped in
     * tearDown.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application application;

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        // Required registration makes the launcher route a signed-out user to AuthActivity, which
        // signInScreen asserts; a four-character code matches the "0000" and "1111" wrong codes
        // used below.
        server.customize("mandatory_registration", "true");
        server.customize("auth_code_length", "4");
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops the server even when destroying the screen throws.
        try {
            // The screen goes with its test: its requests and privacy page don't reach the next one.
            if (signIn != null) signIn.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Stays null when a test fails before signInScreen runs, which is why tearDown checks it.
     */
    private ActivityController<AuthActivity> signIn;

    /**
     * Starts InitialActivity, checks that the intent it started targets AuthActivity, and builds
     * AuthActivity from that same intent, so the screen gets whatever extras the launcher put in
     * it.
     */
    private Activity signInScreen() throws Exception {
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent auth = Host.awaitNextStartedActivity(application);
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        signIn = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        return signIn.get();
    }

    @Test
    public void aNewUserSignsInWithTheSentCodeAfterAWrongOne() throws Exception {
        Activity screen = signInScreen();
        ((TextView) screen.findViewById(R.id.user_name)).setText("Ann");
        ((TextView) screen.findViewById(R.id.user_phone)).setText(PHONE);
        Host.save(screen, new File("target/screens/startjobs-signin-phone.png"));
        screen.findViewById(R.id.auth_view_start_auth).performClick();
        assertTrue(Host.idleUntil(() -> screen.findViewById(R.id.auth_view_code_input) != null));

        String sent = server.sentCode(PHONE);
        TextView code = screen.findViewById(R.id.auth_view_code_input);
        // Picks a code that cannot be the sent one: a sent "4821" or "1111" gets "0000", and a
        // sent "0000" gets "1111".
        code.setText(sent.equals("0000") ? "1111" : "0000");
        View error = screen.findViewById(R.id.auth_view_code_input_error);
        assertTrue(Host.idleUntil(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(screen.getString(R.string.auth_view_code_input_error), ((TextView) error).getText().toString());
        Host.save(screen, new File("target/screens/startjobs-signin-wrong-code.png"));

        // No button is clicked here: the test expects the full right code in the field to move on
        // to MainActivity by itself.
        code.setText(sent);
        assertEquals(MainActivity.class.getName(), Host.awaitNextStartedActivity(application).getComponent().getClassName());
        assertEquals(PHONE, AuthManager.getInstance().getStoredLogin());
    }

    @Test
    public void aSecondCodeAskedWithinTheMinuteIsRefusedWithTheWaitLeft() throws Exception {
        Activity screen = signInScreen();
        ((TextView) screen.findViewById(R.id.user_name)).setText("Ann");
        ((TextView) screen.findViewById(R.id.user_phone)).setText(PHONE);
        screen.findViewById(R.id.auth_view_start_auth).performClick();
        assertTrue(Host.idleUntil(() -> screen.findViewById(R.id.auth_view_code_input) != null));
        // Back to the phone, "get code" again: the code sent a moment ago is still waiting.
        ((AuthActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Host.idleUntil(() -> screen.findViewById(R.id.auth_view_start_auth) != null));
        screen.findViewById(R.id.auth_view_start_auth).performClick();
        // A one-element array lets the lambda below keep the fragment it finds, since a lambda
        // cannot assign a local variable.
        OrderAbortedDialog3[] dialog = new OrderAbortedDialog3[1];
        // Waits until the dialog fragment is attached under that tag and has created its dialog,
        // so that messageView can be read.
        assertTrue(Host.idleUntil(() -> (dialog[0] = (OrderAbortedDialog3) ((AuthActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("TOO_FREQUENT_AUTH_DIALOG_TAG")) != null && dialog[0].getDialog() != null));
        String wait = dialog[0].messageView.getText().toString();
        // Minutes 00 or 01 and seconds 00 to 59 allow a wait under two minutes, such as "00:47";
        // if the match fails, the wait text becomes the assertion message.
        assertTrue(wait, wait.matches("Too many SMS requests\\. Try again in 0[01]:[0-5][0-9]"));
        // A change in the text shows that the countdown is ticking.
        assertTrue(Host.idleUntil(() -> !dialog[0].messageView.getText().toString().equals(wait)));
        assertNotNull(screen.findViewById(R.id.auth_view_code_input));
        dialog[0].getDialog().findViewById(R.id.order_aborted_btn).performClick();
        // The dialog counts as closed whether it is gone or only hidden.
        assertTrue(Host.idleUntil(() -> dialog[0].getDialog() == null || !dialog[0].getDialog().isShowing()));
    }

    @Test
    public void whereTheServiceUsesAgreementsNoCodeIsSentUntilThePrivacyPolicyIsAccepted() throws Exception {
        // Set before signInScreen, so the screen is built with the privacy checkbox shown.
        server.customize("use_agreements", "true");
        Activity screen = signInScreen();
        ((TextView) screen.findViewById(R.id.user_name)).setText("Ann");
        ((TextView) screen.findViewById(R.id.user_phone)).setText(PHONE);
        CheckBox privacy = screen.findViewById(R.id.auth_view_privacy_accept);
        assertTrue(Host.idleUntil(() -> privacy.getVisibility() == View.VISIBLE));

        screen.findViewById(R.id.auth_view_start_auth).performClick();
        // isPasswordValid staying false, together with no code field, shows that the click was
        // refused while the box was unticked.
        assertFalse("a code was asked for", ((AuthActivity) screen).presenter.isPasswordValid());
        assertNull(screen.findViewById(R.id.auth_view_code_input));

        privacy.performClick();
        screen.findViewById(R.id.auth_view_start_auth).performClick();
        // Polls the server for up to 100 × 50 ms, five seconds of real time, until a code is
        // recorded for the phone.
        for (int i = 0; i < 100 && server.sentCode(PHONE) == null; i++) Thread.sleep(50);
        assertNotNull(server.sentCode(PHONE));
    }
}
