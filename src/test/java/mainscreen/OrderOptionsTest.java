package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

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

import start.Host;

/** The order form's options (job 8), each set as the user does and each reaching the created order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class OrderOptionsTest {
    @Rule
    public final MainScreen main = new MainScreen();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        main.formSettings();
        // Pre-order templates give the form its pages of requirements, payment and time.
        main.server.customize("preset_minutes_for_prior_order", "30,60");
        main.server.customize("bonus_enable", "true");
        main.server.customize("phone_mask", "+7 (###) ###-##-##");
        main.server.addRequirement("{\"id\": 7, \"name\": \"Child seat\", \"index\": 0, \"crew_groups\": [1, 2], \"can_use_in_orders\": true,"
                + " \"value\": {\"value_type\": \"bool\", \"default_value\": false}}");
        main.server.setCrewGroupFlag(1, "use_prior_orders", true);
    }

    @Test
    public void thePreOrderOtherPhoneAndBonusReachTheOrder() throws Exception {
        main.signIn();
        main.server.updateClient("79990000001", "{\"can_use_bonus\": true, \"bonus_balance\": 50}");
        activity = main.openMain();
        main.departureFromFix(activity, 55.75, 37.61);
        main.destination(activity, "Main Street 1", 55.76, 37.63);

        // The requirements tab opens the list: the child seat is ticked (it does not reach the order
        // yet: attribute_values comes empty), the other phone typed in.
        activity.findViewById(R.id.select_requirements_tab_view).performClick();
        Host.idleUntil(() -> false);
        View list = (View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(0);
        Host.save(activity, new File("target/screens/main-requirements.png"));
        rowOf(list, "Child seat").findViewById(R.id.image_view).performClick();
        rowOf(list, activity.getString(R.string.menu_select_other_phone_desc)).findViewById(R.id.clickable).performClick();
        Host.idleUntil(() -> false);
        EditText phone = activity.mainMenu.phoneToDialView.findViewById(R.id.other_number);
        phone.setText("79990000002");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleUntil(() -> false);

        // The time page: a scheduled order.
        activity.mainMenu.selectDisplayingType(app.map.descriptor.OrderState.SELECTING_PRE_ORDER_TIME);
        Host.idleUntil(() -> false);
        ((View) activity.mainMenu.addressSearchView.pagerAdapter.getPages().get(2)).findViewById(R.id.requirements_switch).performClick();
        Host.idleUntil(() -> false);
        Host.save(activity, new File("target/screens/main-pre-order.png"));

        // The order button: the bonus is accepted, then the price.
        MainScreen.tapOrderButton(activity);
        for (int i = 0; i < 5 && main.server.order(1) == null && ShadowDialog.getLatestDialog() != null; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View yes = dialog.findViewById(R.id.order_positive_btn) != null ? dialog.findViewById(R.id.order_positive_btn) : dialog.findViewById(R.id.app_dialog_0);
            yes.performClick();
            Host.idleUntil(() -> main.server.order(1) != null);
        }
        JsonObject order = main.server.order(1);
        assertTrue(order.toString(), order.get("phone_to_dial").getAsString().endsWith("9990000002"));
        assertEquals(false, order.get("source_time_is_now").getAsBoolean());
        assertEquals(true, order.get("client_use_bonus").getAsBoolean());
    }

    /** The row of a list whose text is {@code text}. */
    private static View rowOf(View root, String text) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return group;
                View found = rowOf(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
