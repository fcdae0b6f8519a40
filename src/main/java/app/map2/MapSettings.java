/*
 * Lazily created singleton that supplies map settings. Most getters read MapPreferences on every
 * call, while the compass and zoom flags are fields set by callers. Stored values are sanitized on
 * the way out: the map type index is clamped into the enum range, and zoom is clamped to the
 * preference limits when those are on. Coordinates that fail to parse become 0. Tile sources and
 * the area check are delegated to CustomMapSources, AllaLinMapSources and MapProviderHelper.
 */
package app.map2;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.map_provider.internal.CustomMapSources;
import com.zenrenix.obsavan.provider.map_provider.internal.AllaLinMapSources;
import com.zenrenix.obsavan.provider.map_provider.internal.MapPreferences;
import com.zenrenix.obsavan.provider.map_provider.internal.MapProviderHelper;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import logging.ErrorLogger;

public class MapSettings {
    public boolean zoomEnabled;
    public boolean compassEnabled;
    public final MapProviderHelper mapHelper = new MapProviderHelper();
    /**
     * Created on the first getInstance call and reused after that.
     */
    public static MapSettings sInstance;

    public static MapSettings getInstance() {
        return sInstance == null ? (sInstance = new MapSettings()) : sInstance;
    }
    /**
     * The stored preference integer is used as an index into values(), so reordering or inserting
     * constants changes which map a saved setting selects.
     */
    public enum MapType {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE,
        DOUBLE_GIS_VECTOR;

        MapType() {
        }
        /**
         * Same ten constants in the same order as values(), as a new array on each call.
         */
        public static MapType[] getAllValues() {
            return new MapType[]{NONE, YANDEX, YANDEX_PUBLIC, OSM, CUSTOM, DOUBLE_GIS, GOOGLE, YANDEX_SATELLITE, GOOGLE_SATELLITE, DOUBLE_GIS_VECTOR};
        }

    }

    public MapType getMapType() {
        int type = MapPreferences.getMapType();
        // Example: a stored -3 becomes 0 (NONE), and 42 becomes 9 (DOUBLE_GIS_VECTOR).
        if(type <0)
            type = 0;
        if(type > MapType.values().length-1)
            type = MapType.values().length-1;
        MapType mapType = MapType.NONE;
        try {
            mapType = MapType.values()[type];
        } catch (ArrayIndexOutOfBoundsException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return mapType;
    }

    public String getMapKey() {
        return MapPreferences.getCustomMapSource();
    }

    public OnlineTileSourceBase getPrimaryMapProvider() {
        return CustomMapSources.createCustomMapSource();
    }
    public OnlineTileSourceBase getSecondaryMapProvider() {
        return AllaLinMapSources.createAllaLinMapSource();
    }


    /**
     * Example: with limits on, min 10 and max 18, zoom 20 gives 18 and zoom 5 gives 10. With
     * limits off, any zoom passes unchanged. Both limits are read from preferences on each call.
     */
    public final int clampZoom(int zoom){
        if(isZoomClamped()){
            int maxZoom = getMaxZoom();
            int minZoom = getMinZoom();
            if (zoom > maxZoom)
                return maxZoom;
            else if (zoom < minZoom)
                return minZoom;
        }
        return zoom;
    }

    public int getDefaultZoom() {
        int zoom = MapPreferences.getMapZoom();
        // A stored zoom of 0 is replaced by 16, which is not clamped; any other value goes through
        // clampZoom.
        return zoom != 0 ? clampZoom(zoom) : 16;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    /**
     * Passes the uncreated order, the zoom-change flag and the service radius from preferences to
     * MapProviderHelper and returns its answer unchanged.
     */
    public boolean isEnabledFor(boolean isZoomChange) {
        return mapHelper.isDepartureOutOfArea(OrderFacade.getInstance().getUncreatedOrder(), isZoomChange, getZoomLimit());
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isMapEnabled() {
        return MapPreferences.isOfflineMapLibraryEnabled();
    }

    public double getLatitude() {
        // A missing or unparsable preference leaves 0.0, so the center falls back to latitude 0;
        // the same applies to longitude below.
        double latitude = 0F;
        String source = MapPreferences.getMapLatitude();
        if(source != null)
            try {
                latitude = Double.parseDouble(source);
            } catch (NullPointerException | NumberFormatException e){
                ErrorLogger.getInstance().logException(e);
            }
        return latitude;
    }

    public double getLongitude() {
        double longitude = 0F;
        String source = MapPreferences.getMapLongitude();
        if(source != null)
            try {
                longitude = Double.parseDouble(source);
            }catch (NullPointerException | NumberFormatException e){
                ErrorLogger.getInstance().logException(e);
            }
        return longitude;
    }

    public MapGeoPosition getCenterPosition(){
        MapGeoPosition position = new MapGeoPosition();
        position.setLongitude(getLongitude());
        position.setLatitude(getLatitude());
        return position;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public boolean isZoomClamped() {
        return MapPreferences.isMapZoomLimitsEnabled();
    }

    public int getMaxZoom() {
        return MapPreferences.getMapMaxZoom();
    }

    public int getMinZoom() {
        return MapPreferences.getMapMinZoom();
    }

    public int getZoomLimit() {
        return MapPreferences.getTaxiServiceRadius();
    }

    public int getScaleForZoom(int zoom){
        int scale = 100;
        // Without an icon zoom preference the scale stays 100; otherwise MapProviderHelper derives
        // it from that value and the zoom.
        Object source = MapPreferences.getIconsZoom();
        if(source!=null)
            scale = mapHelper.getZoomValue(source, zoom);
        return scale;
    }


}
