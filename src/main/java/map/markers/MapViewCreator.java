/*
 * Picks and builds the map view that matches the map type stored in MapSettings, lets a subclass
 * configure it with an order listener, and then starts it. createMapView calls selectMapView,
 * configureMapView and invalidateMapView in that order, and all three share the mapView field. The
 * result is null whenever no view applies to the current settings.
 */
package map.markers;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.GoogleMapView;

import app.map.CustomMapView;
import app.map.CustomTileMapView;
import app.map.GisTileMapView;
import app.map.OsmTileMapView;
import app.map.TrafficMapView;
import app.map2.MapSettings;
import logging.ErrorLogger;

import java.util.Arrays;
import java.util.List;

public abstract class MapViewCreator {

    /**
     * Written by selectMapView and read by invalidateMapView. It stays null when the current
     * settings call for no map.
     */
    public AbstractAddressMap mapView;

    /**
     * The result can be null, for example for type NONE, so callers must check it.
     * configureMapView runs after selectMapView, so it sees the view that was just stored.
     */
    public AbstractAddressMap createMapView(Context context, AbstractAddressMap.OrderMapListener listener) {
        selectMapView(context);

        configureMapView(listener);

        invalidateMapView();

        return mapView;
    }

    public abstract void configureMapView(AbstractAddressMap.OrderMapListener listener);

    /**
     * Does nothing when selection produced no view, so it is safe to call after a null result.
     */
    public final void invalidateMapView() {
        if (mapView != null) {
            mapView.onStart2();
        }
    }

    /**
     * Returns true only when the asset root lists a file named dgissdk.key. An empty or null
     * listing gives false, and any Throwable raised while listing is logged and also gives false.
     */
    public final boolean isAllaLinSdkAvailable() {
        AssetManager assets = ObsavanApplication.getApplication().getResources().getAssets();
        if (assets != null) {
            try {
                String[] dir = assets.list("");
                if (dir != null && dir.length > 0) {
                    List<String> dirList = Arrays.asList(dir);
                    return dirList.contains("dgissdk.key");
                }
            } catch (Throwable th) {
                ErrorLogger.getInstance().logException(th);
            }
        }
        return false;
    }

    /**
     * Two cases leave the field null before the switch is reached: the vector type when the key
     * asset is absent, and the CUSTOM type while the compass setting is on.
     */
    public final void selectMapView(Context context) {
        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();
        if (mapType == MapSettings.MapType.DOUBLE_GIS_VECTOR && !isAllaLinSdkAvailable()) {
            mapView = null;
            return;
        }
        // For OSM, CUSTOM and DOUBLE_GIS, this flag picks the first class when it is true and the
        // tile-based class when it is false.
        final boolean mapOsm = MapSettings.getInstance().isMapEnabled();
        if (mapType == MapSettings.MapType.CUSTOM && MapSettings.getInstance().isCompassEnabled()) {
            mapView = null;
            return;
        }
        switch (mapType) {
            case NONE: {
                mapView = null;
                break;
            }
            case YANDEX: {
                mapView = new com.zenrenix.obsavan.view.view.map.maps.YandexMapView(context);
                break;
            }
            case OSM: {
                if (mapOsm) {
                    mapView = new app.map.OsmMapView(context);
                } else {
                    mapView = new OsmTileMapView(context);
                }
                break;
            }
            case CUSTOM: {
                if (mapOsm) {
                    mapView = new CustomMapView(context);
                } else {
                    mapView = new CustomTileMapView(context);
                }
                break;
            }
            case DOUBLE_GIS: {
                if (mapOsm) {
                    mapView = new TrafficMapView(context);
                } else {
                    mapView = new GisTileMapView(context);
                }
                break;
            }
            case GOOGLE:
            case GOOGLE_SATELLITE: {
                mapView = new com.zenrenix.obsavan.view.view.map.maps.GoogleMapView(context);
                break;
            }
            case DOUBLE_GIS_VECTOR: {
                mapView = new com.zenrenix.obsavan.view.view.map.maps.DgisMapView(context);
                break;
            }
        }

        // The chosen view is told its type, so one class can serve two constants, as in the shared
        // case above.
        if (mapView != null) {
            mapView.setMapType(mapType);
        }
    }

}
