package app.analytics2;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import com.facebook.appevents.AppEventsLogger;

/**
 * Общий класс и методы для аналитики Facebook
 */

public abstract class AppAnalytics {
	public static AppEventsLogger tracker;

	/**
	 * tracker stays null when the facebook_app_id string is empty or FacebookSdk.isInitialized() is false; later calls
	 * do not retry on their own.
	 */
	public static void initTracker() {
		if(!TextUtils.isEmpty(ObsavanApplication.instance().getString(R.string.facebook_app_id))) {
			if(FacebookSdk.isInitialized()) {
				tracker = AppEventsLogger.newLogger(ObsavanApplication.instance());
			}
		}
	}

	public static void logAppStart() {
		logEvent("App_Start");
	}

	public static void logAddCard() {
		logEvent("Add_card");
	}

	public static void logAddGooglePay() {
		logEvent("Add_GooglePay");
	}

	public static void logOrderCancelled() {
		logEvent("Order_cancelled");
	}

	public static void logOrderFinished() {
		logEvent("Order_Finished");
	}

	public static void logAddPromoCodeCompleted() {
		logEvent("Add_code_promo_complite");
	}

	public static void logAddRefCodeCompleted() {
		logEvent("Add_code_ref_complite");
	}

	public static void logRegistrationCompleted() {
		logEvent("Registration_completed");
	}

	public static void logOrderCreate() {
		logEvent("Order_Create");
	}

	/**
	 * order_state goes into the bundle as given, including null.
	 */
	public static void logOrderStateChanged(String order_state) {
		Bundle params = new Bundle();
		params.putString("order_state", order_state);

		logEventWithParams("OrderProcessing_State_Changed", params);
	}

	/**
	 * Events are dropped silently while tracker is null or FacebookSdk.isInitialized() is false.
	 */
	public static void logEvent(String eventName) {
		if(FacebookSdk.isInitialized() && tracker != null) tracker.logEvent(eventName);
	}

	public static void logEventWithParams(String eventName, Bundle params) {
		if(FacebookSdk.isInitialized() && tracker != null) tracker.logEvent(eventName, params);
	}
}
