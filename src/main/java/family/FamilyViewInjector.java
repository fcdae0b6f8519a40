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
 * Static setters for FamilyAccountPresenter dependency fields. A method's name does not say which
 * field it fills, so match by parameter type. For example, setDialogManager fills
 * analyticsProvider and setRouter fills authProvider. Each call overwrites the field with the
 * value given.
 */
public abstract class FamilyViewInjector {
	public static void setDialogManager(final FamilyAccountPresenter target,
										final AnalyticsManager publisher) {
		target.analyticsProvider = publisher;
	}

	public static void setApplicationProvider(final FamilyAccountPresenter target,
											  final ApplicationProvider publisher) {
		target.applicationProvider = publisher;
	}

	public static void setRouter(final FamilyAccountPresenter target, final AuthManager publisher) {
		target.authProvider = publisher;
	}

	public static void setTimerProvider(final FamilyAccountPresenter target,
										final ClientInfoManager publisher) {
		target.clientInfoProvider = publisher;
	}

	public static void setLogger(final FamilyAccountPresenter target, final ErrorLogger publisher) {
		target.loggingProvider = publisher;
	}

	public static void setLocationProvider(final FamilyAccountPresenter target,
										   final OrderFacade publisher) {
		target.orderProvider = publisher;
	}

	public static void setResourceProvider(final FamilyAccountPresenter target,
										   final PaymentManager publisher) {
		target.paymentProvider = publisher;
	}
}
