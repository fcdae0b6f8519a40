package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.customization.CustomizationManager;
import app.drararex.DraraRexManager;
import app.geocoding.GeocodingManager;
import app.map.descriptor.PointFocus;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;

import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

/**
 * The data layer's jobs through the app's own managers, as the real Application wires them,
 * against the server stand-in: each answer comes from what the test sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersOverServerTest {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The two steps of AuthPresenter: ask for a code, then send back the one the server sent. */
    private void signIn(String name, String phone) {
        AuthManager auth = AuthManager.getInstance();
        assertEquals(true, auth.signInWithCredentials(name, phone, null, null, null).blockingGet());
        assertEquals(true, auth.registerUser(phone, name, server.sentCode(phone), null, null, null, null, null).blockingGet());
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndTheSentOneSignsIn() {
        AuthManager auth = AuthManager.getInstance();
        String phone = "79990000001";
        assertEquals(true, auth.signInWithCredentials("Ann", phone, null, null, null).blockingGet());
        String sent = server.sentCode(phone);

        // Always differs from the sent code: "1111" when "0000" was sent, "0000" otherwise.
        String wrong = sent.equals("0000") ? "1111" : "0000";
        assertThrows(AuthCooldownHelper.InvalidCodeException.class,
                () -> auth.registerUser(phone, "Ann", wrong, null, null, null, null, null).blockingGet());
        // A refused code leaves no phone stored, and the later correct code still succeeds.
        assertFalse(auth.hasStoredPhone());

        assertEquals(true, auth.registerUser(phone, "Ann", sent, null, null, null, null, null).blockingGet());
        assertTrue(auth.hasStoredPhone());
        assertEquals(phone, auth.getStoredLogin());
    }

    @Test
    public void theSignedInClientsInfoLoads() {
        signIn("Bob", "79990000002");
        ClientInfoManager clients = ClientInfoManager.getInstance();
        // Runs after signIn, so the current client is the one just registered, "Bob".
        clients.fetchClients().blockingGet();
        assertEquals("Bob", clients.getCurrentClient().getName());
    }

    @Test
    public void theTariffsLoad() {
        server.addCrewGroup(1, "Economy", 100);
        server.addCrewGroup(2, "Comfort", 250);
        // Tariffs come back in the order they were added: Economy at index 0, Comfort at index 1.
        List<CrewType> tariffs = ((ListDraraRex) DraraRexManager.getInstance().loadDraraRex().blockingGet()).getDraraRex();
        assertEquals(2, tariffs.size());
        assertEquals("Comfort", tariffs.get(1).getName());
        assertEquals(250, tariffs.get(1).getMinCost(), 0);
        // Looked up with 1, the names give Economy, the group added with id 1, not the list's
        // second entry.
        assertEquals("Economy", DraraRexManager.getInstance().getCrewTypeNames().get(1));
    }

    @Test
    public void anAddressSearchFindsTheGeocodersAddress() {
        server.addAddress("Springfield", "Evergreen Terrace", "742", 55.75, 37.61);
        server.addAddress("Springfield", "Elm Street", "13", 55.76, 37.62);
        server.customize("max_searched_items_count", "10");
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        // Of the two seeded addresses only Evergreen Terrace 742 matches the query; Elm Street is
        // not returned.
        List<SuggestedAddress> found = (List<SuggestedAddress>) GeocodingManager.getInstance()
                .searchStreetsAsync("Evergreen Terrace 742", null, PointFocus.DEPARTURE, null, false, null).blockingGet();
        assertEquals(1, found.size());
        assertEquals("Evergreen Terrace", found.get(0).getStreet());
        assertEquals("742", found.get(0).getHouse());
        assertEquals(55.75, found.get(0).getLatitude(), 1e-9);
        assertEquals(37.61, found.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void aCardAddedThroughTheGateIsListed() {
        signIn("Cid", "79990000003");
        server.customize("cashless_enable", "true");
        // Cashless payment is switched on and reloaded before any card call; the list starts empty
        // for this new client.
        CustomizationManager.getInstance().loadCustomization().blockingAwait();
        PaymentManager payments = PaymentManager.getInstance();
        assertTrue(((List<?>) payments.loadCardsOrDefault(false).blockingGet()).isEmpty());

        CardForStorage added = (CardForStorage) payments
                .createCommonCardObservable(new CardForGate("4111-1111-1111-1111", "CID", "12/30", "123")).blockingGet();
        // The stored number keeps the first and last four digits and puts eight U+2217 signs
        // between them: "4111" + 8 × U+2217 + "1111".
        assertEquals("4111" + "\u2217".repeat(8) + "1111", added.getNumber());

        List<CardForStorage> cards = (List<CardForStorage>) payments.loadCardsOrDefault(false).blockingGet();
        assertEquals(1, cards.size());
        // The listed card is the one the gate call returned, matched by card id.
        assertEquals(added.getCardId(), cards.get(0).getCardId());
    }
}
