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

    public static ArrayList readHouseAddresses(Cursor cursor) {
        ArrayList arrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex("house_name");
            int columnIndex2 = cursor.getColumnIndex("street_name");
            int columnIndex3 = cursor.getColumnIndex("city_name");
            int columnIndex4 = cursor.getColumnIndex("latitude");
            int columnIndex5 = cursor.getColumnIndex("longitude");
            String string = cursor.getString(columnIndex);
            String string2 = cursor.getString(columnIndex2);
            String string3 = cursor.getString(columnIndex3);
            String string4 = cursor.getString(columnIndex4);
            String string5 = cursor.getString(columnIndex5);
            arrayList.add(new SuggestedAddressLocalDB(string2, string, string3, "", new GeoPosition(Double.parseDouble(string4), Double.parseDouble(string5)), SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.LOCAL));
        }
        return arrayList;
    }

    public static ArrayList readPoiAddresses(Cursor cursor) {
        ArrayList arrayList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex("");
            int columnIndex2 = cursor.getColumnIndex("city_name");
            int columnIndex3 = cursor.getColumnIndex("latitude");
            int columnIndex4 = cursor.getColumnIndex("longitude");
            String string = cursor.getString(columnIndex);
            String string2 = cursor.getString(columnIndex2);
            String string3 = cursor.getString(columnIndex3);
            String string4 = cursor.getString(columnIndex4);
            arrayList.add(new SuggestedAddressLocalDB("", "", string2, string, new GeoPosition(Double.parseDouble(string3), Double.parseDouble(string4)), SuggestedAddress.AddressType.POINT, GeocodingFacade.GeocodingSource.LOCAL));
        }
        return arrayList;
    }

    public static ArrayList findNearbyAddresses(GeoPosition geoPosition, double d, Context context) {
        String[] bounds = new String[4];
        GeoBounds geoBoundsCalculateBounds = GeoBoundsCalculator.calculateBounds(geoPosition, d);
        bounds[0] = String.valueOf(geoBoundsCalculateBounds.getMinLatitude());
        bounds[1] = String.valueOf(geoBoundsCalculateBounds.getMaxLatitude());
        bounds[2] = String.valueOf(geoBoundsCalculateBounds.getMinLongitude());
        bounds[3] = String.valueOf(geoBoundsCalculateBounds.getMaxLongitude());
        Cursor houseCursor = AddressDatabaseHelper.getInstance(context).runQuery("SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?", bounds);
        ArrayList arrayList = new ArrayList();
        if (houseCursor != null) {
            GeocodingManager.getInstance().addSecondaryCursor(houseCursor);
            arrayList.addAll(readHouseAddresses(houseCursor));
            if (!houseCursor.isClosed()) {
                houseCursor.close();
            }
            GeocodingManager.getInstance().removeSecondaryCursor(houseCursor);
        }
        ErrorLogger.getInstance().logDebug(LocalAddressSearch.class, "LOCAL_DB", String.format(Locale.US, "", Double.valueOf(geoPosition.getLatitude()), Double.valueOf(geoPosition.getLongitude()), Integer.valueOf(arrayList.size())));
        Cursor poiCursor = AddressDatabaseHelper.getInstance(context).runQuery("SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude FROM poi p INNER JOIN cities c ON p.city_id=c.id WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?", bounds);
        ArrayList arrayList2 = new ArrayList();
        if (poiCursor != null) {
            GeocodingManager.getInstance().addSecondaryCursor(poiCursor);
            arrayList2.addAll(readPoiAddresses(poiCursor));
            if (!poiCursor.isClosed()) {
                poiCursor.close();
            }
            GeocodingManager.getInstance().removeSecondaryCursor(poiCursor);
        }
        ErrorLogger.getInstance().logDebug(LocalAddressSearch.class, "LOCAL_DB", String.format(Locale.US, "", Double.valueOf(geoPosition.getLatitude()), Double.valueOf(geoPosition.getLongitude()), Integer.valueOf(arrayList2.size())));
        arrayList.addAll(arrayList2);
        return arrayList;
    }
}
