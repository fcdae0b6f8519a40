/*
 * A menu panel with a client-type selector above a payment options list, plus a progress overlay.
 * showAlert refreshes the title and both child views, and shows the selector and separator only
 * when a current client exists and the client list has more than one entry. loadPaymentOptions
 * fetches clients on an IO thread and handles the result on the main thread. The paymentsRequested
 * flag blocks repeat loads until a 750 ms timer or cancelRefresh sets it again. Callbacks from
 * both child views are relayed to one PaymentOptionsListener, each to a fixed method.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.drararex.DraraRexManager;
import app.map.descriptor.OrderScreen2;

import clientinfo.ClientInfoManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.view.activities.PaymentOptionsActivity;
import com.zenrenix.obsavan.view.view.PaymentOptionsListView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PaymentOptionsMenuView extends MenuPanel implements PaymentOptionsListView.PaymentOptionsCallback, ClientTypeHorizontalListView.ClientSelectionListener {

    public TextView titleView;
    public ClientTypeHorizontalListView clientTypeList;
    public PaymentOptionsListView paymentOptionsList;
    public View separator;
    public View whiteFlap;
    public ProgressBar loadProgress;
    public Handler refreshHandler;
    public Runnable refreshRunnable;
    /**
     * Gate for loadPaymentOptions: it starts true, turns false while a load is in flight, and
     * turns true again 750 ms after the load finishes or whenever cancelRefresh runs.
     */
    public boolean paymentsRequested = true;
    /**
     * Kept so onDetachedFromWindow can dispose a fetch that has not finished.
     */
    public Disposable paymentsSubscription;
    public PaymentOptionsListener listener;

    public PaymentOptionsMenuView(Context context) {
        super(context);

        initLayout();
    }

    private void updateTitle() {
        final int textPaymentsMethods = R.string.nav_item_payments_methods;
        titleView.setText(textPaymentsMethods);

        Context context = getContext();
        if (context instanceof PaymentOptionsActivity) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }

        // Posted, so the layout request runs on a later main-thread turn, after this method's text
        // and visibility changes.
        titleView.post(this::reloadTitleLayout);
    }

    public final void reloadTitleLayout() {
        titleView.requestLayout();
    }

    private void setClientTypeButtonVisibility(boolean isVisible) {
        if (isVisible) {
            clientTypeList.setVisibility(View.VISIBLE);
        } else {
            clientTypeList.setVisibility(View.GONE);
        }
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);

        bindViews();
        bindClientTypeList();
        bindPaymentOptionsList();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        clientTypeList = findViewById(R.id.client_type_button);
        paymentOptionsList = findViewById(R.id.payment_options_list);
        paymentOptionsList.setViewState(OrderScreen2.MAIN_SCREEN);
        separator = findViewById(R.id.tabs_large_separator);
        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    public final void bindClientTypeList() {
        clientTypeList.setSelectable(true);
        clientTypeList.setListener(this);
    }

    public final void bindPaymentOptionsList() {
        paymentOptionsList.setViewState(OrderScreen2.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    /**
     * Needs both a current client and more than one entry in the client list; a missing client, a
     * null list or a single client gives false.
     */
    public final boolean hasMultipleClientTypes() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client == null) return false;

        List<?> clientInfoList = ClientInfoManager.getInstance().getClientList();
        if (clientInfoList == null) {
            return false;
        } else if (clientInfoList.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showAlert() {
        updateTitle();
        paymentOptionsList.showAlert();
        clientTypeList.showAlert();

        boolean hasMultipleClientTypes = hasMultipleClientTypes();
        setClientTypeButtonVisibility(hasMultipleClientTypes);
        separator.setVisibility(hasMultipleClientTypes ? View.VISIBLE : View.GONE);
    }

    public void refreshPaymentOptions() {
        paymentOptionsList.reloadOptions();
    }

    /**
     * Closes the gate, reports that loading started and starts the balance update before fetching.
     * Success and error both report completion, finish the balance update and schedule the timer
     * that reopens the gate, so it opens again either way.
     */
    public void loadPaymentOptions() {
        if (!paymentsRequested) return;
        paymentsRequested = false;

        if (listener != null) {
            listener.onLoadStarted();
        }

        paymentOptionsList.updateBalances();
        // The fetch runs on the IO scheduler and results are delivered on the Android main thread,
        // so the handlers can touch views.
        paymentsSubscription = ClientInfoManager.getInstance().fetchClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clients -> onPaymentOptionsLoaded((List<?>) clients), error -> onPaymentOptionsError((Throwable) error));
    }

    public final void onPaymentOptionsError(Throwable throwable) {
        // A blocked account also triggers onMapReady before the common error handling.
        if (throwable instanceof AuthCooldownHelper.AccountBlockedException) {
            if (listener != null) {
                listener.onMapReady();
            }
        }

        ErrorLogger.getInstance().logException(throwable);

        if (listener != null) {
            listener.onLoadCompleted();
        }

        paymentOptionsList.finishBalanceUpdate();

        scheduleRefresh();
    }

    public final void onPaymentOptionsLoaded(List<?> clientInfoList) {

        // Checks combined orders against the current client from the manager, not the received
        // list; this can turn combined orders off but never turns them on.
        checkCombinedOrders();

        if (listener != null) {
            listener.onLoadCompleted();
        }

        paymentOptionsList.finishBalanceUpdate();
        scheduleRefresh();
    }

    public final void checkCombinedOrders() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        if(clientInfo != null) {
            if (!clientInfo.isUseCombinedOrders()) {
                DraraRexManager.getInstance().setCombinedOrders(false);
            }
        }
    }

    /**
     * Each call creates a new Handler on the calling thread's looper and posts
     * enablePaymentsRequests after 750 ms.
     */
    public final void scheduleRefresh() {
        refreshHandler = new Handler();
        refreshRunnable = this::enablePaymentsRequests;

        refreshHandler.postDelayed(refreshRunnable, 750L);
    }

    /**
     * Stops a fetch that is still running, so its handlers do not run after detach.
     */
    public final void disposePaymentsSubscription() {
        if (paymentsSubscription != null && !paymentsSubscription.isDisposed()) {
            paymentsSubscription.dispose();
            paymentsSubscription = null;
        }
    }

    /**
     * Besides removing the pending timer, this reopens the load gate at once.
     */
    public final void cancelRefresh() {
        paymentsRequested = true;

        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
            refreshRunnable = null;
        }
    }

    /**
     * Runs from the timer; cancelRefresh then drops the handler and runnable references.
     */
    public final void enablePaymentsRequests() {
        paymentsRequested = true;

        cancelRefresh();
    }

    @Override
    public void onClientSelected() {
        showAlert();

        if (listener != null) {
            listener.onResumed();
        }
    }

    public void setClientChangeHandler(Runnable aRunnable) {
        clientTypeList.setClientChangeHandler(aRunnable);
    }

    /**
     * This and the callbacks below that check listener only relay to it, each to a fixed method
     * whose name differs from the callback, for example onAddFundsRequested calls
     * onCloseRequested; none of them acts when listener is null.
     */
    @Override
    public void onAddFundsRequested() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    @Override
    public void onPromoCodesOpened() {
        if (listener != null) {
            listener.onSettingsRequested();
        }
    }

    @Override
    public void onTouchEnd() {
        if (listener != null) {
            listener.onAddPaymentRequested();
        }
    }

    @Override
    public void onPaymentOptionsChanged() {
        if (listener != null) {
            listener.onCardRequested();
        }
    }

    @Override
    public void onTouchStart() {
        if (listener != null) {
            listener.onErrorDismissed();
        }
    }

    @Override
    public void onUpdate() {
        if (clientTypeList != null) {
            clientTypeList.dispose();
        }
    }

    @Override
    public void onClear() {
        if (paymentOptionsList != null) {
            paymentOptionsList.resetIconCache();
        }

        if (clientTypeList != null) {
            clientTypeList.reset();
        }
    }

    @Override
    public void onFamilyEditRequested() {
        if (listener != null) {
            listener.onOptionsShown();
        }
    }

    @Override
    public void onInvoiceRequested() {
        if (listener != null) {
            listener.onOptionsHidden();
        }
    }

    @Override
    public void onPaymentOptionSelected(PaymentOptionsListView.PaymentType paymentType) {

    }

    @Override
    public void setActive(boolean active) {
        paymentOptionsList.setActive(active);
    }

    @Override
    public void onScrollStateChanged(boolean isShown, boolean isOnTop) {
        if (listener != null) {
            listener.onScrollStateChanged2(isShown, isOnTop);
        }
    }

    @Override
    public void onCardSelected(String filterText) {
        if (listener != null) {
            listener.onInputChanged(filterText);
        }
    }

    @Override
    public void onProgressChanged(boolean isVisible) {
        // The progress bar and the white flap are shown and hidden together.
        loadProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        whiteFlap.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBonusOpened() {
        if (listener != null) {
            listener.onLoginRequested();
        }
    }

    @Override
    public void onFamilySelected() {
        onFamilyEditRequested();
    }

    @Override
    public void onFinishOrderPaymentChanged() {

    }

    @Override
    public void onMessage(String aName) {
        if (listener != null) {
            listener.onClientNameChanged(aName);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        disposePaymentsSubscription();
        cancelRefresh();
        super.onDetachedFromWindow();
    }

    /**
     * True when the list reports a changed payment type.
     */
    public boolean hasPaymentOptions() {
        return paymentOptionsList.isPaymentTypeChanged();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public interface PaymentOptionsListener {

        void onCloseRequested();

        void onSettingsRequested();

        void onAddPaymentRequested();

        void onCardRequested();

        void onErrorDismissed();

        void onResumed();

        void onOptionsShown();

        void onOptionsHidden();

        void onMapReady();

        void onScrollStateChanged2(boolean isScrolling, boolean isOnTop);

        void onInputChanged(String filterText);

        void onClientNameChanged(String aName);

        void onLoginRequested();

        void onLoadStarted();

        void onLoadCompleted();
    }
}
