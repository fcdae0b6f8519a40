/*
 * Keeps two timestamps per VTM in the app preferences, each under a key built by appending the VTM
 * key to a fixed prefix. It also offers null-tolerant searches over city and VTM lists. The clear
 * methods write -1 rather than removing the entry.
 */
package storage;

import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.List;

import app.preferences.AppPreferences;

/**
 * Per-VTM wait timestamps (dispatcher and driver call-back) in the app preferences, and lookups
 * over the VTM group's cities. A cleared or missing timestamp reads as -1.
 */
public abstract class CityStorage {

    /**
     * For a VTM key "7", the entry is "VtmTimestamp7"; the two prefixes keep the two timestamps of
     * one VTM apart.
     */
    private static final String VTM_TIMESTAMP = "VtmTimestamp";
    private static final String CITY_TIMESTAMP = "CityTimestamp";

    public static void saveVtmTimestamp(long time, String vtmKey) {
        AppPreferences.putLong(VTM_TIMESTAMP + vtmKey, time);
    }

    public static Long getVtmTimestamp(String vtmKey) {
        return AppPreferences.getLong(VTM_TIMESTAMP + vtmKey);
    }

    public static void saveCityTimestamp(long time, String vtmKey) {
        AppPreferences.putLong(CITY_TIMESTAMP + vtmKey, time);
    }

    public static Long getCityTimestamp(String vtmKey) {
        return AppPreferences.getLong(CITY_TIMESTAMP + vtmKey);
    }

    /**
     * The entry is overwritten with -1 rather than removed, so later reads of this VTM's timestamp
     * give -1.
     */
    public static void clearVtmKey(String vtmKey) {
        saveVtmTimestamp(-1, vtmKey);
    }

    public static void clearCityKey(String vtmKey) {
        saveCityTimestamp(-1, vtmKey);
    }

    /** Names match as CityInfo.equals does: ignoring case. */
    public static boolean containsCityNamed(List<CityInfo> cities, String cityName) {
        // A null list or a null name counts as no match; null entries in the list are skipped.
        if (cities == null || cityName == null) {
            return false;
        }
        for (CityInfo city : cities) {
            if (city != null && cityName.equalsIgnoreCase(city.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, in input order, each VTM whose own city list contains the city by CityInfo.equals.
     * Null input gives an empty list, never null.
     */
    public static List<VtmInfo> getVtmsForCity(CityInfo city, List<VtmInfo> vtms) {
        List<VtmInfo> result = new ArrayList<>();
        if (city == null || vtms == null) {
            return result;
        }
        for (VtmInfo vtm : vtms) {
            if (vtm != null && vtm.getCities() != null && vtm.getCities().contains(city)) {
                result.add(vtm);
            }
        }
        return result;
    }

    /**
     * Returns the first VTM in list order that is marked selected. It returns null when none is
     * selected, when the group is null or when the group has no list.
     */
    public static VtmInfo findSelectedVtm(VtmGroupInfo group) {
        if (group != null && group.getVtmList() != null) {
            for (VtmInfo vtm : group.getVtmList()) {
                if (vtm != null && vtm.isSelected()) {
                    return vtm;
                }
            }
        }
        return null;
    }
}
