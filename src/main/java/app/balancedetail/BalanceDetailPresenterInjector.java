/*
 * Static setters that hand a BalanceDetailPresenter its collaborators (error logging, push
 * handling, analytics, client info and auth), each writing one field directly, with no null check
 * and no required order between them.
 */
package app.balancedetail;

import app.analytics.AnalyticsManager;

import clientinfo.ClientInfoManager;

import config.AuthManager;

import logging.ErrorLogger;

import app.push2.PushMessageHandler;

import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailPresenter;

public abstract class BalanceDetailPresenterInjector {
    /**
     * Like the other setters here, a second call replaces the value set by the first.
     */
    public static void injectLoggingProvider(final BalanceDetailPresenter instance,
                                             final ErrorLogger loggingProvider) {
        instance.loggingProvider = loggingProvider;
    }

    public static void injectPushProvider(final BalanceDetailPresenter instance,
                                          final PushMessageHandler pushProvider) {
        instance.pushProvider = pushProvider;
    }

    public static void injectAnalyticsProvider(final BalanceDetailPresenter instance,
                                               final AnalyticsManager analyticsProvider) {
        instance.analyticsProvider = analyticsProvider;
    }

    public static void injectClientProvider(final BalanceDetailPresenter instance,
                                            final ClientInfoManager clientProvider) {
        instance.clientProvider = clientProvider;
    }

    public static void injectAuthProvider(final BalanceDetailPresenter instance,
                                          final AuthManager authProvider) {
        instance.authProvider = authProvider;
    }
}
