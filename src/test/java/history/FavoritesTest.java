package history;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import saved.addresses.SavedAddressActions;
import server.ServerStandIn;
import start.Host;

/** Job 19: favourite addresses in FavoriteActivity: a saved one listed under its name, then deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        Client.signIn(server);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aSavedFavouriteIsListedUnderItsNameAndDeleted() throws Exception {
        AddressBeforeCreating home = Client.address("Lenina", "1", 55.70, 37.60);
        home.setName("Home");
        home.setFavorite(true);
        SavedAddressActions.addNamedFavorite(new HistoryAddress(home)).blockingAwait();

        FavoriteActivity activity = Client.openFromMenu(R.id.nav_item_favorites_addresses, FavoriteActivity.class);
        RecyclerView favorites = activity.findViewById(R.id.favorite_view_list);
        assertTrue(Host.idleUntil(() -> favorites.isShown() && favorites.getChildCount() == 1));
        assertTrue(Client.texts(favorites.getChildAt(0)).toString(), Client.texts(favorites.getChildAt(0)).contains("Home"));
        Host.save(activity, new File("target/screens/history/19-favorites.png"));

        favorites.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.favorite_view_empty).isShown()));
        assertFalse(favorites.isShown());
    }
}
