package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.push_provider.internal.fcm.FcmMsgListenerService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.ChatUtilService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.PushTokenStatusService;
import com.zenrenix.obsavan.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.obsavan.ui.achievement.AchievementActivity;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;
import com.zenrenix.obsavan.view.activities.load.PushActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.push2.PushMessageHandler;
import config.AuthManager;
import server.ServerStandIn;
import start.Host;

/**
 * Push messages as Firebase hands them to the app's FcmMsgListenerService: each kind is shown as
 * the notification PushNotificationHelper builds, its tap opens the screen it names, a new token
 * is registered with the push server, and the services its actions and the start run do their work.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private static final String PHONE = "79995550101";
    private final Application application = RuntimeEnvironment.getApplication();
    private ServerStandIn server;
    private NotificationManager notifications;
    private FcmMsgListenerService service;

    @Before
    public void setUp() throws Exception {
        server = Push.server();
        notifications = application.getSystemService(NotificationManager.class);
        service = Robolectric.setupService(FcmMsgListenerService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The process ends: the push that was opened is gone with it.
        PushMessageHandler.getInstance().setData(null);
        PushMessageHandler.getInstance().setType(null);
    }

    private static RemoteMessage message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    /** News and achievements take their notification id from the clock: each push comes a moment after the last. */
    private void receive(RemoteMessage message) throws InterruptedException {
        service.onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    /** The notification showing this text, once the app's handler has posted it; null if none. */
    private Notification shown(String text) throws InterruptedException {
        Notification[] found = new Notification[1];
        Host.idleUntil(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (body != null && body.toString().equals(text)) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Starts the activity the intent names and follows the app's own start screens (push, splash) to the screen they open. */
    private Intent follow(Intent intent) throws Exception {
        for (int i = 0; i < 6 && intent != null; i++) {
            if (intent.getComponent() == null) {
                // a system screen (permissions, settings) the app asks for on the way
                intent = Host.awaitNextStartedActivity(application);
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (!name.equals(PushActivity.class.getName()) && !name.equals(InitialActivity.class.getName())) break;
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            intent = Host.awaitNextStartedActivity(application);
        }
        return intent;
    }

    @Test
    public void eachKindIsShownAndTappingItOpensTheScreenItNames() throws Exception {
        // The client is signed in and the app is running (its start has loaded the taxi service) when the pushes arrive.
        Push.signIn(server, PHONE);
        assertNotNull(follow(new Intent(application, InitialActivity.class)));
        receive(message("type", "orderState", "order_id", "5", "state", "crew_assigned", "msg", "A car is on its way"));
        receive(message("type", "chat_message", "order_id", "5", "msg", "I am at the door"));
        receive(message("type", "client_news", "news_id", "3", "msg", "News", "header", "New tariffs"));
        receive(message("type", "client_completed_achievement", "msg", "You reached 10 rides"));

        assertEquals(application.getString(R.string.app_name), title(shown("A car is on its way")));
        Notification chat = shown("I am at the door");
        assertEquals(application.getString(R.string.chat_msg_push_title), title(chat));
        assertEquals("News", title(shown("New tariffs")));
        Notification achievement = shown("You reached 10 rides");

        while (shadowOf(application).getNextStartedActivity() != null) {
            // the screens the start opened meanwhile
        }
        Intent opened = follow(shadowOf(achievement.contentIntent).getSavedIntent());
        assertEquals(AchievementActivity.class.getName(), opened.getComponent().getClassName());

        // The chat's close action: ChatUtilService takes the notification away.
        Intent close = shadowOf(chat.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(ChatUtilService.class, close).create().startCommand(0, 1);
        assertNull(shown("I am at the door"));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** The signed-in client's app is running when the dispatcher's chat push comes; its notification. */
    private Notification dispatcherWritesToTheRunningApp(String text) throws Exception {
        Push.signIn(server, PHONE);
        assertNotNull(follow(new Intent(application, InitialActivity.class)));
        receive(message("type", "operator_chat_message", "client_id", "1", "msg", text));
        return shown(text);
    }

    @Test
    public void anOpenedOperatorChatPushIsReportedToFirebaseAnalyticsAndMetrica() throws Exception {
        Notification chat = dispatcherWritesToTheRunningApp("The dispatcher replied");
        while (shadowOf(application).getNextStartedActivity() != null) {
            // the screens the start opened meanwhile
        }

        Intent opened = follow(shadowOf(chat.contentIntent).getSavedIntent());
        assertEquals(DispatcherChatActivity.class.getName(), opened.getComponent().getClassName());
        // AnalyticsTracker logs each event it has handed to Firebase Analytics; Metrica's stand-in logs its own.
        assertTrue(logged("google_event", "on_push_operator_chat_open"));
        assertTrue(logged("metrica_event", "push_operator_chat_open"));
    }

    @Test
    public void aReplyTypedIntoTheDispatchersPushReachesTheDispatcher() throws Exception {
        Notification chat = dispatcherWritesToTheRunningApp("Where are you?");

        // The user types the answer into the notification: its answer action starts ChatNotifyService with it.
        Intent answer = shadowOf(chat.actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("MESSAGE_TO_DRIVER", "At the station");
        android.app.RemoteInput.addResultsToIntent(chat.actions[0].getRemoteInputs(), answer, typed);
        Boolean[] sent = new Boolean[1];
        PushMessageHandler.getInstance().getSharingSubject().subscribe(result -> sent[0] = (Boolean) result);
        Robolectric.buildService(ChatNotifyService.class, answer).create().startCommand(0, 1);
        assertTrue(Host.idleUntil(() -> sent[0] != null));
        assertTrue(sent[0]);
        assertEquals(java.util.List.of("At the station"), server.clientTexts(PHONE, 0));
        assertNull(shown("Where are you?"));
    }

    @Test
    public void theClientIsComingActionTellsTheCrewAndKeepsTheOrder() throws Exception {
        Push.signIn(server, PHONE);
        long id = Push.order(server);

        // The crew-at-place notification's action starts the service with the push it came with.
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "orderState");
        push.put("state", "crew_at_place");
        push.put("order_id", String.valueOf(id));
        Intent action = new Intent(application, SendRequestFromNotifyService.class)
                .putExtra("com.zenrenix.obsavan.push_extra", push).putExtra("NOTIFY ID", 0);
        Boolean[] sent = new Boolean[1];
        PushMessageHandler.getInstance().getStateSubject().subscribe(result -> sent[0] = (Boolean) result);
        Robolectric.buildService(SendRequestFromNotifyService.class, action).create().startCommand(0, 1);
        assertTrue(Host.idleUntil(() -> sent[0] != null));
        assertTrue(sent[0]);
        assertEquals("new", server.orderField(id, "state"));
    }

    @Test
    public void aChangedTokenIsRegisteredWithThePushServerAndItsStatusReported() throws Exception {
        Push.signIn(server, PHONE);
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        assertTrue(Host.idleUntil(() -> server.device("token-2") != null));
        JsonObject device = server.device(AuthManager.getInstance().getStoredPhone());
        assertEquals("token-2", device.get("push_token").getAsString());
        assertEquals("android", device.get("platform").getAsString());

        // The start checks the token with the push server and reports its status to the main API.
        assertTrue(checkedTokenStatus().get("token_is_valid").getAsBoolean());
    }

    /** What PushTokenStatusService, as the start runs it, reported to the main API. */
    private JsonObject checkedTokenStatus() throws Exception {
        PushTokenStatusService.start(application, PushTokenStatusService.TokenStatus.UNKNOWN, true);
        Push.runStarted(PushTokenStatusService.class);
        assertTrue(Host.idleUntil(() -> server.pushStatus(PHONE) != null));
        return server.pushStatus(PHONE);
    }

    @Test
    public void aTokenThePushServerDoesNotKnowIsReportedInvalid() throws Exception {
        Push.signIn(server, PHONE);
        // The device holds a token that never reached the push server: it answers the check with 404.
        PushMessageHandler.getInstance().saveToken("token-never-registered");
        assertFalse(checkedTokenStatus().get("token_is_valid").getAsBoolean());
        // A new token would come from Firebase's servers (FirebaseMessaging.deleteToken and getToken), which are not here.
    }

    @Test
    public void aPushOfAnUnknownTypeIsShownUnderTheAppsNameAndOneWithoutTextIsNot() throws Exception {
        service.onMessageReceived(message("type", "something_new", "msg", "Hello"));
        service.onMessageReceived(message("type", "something_else"));

        Notification unknown = shown("Hello");
        assertEquals(application.getString(R.string.app_name), title(unknown));
        assertEquals("ORDER_CHANNEL_ID", unknown.getChannelId());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
