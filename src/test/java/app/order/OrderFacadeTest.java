/*
 * An order goes through OrderFacade against the ServerStandIn, which is seeded before each test
 * with one taxi service and two crew groups. setUp must run in order: it selects the taxi service
 * after loading the service group, signs the client in with the recorded SMS code, and loads the
 * tariffs. fillInOrder selects a tariff, resets the unsent order, sets two addresses and asks for
 * the price; createOrder sends it and checks the response code. The tests then read the order
 * back, cancel it, and cancel it a second time.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.drararex.DraraRexManager;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;
import server.ServerStandIn;

/**
 * The order through OrderFacade against the server stand-in, as the app runs it: the taxi service
 * and its tariffs loaded, the client signed in by SMS code, an order filled in, priced, created,
 * read back and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFacadeTest {
    private static final String PHONE = "79991234567";
    /**
     * Crew-group ids, seeded with minimum costs 100 and 200.
     */
    private static final int ECONOMY = 1, COMFORT = 2;
    private final ServerStandIn server = new ServerStandIn();
    private final OrderFacade facade = OrderFacade.getInstance();

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addTaxiService("tm-1", "City Taxi");
        server.addCrewGroup(ECONOMY, "Economy", 100);
        server.addCrewGroup(COMFORT, "Comfort", 200);

        VtmCityManager.getInstance().loadVtmGroup().blockingGet();
        VtmCityManager.getInstance().selectVtmByKey("tm-1");
        AuthManager auth = AuthManager.getInstance();
        auth.signInWithCredentials("Ann", PHONE, null, null, null).blockingGet();
        auth.registerUser(PHONE, "Ann", server.sentCode(PHONE), null, null, null, null, null).blockingGet();
        DraraRexManager.getInstance().loadDraraRex().blockingGet();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void anOrderIsPricedCreatedReadBackAndCancelled() {
        // 0.09 degrees along a meridian is 10.0 km: Comfort costs 200 + 10.0 * 20.
        OrderPreliminaryInfo cost = fillInOrder(COMFORT);
        // The facade keeps the very object it returned for the price.
        assertSame(cost, facade.getPreliminaryInfo());
        // 0.5 tolerance around 400 allows for the distance not being exactly 10 km.
        assertEquals(400, cost.getCostForSelectedCrewGroup().getCost(), 0.5);

        long id = createOrder();
        assertEquals(id, facade.getCreatedOrder().getOrderId());

        // Refreshing lists the one open order and updates the facade's created order, whose state
        // is "new".
        List<CreatedOrder> orders = facade.refreshOrdersState(false).blockingGet();
        assertEquals(1, orders.size());
        assertEquals("new", facade.getCreatedOrder().getState());
        assertEquals(COMFORT, facade.requestOrderState(id, false).blockingGet().getCrewGroup());

        facade.cancelOrderAsync(id).blockingAwait();
        // Cancelling clears the facade's created order and empties the open list, but the order
        // stays readable by id as "aborted".
        assertNull(facade.getCreatedOrder());
        assertTrue(facade.refreshOrdersState(false).blockingGet().isEmpty());
        assertEquals("aborted", facade.requestOrderState(id, false).blockingGet().getState());
    }

    @Test
    public void cancellingAnOrderTheServerHasClosedIsRefusedAsClosed() {
        fillInOrder(ECONOMY);
        long id = createOrder();
        facade.cancelOrderAsync(id).blockingAwait();
        // RxJava's blockingAwait wraps a checked error in a RuntimeException, so the check looks
        // at the cause.
        try {
            facade.cancelOrderAsync(id).blockingAwait();
            fail("a closed order was cancelled again");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e.getCause() instanceof CancelOrderException);
        }
    }

    private OrderPreliminaryInfo fillInOrder(int tariff) {
        DraraRexManager.getInstance().selectCrewTypeById(tariff);
        // Resets before the addresses are set so nothing from an earlier fill stays; the tariff is
        // selected first.
        facade.resetUncreatedOrder();
        // Both points lie on meridian 37.60, 0.09 degrees apart (55.70 to 55.79).
        facade.setDepartureAddress(address("Lenina", "1", 55.70, 37.60));
        facade.setArrivalAddress(address("Mira", "10", 55.79, 37.60));
        return facade.requestPreliminaryInfo(null).blockingGet();
    }

    private long createOrder() {
        OrderForCreatingResponse created = facade.createOrder().blockingGet();
        // A response code of 0 is required before its id is used.
        assertEquals(Integer.valueOf(0), created.code);
        return created.getOrderId();
    }

    /**
     * Builds a house-type address as if it came from a TAXI_MASTER geocoding result, with "search"
     * as the second constructor argument.
     */
    private static AddressBeforeCreating address(String street, String house, double lat, double lon) {
        return new AddressBeforeCreating(new SuggestedAddress(street, house, "Moscow", null, new GeoPosition(lat, lon),
                SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.TAXI_MASTER, null), "search");
    }
}
