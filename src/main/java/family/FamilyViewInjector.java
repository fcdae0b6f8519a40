/*
 * Seven setters, one per dependency, with no null checks and no required order among them. A null
 * argument therefore leaves the field null. Several field names differ from the type they receive.
 */
package family;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import logging.ErrorLogger;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.ui.family.FamilyAccountPresenter;

/**
 * Static setters for FamilyAccountPresenter dependency fields. Each call overwrites the field with
 * the value given.
 */
public abstract class FamilyViewInjector {
	public static void setAnalyticsManager(final FamilyAccountPresenter target,
										final AnalyticsManager analyticsManager) {
		// The field is named analyticsProvider although it receives an AnalyticsManager; auth,
		// client info, logger and payment follow the same pattern.
		target.analyticsProvider = analyticsManager;
	}

	public static void setApplicationProvider(final FamilyAccountPresenter target,
											  final ApplicationProvider applicationProvider) {
		target.applicationProvider = applicationProvider;
	}

	public static void setAuthManager(final FamilyAccountPresenter target, final AuthManager authManager) {
		target.authProvider = authManager;
	}

	public static void setClientInfoManager(final FamilyAccountPresenter target,
										final ClientInfoManager clientInfoManager) {
		target.clientInfoProvider = clientInfoManager;
	}

	public static void setLogger(final FamilyAccountPresenter target, final ErrorLogger errorLogger) {
		target.loggingProvider = errorLogger;
	}

	public static void setOrderFacade(final FamilyAccountPresenter target,
										   final OrderFacade orderFacade) {
		// orderProvider receives an OrderFacade instance.
		target.orderProvider = orderFacade;
	}

	public static void setPaymentManager(final FamilyAccountPresenter target,
										   final PaymentManager paymentManager) {
		target.paymentProvider = paymentManager;
	}
}
