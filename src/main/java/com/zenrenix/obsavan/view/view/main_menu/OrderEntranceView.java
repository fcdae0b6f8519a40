/*
 * Edits the entrance, apartment and comment of the order's departure address, under an address
 * summary. showAlert copies the departure address from OrderFacade into the fields.
 * isPriorOrderAllowed shows the entrance input and isBonusEnabled shows the apartment input.
 * saveOrderData writes the fields back into the same address object, both from onDone and on
 * detach. When pre-order is on and the entrance is empty, Done and back can open a dialog that
 * asks for an entrance. The comment's text watcher and editor listener are attached only while the
 * view is in a window.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import dialog.ObsavanBaseDialog;

import com.zenrenix.obsavan.view.activities.base.BaseActivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.NumberUtils2;

import app.ui.base.BaseCustomView;
import app.ui.base.BasicTextFilter;

import app.analytics.AnalyticsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderEntranceView extends BaseCustomView implements CompoundNumericTextView.ActionListener {
    public TextInputLayout commentLayout;
    public CompoundNumericTextView entranceView;
    public CompoundNumericTextView apartmentView;
    public CompoundSimpleTextView addressView;
    public TextInputEditText commentView;
    public ImageView clearCommentButton;
    public OrderEntranceListener listener;
    public TextWatcher textWatcher;
    public TextView.OnEditorActionListener editorActionListener;
    /**
     * Gates the onEntranceCleared calls made by onDone and by the dialog's dismiss button; true by
     * default.
     */
    public boolean canSendFinishViewEvent = true;

    public OrderEntranceView(Context context) {
        super(context);
        init();
    }

    /**
     * The watcher and editor listener are only created here. onAttachedToWindow attaches them and
     * onDetachedFromWindow removes them.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);
        initAddressView();
        findViews();
        setClearButtonListener();
        addInputFilters();
        setFocusListeners();
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    public final void initAddressView() {
        addressView = findViewById(R.id.address_view);

        addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        addressView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
        addressView.setInteractable(true);
        addressView.showAlert();

        addressView.setOnClickListener(v -> onAddressClicked(v));
    }

    private void findViews() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentView = findViewById(R.id.order_comment);

        commentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Sets the keyboard type without replacing the field's other input handling, and keeps the
        // Done key, so Done reaches handleEditorAction.
        commentView.setRawInputType(InputType.TYPE_CLASS_TEXT);

        clearCommentButton = findViewById(R.id.clear_comment);

        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        // Both numeric inputs report to this view through ActionListener, whose onDone saves the
        // form.
        entranceView.setListener(this);
        entranceView.setNumericInput();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.setNumericInput();
    }

    /**
     * Puts the caret after existing text when the comment gains focus, so typing appends.
     */
    public final void onCommentFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && commentView.getText() != null) {
            commentView.setSelection(commentView.getText().length());
        }
    }

    /**
     * Gaining focus logs an edit event; losing it logs fill or remove, depending on whether the
     * entrance now has content.
     */
    public final void onEntranceFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            AnalyticsManager.getInstance().logEventWithBundle("on_entrance_edit", new Bundle());
        } else {
            String entrance = entranceView.getContent();

            if (!entrance.isEmpty()) {
                AnalyticsManager.getInstance().logEventWithBundle("on_entrance_fill", new Bundle());
            } else {
                AnalyticsManager.getInstance().logEventWithBundle("on_entrance_remove", new Bundle());
            }
        }
    }

    private void setFocusListeners() {
        commentView.setOnFocusChangeListener((v, hasFocus) -> onCommentFocusChanged(v, hasFocus));
        entranceView.getEditableView().setOnFocusChangeListener((v, hasFocus) -> onEntranceFocusChanged(v, hasFocus));
    }

    public final void onAddressClicked(View v) {
        if (listener != null) {
            listener.onAddressInfoClicked();
        }
    }

    public final void clearComment(View view) {
        commentView.setText(null);
    }

    public final void setClearButtonListener() {
        clearCommentButton.setOnClickListener(this::clearComment);
    }

    /**
     * Appends BasicTextFilter after the filters the field already has, so filters set in the
     * layout still apply.
     */
    private void addInputFilters() {
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(commentView.getFilters()));

        filters.add(new BasicTextFilter());

        InputFilter[] array = new InputFilter[filters.size()];
        filters.toArray(array);

        commentView.setFilters(array);
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the comment has text.
                if (s != null && !s.toString().isEmpty()) {
                    clearCommentButton.setVisibility(VISIBLE);
                } else {
                    clearCommentButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void addTextWatcher() {
        commentView.addTextChangedListener(textWatcher);
    }

    private void removeTextWatcher() {
        commentView.removeTextChangedListener(textWatcher);
    }

    public void onEnterEntranceClicked() {
        // Posts to the current thread's looper, so the focus work runs after the dialog button
        // callback returns.
        new Handler().post(this::onEntranceFocusDelayed);
    }

    private void showApartmentInput() {
        if (OrderFacade.getInstance().isBonusEnabled()) {
            apartmentView.showAlert();
        }
    }

    private void updateVisibility() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        entranceView.setVisibility(orderFacade.isPriorOrderAllowed() ? VISIBLE : GONE);
        apartmentView.setVisibility(orderFacade.isBonusEnabled() ? VISIBLE : GONE);
        // The comment field shows when at least one of the two numeric inputs is shown.
        commentLayout.setVisibility(orderFacade.isPriorOrderAllowed() || orderFacade.isBonusEnabled() ? VISIBLE : GONE);
    }

    public final void setEntranceApartmentActions() {
        entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
        apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
        // Runs the Done action right away; once the editor listener is attached, this reaches
        // handleEditorAction as if Done had been pressed.
        commentView.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // Numbers that do not parse are stored as null
    public final void saveOrderData() {
        // Writes nothing while the view is not shown.
        if (!isShown()) {
            return;
        }

        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();

        if (address != null) {
            String entranceNumber = entranceView.getContent() != null
                    ? entranceView.getContent().trim() : null;

            String apartmentNumber = apartmentView.getContent() != null
                    ? apartmentView.getContent().trim() : null;

            String comment = commentView.getText() != null
                    ? commentView.getText().toString().trim() : null;

            // The entrance is kept only when it parses and prior orders are allowed; otherwise it
            // is cleared. For example, " 3 " is stored as "3".
            if (NumberUtils2.parseIntOrDefault(entranceNumber) != -1 && OrderFacade.getInstance().isPriorOrderAllowed()) {
                address.setEntranceNumber(entranceNumber);
            } else {
                address.setEntranceNumber(null);
            }

            if (NumberUtils2.parseIntOrDefault(apartmentNumber) != -1 && OrderFacade.getInstance().isBonusEnabled()) {
                address.setApartmentNumber(apartmentNumber);
            } else {
                address.setApartmentNumber(null);
            }

            // The comment is written only when one of the inputs is enabled; otherwise the address
            // keeps its earlier comment.
            if (OrderFacade.getInstance().isPriorOrderAllowed() || OrderFacade.getInstance().isBonusEnabled()) {
                address.setComment(comment);
            }
        }
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (TextView v, int actionId, KeyEvent event) -> {
            return handleEditorAction(v, actionId, event);
        };
    }

    private void removeEditorActionListener() {
        commentView.setOnEditorActionListener(null);
    }

    private void setEditorActionListener() {
        commentView.setOnEditorActionListener(editorActionListener);
    }

    private void showEntranceInput() {
        if (OrderFacade.getInstance().isPriorOrderAllowed()) {
            entranceView.showAlert();
        }
    }

    public final void updateCommentFromOrder() {
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();

        if (address != null) {
            commentView.setText(address.getComment());
            clearCommentButton.setVisibility(!TextUtils.isEmpty(address.getComment())
                    ? VISIBLE
                    : GONE);
        } else {
            commentView.setText(null);
            clearCommentButton.setVisibility(GONE);
        }

        commentLayout.setHint(R.string.order_comment_hint);
    }

    public final void focusEntranceWithKeyboard() {
        entranceView.requestFocus();
        toggleKeyboard();
    }

    public final void requestEntranceFocus() {
        entranceView.requestFocus();
        toggleKeyboard();
    }

    /**
     * On Done, with pre-order on and an empty entrance, the form is not saved; the dialog opens
     * only if the listener requires an entrance. Returning false lets TextView also run its
     * default Done handling.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (OrderFacade.getInstance().isPreOrderEnabled()
                    && TextUtils.isEmpty(entranceView.getContent())) {
                if (listener != null && listener.isEntranceRequired()) {
                    showEntranceRequiredDialog();
                    hideKeyboard(entranceView);
                }
            } else {
                onDone();
            }
        }

        return false;
    }

    /**
     * Tells the listener first, then waits 750 ms before moving focus to the entrance and toggling
     * the keyboard.
     */
    public final void onEntranceFocusDelayed() {
        if (listener != null) {
            listener.onEntranceFocusRequested();
        }

        entranceView.postDelayed(() -> requestEntranceFocus(), 750);
    }

    /**
     * Requires the context to be a BaseActivity. The dialog cannot be cancelled, so the user must
     * either enter an entrance or dismiss it.
     */
    public void showEntranceRequiredDialog() {
        new ObsavanBaseDialog.DialogBuilder((BaseActivity) getContext())
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.address_editable_entrance_required_dialog_msg)
                .setButton0Res(R.string.enter_entrance_msg, this::onEnterEntranceClicked)
                .setButton3Res(R.string.app_error_dialog_btn, this::onEntranceDialogDismissed)
                .setCancelable(false)
                .build(null);
    }

    /**
     * Dismissing clears the stored entrance before reporting the form as finished.
     */
    public void onEntranceDialogDismissed() {
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
        if (address != null) {
            address.setEntranceNumber(null);
        }
        if (listener != null && canSendFinishViewEvent) {
            listener.onEntranceCleared();
        }
    }

    public void postRequestEntranceFocus() {
        entranceView.post(() -> focusEntranceWithKeyboard());
    }

    public void updateAddressFromOrder() {
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
        if (address != null) {
            addressView.setInitialAddress(address);
            addressView.showAlert();
        }
    }

    /**
     * With pre-order on, an empty entrance and the view shown, back is always consumed, even when
     * no dialog appears. Otherwise the form is saved, and back counts as handled only while the
     * view is attached.
     */
    public boolean handleBack() {
        if (OrderFacade.getInstance().isPreOrderEnabled()
                && TextUtils.isEmpty(entranceView.getContent())
                && isShown()) {
            if (listener != null && listener.isEntranceRequired()) {
                showEntranceRequiredDialog();
                hideKeyboard(entranceView);
            }
            return true;
        } else {
            onDone();
            return isAttachedToWindow();
        }
    }

    // False while a pre-order still requires an entrance number
    public boolean isEntranceSatisfied() {
        // Checked in order: true if pre-order is off, if the entrance is filled, if there is no
        // listener, or if the listener does not require an entrance.
        return !OrderFacade.getInstance().isPreOrderEnabled()
                || !TextUtils.isEmpty(entranceView.getContent())
                || listener == null
                || !listener.isEntranceRequired();
    }

    @Override
    public void showAlert() {
        // Fills the address and inputs before updateVisibility sets which of them show; the IME
        // actions are set last.
        updateAddressFromOrder();
        showEntranceInput();
        showApartmentInput();
        updateCommentFromOrder();
        updateVisibility();
        setEntranceApartmentActions();
    }

    @Override
    public void onDone() {
        // Saves and reports only while the view is shown and a departure address exists.
        if (isShown() && OrderFacade.getInstance().getDepartureAddress() != null) {
            saveOrderData();
            if (listener != null && canSendFinishViewEvent) {
                listener.onEntranceCleared();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach adds the watcher once, and detach removes it, so re-attaching does not stack
        // duplicate watchers.
        addTextWatcher();
        setEditorActionListener();
    }

    @Override
    public void onDetachedFromWindow() {
        // Saves before the listeners are removed; saveOrderData still skips the write if the view
        // is no longer shown.
        saveOrderData();
        removeTextWatcher();
        removeEditorActionListener();

        super.onDetachedFromWindow();
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    public void setListener(OrderEntranceListener listener) {
        this.listener = listener;
    }

    public interface OrderEntranceListener {
        void onEntranceCleared();

        void onAddressInfoClicked();

        void onEntranceFocusRequested();

        boolean isEntranceRequired();
    }

}
