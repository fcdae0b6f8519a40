/*
 * Stores, for each vtmKey, a set of finished sharing order ids as strings in AppPreferences under
 * "FinishedSharingOrders" plus the key. Add and remove read the stored set, change a copy and
 * write the whole set back. Ids of zero or below are ignored.
 */
package com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal;

import app.preferences.AppPreferences;

import java.util.HashSet;
import java.util.Set;

public abstract class FinishedSharingOrders {

    public static void addFinishedOrder(long orderId, String vtmKey) {
        if ( orderId > 0) {
            // Working on a copy and writing it back means an id already present leaves the stored
            // set unchanged.
            Set<String> orders = new HashSet(getFinishedOrders(vtmKey));
            orders.add(String.valueOf(orderId));
            AppPreferences.putStringSet("FinishedSharingOrders" + vtmKey, orders);
        }
    }

    public static void removeFinishedOrder(long orderId, String vtmKey) {
        if ( orderId > 0) {
            Set<String> orders = new HashSet<>(getFinishedOrders(vtmKey));
            orders.remove(String.valueOf(orderId));
            AppPreferences.putStringSet("FinishedSharingOrders" + vtmKey, orders);
        }
    }

    public static Set<String> getFinishedOrders(String vtmKey) {
        return AppPreferences.getStringSet2("FinishedSharingOrders" + vtmKey);
    }

    /**
     * Removes the stored set for this vtmKey only; sets kept under other keys stay.
     */
    public static void clearFinishedOrders(String vtmKey) {
        AppPreferences.remove("FinishedSharingOrders" + vtmKey);
    }

}
