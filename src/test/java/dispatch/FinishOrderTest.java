package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import start.Host;

/** Job 15: the order the dispatcher closes opens FinishOrderActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishOrderTest extends Dispatch {

    @Test
    public void theFinishedOrderOpensTheFinishScreenWithTipsWhenSwitchedOn() throws Exception {
        switchOn("tips_enable");
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();

        server.finishOrder(id, 250);
        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        FinishOrderActivity finish = Robolectric.buildActivity(FinishOrderActivity.class, next).setup().get();
        boolean completed = Host.idleUntil(() -> finish.completionView != null && finish.completionView.isShown());
        Host.save(finish, new File("target/screens/dispatch-finish.png"));
        assertTrue(completed);
        assertTrue(finish.completionView.getHeight() > 0);
        // Tips are switched on: the link opens the tips form.
        assertTrue(finish.completionView.awardLink.isShown());
        finish.completionView.awardLink.performClick();
        assertTrue(finish.completionView.awardView.isShown());
        finish.completionView.closeAwardInput();

        // Done closes the order and goes back to the main screen.
        finish.completionView.actionButton.contentLayout.performClick();
        Intent main = Host.awaitNextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
