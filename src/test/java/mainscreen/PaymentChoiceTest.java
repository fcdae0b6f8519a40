package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import app.payment.PaymentManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.view.main_menu.PaymentOptionsMenuView;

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

/** The form's payment choice: cash, or one of the client's cards from the payment gate, and a promo code, reaching the created order. */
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
    public void theCardAndThePromoCodeChosenOnThePaymentPageReachTheCreatedOrder() throws Exception {
        main.signIn();
        main.server.addCard("79990000001", "4111111111111111", "[]");
        main.server.updateClient("79990000001", "{\"can_use_promo_codes\": true}");
        // The code page shows the referral instructions of the customization.
        main.server.customize("referal_code_instuctions", "A friend's code gives you %bonus");
        main.server.addAccountItem("promo_codes", "{\"client_id\": 1, \"name\": \"SPRING10\", \"bonus\": 10}");
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);
        Host.save(activity, new File("target/screens/main-payment-0.png"));
        activity.mainMenu.tabsAndButtonView.paymentOptionsTab.performClick();
        Host.idleUntil(() -> MainScreen.texts(activity.findViewById(R.id.main_view_container), new ArrayList<>()).stream()
                .anyMatch(t -> t.startsWith("4111") && t.endsWith("1111")));
        Host.save(activity, new File("target/screens/main-payment-1.png"));
        List<String> texts = MainScreen.texts(activity.findViewById(R.id.main_view_container), new ArrayList<>());
        // Cash and the client's card from the gate; Google Pay (switched on) is never ready here, so not offered.
        assertTrue(texts.toString(), texts.contains("Cash") && texts.stream().anyMatch(t -> t.startsWith("4111") && t.endsWith("1111")));
        assertTrue(texts.toString(), !texts.contains("Google Pay"));

        // The card is chosen.
        String number = texts.stream().filter(t -> t.startsWith("4111")).findFirst().get();
        MainScreen.rowOf(activity.findViewById(R.id.main_view_container), number).findViewById(R.id.item_payment_options_view).performClick();
        Host.idleUntil(() -> PaymentManager.getInstance().getSelectedCardIdValue() != null);
        Host.save(activity, new File("target/screens/main-payment-2.png"));

        // The promo codes row opens the client's codes; one is tapped, then back to the payment page.
        PaymentOptionsMenuView page = (PaymentOptionsMenuView) activity.mainMenu.addressSearchView.pagerAdapter.getPages().stream()
                .filter(p -> p instanceof PaymentOptionsMenuView).findFirst().get();
        page.paymentOptionsList.promoView.clickableView.performClick();
        Host.idleUntil(() -> activity.mainMenu.promoCodeView.codesRecycler.findViewHolderForAdapterPosition(0) != null);
        Host.save(activity, new File("target/screens/main-payment-promo.png"));
        activity.mainMenu.promoCodeView.codesRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_view).performClick();
        // The tapped code is applied: the field shows its status.
        Host.idleUntil(() -> activity.mainMenu.promoCodeView.referralEditText.statusView.isShown());
        activity.onBackPressed();
        Host.idleUntil(page::isShown);
        Host.save(activity, new File("target/screens/main-payment-3.png"));

        // Back on the page the form prices the order with the code; the order button creates it with the card and the code.
        MainScreen.tapOrderButton(activity);
        assertEquals("com.zenrenix.obsavan.view.activities.SelectCrewActivity",
                Host.awaitNextStartedActivity(main.application).getComponent().getClassName());
        // The stand-in's ids: the card took 1, the order 2; priced 133 less the code's bonus of 10.
        Host.idleUntil(() -> main.server.order(2) != null);
        JsonObject order = main.server.order(2);
        assertTrue(order.toString(), order.get("client_use_bank_card").getAsBoolean());
        assertEquals(order.toString(), "card", order.getAsJsonObject("auto_payment").get("pay_system").getAsString());
        assertEquals(order.toString(), "SPRING10", order.get("promo_code").getAsString());
        assertEquals(order.toString(), 123.0, order.get("preliminary_cost").getAsDouble(), 0.001);
    }
}
