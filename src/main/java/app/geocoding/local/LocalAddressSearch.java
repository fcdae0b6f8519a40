/*
 * Finds houses and points of interest inside a latitude/longitude box around a position, using the
 * local address database. findNearbyAddresses turns the position and radius into box bounds and
 * runs two queries with them. One reads houses joined to streets and cities, the other reads
 * points of interest joined to cities. Each cursor is registered with GeocodingManager while it is
 * read and removed after closing. The reader methods turn each row into a SuggestedAddressLocalDB
 * tagged LOCAL, and the result lists houses before points of interest.
 */
package app.geocoding.local;

import android.content.Context;
import android.database.Cursor;

import app.geocoding.GeocodingManager;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressLocalDB;

import java.util.ArrayList;
import java.util.Locale;

import logging.ErrorLogger;
import geo.GeoBounds;
import geo.GeoBoundsCalculator;

public abstract class LocalAddressSearch {

    /**
     * Consumes the cursor from its current position to the end, making one HOUSE suggestion per
     * row; an empty cursor gives an empty list.
     */
    public static ArrayList readHouseAddresses(Cursor cursor) {
        ArrayList addresses = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column indexes are looked up again for every row; they give the same values each
            // time.
            int houseNameColumn = cursor.getColumnIndex("house_name");
            int streetNameColumn = cursor.getColumnIndex("street_name");
            int cityNameColumn = cursor.getColumnIndex("city_name");
            int latitudeColumn = cursor.getColumnIndex("latitude");
            int longitudeColumn = cursor.getColumnIndex("longitude");
            String houseName = cursor.getString(houseNameColumn);
            String streetName = cursor.getString(streetNameColumn);
            String cityName = cursor.getString(cityNameColumn);
            String latitude = cursor.getString(latitudeColumn);
            String longitude = cursor.getString(longitudeColumn);
            // Coordinates are read as strings and parsed, so a null or non-numeric value throws
            // and ends the whole search. The fourth constructor argument is empty for houses.
            addresses.add(new SuggestedAddressLocalDB(streetName, houseName, cityName, "", new GeoPosition(Double.parseDouble(latitude), Double.parseDouble(longitude)), SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.LOCAL));
        }
        return addresses;
    }

    /**
     * Consumes the cursor to the end, making one POINT suggestion per row, with the name in the
     * fourth argument.
     */
    public static ArrayList readPoiAddresses(Cursor cursor) {
        ArrayList addresses = new ArrayList<>();
        while (cursor.moveToNext()) {
            int poiNameColumn = cursor.getColumnIndex("");
            int cityNameColumn = cursor.getColumnIndex("city_name");
            int latitudeColumn = cursor.getColumnIndex("latitude");
            int longitudeColumn = cursor.getColumnIndex("longitude");
            String poiName = cursor.getString(poiNameColumn);
            String cityName = cursor.getString(cityNameColumn);
            String latitude = cursor.getString(latitudeColumn);
            String longitude = cursor.getString(longitudeColumn);
            // Points of interest have no street or house, so those two fields are empty strings.
            addresses.add(new SuggestedAddressLocalDB("", "", cityName, poiName, new GeoPosition(Double.parseDouble(latitude), Double.parseDouble(longitude)), SuggestedAddress.AddressType.POINT, GeocodingFacade.GeocodingSource.LOCAL));
        }
        return addresses;
    }

    public static ArrayList findNearbyAddresses(GeoPosition geoPosition, double radiusMeters, Context context) {
        // The order is min latitude, max latitude, min longitude, max longitude, which matches the
        // order of the placeholders in both queries.
        String[] bounds = new String[4];
        GeoBounds geoBounds = GeoBoundsCalculator.calculateBounds(geoPosition, radiusMeters);
        bounds[0] = String.valueOf(geoBounds.getMinLatitude());
        bounds[1] = String.valueOf(geoBounds.getMaxLatitude());
        bounds[2] = String.valueOf(geoBounds.getMinLongitude());
        bounds[3] = String.valueOf(geoBounds.getMaxLongitude());
        // The comparisons are strict, so a house exactly on an edge is left out; with a min
        // latitude of 55.0, a house at 55.0 is not returned.
        Cursor houseCursor = AddressDatabaseHelper.getInstance(context).runQuery("SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?", bounds);
        ArrayList addresses = new ArrayList();
        if (houseCursor != null) {
            // The cursor stays registered with GeocodingManager while rows are read and is removed
            // only after it has been closed.
            GeocodingManager.getInstance().addSecondaryCursor(houseCursor);
            addresses.addAll(readHouseAddresses(houseCursor));
            // The cursor is closed only if it is not already closed, which avoids a second close.
            if (!houseCursor.isClosed()) {
                houseCursor.close();
            }
            GeocodingManager.getInstance().removeSecondaryCursor(houseCursor);
        }
        ErrorLogger.getInstance().logDebug(LocalAddressSearch.class, "LOCAL_DB", String.format(Locale.US, "", Double.valueOf(geoPosition.getLatitude()), Double.valueOf(geoPosition.getLongitude()), Integer.valueOf(addresses.size())));
        // The same bounds array is reused, so both queries search the same box.
        Cursor poiCursor = AddressDatabaseHelper.getInstance(context).runQuery("SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude FROM poi p INNER JOIN cities c ON p.city_id=c.id WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?", bounds);
        ArrayList poiAddresses = new ArrayList();
        if (poiCursor != null) {
            GeocodingManager.getInstance().addSecondaryCursor(poiCursor);
            poiAddresses.addAll(readPoiAddresses(poiCursor));
            if (!poiCursor.isClosed()) {
                poiCursor.close();
            }
            GeocodingManager.getInstance().removeSecondaryCursor(poiCursor);
        }
        ErrorLogger.getInstance().logDebug(LocalAddressSearch.class, "LOCAL_DB", String.format(Locale.US, "", Double.valueOf(geoPosition.getLatitude()), Double.valueOf(geoPosition.getLongitude()), Integer.valueOf(poiAddresses.size())));
        // House results come first and point-of-interest results follow, each in the order the
        // query returned them.
        addresses.addAll(poiAddresses);
        return addresses;
    }
}
