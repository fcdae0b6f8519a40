/*
 * Defines an osmdroid tile source whose single URL template comes from the "custom_map_source"
 * customization setting. createCustomMapSource reads that setting through MapPreferences, converts
 * it with resolveMapUrl and hands it to CustomMapTileSource with the shared zoom limits and
 * density. getTileURLString then fills the template for each tile. The template is fixed at
 * construction, so a changed setting takes effect only in a newly created source.
 */
package com.zenrenix.obsavan.provider.map_provider.internal;

import com.zenrenix.obsavan.utils.GeoUtils;

import org.osmdroid.util.MapTileIndex;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public abstract class CustomMapSources extends MapTileConstants {

    public static CustomMapTileSource createCustomMapSource() {
        // Only one template is given, so every tile request goes to the same server.
        String[] url = new String[]{
                resolveMapUrl(MapPreferences.getCustomMapSource())
        };

        return new CustomMapTileSource(
                "CustomMap",
                MAP_MIN_ZOOM,
                MAP_MAX_ZOOM,
                DISPLAY_DENSITY_DPI,
                ".png",
                url);
    }

    public static String resolveMapUrl(String serverMapUrl) {
        return GeoUtils.toTileUrlFormat(serverMapUrl);
    }

    public static class CustomMapTileSource extends OnlineTileSourceBase {

        public CustomMapTileSource(final String pName,
                                   final int pMinimumZoomLevel,
                                   final int pMaximumZoomLevel,
                                   final int pTileSizePixels,
                                   final String pImageFilenameEnding,
                                   final String... pBaseUrl) {
            super(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels, pImageFilenameEnding, pBaseUrl);
        }

        /**
         * Fills the first three placeholders with MapTileIndex e, c, d in that order.
         * AllaLinTileSource uses c, d, e, so a template that works for one source is not valid
         * for the other.
         */
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            // Example: a template ending in "/%1$s/%2$s/%3$s.png" with zoom 4, x 5 and y 3 yields
            // a URL ending in "/4/5/3.png".
            return String.format(getBaseUrl(),
                    MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex));
        }
    }
}
