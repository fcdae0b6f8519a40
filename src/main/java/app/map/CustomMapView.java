/*
 * Builds the tile layer for the map type that reads its tiles from the source CustomMapSources
 * creates. One MapTileProviderBasic serves as the MapView's tile provider and as the source of an
 * added TilesOverlay.
 */
package app.map;

import android.content.Context;

import com.zenrenix.obsavan.provider.map_provider.internal.CustomMapSources;
import com.zenrenix.obsavan.view.view.map.maps.RouteMapView;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * osmdroid map over the customer's own tile server, for the CUSTOM map type.
 */
public class CustomMapView extends RouteMapView {

    public CustomMapView(Context context) {
        super(context);
    }

    @Override
    public void setupMapView(MapView mapView) {
        OnlineTileSourceBase mapProvider = CustomMapSources.createCustomMapSource();
        MapTileProviderBasic tileSource = new MapTileProviderBasic(getContext(), mapProvider);
        TilesOverlay tilesOverlay = new TilesOverlay(tileSource, getContext());

        mapView.setTileProvider(tileSource);
        mapView.getOverlayManager().add(tilesOverlay);

        // Called last, once the provider and the overlay are both in place.
        resetTileCache();
    }
}
