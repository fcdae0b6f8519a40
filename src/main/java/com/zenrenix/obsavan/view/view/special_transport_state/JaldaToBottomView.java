/*
 * Drives the bottom button bar of the special transport order screen: it inflates the bar, keeps
 * its four buttons, and on each showAlert or refresh shows the set that matches displayType. In
 * ORDER mode it labels the cancel button from the bundle's order states and shows the driver call
 * button when crew info exists. applyConstraints then rearranges the buttons with a ConstraintSet
 * and may turn the back/history button into a finish button. Clicks go to the Listener, and cancel
 * and finish also set the finished flag. setDisplayType must be called before showAlert, since a
 * null type shows nothing.
 */
package com.zenrenix.obsavan.view.view.special_transport_state;

import app.order.OrderFacade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity;

import app.ui.base.BaseCustomView;

import jaldato.JaldaToRepository;

import java.util.List;

/**
 * Кастомная вью, объединяющая все кнопки низа экрана для заказа спец-перевозки.
 * Мы знаем, что в каждом ViewGroup кнопки
 * будет элемент <code>ImageView</code> и <code>TextView</code>. Это позволяет нам всегда однообразно
 * искать эти элементы и менять их состояние.
 */

public class JaldaToBottomView extends BaseCustomView {

    @Keep
    public enum DisplayType {
        ORDER,
        HISTORY,
        ATTRS
    }

    public interface Listener {
        void onCancel();

        void onFinish();

        void onDetails();

        String getStatus();
    }

    /**
     * Receives button clicks and supplies the status that applyConstraints compares with
     * client_inside; while it is null, clicks do nothing and the finish button stays hidden.
     */
    public Listener listener;
    /**
     * Set to true once a cancel or finish click reaches the listener; nothing in this class sets
     * it back to false.
     */
    public boolean finished;
    /**
     * Guards enlargePadding so the cancel icon's padding grows only on the first ORDER render, not
     * by a further 1.25 on each one.
     */
    public boolean paddingApplied;

    /**
     * Chooses which state showAlert renders; null renders nothing.
     */
    public DisplayType displayType;

    public ConstraintLayout rootView;
    public ConstraintLayout orderCancelButton;
    public ConstraintLayout driverCallButton;
    public ConstraintLayout backHistoryButton;
    public Button closeAttrsButton;

    public JaldaToBottomView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Click handlers go on the inner order_button_clickable_back view of each button, not on the
     * container; a missing group, listener or inner view leaves the button without a handler.
     */
    private void setClickableBackListener(ViewGroup viewGroup, OnClickListener listener) {
        if (viewGroup == null || listener == null) {
            return;
        }

        View clickableView = viewGroup.findViewById(R.id.order_button_clickable_back);

        if (clickableView == null) {
            return;
        }

        clickableView.setOnClickListener(listener);
    }

    /**
     * Disabling turns off the inner clickable view and dims the icon to 45% opacity; the label
     * text keeps its look.
     */
    private void setButtonEnabled(ViewGroup viewGroup, boolean enabled) {
        if (viewGroup == null) {
            return;
        }

        View clickableView = viewGroup.findViewById(R.id.order_button_clickable_back);
        if (clickableView != null) {
            clickableView.setEnabled(enabled);
        }

        ImageView imageView = viewGroup.findViewById(R.id.order_button_image);
        if (imageView != null) {
            float alpha = enabled ? 1f : 0.45f;
            imageView.setAlpha(alpha);
        }
    }

    private void setButtonIcon(ViewGroup viewGroup, @DrawableRes int resourceId) {
        if (viewGroup == null) {
            return;
        }

        ImageView buttonImage = viewGroup.findViewById(R.id.order_button_image);

        if (buttonImage != null) {
            buttonImage.setImageDrawable(BitmapUtils.getDrawable(getContext(), resourceId));
        }
    }

    private void setupCancelAction() {
        setCancelAction(orderCancelButton);
    }

    private void setupFinishAction() {
        setFinishAction(backHistoryButton);
    }

    /**
     * ATTRS state: only the close button is visible, and the others are INVISIBLE, so they keep
     * their space in the layout.
     */
    private void showAttrsState() {
        closeAttrsButton.setVisibility(VISIBLE);
        backHistoryButton.setVisibility(INVISIBLE);
        driverCallButton.setVisibility(INVISIBLE);
        orderCancelButton.setVisibility(INVISIBLE);
    }

    /**
     * Gives the button the ic_back_to_history icon and the menu title text again, since
     * applyConstraints may earlier have given it the finish text and icon.
     */
    private void showHistoryState() {
        setButtonText(backHistoryButton, R.string.renvino_menu_title);
        setButtonIcon(backHistoryButton, R.drawable.ic_back_to_history);

        backHistoryButton.setVisibility(VISIBLE);
        driverCallButton.setVisibility(INVISIBLE);
        orderCancelButton.setVisibility(INVISIBLE);
        closeAttrsButton.setVisibility(INVISIBLE);
    }

    private void showOrderState() {
        // Example: orders FINISHED and FINISHED give the close text; FINISHED plus any other
        // state, or no orders at all, give the cancel text.
        if (areAllOrdersCompleted()) {
            setCancelButtonText(R.string.special_transport_close_bundle);
        } else {
            setCancelButtonText(R.string.special_transport_cancel_bundle);
        }

        setButtonIcon(orderCancelButton, R.drawable.ic_order_cancel);

        // Without this flag, each refresh in ORDER mode would multiply the padding again.
        if (!paddingApplied) {
            paddingApplied = true;
            ImageView orderCancelImage = orderCancelButton.findViewById(R.id.order_button_image);
            enlargePadding(orderCancelImage);
        }

        orderCancelButton.setVisibility(VISIBLE);

        // Crew info means either a crew can be called or a driver phone is known; this one flag
        // decides both the call button's visibility and the column layout chosen in
        // applyConstraints.
        boolean haveSomeInfoAboutCrew = BundlesStatusActivity.CrewCallHelper.canCallCrew()
                || BundlesStatusActivity.CrewCallHelper.hasDriverPhone();

        if (haveSomeInfoAboutCrew) {
            driverCallButton.setVisibility(VISIBLE);
            setButtonText(driverCallButton, R.string.call_and_exit_dialog_call_btn);
            setButtonIcon(driverCallButton, R.drawable.ic_phone);
        } else {
            driverCallButton.setVisibility(INVISIBLE);
        }

        closeAttrsButton.setVisibility(INVISIBLE);

        applyConstraints(haveSomeInfoAboutCrew);
    }

    /**
     * Every side is set from the left padding times 1.25, truncated to int; for example, a left
     * padding of 10 px gives 12 on all four sides.
     */
    private void enlargePadding(ImageView imageView) {
        if (imageView != null) {
            imageView.setPadding((int) (imageView.getPaddingLeft() * 1.25f), (int) (imageView.getPaddingLeft() * 1.25f), (int) (imageView.getPaddingLeft() * 1.25f), (int) (imageView.getPaddingLeft() * 1.25f));
            imageView.requestLayout();
        }
    }

    private void setCancelAction(ViewGroup orderCancelButton) {
        setClickableBackListener(orderCancelButton, this::onCancelClick);
    }

    private void setFinishAction(ViewGroup backHistoryButton) {
        setClickableBackListener(backHistoryButton, this::onFinishClick);
    }

    private void initViews() {
        // Order matters: inflate before findViews, and findViews before the setup calls, which use
        // the button fields directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bottom_view, this, true);
        findViews();

        setupCancelAction();
        setupCloseButton();
        setupFinishAction();
    }

    private void setupCloseButton() {
        // The close button is a plain Button, so its listener goes on it directly, and its click
        // is reported as onDetails.
        closeAttrsButton.setText(R.string.fragment_referral_code_checked_button);
        closeAttrsButton.setOnClickListener(this::onDetailsClick);
    }

    private void findViews() {
        this.rootView = findViewById(R.id.root_view);
        this.orderCancelButton = findViewById(R.id.order_cancel_button);
        this.driverCallButton = findViewById(R.id.driver_call_button);
        this.backHistoryButton = findViewById(R.id.back_history_button);
        this.closeAttrsButton = findViewById(R.id.close_attrs);
    }

    /**
     * An empty list counts as not completed, and null entries are skipped, so for example
     * [FINISHED, null] counts as completed.
     */
    private boolean areAllOrdersCompleted() {
        List<JaldaToOrder2> orders = JaldaToRepository.getInstance().getBundleOrders();
        boolean allCompletedStates = true;

        if (orders.isEmpty()) {
            allCompletedStates = false;
        } else {
            for (JaldaToOrder2 order : orders) {
                if (order != null && order.getState() != JaldaToStatus.FINISHED) {
                    allCompletedStates = false;
                    break;
                }
            }
        }

        return allCompletedStates;
    }

    /**
     * finished is set only when a listener took the click; with no listener the click is ignored
     * and the flag stays false.
     */
    public final void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancel();
            finished = true;
        }
    }

    public final void onDetailsClick(View view) {
        if (listener != null) {
            listener.onDetails();
        }
    }

    public final void onFinishClick(View view) {
        if (listener != null) {
            listener.onFinish();
            finished = true;
        }
    }

    public final void showBackHistoryButton() {
        backHistoryButton.setVisibility(VISIBLE);
    }

    /**
     * GONE also removes the button from layout measurement, unlike the INVISIBLE used by the state
     * methods.
     */
    public final void hideBackHistoryButton() {
        backHistoryButton.setVisibility(GONE);
    }

    public final void showBackHistoryButtonNow() {
        backHistoryButton.setVisibility(VISIBLE);
    }

    public final void hideBackHistoryButtonNow() {
        backHistoryButton.setVisibility(GONE);
    }

    /**
     * Labels sit in a child with id button_text; a group without one is left unchanged.
     */
    public void setButtonText(ViewGroup viewGroup, @StringRes int resId) {
        if (viewGroup == null) {
            return;
        }

        TextView buttonText = viewGroup.findViewById(R.id.button_text);
        if (buttonText != null) {
            buttonText.setText(resId);
        }
    }

    @Override
    public void showAlert() {
        // Each call rebuilds the state from displayType and the current repository and crew data,
        // so refresh picks up changes made since the last render.
        if (displayType == DisplayType.ORDER) {
            showOrderState();
        } else if (displayType == DisplayType.HISTORY) {
            showHistoryState();
        } else if (displayType == DisplayType.ATTRS) {
            showAttrsState();
        }
    }

    public final void applyConstraints(boolean driverCallVisible) {
        // beginDelayedTransition must come before the constraint changes so that the move from the
        // old positions to the new ones is animated.
        TransitionManager.beginDelayedTransition(rootView);
        ConstraintSet constraintSet = new ConstraintSet();
        // The set starts as a copy of the current constraints, so only the connections changed
        // below differ from them.
        constraintSet.clone(rootView);
        // Расстановка кнопок зависит от того, видны ли кнопки звонка водителю и завершения заказа
        if (driverCallVisible) {
            // The finish button shows only when finishing is allowed, a listener is set and its
            // status is exactly client_inside; the null check comes before getStatus, so a missing
            // listener is never called.
            boolean showBackHistoryButton = OrderFacade.getInstance().isOrderFinishAllowed() && listener != null &&
                    listener.getStatus().equals("client_inside");

            if (showBackHistoryButton) {
                // Three equal columns: cancel runs from the left edge to 33.3%, call sits between
                // the two guidelines, and finish runs from 66.6% to the right edge.
                constraintSet.setGuidelinePercent(R.id.guideline_start, 0.333f);
                constraintSet.setGuidelinePercent(R.id.guideline_end, 0.666f);

                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.root_view, ConstraintSet.START);
                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);

                constraintSet.connect(R.id.driver_call_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                constraintSet.connect(R.id.driver_call_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                constraintSet.connect(R.id.back_history_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                constraintSet.connect(R.id.back_history_button, ConstraintSet.END, R.id.root_view, ConstraintSet.END);

                setButtonText(backHistoryButton, R.string.bundle_state_finish_bundle);
                setButtonIcon(backHistoryButton, R.drawable.ic_confirm);

                // Visibility changes are posted to the view's message queue, so they run after
                // this method has applied the new constraints.
                backHistoryButton.post(this::showBackHistoryButton);
            } else {
                // Two buttons: with both sides tied to the same guideline, cancel is centred on
                // the 25% line and call on the 75% line.
                constraintSet.setGuidelinePercent(R.id.guideline_start, 0.25f);
                constraintSet.setGuidelinePercent(R.id.guideline_end, 0.75f);

                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);

                constraintSet.connect(R.id.driver_call_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                constraintSet.connect(R.id.driver_call_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                backHistoryButton.post(this::hideBackHistoryButton);
            }

        } else {

            boolean showBackHistoryButton = OrderFacade.getInstance().isOrderFinishAllowed() && listener != null &&
                    listener.getStatus().equals("client_inside");

            if (showBackHistoryButton) {
                // The call button is hidden here, so cancel is centred at 25% and finish at 75%.
                constraintSet.setGuidelinePercent(R.id.guideline_start, 0.25f);
                constraintSet.setGuidelinePercent(R.id.guideline_end, 0.75f);

                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.guideline_start, ConstraintSet.END);

                constraintSet.connect(R.id.back_history_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                constraintSet.connect(R.id.back_history_button, ConstraintSet.END, R.id.guideline_end, ConstraintSet.END);

                setButtonText(backHistoryButton, R.string.bundle_state_finish_bundle);
                setButtonIcon(backHistoryButton, R.drawable.ic_confirm);

                backHistoryButton.post(this::showBackHistoryButtonNow);
            } else {
                // Both guidelines sit at 0, so cancel, the only button, stretches from the left
                // edge to the right edge.
                constraintSet.setGuidelinePercent(R.id.guideline_start, 0f);
                constraintSet.setGuidelinePercent(R.id.guideline_end, 0f);

                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.START, R.id.guideline_end, ConstraintSet.START);
                constraintSet.connect(R.id.order_cancel_button, ConstraintSet.END, R.id.root_view, ConstraintSet.END);

                backHistoryButton.post(this::hideBackHistoryButtonNow);
            }
        }

        constraintSet.applyTo(rootView);
        requestLayout();
    }

    /**
     * The call action is supplied from outside, unlike cancel and finish, which are wired in
     * initViews.
     */
    public void setCallDriverClickHandler(OnClickListener listener) {
        setClickableBackListener(driverCallButton, listener);
    }

    public void setCancelButtonText(@StringRes int textRes) {
        setButtonText(orderCancelButton, textRes);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Takes effect at once; showAlert does not reset the enabled state.
     */
    public void setDriverCallEnableState(boolean enable) {
        setButtonEnabled(driverCallButton, enable);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The client has cancelled or finished from this panel, so the bundle is being closed. */
    public boolean isClosingBundle() {
        return isFinished();
    }

    public void refresh() {
        showAlert();
    }
}
