/*
 * Checks that, once a PIN is set and the service requires one, the start stops at a PIN or
 * fingerprint check on InitialActivity before opening the main screen. setUp replays an earlier
 * run: it signs in, selects tm-1, loads the customization and stores PIN 1234. It then clears the
 * singletons so the test's start sees only what was saved. One test types PINs on the keypad, the
 * other reports a recognised fingerprint through the activity's callback.
 */
package startjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.io.File;

import app.customization.CustomizationManager;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/** Job 2: with a PIN set and the service asking for it, the start asks for the PIN before it goes on. */
@RunWith(RobolectricTestRunner.class)
public class PinAtStartTest {
    /**
     * A new server per test instance; setUp starts it and tearDown stops it.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application application;

    @Before
    public void setUp() throws Exception {
        // Clears singletons left by earlier tests before the earlier run is replayed.
        Host.freshProcess();
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        // The service's customization that makes the start ask for a PIN or biometrics.
        server.customize("require_code_or_fingerprint_or_face_id", "true");
        application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
        // An earlier run: signed in, the service's settings loaded, PIN 1234 set; then the app is started anew.
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", "79990000001", null, null, null).blockingGet();
        auth.registerUser("79990000001", "Ann", server.sentCode("79990000001"), null, null, null, null, null).blockingGet();
        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        // The customization is loaded so the PIN requirement is known when the PIN is set.
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        ApplicationProvider.getInstance().setPin("1234");
        // Clears the singletons again, so the start reads the sign-in, service and PIN from what
        // setUp saved.
        Host.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void type(InitialActivity splash, String pin) {
        // keys[d] is the keypad button for digit d.
        int[] keys = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2, R.id.auth_view_button_3,
                R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6, R.id.auth_view_button_7,
                R.id.auth_view_button_8, R.id.auth_view_button_9};
        // digit - '0' maps a character to its key index, so '4' gives keys[4]; a non-digit
        // character would index outside the array and throw.
        for (char digit : pin.toCharArray()) splash.pinView.findViewById(keys[digit - '0']).performClick();
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneOpensTheMainScreen() throws Exception {
        InitialActivity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The PIN view shows at once, before any activity is started.
        assertTrue(splash.isPinViewShown());
        Host.save(splash, new File("target/screens/startjobs-pin.png"));

        // Four digits, the PIN's length, so the entry is checked and refused.
        type(splash, "1111");
        // The error text is shown with the pin_input_error string.
        assertEquals(View.VISIBLE, splash.pinView.errorText.getVisibility());
        assertEquals(splash.getString(R.string.pin_input_error), splash.pinView.errorText.getText().toString());
        // The wrong PIN is refused as it is typed (the start goes on only after the right one): nothing is started.
        assertNull(shadowOf(application).getNextStartedActivity());

        // The keypad accepts a new entry after the error; the right PIN lets the start go on.
        type(splash, "1234");
        assertEquals(MainActivity.class.getName(), Host.awaitNextStartedActivity(application).getComponent().getClassName());
    }

    @Test
    public void aRecognisedFingerprintOpensTheMainScreen() throws Exception {
        // The device gets a fingerprint sensor, the biometric permission and a BiometricManager
        // that reports it can authenticate.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(application).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ((ShadowBiometricManager) Shadow.extract(application.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        InitialActivity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The PIN view still shows, and its fingerprint button starts the biometric prompt.
        assertTrue(splash.isPinViewShown());

        // Opens the prompt; the test then calls the app's callback directly instead of waiting on
        // a sensor.
        splash.pinView.fingerprintButton.performClick();
        // The sensor recognises the finger: BiometricPrompt reports success to the app's callback.
        splash.biometricCallback.onAuthenticationSucceeded(null);
        // Success in the callback continues the start to the main screen, as the right PIN does.
        assertEquals(MainActivity.class.getName(), Host.awaitNextStartedActivity(application).getComponent().getClassName());
    }
}
