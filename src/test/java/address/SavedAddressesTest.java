/*
 * Tests saved addresses in the destination search, and how a favourite turns into an address
 * string. The first test stores a named favourite and a recent address, then opens the empty
 * destination search and checks its two rows. It then taps the favourite and checks the order's
 * destination. The second test builds favourites directly and checks getTmAddress with and without
 * a house number. An after-method clears the saved addresses so the next test starts with none.
 */
package address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderFacade;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.view.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import saved.addresses.SavedAddressActions;
import start.Host;

/** Jobs 6 and 19: the empty destination search lists the favourite and recent addresses; a tapped favourite becomes the destination. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedAddressesTest extends Form {
    @After
    public void forgetAddresses() {
        // blockingGet waits until the clear is done before the next test can start.
        SavedAddressActions.clearAddressesSingle().blockingGet();
    }

    @Test
    public void theEmptySearchListsFavouriteAndRecentAddressesAndAFavouriteTappedIsTheDestination() throws Exception {
        HistoryAddress home = new HistoryAddress(address("Evergreen Terrace", "742", 55.75, 37.61));
        home.setName("Home");
        // The favourite goes in through the saved-address actions with its name set. The recent
        // address goes straight into the provider's history. Both calls block until the address is
        // stored.
        SavedAddressActions.addNamedFavorite(home).blockingAwait();
        SavedAddressesProvider.getInstance().saveHistoryAddress(new HistoryAddress(address("Maple Avenue", "5", 55.77, 37.63))).blockingAwait();

        MainActivity activity = Form.openMainAtDeparture();
        Form.openDestination(activity);
        RecyclerView list = activity.findViewById(R.id.address_recycler);
        // Two rows, one for each saved address; with fewer, the asserts below would read missing
        // children.
        Host.idleUntil(() -> list.getChildCount() == 2);
        Host.save(activity, new File("target/address/saved.png"));
        // The favourite shows under its name, the recent address under its street.
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.address_title)).getText().toString());
        // The two rows' titles are read from different views: address_title for the favourite and
        // title_holder for the recent address.
        assertEquals("Maple Avenue", ((TextView) list.getChildAt(1).findViewById(R.id.title_holder)).getText().toString());

        list.getChildAt(0).performClick();
        // The uncreated order is the one being built on the form. Its destination stays null until
        // the tap has been handled.
        assertTrue(Host.idleUntil(() -> OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress() != null));
        AddressBeforeCreating destination = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress();
        assertEquals(55.75, destination.getLatitude(), 1e-6);
        // The destination keeps the favourite mark of the address it was picked from.
        assertTrue(destination.isFavorite());
        Host.save(activity, new File("target/address/saved-picked.png"));
    }

    @Test
    public void aFavouriteWithOrWithoutAHouseNumberGivesItsStreetBeforeItsCity() {
        // A favourite saved from a search: its title the street (and house), its subtitle the city.
        HistoryAddress home = new HistoryAddress();
        home.title = "Evergreen Terrace 742";
        home.subtitle = "Springfield";
        home.setName("Home");
        // The trailing house number moves behind the city. "Evergreen Terrace 742" with city
        // "Springfield" gives "Evergreen Terrace/Springfield/, 742".
        assertEquals("Evergreen Terrace/Springfield/, 742", new SuggestedAddress(home).getTmAddress());
        home.title = "Evergreen Terrace";
        // Without a trailing number the string ends after the city's slash, with no comma part.
        assertEquals("Evergreen Terrace/Springfield/", new SuggestedAddress(home).getTmAddress());
    }

    /**
     * Builds a house-type address in Springfield at the given point. It is wrapped as an order
     * address tagged "search".
     */
    static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Springfield", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }
}
