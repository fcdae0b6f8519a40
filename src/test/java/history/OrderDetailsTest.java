/*
 * Opens a finished order's details in OrdersHistoryActivity and drives what they offer. The cases
 * cover a feedback photo opened in PhotoViewerActivity, the order's agreement PDF handed to a
 * viewing app, a card tip paid from the rating form, and deletion from the history. Two cases
 * check whether the options and receipts dialogs survive when the screen is recreated. Each case
 * creates an order with Client.order, finishes it on the server and opens it through
 * Client.openOnlyOrder. The helpers recreate the activity through its Robolectric controller,
 * scroll the details so a view shows for screenshots, and search a view tree for a shown bitmap.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFeedbackApi;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity;
import com.zenrenix.obsavan.view.view.main_menu.LinkToOtherOptionView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.payment.PaymentManager;
import history.provider.OrdersHistoryManager;
import requirements.RequirementsRepository;
import server.ServerStandIn;
import start.Host;

/** Job 18, an opened past order's details: its feedback photos, a tip, its agreement, its options (More). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderDetailsTest {
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void aPhotoOfTheRatingOpensInThePhotoViewer() throws Exception {
        long order = Client.order();
        server.finishOrder(order, 300);
        // The order is rated 4 with the text "Fine", then given one server photo in the single
        // colour 0x3366cc, which the viewer check below reads back.
        OrderFeedbackApi.sendRatingWithAttributes(new ArrayList<>(), 4, "Fine", order, "usual", false);
        server.addFeedbackPhoto(order, 1, 0x3366cc);

        OrdersHistoryActivity activity = Client.openOnlyOrder();
        RecyclerView photos = activity.findViewById(R.id.order_history_photos);
        assertTrue(Host.idleUntil(() -> photos.isShown() && photos.getChildCount() == 1));
        scrollTo(activity, photos);
        Host.save(activity, new File("target/screens/history/18-order-photos.png"));
        // Cleared so that the awaited next started activity is the one this click starts.
        shadowOf(application).clearNextStartedActivities();
        photos.getChildAt(0).performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(PhotoViewerActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so the viewer gets exactly what the history screen sent.
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, next).setup().get();
        ViewGroup content = viewer.findViewById(R.id.content_container);
        assertTrue(Host.idleUntil(() -> image(content) != null));
        // The photo's colour with a fully opaque alpha byte: 0x3366cc becomes 0xff3366cc.
        assertEquals(0xff3366cc, image(content).getPixel(1, 1));
        Host.save(viewer, new File("target/screens/history/18-order-photo-viewer.png"));
    }

    @Test
    @Config(shadows = {PdfPages.Renderer.class, PdfPages.Page.class})
    public void theAgreementOfTheOrderIsLoadedAndOpened() throws Exception {
        // The flag is set and the client reloaded before the order is made, so the order is
        // created under it.
        server.setCrewGroupFlag(Client.ECONOMY, "use_client_agreement", true);
        Client.reload();
        long order = Client.order();
        server.finishOrder(order, 300);
        // The device has an app that shows PDF files.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // Only the file scheme is matched, which fits reading the intent's data below as a path on
        // disk.
        filter.addDataScheme("file");
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        OrdersHistoryActivity activity = Client.openOnlyOrder();
        View title = activity.findViewById(R.id.transporter_partner_info_offer_title);
        // If the title is not shown, the agreement section's texts become the failure message.
        assertTrue(Client.texts(activity.findViewById(R.id.order_history_agreement)).toString(), title.isShown());
        scrollTo(activity, title);
        Host.save(activity, new File("target/screens/history/18-order-agreement.png"));
        shadowOf(application).clearNextStartedActivities();
        title.performClick();
        Intent next = Host.awaitNextStartedActivity(application);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The started intent's data is parsed as a URI and its path read from disk as text.
        String pdf = new String(Files.readAllBytes(new File(Uri.parse(next.getDataString()).getPath()).toPath()));
        // The file must start with the PDF header and name the order; for order 12 that text is
        // "Agreement for order 12".
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("Agreement for order " + order));
    }

    @Test
    public void aTipForThePastOrderIsPaidByCardThroughThePaymentGate() throws Exception {
        // Each of the four payment and tip options is set to true.
        for (String option : new String[]{"cashless_enable", "cards_enable", "tips_enable", "tips_card_enable"}) server.customize(option, "true");
        // A tip requirement for crew group 1 in steps of 50 from 0 to 1000, default 0, so one
        // press of plus makes 50.
        server.addRequirement("{\"id\": 7, \"name\": \"Tip\", \"tips\": true, \"crew_groups\": [1], \"value\": {\"value_type\": \"num\","
                + " \"type_num_increment\": 50, \"type_num_min_value\": 0, \"type_num_max_value\": 1000, \"default_value\": 0}}");
        server.addCard(Client.PHONE, "4111111111111111", "[]");
        // The payment gate answers success, so the tip payment goes through.
        server.setPaymentStatus("success");
        Client.reload();
        // Requirements and cards are loaded and awaited before the order, so the tip form has its
        // requirement and a card.
        RequirementsRepository.getInstance().loadRequirements().blockingAwait();
        PaymentManager.getInstance().loadCardsOrDefault(false).blockingGet();
        long order = Client.order();
        server.finishOrder(order, 300);

        OrdersHistoryActivity activity = Client.openOnlyOrder();
        activity.findViewById(R.id.add_feedback_clickable).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.finish_order_award_link) != null
                && activity.findViewById(R.id.finish_order_award_link).isShown()));
        LinkToOtherOptionView award = activity.findViewById(R.id.finish_order_award_link);
        award.getClickable().performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.send_tip) != null && activity.findViewById(R.id.send_tip).isShown()));
        // One increment takes the tip from 0 to 50, which enables sending; 50 is the amount the
        // link must show once paid.
        activity.findViewById(R.id.award_view_award).findViewById(R.id.value_plus).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.send_tip).isEnabled()));
        Host.save(activity, new File("target/screens/history/18-order-tip.png"));
        activity.findViewById(R.id.send_tip).performClick();
        // Paid: the rating form again, its tip link showing the amount.
        assertTrue(Host.idleUntil(() -> award.isShown() && Client.texts(award).stream().anyMatch(text -> text.contains("50"))));
        Host.save(activity, new File("target/screens/history/18-order-tip-paid.png"));
    }

    @Test
    public void theOrdersOptionsTakeItOutOfTheHistory() throws Exception {
        long order = Client.order();
        server.finishOrder(order, 300);
        OrdersHistoryActivity activity = Client.openOnlyOrder();
        activity.findViewById(R.id.menu_more_options).performClick();
        // The options sheet is found by its fragment tag once it has been added.
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG") != null));
        View options = activity.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG").getView();
        // A height above zero means the delete item is laid out in the sheet, not only present;
        // the sheet's texts explain a failure.
        assertTrue(Client.texts(options).toString(), options.findViewById(R.id.order_history_delete_order).getHeight() > 0);
        options.findViewById(R.id.order_history_delete_order).performClick();

        // Once the only order is deleted, the history list must show and hold no rows.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.history_recycler) != null && activity.findViewById(R.id.history_recycler).isShown()
                && ((RecyclerView) activity.findViewById(R.id.history_recycler)).getChildCount() == 0));
        // The history loaded again through OrdersHistoryManager holds nothing either, so the
        // deletion reached the data and not just the view.
        assertTrue(((List<?>) OrdersHistoryManager.getInstance().loadHistory(0, 10, true, null, null).blockingGet()).isEmpty());
    }

    @Test
    public void theReceiptsDialogClosesWhenTheScreenIsRecreated() throws Exception {
        long order = Client.order();
        server.finishOrder(order, 300);
        // A fiscal operation of type order_payment gives the receipts entry in the options
        // something to list.
        server.addFiscalOperation(order, "order_payment", "https://127.0.0.1:8443/receipt/" + order);
        OrdersHistoryActivity activity = Client.openOnlyOrder();
        activity.findViewById(R.id.menu_more_options).performClick();
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG") != null));
        // The receipts dialog is opened from inside the options dialog's view.
        activity.getSupportFragmentManager().findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG").getView()
                .findViewById(R.id.order_history_fiscal_operations).performClick();
        String tag = "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG";
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null));
        View receipt = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.order_history_fiscal_operations_order);
        assertTrue(Client.texts(receipt).toString(), receipt.isShown());

        // The device turned: the system makes the screen and its dialog again, the dialog without its order.
        assertNull(recreate(activity).getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void theOptionsDialogClosesWhenTheScreenIsRecreated() throws Exception {
        long order = Client.order();
        server.finishOrder(order, 300);
        OrdersHistoryActivity activity = Client.openOnlyOrder();
        activity.findViewById(R.id.menu_more_options).performClick();
        String tag = "ORDER_HISTORY_OPTIONS_DIALOG_TAG";
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));

        // The same check for the options dialog: after recreation no fragment holds its tag.
        assertNull(recreate(activity).getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The screen made again by the system, as on a device turned. */
    private static OrdersHistoryActivity recreate(OrdersHistoryActivity activity) {
        // Reads the field "controller" from the activity's shadow through reflection, to reach the
        // controller that built it.
        ActivityController<OrdersHistoryActivity> screen = ReflectionHelpers.getField(shadowOf(activity), "controller");
        // Recreating destroys and creates the activity as a configuration change would; the main
        // looper is then idled so posted work runs before the new instance is returned.
        screen.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The details scrolled so that the view shows. */
    private static void scrollTo(OrdersHistoryActivity activity, View view) {
        NestedScrollView scroll = activity.findViewById(R.id.order_history_detail_scroll);
        android.graphics.Rect bounds = new android.graphics.Rect();
        // The view's bounds in its own coordinates, then shifted into the scroll view's
        // coordinates.
        view.getDrawingRect(bounds);
        scroll.offsetDescendantRectToMyCoords(view, bounds);
        // Puts the view's top a third of the way down: with a scroll height of 900 and a top at
        // 2000, the scroll goes to 1700.
        scroll.scrollTo(0, bounds.top - scroll.getHeight() / 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static android.graphics.Bitmap image(ViewGroup group) {
        // Depth-first: each child is tested itself, then searched; the first bitmap found is
        // returned, and null if there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            }
            // A subtree that holds a bitmap is searched twice, once to test it and once to return
            // the result.
            if (child instanceof ViewGroup && image((ViewGroup) child) != null) return image((ViewGroup) child);
        }
        return null;
    }
}
