package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import clientinfo.ClientInfoManager;
import start.Host;

/** The chat with the order's driver and the chat with the dispatcher; its call asks for a call-back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends Dispatch {

    /** Types a message into a chat and sends it. */
    private static void send(View chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.message_txt)).setText(text);
        // The click happens only once the send button is enabled after the text is set; the wait's
        // result is not checked.
        Host.idleUntil(() -> chat.findViewById(R.id.send_message).isEnabled());
        chat.findViewById(R.id.send_message).performClick();
    }

    private static boolean shows(View chat, String text) {
        // The recycler is laid out first so its message TextViews exist; contentEquals compares
        // the text's characters only.
        RecyclerView list = laidOut(chat.findViewById(R.id.messages_recycler));
        return Views.find(list, TextView.class, t -> text.contentEquals(t.getText())) != null;
    }

    @Test
    public void theDriverChatSendsAndShowsMessages() throws Exception {
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.chat_button).isShown()));
        server.driverWrites(id, "I am at the entrance");
        // The click goes to the inner clickable view inside the chat button.
        activity.findViewById(R.id.chat_button).findViewById(R.id.chat_button_clickable).performClick();

        assertTrue(Host.idleUntil(() -> shows(activity.chatView, "I am at the entrance")));
        send(activity.chatView, "Coming out");
        assertTrue(Host.idleUntil(() -> server.clientTexts(PHONE, id).contains("Coming out")));
        Host.save(activity, new File("target/screens/dispatch-driver-chat.png"));
    }

    @Test
    public void aLongPressOnTheDriversMessageCopiesIt() throws Exception {
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.chat_button).isShown()));
        server.driverWrites(id, "I am at the entrance");
        activity.findViewById(R.id.chat_button).findViewById(R.id.chat_button_clickable).performClick();
        assertTrue(Host.idleUntil(() -> shows(activity.chatView, "I am at the entrance")));

        RecyclerView list = laidOut(activity.chatView.findViewById(R.id.messages_recycler));
        TextView message = Views.find(list, TextView.class, t -> "I am at the entrance".contentEquals(t.getText()));
        // Only ACTION_DOWN is sent, at (1, 1): with no ACTION_UP, idling past the long-press
        // timeout (plus 200 ms) fires the long press instead of a tap.
        message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertTrue("nothing copied", clip != null);
        assertEquals("I am at the entrance", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void theDispatcherChatSendsAndShowsMessages() throws Exception {
        server.dispatcherWrites(PHONE, "How can we help?");
        DispatcherChatActivity activity = openDispatcherChat();
        View chat = activity.findViewById(R.id.dispatcher_chat_inner_view);
        assertTrue(Host.idleUntil(() -> shows(chat, "How can we help?")));
        Host.save(activity, new File("target/screens/dispatch-chat-0.png"));
        send(chat, "Where is my taxi?");
        // Exactly one client message reaches the dispatcher thread, which uses order id 0.
        assertTrue(Host.idleUntil(() -> server.clientTexts(PHONE, 0).equals(Collections.singletonList("Where is my taxi?"))));
        assertTrue(Host.idleUntil(() -> shows(chat, "Where is my taxi?")));
        // What the dispatcher wrote stays with it.
        assertTrue(shows(chat, "How can we help?"));
        Host.save(activity, new File("target/screens/dispatch-chat.png"));
        assertEquals(Collections.singletonList("Where is my taxi?"), server.clientTexts(PHONE, 0));
    }

    @Test
    public void theDispatchersMessagesStayShownAfterTheDriverChat() throws Exception {
        server.dispatcherWrites(PHONE, "Your taxi is booked");
        long id = orderWithCrew();
        server.driverWrites(id, "On my way");
        SelectCrewActivity order = openOrder();
        assertTrue(Host.idleUntil(() -> order.findViewById(R.id.chat_button).isShown()));
        order.findViewById(R.id.chat_button).findViewById(R.id.chat_button_clickable).performClick();
        assertTrue(Host.idleUntil(() -> shows(order.chatView, "On my way")));

        // The dispatcher chat asks for its own new messages, not for those after the driver chat's last one.
        DispatcherChatActivity activity = openDispatcherChat();
        View chat = activity.findViewById(R.id.dispatcher_chat_inner_view);
        // The message list must also be shown, not only contain the text.
        assertTrue(Host.idleUntil(() -> shows(chat, "Your taxi is booked") && chat.findViewById(R.id.messages_recycler).isShown()));
        Host.save(activity, new File("target/screens/dispatch-chat-kept.png"));
    }

    @Test
    public void theDispatcherChatsCallAsksForACallBackAndShowsTheWait() throws Exception {
        // The client record gets a dispatcher phone and is fetched again before the chat opens.
        server.updateClient(PHONE, "{\"dispatcher_phone\": \"79001112233\"}");
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DispatcherChatActivity activity = openDispatcherChat();
        View call = Views.find(activity.getWindow().getDecorView(), ChatTopBarView.class, v -> true).findViewById(R.id.action_button);
        assertTrue(Host.idleUntil(call::isShown));
        call.performClick();

        // One call-back request is recorded, carrying the current client's id.
        assertTrue(Host.idleUntil(() -> server.accountItemsSeen("callback_requests").size() == 1));
        assertEquals(ClientInfoManager.getInstance().getCurrentClient().getId(),
                server.accountItemsSeen("callback_requests").get(0).getAsJsonObject().get("client_id").getAsInt());
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PHONE_CALL_BACK_WAIT_DIALOG_TAG") != null));
        PhoneCallBackWaitDialog wait = (PhoneCallBackWaitDialog) activity.getSupportFragmentManager().findFragmentByTag("PHONE_CALL_BACK_WAIT_DIALOG_TAG");
        // The countdown text appears after the dialog, so the wait covers the message view being
        // set and filled.
        assertTrue(Host.idleUntil(() -> wait.messageView != null && wait.messageView.getText().toString().startsWith("The operator will call you back in 00:")));
    }

    /** Opens the chat with the dispatcher as the main menu does (MenuActivity.openDispatcherChat). */
    private DispatcherChatActivity openDispatcherChat() {
        // Starts the activity with the client's id as a long; the started intent is then taken
        // from the application and built up through setup().
        DispatcherChatActivity.start(host(), null, (long) ClientInfoManager.getInstance().getCurrentClient().getId(), true);
        return Robolectric.buildActivity(DispatcherChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }
}
