package mainscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.customization.CustomizationManager;
import app.drararex.DraraRexManager;
import app.location.LocationStore;
import app.vtm.selection.VtmCityManager;
import app.order.OrderFacade;
import config.AuthManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import server.ServerStandIn;
import start.Host;

/** The main screen's set-up that its tests share: the stand-in with two tariffs, sign-in, the device's location, the form's taps. */
final class MainScreen extends ExternalResource {
    /** LocationActivity's request code for the location settings check. */
    static final int REQUEST_CHECK_SETTINGS = 4240;
    final ServerStandIn server = new ServerStandIn();
    Application application;

    /** Each test starts on a fresh process and stand-in (the rule's before), which it stops after. */
    @Override
    protected void before() throws Exception {
        Host.freshProcess();
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(1, "Economy", 100);
        server.addCrewGroup(2, "Comfort", 250);
        application = RuntimeEnvironment.getApplication();
        Host.nameNetworks(application);
    }

    /** The order form's settings the form tests share: the Yandex stand-in's map, a destination priced per tariff, two addresses. */
    void formSettings() {
        server.customize("map_type", "1");
        server.customize("use_destination", "true");
        server.customize("use_calc_order_cost", "true");
        server.customize("payment_currency", "usd");
        server.addAddress("Springfield", "Evergreen Terrace", "742", 55.75, 37.61);
        server.addAddress("Springfield", "Main Street", "1", 55.76, 37.63);
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Signed in, at the fix, to a destination about 1.65 km away: Economy costs 133, Comfort 283. */
    MainActivity formFilledIn() throws Exception {
        signIn();
        MainActivity activity = openMain();
        departureFromFix(activity, 55.75, 37.61);
        destination(activity, "Main Street 1", 55.76, 37.63);
        return activity;
    }

    void signIn() {
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", "79990000001", null, null, null).blockingGet();
        auth.registerUser("79990000001", "Ann", server.sentCode("79990000001"), null, null, null, null, null).blockingGet();
    }

    /** The launcher loads the configuration and takes the device's location; then the main screen opens. */
    MainActivity openMain() throws Exception {
        LocationStore.getInstance().reset();
        Host.deviceAt(55.75, 37.61);
        Robolectric.buildActivity(InitialActivity.class).setup();
        Host.deviceAt(55.75, 37.61);
        // the launcher has the location and has chosen the taxi service (which the main screen would take as a new service)
        Host.idleUntil(() -> LocationStore.getInstance().getLocation() != null && VtmCityManager.getInstance().getSelectedVtm() != null);
        // as the launcher does before it routes to the main screen
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        while (shadowOf(application).getNextStartedActivity() != null) {
            // what the launcher started is not followed here
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Its start ends as it asks for the crews around the departure (where it shows them).
        Host.idleUntilStarted(server, () -> server.requests("getOptimalCrewsRequest") > 0);
        return activity;
    }

    /** The my-location button: the app checks the location settings (accepted) and takes the fix as the departure. */
    void departureFromFix(MainActivity activity, double lat, double lon) throws Exception {
        activity.findViewById(R.id.current_location_button_clickable).performClick();
        activity.onActivityResult(REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        Host.deviceAt(lat, lon);
        Host.idleUntil(() -> OrderFacade.getInstance().getDepartureAddress() != null
                && OrderFacade.getInstance().getDepartureAddress().getLatitude() == lat);
    }

    /** The order's destination as the address entry sets it; the form then asks for the tariffs' prices. */
    void destination(MainActivity activity, String title, double lat, double lon) throws Exception {
        AddressBeforeCreating to = new AddressBeforeCreating(title);
        to.setLatitude(lat);
        to.setLongitude(lon);
        OrderFacade.getInstance().setArrivalAddress(to);
        activity.requestPreliminaryCost();
        // the route's price comes back on the app's threads: the form's cost is above the tariff's minimum
        Host.idleUntil(() -> DraraRexManager.getInstance().getCurrentCrewType() != null
                && activity.savedCost > DraraRexManager.getInstance().getCurrentCrewType().getMinCost());
    }

    /** Taps the form's order button (its content takes the taps); waits for a dialog or the next screen. */
    static void tapOrderButton(Activity activity) throws InterruptedException {
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            // only what the tap starts is followed
        }
        ((ViewGroup) activity.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
    }

    /** Taps the order button and accepts each dialog it shows (bonus, price ...); the order the stand-in then holds. */
    com.google.gson.JsonObject orderAcceptingDialogs(Activity activity) throws InterruptedException {
        tapOrderButton(activity);
        for (int i = 0; i < 5 && server.order(1) == null && !dialogTexts().isEmpty(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View yes = dialog.findViewById(R.id.order_positive_btn) != null ? dialog.findViewById(R.id.order_positive_btn) : dialog.findViewById(R.id.app_dialog_0);
            if (yes == null) throw new AssertionError("dialog " + dialogTexts());
            yes.performClick();
            Host.idleUntil(() -> server.order(1) != null);
        }
        // Without a dialog the app creates the order as it opens the crew search.
        Host.idleUntil(() -> server.order(1) != null);
        return server.order(1);
    }

    /** The row of a list whose text is {@code text}. */
    static View rowOf(View root, String text) {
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

    /** The texts the dialog on top shows. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the shown views under the view. */
    static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** Writes a PNG of a view that has its own window, e.g. a dialog's decor view. */
    static void save(View view, java.io.File file) throws Exception {
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
