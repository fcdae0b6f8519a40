/*
 * Drives the order screen (SelectCrewActivity) under Robolectric against the test server set up by
 * Dispatch. It checks three features of an order that already has a crew: the separate crew panel
 * that appears once the server combines the order with another trip, the chat-choice dialog with
 * its per-chat unread counters and where each choice leads, and a map point sent as a driver chat
 * message. Each test first sets up its state on the server, then opens the screen with openOrder.
 * It then polls with Host.idleUntil until the UI reflects that state and asserts that each poll
 * succeeded.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.customization.CustomizationManager;
import app.dialogs4.DispatcherChatDialog;
import app.order.OrderFacade;
import clientinfo.ClientInfoManager;
import start.Host;

/** A combined order's crew; the choice of chat with its unread counts; a point of the map sent in the chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComboAndChatsTest extends Dispatch {

    /**
     * False for a null root, which is the combo panel before any combine, so the idle poll keeps
     * waiting instead of throwing. True only when the root is shown and some shown TextView under
     * it contains the text.
     */
    private static boolean shows(View root, String text) {
        return root != null && root.isShown() && Views.find(root, TextView.class, t -> t.isShown() && t.getText().toString().contains(text)) != null;
    }

    /**
     * Matches a message's text exactly, not as a substring. The recycler is laid out first so that
     * its rows exist as children before the search.
     */
    private static boolean inChat(View chat, String text) {
        return Views.find(laidOut(chat.findViewById(R.id.messages_recycler)), TextView.class, t -> text.contentEquals(t.getText())) != null;
    }

    /**
     * The wait makes the test fail on its assertion if the button never appears. The click goes to
     * the inner chat_button_clickable view, not to the outer button.
     */
    private static void tapChatButton(SelectCrewActivity activity) throws InterruptedException {
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.chat_button).isShown()));
        activity.findViewById(R.id.chat_button).findViewById(R.id.chat_button_clickable).performClick();
    }

    /**
     * The polling lambda can only capture effectively final locals, so it stores the fragment it
     * finds in this one-element array. The poll ends once the dialog tagged "chat_select" is both
     * present and resumed, so its views can be read.
     */
    private static DispatcherChatDialog chatChoice(SelectCrewActivity activity) throws InterruptedException {
        DispatcherChatDialog[] dialog = new DispatcherChatDialog[1];
        assertTrue(Host.idleUntil(() -> (dialog[0] = (DispatcherChatDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("chat_select")) != null && dialog[0].isResumed()));
        return dialog[0];
    }

    @Test
    public void aCombinedOrderShowsItsCrewAboveTheDetails() throws Exception {
        // orderWithCrew assigns crew 7, with car number A123BC, before the screen opens.
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();
        // The shown chat button means the screen has taken in the order before the panel is
        // checked for null.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.chat_button).isShown()));
        // A plain order: its crew is in the details only.
        assertNull(activity.comboCrewInfoView);

        // The dispatcher puts another client's trip into the same car.
        server.combineOrder(id, 55.72, 37.61, 55.80, 37.62);
        // Passes only once the panel shows both the car's model and its number, as the server
        // assigned them to crew 7.
        assertTrue(Host.idleUntil(() -> shows(activity.comboCrewInfoView, "Kia Rio") && shows(activity.comboCrewInfoView, "A123BC")));
        Host.save(activity, new File("target/screens/dispatch-combined-crew.png"));
    }

    @Test
    public void theChatButtonOffersBothChatsWithTheirUnreadMessagesAndEachOpens() throws Exception {
        // Switches on the client-operator chat, so the chat button offers the dispatcher chat as
        // well as the driver chat. Fetching the client info again makes the app read the change.
        server.updateClient(PHONE, "{\"use_client_operator_chat\": true}");
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        long id = orderWithCrew();
        // Two driver messages and one dispatcher message give different counts, 2 and 1, so
        // counters shown on the wrong rows would fail the asserts below.
        server.driverWrites(id, "I am at the entrance");
        server.driverWrites(id, "Grey car");
        server.dispatcherWrites(PHONE, "Your taxi is booked");
        SelectCrewActivity activity = openOrder();
        // The unread messages come with the order's state as the screen polls it.
        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().getCreatedOrder().getUnreadMessagesCount() == 2));

        tapChatButton(activity);
        DispatcherChatDialog choice = chatChoice(activity);
        // 1 for the single dispatcher message, 2 for the two driver messages.
        assertEquals("1", choice.dispatcherCounterView.getText().toString());
        assertEquals("2", choice.driverCounterView.getText().toString());
        assertEquals("Chat with the dispatcher", choice.dispatcherChatView.getText().toString());
        assertEquals("Chat with the driver", choice.driverChatView.getText().toString());
        saveView(choice.requireView(), new File("target/screens/dispatch-chat-choice.png"));

        // The driver chat opens inside this activity as chatView, while the dispatcher choice
        // below starts a separate activity.
        choice.driverClickable.performClick();
        assertTrue(Host.idleUntil(() -> activity.chatView != null && inChat(activity.chatView, "Grey car")));

        // The choice dialog is looked up again by its tag after the second tap.
        tapChatButton(activity);
        chatChoice(activity).dispatcherClickable.performClick();
        // Robolectric records the started intent rather than launching the activity, so only the
        // target class is checked.
        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(DispatcherChatActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPointPickedOnTheMapIsSentInTheDriverChat() throws Exception {
        // Reloading customization after setting map_type makes the screen read it when it opens.
        server.customize("map_type", "1");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();
        tapChatButton(activity);
        // The dispatcher chat is not switched on in this test, so the tap leads straight to the
        // driver chat with no choice dialog.
        assertTrue(Host.idleUntil(() -> activity.chatView != null && activity.chatView.isShown()));

        // The chat's location button shows the map with the pin; the client drags the map under it and taps Done.
        activity.chatView.findViewById(R.id.get_current_location).performClick();
        assertTrue(Host.idleUntil(() -> activity.mapChatView != null && activity.mapChatView.finishButton.isShown()));
        // The point under the pin is set by moving the camera. Idling the main looper runs what
        // the move posted before the screenshot and the tap on Done.
        activity.mapView.moveCameraTo(new MapGeoPosition(55.75, 37.62));
        shadowOf(Looper.getMainLooper()).idle();
        Host.save(activity, new File("target/screens/dispatch-map-chat.png"));
        activity.mapChatView.finishButton.performClick();

        // Exactly one client message must reach the server for this order.
        assertTrue(Host.idleUntil(() -> server.clientTexts(PHONE, id).size() == 1));
        String sent = server.clientTexts(PHONE, id).get(0);
        // The sent text wraps a JSON object between ### markers. The latitude is checked only to
        // its first digits, 55.7, and the longitude exactly as 37.620000 with six decimals. The
        // first argument prints the sent text when the check fails.
        assertTrue(sent, sent.startsWith("###{\"coords\":[55.7") && sent.endsWith(", 37.620000]}###"));
        // After sending, the driver chat is still on screen.
        assertTrue(activity.chatView.isShown());
    }

    /** Writes a PNG of a view (a dialog's content). */
    private static void saveView(View view, File file) throws Exception {
        // Creates target/screens when it is missing, so the stream below can open the file.
        file.getParentFile().mkdirs();
        // A view that is not laid out has a zero width or height, which Bitmap.createBitmap
        // rejects, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. The try-with-resources block
            // closes the stream even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
