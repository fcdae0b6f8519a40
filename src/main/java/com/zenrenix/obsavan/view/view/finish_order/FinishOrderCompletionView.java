/*
 * Drives the completed-order panel by switching one action button between two modes: finish the
 * order, or pay the award typed into the award form. The awardInputOpen and awardPaid flags, set
 * by openAwardInput, closeAwardInput and showAwardPaid, pick the mode in onActionClick, while
 * settled and balanceCheckPending are read back by the host through isBackPending and
 * isBalanceCheckPending. The view listens to its statistics and award subviews and passes their
 * requests, like the photo and action clicks, to one CompletionListener, skipping each call when
 * none is set.
 */
package com.zenrenix.obsavan.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.view.view.FooterButtonView;
import com.zenrenix.obsavan.view.view.order_finish.AwardView;

import java.util.ArrayList;
import java.util.List;

import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;

/**
 * Completed-order panel: the trip statistics with the history link, the award (tips) form that the
 * award link opens, the photos sent with the order, and the action button. The button pays the
 * award while the form is open and unpaid; otherwise it closes the order.
 */
public class FinishOrderCompletionView extends BaseCustomView
        implements AwardView.AwardListener, NewOrderStatisticsView.StatisticsListener {

    /**
     * Callbacks the host implements; the pay methods receive the form's award amount and the
     * selected payment id from onActionClick.
     */
    public interface CompletionListener {
        void onOrderFinished();

        void onOrdersHistoryRequested();

        void onOpenMediaViewer(String photoUrl, boolean photosAvailable);

        void onAwardGooglePay();

        void payTips(double amount, String cardDetails);

        void payWithCardDetails(double sum, String cardDetails);

        void onAddCard(String brand);

        void onError(int stringId);

        void adjustResizeInput();

        void adjustPanInput();

        boolean isKeyboardShown();
    }

    public NewOrderStatisticsView statisticsView;
    public AwardView awardView;
    public TextView awardLink;
    public TextView photosView;
    public FooterButtonView actionButton;
    public ProgressBar loadProgress;
    public CompletionListener listener;
    public List<String> photos = new ArrayList<>();
    /**
     * True while the award form replaces the link; together with awardPaid it decides what the
     * action button does.
     */
    public boolean awardInputOpen;
    public boolean awardPaid;
    /**
     * Set by the host through setSettled; while true, isBackPending reports false even with the
     * form open.
     */
    public boolean settled;
    /**
     * Raised in onCardAction and cleared only by stopRefreshing.
     */
    public boolean balanceCheckPending;

    /**
     * Inflates the layout into this view and starts in finish mode: the form and the photo link
     * are hidden, the latter until showHistoryPhotos gets a non-empty list.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_finish_order_completion_view, this, true);
        statisticsView = findViewById(R.id.finish_order_statistics);
        awardView = findViewById(R.id.finish_order_award);
        awardLink = findViewById(R.id.finish_order_award_link);
        photosView = findViewById(R.id.finish_order_photos);
        actionButton = findViewById(R.id.finish_order_action_button);
        loadProgress = findViewById(R.id.finish_order_load_progress);
        // The subviews call back into the AwardListener and StatisticsListener overrides below.
        statisticsView.setListener(this);
        awardView.setListener(this);
        awardView.setVisibility(GONE);
        photosView.setVisibility(GONE);
        awardLink.setText(R.string.award_screen_title);
        // Tips are offered only where the taxi service switches them on.
        awardLink.setVisibility(PaymentManager.getInstance().isTipsEnabled() ? VISIBLE : GONE);
        awardLink.setOnClickListener(v -> openAwardInput());
        photosView.setOnClickListener(v -> onPhotosClick());
        actionButton.setText(R.string.finish_order_done);
        actionButton.setClickListener(v -> onActionClick());
    }

    @Override
    public void showAlert() {
        statisticsView.showAlert();
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        statisticsView.setLastLoadedPaymentOptions(paymentOptions);
    }

    public void showLoading() {
        loadProgress.setVisibility(VISIBLE);
    }

    /**
     * Hides the spinner that showLoading shows, after the statistics alert is shown again.
     */
    public void bindPaymentInfo() {
        refreshPaymentInfo();
        loadProgress.setVisibility(GONE);
    }

    public void refreshPaymentInfo() {
        statisticsView.showAlert();
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        statisticsView.setCurrentHistoryItem(item);
    }

    public void setHistoryButtonEnabled(Boolean enabled) {
        statisticsView.setHistoryButtonEnabled(enabled);
    }

    public void showHistoryPhotos(List<String> paths) {
        // Copied, so later changes to the caller's list do not alter what onPhotosClick opens;
        // null counts as no photos and hides the link.
        photos = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
        photosView.setText(getContext().getString(R.string.finish_order_photos, photos.size()));
        photosView.setVisibility(photos.isEmpty() ? GONE : VISIBLE);
    }

    public void onThemeChanged() {
        awardView.resetIconCache();
    }

    /**
     * Switches to pay mode: the link gives way to the form and the button text changes, so the
     * next click in onActionClick pays instead of finishing.
     */
    public void openAwardInput() {
        awardInputOpen = true;
        awardLink.setVisibility(GONE);
        awardView.setVisibility(VISIBLE);
        awardView.showForm();
        awardView.showAlert();
        actionButton.setText(R.string.finish_order_pay_button_text);
        if (listener != null) {
            // Asks the host for resize input adjustment while the form is open; closeAwardInput
            // asks for pan again.
            listener.adjustResizeInput();
        }
    }

    /**
     * Back to finish mode; the button is enabled again, since setActionButtonEnabled may have
     * turned it off.
     */
    public void closeAwardInput() {
        awardInputOpen = false;
        awardView.setVisibility(GONE);
        awardLink.setVisibility(VISIBLE);
        actionButton.setText(R.string.finish_order_done);
        actionButton.setEnabled(true);
        if (listener != null) {
            if (listener.isKeyboardShown()) {
                hideKeyboard(this);
            }
            listener.adjustPanInput();
        }
    }

    /**
     * True while the award form is open and no award payment is running, so back closes the form.
     */
    public boolean isBackPending() {
        return awardInputOpen && !settled;
    }

    public double getAwardAmount() {
        return awardView.getAwardAmount();
    }

    public void resetAward() {
        awardView.reset();
    }

    public void showAwardPaid() {
        // Once paid, onActionClick finishes the order even though the form stays open.
        awardPaid = true;
        awardView.showSuccess();
        actionButton.setText(R.string.finish_order_done);
    }

    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setClickable(clickable);
        awardLink.setEnabled(clickable);
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public void setActionButtonInProgress(boolean inProgress) {
        actionButton.setWaitProgressVisible(inProgress);
    }

    @Override
    public void setActionButtonEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    public void setListElementsClickable(boolean clickable) {
        awardView.setListElementsClickable(clickable);
    }

    /**
     * Set while a card is being added for the award, so the return to the screen refreshes the
     * cards before the form is rebuilt.
     */
    public boolean isBalanceCheckPending() {
        return balanceCheckPending;
    }

    public void showRefreshing() {
        awardView.showUpdatingCards();
    }

    public void stopRefreshing() {
        // Ends the card refresh that onCardAction started, so isBalanceCheckPending reports false
        // again.
        balanceCheckPending = false;
        awardView.setProgressVisible(false);
    }

    public void reload() {
        awardView.showAlert();
    }

    @Override
    public void onCardAction(String token) {
        // Set before the listener is called, so it already holds if the host reads
        // isBalanceCheckPending during onAddCard.
        balanceCheckPending = true;
        if (listener != null) {
            listener.onAddCard(token);
        }
    }

    @Override
    public void showErrorMessage(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onHistoryUnavailable() {
        // The statistics view reports the history as unavailable, and the host is asked to handle
        // it as a history request.
        if (listener != null) {
            listener.onOrdersHistoryRequested();
        }
    }

    public final void onPhotosClick() {
        if (listener != null) {
            // With no photos it passes null and false; otherwise the first path and true.
            listener.onOpenMediaViewer(photos.isEmpty() ? null : photos.get(0), !photos.isEmpty());
        }
    }

    /**
     * Finish mode when the form is closed or the award already paid; otherwise the award is paid
     * through a method chosen by the selected payment.
     */
    public final void onActionClick() {
        if (listener == null) {
            return;
        }
        if (!awardInputOpen || awardPaid) {
            listener.onOrderFinished();
            return;
        }
        AwardView.SelectedPayment payment = awardView.getSelectedPaymentItem();
        // No selection gives an empty id, which falls through to payTips.
        String paymentId = payment != null ? payment.getPaymentId() : "";
        // The id "google_pay" goes to onAwardGooglePay, which gets no amount; a payment whose
        // isSberPay is true goes to payWithCardDetails; any other goes to payTips, both of these
        // with the form's amount and the id.
        if ("google_pay".equals(paymentId)) {
            listener.onAwardGooglePay();
        } else if (payment != null && payment.isSberPay()) {
            listener.payWithCardDetails(getAwardAmount(), paymentId);
        } else {
            listener.payTips(getAwardAmount(), paymentId);
        }
    }
}
