/*
 * Hands a NewAddressPresenter each of its seven collaborators, one static method per collaborator,
 * each storing its argument straight into the matching field. The setters share no state and need
 * no order. A field the caller never sets keeps whatever the presenter already held, and calling a
 * setter again replaces the earlier value.
 */
package app.address.view;

import app.analytics.AnalyticsManager;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import app.newaddresses.NewAddressManager;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import logging.ErrorLogger;

import com.zenrenix.obsavan.ui.new_addresses.NewAddressPresenter;

/**
 * Static setters that fill the fields of NewAddressPresenter one at a time. No argument is
 * null-checked.
 */
public abstract class NewAddressesFormInjector {
    /**
     * The write reaches into another package, so it depends on the presenter declaring these
     * fields public; narrowing their visibility breaks every setter here.
     */
    public static void setAnalyticsManager(NewAddressPresenter newAddressPresenter, AnalyticsManager analyticsManager) {
        newAddressPresenter.analyticsManager = analyticsManager;
    }

    public static void setClientInfoManager(NewAddressPresenter newAddressPresenter, ClientInfoManager clientInfoManager) {
        newAddressPresenter.clientInfoManager = clientInfoManager;
    }

    public static void setGeocodingManager(NewAddressPresenter newAddressPresenter, GeocodingManager geocodingManager) {
        newAddressPresenter.geocodingManager = geocodingManager;
    }

    public static void setLocationStore(NewAddressPresenter newAddressPresenter, LocationStore locationStore) {
        newAddressPresenter.locationStore = locationStore;
    }

    public static void setErrorLogger(NewAddressPresenter newAddressPresenter, ErrorLogger errorLogger) {
        newAddressPresenter.errorLogger = errorLogger;
    }

    public static void setNewAddressManager(NewAddressPresenter newAddressPresenter, NewAddressManager newAddressManager) {
        newAddressPresenter.newAddressManager = newAddressManager;
    }

    public static void setVtmCityManager(NewAddressPresenter newAddressPresenter, VtmCityManager vtmCityManager) {
        newAddressPresenter.vtmCityManager = vtmCityManager;
    }
}
