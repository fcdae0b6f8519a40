/*
 * Builds one payment-option row for a balance or cashless option, driven by the current client
 * from ClientInfoManager, with AuthManager and OrderFacade deciding the invoice case. Construction
 * inflates and binds the views. updateAddFundsState then decides whether the button requests an
 * invoice or adds funds, and whether the balance amount and animated placeholders appear.
 * updateCashlessLabels then sets the comment margin and placeholder line mode from the active
 * limits. Callers fill content through the setters; setAmount ends the loading placeholders.
 * activeTitle gates the button both visually and on click. The family-edit icon is built lazily on
 * a background thread and cached in familyIcon until resetFamilyIcon clears it.
 */
package com.zenrenix.obsavan.view.view;

import app.order.OrderFacade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.view.select_crew.MultiLineViewPlaceholder;
import com.zenrenix.obsavan.view.view.select_crew.SingleLineViewPlaceholder2;

import app.payment.PaymentManager;

import clientinfo.ClientInfoManager;

import config.AuthManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

public class IndividualOptionView extends ConstraintLayout {
    public View paymentOptionsView;
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView amountView;
    public SingleLineViewPlaceholder2 linePlaceholder;
    public ImageView checkIconView;
    public Button addFundsButton;
    public TextView commentView;
    public MultiLineViewPlaceholder multiLinePlaceholder;
    /**
     * Starts false, so add-funds clicks are dropped until setActiveTitle(true).
     */
    public boolean activeTitle;
    public ImageView familyEditIconView;
    public TextView familyEditTitleView;
    public View familyEditClickableView;
    /**
     * Cache filled by getFamilyIcon and reused on later loads until resetFamilyIcon sets it back
     * to null.
     */
    @Nullable
    public Drawable familyIcon;

    public IndividualOptionView(Context context) {
        super(context);
        initView();
    }

    /**
     * True when any one of the three limit flags is set; a null client gives false. setProgress
     * uses it to decide whether the comment returns after loading.
     */
    private boolean hasCashlessLimits() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return clientInfo != null && (clientInfo.useCashlessMinLimit() || clientInfo.useCashlessLeft() || clientInfo.isUseMaxCashlessAmount());
    }

    @Nullable
    private Drawable getFamilyIcon() {
        if (familyIcon == null) {
            familyIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_edit_family_item, R.color.add_photo_link_color);
        }
        return familyIcon;
    }

    /**
     * bindViews must come first, because both update calls dereference the bound fields.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.cashless_for_individual_item_view, this, true);
        bindViews();
        updateAddFundsState();
        updateCashlessLabels();
    }

    /**
     * With no current client the views keep their inflated state. The invoice case is checked
     * before the cash-denied and refill rules, so it overrides them.
     */
    private void updateAddFundsState() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        if (clientInfo != null) {

            if (shouldRequestInvoice()) {
                addFundsButton.setText(R.string.request_invoice_btn_text);
                addFundsButton.setVisibility(VISIBLE);
            } else {
                addFundsButton.setText(R.string.add_funds_bnt_title);
                boolean canRefillBalanceByBankCard = clientInfo.isCanRefillBalanceByBankCard();
                boolean obsavanCanViewBalance = clientInfo.isObsavanCanViewBalance();
                boolean familyAccountForSimpleUser = clientInfo.isFamilyAccountForSimpleUser();


                // Cash-denied hides only the button; the amount view keeps whatever visibility it
                // already had.
                if (clientInfo.isCashDenied()) {
                    addFundsButton.setVisibility(GONE);
                } else {
                    // Any one of these conditions hides both the button and the balance. For
                    // example, a family account for a simple user hides both even when refill by
                    // card is allowed.
                    if (familyAccountForSimpleUser || !canRefillBalanceByBankCard || !obsavanCanViewBalance) {
                        addFundsButton.setVisibility(GONE);
                        amountView.setVisibility(GONE);
                    } else {
                        addFundsButton.setEnabled(canRefillBalanceByBankCard);

                        if (canRefillBalanceByBankCard && (obsavanCanViewBalance || clientInfo.isEntityClientType())) {
                            addFundsButton.setVisibility(VISIBLE);
                            amountView.setVisibility(VISIBLE);
                            linePlaceholder.startAnimation();
                            linePlaceholder.setVisibility(VISIBLE);
                            multiLinePlaceholder.startAnimations();
                            multiLinePlaceholder.setVisibility(VISIBLE);
                        } else {
                            addFundsButton.setVisibility(GONE);
                            amountView.setVisibility(GONE);
                            linePlaceholder.setVisibility(GONE);
                            linePlaceholder.stopAnimation();
                            multiLinePlaceholder.setVisibility(GONE);
                            multiLinePlaceholder.cancelAnimations();
                        }
                    }
                }
            }
        }
    }

    private void bindViews() {
        paymentOptionsView = findViewById(R.id.item_payment_options_view);
        iconView = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        subtitleView = findViewById(R.id.item_payment_options_subtitle);
        amountView = findViewById(R.id.item_payment_options_amount);
        linePlaceholder = findViewById(R.id.line_placeholder);
        checkIconView = findViewById(R.id.item_payment_options_check);
        addFundsButton = findViewById(R.id.item_payment_options_add_funds);
        commentView = findViewById(R.id.item_payment_options_comment);
        multiLinePlaceholder = findViewById(R.id.multi_line_placeholder);

        familyEditIconView = findViewById(R.id.family_edit_icon);
        familyEditTitleView = findViewById(R.id.family_edit_title);
        familyEditClickableView = findViewById(R.id.family_edit_clickable);
    }

    /**
     * Two limits can appear in the comment area. The minimum limit counts only when getMaxSum
     * returns non-empty text and useCashlessMinLimit is set. The remaining-sum limit counts only
     * when the formatted cashless-left text is non-empty and useCashlessLeft is set. With neither,
     * the placeholder collapses. With both, the comment gets normal_margin and the placeholder
     * shows two lines. With exactly one, it gets smallest_margin and a single line.
     */
    public final void updateCashlessLabels() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            String formatSumCashlessLeft = PaymentManager.getInstance().getMaxSum();
            String formatSum = String.format(PaymentManager.getInstance().getFormatPattern(), clientInfo.getCashlessLeft());

            boolean isUseMinLimit = !TextUtils.isEmpty(formatSumCashlessLeft) && clientInfo.useCashlessMinLimit();
            boolean useLeftSumLimit = !TextUtils.isEmpty(formatSum) && clientInfo.useCashlessLeft();

            if (!isUseMinLimit && !useLeftSumLimit) {
                ViewAnimations.collapseHeight(multiLinePlaceholder);
                multiLinePlaceholder.hideViews();
            } else {

                boolean hasAllLimits = (isUseMinLimit && useLeftSumLimit);
                int margin = (int) (hasAllLimits ? getContext().getResources().getDimension(R.dimen.normal_margin) : getContext().getResources().getDimension(R.dimen.smallest_margin));
                // The cast requires the comment's parent to supply margin layout params; the
                // changed params are set back so the new top margin takes effect.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) commentView.getLayoutParams();
                layoutParams.topMargin = margin;
                commentView.setLayoutParams(layoutParams);
                commentView.requestLayout();
                multiLinePlaceholder.setDoubleLineMode(hasAllLimits);
            }
        }
    }

    /**
     * Turning the mode on starts the icon load, shows the title, icon and tap area, and attaches
     * the listener. Turning it off clears the icon and text, hides all three views and removes the
     * listener, so a hidden row can't fire a stale callback.
     */
    public void setFamilyEditMode(boolean familyEditMode, BaseActivity.FinishCallback listener) {
        if (familyEditMode) {
            // The tinted icon is built off the UI thread and applied on it afterwards
            ExecutorService iconExecutor = Executors.newSingleThreadExecutor();
            iconExecutor.execute(this::loadFamilyIcon);
            // shutdown still lets the already queued load finish; it only stops new tasks and lets
            // the thread end.
            iconExecutor.shutdown();
            familyEditTitleView.setText(R.string.edit_family_acc_item_title);
            familyEditIconView.setVisibility(VISIBLE);
            familyEditTitleView.setVisibility(VISIBLE);
            familyEditClickableView.setVisibility(VISIBLE);
            familyEditClickableView.setClickable(true);
            familyEditClickableView.setFocusable(true);
            familyEditClickableView.setOnClickListener(v -> onFamilyEditClicked(listener, v));
        } else {
            familyEditIconView.setImageDrawable(null);
            familyEditTitleView.setText(null);
            familyEditIconView.setVisibility(GONE);
            familyEditTitleView.setVisibility(GONE);
            familyEditClickableView.setVisibility(GONE);
            familyEditClickableView.setClickable(false);
            familyEditClickableView.setFocusable(false);
            familyEditClickableView.setOnClickListener(null);
        }
    }

    /**
     * Invoice mode needs four things: an unconfirmed phone, a current client, the invoice-payment
     * flag, and no orders (a null list counts as none). A confirmed phone returns false before
     * anything else is read.
     */
    public boolean shouldRequestInvoice() {
        if (AuthManager.getInstance().isPhoneConfirmed()) return false;
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) return false;
        return clientInfo.isUseInvoiceForPayment() && (OrderFacade.getInstance().getOrders() == null || OrderFacade.getInstance().getOrders().isEmpty());
    }

    /**
     * The next getFamilyIcon call rebuilds the tinted drawable instead of reusing the cached one.
     */
    public void resetFamilyIcon() {
        familyIcon = null;
    }

    /**
     * Besides the title colour, this overwrites the button's enabled state set by
     * updateAddFundsState.
     */
    public void setActiveTitle(boolean active) {
        this.activeTitle = active;

        if (active) {
            int color = ContextCompat.getColor(getContext(), R.color.primary_text_color);
            titleView.setTextColor(color);
        } else {
            int color = ContextCompat.getColor(getContext(), R.color.secondary_text_color);
            titleView.setTextColor(color);
        }

        addFundsButton.setEnabled(this.activeTitle);
    }

    public void setAddFundsClickListener(OnClickListener listener) {
        addFundsButton.setOnClickListener(v -> onAddFundsClicked(listener, v));
    }

    /**
     * A null or empty amount hides the view. The placeholders are always stopped and hidden, which
     * ends the loading state.
     */
    public void setAmount(String amount) {
        amountView.setText(amount);
        amountView.setVisibility(!TextUtils.isEmpty(amount) ? VISIBLE : GONE);
        linePlaceholder.setVisibility(GONE);
        linePlaceholder.stopAnimation();
        multiLinePlaceholder.setVisibility(GONE);
        multiLinePlaceholder.cancelAnimations();
    }

    public void setCheckIcon(@Nullable Drawable drawable) {
        checkIconView.setImageDrawable(drawable);
    }

    public void setClickListener(OnClickListener listener) {
        paymentOptionsView.setOnClickListener(listener);
    }

    /**
     * Applies only to the row area and the add-funds button; super is not called, so this layout's
     * own clickable flag is unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {
        paymentOptionsView.setFocusable(clickable);
        paymentOptionsView.setClickable(clickable);
        paymentOptionsView.setEnabled(clickable);
        addFundsButton.setFocusable(clickable);
        addFundsButton.setClickable(clickable);
        addFundsButton.setEnabled(clickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(!TextUtils.isEmpty(comment) ? VISIBLE : GONE);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * Does nothing unless the client may view its balance. While active, the amount and comment
     * turn INVISIBLE so they keep their space under the animated placeholders. When inactive, the
     * amount returns, the comment shows only if hasCashlessLimits holds, and the placeholders stop
     * and are hidden.
     */
    public void setProgress(boolean active) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
            amountView.setVisibility(active ? INVISIBLE : VISIBLE);
            commentView.setVisibility(!active ? hasCashlessLimits() ? VISIBLE : GONE : INVISIBLE);
            linePlaceholder.setVisibility(active ? VISIBLE : GONE);
            if (active) {
                linePlaceholder.startAnimation();
                multiLinePlaceholder.startAnimations();
            } else {
                linePlaceholder.stopAnimation();
                multiLinePlaceholder.cancelAnimations();
            }
            multiLinePlaceholder.setVisibility(active ? VISIBLE : GONE);
        }
    }

    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    /**
     * The click is dropped while the title is inactive, even if the button itself is still
     * enabled.
     */
    public final void onAddFundsClicked(OnClickListener listener, View view) {
        if (activeTitle) {
            listener.onClick(view);
        }
    }

    public final void setFamilyIconDrawable(@Nullable Drawable icon) {
        familyEditIconView.setImageDrawable(icon);
    }

    /**
     * Runs on the executor thread, then posts to the UI thread. The cast requires the context to
     * be an AppCompatActivity.
     */
    public final void loadFamilyIcon() {
        Drawable icon = getFamilyIcon();
        ((AppCompatActivity) getContext()).runOnUiThread(() -> setFamilyIconDrawable(familyEditIconView.getVisibility() == VISIBLE ? icon : null));
    }

    /**
     * A null listener makes the tap do nothing. Otherwise the title's own click handling runs
     * first, then onComplete.
     */
    public final void onFamilyEditClicked(BaseActivity.FinishCallback listener, View v) {
        if (listener != null) {
            familyEditTitleView.performClick();
            listener.onComplete();
        }
    }
}
