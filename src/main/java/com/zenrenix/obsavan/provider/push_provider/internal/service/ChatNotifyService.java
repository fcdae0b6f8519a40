/*
 * Sends a reply typed into a chat notification, either to the driver of an order or to an operator
 * for a client, depending on the work mode in the starting intent. onStartCommand() reads the push
 * extras, notification id and mode; sendToDriver() or sendToOperator() then cancels the
 * notification, builds a ChatMessage, ensures a VTM group is selected, posts the message, waits
 * one second, reloads the chat list and fetches from the list's last message id. Results arrive on
 * the main thread. There the shared loadingState subject receives true or false, and the service
 * stops once activeSends drops back to zero.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import app.order.OrderFacade;

import app.push2.PushMessageHandler;

import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;

import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import androidx.core.app.RemoteInput;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ChatNotifyService extends BasePushService {

    /**
     * Starts as NONE, so a first start without usable extras stops at once.
     */
    public WorkMode workMode = WorkMode.NONE;
    /**
     * Points only at the most recent send; sends keeps every send for disposal in onDestroy().
     */
    public Disposable disposable;
    /**
     * The last chat list loaded by a send; getLastMessageId() reads its final element, and a later
     * send replaces it.
     */
    public List<ChatMessage> messages;
    public Map<String, String> pushExtras;
    public int notifyId;
    private final CompositeDisposable sends = new CompositeDisposable();
    /**
     * Raised before each send is subscribed and lowered in doOnEvent on the main thread, ahead of
     * the success or error callback, so stopWhenIdle() in that callback already excludes the
     * finished send. With two replies in flight, the first to finish leaves 1 and nothing stops;
     * the second leaves 0 and the service stops.
     */
    private int activeSends;
    /**
     * The id of the latest start; stopSelf(int) stops the service only when this matches the most
     * recent start request.
     */
    private int lastStartId;

    /**
     * Stops the service once no send started here is still running.
     */
    private void stopWhenIdle() {
        if (activeSends == 0) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Taken from PushMessageHandler at construction and shared with it. It receives true after a
     * successful send, and false after a failure other than a blocked account.
     */
    public final PublishSubject loadingState;

    public ChatNotifyService() {
        PushMessageHandler mediator = PushMessageHandler.getInstance();
        loadingState = mediator.getSharingSubject();
    }

    public final void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the id read in onStartCommand(); the id is 0 until extras are read.
        notificationManager.cancel(notifyId);
    }

    public final ChatMessage createChatMessage(String text) {
        // Null or empty text returns null, which the send methods treat as nothing to send, so
        // they stop.
        if (text == null || text.isEmpty()) return null;

        ChatMessage chatMessage = new ChatMessage(text.trim());
        chatMessage.setStatus(ChatMessage.Status.SENDING);
        chatMessage.setId(NumberUtils2.randomNegativeLongInRange(0, Integer.MAX_VALUE - 1));
        chatMessage.setSenderType(ChatMessage.SenderType.CLIENT);

        // In NONE mode the receiver type is left unset.
        if (workMode == WorkMode.DRIVER) {
            chatMessage.setReceiverType(ChatMessage.SenderType.DRIVER);
        } else if (workMode == WorkMode.OPERATOR) {
            chatMessage.setReceiverType(ChatMessage.SenderType.OPERATOR);
        }

        // The timestamp is set only when OrderFacade has a departure time zone; otherwise the
        // message has no time.
        ObsavanTimeZone tz = OrderFacade.getInstance().getDepartureTimezone2();
        if (tz != null) {
            Date nowDate = new Date();
            String formattedTime = DateTimeHelper.formatIsoDate(nowDate, tz);
            chatMessage.setTime(formattedTime);
        }
        return chatMessage;
    }

    public final long getClientId() {
        long result = 0;
        // A missing map, a missing key or a non-numeric value all give 0, which sendToOperator()
        // treats as no client.
        if (pushExtras == null || pushExtras.isEmpty()) return result;
        String clientIdString = pushExtras.get("client_id");
        if (clientIdString != null && !clientIdString.isEmpty()) {
            try {
                result = Long.parseLong(clientIdString);
            } catch (NumberFormatException exc) {
                ErrorLogger.getInstance().logError(exc);
            }
        }
        return result;
    }

    public final long getOrderId() {
        // Same rules as getClientId(): 0 means no order, and sendToDriver() then stops without
        // sending.
        long result = 0;
        if (pushExtras == null || pushExtras.isEmpty()){
            return result;
        }

        String orderIdString = pushExtras.get("order_id");
        if (orderIdString != null && !orderIdString.isEmpty()) {
            try {
                result = Long.parseLong(orderIdString);
            } catch (NumberFormatException exc) {
                ErrorLogger.getInstance().logError(exc);
            }
        }
        return result;
    }

    public final String getVtmKey() {
        if (pushExtras == null || pushExtras.isEmpty()) return null;
        String result = pushExtras.get("vtm_key");
        // An empty value becomes null, so resolveSessionKey() falls back to the selected key.
        return result != null && !result.isEmpty() ? result : null;
    }

    public final Completable createRequest() {
        // Requests a VTM group only when no key is selected yet; otherwise it completes at once,
        // so the send chained with andThen starts straight away.
        if (TextUtils.isEmpty(VtmCityManager.getInstance().getSelectedVtmKey())) {
            return VtmCityManager.getInstance().requestVtmGroup(true);
        }
        return Completable.complete();
    }

    /**
     * The Boolean from the send is ignored; the order's chat list is requested in every case.
     */
    public static SingleSource driverMessagesStream(long orderId, @SuppressWarnings("unused") Boolean completed) {
        return OrderFacade.getInstance().requestOrderListAsync(orderId);
    }

    public final CharSequence getDriverMessageText(Intent inputIntent) {
        CharSequence res = null;
        if (inputIntent == null) return res;
        // Both modes read the reply under this single RemoteInput key. A null intent or no results
        // gives null, and the start then ends without sending.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(inputIntent);
        if(remoteInput != null) {
            res = remoteInput.getCharSequence("MESSAGE_TO_DRIVER");
        }
        return res;
    }

    public final void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public final SingleSource fetchDriverMessages(long orderId, @SuppressWarnings("unused") List<ChatMessage> messages) {
        long lastId = getLastMessageId();
        // Fetches from the last loaded message id, or -1 if no list is loaded. Compared with
        // fetchOperatorMessages(), the arguments are the order id, false and -1 instead of -1,
        // true and the client id.
        return OrderFacade.getInstance().fetchRouteTask(lastId, orderId, false, -1);
    }

    public final void onDriverMessageSent(@SuppressWarnings("unused") Long attachId) {
        long lastId = getLastMessageId();
        OrderFacade.getInstance().sendOrderTime(lastId);
        OrderFacade.getInstance().setOrderReady(false);
        if (loadingState != null) {
            loadingState.onNext(true);
        }
        stopWhenIdle();
    }

    public final void onDriverSendError(Throwable error) {
        // A blocked account goes to refreshSession(); this branch emits nothing on loadingState
        // and does not call stopWhenIdle().
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            refreshSession();
        } else {
            if (loadingState != null) {
                loadingState.onNext(false);
            }
            ErrorLogger.getInstance().logError(error);
            stopWhenIdle();
        }
    }

    public final void sendToDriver(CharSequence message) {
        cancelNotification();

        if(message == null) {
            stopWhenIdle();
            return;
        }
        long orderId = getOrderId();
        String vtmKey = getVtmKey();
        ChatMessage mess0 = createChatMessage(message.toString());
        // Set before the order id check, so it applies even when the reply is then dropped.
        OrderFacade.getInstance().setChatListener(ChatView.WorkMode.STATE);

        if(mess0 == null || orderId <= 0) {
            stopWhenIdle();
            return;
        }

        // Counted before subscribing so that a stopWhenIdle() call from another start cannot stop
        // the service while this send is running.
        activeSends++;
        // Step by step: select a group if needed, send, wait 1000 ms, load the order's chat list
        // and store it, then fetch from that list's last id. Only the final Long reaches
        // onDriverMessageSent().
        disposable = createRequest()
                .andThen(OrderFacade.getInstance().sendChatWithOrder(mess0, orderId, vtmKey))
                .subscribeOn(Schedulers.io())
                .delay(1000, TimeUnit.MILLISECONDS)
                .flatMap(completed -> ChatNotifyService.driverMessagesStream(orderId, completed))
                .doOnSuccess(mess -> ChatNotifyService.this.setMessages((List<ChatMessage>) mess))
                .flatMap(messages -> ChatNotifyService.this.fetchDriverMessages(orderId, (List<ChatMessage>) messages))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((result, failure) -> activeSends--)
                .subscribe(attachId -> ChatNotifyService.this.onDriverMessageSent((Long) attachId),
                        error -> ChatNotifyService.this.onDriverSendError((Throwable) error));
        // Kept in sends so onDestroy() disposes it even after disposable has moved on to a later
        // send.
        sends.add(disposable);
    }


    public static SingleSource operatorMessagesStream(long clientId, @SuppressWarnings("unused") Boolean completed) {
        return OrderFacade.getInstance().fetchPairMapped(clientId, null);
    }

    public final String resolveSessionKey(String filter) {
        if (filter != null && !filter.isEmpty()) {
            return filter;
        }
        return VtmCityManager.getInstance().getSelectedVtmKey();
    }

    public final void setOperatorMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public final SingleSource fetchOperatorMessages(long clientId, @SuppressWarnings("unused") List<ChatMessage> messages) {
        long lastId = getLastMessageId();
        // Passes -1 for the order and true with the client id, the reverse of
        // fetchDriverMessages().
        return OrderFacade.getInstance().fetchRouteTask(lastId, -1, true, clientId);
    }

    public final void onOperatorMessageSent(long clientId, @SuppressWarnings("unused") Long attachId) {
        long lastId = getLastMessageId();
        OrderFacade.getInstance().sendLocationMessage(lastId, clientId);
        OrderFacade.getInstance().markOrderRead(false, clientId);

        if (loadingState != null) {
            loadingState.onNext(true);
        }
        stopWhenIdle();
    }

    public final void onOperatorSendError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            refreshSession();
        } else {
            if (loadingState != null) {
                loadingState.onNext(false);
            }
            ErrorLogger.getInstance().logError(error);
            stopWhenIdle();
        }
    }

    public final void sendToOperator(CharSequence message) {
        cancelNotification();

        if(message == null) {
            stopWhenIdle();
            return;
        }
        long clientId = getClientId();

        String vtmKey = getVtmKey();
        ChatMessage mess0 = createChatMessage(message.toString());

        // A client id of 0 or less comes from missing or non-numeric extras.
        if(mess0 == null || clientId <= 0) {
            stopWhenIdle();
            return;
        }

        activeSends++;
        // Same chain as sendToDriver(), but it posts with a duration of -1 and a session key taken
        // from the push extras or, if those have none, from the selected group.
        disposable = createRequest()
                .andThen(OrderFacade.getInstance().sendChatWithDuration(mess0, clientId, -1, resolveSessionKey(vtmKey)))
                .subscribeOn(Schedulers.io())
                .delay(1000, TimeUnit.MILLISECONDS)
                .flatMap(completed -> ChatNotifyService.operatorMessagesStream(clientId, completed))
                .doOnSuccess(messages -> ChatNotifyService.this.setOperatorMessages((List<ChatMessage>) messages))
                .flatMap(messages -> ChatNotifyService.this.fetchOperatorMessages(clientId, (List<ChatMessage>) messages))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((result, failure) -> activeSends--)
                .subscribe(attachId -> ChatNotifyService.this.onOperatorMessageSent(clientId, (Long) attachId),
                        error -> ChatNotifyService.this.onOperatorSendError((Throwable) error));
        sends.add(disposable);
    }

    public final long getLastMessageId() {
        // Returns -1 when no list is loaded or the list is empty; otherwise it returns the id of
        // the list's final element.
        long lastId = -1;
        if (messages != null && !messages.isEmpty()) {
            ChatMessage message = messages.get(messages.size() - 1);
            lastId = message.getId();
        }
        return lastId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // Disposes every send started by this service, not only the one held in disposable.
        sends.dispose();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Recorded before any path in this start can call stopWhenIdle().
        lastStartId = startId;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The extras map is cast to HashMap; when the key is absent it is null, and
                // getClientId() and getOrderId() then return 0.
                pushExtras = (HashMap) bundle.get("com.zenrenix.obsavan.push_extra");
                notifyId = bundle.getInt("NOTIFY ID");
                // getInt returns 0 for a missing key, and parseMode() maps 0 to DRIVER; only codes
                // other than 0 and 1 give NONE.
                workMode = WorkMode.fromCode(bundle.getInt("WORK_MODE"));
            }
        }

        // With a null intent or null extras, workMode keeps its value from the previous start.
        if (workMode == WorkMode.NONE) {
            stopWhenIdle();
            return START_NOT_STICKY;
        }

        if (workMode == WorkMode.OPERATOR) {
            CharSequence message = getDriverMessageText(intent);
            sendToOperator(message);
        } else if (workMode == WorkMode.DRIVER) {
            CharSequence message = getDriverMessageText(intent);
            sendToDriver(message);
        }
        return START_NOT_STICKY;
    }

    /**
     * Code mapping: 0 is DRIVER, 1 is OPERATOR, and any other value is NONE.
     */
    public enum WorkMode {
        DRIVER, OPERATOR, NONE;

        public static WorkMode parseMode(int code) {
            if (code == 0) return DRIVER;
            if (code == 1) return OPERATOR;
            return NONE;
        }

        public static WorkMode[] allModes() {
            // Returns a new array on each call, in declaration order.
            return new WorkMode[]{DRIVER, OPERATOR, NONE};
        }

        public static WorkMode fromCode(int code) {
            return parseMode(code);
        }
    }
}
