package tariffs;

import app.analytics.AnalyticsManager;

import com.zenrenix.obsavan.ui.tariffs.TariffsPresenter;

import company.cache.TaxiCompanyRepository;

import logging.ErrorLogger;

import app.vtm.selection.VtmCityManager;

/**
 * setModel sets analyticsProvider, setPresenter sets loggingProvider, setNavigator sets
 * taxiCompanyProvider and setSettings sets vtmGroupProvider on a TariffsPresenter.
 */
public abstract class TariffsPresenterInjector {

    public static void setModel(TariffsPresenter target, AnalyticsManager analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void setPresenter(TariffsPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }

    public static void setNavigator(TariffsPresenter target, TaxiCompanyRepository taxiCompanyProvider) {
        target.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setSettings(TariffsPresenter target, VtmCityManager vtmGroupProvider) {
        target.vtmGroupProvider = vtmGroupProvider;
    }
}
