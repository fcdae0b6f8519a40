/*
 * Static helpers around map coordinates. Two of them format the polygon corner points from
 * GeocodingSettings as "lon,lat" strings. The third decides whether the map pin differs from the
 * address of the order step that OrderFacade is currently on.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.utils.NumberUtils2;

import app.order.OrderFacade;

import java.util.Locale;

public abstract class GeocodingHelper {

    /**
     * Locale.US keeps the decimal separator a dot, with six decimals and longitude first: lon
     * 30.5, lat 50.25 gives "30.500000,50.250000".
     */
    public static String getPoint1Coordinates() {
        double longitude = GeocodingSettings.getTwoGisPolygonPoint1Lon();
        double latitude = GeocodingSettings.getTwoGisPolygonPoint1Lat();

        // A zero in either coordinate counts as unset and yields null, so a corner lying exactly
        // on the equator or the zero meridian is treated as unset.
        if (latitude != 0 && longitude != 0) {
            return String.format(Locale.US, "%1$.6f,%2$.6f", longitude, latitude);
        }

        return null;
    }

    /**
     * Same format and null rule as getPoint1Coordinates, applied to the second corner.
     */
    public static String getPoint2Coordinates() {
        double longitude = GeocodingSettings.getTwoGisPolygonPoint2Lon();
        double latitude = GeocodingSettings.getTwoGisPolygonPoint2Lat();

        if (latitude != 0 && longitude != 0) {
            return String.format(Locale.US, "%1$.6f,%2$.6f", longitude, latitude);
        }

        return null;
    }

    /**
     * Если адрес не соответствует адресу заказа, то он отличается
     *
     * @param pinCenterLocation центр карты
     * @return true, если отличается
     */
    public static boolean isDifferentFromOrderAddress(LatLng pinCenterLocation) {
        // No pin means there is nothing to compare, so the answer is false; a missing order or
        // address further down counts as different.
        if (pinCenterLocation == null) {
            return false;
        }

        UncreatedOrder currentOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (currentOrder == null) {
            return true;
        }

        int currentStatusCode = OrderFacade.getInstance().getCurrentStatusCode();
        // The pin is rounded with roundByDirection, while stored coordinates use round, both to 7
        // digits, and the pairs are then compared with exact !=.
        double mapLatitude = NumberUtils2.roundByDirection(pinCenterLocation.latitude, 7);
        double mapLongitude = NumberUtils2.roundByDirection(pinCenterLocation.longitude, 7);

        if (currentStatusCode == -1) { // -1 означает выбор подачи
            AddressBeforeCreating departureAddress = currentOrder.getDepartureAddress();
            if (departureAddress == null) {
                return true;
            }

            double currentLatitude = NumberUtils2.round(departureAddress.getLatitude(), 7);
            double currentLongitude = NumberUtils2.round(departureAddress.getLongitude(), 7);

            return mapLatitude != currentLatitude || mapLongitude != currentLongitude;
        } else {
            // Any status other than -1, including other negatives, is passed directly as the
            // destination index.
            AddressBeforeCreating destinationAddress =
                currentOrder.getDestinationAddressAtIndex(currentStatusCode);
            if (destinationAddress == null) {
                return true;
            }

            double currentLatitude = NumberUtils2.round(destinationAddress.getLatitude(), 7);
            double currentLongitude = NumberUtils2.round(destinationAddress.getLongitude(), 7);

            return mapLatitude != currentLatitude || mapLongitude != currentLongitude;
        }
    }
}
