package app.map;

import android.content.Context;

import app.map2.MapSettings;

import com.zenrenix.obsavan.view.view.map.maps.RouteMapView;

import org.osmdroid.views.MapView;

import pq.i_2;

import vq.l_2;

public class OsmMapView extends RouteMapView {

    public OsmMapView(Context context) {
        super(context);
    }

    @Override
    public void setupMapView(MapView mapView) {
        // Uses the primary provider from MapSettings; TrafficMapView uses the secondary one
        // instead.
        rq.h_2 mapProvider = MapSettings.getInstance().getPrimaryMapProvider();
        i_2 tileSource = new i_2(getContext(), mapProvider);
        l_2 tilesOverlay = new l_2(tileSource, getContext());

        mapView.setTileProvider(tileSource);
        mapView.getOverlayManager().P0(tilesOverlay);

        // Runs after the tile source is replaced, so the reset applies to the new source.
        resetTileCache();
    }
}
