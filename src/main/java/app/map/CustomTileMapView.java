package app.map;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;

public class CustomTileMapView extends TileOverlayMapView {

    public CustomTileMapView(Context context) {
        super(context);
    }

    @Override
    public TileProvider getTileProvider() {
        // A new provider is built on every call, so each overlay added in onMapReady gets its
        // own instance.
        return new CacheableTileProvider("custom", 512, 512);
    }
}
