package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrenix.obsavan.provider.push_provider.internal.service.AchievementsService;
import com.zenrenix.obsavan.provider.payment_provider.services.PaymentService;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import server.ServerStandIn;
import start.Host;

/** The services the app's screens start do their work against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {
    /**
     * The client's phone, used both to sign in and as the owner of the card added in the discount
     * test.
     */
    private static final String PHONE = "79995550404";
    /**
     * Robolectric's application, whose shadow records the activities the app starts.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test; tearDown stops it.
        server = Push.server();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void doneOnTheFinishedOrderLoadsTheClientsAchievements() throws Exception {
        // The one achievement the account returns; its description "Ten trips" is what the last
        // assertion reads back.
        server.addAccountItem("achievements", "{\"id\": 1, \"achievement_type_id\": 1, \"description\": \"Ten trips\", \"max_points\": 10,"
                + " \"points\": 3, \"completed\": false, \"prize_description\": \"100 bonuses\"}");
        Push.signIn(server, PHONE);
        long id = Push.order(server);
        // blockingGet waits until the client list has loaded before the crew is assigned.
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        // Crew 7 takes order id, with driver, car, plate and a position at 55.71, 37.60.
        server.assignCrew(id, 7, "Ivan", "79990000007", "Kia Rio", "A123BC", 55.71, 37.60);
        // A plain activity serves only as the context for SelectCrewActivity.start; the intent it
        // starts is taken from the application's shadow on the next line.
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Robolectric.buildActivity(SelectCrewActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        // The order ends with a cost of 250, so the app moves on to the finish screen.
        server.finishOrder(id, 250);
        // awaitNextStartedActivity polls for up to 20 s and returns null if nothing starts, which
        // would make this build fail.
        FinishOrderActivity finish = Robolectric.buildActivity(FinishOrderActivity.class, Host.awaitNextStartedActivity(application)).setup().get();
        // The completion view exists only after the finish screen has loaded, so it is polled
        // rather than read once.
        assertTrue(Host.idleUntil(() -> finish.completionView != null && finish.completionView.isShown()));

        // The click goes to the button's content layout, which carries the listener.
        finish.completionView.actionButton.contentLayout.performClick();
        // The tap only starts AchievementsService; its work is run here.
        Push.runStarted(AchievementsService.class);
        // isAchievementsEnabled becomes true once the service has stored the loaded list.
        assertTrue(Host.idleUntil(() -> ClientInfoManager.getInstance().isAchievementsEnabled()));
        assertEquals("Ten trips", ClientInfoManager.getInstance().getAchievements().get(0).getDescription());
    }

    @Test
    public void theNextStartLoadsTheDiscountsOfTheClientsCards() throws Exception {
        // Each setting turns on part of the card path; the last lets the app ask the payment gate
        // for card discounts.
        for (String setting : new String[]{"cashless_enable", "cards_enable", "can_select_card", "card_payment_enable", "enable_cards_discounts_request_to_ps"}) {
            server.customize(setting, "true");
        }
        Push.signIn(server, PHONE);
        // addCard returns the key under which the discount is later cached, with one 5 percent
        // promo.
        String card = server.addCard(PHONE, "4111111111111111", "[{\"promo\": \"CARD5\", \"promotype\": \"percent\", \"tag\": \"bank\", \"discount\": 5}]");
        // The first start opens the main screen, which keeps the client's cards.
        Robolectric.buildActivity(InitialActivity.class).setup();
        // The first start goes to the main screen because the client is already signed in.
        Intent main = Host.awaitNextStartedActivity(application);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Waits until the main screen has stored the client's cards, which the next start's
        // service reads.
        assertTrue(Host.idleUntil(() -> !PaymentManager.getInstance().getCards().isEmpty()));

        // The next start runs PaymentService, which asks the payment gate for each card's discounts and keeps them.
        Robolectric.buildActivity(InitialActivity.class).setup();
        // The second InitialActivity starts PaymentService; running it here makes it request the
        // discounts.
        Push.runStarted(PaymentService.class);
        // getCachedDiscount stays null until the service stores the result for this card.
        assertTrue(Host.idleUntil(() -> PaymentManager.getInstance().getCachedDiscount(card) != null));
    }
}
