/*
 * Checks what the client sees when the dispatcher aborts an order that is open on
 * SelectCrewActivity. abortedDialog() polls the fragment manager for the shown dialog, text()
 * reads its labels, and save() renders the screen and the dialog into one image. One test aborts
 * with a reason and follows OK back to MainActivity; the other sets the state to aborted with no
 * reason and checks the plain message.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.dialogs4.OrderAbortedDialog;
import app.order.OrderFacade;
import start.Host;

/** The dispatcher aborts the client's order; the order's screen tells why and OK goes back to the form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderAbortedTest extends Dispatch {

    /** The order-aborted dialog shown over the screen (as its polled state brings it), or null. */
    private static View abortedDialog(SelectCrewActivity activity) {
        // Returns the dialog's decor view only when the tagged fragment is an OrderAbortedDialog
        // whose dialog exists and is showing. Any other case yields null, so idleUntil keeps
        // waiting.
        Object f = activity.getSupportFragmentManager().findFragmentByTag("ORDER_ABORTED_DIALOG_TAG");
        return f instanceof OrderAbortedDialog && ((OrderAbortedDialog) f).getDialog() != null
                && ((OrderAbortedDialog) f).getDialog().isShowing() ? ((OrderAbortedDialog) f).getDialog().getWindow().getDecorView() : null;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theDispatchersReasonShowsAndOkGoesBackToTheForm() throws Exception {
        long id = orderWithCrew();
        SelectCrewActivity activity = openOrder();

        server.abortOrder(id, "The car broke down");
        assertTrue(Host.idleUntil(() -> abortedDialog(activity) != null));
        View dialog = abortedDialog(activity);
        assertEquals("The order was cancelled", text(dialog, R.id.order_aborted_title));
        // The message puts "Cancelled: " before the reason, while the title is fixed text.
        assertEquals("Cancelled: The car broke down", text(dialog, R.id.order_aborted_msg));
        save(activity, dialog, new File("target/screens/dispatch-aborted.png"));

        dialog.findViewById(R.id.order_aborted_btn).performClick();
        Intent next = Host.awaitNextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // OK must finish the order's screen, start MainActivity and leave OrderFacade with no
        // created order.
        assertTrue(activity.isFinishing());
        assertNull(OrderFacade.getInstance().getCreatedOrder());
    }

    @Test
    public void anOrderAbortedWithoutAReasonSaysItWasCancelled() throws Exception {
        long id = createOrder();
        SelectCrewActivity activity = openOrder();

        server.setOrderState(id, "aborted");
        assertTrue(Host.idleUntil(() -> abortedDialog(activity) != null));
        // Without a reason the message ends in a full stop, unlike the title checked in the other
        // test.
        assertEquals("The order was cancelled.", text(abortedDialog(activity), R.id.order_aborted_msg));
    }

    /** Writes a PNG of the screen with the dialog drawn over it, dimmed as a dialog dims it. */
    private static void save(SelectCrewActivity activity, View dialog, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The dialog has its own window, so the activity's root is drawn first into an ARGB_8888
        // bitmap of the root's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // 0x88000000 is black at alpha 0x88, which is 136 of 255, laid over the whole screen.
        canvas.drawColor(0x88000000);
        // Centres the dialog: a 900-wide dialog on a 1080-wide root is shifted right by (1080 -
        // 900) / 2 = 90.
        canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        // Parent folders are made so the stream can open under target/screens; PNG is lossless, so
        // it ignores the quality of 100.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
