/*
 * Nine static setters fill a FavoriteAddressPresenter's service fields one at a time. Each writes
 * a distinct field, so the call order doesn't matter, and a repeated call overwrites the earlier
 * value.
 */
package favorite;

import app.analytics.AnalyticsManager;

import app.geocoding.GeocodingManager;

import app.newaddresses.NewAddressManager;

import app.order.OrderFacade;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.favorite.FavoriteAddressPresenter;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

/**
 * Writes FavoriteAddressPresenter fields directly, not FavoriteActivity fields. Nothing checks for
 * null.
 */
public abstract class FavoriteActivityInjector {
    public static void setAnalyticsManager(FavoriteAddressPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setClientInfoManager(FavoriteAddressPresenter instance, ClientInfoManager value) {
        instance.clientInfoProvider = value;
    }

    public static void setGeocodingManager(FavoriteAddressPresenter instance, GeocodingManager value) {
        instance.geocodingProvider = value;
    }

    /**
     * The ErrorLogger is stored in loggingProvider, the same field name AboutPresenterBinder uses.
     */
    public static void setErrorLogger(FavoriteAddressPresenter instance, ErrorLogger value) {
        instance.loggingProvider = value;
    }

    public static void setNewAddressManager(FavoriteAddressPresenter instance, NewAddressManager value) {
        instance.newAddressProvider = value;
    }

    /**
     * The OrderFacade is stored in orderProvider.
     */
    public static void setOrderFacade(FavoriteAddressPresenter instance, OrderFacade value) {
        instance.orderProvider = value;
    }

    /**
     * The type is a provider, while the field is named savedAddressProvider.
     */
    public static void setSavedAddressesProvider(FavoriteAddressPresenter instance, SavedAddressesProvider value) {
        instance.savedAddressProvider = value;
    }

    /**
     * The JaldaToRepository is stored in jaldaToProvider.
     */
    public static void setJaldaToRepository(FavoriteAddressPresenter instance, JaldaToRepository value) {
        instance.jaldaToProvider = value;
    }

    /**
     * The VtmCityManager is stored in vtmProvider, while AboutPresenterBinder stores the same type
     * in vtmGroupProvider.
     */
    public static void setVtmCityManager(FavoriteAddressPresenter instance, VtmCityManager value) {
        instance.vtmProvider = value;
    }
}
