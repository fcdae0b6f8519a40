package com.zenrenix.obsavan.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import com.zenrenix.obsavan.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import com.zenrenix.obsavan.utils.PhoneUtils;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.activities.base.MenuActivity;
import com.zenrenix.obsavan.view.activities.base.OrdersCounterActivity;
import com.zenrenix.obsavan.view.view.AccelerationsView;
import com.zenrenix.obsavan.view.view.CountdownArcView;
import com.zenrenix.obsavan.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.obsavan.view.view.main_menu.MenuCommentView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.obsavan.view.view.main_menu.PhoneToDialView;
import com.zenrenix.obsavan.view.view.map.maps.AbstractAddressMap;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import com.zenrenix.obsavan.view.view.select_crew.AuctionDriversView;
import com.zenrenix.obsavan.view.view.select_crew.CancelReasonView;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;
import com.zenrenix.obsavan.view.view.select_crew.ComboCrewInfoView;
import com.zenrenix.obsavan.view.view.select_crew.MapChatView;
import com.zenrenix.obsavan.view.view.select_crew.FlightNumberView;
import com.zenrenix.obsavan.view.view.select_crew.OrderDetailView;
import com.zenrenix.obsavan.view.view.select_crew.OrderStatusView;
import com.zenrenix.obsavan.view.view.select_crew.TransporterInfoView;

import androidx.activity.OnBackPressedCallback;

import app.canceling.CancelingRepository;
import app.dialogs.OrderDialogs;
import app.map.descriptor.OrderState;
import app.order2.OrderSettings;
import app.ui.base.AnimatedBaseView;
import app.ui.base.CrewGroupPagerView;
import app.map.descriptor.MapDisplayMode;
import app.location.LocationStore;
import app.dialogs4.DispatcherChatDialog;
import app.dialogs4.SosDialog;
import app.order.OrderFacade;
import clientinfo.ClientInfoManager;
import app.dialogs4.AccelerationDialog;
import app.order2.OrderPreferences;
import app.order2.OrderSettings;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.IOException;
import map.markers.UpdateOrderMapMode;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import app.dialogs.OrderDialogs;
import com.zenrenix.obsavan.provider.order_provider.internal.SetCrewHelper;
import com.zenrenix.obsavan.view.view.select_crew.CrewButtonsView;
import com.zenrenix.obsavan.view.view.select_crew.CrewsPagerPlaceholder;
import com.zenrenix.obsavan.view.view.select_crew.SelectCrewPagerView;
import com.zenrenix.obsavan.view.view.select_crew.SelectCrewSwipePagerView;
import crews.CrewListManager;
import io.reactivex.rxjava3.disposables.Disposable;
import kotlin.Unit;
import requirements.RequirementsRepository;

import java.util.List;

/**
 * The screen of the active order once it is created: its status panel (OrderStatusView) with the
 * crew's actions, refreshed from the server until the order ends. It is opened after an order is
 * created, from a push or a chat message and from the current orders list.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements OrderStatusView.OrderStatusListener {

    /**
     * Each start call replaces them: finishCallback runs when the screen closes, cancelCallback
     * when the order is cancelled here.
     */
    private static BaseActivity.FinishCallback finishCallback;
    private static BaseActivity.FinishCallback cancelCallback;
    private static boolean crewSelection;
    private static boolean chatRequested;

    public OrderStatusView orderStatusView;
    public ProgressBar loadingProgress;
    /** The order's details: its status text, the crew's card, route, tariff and cost. */
    public OrderDetailView orderDetailView;
    /** The chat with the order's driver, opened over the screen. */
    public ChatView chatView;
    /** The crews' offers on an auction order. */
    public AuctionDriversView auctionDriversView;
    /** The order on the map: while searching its addresses, then the crew's car and where it drives to. */
    public AbstractAddressMap mapView;
    private final UpdateOrderMapMode mapMode = new UpdateOrderMapMode();
    private final CrewPresenter crewPresenter = new CrewPresenter();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The order-update flags that the attribute-error dialog resets.
     */
    public static class CrewPresenter {
        private boolean orderUpdatedNow;
        private boolean updatePending;

        public boolean isOrderUpdatedNow() {
            return orderUpdatedNow;
        }

        public void setOrderUpdatedNow(boolean orderUpdatedNow) {
            this.orderUpdatedNow = orderUpdatedNow;
        }

        public boolean isUpdatePending() {
            return updatePending;
        }

        public void setUpdatePending(boolean updatePending) {
            this.updatePending = updatePending;
        }
    }

    public static void start(Context context, BaseActivity.FinishCallback callback) {
        start(context, callback, null, false);
    }

    public static void start(Context context, BaseActivity.FinishCallback onFinish,
                             BaseActivity.FinishCallback onCancel, boolean selectCrew) {
        finishCallback = onFinish;
        cancelCallback = onCancel;
        crewSelection = selectCrew;
        if (context != null) {
            context.startActivity(new Intent(context, SelectCrewActivity.class));
        }
    }

    /**
     * Opens the screen and then the order's chat.
     */
    public static void startWithChat(Context context) {
        chatRequested = true;
        start(context, null);
    }

    public static void startFromChat(Context context) {
        startWithChat(context);
    }

    public static CrewPresenter getCrewPresenter(SelectCrewActivity activity) {
        return activity != null ? activity.crewPresenter : null;
    }

    /**
     * Drops the order changes that were not sent.
     */
    public static void resetCrewState(SelectCrewActivity activity) {
        OrderFacade.getInstance().clearUpdatedOrder();
    }

    /**
     * Asks the server for the order's state once; the answer is kept as the order's state (the
     * poll's first request) and updates the status panel.
     */
    public static void reloadCrewData(SelectCrewActivity activity) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (activity == null || order == null) {
            return;
        }
        setLoadingState(activity, true);
        activity.disposables.add(OrderFacade.getInstance().observeCreatedOrders(false, false).firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    setLoadingState(activity, false);
                    activity.showOrderState();
                }, error -> setLoadingState(activity, false)));
    }

    public static void setLoadingState(SelectCrewActivity activity, boolean loading) {
        if (activity != null && activity.loadingProgress != null) {
            activity.loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY);
        initMenu(R.layout.activity_select_crew);
        loadingProgress = findViewById(R.id.select_crew_progress);

        orderStatusView = new OrderStatusView(this);
        orderStatusView.setListener(this);
        orderStatusView.setupCancelButton();
        orderStatusView.setupDriverCallButton();
        orderStatusView.setupChatButton();
        orderStatusView.setupClientComingButton();
        orderStatusView.setupShareTripButton();
        orderStatusView.setupWhereAmIButton();
        FrameLayout container = findViewById(R.id.select_crew_status_container);
        container.addView(orderStatusView);
        mapView = mapMode.createMapView(this, null);
        if (mapView != null) {
            ((FrameLayout) findViewById(R.id.select_crew_map_container)).addView(mapView);
        }
        orderDetailView = new OrderDetailView(this, null);
        ((FrameLayout) findViewById(R.id.select_crew_details_container)).addView(orderDetailView);
        joinOrderEditing();

        showOrderState();
        subscribeToOrderState();
        if (crewSelection) {
            showCrewChoice();
        }

        if (chatRequested) {
            chatRequested = false;
            onChatRequested();
        }
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        if (mapView != null) {
            mapView.destroy();
        }
        if (orderStatusView != null) {
            orderStatusView.clearListener();
        }
        if (isFinishing() && finishCallback != null) {
            BaseActivity.FinishCallback callback = finishCallback;
            finishCallback = null;
            callback.onComplete();
        }
        super.onDestroy();
    }

    /**
     * Polls the active order's state while the screen lives.
     */
    public final void subscribeToOrderState() {
        disposables.add(OrderFacade.getInstance().observeCreatedOrders(false, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> showOrderState(), error -> setLoadingState(this, false)));
    }

    /** Whether the order's end (aborted) was told with OrderAbortedDialog: once, though the state is polled on. */
    private boolean abortShown;

    /**
     * A finished order opens the finish screen; a cancelled one shows the cancelled state and, once,
     * OrderAbortedDialog with the dispatcher's reason, whose OK leaves the order for the form; with the
     * client in the car the trip's buttons (share, SOS); with a crew the order's status, and
     * otherwise the search for a car with its speed-up (the crew search when the client picks the crew).
     */
    public final void showOrderState() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        orderStatusView.setWaitForUpdateComplete(crewPresenter.isOrderUpdatedNow());
        orderDetailView.showAlert();
        showOrderOnMap();
        showAuctionDrivers();
        showComboCrewInfo();
        if (orderFacade.isCurrentOrderFinished()) {
            orderStatusView.onOrderFinished(false);
            FinishOrderActivity.start(this);
            finish();
        } else if (orderFacade.isOrderClosed()) {
            orderStatusView.showCancelledState(false);
            if (!abortShown) {
                abortShown = true;
                app.dialogs.OrderDialogs.INSTANCE.showOrderAbortedDialog(this, orderFacade.getCreatedOrder().getAbortReason(), () -> {
                    orderFacade.removeActiveOrder();
                    orderFacade.clearUpdatedOrder();
                    MainActivity.start(this);
                    finish();
                    return kotlin.Unit.INSTANCE;
                });
            }
        } else if (orderFacade.isCrewAssigned() && CreatedOrder.ORDER_STATE_CLIENT_INSIDE.equals(orderFacade.getCreatedOrder().getState())) {
            orderStatusView.showOrderStatus(false);
        } else if (orderFacade.isCrewAssigned()) {
            orderStatusView.showStatusForState(true);
        } else if (!crewSelection) {
            // The order waits for a car: the status panel offers its speed-up.
            orderStatusView.showAcceptedState(true);
            offerAcceleration();
        } else {
            orderStatusView.showCrewSearchState(true, crewSelection);
        }
    }

    /**
     * The crew's car with the departure while it drives to the client, with the destination once
     * the client is inside; before a crew is assigned, what the order's state calls for.
     */
    private void showOrderOnMap() {
        if (mapView == null || mapChatView != null && mapChatView.getVisibility() == View.VISIBLE) {
            return;
        }
        OrderFacade orderFacade = OrderFacade.getInstance();
        if (!orderFacade.isCrewAssigned()) {
            mapView.setMarkersDisplayingType(mapMode.orderMarkerType());
        } else if (CreatedOrder.ORDER_STATE_CLIENT_INSIDE.equals(orderFacade.getCreatedOrder().getState())) {
            mapView.setMarkersDisplayingType(MapDisplayMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
        } else {
            mapView.setMarkersDisplayingType(MapDisplayMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
        }
        mapView.applyMarkersDisplayingType();
    }

    /**
     * While an auction order waits for a crew, the crews' offers are listed; the client takes one
     * (acceptAuction) or turns it down (cancelAuction).
     */
    private void showAuctionDrivers() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (auctionDriversView == null) {
            if (order == null || !order.isAuction()) {
                return;
            }
            auctionDriversView = new AuctionDriversView(this);
            auctionDriversView.setListener(new AuctionDriversView.AuctionDriversListener() {
                @Override
                public void onDriverSelected(int driverId) {
                    sendAuctionChoice(driverId, false);
                }

                @Override
                public void onDriversChanged() {
                }

                @Override
                public void onBackgroundClicked() {
                }

                @Override
                public void onDriverAccepted(int driverId) {
                    sendAuctionChoice(driverId, true);
                }

                @Override
                public void onNewDrivers() {
                    auctionDriversView.playAuctionSound();
                }

                @Override
                public void onDriverRemoveStarted() {
                }
            });
            ((FrameLayout) findViewById(R.id.select_crew_details_container)).addView(auctionDriversView);
        }
        auctionDriversView.setVisibility(auctionDriversView.shouldShowAuctionDrivers() ? View.VISIBLE : View.GONE);
        auctionDriversView.updateDrivers();
    }

    private void sendAuctionChoice(int driverId, boolean accept) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null || driverId <= 0) {
            return;
        }
        AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), driverId);
        String phone = AuthManager.getInstance().getStoredPhone();
        disposables.add(Single.fromCallable(() -> accept ? new OrderManager().acceptAuction(phone, param)
                        : new OrderManager().cancelAuction(phone, param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    if (!done) {
                        showErrorRes(R.string.dialog_network_error_msg);
                        return;
                    }
                    if (!accept) {
                        auctionDriversView.removeDriverById(driverId);
                    }
                    reloadCrewData(this);
                }, error -> showErrorRes(R.string.dialog_network_error_msg)));
    }

    // ---- The client chooses the order's crew (start(..., true)) ----

    /** The crew choice over the screen: the offered crews' tabs, the chosen crew's card and the choice's buttons. */
    public View crewChoiceView;
    public SelectCrewPagerView crewPagerView;
    public SelectCrewSwipePagerView crewSwipeView;
    public CrewButtonsView crewButtonsView;
    private CrewsPagerPlaceholder crewsPlaceholder;
    private Disposable crewsPolling;

    /**
     * The crews the server offers for the order (polled by CrewListManager.loadCrewsOrdered) are
     * listed under the tabs nearest / most rated / favourite; a tapped crew shows in the card pager
     * (a swipe picks the next one) and confirm sends it as the order's crew; auto search sends none,
     * leaving the choice to the dispatcher; cancel cancels the order.
     */
    private void showCrewChoice() {
        LinearLayout choice = new LinearLayout(this);
        choice.setOrientation(LinearLayout.VERTICAL);
        choice.setBackgroundColor(Color.WHITE);
        crewsPlaceholder = new CrewsPagerPlaceholder(this, null);
        crewPagerView = new SelectCrewPagerView(this, null);
        crewSwipeView = new SelectCrewSwipePagerView(this, null);
        crewButtonsView = new CrewButtonsView(this);
        choice.addView(crewsPlaceholder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        choice.addView(crewPagerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        choice.addView(crewSwipeView);
        choice.addView(crewButtonsView);
        crewPagerView.setVisibility(View.GONE);
        crewSwipeView.setVisibility(View.GONE);
        crewPagerView.setListener(new SelectCrewPagerView.PagerListener() {
            @Override
            public void setOrderContentType(Integer tabType) {
            }

            @Override
            public void setLoadingVisible(boolean visible) {
                setLoadingState(SelectCrewActivity.this, visible);
            }

            @Override
            public void onScrollStateChanged2(boolean isFree, boolean isTouch) {
            }

            @Override
            public void onRefreshRequested() {
                showChosenCrew();
            }
        });
        crewSwipeView.setListener(() -> {
            OrderFacade.getInstance().setSelectedCrew(crewSwipeView.getSelectedItem());
            crewButtonsView.updateCrewState();
        });
        crewButtonsView.setListener(new CrewButtonsView.ButtonsListener() {
            @Override
            public void runAsync(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback) {
                CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
                if (order != null) {
                    cancelOrder(order, callback, errorCallback);
                }
            }

            @Override
            public void onOrderReturned() {
                sendChosenCrew(true);
            }

            @Override
            public void onCallCrew() {
                sendChosenCrew(false);
            }

            @Override
            public void onCancelAccepted() {
            }
        });
        crewButtonsView.showAlert();
        crewChoiceView = choice;
        ((FrameLayout) findViewById(R.id.select_crew_chat_container)).addView(choice);
        loadOfferedCrews();
    }

    private void loadOfferedCrews() {
        if (crewsPolling != null) {
            crewsPolling.dispose();
        }
        crewsPolling = CrewListManager.getInstance().loadCrewsOrdered()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> showOfferedCrews(), error -> showErrorRes(R.string.dialog_network_error_msg));
        disposables.add(crewsPolling);
    }

    /** The tabs list the crews as loaded; once the dispatcher has given the order a crew, the choice closes. */
    private void showOfferedCrews() {
        if (OrderFacade.getInstance().isCrewAssigned()) {
            hideCrewChoice();
            return;
        }
        crewsPlaceholder.cancelAnimations();
        crewsPlaceholder.setVisibility(View.GONE);
        crewPagerView.setVisibility(View.VISIBLE);
        crewPagerView.showAlert();
    }

    /** The crew tapped in a list (OrderFacade's selected crew) shows in the card pager among the nearest ones; confirm appears. */
    private void showChosenCrew() {
        CrewInfo chosen = OrderFacade.getInstance().getSelectedCrew();
        crewSwipeView.setItems(CrewListManager.getInstance().getCrewStates());
        crewSwipeView.setSelectedItem(chosen);
        crewSwipeView.setVisibility(View.VISIBLE);
        crewButtonsView.updateCrewState();
    }

    /** Sends the chosen crew (or, with auto search, none) as the order's crew; a crew no longer free is shown and the list reloaded. */
    private void sendChosenCrew(boolean autoSearch) {
        OrderFacade.getInstance().getCrewSearchOptions().setUseAutoSearch(autoSearch);
        setLoadingState(this, true);
        disposables.add(Single.fromCallable(() -> new SetCrewHelper().assignCrew())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    setLoadingState(this, false);
                    if (!sent) {
                        OrderDialogs.INSTANCE.showCrewUnavailableError(this, null);
                        OrderFacade.getInstance().clearSelectedCrew();
                        crewSwipeView.setVisibility(View.GONE);
                        crewButtonsView.updateCrewState();
                        loadOfferedCrews();
                        return;
                    }
                    hideCrewChoice();
                    reloadCrewData(this);
                }, error -> {
                    setLoadingState(this, false);
                    showErrorRes(R.string.dialog_network_error_msg);
                }));
    }

    private void hideCrewChoice() {
        crewSelection = false;
        crewsPolling.dispose();
        OrderFacade.getInstance().clearSelectedCrew();
        OrderFacade.getInstance().getCrewSearchOptions().setUseAutoSearch(false);
        crewChoiceView.setVisibility(View.GONE);
        showOrderState();
    }

    public void showErrorRes(int resourceId) {
        showErrorDialog(resourceId, null);
    }

    /**
     * Goes on with the confirmed order changes: the order's state is read again.
     */
    public void proceedWithOrder() {
        crewPresenter.setOrderUpdatedNow(true);
        reloadCrewData(this);
    }

    /**
     * With the crew at the place, the client tells its driver that the client is coming out.
     */
    @Override
    public void onArrivedAtPlace() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        disposables.add(Completable.fromAction(() -> new OrderManager().notifyCrewClientIsComing(order.getOrderId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> reloadCrewData(this), error -> showErrorRes(R.string.dialog_network_error_msg)));
    }

    @Override
    public boolean isCancelAllowed() {
        return OrderFacade.getInstance().canCancelOrder();
    }

    /**
     * Where the taxi service asks for cancel reasons, the list of reasons comes first and its
     * button cancels the order with the chosen one.
     */
    @Override
    public void onCancelConfirmed() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        if (!CancelingRepository.getInstance().canCancelOrder()) {
            cancelOrder(order, null, error -> showErrorRes(R.string.dialog_about_unable_to_cancel_order_msg));
            return;
        }
        CancelReasonView reasonView = new CancelReasonView(this);
        reasonView.setListener(new CancelReasonView.ReasonsListener() {
            @Override
            public void loadAsync(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback) {
                disposables.add(CancelingRepository.getInstance().requestCancelReasons()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(callback::run, errorCallback::onError));
            }

            @Override
            public void runAsync(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback) {
                cancelOrder(order, callback, errorCallback);
            }

            @Override
            public void onScrollStateChanged(boolean isScrolledTop, boolean isScrolledBottom) {
            }
        });
        ((FrameLayout) findViewById(R.id.select_crew_chat_container)).addView(reasonView);
        reasonView.showAlert();
    }

    private void cancelOrder(CreatedOrder order, OrderStatusView.Callback done, OrderStatusView.ErrorCallback failed) {
        setLoadingState(this, true);
        disposables.add(OrderFacade.getInstance().cancelOrderAsync(order.getOrderId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    setLoadingState(this, false);
                    if (done != null) {
                        done.run();
                    }
                    orderStatusView.resetOrderAfterCancel();
                    if (cancelCallback != null) {
                        cancelCallback.onComplete();
                        cancelCallback = null;
                    }
                    // The cancelled order's edits go with it, as a finished order's do.
                    OrderFacade.getInstance().clearUpdatedOrder();
                    MainActivity.start(this);
                    finish();
                }, error -> {
                    setLoadingState(this, false);
                    failed.onError(error);
                }));
    }

    @Override
    public boolean isChatEnabled() {
        return OrderFacade.getInstance().isChatAvailable();
    }

    /**
     * The status panel's speed-up button, while the order can be cancelled (its price-change face):
     * the accelerations of the order's tariff.
     */
    @Override
    public void onPriceChangeRequested() {
        showAccelerations();
    }

    @Override
    public void onDetailsRequested() {
        orderDetailView.showAlert();
    }

    @Override
    public boolean isReady() {
        return !crewPresenter.isUpdatePending();
    }

    @Override
    public void onCompleteUpdate() {
        crewPresenter.setOrderUpdatedNow(false);
    }

    @Override
    public boolean isCrewAssigned() {
        return OrderFacade.getInstance().isCrewAssigned();
    }

    @Override
    public void onShareTripRequested() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        CrewInfo crew = order != null ? order.getAssignedCrew() : null;
        if (order == null || crew == null || order.getDepartureAddress() == null || order.getDestinationAddress() == null) {
            return;
        }
        shareText(getString(R.string.share_trip_text, order.getDepartureAddress().getTitle(),
                order.getDestinationAddress().getTitle(), crew.getCarMark(), crew.getCarNumber(), crew.getDriverName()));
    }

    /**
     * With a crew on the order the chat with its driver opens over the screen; otherwise the chat
     * with the dispatcher. Where the client may write to the dispatcher too, both chats are offered.
     */
    @Override
    public void onChatRequested() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null && OrderFacade.getInstance().isChatAvailable() && ClientInfoManager.getInstance().canUseDispatcherChat()) {
            offerChats(order);
            return;
        }
        openChat();
    }

    private void openChat() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null || !OrderFacade.getInstance().isChatAvailable()) {
            DispatcherChatActivity.start(this, null, null, false);
            return;
        }
        if (chatView == null) {
            chatView = new ChatView(this);
            chatView.setWorkMode(ChatView.WorkMode.STATE);
            chatView.setListener(chatListener());
            ((FrameLayout) findViewById(R.id.select_crew_chat_container)).addView(chatView);
        }
        chatView.setCreatedOrder(order);
        chatView.setInternetAvailable(true);
        chatView.setDisplayState(AccelerationsView.DisplayState.VISIBLE);
        chatView.setVisibility(View.VISIBLE);
        chatView.refresh();
    }

    // ---- The choice of chat, a point of the map in the driver chat, a combined order's crew ----

    /** The crew and status of a combined order (one car for several clients' orders), above the scrolling details. */
    public ComboCrewInfoView comboCrewInfoView;
    /** The map behind the driver chat with its pin: a point picked for the chat, or one of its messages shown. */
    public MapChatView mapChatView;

    /** An order that is part of a combined one (is_part_of_combined) shows its crew in ComboCrewInfoView. */
    private void showComboCrewInfo() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        boolean combined = order != null && order.isPartOfCombined() && order.getAssignedCrew() != null;
        if (comboCrewInfoView == null) {
            if (!combined) {
                return;
            }
            comboCrewInfoView = new ComboCrewInfoView(this);
            comboCrewInfoView.setCrewInfoListener(disposables);
            ((ViewGroup) findViewById(R.id.select_crew_status_container).getParent()).addView(comboCrewInfoView, 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        comboCrewInfoView.setVisibility(combined ? View.VISIBLE : View.GONE);
        if (combined) {
            comboCrewInfoView.setContent(order);
            comboCrewInfoView.showAlert();
        }
    }

    /** OrderDetailView.Listener#isCrewInfoHidden's answer: the details leave out their crew card while this one shows it. */
    public boolean isComboCrewInfoShown() {
        return comboCrewInfoView != null && comboCrewInfoView.getVisibility() == View.VISIBLE;
    }

    /** The dispatcher's chat or the driver's, each with its unread messages from the order's state. */
    private void offerChats(CreatedOrder order) {
        OrderForStateResponse.ClientMessage dispatcherMessages = OrderForStateResponse.ClientMessage.get(order.getClientsMessagesCount(),
                ClientInfoManager.getInstance().getCurrentClient());
        DispatcherChatDialog dialog = new DispatcherChatDialog();
        dialog.setDispatcherUnread(dispatcherMessages != null ? dispatcherMessages.getUnreadMessagesCount() : 0);
        dialog.setDriverUnread(order.getUnreadMessagesCount());
        dialog.setListener(new DispatcherChatDialog.ChatActionListener() {
            @Override
            public void onDispatcherChatSelected() {
                openDispatcherChat();
            }

            @Override
            public void onDriverChatSelected() {
                openChat();
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onHidden() {
            }
        });
        dialog.show(getSupportFragmentManager(), "chat_select");
    }

    private ChatView.Listener chatListener() {
        return new ChatView.Listener() {
            @Override
            public void onCloseRequested() {
            }

            @Override
            public void onRefreshRequested() {
            }

            @Override
            public void onRefreshState() {
            }

            @Override
            public void onNavigate(MapDisplayMode mode) {
                showMapChat(mode);
            }

            @Override
            public boolean onRequestError(Throwable error) {
                return false;
            }

            @Override
            public void onViewAttached() {
            }

            @Override
            public void onViewDetached() {
            }

            @Override
            public void onMessagesUpdated() {
            }
        };
    }

    /**
     * The chat's location button (CHAT: the point under the pin is sent with Done) or a message's point
     * (DRIVER_LOCATION: shown) on the order's map, in place of the chat and the order's panels.
     */
    private void showMapChat(MapDisplayMode mode) {
        if (mapChatView == null) {
            mapChatView = new MapChatView(this);
            mapChatView.setListener(new MapChatView.MapChatListener() {
                @Override
                public void onFinishClicked() {
                    MapGeoPosition point = mapView != null ? mapView.getPinPosition() : null;
                    closeMapChat();
                    if (point != null) {
                        Location location = new Location("");
                        location.setLatitude(point.getLatitude());
                        location.setLongitude(point.getLongitude());
                        chatView.onLocationReceived(location);
                    }
                }

                @Override
                public void onCloseWithoutReturn() {
                    closeMapChat();
                }

                @Override
                public void onCurrentLocationClicked() {
                    if (mapView != null) {
                        mapView.setUserInteracted(false);
                        mapView.centerOnCurrentPosition();
                    }
                }

                @Override
                public void onCloseWithReturn() {
                    closeMapChat();
                }
            });
            ((FrameLayout) findViewById(R.id.select_crew_chat_container)).addView(mapChatView);
        }
        mapChatView.setWorkMode(MapChatView.WorkMode.valueOf(mode.name()));
        mapChatView.enableCurrentLocation(LocationStore.getInstance().getLocation());
        mapChatView.setDisplayState(AccelerationsView.DisplayState.VISIBLE);
        mapChatView.showAlert();
        setMapChatShown(true);
        if (mapView != null) {
            mapView.setMarkersDisplayingType(mode);
            mapView.applyMarkersDisplayingType();
            Location messagePoint = OrderFacade.getInstance().getUserLocation();
            if (mode == MapDisplayMode.CHAT) {
                mapView.centerOnCurrentPosition();
            } else if (messagePoint != null) {
                mapView.moveCameraTo(new MapGeoPosition(messagePoint));
            }
        }
    }

    private void closeMapChat() {
        mapChatView.setDisplayState(AccelerationsView.DisplayState.HIDDEN);
        setMapChatShown(false);
        showOrderOnMap();
    }

    private void setMapChatShown(boolean shown) {
        mapChatView.setVisibility(shown ? View.VISIBLE : View.GONE);
        chatView.setVisibility(shown ? View.GONE : View.VISIBLE);
        findViewById(R.id.select_crew_details_container).setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.select_crew_status_container).setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The speed-up button once the order can no longer be cancelled: the accelerations as well.
     */
    @Override
    public void onAcceptRequested() {
        showAccelerations();
    }

    /** The accelerations of the order's tariff, over the screen while they are open (null otherwise). */
    public AccelerationsView accelerationsView;

    /**
     * Opens the accelerations (AccelerationsView) with the choice kept for the order; its footer
     * sends a new choice (sendAcceleration) or, with none, closes them.
     */
    private void showAccelerations() {
        if (accelerationsView != null) {
            return;
        }
        AccelerationsView view = new AccelerationsView(this);
        view.setAccelerationCompletedListener(new AccelerationsView.AccelerationListener() {
            @Override
            public void onAccelerationStarted() {
                sendAcceleration(view);
            }

            @Override
            public void onScrollState(boolean canScrollDown, boolean canScrollUp) {
            }

            @Override
            public void onError(int messageRes) {
                showErrorRes(messageRes);
            }

            @Override
            public void onCloseRequested() {
                closeAccelerations();
            }
        });
        view.initializeOnce();
        view.showAlert();
        view.setDisplayState(AccelerationsView.DisplayState.VISIBLE);
        ((FrameLayout) findViewById(R.id.select_crew_chat_container)).addView(view);
        accelerationsView = view;
    }

    private void closeAccelerations() {
        if (accelerationsView != null) {
            accelerationsView.setDisplayState(AccelerationsView.DisplayState.HIDDEN);
            accelerationsView.releaseResources();
            ((ViewGroup) accelerationsView.getParent()).removeView(accelerationsView);
            accelerationsView = null;
        }
    }

    /**
     * Sends the chosen accelerations (the tariff's requirements that buildUpdateOrderJson puts in)
     * as the order's update. Once the server takes it, the choice is kept for the order (the
     * accelerations open with it again) and the order is read again with its new price; a refused
     * update shows the accelerations' error and leaves them open to choose again.
     */
    private void sendAcceleration(AccelerationsView view) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        OrderManager manager = new OrderManager();
        JsonObject update = manager.buildUpdateOrderJson(order.getOrderId(), order.getCrewGroupId());
        setLoadingState(this, true);
        disposables.add(Single.fromCallable(() -> manager.updateOrderRemote(update))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    setLoadingState(this, false);
                    if (result.code != UpdatedOrder.SUCCESS) {
                        accelerationRefused(view, new IOException(result.message));
                        return;
                    }
                    if (update.has("requirements")) {
                        manager.saveAcceleration(update.get("requirements").toString(), String.valueOf(order.getOrderId()),
                                order.getType().name());
                    }
                    closeAccelerations();
                    reloadCrewData(this);
                }, error -> {
                    setLoadingState(this, false);
                    accelerationRefused(view, error);
                }));
    }

    private static void accelerationRefused(AccelerationsView view, Throwable error) {
        view.resetAccelerating();
        view.enableFooterButton();
        view.enableAcceleration();
        view.onAccelerateError(error);
    }

    /**
     * While a car is searched for, a service with use_car_search_acceleration_dialog offers the
     * speed-up once an order, car_search_acceleration_dialog_timeout seconds after this screen first
     * showed the search (OrderPreferences keeps that time and that it was offered).
     */
    private void offerAcceleration() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        String orderId = order != null ? String.valueOf(order.getOrderId()) : null;
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (order == null || !OrderSettings.isUseCarSearchAccelerationDialog() || OrderPreferences.isOrderAccelerationDialogShown(orderId, vtmKey)) {
            return;
        }
        long start = OrderPreferences.getOrderAccelerationStartTime(orderId, vtmKey);
        if (start < 0) {
            start = System.currentTimeMillis();
            OrderPreferences.saveOrderAccelerationStartTime(orderId, vtmKey, start);
        }
        if (System.currentTimeMillis() - start < OrderSettings.getCarSearchAccelerationDialogTimeout() * 1000L) {
            return;
        }
        OrderPreferences.setOrderAccelerationDialogShown(orderId, vtmKey, true);
        AccelerationDialog dialog = new AccelerationDialog(OrderFacade.getInstance().getOrderRouteKey() != null
                ? AccelerationDialog.AccelerationState.ACCELERATION_USED : AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED);
        dialog.setListener(new AccelerationDialog.AccelerationListener() {
            @Override
            public void onAccelerationUsed() {
            }

            @Override
            public void onAccelerationNotUsed() {
                showAccelerations();
            }
        });
        dialog.show(getSupportFragmentManager(), "acceleration");
    }

    @Override
    public void onRefreshRequested() {
        reloadCrewData(this);
    }

    @Override
    public void onDriverCallRequested() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        CrewInfo crew = order != null ? order.getAssignedCrew() : null;
        if (crew != null) {
            PhoneUtils.dialPhone(this, crew.getDriverPhone());
        }
    }

    /**
     * Sends the client's position to the driver as a location message of the order's chat.
     */
    @Override
    public void onWhereAmIRequested() {
        openChat();
        if (chatView != null) {
            chatView.onLocationReceived(LocationStore.getInstance().getLocation());
        }
    }

    /**
     * The SOS dialog counts down; at its end (or on its call button) the dispatcher is called.
     */
    @Override
    public void onSosRequested() {
        SosDialog dialog = new SosDialog();
        dialog.setListener(new CountdownArcView.CountdownListener() {
            @Override
            public void onCountdownFinished() {
                PhoneUtils.dialPhone(SelectCrewActivity.this, orderStatusView.getDispatcherPhone());
            }

            @Override
            public void onCountdownTick() {
            }
        });
        dialog.show(getSupportFragmentManager(), "sos");
    }

    @Override
    public void onClientComingRequested() {
        reloadCrewData(this);
    }

    // ---- Editing the order in progress: the details' rows open the form's own editors in their
    // created-order mode on OrderFacade's UpdatedOrder; closing one (its done action or back) sends
    // the update (OrderManager.buildUpdateOrderJson / updateOrderRemote).

    /** The editor open over the screen, and what closing it puts into the UpdatedOrder (null for a view that edits nothing). */
    private View orderEditor;
    private Runnable orderEditorDone;
    private final OnBackPressedCallback orderEditorBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            closeOrderEditor();
        }
    };

    private void joinOrderEditing() {
        getOnBackPressedDispatcher().addCallback(this, orderEditorBack);
        orderDetailView.setListener(new OrderDetailView.Listener() {
            @Override
            public boolean isReadOnly() {
                // The service's setting for clients' order updates.
                return !OrderSettings.isUseUpdateOrder();
            }

            @Override
            public void onCommentEditRequested() {
                MenuCommentView editor = new MenuCommentView(SelectCrewActivity.this);
                editor.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
                editor.setUpdatedOrder(updatedOrder());
                editor.setListener(SelectCrewActivity.this::closeOrderEditor);
                openOrderEditor(editor, () -> updatedOrder().setComment(editor.getOrderComment()));
            }

            @Override
            public void onRequirementsEditRequested() {
                // The list reads the tariff's requirements from the repository, which the form fills
                // for its own tariff (MainMenuView.restoreDefaultRequirements); here, the order's.
                CrewType tariff = updatedOrder().getUsedCrewType();
                List<?> kept = RequirementsRepository.getInstance().getRequirementsFiltered(tariff, false, false);
                if (kept == null || kept.isEmpty()) {
                    RequirementsRepository.getInstance().addRequirements(tariff, RequirementsRepository.getInstance().getSortedCopy(tariff));
                }
                MenuSelectRequirementsListView editor = new MenuSelectRequirementsListView(SelectCrewActivity.this);
                editor.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
                editor.setUpdatedOrder(updatedOrder());
                editor.setListener(new MenuSelectRequirementsListView.RequirementsListener() {
                    @Override
                    public void onCloseRequested() {
                        closeOrderEditor();
                    }

                    @Override
                    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
                    }
                });
                editor.setActive(true);
                // Each requirement changed goes into the UpdatedOrder as it is changed.
                openOrderEditor(editor, () -> {
                });
            }

            @Override
            public void onTariffEditRequested() {
                CrewGroupDetailInfoPagerView editor = new CrewGroupDetailInfoPagerView(SelectCrewActivity.this);
                editor.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
                editor.setUpdatedOrder(updatedOrder());
                editor.setSelectedCrewType(updatedOrder().getUsedCrewType());
                editor.setListener(new CrewGroupPagerView.CrewGroupListener() {
                    @Override
                    public void onPrizeInfoRequested() {
                    }

                    @Override
                    public void onCrewGroupSelected(OrderState state) {
                    }

                    @Override
                    public void onScrollStateChanged2(boolean centered, boolean swipeAllowed) {
                    }

                    @Override
                    public void onEntranceCleared() {
                        closeOrderEditor();
                    }
                });
                // The tariff of the page the client swiped to; the pages' fragments go with the pager.
                openOrderEditor(editor, () -> {
                    editor.selectCurrentCrewType();
                    editor.pager.setAdapter(null);
                });
            }

            @Override
            public void onPhoneEditRequested() {
                PhoneToDialView editor = new PhoneToDialView(SelectCrewActivity.this);
                editor.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
                editor.setUpdatedOrder(updatedOrder());
                editor.setListener(SelectCrewActivity.this::closeOrderEditor);
                openOrderEditor(editor, () -> updatedOrder().setPhoneToDial(TextUtils.isEmpty(editor.getPhoneNumber()) ? null : editor.getPhoneNumber()));
            }

            @Override
            public void onTimeEditRequested() {
                MenuSelectPreOrderView editor = new MenuSelectPreOrderView(SelectCrewActivity.this);
                editor.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
                editor.setUpdatedOrder(updatedOrder());
                editor.setListener((MenuSelectPreOrderView.PreOrderListener) SelectCrewActivity.this::closeOrderEditor);
                // The picked time goes into the UpdatedOrder as it is picked.
                openOrderEditor(editor, () -> {
                });
            }

            @Override
            public void onFlightNumberEditRequested() {
                FlightNumberView editor = new FlightNumberView(SelectCrewActivity.this, null);
                editor.setUpdatedOrder(updatedOrder());
                openOrderEditor(editor, () -> updatedOrder().setFlightNumber(editor.getNewFlightNumber()));
            }

            @Override
            public void onPartnerInfoRequested() {
                TransporterInfoView info = new TransporterInfoView(SelectCrewActivity.this);
                info.setCreatedOrder(OrderFacade.getInstance().getCreatedOrder());
                openOrderEditor(info, null);
            }

            /** The route is edited in the main form's address search, which this screen does not hold. */
            @Override
            public void onTrackEditRequested() {
            }

            /** The update carries no payment (UpdatedOrder's payment fields are not sent). */
            @Override
            public void onPaymentEditRequested() {
            }

            @Override
            public void onScrollStateChanged2(boolean canScrollDown, boolean canScrollUp) {
            }

            @Override
            public boolean isAutoSearchActive() {
                return false;
            }

            @Override
            public boolean isCrewInfoHidden() {
                return isComboCrewInfoShown();
            }
        });
    }

    private UpdatedOrder updatedOrder() {
        if (OrderFacade.getInstance().getUpdatedOrder() == null) {
            OrderFacade.getInstance().createUpdatedOrderFromCurrent();
        }
        return OrderFacade.getInstance().getUpdatedOrder();
    }

    private void openOrderEditor(AnimatedBaseView editor, Runnable done) {
        // One editor at a time: a request while one is open is ignored.
        if (orderEditor != null) {
            return;
        }
        orderEditor = editor;
        orderEditorDone = done;
        orderEditorBack.setEnabled(true);
        // Over the details, as they are drawn (the form's panels are drawn on its menu).
        editor.setBackgroundColor(Color.WHITE);
        editor.setClickable(true);
        ((FrameLayout) findViewById(R.id.select_crew_chat_container)).addView(editor);
        editor.showAlert();
    }

    private void closeOrderEditor() {
        if (orderEditor == null) {
            return;
        }
        Runnable done = orderEditorDone;
        ((ViewGroup) orderEditor.getParent()).removeView(orderEditor);
        orderEditor = null;
        orderEditorDone = null;
        orderEditorBack.setEnabled(false);
        if (done != null) {
            done.run();
            sendOrderUpdate();
        }
    }

    /**
     * Sends the UpdatedOrder. Accepted, the order is read again; a refused requirement shows the
     * attribute-error dialog (SelectCrewAttrErrorListener), any other refusal the update error.
     */
    private void sendOrderUpdate() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        crewPresenter.setUpdatePending(true);
        setLoadingState(this, true);
        disposables.add(Single.fromCallable(() -> new OrderManager().updateOrderRemote(
                        new OrderManager().buildUpdateOrderJson(order.getOrderId(), order.getCrewGroupId())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    crewPresenter.setUpdatePending(false);
                    setLoadingState(this, false);
                    if (result.code == UpdatedOrder.SUCCESS) {
                        resetCrewState(this);
                        proceedWithOrder();
                    } else if (result.code == UpdatedOrder.ATTR_ERROR) {
                        OrderFormState formState = new OrderFormState();
                        formState.setFixedPrice(result.canCreateOrder);
                        showMessageDialog(result.message, formState.getFixedPrice(), false,
                                new SelectCrewAttrErrorListener(this, OrderFacade.getInstance(), formState));
                    } else {
                        showOrderUpdateError();
                    }
                }, error -> {
                    crewPresenter.setUpdatePending(false);
                    setLoadingState(this, false);
                    showOrderUpdateError();
                }));
    }

    private void showOrderUpdateError() {
        OrderDialogs.INSTANCE.showUpdateOrderError(this, () -> {
            resetCrewState(this);
            reloadCrewData(this);
            return Unit.INSTANCE;
        });
    }
}
