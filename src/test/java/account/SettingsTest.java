/*
 * Tests the settings screen under Robolectric, with Ann signed in before each test. tearDown
 * pauses, stops and destroys the controller kept in the settings field, then resets the app-wide
 * night mode to follow the system. The first test covers the sound switch, choosing Deutsch (a
 * restart dialog, then the stored language code) and the theme picker. Other tests check that the
 * language choice sends an optionsRequest, that the SMS and calls switches are saved on the
 * current client, and that a PIN is set or removed, with PINs typed through type on the digit
 * keys.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.ui.pin_code.PinCodeActivity;
import com.zenrenix.obsavan.ui.select_lang.SelectLangActivity;
import com.zenrenix.obsavan.ui.settings.SettingsActivity;
import com.zenrenix.obsavan.view.view.ObsavanCheckbox;
import com.zenrenix.obsavan.view.view.main_menu.LinkToOtherViewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.customization.CustomizationManager;
import app.push2.PushMessageHandler;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import language.LanguageManager;
import server.ServerStandIn;
import start.Host;

/** Job 25: settings: notifications, the theme, the language, and a PIN set with its repeat check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final Account account = new Account();
    private final ServerStandIn server = account.server;
    /**
     * Only tests that keep their controller assign it. The PIN tests declare a local of the same
     * name, so this field stays null for them and tearDown skips them.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        Account.signIn(server, "Ann");
    }

    @After
    public void tearDown() throws Exception {
        // The theme is app-wide: back to the system's for the next tests, once no screen is left to redraw.
        if (settings != null) settings.pause().stop().destroy();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void notificationsThemeAndLanguageAreAppliedAndKept() throws Exception {
        // The screen is built with the drawer's settings intent from Account.fromMenu.
        settings = Robolectric.buildActivity(SettingsActivity.class, Account.fromMenu(R.id.nav_item_settings)).setup();
        SettingsActivity activity = settings.get();
        // The condition is true from the start. The call is used only to let the screen's pending
        // work run before the screenshot.
        Host.idleUntil(() -> true);
        Host.save(activity, new File("target/screens/account/settings.png"));

        ObsavanCheckbox push = activity.findViewById(R.id.layout_settings_push_info);
        // The switch is checked as a change from whatever state it had, so the test holds whether
        // sound starts on or off.
        boolean wasOn = PushMessageHandler.getInstance().isSoundEnabled();
        push.findViewById(R.id.obsavan_checkbox_switch).performClick();
        assertNotEquals(wasOn, PushMessageHandler.getInstance().isSoundEnabled());

        LinkToOtherViewView language = activity.findViewById(R.id.layout_settings_change_language);
        assertEquals("Language", language.titleView.getText().toString());
        language.getClickable().performClick();
        // The language row must start SelectLangActivity. That intent is reused below to build the
        // screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectLangActivity.class.getName(), next.getComponent().getClassName());

        // Called before the language screen is built, because confirming the language leads to a
        // restart.
        Account.withoutLauncher();
        SelectLangActivity languages = Robolectric.buildActivity(SelectLangActivity.class, next).setup().get();
        RecyclerView list = languages.findViewById(R.id.selecting_lang_recycler);
        // More than two rows means the language list has loaded.
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 2));
        View deutsch = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row may be a bare TextView compared directly, or a group searched by findText. The
            // last matching row is kept, and if no row matches, deutsch stays null and the click
            // below throws a NullPointerException.
            if (row instanceof TextView ? ((TextView) row).getText().toString().equals("Deutsch") : findText(row, "Deutsch")) deutsch = row;
        }
        deutsch.findViewById(R.id.item_lang_view).performClick();
        assertTrue(Host.idleUntil(() -> Account.dialog(languages) != null));
        // The dialog explains the restart before the choice is confirmed with app_dialog_0.
        assertEquals("The app will restart to apply the language.", Account.message(Account.dialog(languages)));
        Account.dialog(languages).findViewById(R.id.app_dialog_0).performClick();
        // String.valueOf turns a null code into "null", so the wait stays false until a code
        // starting with de is stored.
        assertTrue(Host.idleUntil(() -> String.valueOf(LanguageManager.getInstance().getSelectedLanguageCode()).startsWith("de")));
        Thread.sleep(1000); // the restart follows half a second after the choice is saved
        LinkToOtherViewView theme = activity.findViewById(R.id.day_night_change_anchor);
        assertEquals("Theme", theme.titleView.getText().toString());
        // The theme row opens the mode picker inside this same activity, not a new screen.
        theme.getClickable().performClick();
        View modes = activity.findViewById(R.id.light_mode_select_view);
        assertTrue(modes.isShown());
        ViewGroup options = modes.findViewById(R.id.root_view);
        // The option at index 1 is the one the assertions below expect to be dark.
        options.getChildAt(1).findViewById(R.id.item_city_title).performClick();
        // The back press closes the picker. The choice is then checked both in ApplicationProvider
        // and as MODE_NIGHT_YES in AppCompatDelegate, which tearDown resets.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(DarkMode.DARK, ApplicationProvider.getInstance().getDarkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theChosenLanguageIsSentToTheServer() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class, Account.fromMenu(R.id.nav_item_settings)).setup();
        ((LinkToOtherViewView) settings.get().findViewById(R.id.layout_settings_change_language)).getClickable().performClick();
        Account.withoutLauncher();
        SelectLangActivity languages = Account.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), SelectLangActivity.class);
        RecyclerView list = languages.findViewById(R.id.selecting_lang_recycler);
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 2));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched only through findText here, and every matching row is clicked.
            if (findText(list.getChildAt(i), "Deutsch")) list.getChildAt(i).findViewById(R.id.item_lang_view).performClick();
        }
        assertTrue(Host.idleUntil(() -> Account.dialog(languages) != null));
        // The count taken before confirming is the baseline. Any later count above it shows the
        // options were sent.
        int sent = server.requests("optionsRequest");
        Account.dialog(languages).findViewById(R.id.app_dialog_0).performClick();
        // The device's options on the server take the new language.
        assertTrue(Host.idleUntil(() -> server.requests("optionsRequest") > sent));
        Thread.sleep(1000); // the restart follows half a second after the choice is saved
    }

    @Test
    public void theSmsSwitchLeavesTheMailSettingAsItWas() throws Exception {
        // The client has e-mail informing on before the SMS switch is touched, and fetchClients
        // loads that state into the app.
        server.updateClient(Account.PHONE, "{\"email\": \"ann@example.com\", \"use_email_informing\": true}");
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        settings = Robolectric.buildActivity(SettingsActivity.class, Account.fromMenu(R.id.nav_item_settings)).setup();
        ObsavanCheckbox sms = settings.get().findViewById(R.id.layout_settings_disable_sms);
        sms.findViewById(R.id.obsavan_checkbox_switch).performClick();
        assertTrue(Host.idleUntil(() -> ClientInfoManager.getInstance().getCurrentClient().isDisableSMS()));
        // Mail informing must still be on after the SMS change.
        assertTrue(ClientInfoManager.getInstance().getCurrentClient().isUseEmailInforming());
    }

    @Test
    public void theCallsSwitchIsSavedAfterTheScreenWasLeftAndShownAgain() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class, Account.fromMenu(R.id.nav_item_settings)).setup();
        // Takes the screen through leaving and returning before the click, which is the case this
        // test is about.
        settings.pause().stop().restart().start().resume();
        View calls = settings.get().findViewById(R.id.layout_settings_disable_calls).findViewById(R.id.obsavan_checkbox_switch);
        calls.performClick();
        // Waits for both the disable-callback flag on the current client and an enabled switch.
        assertTrue(Host.idleUntil(() -> ClientInfoManager.getInstance().getCurrentClient().isDisableCallback() && calls.isEnabled()));
    }

    @Test
    public void aPinIsSetOnlyWhenTypedTheSameTwice() throws Exception {
        // The service asks for a PIN or a fingerprint: the PIN row shows.
        server.customize("require_code_or_fingerprint_or_face_id", "true");
        // The customization is loaded before the screen is built, so the PIN row is shown.
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinkToOtherViewView pinRow = settings.findViewById(R.id.layout_settings_code_reset);
        assertTrue(pinRow.isShown());
        // With no PIN stored, the row reads Off.
        assertEquals("Off", pinRow.subtitleView.getText().toString());
        pinRow.getClickable().performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), next.getComponent().getClassName());

        PinCodeActivity activity = Robolectric.buildActivity(PinCodeActivity.class, next).setup().get();
        activity.findViewById(R.id.pin_btn_positive).performClick();
        // Two different four-digit codes, 1234 then 1243, are typed as the entry and its repeat.
        type(activity, "1234", "1243");
        TextView error = activity.findViewById(R.id.pin_error);
        assertTrue(error.isShown());
        assertEquals("The PINs do not match", error.getText().toString());
        // After the mismatch getServerUrl is still empty. The matching pair below makes it
        // non-empty, which is how this test tells that a PIN was set.
        assertTrue(ApplicationProvider.getInstance().getServerUrl().isEmpty());
        Host.save(activity, new File("target/screens/account/pin-mismatch.png"));

        // The same screen takes a second attempt after the error, with both codes alike.
        type(activity, "1234", "1234");
        assertFalse(ApplicationProvider.getInstance().getServerUrl().isEmpty());
    }

    @Test
    public void aSetPinIsRemovedBySigningOut() throws Exception {
        server.customize("require_code_or_fingerprint_or_face_id", "true");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        // A PIN stored in advance makes the row read Active.
        ApplicationProvider.getInstance().setPin("1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinkToOtherViewView pinRow = settings.findViewById(R.id.layout_settings_code_reset);
        assertEquals("Active", pinRow.subtitleView.getText().toString());
        pinRow.getClickable().performClick();

        // With a PIN set, the screen offers only its removal, which signs the client out.
        PinCodeActivity activity = Account.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), PinCodeActivity.class);
        TextView remove = activity.findViewById(R.id.code_reset_action);
        assertTrue(remove.isShown());
        assertEquals("Remove the PIN", remove.getText().toString());
        Host.save(activity, new File("target/screens/account/pin-remove.png"));
        remove.performClick();
        // Removing the PIN finishes the screen. getServerUrl is then empty again and no phone
        // stays stored, so the client is signed out.
        assertTrue(Host.idleUntil(activity::isFinishing));
        assertTrue(ApplicationProvider.getInstance().getServerUrl().isEmpty());
        assertFalse(AuthManager.getInstance().hasStoredPhone());
    }

    private static void type(PinCodeActivity activity, String... codes) {
        // Key ids are indexed by digit, so c - '0' maps '7' to 7 and presses auth_view_button_7. A
        // character outside '0' to '9' indexes outside the array and throws
        // ArrayIndexOutOfBoundsException.
        int[] keys = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2, R.id.auth_view_button_3,
                R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6, R.id.auth_view_button_7,
                R.id.auth_view_button_8, R.id.auth_view_button_9};
        // Codes are typed in order, each digit as a separate click, with nothing pressed between
        // codes.
        for (String code : codes) {
            for (char c : code.toCharArray()) activity.findViewById(keys[c - '0']).performClick();
        }
    }

    private static boolean findText(View view, String text) {
        // Compares exact text and also counts views that are not shown, unlike hasText in the news
        // tests. The search is depth first and stops at the first match.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
