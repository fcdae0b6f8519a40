/*
 * Exposes static methods that take no arguments and keep no state. Each forwards to a single
 * AppAnalytics call: endSession calls logAppStart, for example, and startSession calls
 * initTracker.
 */
package app.tracking;

import app.analytics2.AppAnalytics;

public abstract class TrackingFacade {
    public static void startSession() {
        AppAnalytics.initTracker();
    }

    public static void endSession() {
        AppAnalytics.logAppStart();
    }

    public static void pauseSession() {
        AppAnalytics.logAddCard();
    }

    public static void resumeSession() {
        AppAnalytics.logAddGooglePay();
    }

    public static void syncSession() {
        AppAnalytics.logOrderCancelled();
    }

    public static void flushSession() {
        AppAnalytics.logOrderFinished();
    }

    public static void resetSession() {
        AppAnalytics.logAddPromoCodeCompleted();
    }

    public static void openSession() {
        AppAnalytics.logAddRefCodeCompleted();
    }

    public static void closeSession() {
        AppAnalytics.logRegistrationCompleted();
    }

    public static void reportSession() {
        AppAnalytics.logOrderCreate();
    }

    public static void finishSession() {
        // The only method that passes a value: it reports an order state change with the fixed
        // string "finished".
        AppAnalytics.logOrderStateChanged("finished");
    }
}
