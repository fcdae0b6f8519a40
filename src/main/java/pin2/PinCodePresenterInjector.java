/*
 * The setters target the PinPresenter class, not the PinCodePresenter interface. Each overwrites
 * one field with no null check, and they can run in any order.
 */
package pin2;

import app.analytics.AnalyticsManager;
import app.payment.PaymentManager;
import app.push2.PushMessageHandler;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import logging.ErrorLogger;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

/**
 * Static setters for PinPresenter dependency fields.
 */
public abstract class PinCodePresenterInjector {
	public static void setAnalyticsManager(final PinPresenter target,
										final AnalyticsManager analyticsManager) {
		target.analyticsProvider = analyticsManager;
	}

	public static void setApplicationProvider(final PinPresenter target,
											  final ApplicationProvider applicationProvider) {
		target.applicationProvider = applicationProvider;
	}

	public static void setAuthManager(final PinPresenter target, final AuthManager authManager) {
		target.authProvider = authManager;
	}

	public static void setClientInfoManager(final PinPresenter target,
										final ClientInfoManager clientInfoManager) {
		// The client info manager goes into a field named clientProvider, not clientInfoProvider
		// as in the family presenter.
		target.clientProvider = clientInfoManager;
	}

	public static void setLogger(final PinPresenter target, final ErrorLogger errorLogger) {
		target.loggingProvider = errorLogger;
	}

	public static void setPaymentManager(final PinPresenter target,
										   final PaymentManager paymentManager) {
		target.paymentProvider = paymentManager;
	}

	public static void setPushMessageHandler(final PinPresenter target,
										  final PushMessageHandler pushMessageHandler) {
		// The push message handler is stored as pushProvider.
		target.pushProvider = pushMessageHandler;
	}
}
