/*
 * Maps a coordinate or an address to a CityInfo using CityGeometry tests, and picks a map position
 * for the current city. findCityAt scans a city list it is given. findCityForAddress walks the VTM
 * list held by VtmCityManager and, when nothing matches, builds a name-only CityInfo from the
 * address. getCurrentCityPosition falls back to the MapSettings centre when the selected city has
 * no usable circle centre.
 */
package app.location;

import android.location.Location;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.List;

import geometry.CityGeometry;
import app.map2.MapSettings;
import app.vtm.selection.VtmCityManager;

public abstract class CityLookup {

    /**
     * Runs two passes so that a selected city wins where shapes overlap. For example, with city A
     * (not selected) listed before city B (selected) and the point inside both, B is returned. A
     * null or empty list, or a point outside every city, gives null.
     */
    public static CityInfo findCityAt(double lat, double lon, List<CityInfo> cities) {
        if (cities == null || cities.isEmpty()) return null;
        for (CityInfo city : cities) {
            if (city != null && city.isSelected()
                    && CityGeometry.containsPoint(lat, lon, city.getPolygon(), city.getCityCircle())) {
                return city;
            }
        }
        for (CityInfo city : cities) {
            if (city != null && CityGeometry.containsPoint(lat, lon, city.getPolygon(), city.getCityCircle())) {
                return city;
            }
        }
        return null;
    }

    public static CityInfo findCityForAddress(AddressBeforeCreating address,
                                              boolean inSelectedVtmOnly) {
        if (address == null) return null;
        // Fallback result that holds only a name: the address city, or else its subtitle. It is
        // returned when no VTM city matches, so null comes back only for a null address.
        CityInfo result = new CityInfo();
        result.setName(address.getCity() != null
                ? address.getCity()
                : address.getSubtitle());
        Location loc = new Location("");
        loc.setLatitude(address.getLatitude());
        loc.setLongitude(address.getLongitude());
        List<VtmInfo> vtms = VtmCityManager.getInstance().getVtmList();
        for (VtmInfo vtm : vtms) {
            if (vtm == null) continue;
            // Selected-only mode searches just the selected VTMs, using the containment test.
            // Otherwise every VTM is searched with the nearness test. In both modes the first
            // match in list order wins.
            if (inSelectedVtmOnly) {
                if (vtm.isSelected() && vtm.getCities() != null) {
                    for (CityInfo city : vtm.getCities()) {
                        if (city != null && CityGeometry.isLocationInCity(loc, city, true)) {
                            return city;
                        }
                    }
                }
            } else {
                if (vtm.getCities() != null) {
                    for (CityInfo city : vtm.getCities()) {
                        if (city != null && CityGeometry.isLocationNearCity(loc, city, true)) {
                            return city;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static MapGeoPosition getCurrentCityPosition() {
        CityInfo city = VtmCityManager.getInstance().getSelectedCityOfSelectedVtm();
        if (city != null && city.getCityCircle() != null
                && city.getCityCircle().getLocation() != null
                && city.getCityCircle().centerExists()) {
            return new MapGeoPosition(city.getCityCircle().getLocation());
        }
        return MapSettings.getInstance().getCenterPosition();
    }

}
