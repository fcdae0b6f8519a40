/*
 * Derives a city hint, a search centre and a search radius for geocoding from a parsed
 * HeuristicAddress, the raw query and the app's city and location settings. City names come either
 * from the GeocodingSettings priority list or from VtmCityManager, and composeCityHint and
 * isCityInAddress both rest on getKnownCityNames. resolveLocation and getSearchRadius each walk a
 * fixed chain of fallbacks, from the most specific source down to map or service defaults.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import android.location.Location;
import android.text.TextUtils;

import app.location.LocationStore;
import app.map2.MapSettings;
import app.geocoding.GeocodingManager;
import app.vtm.selection.VtmCityManager;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class HeuristicAddressHelper
{

    /**
     * The hint comes from the raw text, but the returned name is the parsed city, kept only when
     * the hint contains it. With filtering on, known names are joined with commas and that city is
     * put first unless already a substring: known "A,B" and city "C" give "C,A,B". Without
     * filtering, an empty hint gives null.
     */
    public static String composeCityHint(String Address, HeuristicAddress heuristicAddress)
    {

        ArrayList<String> cityNames = getKnownCityNames();
        String cityHint = getCityIfInAddress(heuristicAddress, extractCityHint(Address));
        if (GeocodingSettings.isFilterAddressesBySelectedCity())
        {
            String cityNamesString = TextUtils.join(",", cityNames);
            if (!TextUtils.isEmpty(cityHint) && !TextUtils.isEmpty(cityNamesString) && !cityNamesString.contains(cityHint.trim()))

            {
                cityNamesString = cityHint.trim() + "," + cityNamesString;
            }
            return cityNamesString;
        }
        else
        {
            if (!TextUtils.isEmpty(cityHint))
                return cityHint;
            else
                return null;
        }
    }

    public static String getCityIfInAddress(HeuristicAddress heuristicAddress, String cityHint)
    {
        if (isCityInAddress(heuristicAddress, cityHint))
            return heuristicAddress.getCity();
        return "";
    }

    /**
     * Prefers the text between the first '(' and the next bracket: "Мира 5 (Город)" gives "Город",
     * while an empty "()" yields nothing. Otherwise it returns, in lower case, the first
     * whitespace token equal ignoring case to a VtmCityManager city name, or "". location must not
     * be null.
     */
    public static String extractCityHint(String location)
    {
        String cityHint = "";
        if (location.contains("("))
        {
            String[] cityHintSplit = location.split("[()]");
            if (cityHintSplit.length > 1) cityHint = cityHintSplit[1];
        }

        if (cityHint == null || cityHint.isEmpty())
        {
            String[] locationParts = location.split("\\s");
            if (!ArrayUtils.isNullOrEmpty(locationParts))
            {
                List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
                for (String part : locationParts)
                {
                    if (part == null || part.isEmpty()) continue;
                    if (!ArrayUtils.isNullOrEmpty(cities))
                    {
                        for (CityInfo city : cities)
                        {
                            if (city != null && city.getName() != null && city.getName().trim().equalsIgnoreCase(part.trim()))
                                return city.getName().toLowerCase();
                        }
                    }
                }
            }
        }
        return cityHint;
    }

    public static Location resolveLocation(HeuristicAddress heuristicAddress)
    {
        Location location;
        location = LocationStore.getInstance().getLocation();
        // A stored fix counts only if both coordinates are non-zero.
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0)
        {
            return location;
        }
        // находим позицию по имени города
        if (heuristicAddress != null && !TextUtils.isEmpty(heuristicAddress.getCity()))
        {
            List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
            String city = heuristicAddress.getCity();
            for (CityInfo ci : cities)
            {
                // The first city with the parsed name, ignoring case, whose circle centre has both
                // coordinates non-zero supplies the centre; other matches are skipped.
                if (ci != null && ci.getName().equalsIgnoreCase(city))
                {
                    CityInfo.CityCircle cityCircle = ci.getCityCircle();
                    if (cityCircle != null && cityCircle.getLatitude() != 0 && cityCircle.getLongitude() != 0)
                    {
                        return createLocation(cityCircle.getLatitude(), cityCircle.getLongitude());
                    }
                }
            }
        }
        // Last resort is the map's saved coordinates.
        MapSettings mapSettings = MapSettings.getInstance();
        return createLocation(mapSettings.getLatitude(), mapSettings.getLongitude());
    }

    public static Location createLocation(double latitude, double longitude)
    {
        // Built with an empty provider name; only latitude and longitude are set.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A non-empty priority list wins, and a selected city missing from it is put first. For
     * example, [A, B] is reversed to [B, A], S is added, and a second reversal gives [S, A, B].
     * Otherwise the VtmCityManager names are returned in their order.
     */
    public static ArrayList<String> getKnownCityNames()
    {
        ArrayList<String> cityNames = new ArrayList<String>();
        ArrayList<String> priorityCityList = GeocodingSettings.getPriorityCityList();
        if (priorityCityList != null && !priorityCityList.isEmpty())
        {
            CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
            String selectedCityName = selectedCity != null ? selectedCity.getName() : null;
            if (!AddressSortHelper.listContainsIgnoreCase(priorityCityList, selectedCityName) && selectedCityName != null && !selectedCityName.isEmpty())
            {
                Collections.reverse(priorityCityList);
                priorityCityList.add(selectedCityName);
                Collections.reverse(priorityCityList);
            }
            return priorityCityList;
        }

        List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
        if (cities != null && !cities.isEmpty())
        {
            for (CityInfo cityInfo : cities)
            {
                cityNames.add(cityInfo.getName());
            }
        }
        return cityNames;
    }

    public static double getSearchRadiusForService(GeocodingFacade.GeocodingSource service)
    {
        final double minRadius = GeocodingSettings.getMinSearchingMeters();
        // The setting is in kilometres, so 5 becomes 5000 metres.
        final double geoserviceRadius = GeocodingSettings.getGeoserviceGeocodingRadius() * 1000; // is in km
        switch (service)
        {
            case TM_GEO_SERVICE:
                return geoserviceRadius;
            case DOUBLE_GIS:
                // For DOUBLE_GIS the returned value is GeocodingManager's maximum result count.
                return GeocodingManager.getInstance().getMaxResults();
            default:
                return minRadius;
        }
    }

    /**
     * A valid circle of the selected city overrides the per-service radius.
     */
    public static double getSearchRadius(GeocodingFacade.GeocodingSource service)
    {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        if (selectedCity != null)
        {
            CityInfo.CityCircle cityCircle = selectedCity.getCityCircle();
            if (cityCircle != null && cityCircle.isValid())
            {
                return cityCircle.getRadius();
            }
        }
        return getSearchRadiusForService(service);
    }

    /**
     * Ignored words are stripped from the street only when a house name is appended. Without one,
     * the original street name is returned untouched.
     */
    public static String getHouseSearchText(AddressForOnlyHousesSearch item)
    {
        if (item == null) return "";

        String streetName = item.getOriginalStreetName();
        String houseName = item.getHouseNameIfHas();
        if (!TextUtils.isEmpty(houseName))
        {
            return AddressParser.removeIgnoredWords(streetName) + " " + houseName;
        }
        return streetName;
    }

    /**
     * The part is appended with no separator, so street "Мира", house "5" and part "а" give "Мира
     * 5а".
     */
    public static String formatAddress(HeuristicAddress heuristicAddress)
    {
        if (heuristicAddress == null) return "";


        return TextUtils.isEmpty(heuristicAddress.getHouse()) ?
                heuristicAddress.getStreet() + heuristicAddress.getPart() :
                heuristicAddress.getStreet() + " " + heuristicAddress.getHouse() + heuristicAddress.getPart();
    }

    public static String nullToEmpty(String value)
    {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * True when the hint contains the parsed city, both compared in upper case, and the known city
     * list is not empty. So the hint "город центр" matches the city "Город".
     */
    public static boolean isCityInAddress(HeuristicAddress heuristicAddress, String cityHint)
    {
        ArrayList<String> cityNames = getKnownCityNames();
        return !TextUtils.isEmpty(cityHint)
                && heuristicAddress != null
                && !TextUtils.isEmpty(heuristicAddress.getCity())
                && cityNames != null
                && cityHint.toUpperCase().contains(heuristicAddress.getCity().toUpperCase())
                && !cityNames.isEmpty();
    }
}
