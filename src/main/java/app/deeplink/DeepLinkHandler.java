/*
 * Receives AppsFlyer deep links and turns each one into a session change on AuthManager. start
 * subscribes handleDeepLink as the callback and signals the subject at once. handleDeepLink takes
 * the target section and phone from the link's query string, falls back to the deep link's own
 * fields, and dispatches to one of the open methods. It then calls finishDeepLink whatever the
 * outcome. Each open method sets a ReferralType as the session listener before resetting session
 * info, and getInstance hands out one shared instance.
 */
package app.deeplink;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.TextHelper;

import app.analytics.appsflyer.AppsFlyerSetup;

import java.net.URL;
import java.util.Map;

import app.auth2.ReferralManager;

import config.AuthManager;

import logging.ErrorLogger;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class DeepLinkHandler {

  /**
   * Volatile so that a thread skipping the lock in getInstance sees a fully built instance.
   */
  public static volatile DeepLinkHandler instance;
  public boolean enabled;

  /**
   * инициализация AppsFlyer, если задан ключ sdk
   */
  public static void initAppsFlyer() {

    ObsavanApplication.instance().getResources().getBoolean(R.bool.apps_flyer_active);
    // AppsFlyerSetup.initialize runs only when the key resource is non-empty; otherwise no setup
    // happens.
    String sdkKey = ObsavanApplication.instance().getResources().getString(R.string.apps_flyer_sdk_key);
    if (!sdkKey.isEmpty()) {
      AppsFlyerSetup.initialize();
    }
  }

  public static DeepLinkHandler getInstance() {
    if (instance == null) {
      synchronized (DeepLinkHandler.class) {
        // Checked again inside the lock so that two threads that both saw null create only one
        // instance.
        if (instance == null) {
          instance = new DeepLinkHandler();
        }
      }
    }
    return instance;
  }

  public boolean isAvailable() {
    return true;
  }

  /**
   * обработка диплинка стартуем
   */
  public void start(BehaviorSubject subject) {
    // subject.onNext(true) runs right after subscribing and does not wait for a deep link result.
    AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkResult -> handleDeepLink(deepLinkResult));
    subject.onNext(true);
  }

  public final void handleDeepLink(DeepLinkResult deepLinkResult) {
    DeepLinkResult.Status deepLinkStatus = deepLinkResult.getStatus();


    // если диплинк получен без ошибки
    if (deepLinkStatus == DeepLinkResult.Status.FOUND && deepLinkResult.getError() == null) {

      DeepLink deepLink = deepLinkResult.getDeepLink();


      String url = TextHelper.urlDecode(deepLink.getStringValue("link"));
      String path = null;
      String phone = null;
      try {
        // A malformed URL throws here, and the exception is logged. Path and phone then stay null,
        // so both fall back to the deep link's own values below. Example: a link ending in
        // ?deep_link_value=promo&deep_link_sub1=123 gives path promo and phone 123.
        Map<String, String> queryParams = TextHelper.getQueryParams(new URL(url));
        path = queryParams.get("deep_link_value");
        phone = queryParams.get("deep_link_sub1");
      } catch (Exception ex) {
        ErrorLogger.getInstance().logException(ex);
      }

      if (path == null || path.isEmpty()) {
        path = deepLink.getStringValue("deep_link_value");
      }

      if (phone == null || phone.isEmpty()) {
        phone = deepLink.getStringValue("deep_link_sub1");
      }
      // Set to an empty string so that openPromo never receives null.
      if (phone == null) {
        phone = "";
      }

      // If neither source gives a path, no section opens, but finishDeepLink still runs.
      if (path != null) {
        switch (path) {

          case "news"://дип лик на новости
            openNews();
            break;

          case "discount"://дип лик на скидки
            openDiscounts();
            break;

          case "promo"://дип лик на партнеров  + номер телефона
            openPromo(phone);
            break;

          case "app":
            openAppSection();
            break;
          // Unknown values are logged and otherwise ignored; the matching is case-sensitive.
          default:
            ErrorLogger.getInstance().logException(new Exception("unknown path"));
            break;
        }
      }
    }
    finishDeepLink();
  }

  /**
   * раздел О приложении
   */
  public final void openAppSection() {
    AuthManager.getInstance().setSessionListener(ReferralManager.ReferralType.APP);
    AuthManager.getInstance().resetSessionInfo();
  }

  /**
   * раздел Скидки
   */
  public final void openDiscounts() {
    AuthManager.getInstance().setSessionListener(ReferralManager.ReferralType.DISCOUNT);
    AuthManager.getInstance().resetSessionInfo();
  }

  /**
   * раздел Новости
   */
  public final void openNews() {
    AuthManager.getInstance().setSessionListener(ReferralManager.ReferralType.NEWS);
    AuthManager.getInstance().resetSessionInfo();
  }

  /**
   * раздел Партнеры
   */
  public final void openPromo(String phone) {
    AuthManager.getInstance().setSessionListener(ReferralManager.ReferralType.PROMO);
    // The phone is stored before resetSessionInfo runs, in the same order as the listener in the
    // other open methods.
    AuthManager.getInstance().setSessionPhone(phone);
    AuthManager.getInstance().resetSessionInfo();
  }


  public final void finishDeepLink() {
    AuthManager authManager = AuthManager.getInstance();
    // The session is paused and then refreshed only when it is active; otherwise nothing happens.
    if (authManager.isSessionActive()) {
      authManager.pauseSession();
      authManager.refreshSession();
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
