/*
 * Static setters, one per dependency, each assigning the given value straight to a package-visible
 * field of the presenter; they keep no state, need no call order among themselves, and store a
 * null value as is.
 */
package feedbacks;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.ui.feedbacks.FeedbackPresenter;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import logging.ErrorLogger;

/** Sets the FeedbackPresenter fields that app.di3.AppComponent injects. */
public abstract class FeedbackPresenterInjector {

    /**
     * Field names do not follow method names: the city manager lands in vtmGroupProvider, and each
     * other setter fills its matching *Provider field.
     */
    public static void injectVtmCityManager(FeedbackPresenter target, VtmCityManager value) {
        target.vtmGroupProvider = value;
    }

    public static void injectTaxiCompanyRepository(FeedbackPresenter target, TaxiCompanyRepository value) {
        target.taxiCompanyProvider = value;
    }

    public static void injectAnalytics(FeedbackPresenter target, AnalyticsManager value) {
        target.analyticsProvider = value;
    }

    public static void injectClientInfoManager(FeedbackPresenter target, ClientInfoManager value) {
        target.clientInfoProvider = value;
    }

    public static void injectLogger(FeedbackPresenter target, ErrorLogger value) {
        target.loggingProvider = value;
    }

    public static void injectAuthManager(FeedbackPresenter target, AuthManager value) {
        target.authProvider = value;
    }

    public static void injectOrderFacade(FeedbackPresenter target, OrderFacade value) {
        target.orderProvider = value;
    }
}
