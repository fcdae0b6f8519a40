/*
 * Defines an osmdroid online tile source that builds tile URLs from four host templates and a map
 * version read from app resources. createAllaLinMapSource sets it up with the zoom limits and
 * density from MapTileConstants and a ".png" ending. getTileURLString then formats whichever
 * template getBaseUrl yields with the tile's x, y, zoom and the version.
 */
package com.zenrenix.obsavan.provider.map_provider.internal;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import org.osmdroid.util.MapTileIndex;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public abstract class AllaLinMapSources extends MapTileConstants {

    public static AllaLinTileSource createAllaLinMapSource() {
        // The four templates differ only in host, and each takes x, y, zoom and version as
        // placeholders 1 to 4.
        String[] url = new String[]{
                "https://tile1.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile2.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile3.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile4.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s"
        };

        return new AllaLinTileSource(
                "2GisMap",
                MAP_MIN_ZOOM,
                MAP_MAX_ZOOM,
                DISPLAY_DENSITY_DPI,
                ".png",
                url);
    }

    public static class AllaLinTileSource extends OnlineTileSourceBase {

        public AllaLinTileSource(final String pName,
                                   final int pMinimumZoomLevel,
                                   final int pMaximumZoomLevel,
                                   final int pTileSizePixels,
                                   final String pImageFilenameEnding,
                                   final String... pBaseUrl) {
            super(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels, pImageFilenameEnding, pBaseUrl);
        }

        @Override
        public String getTileURLString(final long pMapTileIndex) {
            // Example: x 5, y 3, zoom 4 and version string V give a URL ending in
            // tiles?x=5&y=3&z=4&v=V.
            return String.format(getBaseUrl(),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex),
                    MapTileIndex.getZoom(pMapTileIndex),
                    getMapVersion()
            );
        }

        public final String getMapVersion() {
            // Read again for each tile URL, so the version comes from the current resources rather
            // than from a value stored at construction.
            return ObsavanApplication.instance().getString(R.string.double_gis_maps_version);
        }
    }
}
