/*
 * Taps the order button where a check should refuse it, and asserts the refusal the user sees and
 * that the test server holds no order 1. setUp applies the form settings and signs in, so each
 * test can adjust the client or customizations first. Before tapping, the tests wait for the form
 * to finish pricing and load crews, using the server's getOptimalCrewsRequest count as the signal.
 */
package mainscreen;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import app.drararex.DraraRexManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import start.Host;

/** The order button's checks before an order is created: each refusal shows its dialog and creates no order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class OrderPreChecksTest {
    @Rule
    public final MainScreen main = new MainScreen();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        main.formSettings();
        main.signIn();
    }

    @Test
    public void aTariffThatNeedsADestinationAsksForIt() throws Exception {
        activity = main.openMain();
        // Counts the crew requests made so far, so the wait below can tell when the new departure
        // has triggered one more.
        int crews = main.server.requests("getOptimalCrewsRequest");
        main.departureFromFix(activity, 55.75, 37.61);
        // the form takes the departure (its price, then the crews around it) on the app's threads
        Host.idleUntilStarted(main.server, () -> main.server.requests("getOptimalCrewsRequest") > crews);
        // Without a destination the form's button runs the same checks.
        MainScreen.tapOrderButton(activity);
        // Screenshots the window of the most recent dialog Robolectric has seen.
        MainScreen.save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new File("target/screens/main-check-destination.png"));
        assertTrue(MainScreen.dialogTexts().toString(), MainScreen.dialogTexts().contains("Check the address: To"));
        // No order with id 1 reached the server: the refusal happens before creation.
        assertNull(main.server.order(1));
    }

    @Test
    public void aClientInDebtIsToldToPayIt() throws Exception {
        // A negative balance, set before the screen opens, so the app sees the client as in debt.
        main.server.updateClient("79990000001", "{\"balance\": -150}");
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);
        MainScreen.tapOrderButton(activity);
        // The debt dialog is a DialogFragment looked up by its tag, so the wait ends once it has
        // been added.
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("INSUFFICIENT_FUNDS_DIALOG_TAG") != null);
        Dialog debt = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INSUFFICIENT_FUNDS_DIALOG_TAG")).getDialog();
        List<String> texts = MainScreen.texts(debt.getWindow().getDecorView(), new ArrayList<>());
        MainScreen.save(debt.getWindow().getDecorView(), new File("target/screens/main-check-debt.png"));
        assertTrue(texts.toString(), texts.contains("Your balance is negative. Pay off the debt to order a taxi."));
        assertNull(main.server.order(1));
    }

    @Test
    public void aMissingMandatoryDestinationIsWhatTheButtonAsksFor() throws Exception {
        main.server.customize("destination_required", "true");
        activity = main.openMain();
        // the form has its tariffs
        Host.idleUntil(() -> DraraRexManager.getInstance().getCurrentCrewType() != null && DraraRexManager.getInstance().getCurrentCrewType().getCrewTypeId() == 1);
        int crews = main.server.requests("getOptimalCrewsRequest");
        main.departureFromFix(activity, 55.75, 37.61);
        Host.idleUntilStarted(main.server, () -> main.server.requests("getOptimalCrewsRequest") > crews);
        List<String> button = MainScreen.texts(activity.findViewById(R.id.footer_button), new ArrayList<>());
        // The expected entry is matched whole, the two phrases run together with no space between
        // them.
        assertTrue(button.toString(), button.contains("Enter the addressEnter the destination to see the price"));
    }
}
