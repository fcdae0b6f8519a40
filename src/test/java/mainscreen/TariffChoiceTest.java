/*
 * Drives the main screen's filled-in form under Robolectric to check that choosing the second
 * tariff in the form's tariff strip reprices the form, and that the order then sent carries that
 * tariff. The MainScreen rule supplies the server, the filled-in activity and text-collecting
 * helpers. setUp configures the server before the test builds the activity. strip() rereads the
 * strip's shown texts on every call, so each wait sees current values.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import start.Host;

/** The form's own tariff strip: each tariff with its computed cost, another one chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class TariffChoiceTest {
    /**
     * A JUnit rule is applied around each test, so its server and application already exist when
     * setUp runs.
     */
    @Rule
    public final MainScreen main = new MainScreen();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        main.formSettings();
        // the strip shows each tariff's computed cost, not its minimum
        main.server.customize("display_min_cost_from_tm", "true");
    }

    /**
     * Collects the container's texts afresh on each call; activity must be assigned first, or
     * findViewById is called on null.
     */
    private List<String> strip() {
        return MainScreen.texts(activity.findViewById(R.id.crew_types_view_container), new ArrayList<>());
    }

    @Test
    public void anotherTariffInTheStripIsPricedAndReachesTheOrder() throws Exception {
        activity = main.formFilledIn();
        // Waits for the first tariff's price so the screenshot and assertion see a priced strip
        // rather than one still loading.
        Host.idleUntil(() -> strip().contains("~133.00"));
        Host.save(activity, new File("target/screens/main-tariff-strip.png"));
        assertTrue(strip().toString(), strip().contains("Economy") && strip().contains("~133.00"));
        RecyclerView tariffs = activity.mainMenu.draraRexView.draraRexRecycler;
        // findViewHolderForAdapterPosition answers null for an item that is not laid out, hence
        // the scroll and the wait before the click.
        tariffs.scrollToPosition(1);
        Host.idleUntil(() -> tariffs.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the strip's second entry, which the test expects to be Comfort.
        tariffs.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.idleUntil(() -> strip().contains("Comfort") && strip().contains("~283.00"));
        Host.save(activity, new File("target/screens/main-tariff-comfort.png"));
        assertTrue(strip().toString(), strip().contains("Comfort") && strip().contains("~283.00"));
        // the form last priced Economy: the order checks show the chosen tariff's cost before ordering
        MainScreen.tapOrderButton(activity);
        assertTrue(MainScreen.dialogTexts().toString(), MainScreen.dialogTexts().contains("The order cost changed to 283.00"));
        // The positive button accepts the new cost and lets the order go ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.order_positive_btn).performClick();
        assertEquals("com.zenrenix.obsavan.view.activities.SelectCrewActivity",
                Host.awaitNextStartedActivity(main.application).getComponent().getClassName());
        // The tariff at strip position 1 is expected to reach the server as crew_group "2".
        assertEquals("2", main.server.orderField(1, "crew_group"));
    }
}
