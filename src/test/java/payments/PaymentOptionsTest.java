/*
 * Tests the payment options screen and card handling against a local ServerStandIn server under
 * Robolectric: opening the screen from the main menu, adding a card through the gate's web page,
 * choosing and removing it, the gate's checks on card entries, reporting a client chosen after
 * rotation, and sending a card authorization. setUp starts the server, turns on cashless and card
 * payments, adds one tariff and signs in an individual client; tests load customization themselves
 * after adding their own settings. The static helpers withText, ofType, postForm and dialog find
 * views, post gate forms and find open dialogs; BalanceHistoryTest, FamilyTest and TopUpTest in
 * this package reuse them.
 */
package payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.customization.CustomizationManager;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.PaymentOptionsActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ServerStandIn;
import start.Host;

/** Job 21: the payment options screen from the main menu, a card added on the gate's page, listed, chosen and removed; the gate's card checks. */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {
    private final ServerStandIn server = new ServerStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start(server);
        server.customize("cashless_enable", "true");
        server.customize("cards_enable", "true");
        server.addCrewGroup(1, "Economy", 100);
        String phone = "79990000021";
        Host.signIn(server, "Dan", phone);
        // A client of their own (not a family member), who pays by card.
        server.updateClient(phone, "{\"client_type\": \"individual\", \"employee_id\": 0, \"employee_name\": \"\"}");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Depth-first search for the first shown TextView, including subclasses such as Button, whose
     * text equals the given one exactly; isShown also requires every ancestor to be visible, so
     * hidden rows are skipped. Answers null when nothing matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T ofType(View view, Class<T> type) {
        // The view itself is tested before its children, so a root of the given type is returned
        // as is; otherwise the first match in depth-first order, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = ofType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Posts a form as the browser does, without following a redirect; answers the Location or the page. */
    static String postForm(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With redirects not followed, a 3xx answer's Location header stays readable instead of
        // being replaced by the page it points to.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // try-with-resources closes the body stream, which completes the request before the
        // response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String location = connection.getHeaderField("Location");
        // With no Location, the body is read; for an error status getInputStream throws
        // IOException, which fails the calling test.
        return location != null ? location : new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The app's dialog showing on the activity, or null. */
    static android.app.Dialog dialog(androidx.appcompat.app.AppCompatActivity activity) {
        // Only a showing ObsavanBaseDialog counts; a fragment whose dialog was dismissed or not
        // yet created is skipped.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof dialog.ObsavanBaseDialog && ((dialog.ObsavanBaseDialog) f).getDialog() != null
                    && ((dialog.ObsavanBaseDialog) f).getDialog().isShowing()) return ((dialog.ObsavanBaseDialog) f).getDialog();
        }
        return null;
    }

    @Test
    public void aCardEnteredOnTheGatesPageIsListedInThePaymentOptions() throws Exception {
        // webform makes card registration go through the gate's page in a WebView; customization
        // is reloaded so the app sees both settings.
        server.customize("register_card_type", "webform");
        server.customize("gpay_enable", "true");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        // From the main screen's side menu, as the user opens it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper until idle so everything the main screen starts on opening is
        // queued before it is drained.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each call removes one started intent; looping until null clears the queue so the next
        // intent read is the one the menu click starts.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // what the main screen started on opening is not followed here
        }
        main.findViewById(R.id.nav_item_payment_methods).performClick();
        // Advances 200 ms of looper time so a delayed navigation from the side menu can start its
        // activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(PaymentOptionsActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the captured intent, so the screen gets whatever extras the menu put there.
        PaymentOptionsActivity options = Robolectric.buildActivity(PaymentOptionsActivity.class, opened).setup().get();
        View root = options.getWindow().getDecorView();
        String addCard = options.getString(R.string.select_payment_options_add_card);
        Host.idleUntil(() -> withText(root, addCard) != null);
        assertNotNull(withText(root, addCard));
        // The cash row is expected alongside the add-card row.
        assertNotNull(withText(root, options.getString(R.string.statistics_cash_text)));
        // Google Pay is switched on, but the wallet is never ready to pay here: no Google Pay row.
        assertNull(withText(root, "Google Pay"));
        Host.save(options, new File("target/payments/21-options.png"));

        ((View) withText(root, addCard).getParent()).findViewById(R.id.item_payment_options_view).performClick();
        // The add-card row starts AddCardActivity, which shows the gate's card form in a WebView.
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(AddCardActivity.class.getName(), next.getComponent().getClassName());
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, next).setup().get();
        WebView page = ofType(add.getWindow().getDecorView(), WebView.class);
        // The WebView's load is asynchronous, so the last loaded URL is polled until set.
        assertTrue(Host.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null));
        String gatePage = shadowOf(page).getLastLoadedUrl();
        assertTrue(gatePage, gatePage.contains("/payment/") && gatePage.contains("/card_form/"));

        // The user fills the gate's page; it sends the browser on to its return address.
        String returned = postForm(gatePage, "card_number=4111111111111111&card_expiry=12%2F30&card_cvv=123&card_holder=DAN");
        // Calling onPageFinished with the gate's return address mimics the WebView arriving there,
        // which is how the screen learns the card was entered.
        shadowOf(page).getWebViewClient().onPageFinished(page, returned);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Host.save(add, new File("target/payments/21-add-card.png"));

        // Delivers RESULT_OK to the options screen as if AddCardActivity had finished, so it
        // reloads its cards.
        shadowOf(options).receiveResult(next, Activity.RESULT_OK, new Intent());
        // The listed card shows its first and last four digits around eight U+2217 asterisks: 4 +
        // 8 + 4 gives 16 characters.
        String listed = "4111" + "\u2217".repeat(8) + "1111";
        Host.idleUntil(() -> withText(root, listed) != null);
        Host.save(options, new File("target/payments/21-options-card.png"));
        assertNotNull(withText(root, listed));

        // Chosen as the way to pay, then removed (confirmed in the dialog): the gate no longer holds it.
        View row = (View) withText(root, listed).getParent();
        // Clicking the row selects the card as the way to pay; the next two lines check that
        // selection in PaymentManager.
        row.findViewById(R.id.item_payment_options_view).performClick();
        // The only card held is at index 0 and is cast to CardForStorage to read its id.
        String cardId = ((CardForStorage) PaymentManager.getInstance().getCards().get(0)).getCardId();
        assertTrue(PaymentManager.getInstance().getPaymentOptions().useCard(cardId));
        row.findViewById(R.id.item_payment_card_remove).performClick();
        Host.idleUntil(() -> dialog(options) != null);
        dialog(options).findViewById(R.id.app_dialog_0).performClick();
        // The updating text is shown while the list reloads, so it must also be gone before the
        // list counts as settled.
        String updating = options.getString(R.string.select_payment_options_updating_cards);
        assertTrue(Host.idleUntil(() -> withText(root, listed) == null && withText(root, updating) == null));
        Host.save(options, new File("target/payments/21-options-removed.png"));
        // Reloading cards afresh from the server, which must now hold none.
        assertTrue(((List<?>) PaymentManager.getInstance().loadCardsOrDefault(false).blockingGet()).isEmpty());
    }

    @Test
    public void theGateRefusesAWrongCardNumberAndAPastExpiryAndTakesAGoodCard() throws Exception {
        // application makes the card form a native screen with edit fields instead of the gate's
        // web page.
        server.customize("register_card_type", "application");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, new Intent(application, AddCardActivity.class)).setup().get();
        View root = add.getWindow().getDecorView();
        String refused = add.getString(R.string.activity_add_card_error);
        // Each pair is card number then expiry; the first differs from the accepted number only in
        // its last digit, the second pairs the accepted number with an expiry the test treats as
        // past.
        String[][] tries = {{"4111111111111112", "1230"}, {"4111111111111111", "0120"}};
        for (String[] card : tries) {
            ((TextView) add.findViewById(R.id.card_number_edit)).setText(card[0]);
            ((TextView) add.findViewById(R.id.card_holder_edit)).setText("DAN");
            ((TextView) add.findViewById(R.id.card_date_edit)).setText(card[1]);
            ((TextView) add.findViewById(R.id.card_cvv_edit)).setText("123");
            add.findViewById(R.id.add_card_button).performClick();
            // The refusal message is awaited for each try, and the card text and expiry label any
            // failure.
            assertTrue(card[0] + " " + card[1], Host.idleUntil(() -> withText(root, refused) != null));
            Host.save(add, new File("target/payments/21-card-refused-" + card[1] + ".png"));
            // A refused card leaves the screen open for correction.
            assertTrue(!add.isFinishing());
            // The message goes after a while.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }
        ((TextView) add.findViewById(R.id.card_date_edit)).setText("1230");
        // Only the expiry is changed, so the accepted pair is the earlier number with the first
        // try's expiry.
        add.findViewById(R.id.add_card_button).performClick();
        assertTrue(Host.idleUntil(add::isFinishing));
        // The screen finishes with RESULT_OK, the result the options screen's earlier test acts
        // on.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void aClientChosenAfterTheScreenTurnsIsReported() throws Exception {
        // A second, entity account under the same phone gives the client two accounts to choose
        // between.
        server.addClientAccount("79990000021", "{\"id\": 2, \"name\": \"Acme\", \"client_type\": \"entity\", \"balance\": 0, \"bonus_balance\": 0}");
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        // A one-element array lets the lambda passed to launch increment a count the test reads
        // later.
        int[] reported = {0};
        PaymentOptionsActivity.launch(Robolectric.buildActivity(Activity.class).setup().get(), () -> reported[0]++);
        // launch started the options screen; building it from that intent carries the callback's
        // link along.
        ActivityController<PaymentOptionsActivity> controller =
                Robolectric.buildActivity(PaymentOptionsActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        // The screen turns: the system builds it again.
        Configuration turned = new Configuration(application.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity for the new orientation, so the choice is
        // made on a rebuilt screen.
        controller.configurationChange(turned).visible();
        View root = controller.get().getWindow().getDecorView();
        // Whichever of the two accounts is not current becomes the target, so the choice is a real
        // change either way.
        String other = "Acme".equals(ClientInfoManager.getInstance().getCurrentClient().getName()) ? "Dan" : "Acme";
        // The accounts' strip shows one at a time: it is scrolled to the other one.
        androidx.recyclerview.widget.RecyclerView accounts = ofType(root, androidx.recyclerview.widget.RecyclerView.class);
        // Scrolls one position at a time until the target's name shows, bounded by the adapter's
        // item count.
        for (int i = 0; withText(root, other) == null && i < accounts.getAdapter().getItemCount(); i++) {
            accounts.scrollToPosition(i);
            // A condition that is already true makes idleUntil just let pending layout work run
            // once.
            Host.idleUntil(() -> true);
        }
        View row = withText(root, other);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // The click goes to the nearest ancestor that has a listener, since the text view itself
        // may not handle clicks.
        row.performClick();
        assertEquals(other, ClientInfoManager.getInstance().getCurrentClient().getName());
        // The callback given before rotation must still fire, exactly once.
        assertEquals(1, reported[0]);
    }

    @Test
    public void finishingACardsAuthorizationIsSentToTheGate() throws Exception {
        // An empty card carrying only an authorization id is enough to send the finishing request.
        CardForGate card = CardForGate.getEmpty();
        card.setAuthorizationId("7");
        try {
            PaymentManager.addCard(card, "1234");
        } catch (IOException notKept) {
            // the stand-in's gate keeps no authorization 7
        }
        // One recorded request proves the app sent the authorization's finish to the gate, even
        // though addCard then threw.
        assertEquals(1, server.requests("getFinishAuthorizeCardRequest"));
    }
}
