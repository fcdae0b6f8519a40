/*
 * Holds the payload of the latest push message in a shared singleton and answers questions about
 * it. Most predicates check the `type` string and then read string fields from the `data` map,
 * casting each value to String. Callers store the payload with setData and setType as two separate
 * calls, so checks that use both need both to be set. Showing and cancelling notifications goes to
 * PushNotificationHelper, token work goes to PushTokenManager, and persisted flags go to
 * PushPrefs. subscribeToUpdates chains two token calls on the io scheduler and keeps the
 * Disposable, which disposeRequest or handleError then clears.
 */
package app.push2;

import app.order.OrderFacade;
import app.news.NewsManager;
import app.notification.PushNotificationHelper;
import app.promotion.PromoCodeController;
import app.push3.PushTokenManager;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import prefs.store.OrderBundleChecker;
import prefs.store.PushPrefs;
import logging.ErrorLogger;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem;
import com.zenrenix.obsavan.utils.NumberUtils2;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Map;
import io.reactivex.rxjava3.disposables.Disposable;

public class PushMessageHandler {

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    public static volatile PushMessageHandler instance;
    public final PushNotificationHelper dispatcher;
    public final PushTokenManager repository;
    public Disposable disposable = null;

    /**
     * Raw map of payload fields, or null when there is no payload; most predicates return false or
     * null in that case.
     */
    public Map data;
    public String type;

    /**
     * Cleared by setData; isStartupPush reports a payload as fresh only while this is false.
     */
    public boolean dataConsumed;
    /**
     * Cleared by isOtherVtmKey when the payload belongs to the selected VTM.
     */
    public boolean busy;

    /**
     * Raw-typed subjects that this class only exposes through getters and never emits on.
     */
    public final PublishSubject stateSubject = PublishSubject.create();
    public final PublishSubject sharingSubject = PublishSubject.create();

    @NonNull
    public static PushMessageHandler getInstance() {
        // The first null check skips locking once the instance exists; the second stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PushMessageHandler.class) {
                if (instance == null) {
                    instance = new PushMessageHandler();
                }
            }
        }
        return instance;
    }

    public PushMessageHandler() {
        dispatcher = new PushNotificationHelper();
        repository = new PushTokenManager();
    }

    @Nullable
    public String getOrderBundleId() {
        String id = null;
        // Only payloads of type orderState give a bundle id here; any other type returns null even
        // when the map has the key.
        if ("orderState".equals(type)) {
            if (data != null) {
                id = (String) data.get("order_bundle_id");
            }
        }
        return id;
    }

    public boolean isLocationAllowed() {
        // Reads the channels-updated flag that clearSession sets through
        // PushPrefs.markChannelsUpdated.
        return PushPrefs.isChannelsUpdated();
    }

    public boolean isOrderCreatedOrFinished() {
        // True only for these two types and only when order_id is present and non-empty.
        if ("employee_finished_order".equals(type) || "employee_created_order".equals(type)) {
            String id = null;
            if (data != null) {
                id = (String) data.get("order_id");
            }
            return id != null && !id.isEmpty();
        }
        return false;
    }

    public boolean isChatMessage() {
        return data != null && "chat_message".equals(type);
    }

    public void setType(String notificationType) {
        type = notificationType;
    }

    public String getVtmKey() {
        String vtmKey = null;
        if (data != null) {
            vtmKey = (String) data.get("vtm_key");
        }
        return vtmKey;
    }

    public boolean isCrewAtPlace(Map data) {
        boolean arrived = false;
        if (data != null) {
            String state = (String) data.get("state");

            // Checks the type inside the given map, not the type field; the state match ignores
            // case, so "CREW_AT_PLACE" also counts.
            if (isOrderStateType(data) && state != null && state.equalsIgnoreCase("crew_at_place")) {
                arrived = true;
            }
        }
        return arrived;
    }

    public boolean isOtherVtmKey() {
        String vtmKey = null;
        if (data != null) {
            vtmKey = (String) data.get("vtm_key");
        }
        String cityKey = VtmCityManager.getInstance().getSelectedVtmKey();
        boolean isOtherVTM = false;
        // A missing or empty vtm_key counts as the current VTM. For example, vtm_key "a" with
        // selected "b" returns true and leaves busy as it is, while vtm_key "b" returns false and
        // clears busy.
        if (!TextUtils.isEmpty(vtmKey) && !vtmKey.equals(cityKey)) {
            isOtherVTM = true;
        }

        if (!isOtherVTM) {
            setBusy(false);
        }
        return isOtherVTM;
    }

    public boolean updateAccountKind() {
        boolean changed = false;
        // For balance_changed, only account_kind "1" counts.
        if (data != null && "balance_changed".equals(type)) {
            String accountKind = (String) data.get("account_kind");
            if (accountKind != null && accountKind.equalsIgnoreCase("1")) {
                changed = true;
            }
        } else if (data != null && "client_poll_bonus".equals(type)) {
            // Writes account_kind "1" into the stored map, so later reads of this payload see "1"
            // too.
            data.put("account_kind", "1");
            changed = true;
        }
        return changed;
    }

    public boolean isAccountBalanceChanged() {
        boolean changed = false;
        // Mirrors updateAccountKind for account_kind "0"; any other value, such as "2", makes both
        // methods return false.
        if ((data != null && "balance_changed".equals(type))) {
            String accountKind = (String) data.get("account_kind");
            if (accountKind != null && accountKind.equalsIgnoreCase("0")) {
                changed = true;
            }
        }
        return changed;
    }

    @Nullable
    public String getSoundName() {
        // Returns the stored push token from PushPrefs.
        return PushPrefs.getPushToken();
    }

    public boolean isOperatorChatMessage() {
        return "operator_chat_message".equals(type);
    }

    public void stopDispatch() {
        dispatcher.cancelDefaultNotification();
    }

    public boolean isNeedAuth() {
        return "needAuth".equals(type);
    }

    public boolean isOrderStateWithBundle() {
        if ("orderState".equals(type)) {
            return hasOrderBundle();
        }
        return false;
    }

    public boolean isSoundEnabled() {
        return PushPrefs.isPushNotificationsAvailable();
    }

    public void resetFlags() {
        // Clears the persisted token-processed flag in PushPrefs.
        PushPrefs.setPushTokenProcessed(false);
    }

    public long getPollId() {
        // Parses poll_id through NumberUtils2 and returns 0 when there is no payload; the int
        // result is widened to long.
        return data != null ? NumberUtils2.parseIntOrDefault((String) data.get("poll_id")) : 0;
    }

    public Maybe observeRegistration() {
        // Topic subscription is started first, then only the first value the subject emits is
        // passed on as a Maybe.
        repository.subscribeTopics();
        return repository.getSubscribeSubject().firstElement();
    }

    public void clearDispatch() {
        dispatcher.cancelAllNotifications();
    }

    public boolean isOrderFinished() {
        if ("employee_finished_order".equals(type)) {
            String id = null;
            if (data != null) {
                id = (String) data.get("order_id");
            }
            return id != null && !id.isEmpty();
        }
        return false;
    }

    public boolean isSharingOrder() {
        if ("orderState".equals(type)) {
            // Matches only the exact lowercase string "true".
            final String id = data != null ? (String) data.get("is_sharing") : null;
            return id != null && id.equals("true");
        }
        return false;
    }

    public boolean isSameOrder() {
        if (data != null) {
            // Passes both ids to OrderBundleChecker, which decides whether this order is linked to
            // the bundle.
            return OrderBundleChecker.isOrderLinked((String) data.get("order_bundle_id"), (String) data.get("order_id"));
        }
        return false;
    }

    public void updateBadge(int clientId) {
        dispatcher.cancelNotification(clientId);
    }

    public void dispatchMessage(RemoteMessage message) {
        dispatcher.handleRemoteMessage(message);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Nullable
    public String getOrderState() {
        if ("orderState".equals(type)) {
            return data != null ? (String) data.get("state") : null;
        }
        return null;
    }

    public String getOrderId() {
        // Only these four types give an order id; all other types return null.
        if ("orderState".equals(type) || "chat_message".equals(type) || "client_order_message".equals(type) || "employee_created_order".equals(type)) {
            return data != null ? (String) data.get("order_id") : null;
        }
        return null;
    }

    public void dispatchEvent(String prevState, String currentState) {
        // Both states go straight to showSimpleNotification.
        dispatcher.showSimpleNotification(prevState, currentState);
    }

    public void saveToken(String token) {
        PushPrefs.setPushToken(token);
    }

    public boolean isClientNewsWithPicture(Map data) {
        boolean hasPicture = false;
        if (data != null) {
            // This local shadows the type field and is read from the given map instead.
            final String type = (String) data.get("type");
            final String url = (String) data.get("picture_url");
            if (type != null && type.equals("client_news") && !TextUtils.isEmpty(url)) {
                hasPicture = true;
            }
        }
        return hasPicture;
    }

    public void resetDispatch() {
        dispatcher.cancelOrderNotification();
    }

    public void releaseDispatch() {
        dispatcher.cancelPollNotification();
    }

    public Maybe observeUnregistration() {
        // Starts a token fetch, then yields the first value the token subject emits.
        repository.fetchToken();
        return repository.getTokenSubject().firstElement();
    }

    public void setData(Map data) {
        // Resetting the consumed flag makes every new payload count as unhandled; type is not
        // touched and must be set with setType.
        this.data = data;
        this.dataConsumed = false;
    }

    /** A payload was handed in (by the start intent or a push) and is not consumed yet. */
    public boolean isStartupPush() {
        return data != null && !dataConsumed;
    }

    public Map getData() {
        return data;
    }

    // Runs the stored-login token request, then the session request, off the main thread.
    public void subscribeToUpdates() {
        // getStoredToken runs first, and its result goes to requestSession, which ignores it; an
        // error in either step goes to handleError, and success goes to disposeRequest, so both
        // paths release the stored Disposable.
        disposable = getStoredToken()
                .flatMap(this::requestSession).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::disposeRequest, this::handleError);
    }

    public boolean isStateFinished() {
        // The type is not checked here, so any payload whose state is "finished" returns true.
        if (data == null) {
            return false;
        }
        final String state = (String) data.get("state");
        return state != null && state.equals("finished");
    }

    public final void handleError(Throwable error) {
        // The Disposable is dropped before logging, so a finished or failed chain leaves no
        // reference behind.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        ErrorLogger.getInstance().logException(error);
    }

    public void clearSession() {
        PushPrefs.markChannelsUpdated();
    }

    public boolean isOrderNotificationActive() {
        if ("orderState".equals(type) || "client_order_message".equals(type) || "chat_message".equals(type) || "employee_created_order".equals(type)) {
            String id = data != null ? (String) data.get("order_id") : null;
            // Needs an order_id, a state other than "finished" and no separate bundle. For
            // example, orderState with order_id "5", state "accepted" and order_bundle_id "0"
            // returns true.
            return id != null && !isStateFinished() && !hasOrderBundle();
        }
        return false;
    }

    public boolean isJaldaTo() {
        String special = data != null ? (String) data.get("special_transport") : null;
        String id = data != null ? (String) data.get("order_bundle_id") : null;
        // Needs special_transport "true" and an order_bundle_id that is missing, empty or "0".
        return special != null && special.equals("true") && (id == null || id.isEmpty() || id.equals("0"));
    }

    // Order created/finished pushes are shown only when order history is enabled.
    public boolean isReadyToShow() {
        boolean isHistoryEnabled = OrderFacade.getInstance().isOrderHistoryEnabled();
        if (isOrderCreatedOrFinished()) {
            // Inside this branch the first operand is always false, so the result equals
            // isHistoryEnabled; the history setting is read even for other types.
            return !isOrderCreatedOrFinished() || isHistoryEnabled;
        }
        return true;
    }

    public int getClientId() {
        // Returns -1 when client_id is missing, empty or not a number; a parse failure is also
        // logged.
        int clientId = -1;
        if (data != null) {
            String id = (String) data.get("client_id");
            if (id != null && !id.isEmpty()) {
                try {
                    clientId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }
        return clientId;
    }

    public boolean isClientMessage() {
        return "client_message".equals(type);
    }

    public boolean isClientPoll() {
        boolean isPoll = false;
        if (data != null) {
            isPoll = (type != null && type.equals("client_poll"));
            // The poll counts only if its client_id is known to ClientInfoManager; this lookup
            // runs even when the type is not client_poll.
            int id = NumberUtils2.parseIntOrDefault((String) data.get("client_id"));
            if (!ClientInfoManager.getInstance().containsClientOrEmployee(id)) {
                isPoll = false;
            }
        }

        return isPoll;
    }

    public Single checkTokenAsync(@Nullable String token) {
        // A null or empty token returns true without touching the repository; otherwise checkToken
        // runs lazily on subscription.
        return token != null && !token.isEmpty() ? Single.fromCallable(() -> checkToken(token)) : Single.just(true);
    }

    public final Boolean checkToken(String token) {
        return repository.isNotDeleted(token);
    }

    public final Single<Boolean> getStoredToken() {
        final String phone = AuthManager.getInstance().getStoredPhone();
        // With no stored phone this step returns true straight away, so the session request in
        // subscribeToUpdates still runs.
        return phone != null && !phone.isEmpty() ? loadToken(phone, true) : Single.just(true);
    }

    public Single<Boolean> loadToken(String phone, boolean remember) {
        return Single.fromCallable(() -> loadStatus(phone, remember));
    }

    public final Boolean loadStatus(String phone, boolean remember) {
        return repository.unregisterToken(phone, remember);
    }

    public final SingleSource<Boolean> requestSession(Boolean registered) {
        // The incoming flag is ignored and true is always passed on.
        return requestSessionAsync(true);
    }

    public Single<Boolean> requestSessionAsync(boolean registered) {
        return Single.fromCallable(() -> refreshState(registered));
    }

    public final Boolean refreshState(boolean registered) {
        return repository.registerPushToken(registered);
    }

    public final void disposeRequest(Boolean ignored) {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    public boolean areNotificationsEnabled2(Context context) {
        // Needs a Context that can give the notification system service; the result reflects the
        // app-wide notification setting.
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }

    public boolean hasOrderBundle() {
        String id = null;
        if (data != null) {
            id = (String) data.get("order_bundle_id");
        }
        // True when order_bundle_id is present, not "0" and not linked to the order. For example,
        // bundle "12" with an unlinked order "7" returns true.
        return id != null && !id.equals("0") && !isSameOrder();
    }

    public boolean isBusy() {
        return busy;
    }

    public PublishSubject getStateSubject() {
        return stateSubject;
    }

    public PublishSubject getSharingSubject() {
        return sharingSubject;
    }

    public void setNotifyEnabled(boolean isEnabledNotify) {
        PushPrefs.setPushNotificationsAvailable(isEnabledNotify);
    }

    public boolean isMassClientPoll() {
        boolean isPoll = false;
        if (data != null) {
            isPoll = (type != null && type.equals("mass_client_poll"));
            int id = NumberUtils2.parseIntOrDefault((String) data.get("poll_type_id"));
            // Both the mass_client_poll type and a poll_type_id above zero are required; a missing
            // or unparsable id fails the check if NumberUtils2 gives zero.
            if (!isPoll || id <= 0) {
                isPoll = false;
            }
        }

        return isPoll;
    }

    public boolean isFamilyAccessOpened() {
        return "family_account_access_opened".equals(type);
    }

    public boolean isClientAchievement() {
        return "client_completed_achievement".equals(type);
    }

    public boolean handleReferralCode() {
        boolean hasReferralCode = false;
        if ("referralCode".equals(type)) {
            final String url = data != null ? (String) data.get("referral_code") : null;
            // The code is stored and the controller flag is set only when the payload carries
            // referral_code; the return value says whether it did.
            if (url != null) {
                PromoCodeController.getInstance().setStoredValueI(url);
                PromoCodeController.getInstance().setFlagG(true);
            }
            hasReferralCode = url != null;
        }
        return hasReferralCode;
    }

    public boolean handleClientNews() {
        boolean hasTopNews = false;
        if ("client_news".equals(type)) {

            NewsItem item = null;
            if (data != null) {
                // parseItem may return null, in which case nothing is added and false is returned.
                item = NewsManager.getInstance().parseItem(data);
            }
            if (item != null) {
                NewsManager.getInstance().addItem(item);
                // Moves the news cursor to the added item, using its id and VTM key.
                NewsManager.getInstance().setCursor(item.getItemId(), item.getVtmKey());
            }
            hasTopNews = item != null;
        }
        return hasTopNews;
    }

    public final boolean isOrderStateType(@Nullable Map data) {
        if (data != null) {
            // Reads the type from the given map rather than from the type field, so it also works
            // on maps that were never stored with setData.
            String type = (String) data.get("type");
            return type != null && type.equals("orderState");
        }
        return false;
    }
}
