/*
 * Google map view whose tile overlay uses a new CacheableTileProvider built with "gis", 512 and
 * 512 on every call.
 */
package app.map;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;

public class GisTileMapView extends TileOverlayMapView {

    public GisTileMapView(Context context) {
        super(context);
    }

    @Override
    public TileProvider getTileProvider() {
        return new CacheableTileProvider("gis", 512, 512);
    }
}
