package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;

import clientinfo.ClientInfoManager;
import start.Host;

/** Job 13: the chat with the order's driver and the chat with the dispatcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends Dispatch {

    /** Types a message into a chat and sends it. */
    private static void send(View chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.message_txt)).setText(text);
        Host.idleUntil(() -> chat.findViewById(R.id.send_message).isEnabled());
        chat.findViewById(R.id.send_message).performClick();
    }

    private static boolean shows(View chat, String text) {
        RecyclerView list = laidOut(chat.findViewById(R.id.messages_recycler));
        return Views.find(list, TextView.class, t -> text.contentEquals(t.getText())) != null;
    }

    @Test
    public void theDriverChatSendsAndShowsMessages() throws Exception {
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.chat_button).isShown()));
        server.driverWrites(id, "I am at the entrance");
        activity.findViewById(R.id.chat_button).findViewById(R.id.chat_button_clickable).performClick();

        assertTrue(Host.idleUntil(() -> shows(activity.chatView, "I am at the entrance")));
        send(activity.chatView, "Coming out");
        assertTrue(Host.idleUntil(() -> server.clientTexts(PHONE, id).contains("Coming out")));
        Host.save(activity, new File("target/screens/dispatch-driver-chat.png"));
    }

    @Test
    public void theDispatcherChatSendsAndShowsMessages() throws Exception {
        server.dispatcherWrites(PHONE, "How can we help?");
        // As the main menu opens it (MenuActivity.openDispatcherChat).
        DispatcherChatActivity.start(host(), null, (long) ClientInfoManager.getInstance().getCurrentClient().getId(), true);
        DispatcherChatActivity activity = Robolectric.buildActivity(DispatcherChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View chat = activity.findViewById(R.id.dispatcher_chat_inner_view);
        assertTrue(Host.idleUntil(() -> shows(chat, "How can we help?")));
        Host.save(activity, new File("target/screens/dispatch-chat-0.png"));
        send(chat, "Where is my taxi?");
        assertTrue(Host.idleUntil(() -> server.clientTexts(PHONE, 0).equals(Collections.singletonList("Where is my taxi?"))));
        assertTrue(Host.idleUntil(() -> shows(chat, "Where is my taxi?")));
        // What the dispatcher wrote stays with it.
        assertTrue(shows(chat, "How can we help?"));
        Host.save(activity, new File("target/screens/dispatch-chat.png"));
        assertEquals(Collections.singletonList("Where is my taxi?"), server.clientTexts(PHONE, 0));
    }
}
