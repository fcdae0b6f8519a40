package pin2;

import app.analytics.AnalyticsManager;
import app.payment.PaymentManager;
import app.push2.PushMessageHandler;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import logging.ErrorLogger;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

/**
 * Static setters for PinPresenter dependency fields. Method names do not match the fields:
 * setDialogManager fills analyticsProvider with an AnalyticsManager, and setNetworkProvider fills
 * pushProvider. Go by parameter type.
 */
public abstract class PinCodePresenterInjector {
	public static void setDialogManager(final PinPresenter target,
										final AnalyticsManager publisher) {
		target.analyticsProvider = publisher;
	}

	public static void setApplicationProvider(final PinPresenter target,
											  final ApplicationProvider publisher) {
		target.applicationProvider = publisher;
	}

	public static void setRouter(final PinPresenter target, final AuthManager publisher) {
		target.authProvider = publisher;
	}

	public static void setTimerProvider(final PinPresenter target,
										final ClientInfoManager publisher) {
		target.clientProvider = publisher;
	}

	public static void setLogger(final PinPresenter target, final ErrorLogger publisher) {
		target.loggingProvider = publisher;
	}

	public static void setResourceProvider(final PinPresenter target,
										   final PaymentManager publisher) {
		target.paymentProvider = publisher;
	}

	public static void setNetworkProvider(final PinPresenter target,
										  final PushMessageHandler publisher) {
		target.pushProvider = publisher;
	}
}
