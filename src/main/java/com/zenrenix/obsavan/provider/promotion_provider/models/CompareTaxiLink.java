/*
 * Holds one process-wide set of trip inputs behind a lazily created singleton: pickup and
 * destination addresses, a crew type id and two partner strings. Callers fill it through the
 * setters and read it back later. destroy() drops the object, so the next getInstance() call
 * starts again from empty fields.
 */
package com.zenrenix.obsavan.provider.promotion_provider.models;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

@Keep
public class CompareTaxiLink {

    /**
     * Volatile so that the double-checked creation in getInstance() hands a fully built object to
     * other threads.
     */
    private static volatile CompareTaxiLink instance;

    public static void destroy() {
        instance = null;
    }

    public static CompareTaxiLink getInstance() {
        // The outer check skips the lock once an instance exists. The inner check, inside the
        // lock, stops two threads that both saw null from each creating an object.
        if (instance == null) {
            synchronized (CompareTaxiLink.class) {
                if (instance == null) {
                    instance = new CompareTaxiLink();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike getInstance(), this never creates the object, so it reports false after destroy()
     * until the next getInstance() call.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    private AddressBeforeCreating addressFrom;
    private AddressBeforeCreating addressTo;
    private int crewTypeId;
    private String partnerCode;
    private String partnerId;

    public AddressBeforeCreating getAddressFrom() {
        return addressFrom;
    }

    public Location getAddressFromLocation() {
        // Always returns a Location object; with no pickup address its coordinates stay at the
        // Location defaults rather than being null.
        Location location = new Location("dumb_provider");
        if (addressFrom != null) {
            location.setLatitude(addressFrom.getLatitude());
            location.setLongitude(addressFrom.getLongitude());
        }
        return location;
    }

    public AddressBeforeCreating getAddressTo() {
        return addressTo;
    }
    @NonNull
    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setAddressFrom(AddressBeforeCreating addressFrom) {
        this.addressFrom = addressFrom;
    }

    public void setAddressTo(AddressBeforeCreating addressTo) {
        this.addressTo = addressTo;
    }

    public void setCrewTypeId(@NonNull int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
