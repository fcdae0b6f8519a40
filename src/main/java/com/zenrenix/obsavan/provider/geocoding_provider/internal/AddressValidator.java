package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * Checks a saved address before it is offered again. With checkCoordinates the address needs a
 * position inside the valid latitude and longitude ranges; without it, a non-blank title, and with
 * strict also a non-blank subtitle.
 */
public final class AddressValidator {

    private AddressValidator() {
    }

    public static boolean isValid(HistoryAddress address, boolean checkCoordinates, boolean strict) {
        if (address == null) return false;
        if (checkCoordinates) {
            return address.withCoordinates()
                    && Math.abs(address.getLatitude()) <= 90 && Math.abs(address.getLongitude()) <= 180;
        }
        if (TextUtils.isEmpty(address.getTitle()) || address.getTitle().trim().isEmpty()) return false;
        return !strict || (!TextUtils.isEmpty(address.getSubtitle()) && !address.getSubtitle().trim().isEmpty());
    }
}
