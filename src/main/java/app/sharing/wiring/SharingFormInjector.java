package app.sharing.wiring;

import app.analytics.AnalyticsManager;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import logging.ErrorLogger;

import com.zenrenix.obsavan.ui.sharing.ReferralSharePresenter;

/**
 * Each setter assigns one dependency, and the method names do not describe the field.
 * setSharingRouter sets paymentProvider, for example.
 */
public abstract class SharingFormInjector {
    public static void setSharingPresenter(ReferralSharePresenter referralSharePresenter, AnalyticsManager analyticsManager) {
        referralSharePresenter.analyticsProvider = analyticsManager;
    }

    public static void setSharingValidator(ReferralSharePresenter referralSharePresenter, ErrorLogger errorLogger) {
        referralSharePresenter.loggingProvider = errorLogger;
    }

    public static void setSharingRouter(ReferralSharePresenter referralSharePresenter, PaymentManager paymentProvider) {
        referralSharePresenter.paymentProvider = paymentProvider;
    }

    public static void setSharingStore(ReferralSharePresenter referralSharePresenter, PromoCodeController promoCodeController) {
        referralSharePresenter.promotionProvider = promoCodeController;
    }
}
