/*
 * Tests editing an order that already exists from the details panel on the order screen. Each
 * change goes to the server through the order update request. cardOrder adds a second tariff and a
 * child-seat requirement valid in both tariffs, switches on card payment and order updates, picks
 * a card as payment and creates the order. Each UI test opens the screen with openOrder, drives
 * one editor, then polls until both the server's order and the details show the edit. A refused
 * requirement must bring up an AttrErrorDialog and leave the order unpriced. The last test checks
 * flight-number change detection on UpdatedOrder through OrderFacade and OrderManager, with no
 * screen.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.MenuCommentView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectRequirementsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.dialogs4.AttrErrorDialog;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import app.customization.CustomizationManager;
import requirements.RequirementsRepository;
import server.OrderUpdateRoutes;
import start.Host;

/** Job 2 of #24: the order's details edit the order in progress through the update request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditOrderTest extends Dispatch {
    /**
     * The Comfort tariff's id, beside Dispatch's ECONOMY = 1.
     */
    static final int COMFORT = 2;
    /**
     * The same requirement id as the JSON that cardOrder adds.
     */
    static final long CHILD_SEAT = 7;

    /**
     * An order paid by the client's card (the details edit orders paid online) with a service that
     * lets clients update their orders and add comments; a second tariff and a requirement of both.
     */
    private long cardOrder() throws Exception {
        server.addCrewGroup(COMFORT, "Comfort", 200);
        // Both tariffs get the same "normal" properties through the update routes.
        OrderUpdateRoutes.setTariffProperties(server, ECONOMY, "normal");
        OrderUpdateRoutes.setTariffProperties(server, COMFORT, "normal");
        // The requirement is a bool with a default of false and is listed for groups 1 and 2, so
        // it stays offered after the switch to Comfort.
        server.addRequirement("{\"id\": 7, \"name\": \"Child seat\", \"index\": 0, \"crew_groups\": [1, 2], \"can_use_in_orders\": true,"
                + " \"value\": {\"value_type\": \"bool\", \"default_value\": false}}");
        // After the settings, customization, clients, tariffs and requirements are all reloaded,
        // so the app's caches match the server before the order is created.
        for (String setting : new String[]{"cashless_enable", "cards_enable", "use_update_order", "use_order_comment"}) server.customize(setting, "true");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        ClientInfoManager.getInstance().fetchClients().blockingGet();
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
        RequirementsRepository.getInstance().loadRequirements().blockingAwait();
        // addCard returns the card's id, which is selected as payment below.
        String card = server.addCard(PHONE, "4111111111111111", "[]");
        PaymentManager.getInstance().refreshCards();
        // refreshCards returns nothing to block on, so the poll waits until the one card is listed
        // before selecting it.
        assertTrue(Host.idleUntil(() -> PaymentManager.getInstance().getCards().size() == 1));
        PaymentManager.getInstance().getPaymentOptions().setUseCard(card);
        // The order is created after the card is selected.
        return createOrder();
    }

    /** Scrolls the details to a row, to show it in the screenshot. */
    private static void showRow(SelectCrewActivity activity, View row) throws InterruptedException {
        ((ScrollView) activity.findViewById(R.id.select_crew_details_container).getParent()).scrollTo(0, row.getTop());
        // Runs what the scroll posted on the main thread, so the screenshot shows the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG of a dialog's window (Host.save draws the activity's). */
    private static void saveWindow(View root, File file) throws Exception {
        // A window that is not laid out has a zero size, which createBitmap rejects, so each side
        // is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void back(SelectCrewActivity activity) {
        // Back goes through OnBackPressedDispatcher, so the registered callbacks run. In these
        // tests that closes the open editor before the server is polled for the change.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    /** Ticks a requirement in the details' requirements list and closes it. */
    private static void tick(SelectCrewActivity activity, String name) throws Exception {
        // The requirements row must be shown before it is clicked.
        View row = activity.orderDetailView.getRequirementsClickable();
        assertTrue(row.isShown());
        row.performClick();
        // The list is searched for across the whole window with a predicate that matches any view
        // of that class.
        MenuSelectRequirementsListView list = Views.find(activity.getWindow().getDecorView(), MenuSelectRequirementsListView.class, v -> true);
        RecyclerView rows = laidOut(list.recyclerView);
        // Waits until a row with exactly the requirement's name is bound.
        assertTrue(Host.idleUntil(() -> Views.find(rows, TextView.class, t -> name.contentEquals(t.getText())) != null));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Views.find(rows.getChildAt(i), TextView.class, t -> name.contentEquals(t.getText())) != null) {
                // Clicks the image_view of each row whose text equals the name. With one matching
                // row, that is a single tick.
                rows.getChildAt(i).findViewById(R.id.image_view).performClick();
            }
        }
        // The list hands a tick on after its 250 ms debounce.
        Host.idleUntil(() -> list.getUpdatedOrder().getAttrsAdded() != null && !list.getUpdatedOrder().getAttrsAdded().isEmpty());
        Host.save(activity, new File("target/screens/dispatch-edit-requirements.png"));
        // Closes the list, after which the tests poll the server's order for the requirement.
        back(activity);
    }

    @Test
    public void aCommentTypedInTheDetailsReachesTheOrder() throws Exception {
        long id = cardOrder();
        SelectCrewActivity activity = openOrder();
        assertTrue(activity.orderDetailView.getCommentClickable().isShown());
        activity.orderDetailView.getCommentClickable().performClick();
        MenuCommentView comment = Views.find(activity.getWindow().getDecorView(), MenuCommentView.class, v -> true);
        comment.commentEdit.setText("Gate 4, please call");
        // The text is submitted through the editor's Done action, as the keyboard's Done key
        // would.
        comment.commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The server's comment is checked first, then the details' display of it.
        assertTrue(Host.idleUntil(() -> "Gate 4, please call".equals(server.orderField(id, "comment"))));
        assertTrue(Host.idleUntil(() -> "Gate 4, please call".contentEquals(activity.orderDetailView.getCommentContent().getText())));
        showRow(activity, activity.orderDetailView.getCommentContent());
        Host.save(activity, new File("target/screens/dispatch-edit-comment.png"));
    }

    @Test
    public void anotherTariffAndARequirementReachTheOrderWhichIsPricedAgain() throws Exception {
        long id = cardOrder();
        SelectCrewActivity activity = openOrder();
        // The tariff row opens the tariffs' pages; the client swipes to Comfort and goes back.
        activity.orderDetailView.getTariffClickable().performClick();
        CrewGroupDetailInfoPagerView tariffs = Views.find(activity.getWindow().getDecorView(), CrewGroupDetailInfoPagerView.class, v -> true);
        // Two pages: Economy and Comfort.
        Host.idleUntil(() -> tariffs.pagerAdapter.getCount() == 2);
        // The Comfort page is found by its crew type id, not assumed to sit at a fixed position.
        for (int i = 0; i < tariffs.pagerAdapter.getCount(); i++) {
            if (tariffs.pagerAdapter.draraRex.get(i).getCrewTypeId() == COMFORT) tariffs.pager.setCurrentItem(i);
        }
        // Waits until the pager has actually moved to the Comfort page before going back.
        Host.idleUntil(() -> tariffs.pagerAdapter.draraRex.get(tariffs.pager.getCurrentItem()).getCrewTypeId() == COMFORT);
        Host.save(activity, new File("target/screens/dispatch-edit-tariff.png"));
        back(activity);
        // Closing the pages sends the tariff change, so the order's crew_group becomes 2.
        assertTrue(Host.idleUntil(() -> String.valueOf(COMFORT).equals(server.orderField(id, "crew_group"))));
        assertTrue(Host.idleUntil(() -> "Comfort".contentEquals(activity.orderDetailView.getTariffName().getText())));

        tick(activity, "Child seat");
        // The order's attribute values must hold requirement 7 set to true.
        assertTrue(Host.idleUntil(() -> server.order(id).get("attribute_values").toString().contains("{\"id\":7,\"bool_value\":true}")));
        // Comfort's minimum of 200 and 20 a kilometre for the 10 km from Lenina to Mira.
        JsonObject order = server.order(id);
        // Allows 0.5 either way around 400, and prints the whole order JSON when the sum differs.
        assertEquals(order.toString(), 400, order.getAsJsonObject("bill").get("sum").getAsDouble(), 0.5);
        // The details show the new cost too.
        assertTrue(Host.idleUntil(() -> activity.orderDetailView.getOrderCost().getText().toString().contains("400")));
        showRow(activity, activity.orderDetailView.getTariffName());
        Host.save(activity, new File("target/screens/dispatch-edit-repriced.png"));
    }

    @Test
    public void aRequirementTheTariffNoLongerOffersIsRefusedAndSaysSo() throws Exception {
        long id = cardOrder();
        SelectCrewActivity activity = openOrder();
        // The requirement is withdrawn from Economy only after the screen has opened, so the app
        // still offers it and the server refuses it.
        OrderUpdateRoutes.withdrawRequirement(server, CHILD_SEAT, ECONOMY);
        tick(activity, "Child seat");

        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG") != null));
        AttrErrorDialog refused = (AttrErrorDialog) activity.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
        // messageView exists only once the dialog's view is created, so it is polled for.
        assertTrue(Host.idleUntil(() -> refused.messageView != null));
        assertEquals("Child seat is not available for Economy", refused.messageView.getText().toString());
        // With no bill on the order, the refused update did not price it again.
        assertFalse(server.order(id).has("bill"));
        // The dialog draws in its own window, outside the activity's, so that window's decor view
        // is saved.
        saveWindow(refused.getDialog().getWindow().getDecorView(), new File("target/screens/dispatch-edit-refused.png"));
        refused.negativeButton.performClick();
        // The negative button dismisses the dialog, and the poll waits until its tag is gone.
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG") == null));
    }

    @Test
    public void aFlightNumberEditIsToldFromTheOrdersFlightNumberNotItsPhone() throws Exception {
        long id = cardOrder();
        OrderFacade facade = OrderFacade.getInstance();
        // Another phone and a flight number, sent as the details' editors send them.
        facade.createUpdatedOrderFromCurrent();
        facade.getUpdatedOrder().setPhoneToDial("79990000002");
        facade.getUpdatedOrder().setFlightNumber("SU 1402");
        // Sends the update directly for this order with the Economy tariff, bypassing the details'
        // editors.
        OrderManager manager = new OrderManager();
        manager.updateOrderRemote(manager.buildUpdateOrderJson(id, ECONOMY));
        // Refreshing makes getCreatedOrder hold the server's order, with the new phone and flight
        // number.
        facade.refreshOrdersState(false).blockingGet();
        assertEquals("SU 1402", facade.getCreatedOrder().getFlightNumber());

        // The fresh copy holds the same phone and flight number as the order, so nothing counts as
        // changed, even though the phone was edited in the earlier update.
        facade.createUpdatedOrderFromCurrent();
        assertFalse(UpdatedOrder.isFlightNumberChanged(facade.getUpdatedOrder()));
        // Only a different flight number makes the check report a change.
        facade.getUpdatedOrder().setFlightNumber("SU 1404");
        assertTrue(UpdatedOrder.isFlightNumberChanged(facade.getUpdatedOrder()));
    }
}
