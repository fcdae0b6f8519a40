/*
 * Drives the end of a trip: a helper closes an order whose screen is open, follows the
 * FinishOrderActivity this starts and waits for its bill of 250, and each test then works that
 * screen. The first test rates the trip through the history screen and leaves by Done for the main
 * screen. The second pays a tip by a saved card and watches the gate payment and its status. The
 * last two open the card agreement dialog from the tips form. Server settings are put in place and
 * reloaded before finished() in each test that needs them.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RatingBar;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.view.activities.AgreementActivity;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.customization.CustomizationManager;
import app.dialogs4.CardAgreementDialog;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import requirements.RequirementsRepository;
import start.Host;

/** Job 15: the order the dispatcher closes opens FinishOrderActivity: its bill, the rating, the tips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderTest extends Dispatch {

    /** The finish screen that finished() opened. */
    private ActivityController<FinishOrderActivity> screen;

    /** The order with a crew, closed by the dispatcher with a bill of 250: the finish screen it opens. */
    private FinishOrderActivity finished(long id) throws Exception {
        // openOrder() runs first so the order's screen is live when the server closes the order;
        // the asserts below check that this screen starts the finish screen and finishes itself.
        SelectCrewActivity activity = openOrder();
        server.finishOrder(id, 250);
        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The controller is kept in the field so a test can later pause, stop and destroy the
        // finish screen, as the first test does before it builds the main screen.
        screen = Robolectric.buildActivity(FinishOrderActivity.class, next).setup();
        FinishOrderActivity finish = screen.get();
        // Waits for the completion view to be shown with the cost 250.00, the bill of 250 given to
        // finishOrder in two-decimal form; the null check covers the time before the view is
        // built.
        assertTrue(Host.idleUntil(() -> finish.completionView != null && finish.completionView.isShown()
                && "250.00".contentEquals(finish.completionView.statisticsView.costView.getText())));
        return finish;
    }

    /** The service takes tips: a tips requirement for the tariff, tips_enable switched on. */
    private void tipsOn() {
        // Order matters: the requirement and the switch are put on the server first, and the
        // repository is then reloaded and blocked on, so the requirements are in place before a
        // finish screen opens.
        server.addTipsRequirement(90, "Tips", 0);
        switchOn("tips_enable");
        RequirementsRepository.getInstance().loadRequirements().blockingAwait();
    }

    @Test
    public void theFinishScreenShowsTheBillAndTheRatingReachesTheServer() throws Exception {
        long id = orderWithCrew();
        FinishOrderActivity finish = finished(id);
        // Runs pending main-looper work so the saved image shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        Host.save(finish, new File("target/screens/dispatch-finish.png"));
        // The total must match the 250 bill, and a positive height shows the view was laid out and
        // not only attached.
        assertEquals("250.00", finish.completionView.statisticsView.totalCostValue.getText().toString());
        assertTrue(finish.completionView.getHeight() > 0);
        // Tips are off: no link to them.
        assertTrue(!finish.completionView.awardLink.isShown());

        // The trip's info opens it in the history, where it is rated.
        finish.completionView.statisticsView.infoIcon.performClick();
        // The info icon must start the history screen; its intent is built into a real activity so
        // the rating can be given there.
        Intent history = Host.awaitNextStartedActivity(app);
        assertEquals(OrdersHistoryActivity.class.getName(), history.getComponent().getClassName());
        OrdersHistoryActivity rating = Robolectric.buildActivity(OrdersHistoryActivity.class, history).setup().get();
        assertTrue(Host.idleUntil(() -> rating.findViewById(R.id.add_feedback_clickable) != null
                && rating.findViewById(R.id.add_feedback_clickable).isShown()));
        rating.findViewById(R.id.add_feedback_clickable).performClick();
        assertTrue(Host.idleUntil(() -> rating.findViewById(R.id.finish_order_rating) != null
                && rating.findViewById(R.id.finish_order_rating).isShown()));
        ((RatingBar) rating.findViewById(R.id.finish_order_rating)).setRating(4);
        rating.findViewById(R.id.finish_order_comment_send).performClick();
        // Sending the rating reaches the server: the order's state is requested again until its
        // feedback is present, and the stored rating must be the 4 set on the bar.
        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().requestOrderState(id, false).blockingGet().getFeedback() != null));
        assertEquals(4, OrderFacade.getInstance().requestOrderState(id, false).blockingGet().getFeedback().getRating());
        rating.finish();

        // Done closes the order and goes back to the main screen.
        finish.completionView.actionButton.contentLayout.performClick();
        // Done on the finish screen must start MainActivity, whose intent is followed below.
        Intent main = Host.awaitNextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The finished screen is destroyed; the main screen opens after the trip (the session, location too, cleared).
        screen.pause().stop().destroy();
        // On Yandex's map, which draws as soon as the main screen builds it (the history's detail does not take it yet).
        server.customize("map_type", "1");
        // Map type 1 is put on the server and loaded before MainActivity is built, so the main
        // screen is built with that map.
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The main menu being shown marks the main screen as built.
        assertTrue(Host.idleUntil(() -> MainActivity.getMainMenu(opened).isShown()));
    }

    @Test
    public void aTipPaidByCardFromTheGateReachesItAndShowsPaid() throws Exception {
        // Cashless, card and card payment settings are all set to true before tipsOn(), so the
        // tips form can offer a card.
        for (String setting : new String[]{"cashless_enable", "cards_enable", "card_payment_enable"}) server.customize(setting, "true");
        tipsOn();
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        PaymentManager.getInstance().createCommonCardObservable(new CardForGate("4111-1111-1111-1111", "ANN", "12/30", "123")).blockingGet();
        // The client's cards, as the app loads them at its start.
        PaymentManager.getInstance().refreshCards();
        // One card is created and blocked on; refreshCards() then reloads the list, and the wait
        // for exactly one card checks that it arrived.
        assertTrue(Host.idleUntil(() -> PaymentManager.getInstance().getCards().size() == 1));
        long id = orderWithCrew();
        FinishOrderActivity finish = finished(id);

        finish.completionView.awardLink.performClick();
        assertTrue(finish.completionView.awardView.isShown());
        // The award link opens the tips form, and its single card option is the card created
        // above.
        assertEquals(1, finish.completionView.awardView.cardOptions.size());
        finish.completionView.awardView.amountField.getEditText().setText("50");
        // After 50 is typed, the looper is idled so the form settles before the image is saved.
        shadowOf(Looper.getMainLooper()).idle();
        Host.save(finish, new File("target/screens/dispatch-tips.png"));
        finish.completionView.actionButton.contentLayout.performClick();
        // Done with an amount in the form sends the tip: the gate must record exactly one payment,
        // with order_id equal to the order's id as text and an amount of 50.0 within 0.001.
        assertTrue(Host.idleUntil(() -> server.gatePayments().size() == 1));
        assertEquals(String.valueOf(id), server.gatePayments().get(0).get("order_id").getAsString());
        assertEquals(50.0, server.gatePayments().get(0).get("amount").getAsDouble(), 0.001);

        // The bank pays: the screen shows the tip paid.
        server.setPaymentStatus("success");
        // Once the payment status is success, awardPaid must turn true and the confirmed message
        // must show.
        assertTrue(Host.idleUntil(() -> finish.completionView.awardPaid));
        assertTrue(finish.completionView.awardView.confirmedMessage.isShown());
        shadowOf(Looper.getMainLooper()).idle();
        Host.save(finish, new File("target/screens/dispatch-tips-paid.png"));
    }

    @Test
    public void theCardAgreementFromTheTipsFormOpensItsPage() throws Exception {
        // The agreement HTML is put on the server first, and its text is looked for later in the
        // page's WebView.
        server.setCardAgreement("<p>Card payments agreement</p>");
        tipsOn();
        FinishOrderActivity finish = finished(orderWithCrew());
        finish.completionView.awardLink.performClick();

        // As the tips form's SberPay option asks for it where the agreement is in use.
        finish.completionView.awardView.showCardAgreementDialog(null, null);
        // The dialog is looked up by its tag once it is added; linkView can still be null just
        // after that, so it is waited on as well.
        assertTrue(Host.idleUntil(() -> finish.getSupportFragmentManager().findFragmentByTag("CARD_AGREEMENT_DIALOG_TAG") != null));
        CardAgreementDialog agreement = (CardAgreementDialog) finish.getSupportFragmentManager().findFragmentByTag("CARD_AGREEMENT_DIALOG_TAG");
        assertTrue(Host.idleUntil(() -> agreement.linkView != null));
        // A lone ACTION_UP at (0, 0), with times and meta state 0, is dispatched as the tap on the
        // link; it must start AgreementActivity.
        agreement.linkView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent page = Host.awaitNextStartedActivity(app);
        assertEquals(AgreementActivity.class.getName(), page.getComponent().getClassName());
        AgreementActivity shown = Robolectric.buildActivity(AgreementActivity.class, page).setup().get();
        // With a predicate that accepts every view, Views.find returns the first WebView under the
        // decor view. The test waits for it and then for data loaded with a base URL, which must
        // contain the agreement text.
        assertTrue(Host.idleUntil(() -> Views.find(shown.getWindow().getDecorView(), WebView.class, v -> true) != null));
        WebView text = Views.find(shown.getWindow().getDecorView(), WebView.class, v -> true);
        assertTrue(Host.idleUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Card payments agreement"));
        Host.save(shown, new File("target/screens/dispatch-card-agreement.png"));
    }

    @Test
    public void theCardAgreementsOkWaitsForItsCheckbox() throws Exception {
        server.setCardAgreement("<p>Card payments agreement</p>");
        tipsOn();
        FinishOrderActivity finish = finished(orderWithCrew());
        finish.completionView.awardLink.performClick();
        finish.completionView.awardView.showCardAgreementDialog(null, null);
        assertTrue(Host.idleUntil(() -> finish.getSupportFragmentManager().findFragmentByTag("CARD_AGREEMENT_DIALOG_TAG") != null));
        CardAgreementDialog agreement = (CardAgreementDialog) finish.getSupportFragmentManager().findFragmentByTag("CARD_AGREEMENT_DIALOG_TAG");
        assertTrue(Host.idleUntil(() -> agreement.linkView != null));
        // OK starts disabled.
        assertFalse(agreement.okButton.isEnabled());

        // The link read, OK still waits for the tick.
        agreement.linkView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The page's intent is consumed without building the activity, since only the start
        // matters here.
        Host.awaitNextStartedActivity(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the link alone leaves OK disabled; the checkbox click is what enables it.
        assertFalse(agreement.okButton.isEnabled());
        agreement.checkBox.performClick();
        assertTrue(agreement.okButton.isEnabled());
    }
}
