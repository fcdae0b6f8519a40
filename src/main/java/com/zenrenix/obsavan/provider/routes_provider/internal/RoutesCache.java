/*
 * Reads and writes the locally stored routes, stops and work-calendar day types through
 * LocalRouteCache, keyed by the currently selected VTM city key. Every accessor fetches that key
 * from VtmCityManager on each call, so after a city switch later calls read and write that city's
 * files. With no key selected, version reads return 0, loads return null, and saves do nothing;
 * none of these paths throws.
 */
package com.zenrenix.obsavan.provider.routes_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.routes_provider.internal.local.LocalRouteCache;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.StopsWrapper;

import app.vtm.selection.VtmCityManager;

public abstract class RoutesCache
{
    /**
     * Only clear takes the key as an argument, so it can remove the files of a city other than the
     * one currently selected.
     */
    public static void clear(@NonNull String vtmKey)
    {
        LocalRouteCache.deleteCachedFiles(vtmKey);
    }


    /**
     * Returns 0 when no city is selected; otherwise returns whatever LocalRouteCache holds as the
     * routes version for that key.
     */
    public static int getRoutesVersion()
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()) {
            return 0;
        }

        return LocalRouteCache.readRoutesVersion(vtmKey_);
    }

    public static int getStopsVersion()
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()) {
            return 0;
        }

        return LocalRouteCache.readRouteStopsVersion(vtmKey_);
    }

    public static int getDayTypesVersion()
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()) {
            return 0;
        }

        return LocalRouteCache.readDayTypesVersion(vtmKey_);
    }

    /**
     * A null result means either that no city is selected or that LocalRouteCache.loadDayTypes
     * returned null for that key.
     */
    @Nullable
    public static DayTypeWrapper getDayTypes()
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()) {
            return null;
        }

        return LocalRouteCache.loadDayTypes(vtmKey_);
    }

    @Nullable
    public static RouteWrapper getRoute()
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()) {
            return null;
        }

        return LocalRouteCache.loadRoutes(vtmKey_);
    }

    @Nullable
    public static StopsWrapper getStops()
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()) {
            return null;
        }

        return LocalRouteCache.loadRouteStops(vtmKey_);
    }


    /**
     * A null wrapper is ignored rather than written, so nothing already stored for the city is
     * touched.
     */
    public static void saveDayTypes(@Nullable DayTypeWrapper dayTypes)
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (dayTypes == null || vtmKey_ == null || vtmKey_.isEmpty()){
            return;
        }

        LocalRouteCache.saveDayTypes(dayTypes, vtmKey_);
    }

    public static void saveRoute(@Nullable RouteWrapper route)
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (route == null || vtmKey_ == null || vtmKey_.isEmpty()){
            return;
        }

        LocalRouteCache.saveRoutes(route, vtmKey_);
    }

    public static void saveStops(@Nullable StopsWrapper stops)
    {
        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (stops == null || vtmKey_ == null || vtmKey_.isEmpty()){
            return;
        }

        LocalRouteCache.saveRouteStops(stops, vtmKey_);
    }
}
