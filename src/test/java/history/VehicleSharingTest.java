package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.drararex.DraraRexManager;
import app.sharing.DralaRixOrderManager;
import server.ServerStandIn;
import start.Host;

/** Job 30: vehicle sharing in DralaRixActivity: the stand-in's cars and parkings of the sharing tariff. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleSharingTest {
    private static final int SHARING = 3;
    @Rule
    public final Client.SignedIn client = new Client.SignedIn();
    private final ServerStandIn server = client.server;

    @Before
    public void setUp() throws Exception {
        server.addCrewGroup(SHARING, "Car sharing", 0);
        server.setCrewGroupFlag(SHARING, "is_sharing", true);
        server.addSharingCar(11, SHARING, "Kia", "Rio", "A123BC", 55.701, 37.601);
        server.addParking(21, SHARING, "Parking at Mira", 55.79, 37.60);
        Client.reload();
        DraraRexManager.getInstance().selectCrewTypeById(SHARING);
    }

    @Test
    public void theStandInsCarsAndParkingsAreLoaded() throws Exception {
        DralaRixActivity activity = Robolectric.buildActivity(DralaRixActivity.class).setup().get();
        DralaRixOrderManager sharing = DralaRixOrderManager.getInstance();
        assertTrue(Host.idleUntil(() -> sharing.getSharingCars() != null));
        assertEquals(11, ((SharingCarsModel) sharing.getSharingCars().get(0)).getCarId());
        assertEquals(21, ((ParkingModel) sharing.getSharingVehicles().get(0)).getParkingId());
        Host.save(activity, new File("target/screens/history/30-sharing-cars.png"));
    }
}
