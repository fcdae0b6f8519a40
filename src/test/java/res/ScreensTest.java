/*
 * Opens three of the app's screens through its own classes under the real Application and checks
 * their visible text. The screens are the about screen, one row of the sign-in country list, and
 * the dialog shown when connectivity is lost. The last test swaps the RxJava single scheduler for
 * a trampoline, and tearDown resets the plugins and refreshes the Interactor. That way a later
 * test starts with the normal schedulers and a fresh interactor.
 */
package res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ui.about.AboutActivity;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.country.CountrySelectViewModel;
import auth.view.CountrySelectView;
import dialog.ObsavanBaseDialog;
import interactor.Interactor;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;

/**
 * A screen of each kind opened through the app's own code under the real Application: the about
 * screen's layout, a country row of the sign-in list, and the no-connection dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs after every test, so the scheduler override from the dialog test cannot leak into the
     * next test run in this JVM.
     */
    @After
    public void tearDown() {
        Interactor.getInstance().refresh();
        // Undoes the setSingleSchedulerHandler call; without it, later tests would keep running
        // single-scheduler work synchronously.
        RxJavaPlugins.reset();
    }

    @Test
    public void theAboutScreenShowsItsTopBarAndTheBoundAboutView() {
        // setup drives create, start, resume and visible, so the layout is inflated and shown.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        TopBarView topBar = activity.findViewById(R.id.standard_top_bar);
        assertTrue(topBar.isShown());
        // The top bar's title is the company title string, not the app name.
        assertEquals(activity.getString(R.string.activity_about_company_title),
                ((TextView) topBar.findViewById(R.id.top_bar_title_text_view)).getText().toString());
        ViewGroup container = activity.findViewById(R.id.content_container);
        TextView appName = container.findViewById(R.id.about_title);
        assertTrue(appName.isShown());
        assertEquals(activity.getString(R.string.app_name), appName.getText().toString());
        TextView update = container.findViewById(R.id.about_update);
        assertTrue(update.isShown());
        assertEquals(activity.getString(R.string.about_update_btn_text), update.getText().toString());
        // The expected version line is built from the same format string, with version name "1.0"
        // and code 1.
        assertEquals(activity.getString(R.string.about_view_version_fmt, "1.0", 1),
                ((TextView) container.findViewById(R.id.about_view_version)).getText().toString());
    }

    @Test
    public void aCountryRowShowsItsNameAndPrefixAndReportsItsIndex() {
        Context context = RuntimeEnvironment.getApplication();
        // The view is built on the application context, with no activity around it.
        CountrySelectView view = new CountrySelectView(context);
        view.setCounties(Arrays.asList(new CountrySelectViewModel("Georgia", "+995"),
                new CountrySelectViewModel("Armenia", "+374")));
        // A one-element array lets the lambda record the index; a local variable could not be
        // assigned inside it.
        int[] picked = {-1};
        view.setCountrySelectHandler(index -> {
            picked[0] = index;
            // The handler returns Unit.INSTANCE because it implements a Kotlin function type that
            // returns Unit.
            return Unit.INSTANCE;
        });
        view.showAlert();
        // The view is measured and laid out at 480 by 800; until then the RecyclerView has no
        // child rows and getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        RecyclerView list = view.findViewById(R.id.auth_country_select_list);
        // Child 1 is the second row bound, Armenia with +374, matching the list order given above.
        View row = list.getChildAt(1);
        assertEquals("Armenia", ((TextView) row.findViewById(R.id.auth_country_select_title)).getText().toString());
        assertEquals("+374", ((TextView) row.findViewById(R.id.auth_country_select_code)).getText().toString());
        row.performClick();
        // The click reports the row's position, 1, not the country itself.
        assertEquals(1, picked[0]);
    }

    @Test
    public void aScreenToldTheNetworkIsGoneShowsTheNoConnectionDialog() {
        // Work scheduled on Schedulers.single runs on the calling thread, so the dialog is shown
        // during the idle below.
        RxJavaPlugins.setSingleSchedulerHandler(scheduler -> Schedulers.trampoline());
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks and no active network info, the connectivity check sees the device as
        // offline.
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).setActiveNetworkInfo(null);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The broadcast makes the open screen re-check connectivity; the looper idle on the next
        // line delivers it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog fragment is found by the tag it was added under.
        ObsavanBaseDialog fragment = (ObsavanBaseDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // The title reuses the payment-failure title string, while the message is the no-internet
        // string.
        assertEquals(activity.getString(R.string.finish_order_activity_payment_failure_title),
                ((TextView) dialog.findViewById(R.id.app_dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_internet_connection),
                ((TextView) dialog.findViewById(R.id.app_dialog_msg)).getText().toString());
        TextView close = dialog.findViewById(R.id.app_dialog_3);
        assertTrue(close.isShown());
        assertEquals(activity.getString(R.string.app_error_dialog_btn), close.getText().toString());
        // The close button is a child of the fragment's buttonsLayout.
        assertSame(fragment.buttonsLayout, close.getParent());
        // Only the close button is used; the first button slot stays GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.app_dialog_0).getVisibility());
    }
}
