/*
 * Handles a push that asks for an order request. onStartCommand reads the push map and
 * notification id, and sendOrderRequest parses the order id, ensures a VTM key or group is loaded,
 * then sends the request off the main thread. The result comes back on the main thread to
 * onSendSuccess, which saves the order, updates the badge and emits true. Otherwise it goes to
 * onSendError, which emits false or, for a blocked account, falls back to the base class's
 * re-login.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper.AccountBlockedException;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import app.order.OrderFacade;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import app.push2.PushMessageHandler;
import app.vtm.selection.VtmCityManager;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

/**
 * Сервис для обработки пушей-запросов на отправку заказa
 */
public class SendRequestFromNotifyService extends BasePushService {
  /**
   * Параметры пуша
   */
  public Map pushData;
  public int notifyId;

  /**
   * Состояние обратной связи с сервером
   */
  public final PublishSubject<Boolean> resultSubject;

  private int lastStartId;

  public SendRequestFromNotifyService(){
    // The subject comes from PushMessageHandler, so its subscribers see the true or false outcome
    // of these requests.
    resultSubject = PushMessageHandler.getInstance().getStateSubject();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    if (compositeDisposable != null) {
      // Disposing cancels requests still in flight, so their callbacks do not run after the
      // service is destroyed.
      compositeDisposable.dispose();
      compositeDisposable = null;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // With a null intent or no extras, the fields keep the values of the previous start. getInt
    // gives 0 when the notification id is absent.
    if (intent != null) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        pushData = (HashMap)extras.get("com.zenrenix.obsavan.push_extra");
        notifyId = extras.getInt("NOTIFY ID");
      }
    }
    // The start id is kept so the service can later stop for this start only. START_NOT_STICKY
    // means the service is not recreated after being killed.
    lastStartId = startId;
    sendOrderRequest();
    return START_NOT_STICKY;
  }

  /**
   * Отправить запрос по заказу из пуша
   */
  private void sendOrderRequest() {
    long orderId = parseOrderId();
    // An order id of 0, which comes from a missing, empty or unparsable value, means nothing is
    // sent.
    if (orderId > 0) {
      // The values of this push are captured because a later start can overwrite the fields before
      // this request completes. Restoring them in the callbacks makes the badge, the saved order
      // and the stop id belong to this push.
      final Map requestData = pushData;
      final int requestNotifyId = notifyId;
      final int requestStartId = lastStartId;
      // The "client is coming" request of the notification's action is chained after loadSession,
      // so a VTM group is requested first when no key is selected. The outcome goes to
      // onSendSuccess or onSendError.
      compositeDisposable.add(loadSession()
              .andThen(Completable.fromAction(() -> new OrderManager().notifyCrewClientIsComing(orderId)))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(() -> {
                pushData = requestData;
                notifyId = requestNotifyId;
                lastStartId = requestStartId;
                onSendSuccess();
              }, throwable -> {
                pushData = requestData;
                notifyId = requestNotifyId;
                lastStartId = requestStartId;
                onSendError(throwable);
              }));
    }
  }

  /**
   * Пытаемся получить Vtm группу при отсутствии выбранного ключа
   *
   * @return completable с группой
   */
  private Completable loadSession() {
    return (TextUtils.isEmpty(VtmCityManager.getInstance().getSelectedVtmKey()))
            ? VtmCityManager.getInstance().requestVtmGroup(true)
            : Completable.complete();
  }

  /**
   * Вытаскиваем id заказа из пуша
   *
   * @return идентификатор заказа
   */
  private long parseOrderId() {
    long orderId = 0;
    if (pushData != null && !pushData.isEmpty()) {
      // For example, "12345" gives 12345, while "12a" is logged and leaves 0.
      final String strOrderId = (String)pushData.get("order_id");
      if (strOrderId != null && !strOrderId.isEmpty()) {
        try {
          orderId = Long.parseLong(strOrderId);
        } catch (NumberFormatException e) {
          logging.ErrorLogger.getInstance().logError(e);
        }
      }
    }
    return orderId;
  }

  /**
   * Процесс загрузки данных прошел успешно
   */
  public final void onSendSuccess() {
    PushMessageHandler.getInstance().updateBadge(notifyId);
    acknowledgeOrder();
    if (resultSubject != null) {
      resultSubject.onNext(true);
    }
    // stopSelf(startId) stops the service only when the id matches the most recent start, so a
    // newer push still being handled keeps it running.
    stopSelf(lastStartId);
  }

  /**
   * Сохраняем данные заказа из пуша
   */
  public final void acknowledgeOrder() {
    if (pushData != null && !pushData.isEmpty()) {
      final String orderId = (String)pushData.get("order_id");
      // When vtm_key is absent, it is passed on as null.
      final String vtmKey = (String)pushData.get("vtm_key");
      if (orderId != null && !orderId.isEmpty()) {
        OrderFacade.getInstance().saveOrderInfo(orderId, vtmKey);
      }
    }
  }

  /**
   * Процесс загрузки данных прошел неудачно
   *
   * @param throwable исключение
   */
  public final void onSendError(Throwable throwable) {
    if (throwable instanceof AccountBlockedException) {
      // A blocked account is not reported as a failure. refreshSession logs in again and restarts
      // the app, or stops the service when no phone is stored.
      refreshSession();
      return;
    }
    if (resultSubject != null) {
      resultSubject.onNext(false);
    }
    logging.ErrorLogger.getInstance().logError(throwable);
    PushMessageHandler.getInstance().updateBadge(notifyId);
    stopSelf(lastStartId);
  }
}
