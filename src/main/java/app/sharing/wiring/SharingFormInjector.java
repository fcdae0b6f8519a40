/*
 * Stores four collaborators into a ReferralSharePresenter, with no shared state and no required
 * order. Setter and field names differ: for instance, setErrorLogger fills loggingProvider and
 * setPromoCodeController fills promotionProvider. Trace a presenter dependency back by its field
 * name.
 */
package app.sharing.wiring;

import app.analytics.AnalyticsManager;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import logging.ErrorLogger;

import com.zenrenix.obsavan.ui.sharing.ReferralSharePresenter;

/**
 * Each setter assigns one dependency.
 */
public abstract class SharingFormInjector {
    public static void setAnalyticsManager(ReferralSharePresenter referralSharePresenter, AnalyticsManager analyticsManager) {
        referralSharePresenter.analyticsProvider = analyticsManager;
    }

    public static void setErrorLogger(ReferralSharePresenter referralSharePresenter, ErrorLogger errorLogger) {
        referralSharePresenter.loggingProvider = errorLogger;
    }

    public static void setPaymentManager(ReferralSharePresenter referralSharePresenter, PaymentManager paymentProvider) {
        referralSharePresenter.paymentProvider = paymentProvider;
    }

    public static void setPromoCodeController(ReferralSharePresenter referralSharePresenter, PromoCodeController promoCodeController) {
        referralSharePresenter.promotionProvider = promoCodeController;
    }
}
