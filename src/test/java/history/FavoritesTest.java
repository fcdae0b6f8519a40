/*
 * Drives favourite addresses through FavoriteActivity for a signed-in client. Each case seeds
 * addresses on the server, opens the screen from the menu, and checks the favourites list after
 * saving, renaming, deleting or placing an address on the map. An entry is added in one of two
 * ways: by typing into the search and picking its single suggestion, or by opening the map,
 * dragging down on FavoriteView2 and moving the map camera until SavedAddressesProvider holds the
 * current address. saveUnderName is the shared last step. Each case asserts an empty list at its
 * start, so a case that leaves favourites must delete them.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import favorite.FavoriteView2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import saved.addresses.SavedAddressActions;
import server.ServerStandIn;
import start.Host;

/** Job 19: favourite addresses in FavoriteActivity: one added from the search, renamed and deleted; one placed on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;

    @Test
    public void aFavouriteIsAddedFromTheSearchRenamedAndDeleted() throws Exception {
        // The only address the search can find; its street and house later show in the saved row
        // as "Mira, 10".
        server.addAddress("Moscow", "Mira", "10", 55.79, 37.60);
        // This option is customised before Client.reload, so the reload comes after the change.
        server.customize("max_searched_items_count", "10");
        Client.reload();
        FavoriteActivity activity = Client.openFromMenu(R.id.nav_item_favorites_addresses, FavoriteActivity.class);
        RecyclerView favorites = activity.findViewById(R.id.favorite_view_list);
        // No favourites yet: the empty view must show before the action button starts a new entry.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_empty).isShown()));

        activity.findViewById(R.id.favorite_view_action).performClick();
        // Each press that starts a new entry is followed by 200 ms of main-looper time before the
        // search or map is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) activity.findViewById(R.id.address_name)).setText("Mira 10");
        RecyclerView suggestions = activity.findViewById(R.id.favorite_view_suggestions);
        // Exactly one suggestion is expected, the single seeded address, so child 0 is the one
        // picked.
        assertTrue(Host.idleUntil(() -> suggestions.isShown() && suggestions.getChildCount() == 1));
        suggestions.getChildAt(0).performClick();
        // Picking the suggestion leads to the naming step, which saveUnderName waits for before
        // typing.
        saveUnderName(activity, "Work");
        assertTrue(Host.idleUntil(() -> favorites.isShown() && favorites.getChildCount() == 1
                && Client.texts(favorites.getChildAt(0)).contains("Work")));
        // The row's texts are passed as the message, so a failure shows what the row holds.
        assertTrue(Client.texts(favorites.getChildAt(0)).toString(), Client.texts(favorites.getChildAt(0)).contains("Mira, 10"));
        Host.save(activity, new File("target/screens/history/19-favorites.png"));

        // Tapping a saved row reopens its naming step, where the new name replaces the old one in
        // the same single row.
        favorites.getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_name).isShown()));
        Host.save(activity, new File("target/screens/history/19-favorite-rename.png"));
        saveUnderName(activity, "Office");
        assertTrue(Host.idleUntil(() -> favorites.isShown() && favorites.getChildCount() == 1
                && Client.texts(favorites.getChildAt(0)).contains("Office")));

        // Deleting asks for confirmation; the latest dialog Robolectric tracks is that
        // confirmation.
        favorites.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_empty).isShown()));
        // With the last favourite gone the list itself is hidden, not just left with no rows.
        assertFalse(favorites.isShown());
    }

    @Test
    public void aFavouriteIsPlacedOnTheMap() throws Exception {
        // The service's map centre and the box around it that its geocoder answers for.
        server.addAddress("Moscow", "Mira", "10", 55.79, 37.60);
        server.customize("map_latitude", "55.70");
        server.customize("map_longitude", "37.60");
        // Offsets of 0.1 each way put the seeded point inside the box: its latitude 55.79 is 0.09
        // from the centre 55.70, and its longitude equals the centre's.
        server.customize("yandex_search_lat_offset", "0.1");
        server.customize("yandex_search_lon_offset", "0.1");
        // The main screen is opened first with its map at the same centre, and the favourites
        // screen is reached from its menu.
        FavoriteActivity activity = Client.openFromMenu(Client.openMainWithMap(server, 55.70, 37.60),
                R.id.nav_item_favorites_addresses, FavoriteActivity.class);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_empty).isShown()));
        activity.findViewById(R.id.favorite_view_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Switches the new entry from the search to the map.
        activity.findViewById(R.id.favorite_view_show_map).performClick();
        YandexMapView[] shown = new YandexMapView[1];
        // The array lets the lambda keep the view it found; this wait's result is not asserted,
        // and the next two lines check the map instead.
        Host.idleUntil(() -> (shown[0] = Client.find(activity.getWindow().getDecorView(), YandexMapView.class)) != null && shown[0].isShown());
        YandexMapView map = Client.find(activity.getWindow().getDecorView(), YandexMapView.class);
        assertTrue(map != null && map.isShown());
        // The user drags the map until the pin stands on the point; the map geocodes it.
        View favorite = Client.find(activity.getWindow().getDecorView(), FavoriteView2.class);
        // A downward drag on FavoriteView2, from y 200 down to y 300 over 10 ms of event time.
        favorite.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        favorite.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
        // Moves the camera onto the seeded point without animation; the wait then expects the
        // provider's current address at latitude 55.79.
        map.moveCameraTo(new MapGeoPosition(55.79, 37.60), false);
        assertTrue(Host.idleUntil(() -> SavedAddressesProvider.getInstance().getCurrentAddress() != null
                && SavedAddressesProvider.getInstance().getCurrentAddress().getLatitude() == 55.79));
        Host.save(activity, new File("target/screens/history/19-favorite-map.png"));
        // The point taken, the action button opens its naming step.
        activity.findViewById(R.id.favorite_view_action).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_name).isShown()));
        // An address taken this way is marked as obtained from "map", unlike the search path.
        assertEquals("map", SavedAddressesProvider.getInstance().getCurrentAddress().getObtainedFrom());
        saveUnderName(activity, "Home");
        RecyclerView favorites = activity.findViewById(R.id.favorite_view_list);
        assertTrue(Host.idleUntil(() -> favorites.isShown() && favorites.getChildCount() == 1
                && Client.texts(favorites.getChildAt(0)).contains("Home")));
        // The point placed on the map carries the seeded street and house, as the search result
        // did in the first case.
        assertTrue(Client.texts(favorites.getChildAt(0)).toString(), Client.texts(favorites.getChildAt(0)).contains("Mira, 10"));
        Host.save(activity, new File("target/screens/history/19-favorite-map-saved.png"));
    }

    @Test
    public void aFavouriteOpenedAndLeftStaysWhenAnotherIsPlacedOnTheMap() throws Exception {
        // Two points: Mira 10 is added through the search and Lenina 1 through the map. Lenina 1
        // is 0.05 and 0.02 off the centre 55.70, 37.60, so it lies inside the 0.1 box as well.
        server.addAddress("Moscow", "Mira", "10", 55.79, 37.60);
        server.addAddress("Moscow", "Lenina", "1", 55.75, 37.62);
        server.customize("max_searched_items_count", "10");
        server.customize("map_latitude", "55.70");
        server.customize("map_longitude", "37.60");
        server.customize("yandex_search_lat_offset", "0.1");
        server.customize("yandex_search_lon_offset", "0.1");
        FavoriteActivity activity = Client.openFromMenu(Client.openMainWithMap(server, 55.70, 37.60),
                R.id.nav_item_favorites_addresses, FavoriteActivity.class);
        RecyclerView favorites = activity.findViewById(R.id.favorite_view_list);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_empty).isShown()));
        activity.findViewById(R.id.favorite_view_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) activity.findViewById(R.id.address_name)).setText("Mira 10");
        RecyclerView suggestions = activity.findViewById(R.id.favorite_view_suggestions);
        assertTrue(Host.idleUntil(() -> suggestions.isShown() && suggestions.getChildCount() == 1));
        suggestions.getChildAt(0).performClick();
        saveUnderName(activity, "Work");
        assertTrue(Host.idleUntil(() -> favorites.isShown() && favorites.getChildCount() == 1));

        // Work opened, the search opened and hidden again: nothing is saved.
        favorites.getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_open_search).isShown()));
        activity.findViewById(R.id.favorite_view_open_search).performClick();
        activity.findViewById(R.id.favorite_view_hide_search).performClick();
        assertTrue(Host.idleUntil(() -> favorites.isShown()));

        // A new address placed on the map is added beside Work.
        activity.findViewById(R.id.favorite_view_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.findViewById(R.id.favorite_view_show_map).performClick();
        YandexMapView[] shown = new YandexMapView[1];
        assertTrue(Host.idleUntil(() -> (shown[0] = Client.find(activity.getWindow().getDecorView(), YandexMapView.class)) != null && shown[0].isShown()));
        View favorite = Client.find(activity.getWindow().getDecorView(), FavoriteView2.class);
        favorite.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        favorite.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
        // The camera moves to Lenina 1, so the current address must change to latitude 55.75, away
        // from Work's 55.79.
        shown[0].moveCameraTo(new MapGeoPosition(55.75, 37.62), false);
        assertTrue(Host.idleUntil(() -> SavedAddressesProvider.getInstance().getCurrentAddress() != null
                && SavedAddressesProvider.getInstance().getCurrentAddress().getLatitude() == 55.75));
        activity.findViewById(R.id.favorite_view_action).performClick();
        saveUnderName(activity, "Home");
        // This wait's result is not asserted; the assertEquals after the screenshot checks the
        // count of two.
        Host.idleUntil(() -> favorites.isShown() && favorites.getChildCount() == 2);
        Host.save(activity, new File("target/screens/history/19-favorites-two.png"));
        assertEquals(2, favorites.getChildCount());

        // Both deleted, as the other cases expect no favourite at their start.
        for (int left = 2; left > 0; left--) {
            // A final copy of the loop counter, since the lambda cannot capture the changing left.
            int before = left;
            // The first row is deleted each time; the remaining one then moves up to child 0.
            favorites.getChildAt(0).findViewById(R.id.delete_icon).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The first pass (before 2) expects one row left; on the last pass (before 1) the list
            // hides, so the empty view is awaited instead.
            assertTrue(Host.idleUntil(() -> before == 1 ? activity.findViewById(R.id.favorite_view_empty).isShown()
                    : favorites.getChildCount() == before - 1));
        }
    }

    /**
     * Waits for the name field, replaces its text and presses the action button to save; callers
     * wait for the list themselves.
     */
    private static void saveUnderName(FavoriteActivity activity, String name) throws Exception {
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_name).isShown()));
        ((EditText) activity.findViewById(R.id.favorite_view_name)).setText(name);
        activity.findViewById(R.id.favorite_view_action).performClick();
    }
}
