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
 * Writes FavoriteAddressPresenter fields directly, not FavoriteActivity fields. The field set
 * follows the parameter type, not the method name. For example, setNavigator fills
 * jaldaToProvider, and setSettings fills orderProvider. Nothing checks for null.
 */
public abstract class FavoriteActivityInjector {
    public static void setAddressPresenter(FavoriteAddressPresenter instance, AnalyticsManager value) {
        instance.analyticsProvider = value;
    }

    public static void setAddressInteractor(FavoriteAddressPresenter instance, ClientInfoManager value) {
        instance.clientInfoProvider = value;
    }

    public static void setAddressRouter(FavoriteAddressPresenter instance, GeocodingManager value) {
        instance.geocodingProvider = value;
    }

    public static void setResources(FavoriteAddressPresenter instance, ErrorLogger value) {
        instance.loggingProvider = value;
    }

    public static void setMapInteractor(FavoriteAddressPresenter instance, NewAddressManager value) {
        instance.newAddressProvider = value;
    }

    public static void setSettings(FavoriteAddressPresenter instance, OrderFacade value) {
        instance.orderProvider = value;
    }

    public static void setSavedAddressesProvider(FavoriteAddressPresenter instance, SavedAddressesProvider value) {
        instance.savedAddressProvider = value;
    }

    public static void setNavigator(FavoriteAddressPresenter instance, JaldaToRepository value) {
        instance.jaldaToProvider = value;
    }

    public static void setAnalytics(FavoriteAddressPresenter instance, VtmCityManager value) {
        instance.vtmProvider = value;
    }
}
