/*
 * Builds the crew-selection button row with confirm, auto-search and cancel-order buttons. Each
 * button is a ConstraintLayout whose order_button_clickable_back child takes clicks, with an
 * order_button_image icon and a button_text label. Clicks are wired only when canManageOrder holds
 * at bind time: confirm and auto search in the constructor, cancel only when showAlert runs.
 * Button actions go to ButtonsListener, and cancel goes through its runAsync with success and
 * error callbacks. Showing or hiding confirm moves two guidelines so the row re-spaces, animated
 * by a delayed transition on rootLayout.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations;

import crews.CrewListManager;

import dialog.ObsavanBaseDialog;

import logging.ErrorLogger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.transition.TransitionManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.base.ConstrainedTextView;
import androidx.transition.AutoTransition;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

public class CrewButtonsView extends BaseCustomView {
    public ConstraintLayout cancelOrderButton;
    public ConstraintLayout confirmButton;
    public ConstraintLayout rootLayout;
    public Guideline startGuideline;
    public Guideline endGuideline;
    public ConstraintLayout autoSearchButton;
    public Drawable autoSearchIcon;
    public Drawable orderCancelIcon;
    public Drawable confirmIcon;
    /**
     * Receives the button actions; while it is null, confirm only logs analytics, auto search
     * still clears the selected crew, and cancel does nothing.
     */
    public ButtonsListener listener;

    public CrewButtonsView(Context context) {
        super(context);
        initView();
    }

    /**
     * Binding happens only here, so if the order cannot be managed at construction, this button
     * never gets a click listener.
     */
    public final void bindAutoSearchClick() {
        View autoSearchClick = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        if (autoSearchClick != null && canManageOrder()) {
            autoSearchClick.setOnClickListener(this::onAutoSearchClick);
        }
    }

    /**
     * Unlike the other two buttons, this one is bound from showAlert, not the constructor, so
     * cancel has no click listener until the view is shown.
     */
    public final void bindCancelClick() {
        View cancelOrderClickBack = cancelOrderButton.findViewById(R.id.order_button_clickable_back);
        if (cancelOrderClickBack != null && canManageOrder()) {
            cancelOrderClickBack.setOnClickListener(this::onCancelClick);
        }
    }

    public final void bindConfirmClick() {
        View confirmClick = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (confirmClick != null && canManageOrder()) {
            confirmClick.setOnClickListener(this::onCallClick);
        }
    }

    /**
     * Each button and its image are null-checked, so a layout missing one of them is skipped. Only
     * the cancel icon gets extra padding.
     */
    private void applyButtonIcons() {
        if (autoSearchButton != null) {
            ImageView imageView = autoSearchButton.findViewById(R.id.order_button_image);
            if (imageView != null) {
                imageView.setImageDrawable(getAutoSearch());
            }
        }

        if (cancelOrderButton != null) {
            ImageView imageView = cancelOrderButton.findViewById(R.id.order_button_image);
            if (imageView != null) {
                imageView.setImageDrawable(getOrderCancel());
                enlargePadding(imageView);
            }
        }

        if (confirmButton != null) {
            ImageView imageView = confirmButton.findViewById(R.id.order_button_image);
            if (imageView != null) {
                imageView.setImageDrawable(getConfirm());
            }
        }
    }

    /**
     * Scales each side by 1.25 and truncates, so 8 px becomes 10 and 10 px becomes 12. It runs
     * once per view, from initView, so the padding does not keep growing.
     */
    private void enlargePadding(ImageView imageView) {
        imageView.setPadding((int) (imageView.getPaddingLeft() * 1.25), (int) (imageView.getPaddingTop() * 1.25),
                (int) (imageView.getPaddingRight() * 1.25), (int) (imageView.getPaddingBottom() * 1.25));
        imageView.requestLayout();
    }

    /**
     * Confirm starts gone and fully transparent; setConfirmVisible later restores its alpha to 1.
     */
    private void findViews() {
        rootLayout = findViewById(R.id.root);
        cancelOrderButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setAlpha(0);
        autoSearchButton = findViewById(R.id.auto_search_button);
        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    /**
     * Cancel is not bound here; showAlert binds it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);
        findViews();
        applyButtonIcons();
        bindConfirmClick();
        bindAutoSearchClick();
    }

    public final void onAutoSearchClick(View v) {
        onCancelOrder();
    }

    /**
     * A new GUID and the crew filter are set only when a listener is present, but the analytics
     * events are sent in every case.
     */
    public final void onCallClick(View v) {
        if (listener != null) {
            OrderFacade.getInstance().regenerateGuid();
            CrewListManager.getInstance().setFilterEnabled(true);
            listener.onCallCrew();
        }
        AnalyticsManager.getInstance().logOfferScreen("by_call_button");
        sendCrewConfirmEvent();
    }

    /**
     * The cancel work runs through the listener; success goes to onCancelConfirmed and failure to
     * onCancelError.
     */
    public final void onCancelClick(View v) {
        if (listener != null) {
            listener.runAsync(this::onCancelConfirmed, this::onCancelError);
        }
    }

    /**
     * Reached only as the success callback of runAsync, which is started only when the listener is
     * set.
     */
    public final void onCancelConfirmed() {
        listener.onCancelAccepted();
    }

    /**
     * Shows the dialog first, then logs the error.
     */
    public final void onCancelError(Throwable throwable) {
        showCancelOrderError();
        ErrorLogger.getInstance().log(throwable);
    }

    private void showCancelOrderError() {
        // The cast requires this view to be created with a DialogsActivity context.
        new ObsavanBaseDialog.DialogBuilder((DialogsActivity) getContext())
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.dialog_about_unable_to_cancel_order_msg)
                .setButton0Res(R.string.app_ok, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * With exactly two visible buttons the end guideline sits at 88 % of the width, otherwise at
     * 93 %.
     */
    private float getEndGuidelinePercent() {
        if (hasTwoVisibleButtons()) return 0.88f;
        else return 0.93f;
    }

    /**
     * Counts the three buttons; one or three visible both give false, so those cases share the
     * 0.07 and 0.93 positions. Example: confirm gone with auto search and cancel visible gives
     * two, so the guidelines move to 0.12 and 0.88.
     */
    private boolean hasTwoVisibleButtons() {
        int visibleButtons = 0;
        if (confirmButton.getVisibility() == View.VISIBLE) visibleButtons++;
        if (autoSearchButton.getVisibility() == View.VISIBLE) visibleButtons++;
        if (cancelOrderButton.getVisibility() == View.VISIBLE) visibleButtons++;

        return visibleButtons == 2;
    }

    private float getStartGuidelinePercent() {
        if (hasTwoVisibleButtons()) return 0.12f;
        else return 0.07f;
    }

    /**
     * True when no order has been created yet or the current user owns it.
     */
    private boolean canManageOrder() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        return createdOrder == null || createdOrder.isOrderOwner();
    }

    /**
     * Logging and clearing the selected crew happen in every case, before the listener is told; a
     * new GUID is generated only when a listener is present.
     */
    public void onCancelOrder() {
        AnalyticsManager.getInstance().logSupportChat();
        sendAutoSearchEvent();
        OrderFacade.getInstance().setSelectedCrew(null);

        if (listener != null) {
            OrderFacade.getInstance().regenerateGuid();
            listener.onOrderReturned();
        }
    }

    public final void sendAutoSearchEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_auto_search", new Bundle());
    }

    public final void sendCrewConfirmEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_crew_confirm", new Bundle());
    }

    /**
     * Restores the alpha zeroed in findViews, then shows or hides confirm and re-spaces the row.
     * Cancel and auto search drop to 30 % alpha and are disabled when the order cannot be managed.
     */
    public void setConfirmVisible(boolean isAlertShowing) {
        confirmButton.setAlpha(1);
        confirmButton.setVisibility(isAlertShowing ? View.VISIBLE : View.GONE);
        updateGuidelines();

        boolean canManage = canManageOrder();
        setButtonEnabled(cancelOrderButton, canManage);
        setButtonEnabled(autoSearchButton, canManage);
    }

    /**
     * The delayed transition must start before the parameters change so the guideline move
     * animates over 500 ms. The parameters are reassigned only when the percent actually differs.
     */
    private void updateGuidelines() {
        TransitionManager.beginDelayedTransition(rootLayout, new AutoTransition().setDuration(500L));

        ConstraintLayout.LayoutParams startParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
        float newStart = getStartGuidelinePercent();
        if (startParams.guidePercent != newStart) {
            startParams.guidePercent = newStart;
            startGuideline.setLayoutParams(startParams);
        }

        ConstraintLayout.LayoutParams endParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
        float newEnd = getEndGuidelinePercent();
        if (endParams.guidePercent != newEnd) {
            endParams.guidePercent = newEnd;
            endGuideline.setLayoutParams(endParams);
        }
    }

    /**
     * Hidden buttons are skipped, so a button hidden now keeps its earlier state. Enabled and
     * clickable are set on both the container and its click child, and the background and text
     * colour are swapped to match.
     */
    private void setButtonEnabled(ConstraintLayout button, boolean enabled) {
        if (button.getVisibility() != View.VISIBLE) return;

        button.setAlpha(enabled ? 1f : 0.3f);
        button.setEnabled(enabled);
        button.setClickable(enabled);

        View clickBackView = button.findViewById(R.id.order_button_clickable_back);
        if (clickBackView != null) {
            clickBackView.setEnabled(enabled);
            clickBackView.setClickable(enabled);
            clickBackView.setBackgroundResource(enabled ? R.drawable.selector_round_button : R.drawable.shape_round_button);
        }

        ConstrainedTextView buttonText = button.findViewById(R.id.button_text);
        if (buttonText != null) {
            if (enabled) {
                buttonText.setTextColor(AppCompatResources.getColorStateList(getContext(), R.color.order_state_buttons));
            } else {
                buttonText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
            }
        }
    }

    /**
     * Confirm is shown exactly when a crew is selected; updateGuidelines is passed along to run
     * with the visibility change.
     */
    public void updateCrewState() {
        CrewInfo crewInfo = OrderFacade.getInstance().getSelectedCrew();
        ScreenSwitchAnimations.setVisibilityAnimated(confirmButton, crewInfo != null, this::updateGuidelines);
    }

    /**
     * Only clears the cached drawables; the getters load them again on next use.
     */
    public void resetIcons() {
        autoSearchIcon = null;
        orderCancelIcon = null;
        confirmIcon = null;
    }

    /**
     * Sets all three labels, wires the cancel click and recalculates the guidelines for the
     * current visibility.
     */
    @Override
    public void showAlert() {
        setConfirmText();
        setAutoSearchText();
        setCancelText();
        bindCancelClick();
        updateGuidelines();
    }

    /**
     * Lowercases the resource string before handing it to setLimitedText; the other two label
     * setters follow the same pattern.
     */
    public final void setConfirmText() {
        if (confirmButton != null) {
            ConstrainedTextView buttonText = confirmButton.findViewById(R.id.button_text);
            if (buttonText != null) {
                String buttonString = getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase();
                buttonText.setLimitedText(buttonString);
            }
        }
    }

    public final void setAutoSearchText() {
        if (autoSearchButton != null) {
            ConstrainedTextView buttonText = autoSearchButton.findViewById(R.id.button_text);
            if (buttonText != null) {
                String buttonString = getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase();
                buttonText.setLimitedText(buttonString);
            }
        }
    }

    public final void setCancelText() {
        if (cancelOrderButton != null) {
            ConstrainedTextView buttonText = cancelOrderButton.findViewById(R.id.button_text);
            if (buttonText != null) {
                String buttonString = getResources().getString(R.string.available_crews_status_cancel_order_dialog_title).toLowerCase();
                buttonText.setLimitedText(buttonString);
            }
        }
    }

    /**
     * Loads the icon on first use and caches it in the field; the other two icon getters work the
     * same way.
     */
    private Drawable getAutoSearch() {
        if (autoSearchIcon == null) {
            autoSearchIcon = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_auto_search);
        }
        return autoSearchIcon;
    }

    private Drawable getOrderCancel() {
        if (orderCancelIcon == null) {
            orderCancelIcon = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_order_cancel);
        }
        return orderCancelIcon;
    }

    private Drawable getConfirm() {
        if (confirmIcon == null) {
            confirmIcon = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_confirm);
        }
        return confirmIcon;
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host screen to carry out the actions the buttons request.
     */
    public interface ButtonsListener {
        void runAsync(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback);

        void onOrderReturned();

        void onCallCrew();

        void onCancelAccepted();
    }
}
