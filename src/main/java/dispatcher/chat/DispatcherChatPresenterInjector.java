/*
 * Static setters that give a DispatcherChatPresenter its collaborators: error logging, analytics,
 * geocoding, location, client info, orders, city selection and taxi companies. Each writes one
 * field with no checks. The field names differ from the setter names; for example,
 * injectLocationStore fills locationProvider.
 */
package dispatcher.chat;

import app.analytics.AnalyticsManager;

import app.geocoding.GeocodingManager;

import app.location.LocationStore;

import app.order.OrderFacade;

import clientinfo.ClientInfoManager;

import company.cache.TaxiCompanyRepository;

import app.vtm.selection.VtmCityManager;

import logging.ErrorLogger;

import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatPresenter;

public abstract class DispatcherChatPresenterInjector {
    /**
     * Any setter called twice keeps only the later value; none of them reads or checks the field
     * first.
     */
    public static void injectErrorLogger(final DispatcherChatPresenter instance,
                                         final ErrorLogger errorLogger) {
        instance.loggingProvider = errorLogger;
    }

    public static void injectAnalyticsManager(final DispatcherChatPresenter instance,
                                              final AnalyticsManager analyticsManager) {
        instance.analyticsProvider = analyticsManager;
    }

    public static void injectGeocodingManager(final DispatcherChatPresenter instance,
                                              final GeocodingManager geocodingManager) {
        instance.geocodingProvider = geocodingManager;
    }

    public static void injectLocationStore(final DispatcherChatPresenter instance,
                                           final LocationStore locationStore) {
        instance.locationProvider = locationStore;
    }

    public static void injectClientInfoManager(final DispatcherChatPresenter instance,
                                               final ClientInfoManager clientInfoManager) {
        instance.clientInfoProvider = clientInfoManager;
    }

    public static void injectOrderFacade(final DispatcherChatPresenter instance,
                                         final OrderFacade orderFacade) {
        instance.orderProvider = orderFacade;
    }

    public static void injectVtmCityManager(final DispatcherChatPresenter instance,
                                            final VtmCityManager vtmCityManager) {
        // The VtmCityManager lands in the field named vtmGroupProvider, so search by that field
        // name when tracing its use in the presenter.
        instance.vtmGroupProvider = vtmCityManager;
    }

    public static void injectTaxiCompanyRepository(final DispatcherChatPresenter instance,
                                                   final TaxiCompanyRepository taxiCompanyRepository) {
        // The TaxiCompanyRepository is stored as taxiCompanyProvider.
        instance.taxiCompanyProvider = taxiCompanyRepository;
    }
}
