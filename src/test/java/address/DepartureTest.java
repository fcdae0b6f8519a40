package address;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.order.OrderFacade;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.view.map.maps.YandexMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.ServerStandIn;
import start.Host;

/** The departure as the main screen takes it: the device's location reverse geocoded, then the map moved under the pin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepartureTest {
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        Form.service(server);
        Form.signIn(server);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theDeparturesStreetIsTheGeocodersAddressAtTheLocation() throws Exception {
        MainActivity activity = Form.openMainAtDeparture();
        assertEquals("Elm Street, 13", Form.departureShown(activity));
        assertEquals("Springfield", OrderFacade.getInstance().getDepartureAddress().getCity());
        Host.save(activity, new File("target/address/departure.png"));
    }

    @Test
    public void movingTheMapSetsTheAddressUnderThePin() throws Exception {
        MainActivity activity = Form.openMainAtDeparture();
        // The user drags the map: a finger down on the map, the camera moves to Evergreen Terrace 742, the finger lifts.
        android.view.View layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0));
        Map map = ((YandexMapView) MainActivity.getMapView(activity)).mapView.getMapWindow().getMap();
        map.move(new CameraPosition(new Point(55.75, 37.61), map.getCameraPosition().getZoom(), 0, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 150, 150, 0));
        Host.idleUntil(() -> Form.departureShown(activity).equals("Evergreen Terrace, 742"));
        assertEquals("Evergreen Terrace, 742", Form.departureShown(activity));
        assertEquals(55.75, OrderFacade.getInstance().getDepartureAddress().getLatitude(), 1e-6);
        Host.save(activity, new File("target/address/pin.png"));
    }
}
