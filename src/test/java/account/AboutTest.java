/*
 * Robolectric tests of the about, guides, tariffs and privacy-policy screens, each driven as the
 * user would drive it. Before each test, the Account rule starts the server with one taxi service.
 * setUp then adds two crew groups with prices and an about_app text and signs a client in, so the
 * tariffs page and the privacy text have data to show. Screens are reached through
 * Account.fromMenu or Account.start and built with Account.open, which also asserts that the
 * expected activity was started.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.about.AboutActivity;
import com.zenrenix.obsavan.ui.guides.GuidesActivity;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.customization.CustomizationManager;

import server.ServerStandIn;
import start.Host;

/** Job 26: about (version, the privacy policy it opens) and the tariffs' page from the company info the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule
    public final Account account = new Account();
    /**
     * Taken from the rule, so setUp configures the same server that the rule starts and stops.
     */
    private final ServerStandIn server = account.server;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        server.addCrewGroup(1, "Economy", 100);
        server.addCrewGroup(2, "Comfort", 250);
        // This text, with its tags gone and trimmed, is what both privacy tests expect as the
        // policy's content.
        server.customize("about_app", "<p>We keep your data safe.</p>");
        Account.signIn(server, "Ann");
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        AboutActivity activity = Account.open(Account.fromMenu(R.id.nav_item_about), AboutActivity.class);
        assertEquals("Version 1.0 (1)", ((TextView) activity.findViewById(R.id.about_view_version)).getText().toString());
        TextView privacy = activity.findViewById(R.id.about_view_privacy);
        assertTrue(privacy.isShown());
        Host.save(activity, new File("target/screens/account/about.png"));

        // The update button asks Google Play; without the Play Store here the lookup fails and the app says there is nothing newer.
        TextView update = activity.findViewById(R.id.about_update);
        assertEquals("Update the app", update.getText().toString());
        update.performClick();
        // Passes only when idleUntil reports that the text appeared in the activity's window.
        assertTrue(Host.idleUntil(() -> NewsAchievementsPollsTest.hasText(activity.getWindow().getDecorView(), "You have the latest version")));

        privacy.performClick();
        // The tap is checked through the next intent the application started, and that intent is
        // then used to build the policy activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        TextView text = policy.findViewById(R.id.privacy_current_content);
        assertTrue(text.isShown());
        assertEquals("We keep your data safe.", text.getText().toString().trim());
        Host.save(policy, new File("target/screens/account/privacy.png"));
    }

    @Test
    public void theGuidesShowAtTheStart() throws Exception {
        // Both settings are made before Account.start, so the start reads them and opens the
        // guides, which Account.open then asserts.
        server.customize("guide_screens_enabled", "true");
        server.customizeJson("guide_screens", "[{\"num\": 1, \"subject\": \"Order in two taps\", \"text\": \"Pick where to go\","
                + " \"src\": \"https://127.0.0.1:8443/tiles/guide1.png\"}]");
        GuidesActivity slides = Account.open(Account.start(), GuidesActivity.class);
        // The expected title is the subject field of the single guide entry.
        assertTrue(Host.idleUntil(() -> NewsAchievementsPollsTest.hasText(slides.getWindow().getDecorView(), "Order in two taps")));
        Host.save(slides, new File("target/screens/account/guides.png"));
    }

    @Test
    public void theTariffsPageListsTheServersTariffs() throws Exception {
        TariffsActivity activity = Account.open(Account.fromMenu(R.id.nav_item_tariffs), TariffsActivity.class);
        ViewGroup content = activity.findViewById(R.id.content_container);
        // Expects the tariffs view to be the container's first child and its web view to be that
        // view's first child, as TariffsRepositoryImpl adds it in init.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The prices come from setUp's crew groups, 100 and 250; the html is passed as the failure
        // message, so a mismatch shows the page.
        assertTrue(html, html.contains("Economy: from 100") && html.contains("Comfort: from 250"));
    }

    @Test
    public void aChangedPrivacyPolicyShowsItsTextAtTheStart() throws Exception {
        // The service's policy is newer than the one the client accepted: the start opens it to accept.
        server.customize("privacy_policy_version", "2");
        // Reloads the customization so that the changed version 2 is seen; the sign-in in setUp
        // loaded it before this change.
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        PrivacyPolicyActivity policy = Account.open(Account.start(), PrivacyPolicyActivity.class);
        TextView text = policy.findViewById(R.id.privacy_current_content);
        assertTrue(text.isShown());
        assertEquals("We keep your data safe.", text.getText().toString().trim());
        TextView accept = policy.findViewById(R.id.privacy_accept);
        assertEquals("I accept the terms", accept.getText().toString());
        // Accepting moves on to the main screen, which the next started activity confirms.
        accept.performClick();
        Intent main = Host.awaitNextStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
