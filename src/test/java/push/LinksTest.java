package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.deeplink.DeepLinkHandler;
import app.promotion.PromoCodeController;
import server.ServerStandIn;
import start.Host;

/** Links that open the app: AppsFlyer's deep links (news, discount, promo code) and the referral links Android hands to the start. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private static final String PHONE = "79995550303";
    private final Application application = RuntimeEnvironment.getApplication();
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Each link opens the app in a process of its own (an order an earlier test created is not there).
        Host.freshProcess();
        server = Push.server();
        Push.signIn(server, PHONE);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** AppsFlyer hands the deep link listener the fields of the link that opened the app; the screen the start then opens. */
    private String openWith(String... fields) throws Exception {
        JSONObject link = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) link.put(fields[i], fields[i + 1]);
        DeepLinkHandler.getInstance().handleDeepLink(new DeepLinkResult(DeepLink.values(link), null));
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent next = Host.awaitNextStartedActivity(application);
        while (next != null && next.getComponent() == null) next = Host.awaitNextStartedActivity(application); // permissions asked on the way
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aNewsLinkOpensTheNewsScreen() throws Exception {
        assertEquals(NewsActivity.class.getName(), openWith("link", "https://127.0.0.1/invite?deep_link_value=news"));
    }

    @Test
    public void aPromoLinkHandsItsCodeToTheOrderForm() throws Exception {
        openWith("link", "https://127.0.0.1/invite?deep_link_value=promo&deep_link_sub1=SPRING10");
        // The order created next carries the link's code as its referral code.
        long id = Push.order(server);
        assertEquals("SPRING10", server.orderField(id, "referral_code"));
    }

    @Test
    public void aMalformedLinkFallsBackToItsOwnFieldsAndAnUnknownOneOpensTheUsualStart() throws Exception {
        assertEquals(NewsActivity.class.getName(), openWith("link", "not a link", "deep_link_value", "news"));
        String usual = openWith("link", "https://127.0.0.1/invite?deep_link_value=elsewhere");
        assertTrue(usual, !usual.equals(NewsActivity.class.getName()));
    }

    @Test
    public void aReferralLinkOpensTheAppAndKeepsItsCode() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/invite?t=r&rc=FRIEND5&vk=tm-1"));
        List<ResolveInfo> handlers = application.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        assertEquals(InitialActivity.class.getName(), handlers.get(0).activityInfo.name);

        Robolectric.buildActivity(InitialActivity.class, view.setClassName(application, handlers.get(0).activityInfo.name)).setup();
        assertTrue(PromoCodeController.getInstance().isFlagT0());
    }

    @Test
    public void organicConversionDataWithANullFieldIsTakenWithoutACrash() throws Exception {
        // The conversion listener that AppsFlyerSetup.initialize() hands the SDK (its key is empty here, so the SDK gets none).
        Constructor<?> created = Class.forName("app.analytics.appsflyer.AppsFlyerSetup$1").getDeclaredConstructor();
        created.setAccessible(true);
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("media_source", null);
        ((AppsFlyerConversionListener) created.newInstance()).onConversionDataSuccess(data);
    }
}
