/*
 * Google map view whose tile overlay uses a new CacheableTileProvider built with "osm", 512 and
 * 512 on every call.
 */
package app.map;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;

public class OsmTileMapView extends TileOverlayMapView {

    public OsmTileMapView(Context context) {
        super(context);
    }

    @Override
    public TileProvider getTileProvider() {
        return new CacheableTileProvider("osm", 512, 512);
    }
}
