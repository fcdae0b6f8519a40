package com.zenrenix.obsavan.view.activities;

import app.order.OrderFacade;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsManager;
import callbacks.ScreenCallback;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import crews.CrewListManager;
import app.map.descriptor.PointFocus;
import app.dialogs4.BlackListDialog;
import app.dialogs4.CreateRoadEventDialog;
import app.dialogs4.InvoiceRequestDialog;
import app.dialogs4.OrderCostDialog2;
import app.dialogs4.SelectCrewDialog;
import events.MenuEvent;
import logging.ErrorLogger;
import map.markers.PinIconFactory;
import app.payment.PaymentManager;
import polling.PollingService;
import profile.ProfileProvider;
import obsavan.analytics.Screens;
import session.SessionManager;
import sources.DataSource;
import jaldato.JaldaToRepository;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.receivers.GpsStateChangeReceiver;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.OrderChecksActivity;
import com.zenrenix.obsavan.view.view.OrdersHistoryAddressView;
import com.zenrenix.obsavan.view.view.PinView;
import com.zenrenix.obsavan.view.view.main_menu.DraraRexSwitch;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import dn.f_2;
import dn.n_2;
import dn.p_2;
import dn.v_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen. The many static helpers take the activity (or a manager) as an explicit argument
 * and forward to an instance method, so callbacks can reach private members through them. Changing
 * a forwarder's signature means updating every caller.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractAddressMap.OrderMapListener, MapViewTouchableLayer.TouchListener, CreateRoadEventDialog.RoadEventCreateListener, BlackListDialog.Listener, ScreenCallback, SelectCrewDialog.CrewSelectListener, InvoiceRequestDialog.InvoiceRequestListener, GpsStateChangeReceiver.StateChangeListener, DraraRexSwitch.Listener, PinView.PinViewListener {

  /**
   * This flag is static, so it is shared by every instance of this screen. start() resets it to
   * false before launching.
   */
  public static boolean hasPendingRouteOrder;
  public Drawable cachedIconFirst;
  public Drawable cachedIconSecond;
  public Drawable cachedIconThird;
  public Drawable backArrowDrawable;
  public Drawable bonusDrawable;
  public Drawable bonusDrawable2;
  public AbstractAddressMap mapView;
  public View loadingContainer;
  public ProgressBar loadingProgressBar;
  public MainMenuView mainMenu;
  public TextView loadingTitleText;
  public TextView loadingSubtitleText;
  public View badgeView2;
  public DraraRexSwitch draraRexSwitch;
  public TextView countText;
  public ConstraintLayout secondaryPanel;
  public View routeView;
  public ConstraintLayout bottomPanel;
  public View badgeContainer;
  public ConstraintLayout bonusesButton;
  public TextView badgeCountText;
  public PinView pinView;
  /**
   * Holds the subscriptions started by loadClientData and loadPreliminaryCost. Each request's
   * handle is added here rather than kept in a field.
   */
  public final gn.a_2 disposables3 = new gn.a_2();
  public boolean geocodeOnRelease = false;

  // Applies toggleView to every control that is currently visible.
  private void toggleVisibleViews(boolean state) {
    // Hidden controls are skipped, so a view that is GONE or INVISIBLE keeps whatever state it
    // had.
    if (bottomPanel.getVisibility() == View.VISIBLE) {
      toggleView(bottomPanel, state);
    }
    View header = headerView;
    if (header != null && header.getVisibility() == View.VISIBLE) {
      toggleView(headerView, state);
    }
    if (badgeView2.getVisibility() == View.VISIBLE) {
      toggleView(badgeView2, state);
    }
    if (routeView.getVisibility() == View.VISIBLE) {
      toggleView(routeView, state);
    }
    // The bonuses button is toggled only when bonuses are enabled, even if it is visible.
    if (OrderFacade.getInstance().isBonusesEnabled() && bonusesButton.getVisibility() == View.VISIBLE) {
      toggleView(bonusesButton, state);
    }
    if (draraRexSwitch.getVisibility() == View.VISIBLE) {
      toggleView(draraRexSwitch, state);
    }
    if (secondaryPanel.getVisibility() == View.VISIBLE) {
      toggleView(secondaryPanel, state);
    }
  }

  public static n_2 invokeLoadDetailsFor(MainActivity activity, List list) {
    return activity.loadDetailsFor(list);
  }

  private void registerLayoutListener() {
    View contentView = findViewById(android.R.id.content);
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Remove the listener first so this body runs only once per registration. Otherwise every
        // later layout pass would repost the pending runnable and reset the menu height.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The height is read inside the layout callback because the content view has its real size
        // only after the first layout. Before that it reports 0.
        int totalHeight = contentView.getHeight();
        MainActivity.setBlockedByGps(MainActivity.this, true);

        // The runnable is posted rather than run directly, so it executes after this layout
        // callback returns. It is then cleared so a later registration cannot run it a second
        // time.
        if (MainActivity.getPendingRunnable(MainActivity.this) != null) {
          new Handler(Looper.getMainLooper()).post(MainActivity.getPendingRunnable(MainActivity.this));
          MainActivity.setPendingRunnable(MainActivity.this, null);
        }

        // The menu may not exist yet at first layout; in that case it never receives the height
        // from this callback.
        if (MainActivity.getMainMenu(MainActivity.this) != null) {
          MainActivity.getMainMenu(MainActivity.this).setScreenHeight(totalHeight);
        }
      }
    });
  }

  /**
   * Logs the same way as recordSyncError; the separate names only distinguish the call sites.
   */
  public static void recordError(Throwable error) {
    ErrorLogger.getInstance().log(error);
  }

  /**
   * This and the other checkRetryable* helpers all delegate to the same isRetryableError check.
   */
  public static boolean checkRetryableError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  /**
   * Clears this screen's drawables and also the class-level icon caches of
   * OrdersHistoryAddressView, PinIconFactory and CrewInfoView. Those caches are cleared for every
   * user of those classes, not just this screen.
   */
  private void clearDrawableCache() {
    cachedIconFirst = null;
    cachedIconSecond = null;
    cachedIconThird = null;
    backArrowDrawable = null;
    bonusDrawable = null;
    bonusDrawable2 = null;
    OrdersHistoryAddressView.clearIconCache();
    PinIconFactory.clearCache();
    CrewInfoView.resetIcons();
  }

  public static n_2 invokeRequestCrewsFor(CrewListManager crewList, List list) {
    return requestCrewsFor(crewList, list);
  }

  public static void invokeOnDraraRexError(MainActivity activity, Throwable error) {
    activity.onDraraRexError(error);
  }

  public static boolean checkRetryableLoadError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  public static boolean checkRetryableSyncError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  public static void invokeRecordSyncError(Throwable error) {
    recordSyncError(error);
  }

  public static void invokeRecordError(Throwable error) {
    recordError(error);
  }

  public static void invokeHandlePointSelected(MainActivity activity, int index) {
    activity.handlePointSelected(index);
  }

  public static zq.a_2 invokeRetryRoutesLoad(MainActivity activity, f_2 errors) {
    return activity.retryRoutesLoad(errors);
  }

  public static boolean invokeCheckRetryableFetchError(MainActivity activity, Throwable error) {
    return checkRetryableFetchError(activity, error);
  }

  public static void invokeHandleLoadedList(List list) {
    handleLoadedList(list);
  }

  /**
   * Both outcomes clear the selected crew, so the cost dialog never leaves a crew chosen behind
   * it. Adding funds then opens the funds screen for a new order.
   */
  private OrderCostDialog2.OrderCostListener createFundsListener() {
    return new OrderCostDialog2.OrderCostListener() {
      @Override
      public void onCancel() {
        OrderFacade.getInstance().setSelectedCrew(null);
      }

      @Override
      public void onAddFunds() {
        OrderFacade.getInstance().setSelectedCrew(null);
        IxsaBexActivity.startNewOrder(MainActivity.this, null);
      }
    };
  }

  private void applyCountBackground() {
    GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
        com.zenrenix.obsavan.R.drawable.requirements_count_background);
    // getDrawable can return null; in that case the count text keeps its current background.
    if (background != null) {
      background.setColor(ContextCompat.getColor(this, com.zenrenix.obsavan.R.color.accent));
      countText.setBackground(background);
      countText.postInvalidate();
    }
  }

  public static void invokeOnHistoryAddressSelected(MainActivity activity, HistoryAddress address) {
    activity.onHistoryAddressSelected(address);
  }

  public static zq.a_2 invokeRequestOrderDetails(long id, String value, List list) {
    return requestOrderDetails(id, value, list);
  }

  /**
   * Only the id and value reach the request; the list argument is ignored.
   */
  public static zq.a_2 requestOrderDetails(long id, String value, List list) {
    return OrderFacade.getInstance().requestOrder(id, value);
  }

  private void applyWindowInsets() {
    // Below BAKLAVA nothing is registered and the default margins stay in place.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return;

    View contentRoot = findViewById(android.R.id.content);
    contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // One-shot: the listener removes itself so margins are applied once, after the first
        // layout.
        contentRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        MainActivity activity = MainActivity.this;
        MainActivity.forwardBackgroundViews(activity, MainActivity.getMainContainer(activity),
            MainActivity.getCrewsButton(MainActivity.this), MainActivity.getBottomContainer(MainActivity.this));

        // The window state decides both the menu padding and which bottom margins are applied
        // below.
        boolean isOrderCreation = MainActivity.applyWindowState(MainActivity.this, getWindow());
        MainActivity.setOrderCreating(MainActivity.this, isOrderCreation);
        if (MainActivity.getMainMenu(MainActivity.this) != null) {
          MainActivity.getMainMenu(MainActivity.this).setMainContainerPadding(isOrderCreation, false);
        }

        if (isOrderCreation) {
          if (MainActivity.getTaxiBackView(MainActivity.this) == null || MainActivity.getGeocodingFinishButton(MainActivity.this) == null) return;
          // The two dimensions are summed as floats and truncated by the int cast. For example,
          // 16.5 + 8.0 = 24.5 becomes a 24 px margin.
          float offset = getResources().getDimension(com.zenrenix.obsavan.R.dimen.menu_bottom_element_margin) +
              getResources().getDimension(com.zenrenix.obsavan.R.dimen.octa_1_margin);

          ViewAnimations.setMargin(MainActivity.getTaxiBottomView(MainActivity.this), (int) offset, ViewAnimations.MarginSide.BOTTOM);
          ViewAnimations.setMargin(MainActivity.getGeocodingFinishButton(MainActivity.this), (int) offset, ViewAnimations.MarginSide.BOTTOM);
        } else {
          if (MainActivity.getTaxiFlapView(MainActivity.this) == null || MainActivity.getGeocodingFinishButton(MainActivity.this) == null) return;
          // Without this window state the navigation bar height is added to the bottom margin
          float geocodingOffset = getResources().getDimension(com.zenrenix.obsavan.R.dimen.menu_bottom_element_margin) +
              ScreenUtils.getNavigationBarHeight(MainActivity.this);

          ViewAnimations.setMargin(MainActivity.getTaxiLogoView(MainActivity.this), (int) geocodingOffset, ViewAnimations.MarginSide.BOTTOM);
          ViewAnimations.setMargin(MainActivity.getGeocodingFinishButton(MainActivity.this), (int) geocodingOffset, ViewAnimations.MarginSide.BOTTOM);
        }
      }
    });
  }

  public static void invokeOnTimeZoneLoaded(MainActivity activity, ObsavanTimeZone zone) {
    activity.onTimeZoneLoaded(zone);
  }

  public static void invokeOnHistoryError(MainActivity activity, Throwable error) {
    activity.onHistoryError(error);
  }

  public static void invokeOnHistoryLoaded(MainActivity activity, List list) {
    activity.onHistoryLoaded(list);
  }

  public static boolean checkRetryableRequestError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  /**
   * Refreshes the map and crew count first, so the pin reflects current data.
   */
  private void updateAddressPin() {
    refreshMapIfPending();
    updateCrewCount();
    if (!routeView.isEnabled()) {
      routeView.setEnabled(true);
    }
    if (pinView != null) {
      // Out of coverage takes precedence over focus. Departure maps to 0, arrival pinned to 2 and
      // arrival unpinned to 1. Any other combination leaves the pin's point unchanged.
      if (!isWithinCoverage()) {
        pinView.setPoint(4);
      } else if(mapView.getAddressSelectionType() == PointFocus.DEPARTURE){
        pinView.setPoint(0);
      } else if(mapView.getAddressSelectionType() == PointFocus.ARRIVAL && mapView.isPinned()){
        pinView.setPoint(2);
      } else if(mapView.getAddressSelectionType() == PointFocus.ARRIVAL && !mapView.isPinned()){
        pinView.setPoint(1);
      }

      // Alert and pin update run for every case whenever the pin exists.
      pinView.showAlert();
      pinView.updatePin(true);

      // Crews and types are refreshed only for a user with a stored phone.
      if (mainMenu != null && AuthManager.getInstance().hasStoredPhone()) {
        mainMenu.refreshCrewsAndTypes();
      }
    }
  }

  public static void invokeOnServerDataLoaded(MainActivity activity, Map map) {
    activity.onServerDataLoaded(map);
  }

  public static void invokeOnServerDataError(MainActivity activity, Throwable error) {
    activity.onServerDataError(error);
  }

  /**
   * The creation response is not used; all bundles are requested again.
   */
  public static v_2 reloadAfterBundleCreated(JaldaToRepository repository, CreateOrderBundleResponse response) {
    return repository.requestBundles().E(co.a_2.b());
  }

  public static boolean checkRetryableUpdateError(MainActivity activity, Throwable error) {
    return activity.isRetryableError(error);
  }

  public static void invokeOnCheckCompleted(MainActivity activity, Boolean result) {
    activity.onCheckCompleted(result);
  }

  public static void invokeShowCrews(MainActivity activity, List list) {
    activity.showCrews(list);
  }

  public static List invokeFindAddressesNear(MainActivity activity, GeoPosition position, ArrayList list) {
    return activity.findAddressesNear(position, list);
  }

  /**
   * False when no client is loaded yet.
   */
  private boolean canRefillBalanceByCard() {
    final ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
    return currentClient != null && currentClient.isCanRefillBalanceByBankCard();
  }

  /**
   * The map argument is ignored; the bundle id comes from the repository itself.
   */
  public static v_2 requestBundleFor(JaldaToRepository repository, Map map) {
    return repository.requestBundle(repository.getBundleId()).E(co.a_2.b());
  }

  /**
   * requestDraraRexAfter, requestCrewStatesFor, requestProfileAfter and pollFor ignore their
   * second or only argument. That argument exists only to fit the chain they are used in.
   */
  public static v_2 requestDraraRexAfter(CrewListManager crewList, List list) {
    return crewList.requestDraraRex();
  }

  private void updateCostVisibility() {
    boolean shouldShowCostView = hasActiveOrder();
    // GONE rather than INVISIBLE, so the badge frees its layout space when there is no active
    // order.
    badgeView2.setVisibility(shouldShowCostView ? View.VISIBLE: View.GONE);
    updateCounterView(getTotalCount(), countText);
  }

  public static boolean invokeToggleOrderRoute(MainActivity activity, int point) {
    return activity.toggleOrderRoute(point);
  }

  public static void invokeOnMenuEvent(MainActivity activity, MenuEvent event) {
    activity.onMenuEvent(event);
  }

  public static v_2 invokeProcessGpayTransaction(String token, GpayTransaction transaction) {
    return processGpayTransaction(token, transaction);
  }

  public static n_2 requestCrewStatesFor(CrewListManager crewList, Integer value) {
    return crewList.requestCrewStates().G().A(co.a_2.b());
  }

  public static void invokeOnDraraRexLoaded(MainActivity activity, List list) {
    activity.onDraraRexLoaded(list);
  }

  public static boolean invokeCheckRetryableLoadError(MainActivity activity, Throwable error) {
    return checkRetryableLoadError(activity, error);
  }

  public static AddressBeforeCreating invokeToAddressBeforeCreating(GeoPosition position, List list) {
    return toAddressBeforeCreating(position, list);
  }

  public static n_2 requestCrewsFor(CrewListManager crewList, List list) {
    return crewList.requestCrews().G().A(co.a_2.b());
  }

  public static v_2 invokeAfterOrderCreated(MainActivity activity, PaymentManager paymentManager, OrderForCreatingResponse response) {
    return activity.afterOrderCreated(paymentManager, response);
  }

  public static void invokeOnOrderCreationError(MainActivity activity, Throwable error) {
    activity.onOrderCreationError(error);
  }

  public static n_2 requestCrewGroupsFor(CrewListManager crewList, List list) {
    return crewList.requestCrewGroups().G().A(co.a_2.b());
  }

  // Collects the startup results into one map keyed by name.
  public static HashMap buildStartupData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
    // Readers of this map must use these exact key strings. A null value is stored under its key
    // like any other.
    HashMap map = new HashMap<>();
    map.put("customization", customization);
    map.put("taxiCompanyTimestamped", timestamped);
    map.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
    return map;
  }

  public static void invokeOnRoutesLoaded(MainActivity activity, List list) {
    activity.onRoutesLoaded(list);
  }

  public static void invokeOnRoutesError(MainActivity activity, Throwable error) {
    activity.onRoutesError(error);
  }

  public static List invokeFilterAddresses(MainActivity activity, List list) {
    return activity.filterAddresses(list);
  }

  public static void invokeOnClientDataLoaded(MainActivity activity, List list) {
    activity.onClientDataLoaded(list);
  }

  public static void invokeOnPreliminaryCostLoaded(MainActivity activity, OrderPreliminaryInfo info) {
    activity.onPreliminaryCostLoaded(info);
  }

  /**
   * A request is made only when there is no existing order and cost calculation is enabled. Both
   * other paths yield an empty OrderPreliminaryInfo without a network call.
   */
  private dn.t_2 createPreliminaryInfoRequest() {
    if (hasExistingOrder()) {
      return dn.t_2.r(new OrderPreliminaryInfo());
    }
    if (OrderFacade.getInstance().isCostCalculationEnabled()) {
      String paymentId = PaymentManager.getInstance().getSelectedPaymentId();
      return OrderFacade.getInstance().requestPreliminaryInfo(paymentId);
    }
    return dn.t_2.r(new OrderPreliminaryInfo());
  }

  public static n_2 requestProfileAfter(Boolean result) {
    return ProfileProvider.getInstance().requestProfile().G();
  }

  public static void recordSyncError(Throwable error) {
    ErrorLogger.getInstance().log(error);
  }

  public static void invokeOnSyncError(MainActivity activity, Throwable error) {
    activity.onSyncError(error);
  }

  public static void invokeOnCountUpdated(MainActivity activity, Integer count) {
    activity.onCountUpdated(count);
  }

  public static HashMap invokeBuildStartupData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
    return buildStartupData(customization, timestamped, serverTimeCheckSucceed);
  }

  public static void invokeOnLoadError(MainActivity activity, Throwable error) {
    activity.onLoadError(error);
  }

  private void updateBadgeCount(int count) {
    // If either view is missing, this does nothing.
    if (badgeContainer == null || badgeCountText == null) return;

    // Zero or a negative count hides both the container and the text. For example, 3 shows "3",
    // while 0 hides them.
    if (count > 0) {
      badgeContainer.setVisibility(View.VISIBLE);
      badgeCountText.setVisibility(View.VISIBLE);
      badgeCountText.setText(String.valueOf(count));
    } else {
      badgeContainer.setVisibility(View.GONE);
      badgeCountText.setVisibility(View.GONE);
    }
  }

  public static void invokeRecordRequestError(Throwable error) {
    recordRequestError(error);
  }

  public static boolean invokeCheckRetryableUpdateError(MainActivity activity, Throwable error) {
    return checkRetryableUpdateError(activity, error);
  }

  public static zq.a_2 invokeRetryCustomizationLoad(MainActivity activity, f_2 errors) {
    return activity.retryCustomizationLoad(errors);
  }

  public static void invokeHandleRouteResult(MainActivity activity, Pair pair) {
    activity.handleRouteResult(pair);
  }

  /**
   * Null while the menu has not been created.
   */
  private CrewType getSingleHiddenCrewType() {
    MainMenuView menu = this.mainMenu;
    if (menu != null) {
      return menu.getSingleHiddenCrewType();
    }
    return null;
  }

  public static void invokeRecordUpdateError(Throwable error) {
    recordUpdateError(error);
  }

  public static n_2 invokeRequestProfileAfter(Boolean result) {
    return requestProfileAfter(result);
  }

  /**
   * Sums the unread counts across client messages, skipping null entries. For example, counts 2,
   * null and 3 give 5, and an empty list gives 0.
   */
  private int countUnreadMessages() {
    List list = OrderFacade.getInstance().getClientMessages();
    boolean empty = ArrayUtils.isEmpty(list);
    int count = 0;
    if (!empty) {
      for (OrderForStateResponse.ClientMessage message : (List<OrderForStateResponse.ClientMessage>) list) {
        if (message != null) {
          count += message.getUnreadMessagesCount();
        }
      }
    }
    return count;
  }

  private void openCrewScreen() {
    AnalyticsManager.getInstance().setCurrentScreen(this, Screens.CREW, getClass(), new Bundle());
  }

  public static v_2 invokeRequestDraraRexAfter(CrewListManager crewList, List list) {
    return requestDraraRexAfter(crewList, list);
  }

  public static void invokeOnPaymentError(MainActivity activity, Throwable error) {
    activity.onPaymentError(error);
  }

  public static n_2 refreshOrdersAfter(Boolean result) {
    return OrderFacade.getInstance().refreshOrders(true).L(Boolean.TRUE).G();
  }

  private void loadClientData() {
    // Results come back through the static forwarders. The handle is kept in disposables3.
    gn.b_2 disposable = ClientInfoManager.getInstance().requestClientData().E(co.a_2.b()).v(fn.a_2.a())
        .C(result -> invokeOnClientDataLoaded(this, (List) result), error -> invokeOnClientDataError(this, (Throwable) error));
    disposables3.b(disposable);
  }

  public static void invokeOnGpsStateChecked(MainActivity activity, Boolean enabled) {
    activity.onGpsStateChecked(enabled);
  }

  private void hideLoadingViews() {
    loadingContainer.setVisibility(View.GONE);
    loadingProgressBar.setVisibility(View.GONE);
    loadingTitleText.setVisibility(View.GONE);
    loadingSubtitleText.setVisibility(View.GONE);
  }

  public static zq.a_2 invokeRetryCrewsLoad(MainActivity activity, f_2 errors) {
    return activity.retryCrewsLoad(errors);
  }

  public static void invokeOnItemsLoaded(MainActivity activity, DataSource source, List list) {
    activity.onItemsLoaded(source, list);
  }

  public static n_2 invokeRequestCrewGroupsFor(CrewListManager crewList, List list) {
    return requestCrewGroupsFor(crewList, list);
  }

  public static void invokeRecordLoadError(Throwable error) {
    recordLoadError(error);
  }

  public static boolean invokeCheckRetryableError(MainActivity activity, Throwable error) {
    return checkRetryableError(activity, error);
  }

  public static void invokeOnClientDataError(MainActivity activity, Throwable error) {
    activity.onClientDataError(error);
  }

  public static zq.a_2 invokeRetryCostLoad(MainActivity activity, f_2 errors) {
    return activity.retryCostLoad(errors);
  }

  public static void invokeApplyCustomization(MainActivity activity, HashMap map) {
    activity.applyCustomization(map);
  }

  public static void invokeOnPreliminaryCostError(MainActivity activity, Throwable error) {
    activity.onPreliminaryCostError(error);
  }

  public static p_2 pollFor(PollingService service, String key, Long tick) {
    return service.poll(key).H();
  }

  /**
   * The flag is reset before launching, so a fresh start never carries a pending route order.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    hasPendingRouteOrder = false;
    context.startActivity(intent);
  }

  public static zq.a_2 invokeRetryTimeZoneLoad(MainActivity activity, f_2 errors) {
    return activity.retryTimeZoneLoad(errors);
  }

  public static n_2 invokeLoadWithTimeZone(MainActivity activity, String value, ObsavanTimeZone zone) {
    return activity.loadWithTimeZone(value, zone);
  }

  public static zq.a_2 invokeRetryOrderCreation(MainActivity activity, f_2 errors) {
    return activity.retryOrderCreation(errors);
  }

  private dn.t_2 loadCards(String paymentId) {
    PaymentManager paymentManager = PaymentManager.getInstance();
    // Cards are requested only when card payment is enabled and a non-empty payment id is given.
    // Otherwise an empty list is returned without a request.
    if (paymentManager.isCardPaymentEnabled() && paymentId != null && !paymentId.isEmpty()) {
      return paymentManager.requestCards(paymentId, true);
    }
    return dn.t_2.r(new ArrayList<>());
  }

  public static void invokeOnPreliminaryInfoUpdated(MainActivity activity, OrderPreliminaryInfo info) {
    activity.onPreliminaryInfoUpdated(info);
  }

  public static n_2 invokeLoadCrewsFor(MainActivity activity, List list) {
    return activity.loadCrewsFor(list);
  }

  private void loadPreliminaryCost() {
    // No cost request is made without a stored phone, while special transport is active, while
    // crews are loading or while the session is blocked. In those cases the method does nothing.
    if (AuthManager.getInstance().hasStoredPhone() && !JaldaToRepository.getInstance().isActive()
        && !CrewListManager.getInstance().isLoading() && !SessionManager.getInstance().isBlocked()) {
      if (mainMenu != null && !JaldaToRepository.getInstance().isActive()) {
        // The menu shows an indeterminate cost until the response or error arrives.
        mainMenu.setIndeterminateCostState(true);
        mainMenu.refreshCost();
      }
      String paymentId = PaymentManager.getInstance().getSelectedPaymentId();
      gn.b_2 disposable = OrderFacade.getInstance().requestPreliminaryInfo(paymentId).E(co.a_2.b()).v(fn.a_2.a())
          .C(info -> invokeOnPreliminaryCostLoaded(this, (OrderPreliminaryInfo) info),
          error -> invokeOnPreliminaryCostError(this, (Throwable) error));
      disposables3.b(disposable);
    }
  }
}
