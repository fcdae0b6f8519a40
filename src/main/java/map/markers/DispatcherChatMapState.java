/*
 * Configures the map for the dispatcher chat: chat display and marker modes, the departure chosen
 * by moving the map, and coordinate correction and geocoding on. The map is made visible, started
 * at the city centre from VtmCityManager, and marked dirty. Nothing happens while mapView is null.
 */
package map.markers;

import app.map.descriptor.MapDisplayMode;
import app.map.descriptor.PointFocus;
import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;

public class DispatcherChatMapState extends MapViewCreator {

    @Override
    public void configureMapView(AbstractAddressMap.OrderMapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractAddressMap.MapMode.DISPATCHER_CHAT);
        mapView.setAddressTypeToSelectByMoving(PointFocus.DEPARTURE);
        mapView.setMarkersDisplayingType(MapDisplayMode.CHAT);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(VtmCityManager.getInstance().getCityCenterPosition());
        mapView.markDirty();
    }
}
