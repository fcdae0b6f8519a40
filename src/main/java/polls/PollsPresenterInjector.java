/*
 * Each static method assigns one dependency to its own field of an existing PollsPresenter. The
 * six fields are distinct, so call order doesn't matter, and no value is checked, so null simply
 * clears the field.
 */
package polls;

import app.analytics.AnalyticsManager;
import app.ordertime.OrderTimeManager;
import app.polls.PollStore;
import app.polls2.PollsPresenter;
import app.push2.PushMessageHandler;
import clientinfo.ClientInfoManager;
import logging.ErrorLogger;

/** Sets the PollsPresenter fields that app.di3.AppComponent injects. */
public abstract class PollsPresenterInjector {

    public static void injectAnalyticsManager(PollsPresenter target, AnalyticsManager value) {
        target.analyticsProvider = value;
    }

    public static void injectPollStore(PollsPresenter target, PollStore value) {
        // The PollStore lands in pollsProvider, and the OrderTimeManager below lands in
        // timeProvider; these fields are named for their role rather than their type.
        target.pollsProvider = value;
    }

    public static void injectClientInfoManager(PollsPresenter target, ClientInfoManager value) {
        target.clientProvider = value;
    }

    public static void injectOrderTimeManager(PollsPresenter target, OrderTimeManager value) {
        target.timeProvider = value;
    }

    public static void injectErrorLogger(PollsPresenter target, ErrorLogger value) {
        target.loggingProvider = value;
    }

    public static void injectPushMessageHandler(PollsPresenter target, PushMessageHandler value) {
        target.pushProvider = value;
    }
}
