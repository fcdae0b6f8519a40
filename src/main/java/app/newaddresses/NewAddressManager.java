/*
 * Holds process-wide state for new-address areas and suggestions behind a lazily created
 * singleton, and wraps blocking network manager calls. Area lists are read from NewAddressSettings
 * when first needed and cached in addresses. Suggestions are checked against those areas with
 * point-in-polygon tests and collected in suggestedAddresses. The Single-returning methods defer
 * each blocking call until subscription, and loadContainer also caches the fetched container.
 */
package app.newaddresses;

import app.geocoding.GeocodingManager;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.new_addresses.internal.NewAddressNetworkManager;
import com.zenrenix.obsavan.provider.new_addresses.internal.NewAddressSettings;
import com.zenrenix.obsavan.provider.new_addresses.internal.NewAddressUtils;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.ArrayUtils;

import io.reactivex.rxjava3.core.Single;

import geo.markers.GeoQuad;

import logging.ErrorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewAddressManager {

    /**
     * Volatile so that a thread reading a non-null instance outside the lock sees a fully built
     * object; the double-checked locking in getInstance creates at most one instance.
     */
    public static volatile NewAddressManager instance;

    public static NewAddressManager getInstance() {
        if (instance == null) {
            synchronized (NewAddressManager.class) {
                if (instance == null) {
                    instance = new NewAddressManager();
                }
            }
        }
        return instance;
    }

    public final NewAddressNetworkManager networkManager = new NewAddressNetworkManager();
    /**
     * Raw list of area point lists, filled lazily from NewAddressSettings by getAddresses; each
     * element is cast to a List when it is tested.
     */
    public List addresses;
    public List suggestedAddresses;
    public NewAddressContainer container;
    public NewAddress address;
    /**
     * Starts as UNKNOWN, and setAddressState maps null back to UNKNOWN; filterByState and
     * sortByState pass on whatever value is held, including null after resetState.
     */
    public NewAddress.NewAddressState addressState = NewAddress.NewAddressState.UNKNOWN;
    public AddressBeforeCreating addressBeforeCreating;
    public GeoQuad listener;

    /**
     * Used as the map step in loadContainer: it caches the container and passes the same object
     * downstream.
     */
    public final NewAddressContainer storeContainer(NewAddressContainer newContainer) {
        container = newContainer;
        return newContainer;
    }

    /**
     * Blocking network calls: the three check methods delegate to updateAddress, to addAddress
     * with the priority, and to deleteAddress, and any IOException propagates to the caller.
     */
    public final Boolean checkAddress(NewAddress address) throws IOException {
        return networkManager.updateAddress(address);
    }

    /**
     * Returns false for a null address, an address without coordinates, or a null or empty point
     * list; otherwise the polygon test decides.
     */
    public final boolean isAddressInList(SuggestedAddress address, List list) {
        if (address != null && address.withCoordinates()) {
            if (ArrayUtils.isNullOrEmpty(list)) return false;
            return NewAddressUtils.isInsidePolygon(address, list);
        }
        return false;
    }

    public final NewAddressContainer fetchContainer(String code) throws IOException {
        return networkManager.getNewAddresses(code);
    }

    /**
     * True when the address lies inside any cached area. It reads the cache as is without loading
     * it, so it returns false until getAddresses or hasSuggestions has filled the cache.
     */
    public final boolean isAddressMatching(SuggestedAddress address) {
        if (address != null && address.withCoordinates()) {
            if (ArrayUtils.isNullOrEmpty(addresses)) return false;
            for (Object addr : addresses) {
                List geoPoints = (List) addr;
                if (isAddressInList(address, geoPoints)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Boolean checkAddressByIndex(NewAddress address, int priority) throws IOException {
        return networkManager.addAddress(address, priority);
    }

    public final Boolean checkAddressFull(NewAddress address) throws IOException {
        return networkManager.deleteAddress(address);
    }

    /**
     * Nothing runs until subscription; an IOException from fetchContainer becomes the Single's
     * error and leaves container unchanged.
     */
    public Single loadContainer(String code) {
        return Single.fromCallable(() -> fetchContainer(code))
                .map(this::storeContainer);
    }

    public void setAddressBeforeCreating(AddressBeforeCreating addressBeforeCreating) {
        this.addressBeforeCreating = addressBeforeCreating;
    }

    /**
     * Appends to suggestedAddresses instead of replacing it, so repeated calls add up until
     * clearSuggestions runs. Null entries and entries flagged by isNnrecognized are skipped. A
     * call with an empty list still creates the empty list.
     */
    public void filterSuggestions(List list) {
        if (suggestedAddresses == null) suggestedAddresses = new ArrayList();
        if (ArrayUtils.isNullOrEmpty(list)) return;
        for (Object item : list) {
            SuggestedAddress suggestedAddress = (SuggestedAddress) item;
            if (suggestedAddress == null || suggestedAddress.isNnrecognized()) continue;
            if (isAddressMatching(suggestedAddress)) {
                suggestedAddresses.add(suggestedAddress);
            }
        }
    }

    public void setAddress(NewAddress newAddress) {
        address = newAddress;
    }

    public void setAddressState(NewAddress.NewAddressState newAddressState) {
        addressState = newAddressState != null ? newAddressState
                : NewAddress.NewAddressState.UNKNOWN;
    }

    public void setListener(GeoQuad geoQuad) {
        this.listener = geoQuad;
    }

    /**
     * True only when the settings flag is on and the current provider type is one of the eleven
     * sources listed; any other type, including null, gives false.
     */
    public boolean isGeocodingAvailable() {
        GeocodingFacade.GeocodingSource type = GeocodingManager.getInstance().getProviderType();
        boolean tmOptionAvailable = NewAddressSettings.isShowDbHousesAndPointsOnMap();

        boolean containsTmData = type == GeocodingFacade.GeocodingSource.TAXI_MASTER
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_YANDEX
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_YANDEX
                || type == GeocodingFacade.GeocodingSource.GOOGLE
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM
                || type == GeocodingFacade.GeocodingSource.TAXI_MASTER_AND_MAP_MD;

        return tmOptionAvailable && containsTmData;
    }

    public List filterByState(List list) {
        return NewAddressUtils.filterByState(list, addressState);
    }

    public List sortByState(List list) {
        return NewAddressUtils.toGeoPositions(list, addressState);
    }

    /**
     * Each async variant wraps the matching blocking call in Single.fromCallable and defers it to
     * subscription, so subscribeOn decides which thread does the network work.
     */
    public Single checkAddressAsync(NewAddress address) {
        return Single.fromCallable(() -> checkAddress(address));
    }

    public Single checkAddressFullAsync(NewAddress address) {
        return Single.fromCallable(() -> checkAddressFull(address));
    }

    public Single checkAddressWithRadius(NewAddress address, int priority) {
        return Single.fromCallable(() -> checkAddressByIndex(address, priority));
    }

    public void clearContainer() {
        container = null;
    }

    public void clearSuggestions() {
        suggestedAddresses = null;
    }

    public void resetState() {
        addressState = null;
        address = null;
        addressBeforeCreating = null;
    }

    /**
     * Loads the areas if the cache is empty, then reports whether at least one area has points; if
     * loading fails the cache stays empty and the result is false.
     */
    public boolean hasSuggestions() {
        if (ArrayUtils.isNullOrEmpty(addresses)) getAddresses();
        if (ArrayUtils.isNullOrEmpty(addresses)) return false;
        for (Object addr : addresses) {
            List geoPoints = (List) addr;
            if (!ArrayUtils.isNullOrEmpty(geoPoints)) {
                return true;
            }
        }
        return false;
    }

    public int getAddressCount() {
        return NewAddressSettings.getBonusSum();
    }

    public AddressBeforeCreating getAddressBeforeCreating() {
        return addressBeforeCreating;
    }

    /**
     * Any Throwable from reading settings is logged and null is returned, so callers must handle
     * null as well as an empty list; a non-empty cache is returned without reading settings again.
     */
    public List getAddresses() {
        try {
            if (ArrayUtils.isNullOrEmpty(addresses)) {
                addresses = NewAddressSettings.getAreas();
            }
            return addresses;
        } catch (Throwable t) {
            ErrorLogger.getInstance().log(t);
            return null;
        }
    }

    public NewAddressContainer getContainer() {
        return container;
    }

    /**
     * A null or empty input gives a new empty list rather than null.
     */
    public List sortAddresses(List list) {
        if (ArrayUtils.isNullOrEmpty(list)) return new ArrayList();
        return NewAddressUtils.toAddressesBeforeCreating(list);
    }

    public NewAddress getAddress() {
        return address;
    }

    /**
     * After clearSuggestions this returns an empty list through sortAddresses.
     */
    public List getFilteredSuggestions() {
        return sortAddresses(suggestedAddresses);
    }

    public String getAddressFilter() {
        return NewAddressSettings.getComment();
    }

    public boolean isAddressSearchEnabled() {
        return NewAddressSettings.isUsePoints();
    }
}
