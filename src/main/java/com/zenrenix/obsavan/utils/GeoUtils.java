/*
 * Geographic helpers for the map screens: distances, the departure point of the current order, a
 * centre or an extreme among several positions, random offsets, great-circle midpoints, animation
 * interpolation, coordinate comparison, tile URL templates and bearings. updateCrewDistances asks
 * getDepartureLocation for a reference point, which reads the created and uncreated orders from
 * OrderFacade and falls back to getCurrentLocation, built from MapSettings. getOrderCenterPosition
 * gathers the selected history order's track and addresses and hands them to getBoundsCenter,
 * falling back to the MapSettings centre. The class holds no mutable state of its own; only the
 * singletons it reads are shared, and bearingBetween and its two converters are instance methods
 * while everything else is static.
 */
package com.zenrenix.obsavan.utils;

import history.provider.OrdersHistoryManager;
import logging.ErrorLogger;
import app.map2.MapSettings;
import app.order.OrderFacade;

import android.animation.TypeEvaluator;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeoUtils {


    /**
     * Mean Earth radius in kilometres, so haversineDistance returns kilometres.
     */
    private static final double EARTH_RADIUS = 6371;// kilometers

    //
    //
    // Расстояние между двумя точками в километрах (формула гаверсинусов), округлённое до целого
    //
    //
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {

        // The order of subtraction does not matter, because each difference is only used inside a
        // squared sine.
        double dLat = Math.toRadians(lat1 - lat2);
        double dLon = Math.toRadians(lon1 - lon2);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians between the two points; multiplying by the radius
        // turns it into arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS * c;

        // Rounded to whole kilometres, then widened back to double: 1.4 km gives 1.0, 1.6 km gives
        // 2.0, and anything under 0.5 km gives 0.
        return (int) Math.round(d);
    }

    /**
     * Обновляет все дистанции для списка экипажей
     *
     * @param crewInfos                 список, для которого нужно проставить расстояние
     * @param usePositionFromFilter     если адрес подачи без координат, не использовать текущую позицию карты
     * @param shouldIncludeDepartureAdd сначала брать координаты адреса подачи созданного заказа
     */
    public static void updateCrewDistances(List<CrewInfo> crewInfos, boolean usePositionFromFilter, boolean shouldIncludeDepartureAdd) {

        // A null list is ignored and nothing is updated.
        if (crewInfos == null) {
            return;
        }

        // Null here means usePositionFromFilter was set and no departure coordinates were found;
        // the crews then keep their previous distances.
        Location position = getDepartureLocation(usePositionFromFilter, shouldIncludeDepartureAdd);

        if (position == null) {
            return;
        }

        for (CrewInfo crewInfo : crewInfos) {

            // The Location only carries coordinates for distanceTo; its provider name plays no
            // part.
            Location crewLocation = new Location("");

            crewLocation.setLatitude(crewInfo.getLatitude());
            crewLocation.setLongitude(crewInfo.getLongitude());

            // Location.distanceTo returns metres, unlike haversineDistance's kilometres; each
            // crew's distance is overwritten in place.
            float distance = crewLocation.distanceTo(position);
            crewInfo.setDistance(distance);
        }
    }

    /**
     * A null or empty input is returned as the same instance; otherwise a new list is built
     * holding only non-null positions that report coordinates.
     */
    public static List<MapGeoPosition> filterPositionsWithCoordinates(List<MapGeoPosition> positions) {

        if (ArrayUtils.isNullOrEmpty(positions)) {
            return positions;
        }

        List<MapGeoPosition> result = new ArrayList<>();

        for (MapGeoPosition position : positions) {

            if (position != null && position.withCoordinates()) {
                result.add(position);
            }

        }

        return result;
    }

    /**
     * Chooses which extreme findExtremePosition looks for: highest or lowest latitude, or greatest
     * or smallest longitude.
     */
    public enum CompassDirection {
        SOUTH, NORTH, WEST, EAST
    }

    public static Location offsetLocationRandomly(Location location, double radiusInMeters) {

        if (location == null) {
            return null;
        }

        // A coordinate of exactly 0 on either axis is treated as unset, and null is returned
        // instead of an offset point.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            return null;
        }

        double x0 = location.getLongitude();
        double y0 = location.getLatitude();

        Random random = new Random();

        // Convert radius from meters to degrees.
        double radiusInDegrees = radiusInMeters / 111320.0;

        double u = random.nextDouble();
        double v = random.nextDouble();
        // Taking the square root of u spreads points evenly over the disc's area instead of
        // crowding them near the centre; u = 0.25 lands at half the radius.
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Longitude degrees shrink with cos(latitude), so the east-west offset is stretched to
        // keep it in metres; at 60° latitude cos is 0.5 and the offset doubles.
        double new_x = x / Math.cos(Math.toRadians(y0));

        double foundLongitude = new_x + x0;
        double foundLatitude = y + y0;


        // The copy constructor keeps the source's other fields, and only the coordinates are
        // replaced.
        Location result = new Location(location);
        result.setLatitude(foundLatitude);
        result.setLongitude(foundLongitude);

        return result;
    }

    //
    //
    // Метод для нахождения самой верхней/нижней/левой/правой точки
    //
    //
    public static LatLng findExtremePosition(MapGeoPosition[] markers, CompassDirection compassDirection) {

        // Stays null when the array is null, empty or holds only nulls.
        LatLng latLng = null;

        if (markers != null && markers.length > 0) {

            for (MapGeoPosition marker : markers) {

                if (marker == null) {
                    continue;
                }

                switch (compassDirection) {

                    case NORTH: {
                        // The comparison is strict, so on ties the first marker found wins; two
                        // markers both at latitude 55.0 give the earlier one for NORTH.
                        if (latLng == null || marker.getLatitude() > latLng.latitude) {
                            latLng = new LatLng(marker.getLatitude(), marker.getLongitude());
                        }
                        break;
                    }

                    case SOUTH: {
                        if (latLng == null || marker.getLatitude() < latLng.latitude) {
                            latLng = new LatLng(marker.getLatitude(), marker.getLongitude());
                        }
                        break;
                    }

                    case EAST: {
                        if (latLng == null || marker.getLongitude() > latLng.longitude) {
                            latLng = new LatLng(marker.getLatitude(), marker.getLongitude());
                        }
                        break;
                    }

                    case WEST: {
                        if (latLng == null || marker.getLongitude() < latLng.longitude) {
                            latLng = new LatLng(marker.getLatitude(), marker.getLongitude());
                        }
                        break;
                    }

                }
            }

        }

        return latLng;
    }

    //
    //
    // Нахождение центра для нескольких маркеров
    //
    //
    public static LatLng getBoundsCenter(MapGeoPosition[] markers) {
        // Any exception is logged and turned into a null result.
        try {

            if (markers != null) {
                if (markers.length > 1) {
                    // The Maps builder throws when no point was included, so an array of two or
                    // more nulls ends in the catch and returns null.
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                    for (MapGeoPosition marker : markers) {
                        if (marker != null) {
                            bounds.include(new LatLng(marker.getLatitude(), marker.getLongitude()));
                        }
                    }

                    // This is the centre of the bounding box, not the mean of the points: markers
                    // at latitudes 0, 1 and 10 give a centre latitude of 5.
                    return bounds.build().getCenter();
                } else if (markers.length == 1) {
                    // A single element skips the bounds builder; if that element is null, the
                    // exception lands in the catch and null is returned.
                    return new LatLng(markers[0].getLatitude(), markers[0].getLongitude());
                }
            }
        } catch (Exception e) {
            ErrorLogger.getLogger().logException(e);
        }
        return null;
    }

    //
    //
    // Найти координаты адреса подачи заказа
    //
    //
    public static Location getDepartureLocation(boolean usePositionFromFilter, boolean shouldIncludeDepartureAdd) {

        if (shouldIncludeDepartureAdd) {

            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

            if (createdOrder != null) {

                AddressAfterCreating departureAdd = createdOrder.getDepartureAddress();

                if (departureAdd != null && departureAdd.withCoordinates()) {
                    Location result = new Location("");
                    result.setLatitude(departureAdd.getLatitude());
                    result.setLongitude(departureAdd.getLongitude());
                    return result;
                }

            }

        }

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        // Computed up front from MapSettings so the fallback branches below can return it.
        Location currentLocation = getCurrentLocation();

        if (uncreatedOrder == null) {
            if (usePositionFromFilter) {
                return null;
            } else {
                return currentLocation;
            }
        }

        AddressBeforeCreating departureAdd = uncreatedOrder.getDepartureAddress();

        if (departureAdd == null) {

            // With no departure on the uncreated order, the created order's departure is converted
            // and used, even when shouldIncludeDepartureAdd was false.
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

            if (createdOrder != null) {

                AddressAfterCreating address = createdOrder.getDepartureAddress();

                if (address != null) {
                    departureAdd = new AddressBeforeCreating(address);
                }

            }
        }

        if (departureAdd != null && departureAdd.withCoordinates()) {
            Location result = new Location("");
            result.setLatitude(departureAdd.getLatitude());
            result.setLongitude(departureAdd.getLongitude());
            return result;
        }

        // Reached when no departure address has coordinates.
        if (usePositionFromFilter) {
            return null;
        } else {
            return currentLocation;
        }
    }

    public static MapGeoPosition getOrderCenterPosition() {

        // Works on the item currently selected in the orders history; with none selected, the
        // map's configured centre is used.
        OrdersHistoryManager ordersHistoryManager = OrdersHistoryManager.getInstance();

        OrdersHistoryItem selectedOrder = ordersHistoryManager.getSelectedItem();

        if (selectedOrder == null) {
            return MapSettings.getInstance().getCenterPosition();
        }

        AddressAfterCreating departureAddress = selectedOrder.getDepartureAddress();
        List<AddressAfterCreating> stopsAddress = selectedOrder.getStopsAddress();
        AddressAfterCreating arrivalAddress = selectedOrder.getArrivalAddress();

        ArrayList<MapGeoPosition> markerPositions = selectedOrder.getOrderTrack();

        // A copy, so adding addresses below leaves the order's own track list untouched.
        List<MapGeoPosition> mapGeoPositions = new ArrayList<>(markerPositions);

        if (departureAddress != null && departureAddress.withCoordinates()) {
            MapGeoPosition position = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

            // Points already present, as judged by MapGeoPosition.equals, are not added twice, so
            // a departure lying on the track is counted once.
            if (!mapGeoPositions.contains(position)) {
                mapGeoPositions.add(position);
            }

        }

        // Stops are added in list order after the departure point and before the arrival point.
        if (!stopsAddress.isEmpty()) {

            for (AddressAfterCreating address : stopsAddress) {

                // Stops are added when they are non-null and have coordinates, like departure and
                // arrival.
                if (address != null && address.withCoordinates()) {

                    MapGeoPosition position = new MapGeoPosition(address.getLatitude(), address.getLongitude());

                    if (!mapGeoPositions.contains(position)) {
                        mapGeoPositions.add(position);
                    }

                }

            }

        }

        if (arrivalAddress != null && arrivalAddress.withCoordinates()) {
            MapGeoPosition position = new MapGeoPosition(arrivalAddress.getLatitude(), arrivalAddress.getLongitude());

            if (!mapGeoPositions.contains(position)) {
                mapGeoPositions.add(position);
            }

        }

        // With no track and no address coordinates, the map's configured centre is used.
        if (mapGeoPositions.isEmpty()) {
            return MapSettings.getInstance().getCenterPosition();
        }


        MapGeoPosition[] mapGeoPositionsArray = new MapGeoPosition[mapGeoPositions.size()];

        mapGeoPositions.toArray(mapGeoPositionsArray);

        // A single point is its own centre, so the bounds calculation is skipped.
        if (mapGeoPositionsArray.length == 1) {
            return mapGeoPositionsArray[0];
        }


        // A null result from getBoundsCenter falls through to the map's configured centre.
        LatLng centerPositionLatLng = getBoundsCenter(mapGeoPositionsArray);

        if (centerPositionLatLng != null) {
            return new MapGeoPosition(centerPositionLatLng.latitude, centerPositionLatLng.longitude);
        }


        return MapSettings.getInstance().getCenterPosition();
    }

    /**
     * Gives a new Location on each call, filled from the coordinates stored in MapSettings rather
     * than from any location provider.
     */
    public static Location getCurrentLocation() {
        MapSettings mapSettings = MapSettings.getInstance();

        Location result = new Location("");

        result.setLatitude(mapSettings.getLatitude());
        result.setLongitude(mapSettings.getLongitude());

        return result;
    }

    /**
     * Возвращает среднюю точку на дуге большого круга между двумя точками.
     *
     * @param latitude1  широта первой точки.
     * @param longitude1 долгота первой точки.
     * @param latitude2  широта второй точки.
     * @param longitude2 долгота второй точки.
     * @return средняя точка с координатами, округлёнными до 6 знаков после запятой.
     */
    public static MapGeoPosition midpointPosition(double latitude1, double longitude1, double latitude2, double longitude2) {
        // bx and by are the second point's position projected onto the first point's meridian
        // plane; for (0,0) and (0,90), bx = 0 and by = 1, so the midpoint is latitude 0, longitude
        // 45.
        double diffLonRadians = Math.toRadians(longitude2 - longitude1);
        double lat1Radians = Math.toRadians(latitude1);
        double lat2Radians = Math.toRadians(latitude2);
        double lon1Radians = Math.toRadians(longitude1);

        double bx = Math.cos(lat2Radians) * Math.cos(diffLonRadians);
        double by = Math.cos(lat2Radians) * Math.sin(diffLonRadians);

        double midLatRadians = Math.atan2(Math.sin(lat1Radians) + Math.sin(lat2Radians),
                Math.sqrt((Math.cos(lat1Radians) + bx) * (Math.cos(lat1Radians) + bx) + by * by));

        // The longitude offset is measured from the first point's longitude.
        double midLonRadians = lon1Radians + Math.atan2(by, Math.cos(lat1Radians) + bx);

        // NumberUtils2.round multiplies by 10^6, rounds to a long and divides back, so 12.34567891
        // becomes 12.345679.
        double midLatitude = NumberUtils2.round(Math.toDegrees(midLatRadians), 6);
        double midLongitude = NumberUtils2.round(Math.toDegrees(midLonRadians), 6);

        return new MapGeoPosition(midLatitude, midLongitude);
    }

    /**
     * Линейная интерполяция между двумя точками.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {

        public LatLngEvaluator() {

        }

        /**
         * Linear in degrees: t = 0 gives from, t = 1 gives to, and t = 0.5 between (10, 20) and
         * (20, 40) gives (15, 30).
         */
        @SuppressWarnings("java:S4276")
        public LatLng interpolate(float t, final LatLng from, final LatLng to) {
            double startLat = from.latitude;
            double endLat = to.latitude;

            double startLon = from.longitude;
            double endLon = to.longitude;

            double lat = startLat + t * (endLat - startLat);
            double lon = startLon + t * (endLon - startLon);

            return new LatLng(lat, lon);
        }

        /**
         * Called by Android property animators for each frame's fraction, so markers can be moved
         * smoothly between positions.
         */
        @Override
        public LatLng evaluate(float t, LatLng startPoint, LatLng endPoint) {
            return interpolate(t, startPoint, endPoint);
        }
    }

    /**
     * Проверяет, являются ли переданные точки одинаковыми
     *
     * @param coordinates1 первая точка
     * @param coordinates2 вторая точка
     * @return true - если точки одинаковые, false в противном случае
     */
    public static boolean latLngEquals(LatLng coordinates1, LatLng coordinates2) {
        // A null on either side gives false, even when both are null.
        if (coordinates1 == null || coordinates2 == null) {
            return false;
        } else {
            // Exact double equality; coordinatesEqual gives the rounded comparison.
            return coordinates1.latitude == coordinates2.latitude && coordinates1.longitude == coordinates2.longitude;
        }
    }

    /**
     * Проверяет, являются ли переданные координаты одинаковыми с точностью до 6 чисел после запятой
     *
     * @param latitude1  широта первой точки
     * @param longitude1 долгота первой точки
     * @param latitude2  широта второй точки
     * @param longitude2 долгота второй точки
     * @return true - если точки одинаковые, false в противном случае
     */
    public static boolean coordinatesEqual(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Both values are rounded to 6 places first, so 55.7558261 and 55.7558264 both become
        // 55.755826 and count as equal.
        boolean isLatitudeEqual = Double.compare(NumberUtils2.round(latitude1, 6), NumberUtils2.round(latitude2, 6)) == 0;
        boolean isLongitudeEqual = Double.compare(NumberUtils2.round(longitude1, 6), NumberUtils2.round(longitude2, 6)) == 0;

        return isLatitudeEqual && isLongitudeEqual;
    }

    public static String toTileUrlFormat(String tileUrl) {
        // Only a template holding the literal {z}/{x}/{y} is converted; each of {z}, {x} and {y}
        // becomes %d, so tiles/{z}/{x}/{y}.png turns into tiles/%d/%d/%d.png for String.format
        // with zoom, x and y in that order. Null, empty or other strings are returned unchanged.
        if (!TextUtils.isEmpty(tileUrl) && tileUrl.contains("{z}/{x}/{y}")) {
            return tileUrl.replaceAll("\\{[zxy]\\}", "%d");
        }

        return tileUrl;
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north; null points or identical
     * points give 0.
     */
    public float bearingBetween(LatLng latLng1, LatLng latLng2) {
        if (latLng1 == null || latLng2 == null || latLng1.equals(latLng2)) {
            return 0;
        }

        double startLatitude = latLng1.latitude;
        double startLongitude = latLng1.longitude;
        double endLatitude = latLng2.latitude;
        double endLongitude = latLng2.longitude;

        double startLatitudeRadians = degreesToRadians(startLatitude);
        double startLongitudeRadians = degreesToRadians(startLongitude);
        double endLatitudeRadians = degreesToRadians(endLatitude);
        double endLongitudeRadians = degreesToRadians(endLongitude);

        double diffLongitudeRadians = endLongitudeRadians - startLongitudeRadians;

        // From (0,0) to (0,1), y is sin(1°) and x is 0, so atan2 gives 90°, due east.
        double y = Math.sin(diffLongitudeRadians) * Math.cos(endLatitudeRadians);
        double x = Math.cos(startLatitudeRadians) * Math.sin(endLatitudeRadians)
                - Math.sin(startLatitudeRadians) * Math.cos(endLatitudeRadians) * Math.cos(diffLongitudeRadians);

        double angleRadius = Math.atan2(y, x);

        double degreesToRadians = radiansToDegrees(angleRadius);

        // atan2 yields values from -180 to 180; adding 360 and taking the remainder maps them into
        // 0..360, so -90 (from (0,1) to (0,0)) becomes 270.
        return (float) (degreesToRadians + 360) % 360;
    }

    /**
     * Plain radians-to-degrees conversion, the same result as Math.toDegrees up to rounding.
     */
    public final double radiansToDegrees(double rad) {
        return 180.0d * rad / Math.PI;
    }

    /**
     * Plain degrees-to-radians conversion, the inverse of radiansToDegrees.
     */
    public final double degreesToRadians(double degrees) {
        return Math.PI * degrees / 180.0;
    }
}
