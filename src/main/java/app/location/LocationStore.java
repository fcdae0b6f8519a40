/*
 * Holds one shared record of the device position: the current Location, a saved copy, the last
 * update time, and flags for tracking, a forced city choice and use of a departure address. The
 * instance is created on the first getInstance call and then handed to every caller. Availability,
 * staleness and API-type queries read LocationFeatureFlags or NavigationBlockSettings rather than
 * this object's fields, and the city queries delegate to CityLookup. saveLocation and
 * copySavedToLocation move coordinates between the two Location fields, and reset returns every
 * field to its starting value.
 */
package app.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.location2.LocationFeatureFlags;
import app.location2.NavigationBlockSettings;
import activity.BaseActivity2;

public class LocationStore {

    public static LocationStore instance;

    public Location location;
    public Location savedLocation;
    public long lastUpdateTime;
    /**
     * Starts true and is set back to true by reset, so tracking stays on unless a caller turns it
     * off.
     */
    public boolean trackingEnabled = true;
    public boolean forced;
    /** Set when a departure address handed in at start has been passed on to the city or VTM choice. */
    public boolean departureUsed;

    public static LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    public boolean isAvailable() {
        return LocationFeatureFlags.isGpsLocationEnabled();
    }

    public boolean isActive() {
        return NavigationBlockSettings.isNavigationBlocked();
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /**
     * Reads the stored settings-dialog timeout as epoch milliseconds and reports stale once the
     * clock passes it by more than one hour. For example, a stored 1,000,000 counts as stale from
     * 4,600,001 on. setUpdateInterval writes this same value.
     */
    public boolean isStale() {
        return System.currentTimeMillis()
                > NavigationBlockSettings.getSettingsDialogTimeout() + TimeUnit.HOURS.toMillis(1);
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isStatus0() {
        return LocationFeatureFlags.getLocationApiType() == 0;
    }

    public boolean isStatus1() {
        return LocationFeatureFlags.getLocationApiType() == 1;
    }

    public boolean isStatus2() {
        return LocationFeatureFlags.getLocationApiType() == 2;
    }

    public boolean isStatus3() {
        return LocationFeatureFlags.getLocationApiType() == 3;
    }

    public Location getLocation() {
        return location;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public MapGeoPosition getLocationPosition() {
        // A zero in either coordinate counts as no fix. So latitude 0.0 with longitude 30.5 gives
        // null, and so does a missing location.
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            return new MapGeoPosition(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    public MapGeoPosition getCityPosition() {
        return CityLookup.getCurrentCityPosition();
    }

    public CityInfo findCity(double lat, double lon, List<CityInfo> cities) {
        return CityLookup.findCityAt(lat, lon, cities);
    }

    public CityInfo findCityForAddress(AddressBeforeCreating address, boolean inSelectedVtmOnly) {
        return CityLookup.findCityForAddress(address, inSelectedVtmOnly);
    }

    public boolean hasLocationPermission(Context context) {
        // Only BaseActivity2 contexts are checked, so any other context gives false even when
        // permission was granted. A true result needs both the fine and the coarse grant.
        if (context instanceof BaseActivity2) {
            boolean fine = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            return fine && coarse;
        }
        return false;
    }

    /** The city counts as settled once the user picked it (forced) or a departure address decided it. */
    public boolean isCityResolved() {
        return forced || departureUsed;
    }

    public void markDepartureUsed() {
        departureUsed = true;
    }

    public void clearDepartureCity() {
        departureUsed = false;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public void markUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    public void resetUpdateTime() {
        lastUpdateTime = 0;
    }

    /**
     * Builds a fresh Location with an empty provider name that carries only latitude and
     * longitude, so time, accuracy and the other fields of the saved fix are not restored. With no
     * saved copy, the current location is left as it is.
     */
    public void copySavedToLocation() {
        if (savedLocation != null) {
            location = new Location("");
            location.setLatitude(savedLocation.getLatitude());
            location.setLongitude(savedLocation.getLongitude());
        }
    }

    public void saveLocation() {
        if (location != null) {
            savedLocation = new Location("");
            savedLocation.setLatitude(location.getLatitude());
            savedLocation.setLongitude(location.getLongitude());
        }
    }

    public void clearSavedLocation() {
        savedLocation = null;
    }

    /**
     * Keeps the reference passed in, so later changes to loc show through getLocation, and passing
     * null clears the position.
     */
    public void setLocation(Location loc) {
        location = loc;
    }

    public void setUpdateInterval(long timeout) {
        NavigationBlockSettings.setSettingsDialogTimeout(timeout);
    }

    public void clearCache() {
        NavigationBlockSettings.setNavigationBlock();
    }

    public void refresh() {
        NavigationBlockSettings.clearNavigationBlock();
    }

    /**
     * Clears only this object's fields; values kept in NavigationBlockSettings and
     * LocationFeatureFlags stay as they are.
     */
    public void reset() {
        location = null;
        lastUpdateTime = 0;
        trackingEnabled = true;
        forced = false;
        departureUsed = false;
        savedLocation = null;
    }
}
