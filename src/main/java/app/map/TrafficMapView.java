/*
 * Osmdroid route map that draws the secondary map provider from MapSettings. It builds a tile
 * provider, sets it as the map's own provider and adds a TilesOverlay over the same provider. It
 * inverts colours at night, then calls resetTileCache.
 */
package app.map;

import android.content.Context;

import app.map2.MapSettings;

import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.map.maps.RouteMapView;

import org.osmdroid.views.MapView;

import org.osmdroid.tileprovider.MapTileProviderBasic;

import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class TrafficMapView extends RouteMapView {

    public TrafficMapView(Context context) {
        super(context);
    }

    @Override
    public void setupMapView(MapView mapView) {
        OnlineTileSourceBase mapProvider = MapSettings.getInstance().getSecondaryMapProvider();
        MapTileProviderBasic tileSource = new MapTileProviderBasic(getContext(), mapProvider);
        TilesOverlay tilesOverlay = new TilesOverlay(tileSource, getContext());

        mapView.setTileProvider(tileSource);
        mapView.getOverlayManager().add(tilesOverlay);

        // Night mode makes one extra overlay manager call with TilesOverlay.INVERT_COLORS; in day mode the overlays
        // stay as added above.
        if (SystemUtils.isNightMode()) {
            // Both the map's built-in tiles overlay and the added one get the filter, so neither
            // layer keeps day colours.
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
            tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS);
        }

        resetTileCache();
    }
}
