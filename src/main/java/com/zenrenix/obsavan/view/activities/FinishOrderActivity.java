/*
 * Runs the screen shown at the end of an order: it picks how the remaining sum gets paid, runs the
 * card, Google Pay, paySberPay, cash and bonus payment chains, and then swaps in a completion view
 * for tips, rating, sharing and order history. Most state lives in the OrderFacade and
 * PaymentManager singletons, and a set of boolean flags on the activity guards against showing
 * dialogs twice or starting a flow twice. Nearly every RxJava subscription is added to one
 * CompositeDisposable, and many handlers clear it. onCreate binds views, reads the intent flag and
 * subscribes to order updates. The first order emission, or completeEarlierFlows when the flag is
 * set, then runs checkOrderState, startPendingPayment and checkCardStatus once, guarded by
 * orderStateChecked. A draggable invoice amount panel sits on top, driven by VelocityDragHandler
 * through the DragCallback methods.
 */
package com.zenrenix.obsavan.view.activities;

import app.analytics.AnalyticsManager;
import config.AuthManager;
import clientinfo.ClientInfoManager;
import app.drararex.DraraRexManager;
import dialog.DialogFragmentBase;
import dialog.ObsavanBaseDialog;
import app.dialogs4.CardAuthDialog;
import dialogs.ProgressDialog;
import app.payment4.PaymentRequestFactory;
import history.provider.OrdersHistoryManager;
import logging.ErrorLogger;
import media.MediaContentProvider;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import rating.RatingManager;
import app.session.ReferralData;
import requirements.RequirementsRepository;
import obsavan.analytics.Screens;
import app.payment3.PaymentPrefs;
import app.map.descriptor.ButtonStyle;
import map.markers.PinIconFactory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.provider.payment_provider.models.CardPayment;
import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard;
import com.zenrenix.obsavan.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.obsavan.provider.push_provider.internal.service.AchievementsService;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity;
import com.zenrenix.obsavan.ui.sharing.SharingActivity;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.UrlOpener;
import com.zenrenix.obsavan.utils.animation_utils.VelocityDragHandler;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.activities.base.ImagePickerBaseActivity;
import com.zenrenix.obsavan.view.view.PaymentOptionsListView;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;
import com.zenrenix.obsavan.view.view.finish_order.FinishOrderCompletionView;
import com.zenrenix.obsavan.view.view.finish_order.FinishOrderPaymentOptionsView;
import com.zenrenix.obsavan.view.view.main_menu.RequestAmountView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Serves as the listener for the payment options view, the completion view and the card code
 * dialog, and as the drag callback. This lets those views call straight back into the payment and
 * animation methods below.
 */
public class FinishOrderActivity extends ImagePickerBaseActivity
        implements FinishOrderPaymentOptionsView.FinishOrderListener,
        FinishOrderCompletionView.CompletionListener,
        CardAuthDialog.CardAuthListener,
        VelocityDragHandler.DragCallback {

    /**
     * Intent extra key written by start and startReadyToProcess and read back into readyToProcess
     * by readIntentExtras.
     */
    private static final String READY_TO_PROCESS_STATE = "readyToProcessState";
    private static final String CARD_AUTH_DIALOG_TAG = "CARD_AUTH_DIALOG_TAG";

    /**
     * Request code of the card confirmation screen. finishActivity with this code closes that
     * screen once a payment ends, and a RESULT_OK for it in onActivityResult re-checks the payment
     * through checkPaymentStatus.
     */
    private static final int CARD_AUTH_REQUEST_CODE = 525;

    public View invoiceAmountBackground;
    public InterceptableFrameLayout invoiceAmountContainer;
    public FrameLayout draggableContainer;
    public RequestAmountView amountView;
    /**
     * True only after the expand animation has finished (applyPaymentAnimation with true). The
     * back handler reads it to hide the invoice panel instead of leaving the screen.
     */
    public boolean paymentScreenShown;
    /**
     * Set when a show or hide animation starts and cleared in applyPaymentAnimation. While it is
     * true the back handler swallows presses, so a second animation cannot start over a running
     * one.
     */
    public boolean animating;
    /**
     * Copy of the last ACTION_DOWN on the invoice container, held until the first move so the drag
     * container can receive the whole gesture.
     */
    public MotionEvent pendingDownEvent;
    public FinishOrderPaymentOptionsView paymentOptionsView;
    public FinishOrderCompletionView completionView;
    public TopBarView topBarView;
    public View waitFlap;
    public View fundsShadow;
    public ProgressBar fundsProgress;
    public TextView fundsProgressMsg;
    public View familyErrorBackground;
    public TextView familyErrorHeader;
    public TextView familyErrorMsg;
    public View rootView;
    /**
     * Payment id used by checkPaymentStatus and sendCardCode. It is filled from a pending payment
     * id in payByCard or paySberPay, or from the payment that asks for confirmation in
     * handleConfirmation.
     */
    public String paymentId;
    /**
     * Makes the order-cancelled dialog in onOrderUpdated appear at most once, even though that
     * method runs on every order emission.
     */
    public boolean cancelledWarningShown;
    /**
     * Keeps the confirmation step (code dialog, web form or alternate auth screen) from opening
     * again for the same payment. It is reset to false before each new card, paySberPay or tips
     * payment.
     */
    public boolean confirmationStarted;
    public boolean holdDialogShown;
    /**
     * Shared by completeEarlierFlows and onOrderUpdated, so checkOrderState, startPendingPayment
     * and checkCardStatus run together only once, whichever of the two comes first.
     */
    public boolean orderStateChecked;
    /**
     * Set when a card or wallet payment starts and cleared in onResume. isWaitingCardConfirm reads
     * it to let an order emission through to the card payment request while a card payment is
     * under way.
     */
    public boolean cardPaymentStarted;
    public boolean rateDialogShown;
    public boolean paymentInProgress;
    /**
     * Shared guard for every payment error dialog in the activity, so only one can be open. Each
     * dismiss callback, onPaymentStateReset and the start of a new payment reset it to false.
     */
    public boolean errorShown;
    /**
     * Comes from the intent extra. It decides whether onCreate runs completeEarlierFlows at once,
     * and it is passed to observeCreatedOrders and checked by startPendingPayment.
     */
    public boolean readyToProcess;
    /**
     * True while a card, Google Pay or paySberPay flow is running. onConnected uses it through
     * resumeCardPaymentTracking to re-attach to that flow after the connection comes back.
     */
    public boolean cardFlowActive;
    /**
     * Live order-update pipeline from subscribeOrderState. While it is not disposed,
     * subscribeOrderState returns early, so callers that need a fresh pipeline call
     * disposeOrderSub first.
     */
    public Disposable orderSubscription;
    public Disposable cardPaymentSubscription;
    public Disposable gpaySubscription;
    public Disposable cardSubscription;
    public Disposable balanceSubscription;
    public Disposable tipsSubscription;
    /**
     * One-shot order-state request made by showSuccessFlow. It is not added to disposables, so
     * onDestroy disposes it on its own.
     */
    public Disposable orderStateSubscription;
    /**
     * Order-finished listener from subscribeOrderUpdates. It is kept outside disposables so
     * clearSubscriptions does not cancel it, and it is disposed only in onDestroy.
     */
    public Disposable orderFinishSubscription;
    /**
     * Handler and runnable of the 750 ms delay armed by scheduleShow. They are kept so that
     * cancelDelayed can remove the pending callback in onDestroy.
     */
    public Handler delayHandler;
    public Runnable delayedRunnable;
    /**
     * When true, the next showPaymentOptions logs the options-shown analytics events and consumes
     * the flag. updatePaymentOptionsPending, showDelayed and a failed auto payment set it.
     */
    public boolean paymentOptionsPending;
    /**
     * Mirrors whether the progress dialog fragment is shown, so showProgress does not stack a
     * second dialog. dismissProgress resets it.
     */
    public boolean dialogProgressShown;
    /**
     * Starts true. setHoldAccepted sets it to false when the user confirms the hold wait dialog.
     */
    public boolean holdConfirmAllowed = true;
    /**
     * Fixed fragment tag shared by showProgress and dismissProgress, so that a dismiss finds the
     * dialog that was committed.
     */
    public final String progressDialogTag = "a27dc687-e810-4e61-9073-c5903851ac8d";
    /**
     * Holds most of the activity's subscriptions. clearSubscriptions calls clear(), which disposes
     * every member but leaves the container usable for later adds.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Drag and animation driver for the invoice panel. It reports back through onTopReached,
     * onBottomReached, onClick and onDragStarted.
     */
    public final VelocityDragHandler dragHandler = new VelocityDragHandler(this);

    /**
     * Returns the action the drag handler runs when an animation ends. It applies the final
     * expanded or collapsed view state for the given direction.
     */
    private ViewPropertyTween.AnimationEndAction paymentAnimationEnd(boolean inPaymentScreen) {
        return () -> applyPaymentAnimation(inPaymentScreen);
    }

    /**
     * Reads the total from the created order when there is one, otherwise from the cached payment
     * options, and returns 0.0 when neither exists. checkOrderState treats a 0.0 total as nothing
     * to pay and goes straight to completion.
     */
    private double getOrderTotal() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            return order.getTotalSum();
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.getPaymentOptions() != null ? paymentManager.getPaymentOptions().getTotalSum() : 0.0;
    }

    /**
     * Removes the progress dialog by its tag and resets the flag, so the next showProgress can
     * show it again.
     */
    private void dismissProgress() {
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), progressDialogTag);
        dialogProgressShown = false;
    }

    private void trackScreen() {
        // Reports this screen to analytics. onResume calls it, so each return to the screen is
        // logged.
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.FINISH_ORDER, getClass(), new Bundle());
    }

    /**
     * Hides the funds progress group and the family error group. Each group is changed only when
     * all three of its views were found in the layout.
     */
    private void hideFundsViews() {
        if (fundsShadow != null && fundsProgress != null && fundsProgressMsg != null) {
            fundsShadow.setVisibility(View.GONE);
            fundsProgress.setVisibility(View.GONE);
            fundsProgressMsg.setVisibility(View.GONE);
        }
        if (familyErrorBackground != null && familyErrorHeader != null && familyErrorMsg != null) {
            familyErrorBackground.setVisibility(View.GONE);
            familyErrorHeader.setVisibility(View.GONE);
            familyErrorMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Touches on the amount container are split between the amount view and the drag container
     * (see onInvoiceTouch). Touches on the dim background and the drag area go straight to the
     * drag handler.
     */
    private void setupTouchListeners() {
        invoiceAmountContainer.setOnTouchListener(this::onInvoiceTouch);
        invoiceAmountBackground.setOnTouchListener(this::onBackgroundTouch);
        draggableContainer.setOnTouchListener(this::onDraggableTouch);
    }

    /**
     * Locks the completion list and shows a refresh state, asks PaymentManager to refresh cards,
     * then listens on its status subject. handleBalanceStatus acts only on a true value, and
     * onBalanceStatusError unlocks the list again.
     */
    private void checkBalanceStatus() {
        if (completionView != null) {
            completionView.showRefreshing();
            completionView.setListElementsClickable(false);
        }
        PaymentManager.getInstance().refreshCards();
        // The cast fixes the element type so the method reference handleBalanceStatus(boolean) can
        // take each emitted value.
        balanceSubscription = ((Observable<Boolean>) PaymentManager.getInstance().getStatusSubject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleBalanceStatus, this::onBalanceStatusError);
        disposables.add(balanceSubscription);
    }

    /**
     * Creates the amount view in payment-screen mode, but it is attached only by onBackRequested.
     * Both invoice layers start hidden, and a click on the dim background collapses the panel.
     */
    private void setupAmountView() {
        amountView = new RequestAmountView(this);
        amountView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        invoiceAmountBackground.setOnClickListener(this::onInvoiceAreaClick);
        // Lets the container intercept child touches, so onInvoiceTouch can decide where each
        // event goes. applyPaymentAnimation sets this again after every animation.
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Saves a photo key for the current order, using the order id turned into a string. Nothing is
     * saved when no order exists.
     */
    private void storeOrderPhotoKey() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            OrderFacade.getInstance().saveOrderPhotoUrl(String.valueOf(createdOrder.getOrderId()));
        }
    }

    /**
     * Looks up the funds progress group and sets its message text once. The three views stay
     * hidden until showFundsProgress or showFamilyError makes them visible.
     */
    private void bindFundsViews() {
        fundsShadow = findViewById(R.id.funds_filling_shadow);
        fundsProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void bindViews() {
        rootView = findViewById(R.id.root);
        waitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    /**
     * A missing order counts as owned, so owner-only flows such as payment submission still run
     * when the order has not been loaded.
     */
    private boolean isOrderOwner() {
        final CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        return order == null || order.isOrderOwner();
    }

    /**
     * Gives the payment chains a first step that loads cards for the selected card when cards are
     * enabled and the id is not empty. Callers call ignoreElement on it, so only its completion or
     * its error matters.
     */
    private Single loadCardsSingle(String cardId) {
        if (PaymentManager.getInstance().isCardsEnabled() && cardId != null && !cardId.isEmpty()) {
            return PaymentManager.getInstance().loadCardsByCardId(cardId, true);
        }
        // Lets the flow continue when there are no cards to load
        return Single.just(new ArrayList<>());
    }

    /**
     * Sets the title and alert state of the top bar. Nothing happens before bindTopBar has run.
     */
    private void setTopBarTitle(int titleResId) {
        if (topBarView != null) {
            topBarView.setTitle(getString(titleResId));
            topBarView.configureTitleView();
            topBarView.showAlert();
        }
    }

    /**
     * Back presses are handled in a fixed order. First, presses during an animation are dropped.
     * Next, an open invoice panel is collapsed, then bonus options are confirmed and the bar is
     * hidden, then a pending award input is closed. Only when none of these apply does the
     * activity finish.
     */
    private void setupBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (animating) {
                    return;
                }
                if (paymentScreenShown) {
                    hideInvoice();
                    return;
                }
                if (paymentOptionsView != null && paymentOptionsView.isBonusOptionsMode()) {
                    paymentOptionsView.onBonusConfirmed();
                    if (topBarView != null) {
                        topBarView.setVisibility(View.GONE);
                    }
                } else if (completionView != null && completionView.isBackPending()) {
                    completionView.closeAwardInput();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog once. Repeated calls while it is shown do nothing, so
     * payment flows may call this freely before and during their requests.
     */
    private void showProgress() {
        if (!dialogProgressShown) {
            dialogProgressShown = true;
            ProgressDialog dialog = new ProgressDialog();
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
            dialog.commitFragment(getSupportFragmentManager(), progressDialogTag);
        }
    }

    /**
     * Shows the funds progress overlay for non-owners and makes sure the family error group is
     * hidden, so the two overlays never show at the same time.
     */
    private void showFundsProgress() {
        if (fundsShadow != null && fundsProgress != null && fundsProgressMsg != null) {
            fundsShadow.setVisibility(View.VISIBLE);
            fundsProgress.setVisibility(View.VISIBLE);
            fundsProgressMsg.setVisibility(View.VISIBLE);
        }
        if (familyErrorBackground != null && familyErrorHeader != null && familyErrorMsg != null) {
            familyErrorBackground.setVisibility(View.GONE);
            familyErrorHeader.setVisibility(View.GONE);
            familyErrorMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the screen with readyToProcess false, so onCreate waits for the first order emission
     * before running the pending-payment checks.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE, false);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with readyToProcess true, so onCreate runs completeEarlierFlows at once and
     * startPendingPayment can go into its readyToProcess branches.
     */
    public static void startReadyToProcess(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE, true);
        context.startActivity(intent);
    }

    /**
     * Runs the orders-history observable and then the tile cache cleanup one after the other on
     * the io scheduler. It keeps no result and logs any error.
     */
    private void refreshHistoryCache() {
        Disposable subscription = OrdersHistoryManager.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.scheduleCleanup())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> {
                }, ErrorLogger.getInstance()::logError);
        disposables.add(subscription);
    }

    /**
     * Clears the stored order state and order id held by PaymentManager for the current order.
     * Nothing is cleared when no order exists.
     */
    private void clearOrderPhotoCaches() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().clearOrderState(order.getOrderId());
            PaymentManager.getInstance().clearOrderId(order.getOrderId());
        }
    }

    /**
     * Sets up the top bar with white buttons and a visible title, then hides it.
     * onBonusOptionsShown shows it, and bonus confirmation or back hides it again.
     */
    private void bindTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.configureTitleView();
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.showAlert();
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Sends the event to the first child of the invoice container, which is the amount view once
     * onBackRequested has put it there. Nothing is sent while the container is empty.
     */
    private void dispatchToInvoice(MotionEvent event) {
        if (event != null && invoiceAmountContainer.getChildCount() > 0) {
            View child = invoiceAmountContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    private void dispatchToDraggable(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Builds the drag setup for one direction by swapping two vertical bounds: the full screen
     * height and the invoice top margin dimension. For example, with a 2000 px screen and a 300 px
     * margin, showing gives (2000, 300) and hiding gives (300, 2000). The end action is built for
     * the same direction.
     */
    private VelocityDragHandler.DragParams buildDragParams(MotionEvent currentEvent, boolean inPaymentScreen) {
        int upperBound = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        return new VelocityDragHandler.DragParams(invoiceAmountBackground, invoiceAmountContainer, amountView,
                draggableContainer,
                inPaymentScreen ? ScreenUtils.getScreenHeight() : upperBound,
                !inPaymentScreen ? ScreenUtils.getScreenHeight() : upperBound,
                currentEvent,
                paymentAnimationEnd(inPaymentScreen));
    }

    /**
     * Requests device info from the network only on the bisys backend and only when none is
     * cached. In every other case it emits an empty DeviceInfo, so payTips can always flatMap on
     * it.
     */
    public final Single<DeviceInfo> loadDeviceInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The payment hint is computed and used as the client IP for the device info request.
        String clientIp = paymentManager.getPaymentHint(this);
        if (paymentManager.isBisysBackend() && paymentManager.getDeviceInfo() == null) {
            return paymentManager.getDeviceInfoObservable(clientIp);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    /**
     * Stops future rating prompts before opening the store, so the dialog is not offered again
     * after the user has chosen to rate.
     */
    public void onRateNow() {
        RatingManager.getInstance().stopAsking();
        openMarket();
        AnalyticsManager.getInstance().logRatingAction("rate_now");
    }

    /**
     * Makes every invoice layer visible but fully transparent before the show animation starts, so
     * the drag handler can fade them in from zero. animating stays true until
     * applyPaymentAnimation runs at the end.
     */
    @Override
    public void onBackRequested() {
        animating = true;
        invoiceAmountContainer.setAlpha(0f);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0f);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        amountView.setAlpha(0f);
        amountView.setVisibility(View.VISIBLE);
        // Puts the amount view inside the invoice container, which gives dispatchToInvoice a first
        // child to send touches to.
        setViewById(R.id.invoice_amnt_container, amountView);
        dragHandler.showViews(buildDragParams(null, true));
    }

    /**
     * Acts only when cashless payment is usable and the order is not closed. The options view is
     * created and shown on first use, and it is refreshed on every call.
     */
    @Override
    public void onGooglePayReady() {
        if (OrderFacade.getInstance().isCashlessUsable() && !OrderFacade.getInstance().isOrderClosed()) {
            if (paymentOptionsView == null) {
                initPaymentOptions();
                showPaymentOptions();
            }
            paymentOptionsView.refresh();
        }
    }

    /**
     * Tries the store app scheme first and the store web page second. When no activity can handle
     * either intent, a message is shown instead of crashing on startActivity.
     */
    public void openMarket() {
        PackageManager manager = getPackageManager();
        String packageName = getPackageName();
        final Uri marketUrl = Uri.parse("market://details?id=" + packageName);
        final Uri browserUrl = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUrl);
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUrl);

        if (marketIntent.resolveActivity(manager) != null) {
            startActivity(marketIntent);
        } else if (browserIntent.resolveActivity(manager) != null) {
            startActivity(browserIntent);
        } else {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    /**
     * Logs bonus confirmation only when a positive bonus sum is present in the current payment
     * options.
     */
    public final void logBonusConfirmed() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusSum() > 0.0d) {
            AnalyticsManager.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    /**
     * Every listed type submits the current distribution through submitCashPayment. They differ in
     * the card flag (true only for CASH) and in whether the QR message is shown. CASH sets the
     * flag before the submit, while the other types set it after.
     */
    @Override
    public void onPaymentOptionSelected(PaymentOptionsListView.PaymentType paymentType) {
        if (paymentType != null) {
            switch (paymentType) {
                case CASH:
                    PaymentManager.getInstance().updateOrderCardFlag(true);
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    submitCashPayment();
                    break;
                case CASHLESS:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    submitCashPayment();
                    PaymentManager.getInstance().updateOrderCardFlag(false);
                    break;
                case QR:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(true);
                    }
                    submitCashPayment();
                    PaymentManager.getInstance().updateOrderCardFlag(false);
                    break;
                case CARD:
                case GP:
                    // The half-second delay gives the options view time to settle after the
                    // selection before showOptions expands it.
                    new Handler().postDelayed(this::showOptions, 500L);
                    submitCashPayment();
                    PaymentManager.getInstance().updateOrderCardFlag(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the picked URIs into strings and merges them into the shared photo list without
     * duplicates. For example, a current list [a, b] and picked [b, c] become [a, b, c]. An empty
     * current list is replaced by the picked list as is.
     */
    @Override
    public void onImagesPicked(List<Uri> uris) {
        List<String> paths = new ArrayList<>();
        if (uris != null) {
            for (Uri uri : uris) {
                paths.add(uri.toString());
            }
        }
        List<String> currentList = MediaContentProvider.getInstance().getPhotoPaths();
        if (ArrayUtils.isNullOrEmpty(currentList)) {
            List<String> newList = new ArrayList<>();
            if (!ArrayUtils.isNullOrEmpty(paths)) {
                newList.addAll(paths);
            }
            MediaContentProvider.getInstance().setPhotoPaths(newList);
        } else {
            if (!ArrayUtils.isNullOrEmpty(paths)) {
                for (String path : paths) {
                    if (path != null && !path.isEmpty() && !currentList.contains(path)) {
                        currentList.add(path);
                    }
                }
            }
            // A new list is passed to the provider so it does not hold on to the list object that
            // was changed here.
            MediaContentProvider.getInstance().setPhotoPaths(new ArrayList<>(currentList));
        }
    }

    /**
     * For a family account of a simple user, the card payment is started through the gate owner's
     * id. Every other case uses the regular card payment: no order, a client id of zero or less,
     * or a client that cannot be found.
     */
    public final Flowable<CardPayment> createPaymentForOrder(String cardId, double sum) {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            int clientId = createdOrder.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientInfoManager.getInstance().findClientById(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        String ownerId = clientInfo.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().startFamilyCardPayment(ownerId, cardId, sum);
                    }
                    return PaymentManager.getInstance().createCardPaymentObservable(cardId, sum);
                }
            }
        }
        return PaymentManager.getInstance().createCardPaymentObservable(cardId, sum);
    }

    /**
     * Errors that arrive while offline are ignored here, because onDisconnected already showed the
     * failure dialog and disposed the payment subscriptions. Online errors clear the stored wallet
     * transaction and device info before the shared error handling.
     */
    public final void onGooglePayError(Throwable throwable) {
        if (isOnline()) {
            clearGpayTransaction();
            clearDeviceInfo();
            handleGeneralPaymentError(throwable);
        }
    }

    /**
     * Logs the order cost with a referral code. The code comes from a valid session profile (which
     * starts a session), from a stored session secret (which stops the session), or is the literal
     * "null". first_launch is read after that start or stop, so it reflects the updated session
     * state.
     */
    public final void logOrderFinish() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            Bundle data = new Bundle();
            data.putDouble("cost", paymentOptions.getTotalSum());
            ReferralData referralData = AuthManager.getInstance().getSessionProfile();
            if (referralData != null && referralData.isValid()) {
                data.putString("referral_code", referralData.getCode());
                AuthManager.getInstance().startSession();
            } else if (!TextUtils.isEmpty(AuthManager.getInstance().getSessionSecret())) {
                data.putString("referral_code", AuthManager.getInstance().getSessionSecret());
                AuthManager.getInstance().stopSession();
            } else {
                data.putString("referral_code", "null");
            }
            if (AuthManager.getInstance().isSessionActive()) {
                data.putString("first_launch", "true");
            } else {
                data.putString("first_launch", "false");
            }
            AnalyticsManager.getInstance().logEvent("on_order_finish", data);
            AnalyticsManager.getInstance().flushEvents();
        }
    }

    /**
     * Returns a callback that shows the given photo paths in the completion view once the history
     * screen reports that it has finished.
     */
    public final OrdersHistoryActivity.FinishListener makeHistoryCallback(List<String> list) {
        return () -> pushList(list);
    }

    public final void logPaymentDistributionOpen() {
        AnalyticsManager.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    /**
     * Opens a cancelable alert. Its comment button runs the given callback when one is passed, and
     * its other button only closes the dialog.
     */
    public void showNegativeFeedback(BaseActivity.FinishCallback callback) {
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
                .setButton0Res(R.string.set_comment, () -> {
                    if (callback != null) {
                        callback.onComplete();
                    }
                })
                .setButton3Res(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Resolves the card to use for the current order from the preferred selected card. Returns
     * null when there is no order or no selected card.
     */
    public final String getCardIdForOrder() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        String cardId = PaymentPrefs.getSelectedCardId();
        if (createdOrder != null && cardId != null && !cardId.isEmpty()) {
            return PaymentManager.getInstance().resolveOrderCard(String.valueOf(createdOrder.getOrderId()), cardId);
        }
        return null;
    }

    /**
     * Logs a QR payment only when the current payment options use the QR payment system.
     */
    public final void logQrPayment() {
        if (PaymentManager.getInstance().getPaymentOptions().isQrPaymentSystem()) {
            AnalyticsManager.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    public final void hideFunds() {
        hideFundsViews();
    }

    /**
     * Like onGooglePayError, offline errors are left to onDisconnected. This variant clears the
     * stored wallet transaction but keeps the device info.
     */
    public final void onSberPayError(Throwable throwable) {
        if (isOnline()) {
            clearGpayTransaction();
            handleGeneralPaymentError(throwable);
        }
    }

    /**
     * Logs which rating dialog button was pressed. Null or empty actions are not logged.
     */
    public final void logRatingDialog(String action) {
        if (action != null && !action.isEmpty()) {
            Bundle data = new Bundle();
            data.putString("action", action);
            AnalyticsManager.getInstance().logEvent("on_rating_dialog_show", data);
        }
    }

    public final void onSberPayErrorDismissed() {
        errorShown = false;
    }

    public final void logSbpPayment() {
        if (PaymentManager.getInstance().getPaymentOptions().isSbpPaymentSystem()) {
            AnalyticsManager.getInstance().logEvent("on_pay_by_sbp", new Bundle());
        }
    }

    /**
     * Tears down the finished order: it clears order and payment state in the singletons, disposes
     * subscriptions, saves the order id, logs tips, clears the transaction and session, and sets
     * cash-only mode. It then refreshes the bus-group state when needed, opens the main screen and
     * the achievements service, and closes this activity. Calls that read the created order must
     * come before clearActiveOrder would remove it, if it does so.
     */
    @Override
    public void onOrderFinished() {
        OrderFacade.getInstance().clearActiveOrder();
        OrderFacade.getInstance().resetUncreatedTemplate();
        OrderFacade.getInstance().clearUpdatedOrder();
        PaymentManager.getInstance().cancelOrderPayment();
        PaymentManager.getInstance().clearOrderPaymentState();
        AnalyticsManager.getInstance().logOrderCompleted();
        hideWaitFlap();
        clearOrderPhotoCaches();
        clearSubscriptions();
        storeOrderId();
        logTipsApplied();
        clearTransaction();
        ApplicationProvider.getInstance().clearSession();
        PaymentManager.getInstance().setCashOnly(true);
        if (DraraRexManager.getInstance().isBusesGroup()) {
            DraraRexManager.getInstance().setOfflineMode(false);
            DraraRexManager.getInstance().refreshDraraRex();
        }
        storeOrderId();
        MainActivity.start(this);
        AchievementsService.start(this);
        finish();
    }

    /**
     * Hides the overlay shown while client data loads. It is safe to call before the view is
     * bound.
     */
    public final void hideWaitFlap() {
        if (waitFlap != null) {
            waitFlap.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves for the main screen, turning offline mode off and refreshing first when the account
     * is in the bus group.
     */
    public final void finishAndOpenMain() {
        if (DraraRexManager.getInstance().isBusesGroup()) {
            DraraRexManager.getInstance().setOfflineMode(false);
            DraraRexManager.getInstance().refreshDraraRex();
        }
        MainActivity.start(this);
        finish();
    }

    /**
     * Logs applied tips only when the crew type has a requirement and either that requirement's
     * value on the order is positive or a positive tips amount is stored. The sum logged is the
     * award amount from the completion view, or 0.0 when that view does not exist.
     */
    public final void logTipsApplied() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            CrewType crewType = getCrewType();
            if (crewType != null) {
                Requirement requirement = RequirementsRepository.getInstance().findByCrewType(crewType);
                if (requirement != null) {
                    List<RequirementState> requirements = order.getRequirements();
                    boolean tipsRequested = false;
                    if (requirements != null) {
                        for (RequirementState state : requirements) {
                            // Requirements are matched by id, and the search stops at the first
                            // match.
                            if (state != null && state.getId() == requirement.getRequirementId()) {
                                tipsRequested = state.getNumberValue() != null && state.getNumberValue() > 0.0;
                                break;
                            }
                        }
                    }
                    if (tipsRequested || OrderFacade.getInstance().getTipsAmount() > 0.0) {
                        double sum = completionView != null ? completionView.getAwardAmount() : 0.0;
                        Bundle data = new Bundle();
                        data.putDouble("sum", sum);
                        AnalyticsManager.getInstance().logEvent("on_tips_applied", data);
                    }
                }
            }
        }
    }

    /**
     * Runs 750 ms after scheduleShow. It only arms the flag again, so the next showPaymentOptions
     * logs the options-shown events once more.
     */
    public final void showDelayed() {
        paymentOptionsPending = true;
    }

    /**
     * Called when the card code dialog is cancelled. It only removes the progress dialog and
     * leaves the payment subscriptions as they are.
     */
    @Override
    public void onCancel() {
        dismissProgress();
    }

    /**
     * Binds the family payment error views and sets their title and message once. Each text is set
     * only when its view exists.
     */
    public final void bindFamilyErrorViews() {
        familyErrorBackground = findViewById(R.id.family_payment_error_background);
        familyErrorHeader = findViewById(R.id.family_payment_error_header);
        familyErrorMsg = findViewById(R.id.family_payment_error_msg);
        if (familyErrorHeader != null) {
            familyErrorHeader.setText(R.string.family_payment_error_title);
        }
        if (familyErrorMsg != null) {
            familyErrorMsg.setText(R.string.family_payment_error_msg);
        }
    }

    /**
     * Runs after the cash distribution was submitted. It stores the cashless flag from the updated
     * options, then replaces the order pipeline. disposeOrderSub must come first because
     * subscribeOrderState returns early while a live pipeline exists.
     */
    public final void onCashPaymentSubmitted(PaymentManager paymentManager) {
        paymentManager.setOrderCardFlag(paymentManager.getPaymentOptions().useCashless());
        disposeOrderSub();
        subscribeOrderState();
    }

    /**
     * Records the payment time under the order id, or under 0L when no order exists, and clears
     * the stored payment data for that order.
     */
    public final void clearOrderAfterFinish() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        PaymentManager.getInstance().setPaymentTime(createdOrder != null ? createdOrder.getOrderId() : 0L);
        PaymentManager.getInstance().clearOrderPaymentData(createdOrder);
    }

    /**
     * A blocked account sends the user through onAuthError. A card-cannot-edit error shows a
     * message, is logged, and restarts the order pipeline so the screen follows the order's real
     * state.
     */
    public final void handlePaymentFailure(PaymentManager paymentManager, Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        } else if (paymentManager.isCardCannotEditError(error)) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            ErrorLogger.getInstance().logError(error);
            disposeOrderSub();
            subscribeOrderState();
        }
    }

    /**
     * Creates the options view once, with this activity as listener. Repeated calls keep the
     * existing view and its state.
     */
    public final void initPaymentOptions() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
            paymentOptionsView.refreshStatistics();
        }
    }

    public final void setHoldAccepted() {
        holdConfirmAllowed = false;
    }

    /**
     * Stores the order id as the client identifier and clears the saved order note. Only orders
     * with a positive id are handled.
     */
    public final void storeOrderId() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.getOrderId() > 0L) {
            PaymentManager.getInstance().setClientIdentifier(String.valueOf(createdOrder.getOrderId()));
            OrderFacade.getInstance().clearOrderNote(String.valueOf(createdOrder.getOrderId()));
        }
    }

    /**
     * Allows processing again and clears the error guard, so the next payment failure can show its
     * dialog.
     */
    @Override
    public void onPaymentStateReset() {
        readyToProcess = true;
        errorShown = false;
    }

    /**
     * Re-attaches to the order card payment flow after a reconnect, but only while a card flow was
     * running. Results go through handleCardPayment like any other payment update.
     */
    public final void resumeCardPaymentTracking() {
        if (cardFlowActive) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (createdOrder != null) {
                cardSubscription = ((Flowable<CardPayment>) paymentManager.createOrderPaymentFlow(createdOrder, true))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleCardPayment, this::handleGeneralPaymentError);
                disposables.add(cardSubscription);
            }
        }
    }

    /**
     * Starts a Google Pay sheet for the award amount through the wallet API. Its result comes back
     * to onActivityResult under request code 47 and goes on to handleGpayAward. Nothing happens
     * for a zero amount, with no gateway client, or when no request JSON was built.
     */
    @Override
    public void onAwardGooglePay() {
        double cost = completionView != null ? completionView.getAwardAmount() : 0.0d;
        if (cost > 0.0) {
            PaymentRequestFactory requestFactory = PaymentManager.getInstance().getGatewayClient();
            PaymentsClient paymentsClient = PaymentManager.getInstance().getGooglePayClient();
            if (requestFactory != null) {
                JsonElement paymentDataRequestJson = requestFactory.getPaymentDataRequest(cost);
                if (paymentDataRequestJson == null) {
                    return;
                }
                PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
                AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, 47);
            }
        }
    }

    /**
     * Reads readyToProcess from the extras. When the extras or the key are missing, the field
     * keeps or gets false, since Bundle.getBoolean defaults to false.
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                readyToProcess = extras.getBoolean(READY_TO_PROCESS_STATE);
            }
        }
    }

    /**
     * Handler for the rating dialog's neutral button. It logs the plain not-now action and the
     * dialog action.
     */
    public final void onNotNowClicked() {
        logNotNow();
        logRatingDialog("not_now");
    }

    /**
     * Handles a tap on the top bar: when bonus options are shown, they are confirmed and the bar
     * is hidden. Both views must exist for anything to happen.
     */
    public final void hideOptionsOnBack() {
        if (paymentOptionsView != null && topBarView != null && paymentOptionsView.isBonusOptionsMode()) {
            paymentOptionsView.onBonusConfirmed();
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for the rating dialog's negative button. It stops future prompts and logs the
     * action.
     */
    public final void onNotRateClicked() {
        onNotRateClick();
        logRatingDialog("not_rate");
    }

    /**
     * Arms showDelayed to run 750 ms later on the current thread's looper. The handler and
     * runnable are kept so cancelDelayed can remove them.
     */
    public final void scheduleShow() {
        delayedRunnable = this::showDelayed;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayedRunnable, 750L);
    }

    @Override
    public void onBonusStateUpdated() {
    }

    /**
     * Opens the given URL and marks authorization as started, so the next onResume reloads the
     * payment options or the balance.
     */
    @Override
    public void onMessage(String url) {
        UrlOpener.openHttpUrl(this, url, ErrorLogger.getInstance());
        PaymentManager.getInstance().setAuthorizationStarted(true);
    }

    @Override
    public boolean isBonusApplicable() {
        return PaymentManager.getInstance().isBonusPaymentEnabled();
    }

    /**
     * Callback of the card code dialog. It sends the entered code for the stored paymentId.
     */
    @Override
    public void onOk(String code) {
        sendCardCode(code);
    }

    /**
     * True when no bonus has been applied yet, no card, QR, wallet or bonus method is chosen, and
     * bonus, cash, cashless and card sums add up exactly to the total. For example, bonus 150 with
     * the other three at 0 and a total of 150 passes. checkOrderState then goes straight to
     * completion.
     */
    public final boolean isBonusCoveredTotal() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null
                && !PaymentManager.getInstance().isBonusApplied()
                && !paymentOptions.isClientUseBankCard()
                && !paymentOptions.isQrPaymentSystem()
                && !paymentOptions.isGooglePaymentSystem()
                && !paymentOptions.useBonus()
                && paymentOptions.getBonusSum() + paymentOptions.getCashSum() + paymentOptions.getCashlessSum()
                + paymentOptions.getCardSum() == paymentOptions.getTotalSum();
    }

    /**
     * Handler for the rating dialog's positive button. It opens the store and logs the action.
     */
    public final void onRateAppClicked() {
        onRateNow();
        logRatingDialog("rate_app");
    }

    /**
     * Stores the chosen card for the current order. Empty ids and a missing order are ignored.
     */
    public final void saveCardForOrder(String cardId) {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (!TextUtils.isEmpty(cardId) && createdOrder != null) {
            PaymentManager.getInstance().setClientOrderCard(createdOrder.getOrderId(), cardId);
        }
    }

    /**
     * On losing the connection, shows the failure dialog and drops the card, wallet and order-card
     * subscriptions. onConnected later rebuilds the order pipeline and re-attaches to an active
     * card flow.
     */
    @Override
    public void onDisconnected() {
        if (!isOnline()) {
            showPaymentFailureDialog();
            disposeOrderCardSub();
            disposeGpaySub();
            disposeCardSub();
        }
    }

    /**
     * True when cash alone pays the whole order and the payment is not yet confirmed. For example,
     * cash 300 with total 300 and cashless, card and bonus all at 0 passes, but cash 0 with total
     * 0 fails because the cash sum must be positive.
     */
    public final boolean isCashOnly() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null
                && !paymentOptions.isClientUseBankCard()
                && !paymentOptions.useBonus()
                && paymentOptions.getCashlessSum() == 0.0d
                && paymentOptions.getCardSum() == 0.0d
                && paymentOptions.getBonusSum() == 0.0d
                && paymentOptions.getCashSum() > 0.0d
                && paymentOptions.getCashSum() == paymentOptions.getTotalSum()
                && !PaymentManager.getInstance().isOrderPaymentConfirmed();
    }

    /**
     * Called when sharing finishes. If rating is enabled and due, it then asks for a rating, which
     * gives the order share first, rating second.
     */
    public final void onSharePromoCheck() {
        RatingManager ratingManager = RatingManager.getInstance();
        if (ratingManager.isRatingEnabled() && ratingManager.shouldAskRating()) {
            showRateDialog();
        }
    }

    /**
     * Stores on the order whether Google Pay pays for it. The card and paySberPay flows pass
     * false, the wallet flow passes true.
     */
    public final void setOrderFlag(boolean useGooglePay) {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            PaymentManager.getInstance().setOrderFlag(createdOrder.getOrderId(), useGooglePay);
        }
    }

    /**
     * True when the current order's id, as a string, is in the facade's set of order subscription
     * ids. startPendingPayment submits a cashless payment only when this is false.
     */
    public final boolean isOrderInSet() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        return createdOrder != null
                && OrderFacade.getInstance().getOrderSubscriptionIds().contains(String.valueOf(createdOrder.getOrderId()));
    }

    /**
     * Saves the award amount as the order cost once a tips or award payment succeeds. Nothing is
     * saved for a zero amount or a missing order.
     */
    public final void updateAwardAmount() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        double amount = completionView != null ? completionView.getAwardAmount() : 0.0d;
        if (createdOrder != null && amount > 0.0d) {
            OrderFacade.getInstance().saveOrderCost(createdOrder.getOrderId(), amount);
        }
    }

    /**
     * When the connection is back, restarts the order pipeline (a no-op if it is still live),
     * re-attaches to an active card flow and closes the connection failure dialog.
     */
    @Override
    public void onConnected() {
        if (isOnline()) {
            subscribeOrderState();
            resumeCardPaymentTracking();
            dismissPaymentDialog();
        }
    }

    /**
     * Non-owners leave through finishOrderFlow without paying. For owners it loads cards for the
     * selected card, submits the distribution with both flags true and the cached discount, and on
     * success runs finishAndNavigate. Errors go to handleSubmitError.
     */
    public final void submitCashlessPayment() {
        if (!isOrderOwner()) {
            finishOrderFlow();
            return;
        }
        AnalyticsManager.getInstance().logPaymentSubmit();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String cardId = paymentManager.getSelectedCardIdValue();
        Disposable distributionSub = loadCardsSingle(cardId)
                .ignoreElement()
                .andThen(PaymentManager.getInstance().submitPaymentSums(true, true, paymentManager.getCachedDiscount(cardId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishAndNavigate, this::handleSubmitError);
        disposables.add(distributionSub);
    }

    /**
     * Loads the first history page only when an order exists. updateHistoryItem then opens history
     * for the matching entry, and handleHistoryError re-enables the history button.
     */
    @Override
    public void onOrdersHistoryRequested() {
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            OrdersHistoryManager.getInstance().setCrewList(null);
            Disposable historySub = ((Single<List<OrdersHistoryItem>>) OrdersHistoryManager.getInstance()
                    .loadHistory(0, 0, false, null, null))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateHistoryItem, this::handleHistoryError);
            disposables.add(historySub);
        }
    }

    /**
     * True when the order state is "finished". It is also true for a QR payment with a positive
     * card sum once the state is "pay_type_defined" or "calc_completed". For example, card 200, QR
     * system and "calc_completed" return true, while the same state without QR returns false.
     */
    public final boolean isPaymentFinished() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        boolean finished = false;
        if (createdOrder != null && paymentOptions != null) {
            String state = createdOrder.getState();
            if (state != null) {
                if (state.equals("finished")) {
                    return true;
                }
                if (paymentOptions.getCardSum() > 0.0 && paymentOptions.isQrPaymentSystem()
                        && (state.equals("pay_type_defined") || state.equals("calc_completed"))) {
                    finished = true;
                }
            }
        }
        return finished;
    }

    /**
     * Listener for the order-finished stream. Only true values run the full teardown in
     * onOrderFinished.
     */
    public final void onOrderFinishedFlag(Boolean finished) {
        if (finished) {
            onOrderFinished();
        }
    }

    /**
     * Non-owners leave without paying. For owners it drops the order pipeline, submits the
     * distribution with the first flag false, and on success restores the pipeline through
     * onCashPaymentSubmitted. Failures go to handlePaymentFailure.
     */
    public final void submitCashPayment() {
        if (!isOrderOwner()) {
            finishOrderFlow();
            return;
        }
        disposeOrderSub();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String cardId = paymentManager.getSelectedCardIdValue();
        Disposable distributionSub = loadCardsSingle(cardId)
                .ignoreElement()
                .andThen(paymentManager.submitPaymentSums(false, true, paymentManager.getCachedDiscount(cardId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onCashPaymentSubmitted(paymentManager),
                        throwable -> handlePaymentFailure(paymentManager, throwable));
        disposables.add(distributionSub);
    }

    public final void logPaymentOptionsConfirmOpen() {
        AnalyticsManager.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    /**
     * A payment in a state that is none of in progress, waiting, successful or failed means there
     * is nothing to follow, so progress is removed and the card subscription dropped. Any other
     * state shows progress and goes through handleCardPayment.
     */
    public final void onOrderCardPaymentLoaded(CardPayment cardPayment) {
        if (cardPayment != null && cardPayment.getStatus() != null) {
            if (!cardPayment.isTransactionInProgress() && !cardPayment.isWaitingConfirmation()
                    && !cardPayment.isSuccessful() && !cardPayment.isFailed()) {
                dismissProgress();
                disposeCardSub();
            } else {
                showProgress();
                handleCardPayment(cardPayment);
            }
        }
    }

    /**
     * Shows the wait overlay and marks the options view as loading while clients are fetched.
     * onOptionsLoaded and onCardsError both hide the overlay again.
     */
    public void loadClientData() {
        showWaitFlap();
        if (paymentOptionsView != null) {
            paymentOptionsView.markUserDataLoading();
        }
        Disposable clientsSub = ((Single<List<?>>) ClientInfoManager.getInstance().fetchClients())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOptionsLoaded, this::onCardsError);
        disposables.add(clientsSub);
    }

    /**
     * Decides whether the next showPaymentOptions logs its events. It is false when there is no
     * order or no payment options. With a bonus that is used and applied, it is true only when no
     * card, wallet, paySberPay or SBP method is available. Any chosen cash or cashless mode, or
     * any available card or wallet method, makes it false. Only when none of these match does it
     * end up true.
     */
    public final void updatePaymentOptionsPending() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            paymentOptionsPending = false;
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            paymentOptionsPending = false;
            return;
        }
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentOptions.useBonus() && paymentManager.isBonusApplied()) {
            paymentOptionsPending = !paymentManager.isCardPaymentUsed()
                    && !paymentManager.isGooglePayUsable()
                    && !paymentManager.isSberPayEnabled()
                    && !paymentManager.isSbpPayEnabled();
            return;
        }
        if (paymentOptions.useCash()) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentOptions.useCashless()) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentOptions.useCashlessAndCash()) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentManager.isCardPaymentUsed()) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentManager.isGooglePayUsable()) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentManager.isSberPayEnabled()) {
            paymentOptionsPending = false;
            return;
        }
        if (paymentManager.isSbpPayEnabled()) {
            paymentOptionsPending = false;
            return;
        }
        paymentOptionsPending = true;
    }

    /**
     * Handles errors from submitSums. A card-cannot-edit error is taken to mean the distribution
     * can no longer change, so the screen drops the order pipeline and moves to the success flow.
     * Other errors are logged and shown as a message.
     */
    public final void handleDistributionError(PaymentManager paymentManager, Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        }
        dismissProgress();
        if (!paymentManager.isCardCannotEditError(error)) {
            ErrorLogger.getInstance().logError(error);
            showViewMessageRes(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            disposeOrderSub();
            showSuccessFlow();
        }
    }

    /**
     * Adds a card payment step to an order emission. The card comes from the options or else from
     * the card stored for the order. The order passes unchanged when there are no options, no
     * card, or neither a bank card choice nor a positive card sum. For example, card sum 0 without
     * a bank card leaves the order as it is.
     */
    public final Single<CreatedOrder> buildCardPaymentSingle(CreatedOrder createdOrder) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (paymentOptions == null) {
            return Single.just(createdOrder);
        }
        String cardId = paymentManager.getPaymentOptions().getUseCard();
        if (TextUtils.isEmpty(cardId)) {
            cardId = paymentManager.getOrderCardId(createdOrder.getOrderId());
            if (TextUtils.isEmpty(cardId)) {
                return Single.just(createdOrder);
            }
        }
        boolean clientUseBankCard = paymentOptions.isClientUseBankCard();
        double cardSum = paymentOptions.getCardSum();
        if (!clientUseBankCard && !(cardSum > 0.0)) {
            return Single.just(createdOrder);
        }
        return paymentManager.createOrderPayment(createdOrder, cardId, cardSum);
    }

    /**
     * Records the current time, in the order's time zone or the current one, as the last finish
     * time. This happens only when the order has no finish time yet.
     */
    public final void saveFinishTime() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            String finishTime = createdOrder.getFinishTime();
            if (finishTime == null || finishTime.isEmpty()) {
                ObsavanTimeZone timeZone = OrderFacade.getInstance().getOrderTimeZone();
                if (timeZone == null) {
                    timeZone = ObsavanTimeZone.CURRENT;
                }
                String isoTime = DateTimeHelper.formatIsoDate(new Date(), timeZone);
                OrderFacade.getInstance().setLastFinishTime(isoTime);
            }
        }
    }

    /**
     * Once clients are loaded, offers sharing first when it is due. Otherwise it asks for a rating
     * when that is due. A null list skips both.
     */
    public final void onClientsLoaded(List<?> clients) {
        if (clients != null) {
            RatingManager ratingManager = RatingManager.getInstance();
            if (ratingManager.isSharingEnabled() && ratingManager.shouldOfferSharing()) {
                shareAndRate();
            } else if (ratingManager.isRatingEnabled() && ratingManager.shouldAskRating()) {
                showRateDialog();
            }
        }
    }

    /**
     * Puts the options view in the content container, with the funds overlay for non-owners. When
     * the pending flag is set, the options-shown events are logged once and scheduleShow arms the
     * flag again after 750 ms.
     */
    public final void showPaymentOptions() {
        if (!isOrderOwner()) {
            showFundsProgress();
        }
        replaceViewById(R.id.finish_order_content_container, paymentOptionsView);
        if (paymentOptionsPending) {
            paymentOptionsPending = false;
            AnalyticsManager.getInstance().logPaymentOptionsShown();
            logPaymentOptionsConfirmOpen();
            scheduleShow();
        }
    }

    public final void onClientsLoadError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        }
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Non-owners are sent to the main screen. For owners, subscriptions are cleared and a one-time
     * order state request feeds onOrderStateUpdated, which shows the completion view with updated
     * options. A missing order goes straight to completion.
     */
    public final void showSuccessFlow() {
        if (!isOrderOwner()) {
            if (DraraRexManager.getInstance().isBusesGroup()) {
                DraraRexManager.getInstance().setOfflineMode(false);
                DraraRexManager.getInstance().refreshDraraRex();
            }
            MainActivity.start(this);
            clearSessionData();
            finish();
        }
        clearSubscriptions();
        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder createdOrder = orderFacade.getCreatedOrder();
        if (createdOrder != null) {
            orderStateSubscription = orderFacade.requestOrderState(createdOrder.getOrderId(), false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderStateUpdated, this::handleOrderError);
        } else {
            showCompletion(null);
        }
    }

    /**
     * Called when the user changes the split. It shows progress, submits the four sums in the
     * order they arrive, and on success onPaymentsCompleted removes the progress and shows the
     * options again.
     */
    @Override
    public void onPaymentSumChanged(double bonus, double cash, double cashless, double card) {
        showProgress();
        submitSums(bonus, cash, cashless, card, this::onPaymentsCompleted);
    }

    /**
     * Chooses the first screen once the order is known. Open orders with a card or wallet method
     * go to options. Cash-only or bonus-covered orders go to completion, as do confirmed,
     * completed or closed ones and a bonus that is not yet sent. A non-owner paying purely
     * cashless leaves for the main screen. Otherwise a finished payment or a 0.0 total shows
     * completion, and anything else shows options.
     */
    public final void checkOrderState() {
        OrderFacade orderFacade = OrderFacade.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Bonus options are reset and the bonus sum corrected before any check below reads the
        // payment options.
        paymentManager.clearBonusOptions();
        paymentManager.correctBonusSum();
        if (paymentManager.isOrderSaved()) {
            paymentManager.clearOrderCards();
        }
        if (!orderFacade.isOrderCompleted() && !orderFacade.isOrderClosed()
                && (paymentManager.isGooglePayUsable() || paymentManager.isCardPaymentUsed()
                || paymentManager.isSberPayEnabled() || paymentManager.isSbpPayEnabled())) {
            showProgress();
            showPaymentOptions();
            return;
        }
        if (isCashOnly()) {
            showCompletion(null);
            return;
        }
        if (isBonusCoveredTotal()) {
            showCompletion(null);
            return;
        }
        if (paymentManager.isBonusPayment() && !paymentManager.isOrderSent() && !paymentManager.isOrderSaved()
                && paymentManager.isBonusApplied() && !paymentOptions.isQrPaymentSystem()
                || paymentManager.isOrderPaymentConfirmed() || orderFacade.isOrderCompleted() || orderFacade.isOrderClosed()) {
            showCompletion(null);
        } else if (!isOrderOwner() && !paymentOptions.useBonus() && paymentOptions.getCashlessSum() > 0.0
                && paymentOptions.getCardSum() == 0.0) {
            if (DraraRexManager.getInstance().isBusesGroup()) {
                DraraRexManager.getInstance().setOfflineMode(false);
                DraraRexManager.getInstance().refreshDraraRex();
            }
            MainActivity.start(this);
            clearSessionData();
            finish();
        } else {
            // isPaymentFinished is checked here so the QR hint is shown only while a QR payment is
            // still owed.
            if (paymentOptions.isQrPaymentSystem() && paymentOptionsView != null && !isPaymentFinished()
                    && paymentOptions.useQR()) {
                paymentOptionsView.setQrMessageVisible(true);
            }
            if (isPaymentFinished()) {
                showCompletion(null);
            } else if (getOrderTotal() == 0.0) {
                showCompletion(null);
            } else {
                showPaymentOptions();
            }
        }
    }

    /**
     * Non-owners are sent to the main screen. Owners get a new completion view in the content
     * container. Client loading is delayed by 500 ms for the rating and sharing prompts. The
     * wallet data, device info and cached order data are cleared and the analytics are logged. The
     * order-finished listener is attached once.
     */
    public final void showCompletion(PaymentOptions optionsResponse) {
        if (!isOrderOwner()) {
            if (DraraRexManager.getInstance().isBusesGroup()) {
                DraraRexManager.getInstance().setOfflineMode(false);
                DraraRexManager.getInstance().refreshDraraRex();
            }
            MainActivity.start(this);
            clearSessionData();
            finish();
            return;
        }
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(optionsResponse);
        completionView.setListener(this);
        completionView.showLoading();
        completionView.bindPaymentInfo();
        replaceViewById(R.id.finish_order_content_container, completionView);
        dismissProgress();
        // Posted to the main looper, so loadClientsSafe runs after the view swap. Nothing removes
        // this callback.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadClientsSafe, 500L);
        clearGpayTransaction();
        clearDeviceInfo();
        storeOrderId();
        clearOrderAll();
        logOrderFinish();
        logBonusConfirmed();
        disposeCardSub();
        logQrPayment();
        logSbpPayment();
        disposeOrderSub();
        if (PaymentManager.getInstance().isOrderSaved()) {
            PaymentManager.getInstance().releaseBonus();
        }
        AnalyticsManager.getInstance().logCompletionShown();
        subscribeOrderUpdates();
    }

    @Override
    public void onError(int stringId) {
        // Shows a message for a string resource sent by a child view.
        showViewMessageRes(rootView, stringId, false);
    }

    /**
     * Called by child views. It keeps the keyboard hidden on entry and resizes the window when the
     * keyboard opens, while adjustPanInput pans the window instead.
     */
    @Override
    public void adjustResizeInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public final void onTopBarClick(View target) {
        hideOptionsOnBack();
    }

    /**
     * On the first call it runs the state check, the pending payment and the card status check.
     * Later calls only retry the pending payment. onOrderUpdated shares the same flag.
     */
    public final void completeEarlierFlows() {
        if (!orderStateChecked) {
            orderStateChecked = true;
            checkOrderState();
            startPendingPayment();
            checkCardStatus();
            return;
        }
        startPendingPayment();
    }

    /**
     * Shows the shadow with the family error text instead of the progress spinner. It is used when
     * an auto payment fails for a user who does not own the order.
     */
    public final void showFamilyError() {
        if (fundsShadow != null && fundsProgress != null && fundsProgressMsg != null) {
            fundsShadow.setVisibility(View.VISIBLE);
            fundsProgress.setVisibility(View.GONE);
            fundsProgressMsg.setVisibility(View.GONE);
        }
        if (familyErrorBackground != null && familyErrorHeader != null && familyErrorMsg != null) {
            familyErrorBackground.setVisibility(View.VISIBLE);
            familyErrorHeader.setVisibility(View.VISIBLE);
            familyErrorMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades every invoice layer that is not already transparent over 150 ms. After the same delay
     * it applies the collapsed state, which hides the layers and resets them.
     */
    @Override
    public void onBottomReached() {
        if (invoiceAmountBackground.getAlpha() > 0.0F) {
            invoiceAmountBackground.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (invoiceAmountContainer.getAlpha() > 0.0F) {
            invoiceAmountContainer.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (amountView.getAlpha() > 0.0F) {
            amountView.animate().alpha(0.0F).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() > 0.0F) {
            draggableContainer.animate().alpha(0.0F).setDuration(150L).start();
        }
        new Handler().postDelayed(this::onCollapseAnimationEnd, 150L);
    }

    /**
     * Applies the end state of a show or hide animation. When shown, every layer is fully opaque
     * and the payment screen is marked shown. When hidden, the amount view loses its focus, the
     * container is emptied and every layer is hidden and made transparent. Both cases end the
     * animating state.
     */
    public final void applyPaymentAnimation(boolean inPaymentScreen) {
        if (inPaymentScreen) {
            invoiceAmountBackground.setAlpha(1.0f);
            invoiceAmountContainer.setAlpha(1.0f);
            amountView.setAlpha(1.0f);
            draggableContainer.setAlpha(1.0f);
            paymentScreenShown = true;
        } else {
            amountView.clearAndFocus();
            clearGroup(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0.0f);
            invoiceAmountContainer.setAlpha(0.0f);
            amountView.setAlpha(0.0f);
            paymentScreenShown = false;
        }
        animating = false;
        // Turned back on after every animation, so onInvoiceTouch keeps receiving the gestures on
        // the container.
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Ends the balance watch, unlocks the completion list, stops the refresh state, logs the error
     * and shows a message.
     */
    public final void onBalanceStatusError(Throwable error) {
        if (balanceSubscription != null) {
            balanceSubscription.dispose();
            balanceSubscription = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setSettled(false);
            completionView.stopRefreshing();
        }
        ErrorLogger.getInstance().logError(error);
        showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * Removes progress first, so the dialog is not hidden behind it. holdDialogShown is checked
     * here, but onOrderUpdated sets it after this call.
     */
    public final void showHoldWaitDialog() {
        dismissProgress();
        if (holdDialogShown) {
            return;
        }
        new ObsavanBaseDialog.DialogBuilder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.finish_order_activity_hold_confirm_wait)
                .setButton0Res(R.string.app_ok, this::setHoldAccepted)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Like adjustResizeInput, but the window pans instead of resizing when the keyboard opens.
     */
    @Override
    public void adjustPanInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Drops the card subscription only while it is live. A disposed reference stays in the field
     * until the next flow replaces it.
     */
    public final void disposeCardSub() {
        if (cardSubscription != null && !cardSubscription.isDisposed()) {
            cardSubscription.dispose();
            cardSubscription = null;
        }
    }

    public final void pushList(List<String> paths) {
        if (completionView != null) {
            completionView.showHistoryPhotos(paths);
        }
    }

    /**
     * Reloads the completion view only when the status says the balance is enough. A false value
     * leaves the refresh spinner running.
     */
    public final void handleBalanceStatus(boolean enough) {
        if (completionView != null && enough) {
            completionView.stopRefreshing();
            completionView.reload();
        }
    }

    public final void disposeOrderSub() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    /**
     * Splits one gesture between the amount view and the drag container. A down event goes to the
     * amount view and is also copied, because the framework may reuse the original. On the first
     * move, the stored down is sent to the drag container before the move. Up and cancel go to
     * both. Returning true keeps the whole gesture on this container.
     */
    public final boolean onInvoiceTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pendingDownEvent = MotionEvent.obtain(event);
            dispatchToInvoice(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The drag container gets the stored down event first, so it sees a whole gesture
            if (pendingDownEvent != null) {
                dispatchToDraggable(pendingDownEvent);
                pendingDownEvent = null;
            }
            dispatchToDraggable(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchToInvoice(event);
            dispatchToDraggable(event);
            pendingDownEvent = null;
        }
        return true;
    }

    /**
     * Handles results from pollTipsStatus. Success closes the child screen, stops polling and
     * marks the award as paid. Waiting-confirm opens the alternate auth screen once when both
     * confirmation fields are set. Failure or cancel stops polling, closes the award input and
     * shows one error dialog. Other statuses wait for the next poll.
     */
    public final void handleTipsResultNoFunds(TipsTransaction tipsTransaction) {
        if (tipsTransaction != null) {
            BaseTransaction.Status status = tipsTransaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setSettled(false);
                    completionView.showAwardPaid();
                    completionView.setAwardLinkClickable(false);
                }
                updateAwardAmount();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM
                        && !TextUtils.isEmpty(tipsTransaction.getConfirmation())
                        && !TextUtils.isEmpty(tipsTransaction.getConfirmationPath()) && !confirmationStarted) {
                    confirmationStarted = true;
                    PaymentManager.getInstance().setPaymentUrl(tipsTransaction.getConfirmationPath());
                    PaymentAuthActivity.startForAlternatePaymentAuth(this);
                }
            } else {
                finishActivity(351);
                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setSettled(false);
                    completionView.closeAwardInput();
                    completionView.setAwardLinkClickable(true);
                }
                if (!errorShown) {
                    errorShown = true;
                    showPaymentErrorDialog(OrderStateRequests.toPaymentException(tipsTransaction.getFailedCode()),
                            this::onTipsErrorDismissed);
                }
            }
        }
    }

    /**
     * Shown at most once per activity instance. A dialog that cannot be committed throws
     * IllegalStateException, which is logged instead of crashing.
     */
    public final void showRateDialog() {
        if (!rateDialogShown) {
            rateDialogShown = true;
            try {
                new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.rate_app_dialog_title)
                        .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                        .setButton0Res(R.string.rate_app_dialog_neutral_btn, this::onNotNowClicked)
                        .setButton1Res(R.string.rate_app_dialog_negative_btn, this::onNotRateClicked)
                        .setButton3Res(R.string.rate_app_dialog_positive_btn, this::onRateAppClicked)
                        .setCancelable(false)
                        .build(ObsavanBaseDialog.DialogBuilder.randomTag());
            } catch (IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Removes the pending showDelayed callback and forgets the handler. Nothing happens when
     * scheduleShow never ran.
     */
    public final void cancelDelayed() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    /**
     * Taps and drags on the dim background move the panel through the drag handler rather than the
     * views under it.
     */
    public final boolean onBackgroundTouch(View view, MotionEvent event) {
        dispatchToDraggable(event);
        return true;
    }

    /**
     * Handles the result of a Google Pay or card-details award payment. Success marks the award as
     * paid and saves its amount. Waiting-confirm opens the payment auth screen when both
     * confirmation fields are set. Another open status starts polling the tips payment. Failure or
     * cancel unlocks the award and shows one error dialog.
     */
    public final void handleCashlessResult(CashlessTransaction cashlessTransaction) {
        if (cashlessTransaction != null) {
            BaseTransaction.Status status = cashlessTransaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setSettled(false);
                    completionView.showAwardPaid();
                    completionView.setAwardLinkClickable(false);
                }
                updateAwardAmount();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                    if (!TextUtils.isEmpty(cashlessTransaction.getConfirmation())
                            && !TextUtils.isEmpty(cashlessTransaction.getConfirmationPath())) {
                        PaymentManager.getInstance().setPaymentUrl(cashlessTransaction.getConfirmationPath());
                        PaymentAuthActivity.startForPaymentAuth(this);
                    }
                } else {
                    pollTipsStatus(cashlessTransaction.getPaymentId());
                }
            } else {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setSettled(false);
                    completionView.setAwardLinkClickable(true);
                }
                if (!errorShown) {
                    errorShown = true;
                    showPaymentErrorDialog(OrderStateRequests.toPaymentException(cashlessTransaction.getFailedCode()),
                            this::onCashlessErrorDismissed);
                }
            }
        }
    }

    public final void shareAndRate() {
        RatingManager.getInstance().markSharingOffered();
        AnalyticsManager.getInstance().logShareShown();
        SharingActivity.start(this, SharingActivity.SharingSource.ORDER_FINISH, this::onSharePromoCheck);
    }

    /**
     * A known brand opens the add-card screen directly. Without a brand, a gate card with empty
     * fields is created first, and onCardForGateCreated decides between the bank authorization URL
     * and the add-card screen.
     */
    @Override
    public void onAddCard(String brand) {
        if (brand != null && !brand.isEmpty()) {
            AddCardActivity.launch(this, brand);
        } else {
            CardForGate cardForGate = new CardForGate("", "", "", "");
            Disposable cardSub = ((Single<CommonCard>) PaymentManager.getInstance()
                    .createCommonCardObservable(cardForGate))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(commonCard -> onCardForGateCreated(brand, commonCard), this::onCardForGateError);
            disposables.add(cardSub);
        }
    }

    /**
     * Cash, cashless, mixed and full-bonus choices are settled by submitting the distribution.
     * Otherwise exactly one method runs: paySberPay, then card, then Google Pay, in that order of
     * checks. The wallet branch disables the pay button until onActivityResult turns it back on or
     * the payment ends.
     */
    @Override
    public void onPaymentConfirmed() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (!paymentOptions.useCash()
                && !paymentOptions.useCashless()
                && !paymentOptions.useCashlessAndCash()
                && !paymentOptions.useBonusForTripWholeAmount()) {
            if (paymentOptions.useSberPay()) {
                confirmationStarted = false;
                paySberPay();
            } else if (paymentOptions.useCard()) {
                confirmationStarted = false;
                payByCard();
            } else if (paymentOptions.useGooglePay()) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(false);
                }
                loadPaymentData();
            }
        } else {
            showProgress();
            submitCashlessPayment();
        }
    }

    /**
     * Asks for the status of the stored paymentId, through PaymentManager's delayed getter, and
     * passes it to handleCardPayment.
     */
    public final void checkPaymentStatus() {
        Disposable subscription = ((Observable<CardPayment>) PaymentManager.getInstance()
                .getCardPaymentDelayed(paymentId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::handleGeneralPaymentError);
        disposables.add(subscription);
    }

    /**
     * Each touch builds fresh drag params set for hiding, with the current event, so a drag on the
     * panel can only pull it toward the bottom.
     */
    public final boolean onDraggableTouch(View view, MotionEvent event) {
        dragHandler.onTouch(buildDragParams(event, false), this);
        return true;
    }

    /**
     * Starts the hide animation. animating blocks back presses until applyPaymentAnimation clears
     * it.
     */
    public void hideInvoice() {
        animating = true;
        dragHandler.hideViews(buildDragParams(null, false));
    }

    public final void showWaitFlap() {
        if (waitFlap != null) {
            waitFlap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A blocked account makes the error handlers call this. It hands over to onMapReady.
     */
    public void onAuthError() {
        onMapReady();
    }

    /**
     * Follows the order's card payment only when an order exists and PaymentManager counts it as
     * cashless. Each update goes through onOrderCardPaymentLoaded.
     */
    public final void checkCardStatus() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder == null) {
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isOrderCashless(createdOrder)) {
            return;
        }
        cardSubscription = ((Flowable<CardPayment>) paymentManager.createOrderPaymentFlow(createdOrder, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCardPaymentLoaded, this::handleGeneralPaymentError);
        disposables.add(cardSubscription);
    }

    public final void onInvoiceAreaClick(View view) {
        hideInvoice();
    }

    public final void handleHistoryError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        }
        ErrorLogger.getInstance().logError(error);
        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    /**
     * Shows the top bar with the bonus title while bonus options are open, and logs the
     * distribution screen as opened.
     */
    @Override
    public void onBonusOptionsShown() {
        if (topBarView != null) {
            topBarView.setVisibility(View.VISIBLE);
        }
        setTopBarTitle(R.string.select_payment_options_bonus);
        logPaymentDistributionOpen();
    }

    /**
     * Loads cards for the selected card, then submits the four sums with the cached discount and
     * the flag false. The callback runs on the main thread on success, and errors go to
     * handleDistributionError.
     */
    public final void submitSums(double tips, double cashlessSum, double bonus, double card,
                                 SuccessCallback callback) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String cardId = paymentManager.getSelectedCardIdValue();
        Disposable distributionSub = loadCardsSingle(cardId)
                .ignoreElement()
                .andThen(paymentManager.submitSums(tips, cashlessSum, bonus, card, false,
                        paymentManager.getCachedDiscount(cardId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, throwable -> handleDistributionError(paymentManager, throwable));
        disposables.add(distributionSub);
    }

    /**
     * Success handler for loadClientData. It marks user data as loaded on the options view and
     * hides the wait overlay.
     */
    public final void onOptionsLoaded(List<?> clients) {
        if (paymentOptionsView != null) {
            paymentOptionsView.markUserDataLoaded();
        }
        hideWaitFlap();
    }

    /**
     * Finds the history item with the current order id and opens the history screen with it.
     * refreshHistoryCache runs when that screen finishes. The history button is enabled again
     * whether a match was found or not.
     */
    public final void updateHistoryItem(List<OrdersHistoryItem> ordersHistoryItems) {
        if (ordersHistoryItems != null && !ordersHistoryItems.isEmpty()) {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
            if (createdOrder == null) {
                return;
            }
            long orderId = createdOrder.getOrderId();
            for (OrdersHistoryItem item : ordersHistoryItems) {
                if (item != null && item.getOrderId() == orderId && completionView != null) {
                    completionView.setCurrentHistoryItem(item);
                    OrdersHistoryManager.getInstance().setSelectedItem(item);
                    OrdersHistoryActivity.open(this, true, this::refreshHistoryCache);
                    break;
                }
            }
        }
        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    @Override
    public boolean isKeyboardShown() {
        return super.isKeyboardVisible(getWindow());
    }

    /**
     * Fetches clients for the completion view's prompts. Unlike loadClientData it touches no
     * loading state, and errors are only logged after an auth check.
     */
    public final void loadClientsSafe() {
        Disposable clientsSub = ((Single<List<?>>) ClientInfoManager.getInstance()
                .fetchClients())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientsLoaded, this::onClientsLoadError);
        disposables.add(clientsSub);
    }

    /**
     * Marks user data as failed on the options view, hides the overlay and logs the error. A
     * blocked account also goes through onAuthError.
     */
    public final void onCardsError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        }
        if (paymentOptionsView != null) {
            paymentOptionsView.markUserDataFailed();
        }
        hideWaitFlap();
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Moves on to completion when the error has no message, has the message "104", or is a
     * card-cannot-edit error, since the payment is then taken as settled. Any other error shows a
     * message. Progress is removed and the error logged in both cases.
     */
    public final void handleSubmitError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        }
        if (error != null && error.getMessage() != null && !error.getMessage().equals("104")
                && !PaymentManager.getInstance().isCardCannotEditError(error)) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        } else {
            showCompletion(null);
        }
        dismissProgress();
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Pays the award with a Google Pay token. An empty token, missing payment data or a zero
     * amount shows a message and stops. Otherwise the award button is locked and a refill flow is
     * started with the card info parsed from the wallet data. The result goes to
     * handleCashlessResult.
     */
    public void handleGpayAward(String gpayToken, PaymentData paymentData) {
        if (TextUtils.isEmpty(gpayToken)) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (paymentData == null) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        double amount = completionView != null ? completionView.getAwardAmount() : 0.0d;
        if (amount <= 0.0d) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setSettled(true);
        }
        PaymentOptions.GpayCardInfo cardInfo = parseCardInfo(paymentData);
        Disposable paySubscription = ((Single<CashlessTransaction>) PaymentManager.getInstance()
                .createGpayRefillFlow(cardInfo, gpayToken, amount))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCashlessResult, this::onAwardError);
        disposables.add(paySubscription);
    }

    /**
     * Taking the focus away from the amount input when a drag starts keeps the keyboard from
     * fighting the panel animation.
     */
    @Override
    public void onDragStarted() {
        amountView.clearAndFocus();
    }

    /**
     * Clears the device info stored in the payment options and the client card saved for the
     * order. Nothing changes when no order exists.
     */
    public final void clearDeviceInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            paymentManager.getPaymentOptions().setDeviceInfo(null);
            paymentManager.clearClientCard(String.valueOf(createdOrder.getOrderId()));
        }
    }

    /**
     * Marks the payment type as unchanged and updates the options with the bill, auto payment and
     * client name. The completion view is then built with those options.
     */
    public final void onOrderStateUpdated(OrderForStateResponse optionsResponse) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            paymentOptions.setPaymentTypeUnChanged();
            paymentOptions.updateFromNewState(optionsResponse.getBill(), optionsResponse.getAutoPayment(),
                    optionsResponse.getClientName());
        }
        showCompletion(paymentOptions);
    }

    /**
     * Shared error path for the award and tips payments. It logs, unlocks the award button, and
     * shows one error dialog whose dismiss resets the award.
     */
    public final void onAwardError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setSettled(false);
            completionView.setAwardLinkClickable(true);
        }
        if (!errorShown) {
            errorShown = true;
            showPaymentErrorDialog(throwable, this::onAwardErrorDismissed);
        }
    }

    /**
     * A tap on the panel area closes the invoice panel while it is visible.
     */
    @Override
    public void onClick() {
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    /**
     * Clears the stored wallet transaction and marks the order as paid in PaymentManager, keyed by
     * the order id as a string. Nothing changes when no order exists.
     */
    public final void clearGpayTransaction() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            paymentManager.getPaymentOptions().setGPayTransaction(null);
            paymentManager.markOrderPaid(String.valueOf(createdOrder.getOrderId()));
        }
    }

    /**
     * A failed state request still moves to completion without updated options, after logging and
     * an auth check.
     */
    public final void handleOrderError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            onAuthError();
        }
        ErrorLogger.getInstance().logError(error);
        showCompletion(null);
    }

    /**
     * Handles the direct result of payTips. Success and failure unlock the award the same way as
     * handleTipsResultNoFunds, and waiting-confirm opens the auth screen once and saves the
     * amount. Unlike that handler, it keeps no tips subscription and shows no error dialog. An
     * open status hands over to pollTipsStatus, whose results go to handleTipsResultNoFunds.
     */
    public final void handleTipsResult(TipsTransaction tipsTransaction) {
        if (tipsTransaction != null) {
            BaseTransaction.Status status = tipsTransaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setSettled(false);
                    completionView.showAwardPaid();
                    completionView.setAwardLinkClickable(false);
                }
                updateAwardAmount();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                    if (!TextUtils.isEmpty(tipsTransaction.getConfirmation())
                            && !TextUtils.isEmpty(tipsTransaction.getConfirmationPath()) && !confirmationStarted) {
                        confirmationStarted = true;
                        PaymentManager.getInstance().setPaymentUrl(tipsTransaction.getConfirmationPath());
                        PaymentAuthActivity.startForAlternatePaymentAuth(this);
                    }
                    updateAwardAmount();
                } else {
                    pollTipsStatus(tipsTransaction.getPaymentId());
                }
            } else {
                finishActivity(351);
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setSettled(false);
                    completionView.closeAwardInput();
                    completionView.setAwardLinkClickable(true);
                }
            }
        }
    }

    /**
     * Builds the main order pipeline once. Each order emission gets its card payment step on io,
     * then the main thread runs onOrderUpdated and handleAutoPayment, which touch views. The
     * filter passes only orders waiting for card confirmation. For those a payment request goes
     * back to io, and the result reaches handleCardPayment on the main thread.
     */
    public final void subscribeOrderState() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }
        orderSubscription = OrderFacade.getInstance().observeCreatedOrders(true, readyToProcess)
                .subscribeOn(Schedulers.io())
                .flatMap(createdOrder -> buildCardPaymentSingle(createdOrder).toFlowable())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::onOrderUpdated)
                .map(this::handleAutoPayment)
                .filter(this::isWaitingCardConfirm)
                .observeOn(Schedulers.io())
                .flatMapSingle(createdOrder -> (Single<CardPayment>) PaymentManager.getInstance().createOrderPaymentSingle(createdOrder, true))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::handleGeneralPaymentError)
                .subscribe(this::handleCardPayment, this::handleGeneralPaymentError);
        disposables.add(orderSubscription);
    }

    /**
     * Success callback of onPaymentSumChanged. It removes the progress and shows the options view
     * with the new split.
     */
    public final void onPaymentsCompleted() {
        dismissProgress();
        showPaymentOptions();
    }

    /**
     * Pays with the chosen card. With no card, it shows one error dialog and stops. A pending
     * payment id is checked instead of starting a new payment. The amount is the card sum if
     * positive, else the cash sum, and the cash sum when the hold is insufficient. For example,
     * card 0 and cash 250 pay 250. The chain creates a payment task, keeps only payments that can
     * start a transaction, creates the card payment and then follows the payment flow.
     */
    public final void payByCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        String cardId = paymentOptions.getUseCard();
        saveCardForOrder(cardId);
        setOrderFlag(false);
        if (TextUtils.isEmpty(cardId)) {
            if (!errorShown) {
                errorShown = true;
                showPaymentErrorDialog(new Exception(), this::onCardErrorDismissed);
            }
            return;
        }
        showProgress();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        String pendingPaymentId = paymentManager.getOrderPaymentId(createdOrder != null ? createdOrder.getOrderId() : 0L);
        if (!TextUtils.isEmpty(pendingPaymentId)) {
            paymentId = pendingPaymentId;
            checkPaymentStatus();
            return;
        }
        double card = paymentOptions.getCardSum() > 0.0d ? paymentOptions.getCardSum() : paymentOptions.getCashSum();
        if (paymentOptions.isHoldInsufficient()) {
            card = paymentOptions.getCashSum();
        }
        // A zero card amount with a positive bonus and a bank card or disabled Google Pay falls
        // back to the cash sum. This gives the same value as the fallback above.
        double amount = card == 0.0d && paymentOptions.useBonus() && paymentOptions.getBonusSum() > 0.0d
                && (paymentManager.isClientUsingBankCard() || paymentManager.isGooglePayDisabled())
                ? paymentOptions.getCashSum() : card;
        cardPaymentSubscription = ((Single<CardPayment>) paymentManager.createPaymentTask(createdOrder, false))
                .toFlowable()
                .filter(CardPayment::canInitiateTransaction)
                .flatMap(cardPayment -> createPaymentForOrder(cardId, amount))
                .flatMap(cardPayment -> (Flowable<CardPayment>) paymentManager.createPaymentFlow(createdOrder, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::handleGeneralPaymentError);
        disposables.add(cardPaymentSubscription);
        cardPaymentStarted = true;
        errorShown = false;
        paymentInProgress = true;
        cardFlowActive = true;
    }

    /**
     * Polls the tips payment by id, with results going to handleTipsResultNoFunds. An empty id
     * starts no polling.
     */
    public final void pollTipsStatus(String paymentId) {
        if (!TextUtils.isEmpty(paymentId)) {
            tipsSubscription = ((Flowable<TipsTransaction>) PaymentManager.getInstance()
                    .pollTipsObservable(paymentId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleTipsResultNoFunds, this::onAwardError);
            disposables.add(tipsSubscription);
        }
    }

    @Override
    public void onIxsaBexRequested() {
        // Opens the funds screen for the created order. refreshPayment reloads client data when it
        // returns.
        IxsaBexActivity.launchCreatedOrder(this, this::refreshPayment);
    }

    /**
     * Clears the order's cached route, crew, driver, photos and state before leaving.
     * clearOrderAll clears chat instead of driver. Only orders with a positive id are handled.
     */
    public final void clearOrderDataOnExit() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.getOrderId() > 0L) {
            OrderFacade.getInstance().clearCachedRoute();
            OrderFacade.getInstance().clearCachedCrew();
            OrderFacade.getInstance().clearCachedDriver();
            OrderFacade.getInstance().clearCachedPhotos();
            OrderFacade.getInstance().clearCachedState();
        }
    }

    /**
     * A gate card that needs the bank app opens its authorization URL, when there is one, and
     * marks authorization started, so onResume reloads on return. Any other result, including a
     * result that is not a gate card, opens the add-card screen.
     */
    public final void onCardForGateCreated(String brand, CommonCard commonCard) {
        CardForGate cardForGate = commonCard instanceof CardForGate ? (CardForGate) commonCard : null;
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            if (cardForGate.getAuthorizationPath() != null && !cardForGate.getAuthorizationPath().isEmpty()) {
                UrlOpener.openHttpUrl(this, cardForGate.getAuthorizationPath(), ErrorLogger.getInstance());
                PaymentManager.getInstance().setAuthorizationStarted(true);
            }
        } else {
            AddCardActivity.launch(this, brand);
        }
    }

    public final void disposeOrderCardSub() {
        if (cardPaymentSubscription != null && !cardPaymentSubscription.isDisposed()) {
            cardPaymentSubscription.dispose();
            cardPaymentSubscription = null;
        }
    }

    /**
     * Restarts a payment that was left half done. It stops when the order is saved and no wallet
     * or external method is in play, or when the order was already sent. Otherwise it submits a
     * cashless sum not yet submitted, shows progress for a started payment, and then goes through
     * the card, wallet, paySberPay and SBP, external, bonus and QR cases in that order.
     */
    public final void startPendingPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (paymentManager.isOrderSaved() && !paymentOptions.useGooglePay() && !paymentManager.isGooglePayUsable()
                && !paymentManager.isExternalPaymentSelected() && !paymentManager.isSberPayCardSelected()
                && !paymentManager.isSbpPaid()) {
            return;
        }
        if (PaymentManager.getInstance().isOrderSent()) {
            return;
        }
        // A non-zero cashless sum for an order not yet in the subscription set is submitted right
        // away, and nothing below runs.
        if (paymentOptions.getCashlessSum() != 0.0 && !isOrderInSet()) {
            submitCashlessPayment();
            return;
        }
        if (paymentManager.isOrderPaymentStarted() && !paymentOptions.useBonus()) {
            showProgress();
        }
        if (paymentOptions.isCardPaymentSystem() && paymentManager.isClientUsingBankCard()) {
            return;
        }
        if (paymentOptions.useGooglePay() && paymentManager.isGooglePayDisabled()
                || paymentOptions.useGooglePay() && !OrderFacade.getInstance().isGooglePayAllowed()
                || paymentOptions.useGooglePay() && paymentOptions.useBonus()) {
            return;
        }
        // These branches only show progress and leave the finishing to the order pipeline, which
        // reports the outside payment through later emissions.
        if (readyToProcess && (paymentManager.isSberPayFlag() || paymentManager.isSbpFlag()
                || paymentManager.isSbpPayEnabled()) && !paymentManager.isQrPaymentPending()
                && !OrderFacade.getInstance().isOrderCompleted()) {
            showProgress();
            return;
        }
        if (!paymentManager.isQrPaymentUsed() && !paymentManager.isQrPaymentPending()) {
            if (paymentManager.isExternalPaymentSelected() && !paymentOptions.isSberPaymentSystem()
                    && !paymentOptions.isSbpPaymentSystem() && readyToProcess) {
                showProgress();
            } else if (paymentOptions.isSbpPaymentSystem() && !PaymentManager.getInstance().isSbpPaid()) {
                showProgress();
            } else if (paymentOptions.useBonus() && !paymentManager.isBonusApplied() && !paymentOptions.useGooglePay()
                    && OrderFacade.getInstance().isCashlessUsable() && !paymentOptions.useCard()
                    && !paymentOptions.isQrPaymentSystem()) {
                showProgress();
                submitCashlessPayment();
            }
        } else if (!isPaymentFinished() && paymentOptions.useQR()) {
            showProgress();
            submitCashlessPayment();
        }
    }

    /**
     * Clears the order's cached route, crew, chat, photos and state after completion. Only orders
     * with a positive id are handled.
     */
    public final void clearOrderAll() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null && createdOrder.getOrderId() > 0L) {
            OrderFacade.getInstance().clearCachedRoute();
            OrderFacade.getInstance().clearCachedCrew();
            OrderFacade.getInstance().clearCachedChat();
            OrderFacade.getInstance().clearCachedPhotos();
            OrderFacade.getInstance().clearCachedState();
        }
    }

    /**
     * Gate card creation failed, so the plain add-card screen opens without a brand.
     */
    public final void onCardForGateError(Throwable error) {
        AddCardActivity.launch(this, null);
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Pays with the Google Pay token already stored in the options. The amount is the card sum,
     * else the cash sum, else the total minus the bonus. For example, card 0, cash 0, total 500
     * and bonus 120 pay 380. The wallet transaction supplies the card id for the card payment, and
     * the flow then follows the payment to its end.
     */
    public final void payByGooglePay() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        setOrderFlag(true);
        double amount = paymentOptions.getCardSum() > 0.0 ? paymentOptions.getCardSum()
                : paymentOptions.getCashSum() > 0.0 ? paymentOptions.getCashSum()
                : paymentOptions.getTotalSum() - paymentOptions.getBonusSum();
        showProgress();
        gpaySubscription = ((Single<CardPayment>) paymentManager.createPaymentTask(createdOrder, false))
                .toFlowable()
                .filter(CardPayment::canInitiateTransaction)
                .flatMap(cardPayment -> ((Single<GpayTransaction>) paymentManager.getGpayTransactionObservable()).toFlowable())
                .flatMap(gpayTransaction -> createPaymentForOrder(gpayTransaction.getCardId(), amount))
                .flatMap(cardPayment -> (Flowable<CardPayment>) paymentManager.createPaymentFlow(createdOrder, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::onGooglePayError);
        disposables.add(gpaySubscription);
        errorShown = false;
        paymentInProgress = true;
        cardPaymentStarted = true;
        cardFlowActive = true;
    }

    /**
     * Attaches the order-finished listener once and records the finish time just before. A
     * repeated showCompletion does not add a second listener.
     */
    public final void subscribeOrderUpdates() {
        if (orderFinishSubscription == null) {
            saveFinishTime();
            orderFinishSubscription = OrderFacade.getInstance().observeOrderFinished()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderFinishedFlag, ErrorLogger.getInstance()::logError);
        }
    }

    /**
     * CARD_AUTH_REQUEST_CODE re-checks the payment. 421 re-checks the balance or reloads the
     * options. 47 is the award sheet from onAwardGooglePay. 42 carries Google Pay data: the card
     * info is always stored, and a usable token stores the token and starts payByGooglePay.
     * Otherwise, and on cancel, the pay button is turned back on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CARD_AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            checkPaymentStatus();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (completionView != null && completionView.isBalanceCheckPending()) {
                checkBalanceStatus();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.reloadPaymentOptions();
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(intent);
                String token = parsePaymentToken(paymentData);
                PaymentManager.getInstance().getPaymentOptions().setgPayCardInfo(parseCardInfo(paymentData));
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentManager.getInstance().getPaymentOptions().setgPayToken(token);
                    payByGooglePay();
                } else if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            PaymentData paymentData = PaymentData.getFromIntent(intent);
            String token = parsePaymentToken(paymentData);
            if (paymentData != null && !TextUtils.isEmpty(token)) {
                handleGpayAward(token, paymentData);
            }
        }
    }

    /**
     * Follows the app's theme setting: SYSTEM follows the new night mode, DARK switches only into
     * night, WHITE switches only out of it. An undefined night mode in SYSTEM changes nothing.
     * Theme-sensitive caches are refreshed, and recreate rebuilds every view with the new theme.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode != Configuration.UI_MODE_NIGHT_NO) {
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    ApplicationProvider.getInstance().setCachedValue(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            } else {
                ApplicationProvider.getInstance().setCachedValue(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE
                && (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            ApplicationProvider.getInstance().setCachedValue(Boolean.FALSE);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if (completionView != null) {
            completionView.onThemeChanged();
        }
        applySystemBarsAppearance();
        PinIconFactory.clearCache();
        super.onConfigurationChanged(configuration);
        recreate();
    }

    /**
     * readIntentExtras must run before subscribeOrderState and completeEarlierFlows, because both
     * read readyToProcess. initPaymentOptions runs before the pipeline, so the first emission
     * already finds an options view to refresh. Touch listeners are attached after
     * setupAmountView, so the drag params can use the amount view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        bindViews();
        bindFundsViews();
        bindFamilyErrorViews();
        updatePaymentOptionsPending();
        readIntentExtras();
        bindTopBar();
        initPaymentOptions();
        subscribeOrderState();
        if (readyToProcess) {
            completeEarlierFlows();
        }
        if (NewsManager.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        hideFundsViews();
        loadClientData();
        setupAmountView();
        setupTouchListeners();
        storeOrderPhotoKey();
        setupBackHandler();
        applySystemBarsAppearance();
    }

    /**
     * Disposes everything in the shared container and removes the delayed callback. It also
     * disposes the two subscriptions kept outside that container, so no callback reaches this
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        clearSubscriptions();
        cancelDelayed();
        if (orderStateSubscription != null) {
            orderStateSubscription.dispose();
            orderStateSubscription = null;
        }
        if (orderFinishSubscription != null) {
            orderFinishSubscription.dispose();
            orderFinishSubscription = null;
        }
        NewsManager.getInstance().clearItems();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The connectivity receiver is registered only while the screen is in the foreground.
        // onResume registers it again.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    /**
     * Resets cardPaymentStarted. If an outside authorization or a reload request is pending, it
     * re-checks the balance or reloads the options and clears both flags. It then re-registers the
     * connectivity receiver and reports the current connection state at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        cardPaymentStarted = false;
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isAuthorizationStarted() || paymentManager.isReloadRequired()) {
            if (completionView != null && completionView.isBalanceCheckPending()) {
                checkBalanceStatus();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.refresh();
                paymentOptionsView.reloadPaymentOptions();
            }
            paymentManager.setAuthorizationStarted(false);
            paymentManager.setReloadRequired(false);
        }
        registerConnectivityReceiver();
        onConnectivityChanged(hasNetworkConnection());
        trackScreen();
    }

    /**
     * Runs the collapse end action directly, after the fade started in onBottomReached.
     */
    public final void onCollapseAnimationEnd() {
        paymentAnimationEnd(false).onAnimationEnd();
    }

    public final void disposeGpaySub() {
        if (gpaySubscription != null && !gpaySubscription.isDisposed()) {
            gpaySubscription.dispose();
            gpaySubscription = null;
        }
    }

    /**
     * Refreshes only views that are attached to the window, so a view that was swapped out of the
     * content container is not updated.
     */
    public final void refreshViews() {
        if (paymentOptionsView != null && paymentOptionsView.isAttachedToWindow()) {
            paymentOptionsView.refresh();
            paymentOptionsView.expandOptions();
        }
        if (completionView != null && completionView.isAttachedToWindow()) {
            completionView.refreshPaymentInfo();
        }
    }

    /**
     * Stores the order id as the transaction id and removes the order's cache entry. Nothing
     * changes when no order exists.
     */
    public final void clearTransaction() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            PaymentManager.getInstance().setTransactionId(createdOrder.getOrderId());
            OrderFacade.getInstance().clearOrderCacheEntry(createdOrder.getOrderId());
        }
    }

    /**
     * Dismiss handler for the tips error dialog. It clears the error guard and resets the award
     * input.
     */
    public final void onTipsErrorDismissed() {
        errorShown = false;
        if (completionView != null) {
            completionView.resetAward();
        }
    }

    /**
     * Follows payByCard for the card check, the pending id and the amount, but gets its
     * transaction from the paySberPay observable. The chain is kept in gpaySubscription, so
     * disposeGpaySub cancels it too. The second showProgress is a no-op because of the shown flag.
     */
    public final void paySberPay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        String cardId = paymentOptions.getUseCard();
        saveCardForOrder(cardId);
        setOrderFlag(false);
        if (TextUtils.isEmpty(cardId)) {
            if (!errorShown) {
                errorShown = true;
                showPaymentErrorDialog(new Throwable(), this::onSberPayErrorDismissed);
            }
            return;
        }
        showProgress();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        String pendingPaymentId = paymentManager.getOrderPaymentId(createdOrder != null ? createdOrder.getOrderId() : 0L);
        if (!TextUtils.isEmpty(pendingPaymentId)) {
            paymentId = pendingPaymentId;
            checkPaymentStatus();
            return;
        }
        double card = paymentOptions.getCardSum() > 0.0d ? paymentOptions.getCardSum() : paymentOptions.getCashSum();
        if (paymentOptions.isHoldInsufficient()) {
            card = paymentOptions.getCashSum();
        }
        double amount = card == 0.0d && paymentOptions.useBonus() && paymentOptions.getBonusSum() > 0.0d
                && (paymentManager.isClientUsingBankCard() || paymentManager.isGooglePayDisabled())
                ? paymentOptions.getCashSum() : card;
        showProgress();
        gpaySubscription = ((Single<CardPayment>) paymentManager.createPaymentTask(createdOrder, false))
                .toFlowable()
                .filter(CardPayment::canInitiateTransaction)
                .flatMap(cardPayment -> ((Single<GpayTransaction>) paymentManager.getSberPayTransactionObservable()).toFlowable())
                .flatMap(gpayTransaction -> createPaymentForOrder(gpayTransaction.getCardId(), amount))
                .flatMap(cardPayment -> (Flowable<CardPayment>) paymentManager.createPaymentFlow(createdOrder, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::onSberPayError);
        disposables.add(gpaySubscription);
        cardPaymentStarted = true;
        errorShown = false;
        paymentInProgress = true;
        cardFlowActive = true;
    }

    /**
     * Pays the award from card details through the paySberPay refill flow. Empty details or a sum
     * of zero or less show a message and stop. The result goes to handleCashlessResult.
     */
    @Override
    public void payWithCardDetails(double sum, String cardDetails) {
        if (TextUtils.isEmpty(cardDetails)) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (sum <= 0.0d) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setSettled(true);
        }
        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardDetails = cardDetails;
        Disposable paySubscription = ((Single<CashlessTransaction>) PaymentManager.getInstance()
                .createSberPayRefillFlow(cardInfo, cardDetails, sum))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCashlessResult, this::onAwardError);
        disposables.add(paySubscription);
    }

    @Override
    public void onBonusConfirmed() {
        // Hides the top bar once the bonus options are confirmed, which undoes
        // onBonusOptionsShown.
        if (topBarView != null) {
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads client data on return from the funds screen, but only once the options view exists.
     */
    public final void refreshPayment() {
        if (paymentOptionsView != null) {
            loadClientData();
        }
    }

    /**
     * Runs on each order emission before the filter. A successful auto payment, with enough hold,
     * closes the confirm screen and leaves through finishAndNavigate. A failed one arms the
     * pending flag and, when no payment is running, removes progress and shows the family error to
     * non-owners. The order then records the card or wallet it used and is passed on unchanged.
     */
    public final CreatedOrder handleAutoPayment(CreatedOrder createdOrder) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.autoPaymentStateIsSuccess() && !paymentOptions.isHoldInsufficient()) {
            finishActivity(CARD_AUTH_REQUEST_CODE);
            finishAndNavigate();
        } else if (paymentOptions.autoPaymentStateIsFailed() && !paymentOptions.isHoldInsufficient()) {
            finishActivity(CARD_AUTH_REQUEST_CODE);
            paymentOptionsPending = true;
            if (!paymentInProgress) {
                dismissProgress();
                if (!isOrderOwner()) {
                    showFamilyError();
                }
            }
        }
        if (createdOrder.isCardPayUsed()) {
            saveCardForOrder(getCardIdForOrder());
        } else if (createdOrder.isGooglePayUsed()) {
            setOrderFlag(true);
        }
        return createdOrder;
    }

    /**
     * Fades every layer that is not fully opaque up over 150 ms. After the same delay it applies
     * the expanded state, which marks the payment screen as shown.
     */
    @Override
    public void onTopReached() {
        if (invoiceAmountBackground.getAlpha() < 1.0F) {
            invoiceAmountBackground.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (invoiceAmountContainer.getAlpha() < 1.0F) {
            invoiceAmountContainer.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (amountView.getAlpha() < 1.0F) {
            amountView.animate().alpha(1.0F).setDuration(150L).start();
        }
        if (draggableContainer.getAlpha() < 1.0F) {
            draggableContainer.animate().alpha(1.0F).setDuration(150L).start();
        }
        new Handler().postDelayed(this::onExpandAnimationEnd, 150L);
    }

    /**
     * Confirms the payment stored in paymentId with the entered code. The updated payment goes to
     * handleCardPayment.
     */
    public final void sendCardCode(String code) {
        Disposable verifySubscription = ((Single<CardPayment>) PaymentManager.getInstance()
                .confirmCardPayment(paymentId, code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::handleGeneralPaymentError);
        disposables.add(verifySubscription);
    }

    /**
     * Dismiss handler for the cashless award error dialog. It clears the error guard and resets
     * the award input.
     */
    public final void onCashlessErrorDismissed() {
        errorShown = false;
        if (completionView != null) {
            completionView.resetAward();
        }
    }

    /**
     * Stores the payment id for later checks. "amount" asks for a code in a non-cancelable dialog,
     * whose onOk calls sendCardCode. "web_form" opens the payment auth screen with the
     * confirmation path. Any other value opens nothing.
     */
    public final void handleConfirmation(CardPayment cardPayment) {
        paymentId = cardPayment.getPaymentId();
        String confirmation = cardPayment.getConfirmation();
        if ("amount".equals(confirmation)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), CARD_AUTH_DIALOG_TAG);
        } else if ("web_form".equals(confirmation)) {
            PaymentManager.getInstance().setPaymentUrl(cardPayment.getConfirmationPath());
            PaymentAuthActivity.startForPaymentAuth(this);
        }
    }

    /**
     * Pays tips from card details for the current order, or for order id 0 when none exists.
     * Device info is loaded first (empty off the bisys backend) so the tips request comes after
     * it. Empty details or a zero amount show a message and stop.
     */
    @Override
    public void payTips(double amount, String cardDetails) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (TextUtils.isEmpty(cardDetails)) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (amount <= 0.0d) {
            showViewMessageRes(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setSettled(true);
        }
        confirmationStarted = false;
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        long orderId = order != null ? order.getOrderId() : 0L;
        Disposable tipsSub = loadDeviceInfo()
                .flatMap(deviceInfo -> (Single<TipsTransaction>) paymentManager.createTipsObservable(cardDetails, amount, orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleTipsResult, this::onAwardError);
        disposables.add(tipsSub);
    }

    /**
     * Expands the payment options list. onPaymentOptionSelected runs it with a delay for the card
     * and wallet choices.
     */
    public final void showOptions() {
        if (paymentOptionsView != null) {
            paymentOptionsView.expandOptions();
        }
    }

    /**
     * Central handler for every card, wallet and paySberPay update. A null payment returns to the
     * options and drops the wallet and order-card subscriptions. Waiting-confirm opens
     * confirmation once. Success with enough hold closes the confirm screens, submits the cashless
     * distribution and ends the flow. Failure ends the flow, shows one error dialog and turns the
     * pay button back on. In progress clears the order discount.
     */
    public final void handleCardPayment(CardPayment cardPayment) {
        if (cardPayment == null) {
            showPaymentOptions();
            disposeOrderCardSub();
            disposeGpaySub();
            return;
        }
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (cardPayment.isWaitingConfirmation() && !confirmationStarted) {
            confirmationStarted = true;
            handleConfirmation(cardPayment);
        } else if (cardPayment.isSuccessful() && !paymentOptions.isHoldInsufficient()) {
            finishActivity(CARD_AUTH_REQUEST_CODE);
            finishActivity(351);
            paymentOptions.setGPayTransaction(null);
            submitCashlessPayment();
            disposeOrderCardSub();
            disposeGpaySub();
            disposeCardSub();
            cardFlowActive = false;
            paymentManager.clearOrderPaymentData(createdOrder);
        } else if (cardPayment.isFailed()) {
            finishActivity(CARD_AUTH_REQUEST_CODE);
            finishActivity(351);
            disposeOrderCardSub();
            disposeGpaySub();
            disposeCardSub();
            cardFlowActive = false;
            paymentManager.clearOrderPaymentData(createdOrder);
            dismissProgress();
            if (!errorShown) {
                errorShown = true;
                showPaymentErrorDialog(OrderStateRequests.toPaymentException(cardPayment.getFailedCode()), null);
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            clearGpayTransaction();
            clearDeviceInfo();
        } else if (cardPayment.isTransactionInProgress()) {
            paymentManager.clearOrderDiscount(createdOrder);
        }
        // Runs after every branch except a null payment. A commission that cannot be parsed is
        // ignored, so the last valid commission stays.
        String commission = cardPayment.getCommission();
        if (!TextUtils.isEmpty(commission)) {
            try {
                paymentOptions.updateCommission(Double.parseDouble(commission));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Exit path for users who do not own the order. It shows a success dialog unless the order is
     * cash-only, clears the payment data and subscriptions, and opens the main screen after 750
     * ms.
     */
    public final void finishOrderFlow() {
        dismissProgress();
        hideFundsViews();
        if (!isCashOnly()) {
            showOrderPaymentSuccessDialog(null);
        }
        clearOrderAfterFinish();
        hideWaitFlap();
        clearSubscriptions();
        paymentInProgress = false;
        new Handler().postDelayed(this::finishAndOpenMain, 750L);
    }

    /**
     * Removes the progress dialog when a child dialog closes.
     */
    public void onDialogDismissed() {
        dismissProgress();
    }

    /**
     * clear() disposes every tracked subscription but leaves the fields that point to them.
     * subscribeOrderState's isDisposed check therefore sees a cleared pipeline and builds a new
     * one.
     */
    public final void clearSubscriptions() {
        disposables.clear();
    }

    public final void onExpandAnimationEnd() {
        paymentAnimationEnd(true).onAnimationEnd();
    }

    /**
     * Offline errors are left to onDisconnected. Online errors drop the wallet and order-card
     * subscriptions, remove progress, log, clear the payment data and turn the pay button back on.
     * A blocked account goes to onAuthError, and any other error opens one error dialog.
     */
    public final void handleGeneralPaymentError(Throwable throwable) {
        if (isOnline()) {
            disposeOrderCardSub();
            disposeGpaySub();
            dismissProgress();
            ErrorLogger.getInstance().logError(throwable);
            clearOrderAfterFinish();
            paymentInProgress = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            cardFlowActive = false;
            if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
                onAuthError();
            } else if (!errorShown) {
                errorShown = true;
                showPaymentErrorDialog(throwable, null);
            }
        }
    }

    /**
     * Clears everything tied to the order before a non-owner or a cashless non-owner leaves:
     * wallet and device data, cached order data, subscriptions, the transaction and the session.
     * It also releases a saved bonus and returns to cash-only mode.
     */
    public final void clearSessionData() {
        clearGpayTransaction();
        clearDeviceInfo();
        storeOrderId();
        clearOrderDataOnExit();
        disposeCardSub();
        disposeOrderSub();
        if (PaymentManager.getInstance().isOrderSaved()) {
            PaymentManager.getInstance().releaseBonus();
        }
        hideWaitFlap();
        clearSubscriptions();
        clearTransaction();
        ApplicationProvider.getInstance().clearSession();
        PaymentManager.getInstance().setCashOnly(true);
        PaymentManager.getInstance().clearBonusOptions();
    }

    /**
     * Dismiss handler for the award error dialog. It clears the error guard and resets the award
     * input.
     */
    public final void onAwardErrorDismissed() {
        errorShown = false;
        if (completionView != null) {
            completionView.resetAward();
        }
    }

    /**
     * Clears subscriptions before showSuccessFlow, which clears them again and starts its own
     * state request. It shows the success dialog for payments that are not cash-only, clears the
     * payment data and logs the success.
     */
    public final void finishAndNavigate() {
        clearSubscriptions();
        showSuccessFlow();
        if (!isCashOnly()) {
            showOrderPaymentSuccessDialog(null);
        }
        clearOrderAfterFinish();
        hideWaitFlap();
        AnalyticsManager.getInstance().logPaymentSuccess();
        paymentInProgress = false;
    }

    /**
     * && binds tighter than ||, so this is (waiting-confirm and a card payment in use) or (card
     * chosen and a card payment started). For example, card chosen with cardPaymentStarted true
     * passes even when the auto payment state is not waiting.
     */
    public final boolean isWaitingCardConfirm(CreatedOrder order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean cardPaymentUsed = paymentManager.isCardPaymentUsed();
        boolean waitingConfirm = paymentOptions.autoPaymentStateIsWaitingConfirm();
        boolean useCard = paymentOptions.useCard();
        return waitingConfirm && cardPaymentUsed || useCard && cardPaymentStarted;
    }

    /**
     * Dismiss handler for the card error dialog. It only clears the error guard.
     */
    public final void onCardErrorDismissed() {
        errorShown = false;
    }

    /**
     * Runs on the main thread for each order emission and returns the order unchanged for the next
     * map. The first call runs the start-up checks. Later calls refresh views and then handle a
     * bonus-only QR case, an insufficient hold once, plain completion, cancellation once, a
     * non-owner leaving and a finished payment. Two of these cases return early.
     */
    public final CreatedOrder onOrderUpdated(CreatedOrder order) {
        if (!orderStateChecked) {
            orderStateChecked = true;
            checkOrderState();
            startPendingPayment();
            checkCardStatus();
        }
        if (order != null && order.isStateFinished() && completionView != null) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null && paymentOptions.getCardCommission() > 0.0) {
                completionView.refreshPaymentInfo();
            }
        }
        refreshViews();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (order != null && order.isStateCalcCompleted()) {
            double cardSum = paymentOptions.getCardSum();
            boolean useCard = paymentOptions.useCard();
            double total = paymentOptions.getTotalSum();
            double bonus = paymentOptions.getBonusSum();
            // A card choice with no card sum, a bonus equal to the total and a pending QR payment
            // outside the QR system means the bonus covers everything. The distribution is
            // submitted and completion is shown at once.
            if (useCard && cardSum <= 0.0 && bonus == total && paymentManager.isQrPaymentPending()
                    && !paymentOptions.isQrPaymentSystem()) {
                submitCashlessPayment();
                dismissProgress();
                showCompletion(null);
                return order;
            }
        }
        if (paymentOptions.isHoldInsufficient() && !holdDialogShown) {
            showHoldWaitDialog();
            holdDialogShown = true;
            showPaymentOptions();
            clearOrderAfterFinish();
            return order;
        }
        // Without any bonus, and with a defined pay type, a finished order or a cashless part, the
        // order needs no more input, so completion is shown.
        if (!paymentOptions.useBonus() && !PaymentManager.getInstance().isOrderSent()
                && paymentOptions.getBonusSum() == 0.0d && !paymentManager.isBonusApplied() && order != null
                && (order.isStatePayTypeDefined() || order.isStateFinished() || paymentOptions.getCashlessSum() != 0.0d)) {
            showCompletion(null);
        }
        if (order != null && order.isStateCancelled() && !cancelledWarningShown) {
            cancelledWarningShown = true;
            String reason = order.getAbortReason();
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(reason)
                            ? getString(R.string.finish_order_cancelled_warning_msg)
                            : reason)
                    .setButton0Res(R.string.app_ok, this::onOrderFinished)
                    .setCancelable(false)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag());
        }
        if (!isOrderOwner() && order != null && (order.isStatePayTypeDefined() || order.isStateFinished())) {
            if (DraraRexManager.getInstance().isBusesGroup()) {
                DraraRexManager.getInstance().setOfflineMode(false);
                DraraRexManager.getInstance().refreshDraraRex();
            }
            MainActivity.start(this);
            hideFunds();
            clearSessionData();
            finish();
        }
        if (isPaymentFinished()) {
            showCompletion(null);
        }
        return order;
    }

    /**
     * A photo URL opens the photo viewer. Otherwise history opens, with a callback that pushes a
     * copy of the current photo paths into the completion view, but only when photos are
     * available.
     */
    @Override
    public void onOpenMediaViewer(String photoUrl, boolean photosAvailable) {
        ArrayList<String> paths = MediaContentProvider.getInstance().getPhotoPaths();
        ArrayList<String> list = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
        if (photoUrl != null && !photoUrl.isEmpty()) {
            PhotoViewerActivity.start(this, null, photoUrl);
        } else {
            OrdersHistoryActivity.open(this, false, photosAvailable ? makeHistoryCallback(list) : null);
        }
    }

    /**
     * Stops future rating prompts and logs the do-not-ask action.
     */
    public void onNotRateClick() {
        RatingManager.getInstance().stopAsking();
        AnalyticsManager.getInstance().logRatingAction("do_not_ask");
    }

    /**
     * Looks up the crew type for the order's crew group id. Returns null when no order exists.
     */
    public final CrewType getCrewType() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            return DraraRexManager.getInstance().getCrewTypeById(crewGroupId);
        }
        return null;
    }

    public void logNotNow() {
        AnalyticsManager.getInstance().logRatingAction("not_now");
    }

    /**
     * Success hook for submitSums. Callers pass onPaymentsCompleted to it.
     */
    public interface SuccessCallback {
        void onSuccess();
    }
}
