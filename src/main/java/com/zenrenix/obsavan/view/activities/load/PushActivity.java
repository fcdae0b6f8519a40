/*
 * Handles an app launch from a tapped notification. onPrepare copies the intent's push map into
 * the shared PushMessageHandler singleton, and onInitialize runs a chain of loads: auth state,
 * permissions, clients, family payments, polls, then the order state. On success or failure the
 * chain ends in routeByPushState, which tests push types in a fixed order and starts one screen,
 * falling back to routeByDriverState, routeAfterFinish and routeToActiveOrder for order pushes.
 * Most state lives in singletons (PushMessageHandler, OrderFacade, JaldaToRepository,
 * VtmCityManager, PaymentManager, PollStore), so setters must run before the screen that reads
 * them is started. Subscriptions go into the inherited disposables7, and onNewIntent repeats
 * onPrepare then onInitialize for a new push.
 */
package com.zenrenix.obsavan.view.activities.load;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.AnalyticsManager;

import connection.NetworkErrorListener;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.payment_provider.services.PaymentService;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.ui.achievement.AchievementActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.polls.PollsActivity;
import com.zenrenix.obsavan.ui.sharing.SharingActivity;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.MainActivity;
import com.zenrenix.obsavan.view.activities.SelectCrewActivity;
import com.zenrenix.obsavan.view.activities.base.OrdersHistoryBaseActivity;

import company.cache.TaxiCompanyRepository;

import app.drararex.DraraRexManager;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;

import app.order.OrderFacade;

import app.payment.PaymentManager;

import com.tbruyelle.rxpermissions2.Permission;

import app.polls.PollStore;

import app.push2.PushMessageHandler;

import app.sharing.DralaRixOrderManager;

import jaldato.JaldaToRepository;

import app.vtm.selection.VtmCityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Entry screen for a tapped push. It stores the push payload in the PushMessageHandler singleton,
 * runs the load chain in onInitialize, then starts one target screen chosen from that payload. The
 * PIN and fingerprint callbacks do nothing here.
 */
public class PushActivity extends OrdersHistoryBaseActivity implements NetworkErrorListener {

    /**
     * Set by onOrderStateLoaded to the loaded response, which is an empty response when the push
     * has no order id, and reset to null by handleStateLoadError before routing.
     */
    public OrderForStateResponse orderState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepare() {
        // The extra is cast to a String map without a check; a missing extra gives null, so type
        // is null too and the handler receives null data.
        HashMap<String, String> dataMap = (HashMap<String, String>)getIntent().getSerializableExtra("com.zenrenix.obsavan.push_extra");
        String type = dataMap != null ? dataMap.get("type") : null;
        // Both setters run even with a null map, so data left from an earlier push is overwritten
        // rather than kept.
        PushMessageHandler.getInstance().setData(dataMap);
        PushMessageHandler.getInstance().setType(type);

        // Without a stored VTM group the push cannot be routed here, so control goes to
        // InitialActivity; the push data set above stays in the singleton.
        if (VtmCityManager.getInstance().isVtmGroupMissing()) {
            InitialActivity.launch(this);
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before onPrepare, which reads getIntent(); otherwise the extras of
        // the previous push would be parsed again.
        setIntent(intent);
        onPrepare();
        onInitialize();
    }

    /**
     * Each call adds another subscription to disposables7; onReloadClick calls this again to
     * retry.
     */
    @Override
    public void onInitialize() {
        // auth state -> permissions -> clients -> pending orders -> polls -> order state
        Disposable d = ApplicationProvider.getInstance().getAuthErrorSubject()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapSingle(isNeedAuth -> requestPermissionsAfterAuth((Boolean) isNeedAuth))
            .flatMapSingle(permission -> loadClients((Permission) permission))
            .flatMapSingle(clients -> loadPendingOrdersSafely((List) clients))
            .flatMapSingle(orders -> loadPolls((List) orders))
            .flatMapSingle(polls -> requestOrderForStateSafely((List) polls))
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(state -> onOrderStateLoaded((OrderForStateResponse) state), error -> handleStateLoadError((Throwable) error));

        // Every flatMapSingle step ignores its input value, so the chain only fixes the order of
        // the loads. An error in any step skips the remaining steps and reaches
        // handleStateLoadError, which still routes the push with a null state unless the account
        // is blocked.
        disposables7.add(d);
    }

    /**
     * The auth value is not used; this step only fixes the order of the chain. The empty
     * A combined Permission of no requests is the value passed on if the request does not produce one.
     */
    public final SingleSource requestPermissionsAfterAuth(Boolean isNeedAuth) {
        return requestRequiredPermissions().first(new Permission(new ArrayList<>()));
    }

    /**
     * The permission result is ignored, so a denied permission does not stop the chain;
     * fetchClients runs on the io scheduler.
     */
    public static SingleSource loadClients(Permission permissionResult) {
        return ClientInfoManager.getInstance().fetchClients().subscribeOn(Schedulers.io());
    }

    /**
     * first() turns the Flowable into a Single that takes only the first emitted list, or an empty
     * list if the source completes without emitting; the client list is not used.
     */
    public final SingleSource loadPendingOrdersSafely(List clients) {
        return loadPendingOrders().first(new ArrayList<>()).subscribeOn(Schedulers.io());
    }

    /**
     * The pending orders are ignored; the polls result only triggers the order-state step.
     */
    public static SingleSource loadPolls(List orders) {
        return PollStore.getInstance().observePolls().subscribeOn(Schedulers.io());
    }

    /**
     * If requestOrderForState completes without emitting, an empty OrderForStateResponse is passed
     * on, so routing still happens.
     */
    public final SingleSource requestOrderForStateSafely(List polls) {
        return requestOrderForState().first(new OrderForStateResponse()).subscribeOn(Schedulers.io());
    }

    /**
     * Needs both a non-empty card list and cards enabled; it is checked on every successful state
     * load, before any screen is chosen.
     */
    private void startPaymentServiceIfNeeded() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!ArrayUtils.isNullOrEmpty(paymentManager.getCards()) && paymentManager.isCardsEnabled()) {
            PaymentService.start(this);
        }
    }

    /**
     * A null or empty order id returns an empty response without any request. Special-transport
     * pushes load from JaldaToRepository; all others pass the id to fetchOrderByPhone.
     */
    public final Observable requestOrderForState() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        String internalOrderNumber = handler.getOrderId();

        // The special-transport check comes first, so those ids are never sent to
        // fetchOrderByPhone, even when they are non-empty.
        if (handler.isJaldaTo()) {
            if (internalOrderNumber != null && !internalOrderNumber.isEmpty()) {
                return JaldaToRepository.getInstance()
                        .loadOrderByIdAsync(internalOrderNumber)
                        .toObservable();
            } else {
                return Observable.just(new OrderForStateResponse());
            }
        }

        if ((internalOrderNumber != null) && !internalOrderNumber.isEmpty()) {
            return OrderFacade.getInstance().fetchOrderByPhone(internalOrderNumber).toObservable();
        } else {
            return Observable.just(new OrderForStateResponse());
        }
    }

    /**
     * The payment service is started and orderState stored before routing, because routing may
     * finish this activity.
     */
    public final void onOrderStateLoaded(OrderForStateResponse orderState) {
        startPaymentServiceIfNeeded();
        this.orderState = orderState;
        routeByPushState();
    }

    @Override
    public void onSupportRequested() {
        // A support request skips push routing and opens the base class's next screen.
        super.openNextScreen();
    }

    /**
     * Branches are tested in order and the first match wins; for example, a push that needs auth
     * and also carries a referral code opens only AuthActivity. Some branches call finish() and
     * others leave this activity on the stack.
     */
    public void routeByPushState() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        if (handler.isOrderStateWithBundle()) {
            loadOrderByNumber();
        } else if (handler.isOrderCreatedOrFinished()) {
            routeAfterFinish();
        } else if (handler.isOrderNotificationActive() && handler.isReadyToShow()) {
            // A push for another VTM changes the selected VTM and city, logs out and restarts
            // through InitialActivity with the same payload.
            if (PushMessageHandler.getInstance().isOtherVtmKey()) {
                // With no payload this returns without starting any screen, and the activity stays
                // open.
                if (handler.getData() == null) {
                    return;
                } else {
                    handler.setBusy(true);
                    selectVtmCity(handler.getVtmKey());
                    VtmCityManager.getInstance().selectVtmByKey(handler.getVtmKey());
                    ApplicationProvider.getInstance().logout();
                    InitialActivity.launchWithPushData(this, handler.getData());
                    finish();
                }
            } else {
                routeAfterFinish();
            }
        } else if (handler.isNeedAuth()) {
            AuthActivity.start(this);
        } else if (handler.handleReferralCode()) {
            SharingActivity.start(this, SharingActivity.SharingSource.PUSH, null);
        } else if (handler.handleClientNews()) {
            NewsActivity.start(this, true, -1, getActionFlag(), false);
            finish();
        } else if (handler.isAccountBalanceChanged() && isCashlessHistoryEnabled()) {
            BalanceDetailActivity.launch(this, getBalanceAccountType(), -1);
        } else if (handler.updateAccountKind() && isBonusHistoryEnabled()) {
            BalanceDetailActivity.launch(this, getBalanceAccountType(), -1);
        } else if (handler.isOrderFinished()) {
            OrdersHistoryActivity.open(this, false, () -> openMainScreen());
        } else if ((handler.isClientPoll() || handler.isMassClientPoll()) && !PollStore.getInstance().hasPendingUpdate()) {
            PollStore.getInstance().removeCachedPoll(handler.getPollId());
            PollStore.getInstance().setHasPendingUpdate(true);
            PollsActivity.start(this, () -> openMainAfterPoll(), null);
            finish();
        } else if (handler.isClientAchievement()) {
            AchievementActivity.start(this, 1);
            finish();
        } else if (handler.isOperatorChatMessage()) {
            // The push's internal client id is mapped to the ClientInfo id, or passed on unchanged
            // if no employee matches.
            DispatcherChatActivity.start(this, null, getClientId(handler.getClientId()), false);
            openOperatorChat();
            finish();
        } else {
            // No push-specific type matched, so the order state decides the screen.
            routeByDriverState();
        }
    }

    /**
     * The restoring flag is cleared first so the next call does not take this branch again; both
     * restoring and the default case go to routeToActiveOrder, and only a completed order clears
     * payment state and opens FinishOrderActivity.
     */
    public final void routeAfterFinish() {
        if (OrderFacade.getInstance().isOrderRestoring()) {
            OrderFacade.getInstance().setOrderRestoring(false);
            routeToActiveOrder();
        } else if (OrderFacade.getInstance().isOrderCompleted()) {
            PaymentManager.getInstance().clearOrderPaymentState();
            FinishOrderActivity.start(this);
        } else {
            routeToActiveOrder();
        }
    }

    private void openOperatorChat() {
        AnalyticsManager.getInstance().logEventWithBundle("on_push_operator_chat_open", new Bundle());
        AnalyticsManager.getInstance().logPromoScreen();
    }

    /**
     * Clearing the flag set in routeByPushState lets a later poll push open the poll screen again.
     */
    public final void openMainAfterPoll() {
        PollStore.getInstance().setHasPendingUpdate(false);
        MainActivity.start(this);
    }

    public final void openMainScreen() {
        MainActivity.start(this);
    }

    public void routeByDriverState() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        if (handler.isSharingOrder()) {
            String orderId = handler.getOrderId();
            if ((orderId != null) && !orderId.isEmpty()) {
                // Only a positive parsed id is selected, but DralaRixActivity opens either way; an
                // empty order id starts nothing.
                long dralaRixOrderId = NumberUtils2.parseLongSafe(orderId);
                if (dralaRixOrderId > 0) {
                    DralaRixOrderManager.getInstance().selectOrderId(dralaRixOrderId);
                }
                DralaRixActivity.startScreen(this, null);
            }
        } else if (OrderFacade.getInstance().hasSingleOrder()) {
            // If the id is not valid and the push is not a client message, no screen is started.
            if (isOrderIdValid(handler.getOrderId())) {
                routeAfterFinish();
            } else if (handler.isClientMessage()) {
                if (OrderFacade.getInstance().hasOrdersList()) {
                    if (OrderFacade.getInstance().isOrderHistoryEnabled()) {
                        MainActivity.start(this);
                    } else {
                        SelectCrewActivity.start(this, null);
                    }
                } else {
                    MainActivity.start(this);
                }
            }
        } else if (OrderFacade.getInstance().hasOrders(false)) {
            CurrentOrdersActivity.start(this, getBundleType());
        } else if (handler.isJaldaTo()) {
            if (handler.isStateFinished()) {
                // For a finished special-transport push the order id is used as a bundle id to
                // load history.
                final long bundleId = NumberUtils2.parseLongSafe(handler.getOrderId());
                loadOrderHistory(bundleId);
            } else {
                long orderId = NumberUtils2.parseLongSafe(handler.getOrderId());
                JaldaToStatus status = JaldaToStatus.fromCode(handler.getOrderState());

                // The order is stored in the repository before BundleSimpleStateActivity starts,
                // which happens even when the id does not parse to a positive value.
                if (orderId > 0) {
                    JaldaToOrder2 order = new JaldaToOrder2(orderId, status);
                    JaldaToRepository.getInstance().setCurrentOrderId(orderId);
                    JaldaToRepository.getInstance().updateOrder(order);
                    // Multi-stop is set here and cleared again by routeToActiveOrder when it
                    // switches the active order.
                    JaldaToRepository.getInstance().setMultiStop(true);
                }

                BundleSimpleStateActivity.start(this, null);
            }
        } else {
            // The client is restored from the request before the main screen starts, as no order
            // matched.
            restoreClientFromRequest();
            MainActivity.start(this);
        }
    }

    @Override
    public void onPositiveClicked() {}

    @Override
    public void onNegativeClicked() {}

    @Override
    public void onCallOfficeClick() {
        // Dials only when the company phone for the selected VTM is not empty.
        VtmInfo vtmInfo = VtmCityManager.getInstance().getSelectedVtm();
        String phone = TaxiCompanyRepository.getInstance().getCompanyPhone(vtmInfo);
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialPhone(this, phone);
        }
    }

    @Override
    public void onPinEntered(String pin) {}

    @Override
    public void onPinConfirmed(String pin) {}

    @Override
    public void onFingerprintClicked() {}

    @Override
    public void onResetClicked() {}

    @Override
    public void onRemindClicked() {}

    @Override
    public void onCloseRequested() {
        finish();
    }

    /**
     * Stops at the first VTM whose key matches. If the current city is among its cities it is
     * kept; otherwise the first city is selected. Example: current city A, VTM cities [B, C] gives
     * B, stored as last city with selection locked.
     */
    private void selectVtmCity(String vtmKey) {
        if (vtmKey != null && !vtmKey.isEmpty()) {
            CityInfo oldCityInfo = VtmCityManager.getInstance().getSelectedCity();

            // select appropriate city from VTM
            List<VtmInfo> vtmList = VtmCityManager.getInstance().getVtmList();
            for (VtmInfo vtmInfo : vtmList) {
                if (vtmInfo != null && vtmInfo.getKey().equals(vtmKey)) {
                    List<CityInfo> cityList = vtmInfo.getCities();
                    if (cityList != null && !cityList.isEmpty() && !cityList.contains(oldCityInfo)) {
                        CityInfo cityInfo = cityList.get(0);
                        if (cityInfo != null) {
                            VtmCityManager.getInstance().selectCityOnly(cityInfo);
                            VtmCityManager.getInstance().setLastSelectedCity(cityInfo);
                            // The lock is set after selectCityOnly and setLastSelectedCity and
                            // before the full selectCity call.
                            VtmCityManager.getInstance().setVtmSelectionLocked(true);
                            VtmCityManager.getInstance().selectCity(cityInfo);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * False when the push names no known client or client_id is missing or not positive.
     */
    private boolean isCashlessHistoryEnabled() {
        ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isUseCashlessAccountHistory();
    }

    private boolean isBonusHistoryEnabled() {
        ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isUseBonusAccountHistory();
    }

    /**
     * Returns 1 for an account balance change, 2 for an account-kind update, and 0 otherwise.
     */
    private int getBalanceAccountType() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        if (handler.isAccountBalanceChanged()) {
            return 1;
        } else if (handler.updateAccountKind()) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * When no employee matches, the raw internal id is widened to long and returned.
     */
    private long getClientId(int clientInternalId) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().findEmployeeById(clientInternalId);
        if (clientInfo != null) {
            return clientInfo.getId();
        }
        return clientInternalId;
    }

    /**
     * Needs a non-empty payload, a non-empty client list and a positive parsed client_id; for
     * example client_id "42" returns the client whose id is 42, while "0" or "-3" return null.
     */
    private ClientInfo findCurrentClient() {
        Map<String, String> data = PushMessageHandler.getInstance().getData();
        if (data != null && !data.isEmpty()) {
            List<ClientInfo> clientInfos = ClientInfoManager.getInstance().getClients();
            if (clientInfos == null || clientInfos.isEmpty()) {
                return null;
            }

            String clientIdAsString = data.get("client_id");
            if (clientIdAsString != null && !clientIdAsString.isEmpty()) {
                int currentClientId = NumberUtils2.parseIntOrDefault(clientIdAsString);
                if (currentClientId <= 0) {
                    return null;
                }

                for (ClientInfo clientInfo : clientInfos) {
                    if (clientInfo != null && clientInfo.getId() == currentClientId) {
                        return clientInfo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns 1 only when is_action equals "true" ignoring case, otherwise -1; the value is passed
     * to NewsActivity.
     */
    private int getActionFlag() {
        Map<String, String> data = PushMessageHandler.getInstance().getData();
        if (data != null && !data.isEmpty()) {
            String state = data.get("is_action");
            if ("true".equalsIgnoreCase(state)) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Without family access a single empty list is emitted, so first() in loadPendingOrdersSafely
     * completes right away.
     */
    public final Flowable loadPendingOrders() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        Flowable request;

        if (handler.isFamilyAccessOpened()) {
            request = PaymentManager.getInstance().loadFamilyPayments(true);
        } else {
            request = Flowable.just(new ArrayList<>());
        }

        return request;
    }

    /**
     * With exactly one bundle, it must match bundleId and orders must not be empty, since
     * orders.get(0) is read; if no bundle matches, nothing starts. More than one bundle opens the
     * current-orders list, and a null or empty map opens the main screen.
     */
    public final void selectOrderBundle(List<JaldaToOrder2> orders, long bundleId) {
        Map<OrderBundle, ?> map = JaldaToRepository.getInstance().getBundleOrdersMap();
        if (map != null && map.size() == 1) {
            final JaldaToRepository repository = JaldaToRepository.getInstance();
            Set<OrderBundle> set = repository.getBundleOrdersMap().keySet();
            if (!set.isEmpty()) {
                for (OrderBundle bundle : set) {
                    if (bundle != null && bundle.getId() == bundleId) {
                        repository.setOrderBundleId(bundleId);
                        repository.setOrderBundle(bundle);
                        repository.updateOrder(orders.get(0));
                        BundlesStatusActivity.start(this);
                        break;
                    }
                }
            }
        } else if (map != null && map.size() > 1) {
            CurrentOrdersActivity.start(this, getBundleType());
        } else {
            MainActivity.start(this);
        }
    }

    /**
     * The bundle list is loaded first and its value discarded with ignoreElement, so the
     * repository map read by selectOrderBundle is filled before the bundle is loaded by id. A
     * non-numeric id is logged and no screen is started; an empty id does nothing.
     */
    public final void loadOrderByNumber() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        String orderBundleId = handler.getOrderBundleId();
        if (orderBundleId != null && !orderBundleId.isEmpty()) {
            try {
                long bundleId = Long.parseLong(orderBundleId);
                final JaldaToRepository repository = JaldaToRepository.getInstance();
                Disposable subscription = repository.loadBundleListAsync()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(repository.loadBundleById(bundleId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(jaldaToOrders -> {
                        handleOrderBundles(bundleId, (List<JaldaToOrder2>) jaldaToOrders);
                    }, error -> handleLoadError5((Throwable) error));

                disposables7.add(subscription);
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * An empty order id starts nothing. The screen is started first, then the active order state
     * is switched when needed; order and bundleId are parsed from the same string.
     */
    public final void routeToActiveOrder() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        String orderId = handler.getOrderId();
        if (!TextUtils.isEmpty(orderId)) {
            final long order = NumberUtils2.parseLongSafe(orderId);
            if (handler.isChatMessage()) {
                SelectCrewActivity.startWithChat(this);
            } else if (handler.isJaldaTo()) {
                if (handler.isStateFinished()) loadOrderHistory(order);
                else {
                    final long bundleId = NumberUtils2.parseLongSafe(handler.getOrderId());
                    JaldaToStatus status = JaldaToStatus.fromCode(handler.getOrderState());

                    if (bundleId > 0) {
                        JaldaToOrder2 originOrder = new JaldaToOrder2(bundleId, status);
                        JaldaToRepository.getInstance().setCurrentOrderId(bundleId);
                        JaldaToRepository.getInstance().updateOrder(originOrder);
                    }

                    BundleSimpleStateActivity.start(this, null);
                }
            } else {
                if (handler.isReadyToShow()) {
                    SelectCrewActivity.start(this, null);
                } else {
                    MainActivity.start(this);
                }
            }

            // Runs only for a positive id that differs from the current one. Example: current 10,
            // push 25 makes 25 active and resets chat, payment options, crew type and multi-stop;
            // a push for 10 changes nothing.
            if (order > 0 && (OrderFacade.getInstance().getCurrentOrderId() != order)) {
                OrderFacade.getInstance().setActiveOrderState(order, false, false);
                OrderFacade.getInstance().resetChatManager();
                PaymentManager.getInstance().reInitOptions();
                DraraRexManager.getInstance().setCrewTypeSelected(true);
                JaldaToRepository.getInstance().setMultiStop(false);
                DraraRexManager.getInstance().setDefaultCrewType();
                OrderFacade.getInstance().setNeedBonusPopup(true);
            }
        }
    }

    public final void handleOrderBundles(long bundleId, List<JaldaToOrder2> orders) {
        selectOrderBundle(orders, bundleId);
    }

    /**
     * A blocked account calls onMapReady; every error is logged, and no screen is routed.
     */
    public final void handleLoadError5(Throwable throwable) {
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        }

        ErrorLogger.getInstance().logError(throwable);
    }

    @Override
    public void onReloadClick() {
        // retry sequence
        onInitialize();
    }

    /**
     * Unlike handleLoadError5, other errors still route the push with a null orderState, so a
     * failed load does not drop the push.
     */
    public final void handleStateLoadError(Throwable throwable) {
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
        } else {
            orderState = null;
            routeByPushState();
        }

        ErrorLogger.getInstance().logError(throwable);
    }

}
