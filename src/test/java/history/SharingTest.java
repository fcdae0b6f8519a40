/*
 * Walks through vehicle sharing in DralaRixActivity under Robolectric. Before each test, setUp
 * adds a sharing crew group with one car and one parking to the ServerStandIn and clears
 * DralaRixOrderManager's state. It then picks the sharing tariff in MainActivity's strip and
 * presses the order button, keeping the started DralaRixActivity in screen. The tests press views
 * found by their exact visible text and hand codes straight to the listeners of ScannerView and
 * ParkingQrCodeView. They check results through the order state that the server holds. Dialogs are
 * DialogFragments of the support fragment manager, found by their texts and closed with their
 * app_dialog_0 button. Every wait goes through Host.idleUntil, because answers arrive on the app's
 * threads.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.Predicate;

import app.drararex.DraraRexManager;
import app.dralarix.views.ParkingQrCodeView;
import app.scan.ScannerView;
import app.sharing.DralaRixOrderManager;
import server.ServerStandIn;
import start.Host;

/** Job 30: vehicle sharing, reached from the main screen's tariff strip and order button: the tariff's cars and parkings listed, a car booked from the list or by its QR code, the rent finished at a parking, photos and rating sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
    /**
     * This crew group id ties together the tariff, its car, its parking and the car models that
     * the tests add to the list by hand.
     */
    private static final int SHARING = 3;
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    /**
     * This field is taken from the rule and depends on field order, so it must stay declared after
     * client.
     */
    private final ServerStandIn server = client.server;
    /**
     * Set in setUp; every helper below searches this activity's window.
     */
    private DralaRixActivity screen;

    @Before
    public void setUp() throws Exception {
        server.addCrewGroup(SHARING, "Car sharing", 0);
        server.setCrewGroupFlag(SHARING, "is_sharing", true);
        server.addSharingCar(11, SHARING, "Kia", "Rio", "A123BC", 55.701, 37.601);
        server.addParking(21, SHARING, "Parking at Mira", 55.79, 37.60);
        // The manager is reached through getInstance, so its selected order and its sharing orders
        // are cleared before the screen loads them.
        DralaRixOrderManager.getInstance().reset();
        DralaRixOrderManager.getInstance().clearSharingOrders();
        // The main screen: the sharing tariff tapped in the form's strip, then the order button.
        MainActivity main = Client.openMainWithMap(server, 55.70, 37.60);
        RecyclerView tariffs = main.mainMenu.draraRexView.draraRexRecycler;
        // Scrolling first lets position 1 be laid out, because findViewHolderForAdapterPosition
        // returns null for a position without a bound holder.
        tariffs.scrollToPosition(1);
        assertTrue(Host.idleUntil(() -> tariffs.findViewHolderForAdapterPosition(1) != null));
        // The row must show exactly one text, the group's name.
        assertEquals("[Car sharing]", Client.texts(tariffs.findViewHolderForAdapterPosition(1).itemView).toString());
        tariffs.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The result is not asserted; if the tariff was not chosen, the intent check below fails.
        Host.idleUntil(() -> DraraRexManager.getInstance().isDralaRix());
        // Older started activities are dropped, so the next one awaited is the one the order
        // button starts.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        Intent next = Host.awaitNextStartedActivity(main.getApplication());
        assertEquals(DralaRixActivity.class.getName(), next.getComponent().getClassName());
        // The recorded intent is not launched by Robolectric, so the activity is built from it and
        // setup takes it through create, start and resume.
        screen = Robolectric.buildActivity(DralaRixActivity.class, next).setup().get();
        // The screen counts as ready once car 11's row, Kia Rio, shows, which needs the cars
        // loaded from the server.
        await("Kia Rio");
    }

    @Test
    public void aCarFromTheListIsBooked() throws Exception {
        Host.save(screen, new File("target/screens/history/30-sharing-list.png"));
        // The map shows the car; once it is booked, the parkings.
        assertTrue(mapPoints().toString(), mapPoints().contains("55.701,37.601"));
        ((View) shown("Kia Rio").getParent()).performClick();
        // The click goes to the text's parent row, after which Book appears.
        await("Book");
        shown("Book").performClick();
        // The booking is done when both the plate number and the finish button show at once.
        await("A123BC", "Finish the rent");
        // The id the manager selected must name an order in state new on the server.
        assertEquals("new", server.orderField(DralaRixOrderManager.getInstance().selectedOrderId, "state"));
        Host.save(screen, new File("target/screens/history/30-sharing-booked.png"));
        // This is polled because the parking's placemark appears only after booking; 55.79,37.60
        // is compared as 55.79,37.6, as mapPoints prints doubles.
        assertTrue(mapPoints().toString(), Host.idleUntil(() -> mapPoints().contains("55.79,37.6")));
    }

    @Test
    public void aCarBookedByItsQrCodeIsLeftAtAParkingAndRated() throws Exception {
        // The scanner view opens, and its listener is then handed car 11's id as the scanned code.
        shown("Scan a car's QR code").performClick();
        // ML Kit's scanner hands over the code it read from the camera's frame.
        find(screen.getWindow().getDecorView(), v -> v instanceof ScannerView, ScannerView.class).getListener().onCodeScanned("11");
        // A scanned listed car is booked directly, with no Book step as in the list path.
        await("Finish the rent");
        // The id is read while the rent is open, so its server state can be checked after the
        // parking.
        long order = DralaRixOrderManager.getInstance().selectedOrderId;
        shown("Finish the rent").performClick();
        await("Addresses");
        ((View) shown("Addresses").getParent().getParent()).performClick();
        // Parking at Mira shows once the address list has opened.
        await("Parking at Mira");
        ((View) shown("QR code").getParent().getParent()).performClick();
        // Scanning parking 21, the one set up, ends the rent there.
        find(screen.getWindow().getDecorView(), v -> v instanceof ParkingQrCodeView, ParkingQrCodeView.class).getListener().onCodeScanned("21");
        await(screen.getString(R.string.sharing_rating_comment));
        assertEquals("finished", server.orderField(order, "state"));
        // Photos of the car: the picker opens, and its result hands in one image.
        shown("Add photos of the car").performClick();
        // The picker's intent is kept, so its result can be delivered to the same request.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/external/images/media/7");
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An 8 by 8 PNG is registered under the content URI, so reading the picked image through
        // the content resolver yields real image bytes.
        shadowOf(screen.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // The URI comes back as the result's data, as a picker returns it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        // The picked photo is listed by its URI string.
        await(image.toString());
        Host.save(screen, new File("target/screens/history/30-sharing-finished.png"));
        shown(screen.getString(R.string.sharing_rating_comment)).performClick();
        EditText comment = screen.findViewById(R.id.order_comment);
        comment.setText("Clean car");
        screen.findViewById(R.id.order_comment_confirm).performClick();
        // The rating is accepted (155 otherwise) and the screen returns to the main one.
        assertTrue(Host.idleUntil(screen::isFinishing));
        // Exactly one photo must have reached the server for this order.
        assertEquals(1, server.feedbackPhotos(order));
    }

    @Test
    public void refusalsAreShown() throws Exception {
        // Each in its dialog, closed with its button: a camera that does not start, a frame without a code, a code that names
        // no car of the list, a listed car the server no longer has (106), one another client took (215), a parking that does
        // not exist (104), a rent the dispatcher closed meanwhile (216), after which the cars are offered again.
        shown("Scan a car's QR code").performClick();
        // The scanner found once is reused for every code below, so this relies on the view
        // staying in place as each dialog closes.
        ScannerView scanner = find(screen.getWindow().getDecorView(), v -> v instanceof ScannerView, ScannerView.class);
        scanner.getListener().onError("no back camera");
        closeDialog("The camera is not available");
        scanner.getListener().onCodeScanned(null);
        closeDialog("The QR code could not be read");
        scanner.getListener().onCodeScanned("99");
        closeDialog("No car with this number.");
        // Car 13 is added only to the manager's list, while the server never got it.
        DralaRixOrderManager.getInstance().sharingCars.add(new SharingCarsModel(13, "Skoda", "Rapid", "", "C789EF", SHARING, 55.7, 37.6));
        scanner.getListener().onCodeScanned("13");
        closeDialog("This car was not found.");
        // Car 14 exists on the server and in the list, and the next line books it for another
        // phone number.
        server.addSharingCar(14, SHARING, "Lada", "Vesta", "D012GH", 55.7, 37.6);
        DralaRixOrderManager.getInstance().sharingCars.add(new SharingCarsModel(14, "Lada", "Vesta", "", "D012GH", SHARING, 55.7, 37.6));
        server.bookSharingCar(14, "79990000002");
        scanner.getListener().onCodeScanned("14");
        closeDialog("The cars could not be loaded");
        // After the refusals, the free listed car 11 still books as usual.
        scanner.getListener().onCodeScanned("11");
        await("Finish the rent");
        long order = DralaRixOrderManager.getInstance().selectedOrderId;
        shown("Finish the rent").performClick();
        await("QR code");
        ((View) shown("QR code").getParent().getParent()).performClick();
        ParkingQrCodeView parkingScanner = find(screen.getWindow().getDecorView(), v -> v instanceof ParkingQrCodeView, ParkingQrCodeView.class);
        // Parking 22 was never added to the server.
        parkingScanner.getListener().onCodeScanned("22");
        closeDialog("Parking not found");
        // The order is marked aborted before the valid parking 21 is scanned, so finishing it is
        // refused.
        server.setOrderState(order, "aborted");
        parkingScanner.getListener().onCodeScanned("21");
        awaitDialog("Order not found");
        // The dialog is saved before closing, so the picture shows it over the screen.
        saveDialog(new File("target/screens/history/30-sharing-refused.png"));
        closeDialog("Order not found");
        // Closing brings back the car choice with its scan button.
        await("Scan a car's QR code");
    }

    @Test
    public void aParkingFromTheListIsConfirmedAndARefusedRatingShown() throws Exception {
        ((View) shown("Kia Rio").getParent()).performClick();
        await("Book");
        shown("Book").performClick();
        await("Finish the rent");
        long order = DralaRixOrderManager.getInstance().selectedOrderId;
        shown("Finish the rent").performClick();
        await("Addresses");
        ((View) shown("Addresses").getParent().getParent()).performClick();
        await("Parking at Mira");
        ((View) shown("Parking at Mira").getParent()).performClick();
        // The main looper's clock is advanced by 200 ms, so posts delayed by up to that much run
        // before the confirmation dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Its first button confirms finishing at Parking at Mira.
        closeDialog("Finish the trip at the parking Parking at Mira?");
        await(screen.getString(R.string.sharing_rating_comment));
        assertEquals("finished", server.orderField(order, "state"));
        // The dispatcher closes the rent as aborted before its rating arrives: the rating is refused (155).
        server.setOrderState(order, "aborted");
        shown(screen.getString(R.string.sharing_rating_comment)).performClick();
        ((EditText) screen.findViewById(R.id.order_comment)).setText("Clean car");
        screen.findViewById(R.id.order_comment_confirm).performClick();
        // The refusal shows in a dialog, and the screen stays open, unlike an accepted rating,
        // which finishes it.
        awaitDialog("Your feedback could not be sent");
        assertFalse(screen.isFinishing());
    }

    /** Waits for a dialog over the screen showing the text. */
    private void awaitDialog(String text) throws Exception {
        // The failure message lists the dialog texts seen at that moment.
        assertTrue(text + " not among " + dialogTexts(), Host.idleUntil(() -> dialogTexts().contains(text)));
    }

    /** Closes the dialog showing the text with its first button (OK, or confirm). */
    private void closeDialog(String text) throws Exception {
        awaitDialog(text);
        // Only showing dialogs that hold the text are clicked, so any other dialog stays; if two
        // hold it, both are clicked.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()
                    && Client.texts(((DialogFragment) f).getDialog().getWindow().getDecorView()).contains(text)) {
                ((DialogFragment) f).getDialog().findViewById(R.id.app_dialog_0).performClick();
            }
        }
        // The dialog counts as closed only once no showing dialog holds the text.
        assertTrue(text + " still shown", Host.idleUntil(() -> !dialogTexts().contains(text)));
    }

    /**
     * Texts are gathered from every showing DialogFragment in fragment order, giving an empty list
     * when none shows.
     */
    private List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                texts.addAll(Client.texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** Writes a PNG of the screen with the dialog shown over it. */
    private void saveDialog(File file) throws Exception {
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // 0x88000000 is black at alpha 0x88 (136/255, about 53%), dimming the screen under the
        // dialog.
        canvas.drawColor(0x88000000);
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                View dialog = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                // save and restore keep one dialog's translation from adding to the next one's.
                canvas.save();
                // This centres each dialog: a 900 by 600 dialog on a 1080 by 1920 root is drawn
                // from 90,660.
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
            }
        }
        // try-with-resources closes the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Where the map's placemarks stand, as "lat,lon". */
    private List<String> mapPoints() {
        // This is the first YandexMapView in the window, in depth-first order.
        YandexMapView map = find(screen.getWindow().getDecorView(), v -> v instanceof YandexMapView, YandexMapView.class);
        // Each position is joined with Java's double text, so 55.79 and 37.60 become 55.79,37.6.
        return map.placemarkData.values().stream().map(d -> d.getPosition().latitude + "," + d.getPosition().longitude).collect(Collectors.toList());
    }

    /** Waits until each text shows on the screen. */
    private void await(String... texts) throws Exception {
        // Every text must show at the same time; on failure, the message lists all the window's
        // texts.
        boolean ok = Host.idleUntil(() -> Arrays.stream(texts).allMatch(t -> shown(t) != null));
        assertTrue(Arrays.toString(texts) + " not among " + Client.texts(screen.getWindow().getDecorView()), ok);
    }

    private TextView shown(String text) {
        // The match is on the whole text, and only among shown views.
        return find(screen.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText()), TextView.class);
    }

    /**
     * Searches depth-first, parent before children, returning the first match or null. type.cast
     * throws ClassCastException if the match is not of that type.
     */
    private static <T> T find(View view, Predicate<View> match, Class<T> type) {
        if (match.test(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), match, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
