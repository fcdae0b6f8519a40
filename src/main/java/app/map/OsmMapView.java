/*
 * Osmdroid route map that draws the primary map provider from MapSettings. One
 * MapTileProviderBasic serves as the map's own tile provider and also feeds an added TilesOverlay,
 * after which resetTileCache runs.
 */
package app.map;

import android.content.Context;

import app.map2.MapSettings;

import com.zenrenix.obsavan.view.view.map.maps.RouteMapView;

import org.osmdroid.views.MapView;

import org.osmdroid.tileprovider.MapTileProviderBasic;

import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class OsmMapView extends RouteMapView {

    public OsmMapView(Context context) {
        super(context);
    }

    @Override
    public void setupMapView(MapView mapView) {
        OnlineTileSourceBase mapProvider = MapSettings.getInstance().getPrimaryMapProvider();
        MapTileProviderBasic tileSource = new MapTileProviderBasic(getContext(), mapProvider);
        TilesOverlay tilesOverlay = new TilesOverlay(tileSource, getContext());

        mapView.setTileProvider(tileSource);
        mapView.getOverlayManager().add(tilesOverlay);

        // Runs last, once the new provider and its overlay are both in place.
        resetTileCache();
    }
}
