/*
 * Drives the payment step of finishing an order: it inflates its layout, registers itself as
 * callback for the payment options list and the bonus view, and forwards user actions to one
 * FinishOrderListener, skipping each call while that listener is null. A displayMode field toggles
 * between the payment options screen and the bonus screen; onBonusOpened and onBonusConfirmed swap
 * the visible child views and the footer label, and the footer click handler branches on that
 * mode. Amounts come from PaymentManager: applyCurrentPaymentSum subtracts the corrected bonus
 * from the total, and distributePayment splits the remainder by payment type into cash, cashless
 * and card sums for the listener.
 */
package com.zenrenix.obsavan.view.view.finish_order;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.analytics.AnalyticsManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.FooterButtonView;
import com.zenrenix.obsavan.view.view.PaymentOptionsListView;
import com.zenrenix.obsavan.view.view.main_menu.MenuBonusView;

import app.map.descriptor.OrderScreen2;
import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;

public class FinishOrderPaymentOptionsView extends BaseCustomView implements PaymentOptionsListView.PaymentOptionsCallback, MenuBonusView.BonusChangeListener {
    public OrderStatisticsView orderStatisticsView;
    public PaymentOptionsListView paymentOptionsListView;
    public FooterButtonView footerButtonView;
    public TextView qrPayMessage;

    public MenuBonusView menuBonusView;

    /**
     * Within this class only the constructor, onBonusOpened and onBonusConfirmed assign it; the
     * footer click handler reads it to choose between confirming the bonus and paying.
     */
    public DisplayMode displayMode;

    /**
     * Null until setListener is called; every forwarding call checks for that and does nothing
     * without it.
     */
    public FinishOrderListener listener;
    /**
     * Shown and hidden together with loadProgress while a payment is in progress.
     */
    public View whiteFlap;

    public ProgressBar loadProgress;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        displayMode = DisplayMode.PAYMENT_OPTION;
        initViews();
    }

    private void initViews() {
        // With attachToRoot true the inflater returns this view itself, so the lookups below
        // search its freshly added children.
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_finish_order_activity_payment_options_view,
                this,
                true
        );

        orderStatisticsView = view.findViewById(R.id.finish_order_statistics);


        footerButtonView = view.findViewById(R.id.pay_button);

        qrPayMessage = view.findViewById(R.id.qr_pay_message);
        qrPayMessage.setText(R.string.qr_pay_message);

        paymentOptionsListView = view.findViewById(R.id.finish_order_payment_options);
        // Both the options list and the bonus view report back to the override methods of this
        // object.
        paymentOptionsListView.setListener(this);
        paymentOptionsListView.setViewState(OrderScreen2.FINISH_ORDER_SCREEN);
        menuBonusView = view.findViewById(R.id.finish_order_bonus_view);
        menuBonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        menuBonusView.setListener(this);
        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    public void refreshStatistics() {
        if (orderStatisticsView != null)
            orderStatisticsView.refreshContent();
    }

    public void resetPaymentOptionsList() {
        if (paymentOptionsListView != null)
            paymentOptionsListView.resetIconCache();
    }

    public boolean isBonusOptionsMode() {
        return displayMode == DisplayMode.BONUS_OPTIONS;
    }

    @Override
    public void onAddFundsRequested() {
        if (listener != null)
            listener.onIxsaBexRequested();
    }

    @Override
    public void onInvoiceRequested() {
        // An invoice request reaches the host as a back request.
        if (listener != null)
            listener.onBackRequested();
    }

    @Override
    public void onProgressChanged(boolean paymentInProgress) {
        if (loadProgress != null) {
            // The spinner and the white flap always share one visibility; either may be missing
            // from the layout, hence the separate null checks.
            loadProgress.setVisibility(paymentInProgress ? View.VISIBLE : View.GONE);
        }
        if (whiteFlap != null) {
            whiteFlap.setVisibility(paymentInProgress ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
    }

    @Override
    public void onBonusOpened() {
        // The mode is set first so that a footer tap from now on confirms the bonus instead of
        // paying.
        displayMode = DisplayMode.BONUS_OPTIONS;
        if (menuBonusView != null) {
            menuBonusView.setVisibility(VISIBLE);
            menuBonusView.showAlert();
        }
        // The bonus view replaces both the options list and the statistics.
        if (paymentOptionsListView != null) paymentOptionsListView.setVisibility(GONE);
        if (orderStatisticsView != null) orderStatisticsView.setVisibility(GONE);
        if (listener != null) {
            // The host hears onBonusOptionsShown before onBonusStateUpdated.
            listener.onBonusOptionsShown();
            listener.onBonusStateUpdated();
        }
        if (footerButtonView != null)
            footerButtonView.setText(R.string.fragment_referral_code_checked_button);

        // Recomputes the footer margin after the next layout, since the set of visible children
        // has just changed.
        observeRootLayout();
    }

    @Override
    public void onPromoCodesOpened() {
    }

    @Override
    public void onFamilyEditRequested() {
    }

    @Override
    public void onBonusChanged() {
    }

    @Override
    public void onPaymentOptionsChanged() {
    }

    @Override
    public void showAlert() {
        showPaymentOptions();
    }

    public void showPaymentOptions() {
        // Statistics switch to the payment display in either mode, but the list refresh and the
        // pay label apply only in payment mode, so calling this in bonus mode keeps the bonus
        // label.
        if (orderStatisticsView != null)
            orderStatisticsView.setCurrentDisplayType("payment");
        if (displayMode == DisplayMode.PAYMENT_OPTION) {
            if (paymentOptionsListView != null)
                paymentOptionsListView.refresh();

            if (footerButtonView != null)
                footerButtonView.setText(R.string.finish_order_pay_button_text);
        }

        // This is the only place in this class that sets the footer click handler, so it has to
        // run before footer taps reach onPayButtonClick.
        if (footerButtonView != null)
            footerButtonView.setClickListener(this::onPayButtonClick);
    }

    @Override
    public void onCardSelected(String cardId) {
    }

    @Override
    public void onFinishOrderPaymentChanged() {
        // Only flags the changed payment type; no amounts are recalculated here.
        PaymentManager.getInstance().getPaymentOptions().setPaymentTypeChanged();
    }

    @Override
    public void onBonusConfirmed() {
        // Reverses onBonusOpened: the list and the statistics come back and the bonus view is
        // hidden.
        if (orderStatisticsView != null)
            orderStatisticsView.setVisibility(VISIBLE);
        if (paymentOptionsListView != null)
            paymentOptionsListView.setVisibility(VISIBLE);
        if (menuBonusView != null)
            menuBonusView.setVisibility(GONE);

        if (menuBonusView != null) menuBonusView.syncBonusCurrent();
        if (menuBonusView != null) menuBonusView.onLayoutReady();
        observeRootLayout();

        // Payment mode is restored before the host is notified and the sum is redistributed.
        displayMode = DisplayMode.PAYMENT_OPTION;

        if (footerButtonView != null)
            footerButtonView.setText(R.string.finish_order_pay_button_text);

        if (listener != null) listener.onPaymentStateReset();

        // Recomputes the split using the bonus that was just confirmed.
        applyCurrentPaymentSum();
    }

    public final void applyCurrentPaymentSum() {
        // Example: a total of 1000 with a corrected bonus of 200 passes 800 to distributePayment
        // under the current payment type.
        double paymentSum = PaymentManager.getInstance().getTotalSum();
        double bonusSum = PaymentManager.getInstance().getPaymentOptions().getCorrectedBonusSum();
        distributePayment(PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType(), paymentSum - bonusSum);
    }

    @Override
    public void onMessage(String message) {
        if (listener != null) listener.onMessage(message);
    }

    public void distributePayment(String paymentType, double paymentSum) {
        // When called from applyCurrentPaymentSum, paymentSum already excludes this bonus; it is
        // read here only to report it to the listener.
        double bonus = PaymentManager.getInstance().getPaymentOptions().getCorrectedBonusSum();
        double cash = 0.0;
        double cashlessSum = 0.0;
        double cardSum = 0.0;
        double sum = paymentSum;
        PaymentManager pm = PaymentManager.getInstance();
		// Each known type puts the sum into one bucket, except the mixed type, which splits it; an
		// unknown type leaves all three at zero and still notifies the listener, and a null type
		// throws NullPointerException from the string switch.
		switch (paymentType) {
			case "cash":
			case "qr":
				cash = sum;
				break;
			case "gPay":
			case "card":
                // When card payment counts as cash or goes through a terminal, the amount is
                // reported as cash; the card-sum flag is set in both cases.
                if (pm.isCardPaymentAsCash() || pm.isCardTerminalPayment()) {
                    cash = sum;
                } else {
                    //  Иначе вся сумма идёт на карту
                   cardSum = sum;
                }
                pm.getPaymentOptions().setCardSumChanged();
				break;
			case "cashless_n_cash":
				//  Остаток сверх доступной безналичной суммы доплачивается наличными
				if (sum > pm.getAvailableCashlessSum()) {
					cashlessSum = pm.getAvailableCashlessSum();
					cash = sum - cashlessSum;
				} else {
					cashlessSum = sum;
				}
                pm.getPaymentOptions().setCashlessSumChanged();
				break;
			case "cashless":
				cashlessSum = sum;
                pm.getPaymentOptions().setCashlessSumChanged();
				break;

		}

		if (listener != null)
			listener.onPaymentSumChanged(bonus, cash, cashlessSum, cardSum);
    }

    @Override
    public void onPaymentOptionSelected(PaymentOptionsListView.PaymentType paymentType) {
        if (listener != null) {
            // The QR message is hidden only when a listener exists to receive the selection.
            if (qrPayMessage != null) qrPayMessage.setVisibility(GONE);
            listener.onPaymentOptionSelected(paymentType);
        }
    }

    private void onPayButtonClick(View button) {
        if (isBonusOptionsMode()) {
            // The mode is restored locally before the host hears onBonusConfirmed, so the host
            // already sees payment mode.
            onBonusConfirmed();
            if (listener != null) listener.onBonusConfirmed();
        } else {
            // The host is told first, then two analytics events are logged.
            if (listener != null) listener.onPaymentConfirmed();
            AnalyticsManager.getInstance().logEmailVerified();
            logPaymentConfirmationClick();
        }
    }

    public final void logPaymentConfirmationClick() {
        // The bundle is sent empty; the event name alone identifies the click.
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_payment_confirmation_click", bundle);
    }

    public void setListener(FinishOrderListener listener) {
        this.listener = listener;
    }

    /**
     * После разметки корневого лэйаута обновляет нижний отступ кнопки оплаты
     * в зависимости от того, применимы ли бонусы
     */
    public void observeRootLayout() {
        // Below API level 36 the footer margin is never adjusted here and keeps its layout value.
        if (Build.VERSION.SDK_INT < 36) {
            return;
        }

		View rootView = findViewById(R.id.root_view);
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself on the first global layout makes each call add exactly one
                    // single-shot listener.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // A missing listener counts as bonus not applicable.
                    boolean bonusApplicable = (listener != null) && listener.isBonusApplicable();
                    setBottomContainerMargin(bonusApplicable);
                }
            });
        }
    }

    /**
     * Нижний отступ кнопки: при бонусах - фиксированный,
     * иначе - высота навигационной панели плюс минимальный отступ
     */
    private void setBottomContainerMargin(boolean isBonusApplicable) {
        if (footerButtonView == null) {
            return;
        }

        // The bonus case uses a fixed dimension; otherwise the navigation bar height is added to
        // the smallest margin, so a bar of 48 plus a margin of 8 gives 56.
        if (isBonusApplicable) {
            ViewAnimations.setMargin(footerButtonView,
                    (int) getResources().getDimension(R.dimen.octa_3_margin),
                    ViewAnimations.MarginSide.BOTTOM);
        } else {
            ViewAnimations.setMargin(footerButtonView, ScreenUtils.getNavigationBarHeight(getContext())
                            + (int) getContext().getResources().getDimension(R.dimen.smallest_margin),
                    ViewAnimations.MarginSide.BOTTOM);
        }
    }

    /**
     * Updates the statistics and the list's payment views without reloading the options, unlike
     * reloadPaymentOptions.
     */
    public void refresh() {
        refreshStatistics();
        if (paymentOptionsListView != null)
            paymentOptionsListView.updatePaymentViews();
    }

    public void reloadPaymentOptions() {
        if (paymentOptionsListView != null)
            paymentOptionsListView.refresh();
    }

    public void expandOptions() {
        if (paymentOptionsListView != null)
            paymentOptionsListView.scrollToBottom();
    }

    /**
     * Ends the balance update without setting the load-complete flag.
     */
    public void markUserDataFailed() {
        if (paymentOptionsListView != null)
            paymentOptionsListView.finishBalanceUpdate();
    }

    public void setQrMessageVisible(boolean visible) {
        if (qrPayMessage != null) {
			qrPayMessage.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setPayButtonState(boolean isEnabled) {
        if (footerButtonView != null) {
            footerButtonView.setEnabled(isEnabled);
        }
    }

    /**
     * Callbacks to the host screen; isBonusApplicable is the only query, and it picks the footer
     * margin.
     */
    public interface FinishOrderListener {
        void onIxsaBexRequested();

        void onBackRequested();

        void onMessage(String message);

        void onPaymentOptionSelected(PaymentOptionsListView.PaymentType option);

        void onPaymentConfirmed();

        void onBonusConfirmed();

        void onBonusStateUpdated();

        void onPaymentStateReset();

        void onBonusOptionsShown();

        void onPaymentSumChanged(double bonusSum, double cashSum, double cashlessSum, double cardSum);

        boolean isBonusApplicable();
    }

    public void markUserDataLoading() {
        if (paymentOptionsListView != null) {
            // The load flag is cleared before balances are updated, so the list sees incomplete
            // data during the update.
            paymentOptionsListView.setUserDataLoadComplete(false);
            paymentOptionsListView.updateBalances();
        }
    }

    public void markUserDataLoaded() {
        if (paymentOptionsListView != null) {
            // The flag is set before the balance update finishes, so the list sees complete data
            // when it does.
            paymentOptionsListView.setUserDataLoadComplete(true);
            paymentOptionsListView.finishBalanceUpdate();
        }
    }

    public void refreshUserDataLoaded() {
        if (paymentOptionsListView != null) {
            paymentOptionsListView.setUserDataLoadComplete(true);
            paymentOptionsListView.finishBalanceUpdate();
        }
    }

    /**
     * Keep stops code shrinking from removing or renaming the enum.
     */
    @Keep
    public enum DisplayMode {
        PAYMENT_OPTION, BONUS_OPTIONS
    }
}
