/*
 * Recovers push-handling services from a lost session: it logs in again with the stored phone,
 * reloads saved addresses, then wipes local user state and restarts the app. Any error on the way
 * is logged and stops the service. The compositeDisposable created in the constructor holds these
 * subscriptions so that a subclass can dispose of them when it is destroyed.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.analytics.AnalyticsManager;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import app.promotion.PromoCodeController;
import app.push2.PushMessageHandler;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;

import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public abstract class BasePushService extends Service {
  /**
   * Контейнер для подписок
   */
  public CompositeDisposable compositeDisposable;


  public BasePushService() {
    compositeDisposable = new CompositeDisposable();
  }

  /**
   * Если не удалось получить токен для загрузки данных, можно попробовать сделать логин еще раз и получить токен заново
   */
  public void refreshSession() {
    String phone = AuthManager.getInstance().getStoredPhone();
    // Without a stored phone there is nothing to log in with, so the else branch only stops the
    // service.
    if (phone != null && !phone.isEmpty()) {
      // The token load runs on the io scheduler and the saved-address load is chained after it.
      // clearUserData or onError then run on the main thread with whatever that second source
      // emits.
      compositeDisposable.add(PushMessageHandler.getInstance()
              .loadToken(phone, true)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .flatMap(BasePushService::fetchSavedAddresses)
              .subscribe(tokenLoaded -> clearUserData((Boolean) tokenLoaded), error -> onError((Throwable) error)));
    } else {
      // stopSelf() without a start id stops the service even while other starts are still pending.
      stopSelf();
    }
  }

  /**
   * Источник загрузки сохраненных адресов после повторной авторизации
   */
  public static SingleSource fetchSavedAddresses(Boolean loggedIn) {
    // The argument from the token step is not read, so only the saved-addresses source decides
    // what reaches clearUserData.
    return SavedAddressesProvider.getInstance().createLoadSource();
  }

  /**
   * Обработка ошибки - завершение работы
   *
   * @param throwable исключение
   */
  public final void onError(Throwable throwable) {
    logging.ErrorLogger.getInstance().logError(throwable);
    stopSelf();
  }

  /**
   * Если повторная авторизация прошла успешно - чистим данные пользователя.
   * После чего перезагружаем приложение
   *
   * @param tokenLoaded данные удачно загружены и можно перезагружать
   */
  public final void clearUserData(boolean tokenLoaded) {
    // Auth, push flags, analytics, clients, promo state and the avatar are all handled before
    // restartApp, because restartApp ends the process and nothing after it would run.
    AuthManager.getInstance().clearUserId();
    PushMessageHandler.getInstance().resetFlags();
    AuthManager.getInstance().clearUserData();
    AuthManager.getInstance().clearAuthState();
    AuthManager.getInstance().clearAuthData();
    AnalyticsManager.getInstance().sendPendingEvents();
    ClientInfoManager.getInstance().clearClients();
    PromoCodeController.getInstance().resetFlagC0();
    deleteProfileImage();
    restartApp();
  }

  /**
   * Удалить аватар клиента
   */
  public final void deleteProfileImage() {
    final File localAvatar = new File(ObsavanApplication.getApplication().getFilesDir(), "profile.jpg");
    if (localAvatar.exists()) {
      localAvatar.delete();
    }
  }

  /**
   * Перезагрузка приложения
   */
  public void restartApp() {
    final PackageManager packageManager = getPackageManager();
    // If the package manager or the launch intent is missing, neither a restart nor an exit
    // happens and the method just returns.
    if (packageManager != null) {
      Intent mStartActivity = packageManager.getLaunchIntentForPackage(getPackageName());
      if (mStartActivity != null) {
        // makeRestartActivityTask starts the launcher activity as the root of a new task, and
        // exit(0) then ends this process so the app comes back without its in-memory state.
        startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
        Runtime.getRuntime().exit(0);
      }
    }
  }
}
