/*
 * Keeps one process-wide city/region map and an enabled flag in a lazily created singleton.
 * setCityVtm stores a new map, and getCityVtm falls back to blank placeholder values until one is
 * set.
 */
package cache;

import java.util.HashMap;
import java.util.Map;

public class LocationCache {

    public static volatile LocationCache instance;

    public static LocationCache getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (LocationCache.class) {
                if (instance == null)
                    instance = new LocationCache();
            }
        }
        return instance;
    }

    public void reset() {
        // The next getInstance call builds a fresh object with no map and enabled false, while old
        // references keep their state.
        instance = null;
    }

    public Map cityVtm;
    public boolean enabled;

    public Map getCityVtm() {
        Map cityVtm = this.cityVtm;
        // The placeholder map is returned without being stored
        if (cityVtm == null) {
            cityVtm = new HashMap<>();
            cityVtm.put("city", " ");
            cityVtm.put("VTM", " ");
        }
        return cityVtm;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCityVtm(String city, String region) {
        // Each call builds a new map, so maps handed out earlier are not changed.
        cityVtm = new HashMap<>();
        cityVtm.put("city", city);
        cityVtm.put("VTM", region);
    }
}
