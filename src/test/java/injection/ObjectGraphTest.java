package injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.about.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.vtm.selection.VtmCityManager;
import config.AuthManager;

/**
 * The object graph that ObsavanApplication.onCreate builds (Injector over app/di3's AppComponent)
 * fills a screen: AboutComponent gives AboutActivity its presenter and view, the presenter's
 * @Inject managers come from the graph, and the presenter draws into the injected view.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectGraphTest {
    @Test
    public void theAboutScreenGetsItsPresenterViewAndManagersFromTheGraph() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertSame(VtmCityManager.getInstance(), activity.presenter.vtmGroupProvider);
        assertSame(AuthManager.getInstance(), activity.presenter.authProvider);
        TextView title = ((View) activity.view).findViewById(R.id.about_title);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
    }
}
