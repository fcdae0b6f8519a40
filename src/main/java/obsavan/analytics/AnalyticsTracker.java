/*
 * Sends analytics events and user properties through FirebaseAnalytics and keeps the counters
 * behind those properties in AppPreferences. Each counter is stored as a value key plus a
 * change-timestamp key. The get*State methods read a pair into a fresh TimedCounter or Balance,
 * and the increment and add methods change that object, stamp it with the current time, write it
 * back through a restore method and then push the new value as a user property. The sync methods
 * only push the stored value. The G-pay and promo apply paths read and write the same keys.
 */
package obsavan.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;

import app.preferences.AppPreferences;
import app.session.Balance;
import app.session.TimedCounter;
import config.AuthManager;
import clientinfo.ClientInfoManager;
import logging.ErrorLogger;

import java.util.List;

public class AnalyticsTracker {

    /**
     * Preference keys: each stored value has a matching ChangeTs key holding the time it was last
     * written. The promo apply and G-pay counters share PRIMARY_PART and PRIMARY_CHANGE_TS.
     */
    private static class StorageParameters {
        static final String PRIMARY_PART = "PromoApplyCounter";
        static final String PRIMARY_CHANGE_TS = "PromoApplyCounterChangeTs";

        static final String SECONDARY_PART = "OrdersCounter";
        static final String SECONDARY_PART_CHANGE_TS = "OrdersCounterChangeTs";

        static final String ORDERS_TOTAL_AMOUNT = "OrdersTotalAmount";
        static final String ORDERS_TOTAL_AMOUNT_CHANGE_TS = "OrdersTotalAmountChangeTs";

        static final String REFERRAL_SHARE_COUNTER = "ReferralShareCounter";
        static final String REFERRAL_SHARE_COUNTER_CHANGE_TS = "ReferralShareCounterChangeTs";
    }

    /**
     * Set once by initialize(); volatile so that the double-checked locking there publishes a
     * fully constructed tracker to other threads. The event, authorization, increment and sync
     * methods test this field rather than the receiver, so they do nothing until initialize() has
     * run, even on a tracker built directly with the constructor.
     */
    public static volatile AnalyticsTracker instance = null;

    /**
     * After sending, copies the event name to ErrorLogger under the google_event tag. When the
     * bundle has keys, it also logs a dump of its key = value pairs framed by --- lines.
     */
    public void logEvent(String eventName, Bundle bundle) {

        // Events are sent only after initialize() has run and only when the name is non-empty. A
        // null bundle sends the event without parameters.
        if (instance != null && !eventName.isEmpty()) {

            firebaseAnalytics.logEvent(eventName, bundle);
            ErrorLogger.getInstance().log("google_event", eventName);

            // Bundles that are null or have no keys are sent but get no dump.
            if (bundle != null && bundle.keySet() != null && !bundle.keySet().isEmpty()) {
                StringBuilder bundlePeek = new StringBuilder();
                for (String key : bundle.keySet()) {
                    bundlePeek.append(key).append(" = ").append(bundle.get(key));
                }

                if (!bundlePeek.toString().isEmpty()) {
                    ErrorLogger.getInstance().log("google_event", "---");
                    ErrorLogger.getInstance().log("google_event", bundlePeek.toString());
                    ErrorLogger.getInstance().log("google_event", "---");
                }
            }
        }
    }


    /**
     * Obtained from the application context in the constructor and used by every event and
     * user-property call.
     */
    public final FirebaseAnalytics firebaseAnalytics;
    /**
     * Both URLs are built once in the static initializer from the same two resource strings, so
     * they stay fixed for the life of the process.
     */
    public static final String APPS_FLYER_INVITE_URL;
    public static final String APPS_FLYER_APP_URL;

    private static final String USER_PROPERTY_G_PAY_COUNTER = "g_pay_counter";
    private static final String USER_PROPERTY_AUTHORIZED = "tm_authorized";
    private static final String USER_PROPERTY_ORDERS_COUNTER = "orders_counter";
    private static final String USER_PROPERTY_PROMO_APPLY_COUNTER = "promo_apply_counter";
    private static final String USER_PROPERTY_REFERRAL_SHARE_COUNTER = "referral_share_counter";
    private static final String USER_PROPERTY_BONUS_SUM = "bonus_sum";
    private static final String USER_PROPERTY_ORDERS_TOTAL_AMOUNT = "orders_total_amount";

    static {
        // Runs when the class loads, so ObsavanApplication.instance() must already return a
        // context.
        Context appContext = ObsavanApplication.instance();
        // The query keeps the literal ###*### marker as-is; its = signs are percent-encoded as %3D
        // while the & separators are not.
        APPS_FLYER_INVITE_URL = "https://"
                + appContext.getString(R.string.apps_flyer_subdomain)
                + "/"
                + appContext.getString(R.string.apps_flyer_template)
                + "?deep_link_value%3Dpromo&deep_link_sub1%3D###*###&pid%3Daf_app_invites";
        APPS_FLYER_APP_URL = "https://" + appContext.getString(R.string.apps_flyer_subdomain)
                + "/" + appContext.getString(R.string.apps_flyer_template) + "/app";
    }

    /**
     * Needs ObsavanApplication.instance() to return a context at construction time.
     */
    public AnalyticsTracker() {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(ObsavanApplication.instance());
    }

    /**
     * The unsynchronized test skips the lock once the tracker exists. The second test inside the
     * lock stops two racing threads from each creating one. Later calls have no effect.
     */
    public static void initialize() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
    }

    /**
     * Returns null until initialize() has run, so callers must check the result or initialize
     * first.
     */
    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * This method and setPromoApplyCounter write the same key, and the two promo change-time
     * setters below also share one key, so each pair overwrites the other's value.
     */
    public final void writePromoApplyCounter(int counter) {
        AppPreferences.putInt(StorageParameters.PRIMARY_PART, counter);
    }

    public final void setPromoApplyCounterChangeTs(long changeTs) {
        AppPreferences.putLong(StorageParameters.PRIMARY_CHANGE_TS, changeTs);
    }

    public final void setOrdersCounter(int totalOrdersCounter) {
        AppPreferences.putInt(StorageParameters.SECONDARY_PART, totalOrdersCounter);
    }

    public final void setOrdersCounterChangeTs(long orderCounterChangeTs) {
        AppPreferences.putLong(StorageParameters.SECONDARY_PART_CHANGE_TS, orderCounterChangeTs);
    }

    /**
     * Stored as a float, so only about seven significant digits survive: 123456789.0 is kept as
     * 123456792.0.
     */
    public final void setOrdersTotalAmount(double ordersTotalAmount) {
        AppPreferences.putFloat(StorageParameters.ORDERS_TOTAL_AMOUNT, (float) ordersTotalAmount);
    }

    public final void setOrdersTotalAmountChangeTs(long ordersTotalAmountChangeTs) {
        AppPreferences.putLong(StorageParameters.ORDERS_TOTAL_AMOUNT_CHANGE_TS, ordersTotalAmountChangeTs);
    }

    public final void setPromoApplyCounter(int counter) {
        AppPreferences.putInt(StorageParameters.PRIMARY_PART, counter);
    }

    public final void setPromoApplyCounterChangeTime(long changeTimestamp) {
        AppPreferences.putLong(StorageParameters.PRIMARY_CHANGE_TS, changeTimestamp);
    }

    public final void setReferralShareCounter(int referralShareCounter) {
        AppPreferences.putInt(StorageParameters.REFERRAL_SHARE_COUNTER, referralShareCounter);
    }

    public final void setReferralShareCounterChangeTs(long changeTs) {
        AppPreferences.putLong(StorageParameters.REFERRAL_SHARE_COUNTER_CHANGE_TS, changeTs);
    }

    /**
     * Writes count and timestamp only when the counter is non-null and hasTimestamp() is true;
     * otherwise storage keeps its previous values. The other restore methods follow the same rule
     * for their own keys.
     */
    public void restorePromoApplyCounter(TimedCounter timedCounter) {
        if (timedCounter != null && timedCounter.hasTimestamp()) {
            writePromoApplyCounter(timedCounter.getCount());
            setPromoApplyCounterChangeTs(timedCounter.getTimestamp());
        }
    }

    public void restoreOrdersCounter(TimedCounter timedCounter) {
        if (timedCounter != null && timedCounter.hasTimestamp()) {
            setOrdersCounter(timedCounter.getCount());
            setOrdersCounterChangeTs(timedCounter.getTimestamp());
        }
    }

    /**
     * Same rule for the amount and its timestamp, taken from a Balance instead of a counter.
     */
    public void restoreOrdersTotalAmount(Balance balance) {
        if (balance != null && balance.hasTimestamp()) {
            setOrdersTotalAmount(balance.getAmount());
            setOrdersTotalAmountChangeTs(balance.getTimestamp());
        }
    }

    public void restorePromoApplyCounterSnapshot(TimedCounter snapshot) {
        if (snapshot != null && snapshot.hasTimestamp()) {
            setPromoApplyCounter(snapshot.getCount());
            setPromoApplyCounterChangeTime(snapshot.getTimestamp());
        }
    }

    public void restoreReferralShareCounter(TimedCounter timedCounter) {
        if (timedCounter != null && timedCounter.hasTimestamp()) {
            setReferralShareCounter(timedCounter.getCount());
            setReferralShareCounterChangeTs(timedCounter.getTimestamp());
        }
    }

    /**
     * auth
     */

    public void markAuthorized() {
        // Sets tm_authorized to the string true, while markUnauthorized sets false, so the
        // property reflects whichever ran last.
        if (instance != null) {
            firebaseAnalytics.setUserProperty(USER_PROPERTY_AUTHORIZED, "true");
        }
    }

    public void markUnauthorized() {
        if (instance != null) {
            firebaseAnalytics.setUserProperty(USER_PROPERTY_AUTHORIZED, "false");
        }
    }

    /**
     * Negative values are clamped to zero before conversion, and the value is sent as text: -5.5
     * becomes 0.0 and 12.5 stays 12.5. Unlike its callers, this method does not check that
     * initialize() has run.
     */
    public void setUserPropertyDouble(String property, double value) {
        String valueStr = String.valueOf(Math.max(value, 0.0D));
        firebaseAnalytics.setUserProperty(property, valueStr);
    }

    /**
     * Same clamping for ints: -3 is sent as 0 and 7 as 7.
     */
    public void setUserPropertyInt(String property, int value) {
        String valueStr = String.valueOf(Math.max(value, 0));
        firebaseAnalytics.setUserProperty(property, valueStr);
    }

    /**
     * Null or empty values are dropped instead of sent, so whatever the property held before is
     * left in place.
     */
    public void setUserPropertyString(String property, String value) {
        if (value != null && !value.isEmpty()) {
            firebaseAnalytics.setUserProperty(property, value);
        }
    }

    /**
     * Reads the promo apply keys, adds one, stamps the current time, writes back through
     * restorePromoApplyCounter and publishes the count as g_pay_counter. Because
     * incrementPromoApplyCounter uses the same keys, a stored 4 becomes 5 after either call.
     */
    public void incrementGPayCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getGPayState();
            if (timedCounter != null) {
                timedCounter.increment();
                // The timestamp is set before the restore call because the restore writes only
                // when hasTimestamp() holds.
                timedCounter.setTimestamp(System.currentTimeMillis());
                restorePromoApplyCounter(timedCounter);
                setUserPropertyInt(USER_PROPERTY_G_PAY_COUNTER, timedCounter.getCount());
            }
        }
    }


    /**
     * Same read, increment, stamp and write sequence on the orders keys, publishing
     * orders_counter.
     */
    public void incrementOrdersCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getOrdersState();
            if (timedCounter != null) {
                timedCounter.increment();
                timedCounter.setTimestamp(System.currentTimeMillis());
                restoreOrdersCounter(timedCounter);
                setUserPropertyInt(USER_PROPERTY_ORDERS_COUNTER, timedCounter.getCount());
            }
        }
    }

    /**
     * Promo apply version of the sequence: a stored 2 becomes 3, is written through
     * restorePromoApplyCounterSnapshot and is published as promo_apply_counter.
     */
    public void incrementPromoApplyCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getPromoApplyState();
            if (timedCounter != null) {
                timedCounter.increment();
                timedCounter.setTimestamp(System.currentTimeMillis());
                restorePromoApplyCounterSnapshot(timedCounter);
                setUserPropertyInt(
                        USER_PROPERTY_PROMO_APPLY_COUNTER,
                        timedCounter.getCount()
                );
            }
        }
    }

    /**
     * Referral share version of the sequence, publishing referral_share_counter.
     */
    public void incrementReferralShareCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getReferralShareState();
            if (timedCounter != null) {
                timedCounter.increment();
                timedCounter.setTimestamp(System.currentTimeMillis());
                restoreReferralShareCounter(timedCounter);
                setUserPropertyInt(
                        USER_PROPERTY_REFERRAL_SHARE_COUNTER,
                        timedCounter.getCount()
                );
            }
        }
    }


    /**
     * Passes price to Balance.add, stamps the current time and saves the amount through
     * restoreOrdersTotalAmount, where it is narrowed to float. It then publishes the amount as
     * orders_total_amount, clamped at zero by setUserPropertyDouble.
     */
    public void addOrdersTotalAmount(double price) {
        if (instance != null) {
            Balance balance = getOrdersTotalAmountState();
            if (balance != null) {
                balance.add(price);
                balance.setTimestamp(System.currentTimeMillis());
                restoreOrdersTotalAmount(balance);
                setUserPropertyDouble(
                        USER_PROPERTY_ORDERS_TOTAL_AMOUNT,
                        balance.getAmount()
                );
            }
        }
    }

    /**
     * Runs only when a phone number is stored. Takes the first non-null client marked as the
     * personal account and publishes its bonus value as bonus_sum. With no such client nothing is
     * sent.
     */
    public void syncBonusSum() {
        if (instance != null && AuthManager.getInstance().hasStoredPhone()) {
            List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
            ClientInfo personalAccount = null;
            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo client : clients) {
                    if (client != null && client.isPersonalAccount()) {
                        personalAccount = client;
                        break;
                    }
                }
            }

            if (personalAccount != null) {
                setUserPropertyDouble(
                        USER_PROPERTY_BONUS_SUM, personalAccount.getBonusValue()
                );
            }
        }
    }

    /**
     * The sync methods republish stored values without changing storage. Keys never written read
     * as 0 through the getters below.
     */
    public void syncGPayCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getGPayState();
            if (timedCounter != null) {
                setUserPropertyInt(
                        USER_PROPERTY_G_PAY_COUNTER, timedCounter.getCount()
                );
            }
        }
    }

    public void syncOrdersCounter() {
        if (instance != null) {
            TimedCounter compositeCounter = getOrdersState();
            if (compositeCounter != null) {
                setUserPropertyInt(
                        USER_PROPERTY_ORDERS_COUNTER, compositeCounter.getCount()
                );
            }
        }
    }

    public void syncPromoApplyCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getPromoApplyState();
            if (timedCounter != null) {
                setUserPropertyInt(
                        USER_PROPERTY_PROMO_APPLY_COUNTER, timedCounter.getCount()
                );
            }
        }
    }


    public void syncReferralShareCounter() {
        if (instance != null) {
            TimedCounter timedCounter = getReferralShareState();
            if (timedCounter != null) {
                setUserPropertyInt(
                        USER_PROPERTY_REFERRAL_SHARE_COUNTER,
                        timedCounter.getCount()
                );
            }
        }
    }

    public void syncOrdersTotalAmount() {
        if (instance != null) {
            Balance balance = getOrdersTotalAmountState();
            if (balance != null) {
                setUserPropertyDouble(
                        USER_PROPERTY_ORDERS_TOTAL_AMOUNT, balance.getAmount()
                );
            }
        }
    }


    /**
     * Storage
     */

    public final int getPromoApplyCounter() {
        // Every storage getter falls back to 0 when its key has never been written.
        return AppPreferences.getIntOrDefault(StorageParameters.PRIMARY_PART, 0);
    }

    public final long getPromoApplyCounterChangeTs() {
        return AppPreferences.getLongOrDefault(StorageParameters.PRIMARY_CHANGE_TS, 0L);
    }

    public final int getOrdersCounter() {
        return AppPreferences.getIntOrDefault(StorageParameters.SECONDARY_PART, 0);
    }

    public final long getOrdersCounterChangeTs() {
        return AppPreferences.getLongOrDefault(StorageParameters.SECONDARY_PART_CHANGE_TS, 0L);
    }

    public final double getOrdersTotalAmount() {
        return AppPreferences.getDoubleOrDefault(StorageParameters.ORDERS_TOTAL_AMOUNT, 0.0);
    }

    public final long getOrdersTotalAmountChangeTs() {
        return AppPreferences.getLongOrDefault(
                StorageParameters.ORDERS_TOTAL_AMOUNT_CHANGE_TS, 0L
        );
    }

    /**
     * Reads the same keys as getPromoApplyCounter and getPromoApplyCounterChangeTs, so both pairs
     * always agree.
     */
    public final int readPromoApplyCounter() {
        return AppPreferences.getIntOrDefault(StorageParameters.PRIMARY_PART, 0);
    }

    public final long readPromoApplyCounterChangeTs() {
        return AppPreferences.getLongOrDefault(StorageParameters.PRIMARY_CHANGE_TS, 0L);
    }

    public final int getReferralShareCounter() {
        return AppPreferences.getIntOrDefault(StorageParameters.REFERRAL_SHARE_COUNTER, 0);
    }

    public final long getReferralShareCounterChangeTs() {
        return AppPreferences.getLongOrDefault(
                StorageParameters.REFERRAL_SHARE_COUNTER_CHANGE_TS, 0L
        );
    }

    /**
     * getters
     */

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    // Read from the same storage keys as the promo apply counter.
    public TimedCounter getGPayState() {
        return new TimedCounter(getPromoApplyCounter(), getPromoApplyCounterChangeTs());
    }

    /**
     * Each state getter builds a new object from storage, so changes to it reach storage only when
     * it is passed to a restore method.
     */
    public TimedCounter getOrdersState() {
        return new TimedCounter(getOrdersCounter(), getOrdersCounterChangeTs());
    }

    public TimedCounter getPromoApplyState() {
        return new TimedCounter(readPromoApplyCounter(), readPromoApplyCounterChangeTs());
    }

    public TimedCounter getReferralShareState() {
        return new TimedCounter(getReferralShareCounter(), getReferralShareCounterChangeTs());
    }

    /**
     * Pairs the stored total with its change timestamp; an empty store gives 0.0 and 0.
     */
    public Balance getOrdersTotalAmountState() {
        return new Balance(getOrdersTotalAmount(), getOrdersTotalAmountChangeTs());
    }
}
