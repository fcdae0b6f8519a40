package storage;

import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import app.preferences.AppPreferences;

/**
 * The selected VTM and city kept in the app preferences. save* writes in the background; persist*
 * writes at once and also marks the choice as the user's own.
 */
public abstract class VtmPreferences {

    private static final String VTM_KEY = "LastProgramKey";
    private static final String CITY_KEY = "selectedCity";
    private static final String CITY_SAVED = "selectedCitySaved";
    private static final String VTM_SWITCH = "VtmSwitchEnabled";

    public static String getVtmKey() {
        return AppPreferences.getString(VTM_KEY);
    }

    public static void saveVtm(VtmInfo vtm) {
        AppPreferences.putString(VTM_KEY, vtm.getKey());
    }

    /** A VTM the user picked is not offered for switching any more. */
    public static void persistVtm(VtmInfo vtm) {
        AppPreferences.putStringNow(VTM_KEY, vtm.getKey());
        AppPreferences.putBooleanNow(VTM_SWITCH, false);
    }

    /**
     * Off unless set: a VTM chosen on SelectVtmActivity (saved, not persisted) is otherwise offered
     * for switching again on the next start, and that start asks for the choice anew.
     */
    public static boolean isVtmSwitchEnabled() {
        return AppPreferences.getBoolean(VTM_SWITCH, false);
    }

    public static String getCityKey() {
        return AppPreferences.getString(CITY_KEY);
    }

    public static void saveCity(CityInfo city) {
        AppPreferences.putString(CITY_KEY, String.valueOf(city.getGeoObjectId()));
    }

    public static void persistCity(CityInfo city) {
        AppPreferences.putStringNow(CITY_KEY, String.valueOf(city.getGeoObjectId()));
        AppPreferences.putBooleanNow(CITY_SAVED, true);
    }

    public static boolean isCityFlagSaved() {
        return AppPreferences.getBoolean(CITY_SAVED);
    }

    /** Forgets that the city was the user's choice; the key itself stays. */
    public static void clearCityCache() {
        AppPreferences.remove(CITY_SAVED);
    }

    public static void clearCity() {
        AppPreferences.remove(CITY_KEY);
        AppPreferences.remove(CITY_SAVED);
    }

    public static void clearSelection() {
        AppPreferences.remove(VTM_KEY);
        AppPreferences.remove(VTM_SWITCH);
    }

    public static void clearKeys() {
        clearSelection();
        clearCity();
    }
}
