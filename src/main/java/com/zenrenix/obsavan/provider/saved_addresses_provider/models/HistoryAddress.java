package com.zenrenix.obsavan.provider.saved_addresses_provider.models;

import androidx.annotation.Keep;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the addresses table: an address the client went to (history) or, when it has a name,
 * a favorite. Rows with the same hash (title, subtitle and entrance) are one address, whose count
 * grows with each trip.
 */
@Keep
@Entity(tableName = "addresses")
public class HistoryAddress {

    /** The row id; null until the row is stored. */
    @PrimaryKey(autoGenerate = true)
    public Integer id;
    public String title;
    public String subtitle;
    public String entranceNumber;
    public double lat;
    public double lon;
    public String obtainedFrom;
    public int count = 1;
    public Date lastTripDate = new Date();
    public String hash;
    public String name;
    /** 1 when the address is a point of interest. */
    public int isPoi;
    /** 1 when the point of interest is a clean one (no street address). */
    public int isCleanPoi;
    public String cleanCity;

    public HistoryAddress() {
    }

    @Ignore
    public HistoryAddress(AddressBeforeCreating address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        entranceNumber = address.getEntranceNumber();
        lat = address.getLatitude();
        lon = address.getLongitude();
        obtainedFrom = address.getObtainedFrom();
        id = address.getDatabaseId();
        name = address.getName();
        isPoi = address.getPoi() != null ? 1 : 0;
        isCleanPoi = address.isCleanPoi() ? 1 : 0;
        cleanCity = address.getCleanCity();
        hash = makeHash();
    }

    @Ignore
    public HistoryAddress(ClientInfo.Favourite favourite) {
        title = favourite.getTitle();
        subtitle = favourite.getSubtitle();
        entranceNumber = favourite.getEntrance();
        lat = favourite.getLatitude();
        lon = favourite.getLongitude();
        name = favourite.getName();
        hash = makeHash();
    }

    private String makeHash() {
        return (String.valueOf(title) + '|' + subtitle + '|' + entranceNumber).toLowerCase(Locale.ROOT);
    }

    /** Same title, subtitle and entrance, letter case aside. */
    public boolean isTheSameAddress(HistoryAddress other) {
        return other != null && makeHash().equals(other.makeHash());
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public boolean withCoordinates() {
        return lat != 0.0 || lon != 0.0;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsPoi() {
        return isPoi;
    }

    public boolean getIsPoiObject() {
        return isPoi == 1;
    }

    public int getIsCleanPoi() {
        return isCleanPoi;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    /** History order: the latest trip first. */
    public static class HistoryComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            return compareDates(b.lastTripDate, a.lastTripDate);
        }
    }

    /** Favorites by name, letter case aside. */
    public static class FavoritesComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
        }
    }

    /** The most used first, then the latest trip. */
    public static class SortComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            int byCount = Integer.compare(b.count, a.count);
            return byCount != 0 ? byCount : compareDates(b.lastTripDate, a.lastTripDate);
        }
    }

    /** As SortComparator. */
    public static class AddressComparator extends SortComparator {
    }

    private static int compareDates(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
