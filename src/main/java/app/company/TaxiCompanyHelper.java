/*
 * Null-tolerant helpers for taxi company data: parsing chat links, picking a contact phone,
 * reading tariffs, and checking whether an address falls inside the city's circle zone. None of
 * them keeps state, so each call depends only on its arguments and on the static helpers it calls.
 */
package app.company;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import geometry.CityGeometry;

public class TaxiCompanyHelper {
    /**
     * Converts chats links json to a ChatsLinks object
     * @param chatsLinksJson chats links json
     * @return ChatsLinks object
     */
    public ChatsLinks parseChatsLinks(final JsonObject chatsLinksJson) {
        // Null input gives null; otherwise Gson copies the matching json fields into a new
        // ChatsLinks.
        return chatsLinksJson != null && chatsLinksJson.isJsonObject() ?
                new Gson().fromJson(chatsLinksJson, ChatsLinks.class) : null;
    }

    /**
     * Prefers the first number split out of the company's phone string, and otherwise falls back
     * to defaultPhone, with an empty default treated as null.
     */
    public String resolvePhone(TaxiCompanyTimestamped taxiCompany, String defaultPhone) {
        String phone = null;
        // phone is still null here, so a null or empty default returns null.
        if (taxiCompany == null)
            return defaultPhone == null || defaultPhone.isEmpty() ? phone : defaultPhone;

        if (!TextUtils.isEmpty(taxiCompany.getTaxiCompany().getPhone())) {
            String[] phones = PhoneUtils.splitPhoneNumbers(taxiCompany.getTaxiCompany().getPhone());
            if (phones.length > 0)
                return phones[0];
        }
        // Reached when the company phone is empty or splits into no numbers.
        phone = defaultPhone == null || defaultPhone.isEmpty() ? null : defaultPhone;

        return phone;
    }

    /**
     * Gets the tariffs property in taxiCompany if TaxicCompany instance is not null
     * @return Taxi company tariffs
     */
    public String getTariffs(TaxiCompanyTimestamped taxiCompany) {
        if (taxiCompany == null) {
            return null;
        }

        // Either the wrapper or the inner company being null gives null.
        TaxiCompany taxi = taxiCompany.getTaxiCompany();
        if (taxi == null) {
            return null;
        }

        return taxi.getTariffs();
    }

    /**
     * Returns true whenever there is nothing to check: no address coordinates, or no circle to
     * check against.
     */
    public boolean isWithinCity(
            AddressBeforeCreating address,
            CityInfo cityInfo,
            MapGeoPosition geoPosition,
            int radius
    ) {
        //no coordinates to check
        if (address == null || !address.withCoordinates())
            return true;

        // With no city info, a circle of the given radius around geoPosition takes its place; if
        // geoPosition has no coordinates, the circle stays unset and the check passes.
        if (cityInfo == null) {
            //create fake cityInfo from selected city center
            cityInfo = new CityInfo();
            if (geoPosition != null && geoPosition.withCoordinates())
                cityInfo.setCityCircle(
                        new CityInfo.CityCircle(
                            geoPosition.getLatitude(),
                            geoPosition.getLongitude(),
                            0,
                            radius
                        )
                );
        }

        CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
        if (cityCircle == null) // Если кольцевая зона не задана
            return true;

        //check if destination is inside "circle"
        Location addressLocation = new Location("");
        // The Location only carries the address coordinates for CityGeometry.isInsideCircle.
        addressLocation.setLatitude(address.getLatitude());
        addressLocation.setLongitude(address.getLongitude());

        return CityGeometry.isInsideCircle(addressLocation, cityCircle);
    }

}
