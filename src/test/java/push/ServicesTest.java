package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.zenrenix.obsavan.provider.push_provider.internal.service.AchievementsService;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import clientinfo.ClientInfoManager;
import server.ServerStandIn;
import start.Host;

/** The services the app's screens start do their work against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {
    private static final String PHONE = "79995550404";
    private final Application application = RuntimeEnvironment.getApplication();
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = Push.server();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the service of that class the app started (as Android would), skipping others it started meanwhile. */
    private void runStarted(Class<? extends Service> type) throws Exception {
        Intent[] started = new Intent[1];
        assertTrue(type.getName(), Host.idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(application).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) started[0] = next;
            }
            return started[0] != null;
        }));
        Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void doneOnTheFinishedOrderLoadsTheClientsAchievements() throws Exception {
        server.addAccountItem("achievements", "{\"id\": 1, \"achievement_type_id\": 1, \"description\": \"Ten trips\", \"max_points\": 10,"
                + " \"points\": 3, \"completed\": false, \"prize_description\": \"100 bonuses\"}");
        long id = Push.order(server, PHONE);
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        server.assignCrew(id, 7, "Ivan", "79990000007", "Kia Rio", "A123BC", 55.71, 37.60);
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Robolectric.buildActivity(SelectCrewActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        server.finishOrder(id, 250);
        FinishOrderActivity finish = Robolectric.buildActivity(FinishOrderActivity.class, Host.awaitNextStartedActivity(application)).setup().get();
        assertTrue(Host.idleUntil(() -> finish.completionView != null && finish.completionView.isShown()));

        finish.completionView.actionButton.contentLayout.performClick();
        runStarted(AchievementsService.class);
        assertTrue(Host.idleUntil(() -> ClientInfoManager.getInstance().isAchievementsEnabled()));
        assertEquals("Ten trips", ClientInfoManager.getInstance().getAchievements().get(0).getDescription());
    }
}
