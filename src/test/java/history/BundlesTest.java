package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.R;

import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.OrderBundleDeserializer;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryTariffAttrView;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;
import com.zenrenix.obsavan.ui.renvino.views.BundlesHistoryDetailView;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;

import app.currentorders.CurrentOrdersFilter;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import jaldato.JaldaToRepository;
import requirements.RequirementsRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.ServerStandIn;
import start.Host;

/** Job 29: order bundles (special transport) for a client allowed them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundlesTest {
    private static final int TOW = 7;
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;
    /** The current orders screen last opened. */
    private CurrentOrdersActivity current;

    @Before
    public void setUp() throws Exception {
        // The special transport state of a new process: an earlier test's bundle screens leave multi-stop on (the form's
        // switch follows it) or an order chosen.
        JaldaToRepository.getInstance().setMultiStop(false);
        JaldaToRepository.getInstance().setCurrentOrderId(0L);
        server.addCrewGroup(2, "Special transport", 300);
        server.setCrewGroupFlag(2, "special_transport", true);
        server.customize("display_special_transport_on_main_screen", "true");
        server.setClientFlag(Client.PHONE, "can_use_special_transport", true);
        server.addBundleType(TOW, "Tow truck", 60);
        server.customize("use_order_bundles_for_special_transport", "true");
        Client.reload();
    }

    @Test
    public void aBundleCreatedOnTheMainScreenShowsItsStatus() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        // The special transport tariff chosen, the departure set, a kind of work and a time picked in its form.
        DraraRexManager.getInstance().selectCrewTypeById(2);
        main.refreshMainScreen2();
        OrderFacade.getInstance().setDepartureAddress(Client.address("Lenina", "1", 55.70, 37.60));
        JaldaToRepository bundles = JaldaToRepository.getInstance();
        bundles.loadWorkTypesAsync().blockingGet();
        main.mainMenu.workTypesListView.selectWorkType(0);
        main.mainMenu.jaldaToRequestView.onDateSelected(new Date(System.currentTimeMillis() + 3_600_000L));
        assertTrue(Host.idleUntil(() -> bundles.getBundle() != null));

        shadowOf(application).clearNextStartedActivities();
        main.mainMenu.getTabsAndButtonView().onSpecialCreateOrderClick(bundles, OrderFacade.getInstance(), null);
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(BundlesStatusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new", server.bundleState(bundles.getBundleId()));
        BundlesStatusActivity status = Robolectric.buildActivity(BundlesStatusActivity.class, next).setup().get();
        assertTrue(Host.idleUntil(() -> Client.texts(status.allContainer).containsAll(List.of("Looking for a vehicle", "Cancel order"))));
        Host.save(status, new File("target/screens/history/29-bundle-created-status.png"));

        // The panel pulled up shows the bundle's details.
        drag(status.draggableContainer);
        List<String> details = Client.texts(status.allContainer);
        Host.save(status, new File("target/screens/history/29-bundle-status-details.png"));
        assertTrue(details.toString(), details.containsAll(List.of("No. " + bundles.getBundleId(), "Tow truck"))
                && details.stream().anyMatch(t -> t.startsWith("Lenina")));
    }

    @Test
    public void aClosedBundleIsInTheHistoryWithItsDetails() throws Exception {
        long id = server.addBundle(Client.PHONE, TOW, "Gate 3", "Lenina 1", 55.70, 37.60, "completed");
        server.addBundleOrder(id, "FINISHED");
        // A bundle sent with a null comment is left out; the others are listed.
        server.addBundle(Client.PHONE, TOW, null, "Mira 10", 55.79, 37.60, "completed");
        BundlesHistoryActivity activity = Client.openFromMenu(R.id.nav_item_renvino, BundlesHistoryActivity.class);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 1));
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> row = Client.texts(list.getChildAt(0));
        assertTrue(row.toString(), row.contains("Tow truck") && row.contains("Lenina 1"));
        Host.save(activity, new File("target/screens/history/29-bundles-history.png"));

        // The bundle tapped opens its details: its order's state, and the bundle pulled up.
        list.getChildAt(0).findViewById(R.id.root_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        BundlesHistoryDetailView[] detail = new BundlesHistoryDetailView[1];
        assertTrue(Host.idleUntil(() -> (detail[0] = find(activity.getWindow().getDecorView(), BundlesHistoryDetailView.class)) != null
                && detail[0].isShown()));
        Host.save(activity, new File("target/screens/history/29-bundle-history-detail.png"));
        drag(detail[0].draggableContainer);
        List<String> details = Client.texts(detail[0]);
        Host.save(activity, new File("target/screens/history/29-bundle-history-details.png"));
        assertTrue(details.toString(), details.contains("Tow truck") && details.stream().anyMatch(t -> t.startsWith("Lenina 1")) && details.stream().anyMatch(t -> t.startsWith("No. ")));
        // The panel is drawn in the window, not pushed above it.
        assertTrue(onScreen(detail[0], "Tow truck") && onScreen(detail[0], "Order history"));
    }

    @Test
    public void anOpenBundleIsCancelledFromItsStatus() throws Exception {
        long id = server.addBundle(Client.PHONE, TOW, "Gate 3", "Lenina 1", 55.70, 37.60, "new");
        BundlesStatusActivity status = openStatusFromTheCurrentOrders();
        Host.save(status, new File("target/screens/history/29-bundle-status.png"));

        List<String> question = cancel(status);
        assertTrue(question.toString(), question.contains("Cancel the order?"));
        assertTrue(Host.idleUntil(() -> "aborted".equals(server.bundleState(id))));
        Intent next = Host.awaitNextStartedActivity(RuntimeEnvironment.getApplication());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(status.isFinishing());
    }

    @Test
    public void aBundleTheDispatcherClosedMeanwhileIsNotCancelled() throws Exception {
        long id = server.addBundle(Client.PHONE, TOW, "Gate 3", "Lenina 1", 55.70, 37.60, "new");
        BundlesStatusActivity status = openStatusFromTheCurrentOrders();
        server.setBundleState(id, "completed");

        cancel(status);
        // The server refuses: the screen stays and says the bundle can't be cancelled.
        List<String> refusal = new ArrayList<>();
        assertTrue(Host.idleUntil(() -> { refusal.clear(); refusal.addAll(dialogTexts(status)); return refusal.contains("This order can no longer be cancelled."); }));
        assertEquals("completed", server.bundleState(id));
        saveDialog(status, new File("target/screens/history/29-bundle-cancel-refused.png"));
        // The status screen's next poll finds the bundle closed and the app drops it (the next test starts without it).
        Host.idleUntil(() -> !JaldaToRepository.getInstance().hasCurrentOrderOrBundle());
    }

    @Test
    public void aFinishedSpecialTransportOrderIsInTheSimpleHistory() throws Exception {
        // Without order bundles, special transport is ordered as plain orders of its tariff.
        server.customize("use_order_bundles_for_special_transport", "false");
        Client.reload();
        // The order goes with an option of its tariff.
        server.addRequirement("{\"id\": 8, \"name\": \"Winch\", \"index\": 0, \"crew_groups\": [2], \"can_use_in_orders\": true,"
                + " \"value\": {\"value_type\": \"bool\", \"default_value\": false}}");
        RequirementsRepository.getInstance().loadRequirements().blockingAwait();
        // The option ticked as the form's requirements page ticks it and hands its copies on.
        List options = RequirementsRepository.getInstance().getSortedCopy(DraraRexManager.getInstance().getCrewTypeById(2));
        ((Requirement) options.get(0)).getValue().setCurrentValue(true);
        RequirementsRepository.getInstance().addRequirements(DraraRexManager.getInstance().getCrewTypeById(2), options);
        server.finishOrder(Client.order(2), 300);
        // What the main thread throws (RxJava hands a subscriber's exception to the thread's handler) stops the app on a phone.
        Throwable[] thrown = new Throwable[1];
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);

        BundlesSimpleHistoryActivity activity = Client.openFromMenu(R.id.nav_item_renvino, BundlesSimpleHistoryActivity.class);
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(Host.idleUntil(() -> (list[0] = find(activity.getWindow().getDecorView())) != null));
        assertEquals(null, thrown[0]);
        List<String> row = Client.texts(list[0].getChildAt(0));
        Host.save(activity, new File("target/screens/history/29-bundles-simple-history.png"));
        assertTrue(row.toString(), row.contains("Finished") && row.contains("Lenina"));

        // The row tapped where its address shows opens the order's details.
        View rowView = list[0].getChildAt(0);
        float x = rowView.getWidth() / 2f, y = rowView.getHeight() - 5;
        rowView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rowView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(Host.idleUntil(() -> Client.texts(activity.getWindow().getDecorView()).contains("Repeat order")));
        assertEquals(null, thrown[0]);
        // Its options under their header; the header shows with the rows of a view's first update too.
        List<String> details = Client.texts(activity.getWindow().getDecorView());
        assertTrue(details.toString(), details.containsAll(List.of("Options", "Winch")));
        BundlesSimpleHistoryTariffAttrView fresh = new BundlesSimpleHistoryTariffAttrView(activity, null);
        fresh.setHistoryItem(find(activity.getWindow().getDecorView(), BundlesSimpleHistoryTariffAttrView.class).getHistoryItem());
        fresh.showAlert();
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.order_history_tariff).getVisibility());
    }

    @Test
    public void anOpenBundleWithoutAStartTimeIsRead() {
        // The server sends the optional start time as null; a bundle with a null comment is left out.
        List<OrderBundle> bundles = new GsonBuilder().registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer()).create().fromJson(
                "[{\"id\": 5, \"order_bundle_type_id\": 7, \"start_time_iso8601\": null, \"duration\": 60, \"comment\": \"Gate 3\", \"state\": \"new\"},"
                        + " {\"id\": 6, \"order_bundle_type_id\": 7, \"duration\": 60, \"comment\": null, \"state\": \"new\"}]",
                new TypeToken<List<OrderBundle>>() {}.getType());
        assertEquals(5, bundles.get(0).getId());
        assertNull(bundles.get(1));
    }

    @Test
    public void aSpecialTransportOrderWithoutBundlesIsCreatedFromTheForm() throws Exception {
        // Without order bundles, the form's request becomes a plain order of the special tariff.
        server.customize("use_order_bundles_for_special_transport", "false");
        server.customize("client_can_select_vehicle_for_special_transport_order", "true");
        server.addAddress("Moscow", "Lenina", "1", 55.70, 37.60);
        Application application = RuntimeEnvironment.getApplication();
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        // The special transport switch, then the departure taken from the device's location (the my-location button).
        main.findViewById(R.id.crew_types_switch_spec).performClick();
        Host.idleUntil(() -> JaldaToRepository.getInstance().isMultiStopEnabled());
        main.findViewById(R.id.current_location_button_clickable).performClick();
        main.onActivityResult(4240, android.app.Activity.RESULT_OK, null);
        Host.deviceAt(55.70, 37.60);
        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().getDepartureAddress() != null));
        // Next opens the request step, whose duration is typed; Next again opens the special order screen with the request.
        View footer = ((android.view.ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0);
        footer.performClick();
        android.widget.EditText duration = main.mainMenu.simpleJaldaToRequestView.findViewById(R.id.duration);
        assertTrue(Host.idleUntil(duration::isShown));
        duration.setText("3");
        assertEquals("[Next]", Client.texts(footer).toString());
        shadowOf(application).clearNextStartedActivities();
        footer.performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(BundleSimpleStateActivity.class.getName(), next.getComponent().getClassName());
        BundleSimpleStateActivity state = Robolectric.buildActivity(BundleSimpleStateActivity.class, next).setup().get();
        View[] row = new View[1];
        assertTrue(Host.idleUntil(() -> (row[0] = state.findViewById(R.id.crew_container)) != null && row[0].isShown()
                && Client.texts(state.getWindow().getDecorView()).containsAll(List.of("3 h", "Special transport"))));

        // The request's row creates the plain order of the special tariff; the screen shows it.
        row[0].performClick();
        assertTrue(Host.idleUntil(() -> JaldaToRepository.getInstance().getCurrentOrder() != null));
        long id = JaldaToRepository.getInstance().getCurrentOrder().getOrderId();
        assertEquals("new", server.orderField(id, "state"));
        assertEquals("2", server.orderField(id, "crew_group"));
        assertEquals("true", server.orderField(id, "special_transport"));
        assertEquals("180", server.orderField(id, "duration_minutes"));
        assertTrue(Host.idleUntil(() -> Client.texts(state.getWindow().getDecorView()).containsAll(List.of("Looking for a vehicle", "3 h"))));
        Host.save(state, new File("target/screens/history/29-simple-created.png"));
        assertTrue(onScreen(state.getWindow().getDecorView(), "Looking for a vehicle"));
    }

    @Test
    public void aSpecialTransportOrderWithoutBundlesShowsItsStateAndIsCancelled() throws Exception {
        // Without order bundles, special transport is ordered as plain orders of its tariff; the
        // current orders list them by day, and one opens the simple state screen.
        server.customize("use_order_bundles_for_special_transport", "false");
        Application application = RuntimeEnvironment.getApplication();
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        // An order of the special tariff (the form creates one as aSpecialTransportOrderWithoutBundlesIsCreatedFromTheForm shows).
        long id = Client.order(2);
        openCurrentBundles(() -> CurrentOrdersActivity.start(main, CurrentOrdersFilter.BUNDLES))
                .getChildAt(0).findViewById(R.id.order_clickable).performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(BundleSimpleStateActivity.class.getName(), next.getComponent().getClassName());
        BundleSimpleStateActivity state = Robolectric.buildActivity(BundleSimpleStateActivity.class, next).setup().get();
        assertTrue(Host.idleUntil(() -> Client.texts(state.getWindow().getDecorView()).containsAll(List.of("Looking for a vehicle", "Lenina", "Special transport"))));
        Host.save(state, new File("target/screens/history/29-simple-state.png"));
        assertTrue(onScreen(state.getWindow().getDecorView(), "Lenina") && onScreen(state.getWindow().getDecorView(), "Special transport"));

        // Its orders button goes back to the list, whose row cancels the order once asked.
        openCurrentBundles(() -> state.findViewById(R.id.orders_clickable).performClick())
                .getChildAt(0).findViewById(R.id.action_button_0).performClick();
        Host.idleUntil(() -> !dialogTexts(current).isEmpty());
        saveDialog(current, new File("target/screens/history/29-simple-cancel-question.png"));
        answerYes(current);
        assertTrue(Host.idleUntil(() -> "aborted".equals(server.orderField(id, "state"))));
    }

    @Test
    public void aSpecialTransportOrderOpenedAfterTheServiceWithdrewSpecialTransportSaysSo() throws Exception {
        // The order listed, then the service stops offering special transport before the row is tapped.
        server.customize("use_order_bundles_for_special_transport", "false");
        Application application = RuntimeEnvironment.getApplication();
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        Client.order(2);
        RecyclerView list = openCurrentBundles(() -> CurrentOrdersActivity.start(main, CurrentOrdersFilter.BUNDLES));
        server.customize("display_special_transport_on_main_screen", "false");
        Client.reload();
        list.getChildAt(0).findViewById(R.id.order_clickable).performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(BundleSimpleStateActivity.class.getName(), next.getComponent().getClassName());
        BundleSimpleStateActivity state = Robolectric.buildActivity(BundleSimpleStateActivity.class, next).setup().get();
        assertTrue(Host.idleUntil(() -> dialogTexts(state).contains("Special vehicles are not available.")));
    }

    @Test
    public void theDayOfTheSpecialTransportOrdersIsPickedInTheCalendar() throws Exception {
        // Without order bundles the current orders list the special tariff's orders by day; the day's text opens a calendar.
        server.customize("use_order_bundles_for_special_transport", "false");
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        Client.order(2);
        openCurrentBundles(() -> CurrentOrdersActivity.start(main, CurrentOrdersFilter.BUNDLES));
        View day = ((android.view.ViewGroup) find(current.getWindow().getDecorView(),
                com.zenrenix.obsavan.ui.current_orders.views.DateControlsView.class).getChildAt(0)).getChildAt(1);
        day.performClick();
        assertTrue(Host.idleUntil(() -> current.getSupportFragmentManager().findFragmentByTag("OBSAVAN_DATE_PICKER_DIALOG_TAG") != null));
        Fragment picker = current.getSupportFragmentManager().findFragmentByTag("OBSAVAN_DATE_PICKER_DIALOG_TAG");
        assertTrue(Host.idleUntil(() -> picker.getView() != null));
        TextView ok = picker.getView().findViewById(R.id.cancel_button);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertTrue(Host.idleUntil(() -> current.getSupportFragmentManager().findFragmentByTag("OBSAVAN_DATE_PICKER_DIALOG_TAG") == null));
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(new java.util.Date());
        assertTrue(Host.idleUntil(() -> Client.texts(current.getWindow().getDecorView()).contains(today)));
    }

    /** Drags the panel's handle up as a finger does. */
    private static void drag(View handle) throws Exception {
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        float x = at[0] + 10, y = at[1] + 5;
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
            // A frame passes between moves, so the panel is laid out at its new height.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 600, 0));
        // The panel settles in a short animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The panel shows the bundle's number.
        Host.idleUntil(() -> Client.texts(handle.getRootView()).stream().anyMatch(text -> text.startsWith("No. ")));
    }

    /** The main screen's orders button (onCurrentOrdersClick) opens the current orders; the open bundle's row opens its status. */
    private BundlesStatusActivity openStatusFromTheCurrentOrders() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        RecyclerView list = openCurrentBundles(() -> CurrentOrdersActivity.start(main, CurrentOrdersFilter.BUNDLES));
        assertTrue(Client.texts(list.getChildAt(0)).toString(), Client.texts(list.getChildAt(0)).contains("Lenina 1"));
        Host.save(current, new File("target/screens/history/29-current-bundles.png"));

        list.getChildAt(0).findViewById(R.id.root_view).performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(BundlesStatusActivity.class.getName(), next.getComponent().getClassName());
        BundlesStatusActivity status = Robolectric.buildActivity(BundlesStatusActivity.class, next).setup().get();
        assertTrue(Host.idleUntil(() -> Client.texts(status.allContainer).contains("Cancel order")));
        return status;
    }

    /** Taps the status screen's cancel button and answers yes to the question it asks; the question's texts. */
    private static List<String> cancel(BundlesStatusActivity status) throws Exception {
        status.bottomView.orderCancelButton.findViewById(R.id.order_button_clickable_back).performClick();
        Host.idleUntil(() -> !dialogTexts(status).isEmpty());
        List<String> question = dialogTexts(status);
        saveDialog(status, new File("target/screens/history/29-bundle-cancel-question.png"));
        answerYes(status);
        return question;
    }

    /** Taps the first button (yes) of the dialogs shown over the screen. */
    private static void answerYes(androidx.fragment.app.FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                ((DialogFragment) f).getDialog().findViewById(R.id.app_dialog_0).performClick();
            }
        }
    }

    /** The current orders that {@code open} starts (their special transport tab): the list once it shows one row. */
    private RecyclerView openCurrentBundles(Runnable open) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).clearNextStartedActivities();
        open.run();
        current = Robolectric.buildActivity(CurrentOrdersActivity.class, Host.awaitNextStartedActivity(application)).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(Host.idleUntil(() -> (list[0] = find(current.getWindow().getDecorView())) != null));
        return list[0];
    }

    /** Writes a PNG of the dialog shown over the screen. */
    private static void saveDialog(androidx.fragment.app.FragmentActivity status, File file) throws Exception {
        for (Fragment f : status.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                View root = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }

    /** The texts of the dialogs shown over the screen. */
    private static List<String> dialogTexts(androidx.fragment.app.FragmentActivity status) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : status.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                texts.addAll(Client.texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** Whether a shown view under the view with the text lies inside the window. */
    private static boolean onScreen(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown() && view.getGlobalVisibleRect(new Rect());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (onScreen(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The first view of the type under the view. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown list of one row under the view. */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() == 1) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
