/*
 * Static field injection for a TariffsPresenter. Each setter writes one dependency directly into
 * the given presenter's field with no checks, so the calls may come in any order.
 */
package tariffs;

import app.analytics.AnalyticsManager;

import com.zenrenix.obsavan.ui.tariffs.TariffsPresenter;

import company.cache.TaxiCompanyRepository;

import logging.ErrorLogger;

import app.vtm.selection.VtmCityManager;

/**
 * setAnalyticsManager sets analyticsProvider, setErrorLogger sets loggingProvider,
 * setTaxiCompanyRepository sets taxiCompanyProvider and setVtmCityManager sets vtmGroupProvider
 * on a TariffsPresenter.
 */
public abstract class TariffsPresenterInjector {

    /**
     * A later call overwrites the earlier value, and a null argument is stored as it is, for this
     * setter and the three below.
     */
    public static void setAnalyticsManager(TariffsPresenter target, AnalyticsManager analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void setErrorLogger(TariffsPresenter target, ErrorLogger loggingProvider) {
        target.loggingProvider = loggingProvider;
    }

    public static void setTaxiCompanyRepository(TariffsPresenter target, TaxiCompanyRepository taxiCompanyProvider) {
        target.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setVtmCityManager(TariffsPresenter target, VtmCityManager vtmGroupProvider) {
        target.vtmGroupProvider = vtmGroupProvider;
    }
}
