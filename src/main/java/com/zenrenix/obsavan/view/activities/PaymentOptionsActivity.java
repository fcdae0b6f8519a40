/*
 * Hosts the payment-options screen: one content slot swaps between the payment, promo-code and
 * bonus views, and a drag-to-dismiss sheet asks for an invoice amount. onCreate builds every view
 * before wiring listeners, so callbacks can rely on those fields being set until onDestroy clears
 * paymentView. The invoice sheet's state lives in invoiceShown and transitioning: showing or
 * hiding sets transitioning, and the VelocityDragHandler end callback or the top/bottom handlers
 * call setInvoiceShown to settle both flags. Invoice requests first require a stored e-mail, then
 * run on the io scheduler and report back on the main thread through InvoiceRequestDialog. Back
 * presses and the top bar share one handler.
 */
package com.zenrenix.obsavan.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.AnalyticsManager;
import clientinfo.ClientInfoManager;
import app.dialogs4.InvoiceRequestDialog;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import logging.ErrorLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import map.markers.PinIconFactory;
import theme.DarkModeHelper;
import app.payment.PaymentManager;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import obsavan.analytics.Screens;
import app.order.OrderFacade;
import app.map.descriptor.ButtonStyle;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.ui.auth.AuthActivity;
import com.zenrenix.obsavan.ui.family.FamilyActivity;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.utils.animation_utils.VelocityDragHandler;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.ConnectivityActivity;
import com.zenrenix.obsavan.view.view.base.InterceptableFrameLayout;
import com.zenrenix.obsavan.view.view.main_menu.MenuBonusView;
import com.zenrenix.obsavan.view.view.main_menu.PaymentOptionsMenuView;
import com.zenrenix.obsavan.view.view.main_menu.PromoCodeMenuView;
import com.zenrenix.obsavan.view.view.main_menu.RequestAmountView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.List;

public class PaymentOptionsActivity extends ConnectivityActivity implements PaymentOptionsMenuView.PaymentOptionsListener, MenuBonusView.BonusChangeListener, PromoCodeMenuView.PromoCodeMenuListener, VelocityDragHandler.DragCallback, RequestAmountView.Listener, InvoiceRequestDialog.InvoiceRequestListener {

    public View rootLayout;
    public TopBarView topBarView;
    public PaymentOptionsMenuView paymentView;
    public PromoCodeMenuView promoView;
    public FrameLayout draggableContainer;
    public InterceptableFrameLayout invoiceAmountContainer;
    public View invoiceAmountBackground;
    public RequestAmountView invoiceAmountView;
    /**
     * Copy of the last ACTION_DOWN on the invoice sheet, held until the first move so the drag
     * container can be replayed the full gesture; it is null outside a gesture.
     */
    public MotionEvent lastDownEvent;
    /**
     * True only after a show animation has finished through setInvoiceShown(true); back presses
     * use it to decide whether to close the sheet first.
     */
    public boolean invoiceShown;
    /**
     * Set before any show or hide animation and cleared in setInvoiceShown, so back presses are
     * ignored while the sheet is moving.
     */
    public boolean transitioning;
    /**
     * The activity is its own drag callback, so onTopReached, onBottomReached, onDragStarted and
     * onClick below are driven by this handler.
     */
    public final VelocityDragHandler invoiceAnimator = new VelocityDragHandler(this);
    /**
     * Holds the invoice and card-lookup subscriptions; onDestroy disposes them so no result
     * reaches views after the screen is gone.
     */
    public final CompositeDisposable disposables4 = new CompositeDisposable();
    /**
     * Tracks which view fills screen_container; handleBackPress reads it to return from promo or
     * bonus to payments instead of finishing.
     */
    public Section currentSection = Section.PAYMENT;
    public MenuBonusView bonusView;
    public static Runnable clientChangeHandler;
    public ProgressBar waitProgressBar;
    public TextView waitProgressTitle;
    public TextView waitProgressMsg;
    public View waitProgressShadow;

    /**
     * The handler is static so that onCreate can pass it to the payment view. It must be set
     * before startActivity. A second launch overwrites it for every instance, and onDestroy sets
     * it to null unless the screen is being recreated for a configuration change.
     */
    public static void launch(Context context, Runnable clientChangeHandler) {
        // Устанавливаем обработчик перед открытием экрана
        PaymentOptionsActivity.clientChangeHandler = clientChangeHandler;
        Intent intent = new Intent(context, PaymentOptionsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs in onCreate after initViews, because paymentView must already exist; the handler may be
     * null if launch was not used.
     */
    public void applyClientChangeHandler() {
        paymentView.setClientChangeHandler(clientChangeHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews creates the views that initTopBar, showPayment and
        // initInvoiceView use, and initTouchListeners needs the invoice views that initInvoiceView
        // prepares.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        initViews();
        initTopBar();
        showPayment();
        logBalanceOpen();
        initInvoiceView();
        initTouchListeners();
        initWaitProgress();
        applyClientChangeHandler();
        initBackHandler();
        applySystemBarsAppearance();
        setupEdgeToEdge();
    }

    @Override
    public void onDestroy() {
        // Disposing first stops pending invoice or card results from arriving after the views are
        // released.
        disposables4.dispose();
        if (paymentView != null) {
            paymentView.onUpdate();
            // Once paymentView is null, the family and funds return callbacks and onResume skip
            // their work.
            paymentView = null;
        }
        // A rotation or theme recreate keeps the static handler so the new instance can pick it up
        // in onCreate; a real exit clears it.
        if (!isChangingConfigurations()) {
            clientChangeHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paymentView != null) {
            // Payment options reload on every resume, so changes made in other screens show up
            // when the user comes back.
            paymentView.showAlert();
            paymentView.loadPaymentOptions();
            PaymentManager paymentManager = PaymentManager.getInstance();
            // The PaymentManager flags request a one-time refresh; both are cleared after
            // refreshing, so the next resume does not refresh again unless a flag is set anew.
            if (paymentManager.isCardPaymentFlag() || paymentManager.isCardFlag()) {
                paymentView.refreshPaymentOptions();
                paymentManager.setCardPaymentFlag(false);
                paymentManager.setCardFlag(false);
            }
        }
        logScreenView();
    }

    @Override
    public void onAddPaymentRequested() {
    }

    @Override
    public void onSettingsRequested() {
        showPromo();
    }

    @Override
    public void onCardRequested() {
    }

    @Override
    public void onBonusChanged() {
        // A new promo code or bonus sum changes the price, so the stored estimate is dropped.
        OrderFacade.getInstance().setPreliminaryInfo(null);
    }

    public final void refreshPaymentsAfterFamily() {
        if (paymentView == null) {
            return;
        }
        paymentView.showAlert();
    }

    @Override
    public void onOptionsShown() {
        // FamilyActivity gets a callback that refreshes the payment view when it reports back.
        FamilyActivity.start(this, this::refreshPaymentsAfterFamily);
    }

    @Override
    public void onOptionsHidden() {
        // Without an e-mail the sheet is never opened; the dialog reports the missing address and
        // this activity receives its onMailResult.
        if (!hasEmailAddress()) {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showOrQueue(getSupportFragmentManager(), null, this);
            return;
        }
        // transitioning stays true until the show animation's end callback runs
        // setInvoiceShown(true).
        transitioning = true;
        // Every sheet view is made visible but fully transparent first, so the animator can fade
        // and slide it in from an invisible state.
        invoiceAmountContainer.setAlpha(0f);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0f);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceAmountView.setAlpha(0f);
        invoiceAmountView.setVisibility(View.VISIBLE);
        // The amount view is put into the container only now; setInvoiceShown(false) removes it
        // again with clearGroup.
        setViewById(R.id.invoice_amnt_container, invoiceAmountView);
        // Passing no event and isShow true makes the end callback mark the sheet as shown.
        invoiceAnimator.showViews(createAnimationParams(null, true));
    }

    @Override
    public void onLoginRequested() {
        showBonus();
    }

    @Override
    public void onMapReady() {
        super.onMapReady();
    }

    @Override
    public void onResumed() {
    }

    private void initViews() {
        rootLayout = findViewById(R.id.root_view);
        topBarView = findViewById(R.id.top_bar_view);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
        initPaymentView();
        initPromoView();
        initBonusView();
    }

    private void setupEdgeToEdge() {
        // Below API 36 the root keeps its layout padding and the top bar margin from the layout.
        if (Build.VERSION.SDK_INT < 36 /* Android 16 */) return;
        final View content = findViewById(android.R.id.content);
        // Нижний отступ подбирается один раз, после первой раскладки
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener in its own first call keeps it from running on every later
                // layout pass.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                boolean keyboardVisible = checkBottomInset(PaymentOptionsActivity.this, getWindow());
                applyBottomPadding(keyboardVisible);
            }
        });
    }

    private void initBackHandler() {
        // The callback is always enabled, so the system back gesture never finishes the activity
        // directly; handleBackPress decides.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack(PaymentOptionsActivity.this);
            }
        });
    }

    /**
     * Static bridge used by the anonymous back callback; it only forwards to the instance method.
     */
    public static void handleBack(PaymentOptionsActivity activity) {
        activity.handleBackPress();
    }

    private void initTopBar() {
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.configureTitleView();
        topBarView.setClickListener(v -> onTopBarClick(v));
    }

    public void showPayment() {
        // PAYMENT is also the initial section set in onCreate, so back from here finishes the
        // activity.
        setViewById(R.id.screen_container, paymentView);
        currentSection = Section.PAYMENT;
        showTitle(R.string.nav_item_payments_methods);
    }

    public final void showPromo() {
        // Switching to promo or bonus changes currentSection, which makes the next back press
        // return to payments.
        replaceViewById(R.id.screen_container, promoView);
        currentSection = Section.PROMO;
        showTitle(R.string.link_to_payment_option_promo_title);
    }

    public final void showBonus() {
        replaceViewById(R.id.screen_container, bonusView);
        currentSection = Section.BONUS;
        showTitle(R.string.activity_balance_bonus_title);
    }

    public final void initPaymentView() {
        paymentView = new PaymentOptionsMenuView(this);
        paymentView.setListener(this);
    }

    public final void initPromoView() {
        promoView = new PromoCodeMenuView(this);
        promoView.setListener(this);
    }

    public final void initBonusView() {
        bonusView = new MenuBonusView(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
    }

    private void showTitle(int titleResId) {
        topBarView.setTitle(getString(titleResId));
        topBarView.showAlert();
    }

    /**
     * The amount view is created but not attached; it goes into the container only when the sheet
     * opens, and both containers start hidden.
     */
    public final void initInvoiceView() {
        invoiceAmountView = new RequestAmountView(this);
        invoiceAmountView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountView.setListener(this);
        invoiceAmountView.setupDoneButton();
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        // Tapping the dimmed background outside the sheet closes it with the same animation as a
        // back press.
        invoiceAmountBackground.setOnClickListener(v -> onBackgroundClick(v));
        // Interceptable is turned on here and again after every animation end, so the container
        // keeps intercepting touches for the drag logic.
        invoiceAmountContainer.setInterceptable(true);
    }

    public final void initTouchListeners() {
        invoiceAmountContainer.setOnTouchListener((v, event) -> onInvoiceTouch(v, event));
        invoiceAmountBackground.setOnTouchListener((v, event) -> onBackgroundTouch(v, event));
        draggableContainer.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
    }

    // Касание отдаётся и полю ввода суммы, и перетаскиваемому контейнеру
    public final boolean onInvoiceTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // obtain makes a copy, because the framework may reuse the original event object after
            // this call returns.
            lastDownEvent = MotionEvent.obtain(event);
            dispatchToInvoice(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (lastDownEvent != null) {
                dispatchToDraggable(lastDownEvent);
                lastDownEvent = null;
            }
            dispatchToDraggable(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchToInvoice(event);
            dispatchToDraggable(event);
            lastDownEvent = null;
        }
        return true;
    }

    public final boolean onBackgroundTouch(View v, MotionEvent event) {
        // Touches on the background feed the drag logic only; taps there are handled by the click
        // listener set in initInvoiceView.
        dispatchToDraggable(event);
        return true;
    }

    public final boolean onDraggableTouch(View v, MotionEvent event) {
        // Drags always use the hide parameters, so a drag that ends the sheet runs
        // setInvoiceShown(false).
        invoiceAnimator.onTouch(createAnimationParams(event, false), this);
        return true;
    }

    public final void onBackgroundClick(View v) {
        hideInvoice();
    }

    @Override
    public void onScrollStateChanged3(boolean scrolling) {
    }

    @Override
    public void onBonusConfirmed() {
    }

    @Override
    public void onCancelled() {
    }

    private void dispatchToInvoice(MotionEvent event) {
        // Only the first child gets the event; when the sheet is empty, as after clearGroup, the
        // event is dropped.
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
     * The two vertical positions swap with isShow: showing passes the screen height then the top
     * margin from invoice_request_top_margin, hiding passes the top margin then the screen height.
     * On a 2000 px screen with a 100 px margin, showing gives (2000, 100) and hiding (100, 2000).
     */
    public final VelocityDragHandler.DragParams createAnimationParams(MotionEvent lastEvent, boolean isShow) {
        int invoiceRequestMarginTop = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        VelocityDragHandler.DragParams dragParams = new VelocityDragHandler.DragParams(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceAmountView,
                draggableContainer,
                isShow ? com.zenrenix.obsavan.utils.ScreenUtils.getScreenHeight() : invoiceRequestMarginTop,
                !isShow ? com.zenrenix.obsavan.utils.ScreenUtils.getScreenHeight() : invoiceRequestMarginTop,
                lastEvent,
                createAnimationCallback(isShow)
        );
        return dragParams;
    }

    public final ViewPropertyTween.AnimationEndAction createAnimationCallback(boolean shouldShow) {
        // The lambda captures shouldShow, so the same factory serves both the animator end action
        // and the delayed top or bottom handlers.
        return () -> setInvoiceShown(shouldShow);
    }

    public final void setInvoiceShown(boolean shouldShow) {
        if (shouldShow) {
            invoiceAmountBackground.setAlpha(1);
            invoiceAmountContainer.setAlpha(1);
            invoiceAmountView.setAlpha(1);
            draggableContainer.setAlpha(1);
            invoiceShown = true;
        } else {
            // On hide the input is cleared and the amount view is removed from its container, so
            // the next opening starts empty and re-adds the view.
            invoiceAmountView.clearAndFocus();
            clearGroup(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0);
            invoiceAmountContainer.setAlpha(0);
            invoiceAmountView.setAlpha(0);
            invoiceShown = false;
        }
        // Both outcomes end the transition, so back presses work again whichever way the animation
        // went.
        transitioning = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    public void hideInvoice() {
        transitioning = true;
        invoiceAnimator.hideViews(createAnimationParams(null, false));
    }

    private void handleBackPress() {
        // Ignoring back during an animation keeps a second show or hide from starting over the
        // running one.
        if (transitioning) {
            return;
        }
        if (invoiceShown) {
            hideInvoice();
            return;
        }
        // The null check is redundant for the enum field's initial value but keeps a null section
        // from matching; BONUS and PROMO both fall back to PAYMENT.
        if (currentSection != null && (currentSection == Section.BONUS || currentSection == Section.PROMO)) {
            showPayment();
            // The keyboard opened in the promo or bonus view is hidden when switching back.
            hideKeyboard(paymentView);
            return;
        }
        finish();
    }

    public final void logBalanceOpen() {
        // Logged once per activity instance from onCreate, unlike the screen view in onResume,
        // which is logged on every resume.
        AnalyticsManager.getInstance().logEventWithBundle("on_balance_open", new Bundle());
    }

    private void logScreenView() {
        AnalyticsManager.getInstance().setCurrentScreen(this, Screens.PAYMENT_OPTIONS, this.getClass(), new Bundle());
    }

    /**
     * The texts are set once here; showWaitProgress and hideWaitProgress only toggle visibility of
     * the four views together.
     */
    private void initWaitProgress() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMsg = findViewById(R.id.wait_progress_transfer_progress_msg);
        waitProgressTitle.setText(R.string.work_in_progress_title);
        waitProgressMsg.setText(R.string.work_in_progress_msg);
    }

    private void showWaitProgress() {
        waitProgressShadow.setVisibility(View.VISIBLE);
        waitProgressBar.setVisibility(View.VISIBLE);
        waitProgressTitle.setVisibility(View.VISIBLE);
        waitProgressMsg.setVisibility(View.VISIBLE);
    }

    private void hideWaitProgress() {
        waitProgressShadow.setVisibility(View.GONE);
        waitProgressBar.setVisibility(View.GONE);
        waitProgressTitle.setVisibility(View.GONE);
        waitProgressMsg.setVisibility(View.GONE);
    }

    private void createInvoice(CreateInvoiceParam param) {
        // The overlay stays up until a success or error callback hides it.
        showWaitProgress();
        Disposable disposable = ((Single<Boolean>) PaymentManager.getInstance()
                .createInvoiceObservable(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        it -> onInvoiceSuccess(it),
                        throwable -> onInvoiceError(throwable)
                );
        disposables4.add(disposable);
    }

    public final void onInvoiceSuccess(Boolean isOk) {
        hideWaitProgress();
        // The success state is shown whatever Boolean the Single emits.
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS);
        dialog.setListener(PaymentOptionsActivity.this);
        dialog.showOrQueue(getSupportFragmentManager(), null, this);
    }

    public final void onInvoiceError(Throwable throwable) {
        // A blocked account goes to onMapReady and returns before the overlay is hidden, the error
        // dialog is shown or the error is logged.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            onMapReady();
            return;
        }
        hideWaitProgress();

        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR);
        dialog.setListener(PaymentOptionsActivity.this);
        dialog.showOrQueue(getSupportFragmentManager(), null, this);
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Static so the subscription lambda in onInputChanged can log without capturing the activity.
     */
    public static void logError4(Throwable it) {
        ErrorLogger.getInstance().log(it);
    }

    public static void onListLoaded(List it) {
    }

    private boolean hasEmailAddress() {
        // TextUtils.isEmpty is true for both null and empty strings, so either counts as no
        // e-mail.
        return !TextUtils.isEmpty(ClientInfoManager.getInstance().getCurrentEmail());
    }

    public final void onTopBarClick(View v) {
        // The top bar's back button follows the same order as the system back gesture.
        handleBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refresh happens only when the result is RESULT_OK and the request code is 421; other
        // results are left to the superclass.
        if (resultCode == RESULT_OK && requestCode == 421) {
            paymentView.refreshPaymentOptions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With the SYSTEM setting, the new configuration's night flag decides the theme in both
        // directions. DARK and WHITE only reapply their own mode, when the system night flag
        // matches it. For example, DARK with a system switch to day changes nothing here.
        if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    ApplicationProvider.getInstance().setCachedValue(false);
                    DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    ApplicationProvider.getInstance().setCachedValue(true);
                    DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true);
                DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (ApplicationProvider.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false);
                DarkModeHelper.applyNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // The pin icon cache and system bar styling are reset before recreate, so the new instance
        // draws with the new theme.
        PinIconFactory.clearCache();
        applySystemBarsAppearance();
        super.onConfigurationChanged(newConfig);
        // recreate rebuilds the activity; since a configuration change is in progress, onDestroy
        // keeps the static client-change handler.
        recreate();
    }

    public enum Section {
        PAYMENT,
        PROMO,
        BONUS;

        /**
         * Returns a new array on each call in declaration order, so callers cannot change a shared
         * array.
         */
        public static Section[] all() {
            return new Section[]{PAYMENT, PROMO, BONUS};
        }
    }

    @Override
    public void onScrollStateChanged2(boolean isScrolling, boolean isOnTop) {
    }

    @Override
    public void onValueChanged(double amount) {
    }

    @Override
    public void onClientNameChanged(String newName) {
        // The new name is passed straight to AddCardActivity.launch, which opens that screen.
        AddCardActivity.launch(this, newName);
    }

    @Override
    public void onDone() {
        // The e-mail check comes first, so without an address no amount is read and the
        // missing-mail dialog is shown again.
        if (!hasEmailAddress()) {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showOrQueue(getSupportFragmentManager(), null, this);
            return;
        }
        double amount = invoiceAmountView.getValue();
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        // An amount of 0 or less, or no current client, ends silently with no request and no
        // message; for example, an amount of 250.0 with a client whose id is 7 sends
        // CreateInvoiceParam(7, 250.0).
        if (client != null && amount > 0) {
            CreateInvoiceParam param = new CreateInvoiceParam(client.getId(), amount);
            createInvoice(param);
        }
    }

    @Override
    public void onBackRequested2() {
    }

    @Override
    public void onCloseRequested() {
        // The funds screen gets a callback that refreshes the payment view when it reports back.
        IxsaBexActivity.launchNewOrder(this, this::refreshPaymentsAfterFunds);
    }

    public final void refreshPaymentsAfterFunds() {
        if (paymentView == null) {
            return;
        }
        paymentView.showAlert();
    }

    @Override
    public void onBottomReached() {
        // Each view that is not yet transparent fades to 0 over 150 ms; views already at 0 are
        // skipped.
        if (invoiceAmountBackground.getAlpha() > 0) {
            invoiceAmountBackground.animate().alpha(0).setDuration(150).start();
        }
        if (invoiceAmountContainer.getAlpha() > 0) {
            invoiceAmountContainer.animate().alpha(0).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() > 0) {
            invoiceAmountView.animate().alpha(0).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() > 0) {
            draggableContainer.animate().alpha(0).setDuration(150).start();
        }
        // The delay matches the 150 ms fade, so the sheet is hidden and cleared only after it has
        // faded out.
        new Handler().postDelayed(this::hideInvoiceDelayed, 150);
    }

    @Override
    public void onTopReached() {
        // The mirror of onBottomReached: views fade back to full opacity, and after the same 150
        // ms the shown state is recorded.
        if (invoiceAmountBackground.getAlpha() < 1) {
            invoiceAmountBackground.animate().alpha(1).setDuration(150).start();
        }
        if (invoiceAmountContainer.getAlpha() < 1) {
            invoiceAmountContainer.animate().alpha(1).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() < 1) {
            invoiceAmountView.animate().alpha(1).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() < 1) {
            draggableContainer.animate().alpha(1).setDuration(150).start();
        }
        new Handler().postDelayed(this::showInvoiceDelayed, 150);
    }

    @Override
    public void onDragStarted() {
        // Clears the amount and refocuses the field as soon as a drag begins.
        invoiceAmountView.clearAndFocus();
    }

    @Override
    public void onClick() {
        // The visibility check makes a click while the sheet is hidden do nothing rather than
        // start a hide animation.
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    /**
     * Runs the end callback directly, with the same effect as the animator finishing a hide.
     */
    public final void hideInvoiceDelayed() {
        ViewPropertyTween.AnimationEndAction callback = createAnimationCallback(false);
        callback.onAnimationEnd();
    }

    public final void showInvoiceDelayed() {
        ViewPropertyTween.AnimationEndAction callback = createAnimationCallback(true);
        callback.onAnimationEnd();
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadCompleted() {
    }

    @Override
    public Runnable createPaymentCallback() {
        return null;
    }

    @Override
    public void onInputChanged(String input) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // No lookup runs when cards are disabled or the manager already has a discount cached for
        // this input; otherwise each call starts a new request.
        if (!paymentManager.isCardsEnabled() || paymentManager.getCachedDiscount(input) != null) {
            return;
        }
        // Both subscribeOn and observeOn use the io scheduler, so the callbacks run off the main
        // thread and touch no views.
        Disposable disposable = paymentManager
                .loadCardsByCardId(input, false)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        it -> onListLoaded((List) it),
                        throwable -> PaymentOptionsActivity.logError4((Throwable) throwable)
                );
        disposables4.add(disposable);
    }

    @Override
    public void onErrorDismissed() {

    }

    @Override
    public void onMailResult(boolean isSuccess, boolean shouldAuth) {
        // The dialog result can arrive when the amount view has not been created; the null check
        // makes it a no-op then.
        if (invoiceAmountView == null) {
            return;
        }
        // shouldAuth takes precedence over isSuccess: the auth screen opens and no invoice is
        // sent, even if isSuccess is true.
        if (shouldAuth) {
            AuthActivity.startWithBackToUserInfo(this, false);
        } else if (isSuccess) {
            // On success the amount is read again, with the same checks as onDone, so a zero
            // amount or no client sends nothing.
            double amount = invoiceAmountView.getValue();
            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            if (client != null && amount > 0) {
                CreateInvoiceParam param = new CreateInvoiceParam(client.getId(), amount);
                createInvoice(param);
            }
        } else {
            // Any other result closes the sheet and clears the entered amount.
            hideInvoice();
            invoiceAmountView.clearInput();
        }
    }

    /**
     * Static wrapper used by the global layout listener in setupEdgeToEdge.
     */
    public static boolean checkBottomInset(final PaymentOptionsActivity activity, Window window) {
        return activity.isKeyboardVisible(window);
    }

    public void applyBottomPadding(boolean keyboardVisible) {
        // Padding is applied only if initViews has already run.
        if (rootLayout == null) return;
        // With the keyboard up the bottom padding is the small octa_1_margin dimension; without it
        // the padding equals the navigation bar height, so content stays above the bar.
        if (keyboardVisible) {
            rootLayout.setPaddingRelative(
                    rootLayout.getPaddingStart(),
                    rootLayout.getPaddingTop(),
                    rootLayout.getPaddingEnd(),
                    (int) this.getResources().getDimension(R.dimen.octa_1_margin)
            );
        } else {
            rootLayout.setPaddingRelative(
                    rootLayout.getPaddingStart(),
                    rootLayout.getPaddingTop(),
                    rootLayout.getPaddingEnd(),
                    ScreenUtils.getNavigationBarHeight(this)
            );
        }
        if (topBarView != null) {
            int margin = (int) (getResources().getDimension(R.dimen.normal_margin));
            // The device checks in SystemUtils add medium_margin to normal_margin for the top
            // bar's top offset on the device types they match.
            if (SystemUtils.hasMiuiAutoStart() || SystemUtils.isVivo() || SystemUtils.isPixel9Pro()) {
                margin += (int) ObsavanApplication.getApplication().getResources().getDimension(R.dimen.medium_margin);
            }
            ViewAnimations.setMargin(topBarView, margin, ViewAnimations.MarginSide.TOP);
        }
    }
}
