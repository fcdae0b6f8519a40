/*
 * Base for Google map views that draw one custom tile layer. When the map is ready, it applies the
 * raw google_map_style resource, then adds an overlay at z-index 0 fed by the subclass's
 * getTileProvider and keeps its handle. refreshMarkers2 clears and forgets that overlay before the
 * parent refresh, so a new overlay appears only when onMapReady runs again.
 */
package app.map;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.view.map.maps.GoogleMapView;

import logging.ErrorLogger;

public abstract class TileOverlayMapView extends GoogleMapView {

    /**
     * Null before onMapReady and after refreshMarkers2; only refreshMarkers2 writes it under the
     * class lock, onMapReady does not.
     */
    public TileOverlay tileOverlay;

    public TileOverlayMapView(Context context) {
        super(context);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        applyMapStyle(googleMap);

        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(getTileProvider())
                .zIndex(0)
        );
    }

    public void applyMapStyle(GoogleMap googleMap) {
        try {
            // setMapStyle returns false when the style cannot be parsed; a missing resource
            // instead throws from loadRawResourceStyle and is caught below.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style)
            );
            if (!success) {
                ErrorLogger.getInstance().log(TileOverlayMapView.class, "Style parsing failed");
            }
        } catch (Resources.NotFoundException exception) {
            ErrorLogger.getInstance().logException(exception);
        }
    }

    public abstract TileProvider getTileProvider();

    /**
     * Clears the tile cache and drops the overlay before the parent refresh. Failures are logged
     * so the parent refresh still runs. tileOverlay stays null until onMapReady runs again.
     */
    @Override
    public void refreshMarkers2() {
        try {
            synchronized (TileOverlayMapView.class) {
                if (tileOverlay != null) {
                    tileOverlay.clearTileCache();
                    tileOverlay = null;
                }
            }
        } catch (Throwable throwable) {
            ErrorLogger.getInstance().logException(throwable);
        }
        super.refreshMarkers2();
    }
}
