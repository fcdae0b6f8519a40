/*
 * Keeps the ids of finished bundles as a string set under one preferences key; each add reads the
 * stored set, copies it into a new HashSet, adds the id as a string and writes the whole set back.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import app.preferences.AppPreferences;

import java.util.HashSet;
import java.util.Set;

public abstract class FinishedBundlesStore {

    // -------- helpers --------
    public static void addFinishedBundle(long id) {
        // Ids of zero or below are ignored.
        if (id > 0) {
            Set<String> finished = new HashSet<>(getFinishedBundles());
            finished.add(String.valueOf(id));
            AppPreferences.putStringSet("finished_bundles", finished);
        }
    }

    public static void clearFinishedBundles() {
        AppPreferences.remove("finished_bundles");
    }

    public static Set<String> getFinishedBundles() {
        return AppPreferences.getStringSet("finished_bundles");
    }
}
