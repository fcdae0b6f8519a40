/*
 * Forwards app events to static AnalyticsEvents and TrackingFacade calls, and keeps several timed
 * counters and an order total on the AnalyticsTracker singleton. Most methods are single forwards
 * whose effect is set by the AnalyticsEvents or TrackingFacade method they call, not by their own
 * name. Every method that touches AnalyticsTracker first checks its getInstance() for null and
 * then does nothing, or returns null, when the tracker is absent. The reset methods compare each
 * stored TimedCounter or Balance timestamp with local midnight on the first day of the current
 * month, swap in a fresh object and zero the matching user property. Bundle events pass through
 * logEvent to logEventWithBundle, which drops incomplete input.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsEvents;

import app.deeplink.DeepLinkHandler;
import app.payment.PaymentManager;
import app.session.Balance;
import app.session.TimedCounter;
import app.tracking.TrackingFacade;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import activity.BaseActivity2;

import java.util.Calendar;
import java.util.List;

import obsavan.analytics.AnalyticsTracker;

public class AnalyticsManager {
	/**
	 * Shared instance; volatile so that a thread reading it as non-null also sees the fully
	 * constructed object, which the double-checked locking in getInstance relies on.
	 */
	public static volatile AnalyticsManager instance;

	/**
	 * The outer null test skips the lock once the instance exists; the second test inside the lock
	 * stops two threads that both saw null from each building an instance.
	 */
	public static AnalyticsManager getInstance() {
		if (instance == null) {
			synchronized (AnalyticsManager.class) {
				if (instance == null) {
					instance = new AnalyticsManager();
				}
			}
		}
		return instance;
	}

	public void logException(Throwable t) {
		AnalyticsEvents.trackError(t);
	}

	public void setCollectionEnabled(boolean enabled) {
		AnalyticsEvents.trackOrdersListed(enabled);
	}

	public void onAppStart() {
		AnalyticsEvents.trackCashSelected();
	}

	public void logAppOpen() {
		AnalyticsEvents.trackCancelDialogShown();
	}

	public void logSplashShown() {
		AnalyticsEvents.trackPushOpened();
	}

	public void logMainScreenShown() {
		AnalyticsEvents.trackOfferOpened();
	}

	/**
	 * Returns null when the tracker is absent, and otherwise whatever the tracker holds, which may
	 * itself be null; the reset methods check for both cases.
	 */
	public TimedCounter getGPayCounter() {
		return AnalyticsTracker.getInstance() != null ? AnalyticsTracker.getInstance().getGPayState() : null;
	}

	public void logOrderStarted() {
		AnalyticsEvents.trackLogoutSent();
	}

	public void logOrderCancelled() {
		AnalyticsEvents.trackMultiStop();
	}

	public TimedCounter getOrdersCounter() {
		return AnalyticsTracker.getInstance() != null ? AnalyticsTracker.getInstance().getOrdersState() : null;
	}

	public void logOrderCompleted() {
		AnalyticsEvents.trackProfileUpdated();
	}

	public void logPromoFailed() {
		AnalyticsEvents.trackPromoApplied();
	}

	public TimedCounter getPromoApplyCounter() {
		return AnalyticsTracker.getInstance() != null ? AnalyticsTracker.getInstance().getPromoApplyState() : null;
	}

	public void logPromoScreen() {
		AnalyticsEvents.trackFeedbackSent();
	}

	public void logReferralShown() {
		AnalyticsEvents.trackMultiAddress();
	}

	public TimedCounter getReferralShareCounter() {
		return AnalyticsTracker.getInstance() != null ? AnalyticsTracker.getInstance().getReferralShareState() : null;
	}

	public void logPaymentMethod(String method) {
		AnalyticsEvents.trackSearchQuery(method);
	}

	public void logPaymentScreen() {
		AnalyticsEvents.trackHistoryOpened();
	}

	public void logTaxiOrderScreen() {
		AnalyticsEvents.trackFavoritesOpened();
	}

	public void logTaxiCarScreen() {
		AnalyticsEvents.trackReviewOpened();
	}

	// Day 0 rolls back to the previous month's last day, so this yields midnight of the current month's first day.
	public final long getTomorrowMillis() {
		// Calendar.getInstance() uses the device's default time zone, so the boundary is local
		// midnight and moves with the zone.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// After the time fields are zeroed, adding one day lands on the first of the month: on
		// March 17 the calendar first goes to February 28 (or 29) at 00:00 and then to March 1 at
		// 00:00.
		calendar.add(Calendar.DATE, 1);
		return calendar.getTimeInMillis();
	}

	public void logScreen(String screenName) {
		AnalyticsEvents.trackErrorCode(screenName);
	}

	/**
	 * Unlike the TimedCounter getters this returns a Balance, the total that trackOrderCost adds
	 * to; null when the tracker is absent.
	 */
	public Balance getOrdersTotalAmount() {
		return AnalyticsTracker.getInstance() != null ? AnalyticsTracker.getInstance().getOrdersTotalAmountState() : null;
	}

	/**
	 * The event is dropped if the name or bundle is null or the tracker is absent; there is no
	 * error or fallback, so a dropped event leaves no trace.
	 */
	public void logEventWithBundle(String name, Bundle values) {
		if ((name != null) && (values != null) && (AnalyticsTracker.getInstance() != null)) {
			AnalyticsTracker.getInstance().logEvent(name, values);
		}
	}

	/**
	 * Same as logEventWithBundle; the Bundle helpers at the end of the class go through here.
	 */
	public void logEvent(String name, Bundle values) {
		logEventWithBundle(name, values);
	}

	public void logSessionStart() {
		AnalyticsEvents.trackSmsSent();
	}

	public void logActivityStart(Activity activity) {
		AnalyticsEvents.trackActivityStarted(activity);
	}

	public void logSessionEnd() {
		AnalyticsEvents.trackDriverRated();
	}

	public void logLoginScreen() {
		AnalyticsEvents.trackShareOpened();
	}

	public void logLogout() {
		AnalyticsEvents.trackTripDetails();
	}

	/**
	 * Resets only when the stored timestamp is earlier than the start of the current month: a
	 * counter stamped on February 20 is reset on any day in March, while one stamped on March 2 is
	 * kept until April. A null tracker or null counter leaves everything unchanged.
	 */
	public void resetGPayCounterIfExpired() {
		if (AnalyticsTracker.getInstance() != null) {
			TimedCounter timedCounter = getGPayCounter();
			if (timedCounter != null) {
				long tomorrowMillis = getTomorrowMillis();
				if (tomorrowMillis > timedCounter.getTimestamp()) {
					AnalyticsTracker.getInstance().restorePromoApplyCounter(TimedCounter.create());
					// The user property is zeroed after the stored object is replaced, so the
					// reported value starts again at 0.
					AnalyticsTracker.getInstance().setUserPropertyInt("g_pay_counter", 0);
				}
			}
		}
	}

	public void logBankCardScreen() {
		AnalyticsEvents.trackOrderStart();
	}

	/**
	 * Same month-boundary test as resetGPayCounterIfExpired, applied to the counter from
	 * getOrdersCounter and its "orders_counter" property.
	 */
	public void resetOrdersCounterIfExpired() {
		if (AnalyticsTracker.getInstance() != null) {
			TimedCounter timedCounter = getOrdersCounter();
			if (timedCounter != null) {
				long tomorrowMillis = getTomorrowMillis();
				if (tomorrowMillis > timedCounter.getTimestamp()) {
					AnalyticsTracker.getInstance().restoreOrdersCounter(TimedCounter.create());
					AnalyticsTracker.getInstance().setUserPropertyInt("orders_counter", 0);
				}
			}
		}
	}

	public void logRegistrationScreen() {
		AnalyticsEvents.trackOrderAccepted();
	}

	/**
	 * Same month-boundary test for the counter from getPromoApplyCounter; the replacement goes
	 * through restorePromoApplyCounterSnapshot.
	 */
	public void resetPromoCounterIfExpired() {
		if (AnalyticsTracker.getInstance() != null) {
			TimedCounter timedCounter = getPromoApplyCounter();
			if (timedCounter != null) {
				long tomorrowMillis = getTomorrowMillis();
				if (tomorrowMillis > timedCounter.getTimestamp()) {
					AnalyticsTracker.getInstance().restorePromoApplyCounterSnapshot(TimedCounter.create());
					AnalyticsTracker.getInstance().setUserPropertyInt("promo_apply_counter", 0);
				}
			}
		}
	}

	public void logProfileScreen() {
		AnalyticsEvents.trackTripStarted();
	}

	/**
	 * Same month-boundary test for the counter from getReferralShareCounter and its
	 * "referral_share_counter" property.
	 */
	public void resetReferralCounterIfExpired() {
		if (AnalyticsTracker.getInstance() != null) {
			TimedCounter timedCounter = getReferralShareCounter();
			if (timedCounter != null) {
				long tomorrowMillis = getTomorrowMillis();
				if (tomorrowMillis > timedCounter.getTimestamp()) {
					AnalyticsTracker.getInstance().restoreReferralShareCounter(TimedCounter.create());
					AnalyticsTracker.getInstance().setUserPropertyInt("referral_share_counter", 0);
				}
			}
		}
	}

	public void logSettingsScreen() {
		AnalyticsEvents.trackPaymentStarted();
	}

	/**
	 * Same month-boundary test for the Balance total; its property is a double, so it is set to
	 * 0.0 rather than 0.
	 */
	public void resetOrdersTotalIfExpired() {
		if (AnalyticsTracker.getInstance() != null) {
			Balance balance = getOrdersTotalAmount();
			if (balance != null) {
				long tomorrowMillis = getTomorrowMillis();
				if (tomorrowMillis > balance.getTimestamp()) {
					AnalyticsTracker.getInstance().restoreOrdersTotalAmount(Balance.create());
					AnalyticsTracker.getInstance().setUserPropertyDouble("orders_total_amount", 0.0d);
				}
			}
		}
	}

	public void logHistoryScreen() {
		AnalyticsEvents.trackAddressEntered();
	}

	public void logFavoritesScreen() {
		AnalyticsEvents.trackDestinationAddress();
	}

	public void logBonusScreen() {
		AnalyticsEvents.trackDepartureAddress();
	}

	public void logOrderCreated() {
		AnalyticsEvents.trackOrderCreated();
	}

	public void logTariffScreen() {
		AnalyticsEvents.trackRateOpened();
	}

	/**
	 * Any positive count gives the string "true", and zero or a negative count gives "false"; for
	 * example 3 cards set has_bank_card to "true". The value is stored as a string property, not a
	 * boolean.
	 */
	public void setHasBankCard(int count) {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().setUserPropertyString("has_bank_card", count > 0 ? "true" : "false");
		}
	}

	public void logAddressScreen() {
		AnalyticsEvents.trackProfileOpened();
	}

	public void logOfferScreen(String orderUid) {
		AnalyticsEvents.trackScreenName(orderUid);
	}

	public void logCarScreen() {
		AnalyticsEvents.trackSearchOpened();
	}

	/**
	 * screenName, activityClass and params must all be non-null. The screen is set only when the
	 * tracker exposes a FirebaseAnalytics and context is a BaseActivity2, so a plain Activity or
	 * an application Context is ignored. The screen class is the simple class name, for example
	 * "MainActivity" for app.MainActivity.
	 */
	public void setCurrentScreen(Context context, String screenName, Class activityClass, Bundle params) {
		if ((screenName != null) && (activityClass != null) && (params != null) && (AnalyticsTracker.getInstance() != null)) {
			FirebaseAnalytics firebaseAnalytics = AnalyticsTracker.getInstance().getFirebaseAnalytics();
			if ((firebaseAnalytics != null) && (context instanceof BaseActivity2)) {
				firebaseAnalytics.setCurrentScreen((BaseActivity2) context, screenName, activityClass.getSimpleName());
			}
		}
	}

	public void logPaymentsScreen() {
		AnalyticsEvents.trackMapOpened();
	}

	public void logUserProperty(String key, String value) {
		AnalyticsEvents.trackEvent(key, value);
	}

	public void logNotificationsScreen() {
		AnalyticsEvents.trackCallOpened();
	}

	public void flushEvents() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().markAuthorized();
		}
	}

	public void logChatScreen() {
		AnalyticsEvents.trackChatOpened();
	}

	public void sendPendingEvents() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().markUnauthorized();
		}
	}

	public void logMapScreen() {
		AnalyticsEvents.trackSupportOpened();
	}

	/**
	 * Only amounts above zero are added; 0, negative values and NaN are skipped, since NaN > 0.0
	 * is false.
	 */
	public void trackOrderCost(double amount) {
		if ((AnalyticsTracker.getInstance() != null) && (amount > 0.0d)) {
			AnalyticsTracker.getInstance().addOrdersTotalAmount(amount);
		}
	}

	public void logSearchScreen() {
		AnalyticsEvents.trackSettingsOpened();
	}

	public void resetSession() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().incrementGPayCounter();
		}
	}

	public void initAnalytics() {
		AnalyticsEvents.trackInit();
	}

	public void initRemoteConfig() {
		TrackingFacade.pauseSession();
	}

	public void clearUserData() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().incrementOrdersCounter();
		}
	}

	/**
	 * Runs the AnalyticsEvents init, the TrackingFacade session start and the DeepLinkHandler init
	 * in that order, each as a separate static call.
	 */
	public void initializeSdks() {
		AnalyticsEvents.initYandexMetrica();
		TrackingFacade.startSession();
		DeepLinkHandler.initAppsFlyer();
	}

	public void syncPushTokens() {
		TrackingFacade.resumeSession();
	}

	public void clearCache() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().incrementPromoApplyCounter();
		}
	}

	public void initLogging() {
		AnalyticsEvents.trackSessionStart();
	}

	public void logOrderScreen() {
		AnalyticsEvents.trackBonusOpened();
	}

	public void resetTracking() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().incrementReferralShareCounter();
		}
	}

	public void enableDebugLogs() {
		AnalyticsEvents.trackSessionEnd();
	}

	public void syncConfigOrPending() {
		TrackingFacade.syncSession();
	}

	public void logErrors() {
		AnalyticsEvents.trackAppResumed();
	}

	public void syncPushTokensStatus() {
		AnalyticsEvents.trackDialogClosed();
	}

	public void syncConfig() {
		TrackingFacade.flushSession();
	}

	public void logRegistration() {
		AnalyticsEvents.trackPaymentFinished();
	}

	public void logStartup() {
		AnalyticsEvents.trackAppPaused();
	}

	public void syncRemoteSettings() {
		TrackingFacade.resetSession();
	}

	public void logFirstLaunch() {
		AnalyticsEvents.trackAutoAssignChanged();
	}

	public void logPurchase() {
		AnalyticsEvents.trackScreenShown();
	}

	public void syncFlags() {
		TrackingFacade.openSession();
	}

	public void logShare() {
		AnalyticsEvents.trackPhoneVerified();
	}

	public void logPermission() {
		AnalyticsEvents.trackNotificationShown();
	}

	public void syncExperiments() {
		TrackingFacade.closeSession();
	}

	public void logPush() {
		AnalyticsEvents.trackCrewTypeSelected();
	}

	public void flushLogs() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().syncBonusSum();
		}
	}

	public void logAppClose() {
		AnalyticsEvents.trackCardOpened();
	}

	public void logCrashReport() {
		AnalyticsEvents.trackTripShared();
	}

	/**
	 * PaymentManager.getInstance() must return non-null here. A null card list leaves
	 * has_bank_card as it was, while an empty list sets it to "false" through setHasBankCard.
	 */
	public void updateCardsCount() {
		if (AnalyticsTracker.getInstance() != null) {
			List cards = PaymentManager.getInstance().getCards();
			if (cards != null) {
				setHasBankCard(cards.size());
			}
		}
	}

	public void logMenuOpened() {
		AnalyticsEvents.trackCardAdded();
	}

	public void logSignOut() {
		AnalyticsEvents.trackOrderCancel();
	}

	public void resumeTracking() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().syncGPayCounter();
		}
	}

	public void logSearchClosed() {
		AnalyticsEvents.trackTariffSelected();
	}

	public void logDialogShown() {
		AnalyticsEvents.trackDriverArrived();
	}

	public void pauseSession() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().syncOrdersCounter();
		}
	}

	public void logHomeScreen() {
		AnalyticsEvents.trackCashOpened();
	}

	public void logSettingsChanged() {
		AnalyticsEvents.trackTripFinished();
	}

	public void stopSession() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().syncPromoApplyCounter();
		}
	}

	public void logMessageScreen() {
		AnalyticsEvents.trackOrderStateChanged();
	}

	public void logNotificationOpened() {
		AnalyticsEvents.trackAddressCleared();
	}

	public void stopTracking() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().syncReferralShareCounter();
		}
	}

	/**
	 * Logs the AnalyticsEvents event first, then reports to TrackingFacade; the two calls do not
	 * depend on each other's result.
	 */
	public void logPaymentSuccess() {
		AnalyticsEvents.trackOrderDetails();
		TrackingFacade.reportSession();
	}

	public void logPaymentFailure() {
		AnalyticsEvents.trackOrderCreateFailed();
	}

	public void flushStorage() {
		if (AnalyticsTracker.getInstance() != null) {
			AnalyticsTracker.getInstance().syncOrdersTotalAmount();
		}
	}

	public void logDeepLink() {
		AnalyticsEvents.trackPromoOpened();
	}

	public void logCallStart() {
		AnalyticsEvents.trackRateSent();
	}

	public void logAppLaunch() {
		AnalyticsEvents.trackLoginSent();
	}

	public void setMinSessionLength(int length) {
		AnalyticsEvents.trackOrderSummary(length);
	}

	public void logInstallSource() {
		AnalyticsEvents.trackProfileSaved();
	}

	/**
	 * subject must not be null. When the deep link handler is unavailable, the subject gets TRUE at
	 * once, on the calling thread. Otherwise it is handed to start().
	 */
	public void requestBillingState(BehaviorSubject subject) {
		if (!DeepLinkHandler.getInstance().isAvailable()) {
			subject.onNext(Boolean.TRUE);
		} else {
			DeepLinkHandler.getInstance().start(subject);
		}
	}

	public void logSubscription() {
		AnalyticsEvents.trackOrderStateUpdated();
	}

	public void logPurchaseCancelled() {
		AnalyticsEvents.trackSearchDone();
	}

	public void logTermsAccepted() {
		AnalyticsEvents.trackRegistered();
	}

	public void trackOrderCompletion() {
		AnalyticsEvents.trackOrderFinished();
		TrackingFacade.finishSession();
	}

	public void logLocationPermission() {
		AnalyticsEvents.trackMapClosed();
	}

	public void logSupportChat() {
		AnalyticsEvents.trackFeedbackOpened();
	}

	public void logCallEnd() {
		AnalyticsEvents.trackPayTypeDefined();
	}

	public void logRideEnd() {
		AnalyticsEvents.trackCallDone();
	}

	public void logRideStart() {
		AnalyticsEvents.trackHelpOpened();
	}

	/**
	 * The int is passed through unchanged; no range is checked here.
	 */
	public void setRatingValue(int rating) {
		AnalyticsEvents.trackRatingSelected(rating);
	}

	public void logRating() {
		AnalyticsEvents.trackChatSent();
	}

	public void setTrackingEnabled(boolean enabled) {
		AnalyticsEvents.trackFavoriteToggled(enabled);
	}

	public void logTaxiRequest() {
		AnalyticsEvents.trackRouteSaved();
	}

	public void logCarSelected() {
		AnalyticsEvents.trackSupportSent();
	}

	public void logTipSent() {
		AnalyticsEvents.trackBalanceOpened();
	}

	public void setTipAmount(int amount) {
		AnalyticsEvents.trackCountSelected(amount);
	}

	public void logSubscriptionStart() {
		AnalyticsEvents.trackSettingsSaved();
	}

	public void logSubscriptionEnd() {
		AnalyticsEvents.trackLocationEnabled();
	}

	public void setBalance(int balance) {
		AnalyticsEvents.trackTimeSelected(balance);
	}

	public void logWalletOpened() {
		AnalyticsEvents.trackBonusUsed();
	}

	public void logWalletClosed() {
		AnalyticsEvents.trackLocationRequested();
	}

	public void logAddressSaved() {
		AnalyticsEvents.trackCostSummary();
	}

	public void logAddressRemoved() {
		AnalyticsEvents.trackVtmAndCity();
		TrackingFacade.endSession();
	}

	public void logPhoneVerified() {
		AnalyticsEvents.trackAddressDestinationSet();
	}

	public void logEmailVerified() {
		AnalyticsEvents.trackOrderCancelled();
	}

	public void logAccountDeleted() {
		AnalyticsEvents.trackCardRemoved();
	}

	public void logLoyaltyScreen() {
		AnalyticsEvents.trackAppLaunched();
	}

	public void logLoyaltyTap() {
		AnalyticsEvents.trackTariffChanged();
	}

	public void logPromoCodeEntered() {
		AnalyticsEvents.trackTariffApplied();
	}

	/**
	 * Builds a one-entry Bundle keyed "action". A null action is stored as a null value, and the
	 * event still goes out, because only the Bundle itself is checked for null.
	 */
	public void logRatingAction(String action) {
		Bundle values = new Bundle();
		values.putString("action", action);
		logEvent("on_rating_action", values);
	}

	/**
	 * An empty Bundle is passed rather than null, because logEventWithBundle drops any event whose
	 * Bundle is null.
	 */
	public void logPaymentSubmit() {
		logEvent("on_payment_submit", new Bundle());
	}

	public void logPaymentOptionsShown() {
		logEvent("on_payment_options_shown", new Bundle());
	}

	public void logCompletionShown() {
		logEvent("on_order_completion_shown", new Bundle());
	}

	public void logShareShown() {
		logEvent("on_share_shown", new Bundle());
	}

	public void onTrackListClosed() {
		AnalyticsEvents.trackPromoClosed();
	}
}
