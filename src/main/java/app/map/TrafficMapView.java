package app.map;

import android.content.Context;

import app.map2.MapSettings;

import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.map.maps.RouteMapView;

import org.osmdroid.views.MapView;

import pq.i_2;

import vq.l_2;

public class TrafficMapView extends RouteMapView {

    public TrafficMapView(Context context) {
        super(context);
    }

    @Override
    public void setupMapView(MapView mapView) {
        // Uses the secondary provider, unlike OsmMapView, which uses the primary one.
        rq.h_2 mapProvider = MapSettings.getInstance().getSecondaryMapProvider();
        i_2 tileSource = new i_2(getContext(), mapProvider);
        l_2 tilesOverlay = new l_2(tileSource, getContext());

        mapView.setTileProvider(tileSource);
        mapView.getOverlayManager().P0(tilesOverlay);

        // Night mode makes one extra overlay manager call with l_2.E; in day mode the overlays
        // stay as added above.
        if (SystemUtils.isNightMode()) {
            mapView.getOverlayManager().R().F(l_2.E);
        }

        resetTileCache();
    }
}
