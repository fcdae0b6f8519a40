package mainscreen;

import static org.junit.Assert.assertTrue;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import start.Host;

/** The form's payment choice: cash, or one of the client's cards from the payment gate, reaching the order (job 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class PaymentChoiceTest {
    @Rule
    public final MainScreen main = new MainScreen();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        main.formSettings();
        main.server.customize("cashless_enable", "true");
        main.server.customize("cards_enable", "true");
        main.server.customize("gpay_enable", "true");
        // Pre-order templates give the form its pages of requirements, payment and time.
        main.server.customize("preset_minutes_for_prior_order", "30,60");
    }

    @Test
    public void thePaymentPageOffersCashAndTheClientsCard() throws Exception {
        main.signIn();
        main.server.addCard("79990000001", "4111111111111111", "[]");
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);
        Host.save(activity, new File("target/screens/main-payment-0.png"));
        activity.mainMenu.tabsAndButtonView.paymentOptionsTab.performClick();
        Host.idleUntil(() -> false);
        Host.save(activity, new File("target/screens/main-payment-1.png"));
        List<String> texts = MainScreen.texts(activity.findViewById(R.id.main_view_container), new ArrayList<>());
        // Cash and the client's card from the gate; Google Pay (switched on) is never ready here, so not offered.
        assertTrue(texts.toString(), texts.contains("Cash") && texts.stream().anyMatch(t -> t.startsWith("4111") && t.endsWith("1111")));
        assertTrue(texts.toString(), !texts.contains("Google Pay"));
    }
}
