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
 * Static setters that fill the fields of NewAddressPresenter one at a time. The method names do
 * not match what they set: setAddressTimer assigns vtmCityManager, for example. No argument is
 * null-checked.
 */
public abstract class NewAddressesFormInjector {
    public static void setAddressPresenter(NewAddressPresenter newAddressPresenter, AnalyticsManager analyticsManager) {
        newAddressPresenter.analyticsManager = analyticsManager;
    }

    public static void setAddressStore(NewAddressPresenter newAddressPresenter, ClientInfoManager clientInfoManager) {
        newAddressPresenter.clientInfoManager = clientInfoManager;
    }

    public static void setAddressRouter(NewAddressPresenter newAddressPresenter, GeocodingManager geocodingManager) {
        newAddressPresenter.geocodingManager = geocodingManager;
    }

    public static void setAddressMapper(NewAddressPresenter newAddressPresenter, LocationStore locationStore) {
        newAddressPresenter.locationStore = locationStore;
    }

    public static void setAddressValidator(NewAddressPresenter newAddressPresenter, ErrorLogger errorLogger) {
        newAddressPresenter.errorLogger = errorLogger;
    }

    public static void setAddressFormatter(NewAddressPresenter newAddressPresenter, NewAddressManager newAddressManager) {
        newAddressPresenter.newAddressManager = newAddressManager;
    }

    public static void setAddressTimer(NewAddressPresenter newAddressPresenter, VtmCityManager vtmCityManager) {
        newAddressPresenter.vtmCityManager = vtmCityManager;
    }
}
