/*
 * Lets a user type a referral or promo code, checks it in the background and shows the outcome in
 * status, hint and used-code texts. User edits flow from a TextWatcher into the settings
 * processor. subscribeToInput debounces them and drops short or stale input, then checkCodeRequest
 * asks PromoCodeController. Its result runs through onCodeCheckSuccess and applyCodeResponse on
 * the main thread, while failures reach onCodeCheckError and handleCheckError. updateViewState
 * must run before the field reacts to typing, since it adds the watcher and restores stored text.
 * The pipeline and a reset timer live in disposables; the pipeline starts on attach and both are
 * cleared on detach.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.analytics.AnalyticsManager;

import io.reactivex.rxjava3.processors.PublishProcessor;

import clientinfo.ClientInfoManager;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.TextHelper;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;

import config.AuthManager;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import app.promotion.PromoCodeController;

import app.ui.base.BaseCustomView;
import androidx.core.content.ContextCompat;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Completable;

/**
 * Views are public and are read by the static accessors near the end of the class; the anonymous
 * TextWatcher in addInputWatcher uses those accessors instead of the fields directly.
 */
public class ReferralEditTextView extends BaseCustomView {

    public ImageView referralIcon;
    public ImageView removeButton;
    public TextInputLayout editLayout;
    public EditText referralEdit;
    public ProgressBar progressBar;
    public TextView statusView;
    public TextView usedView;
    public TextView hintView;
    /**
     * May be null; every call site checks it first, so no callback fires until setCodeAddListener
     * runs.
     */
    public CodeAddListener codeAddListener;
    /**
     * When true, the watcher forwards even tagged programmatic text to settings; clearNeedToCheck
     * resets it once the first debounced value reaches the pipeline.
     */
    public boolean needToCheckCode;
    /**
     * Kept so updateViewState can reapply it to the field each time a stored phone is present.
     */
    public boolean interactionEnabled = true;
    /**
     * Gates markCodeInput: a success sets it false and scheduleCodeReset sets it true again after
     * 1000 ms.
     */
    public boolean codeCheckAllowed = true;
    /**
     * Guards addInputWatcher so repeated updateViewState calls never stack watchers.
     */
    private boolean inputWatcherAdded;

    /**
     * Cleared, not disposed, on detach, so the same container accepts new subscriptions after the
     * view is attached again.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries raw field text into subscribeToInput. A PublishProcessor emits only to current
     * subscribers, so values pushed while no pipeline is subscribed, such as before attach, are
     * lost.
     */
    public final PublishProcessor<String> settings = PublishProcessor.create();

    public ReferralEditTextView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    // Text set programmatically carries this tag so the text watcher can tell it from user input
    public static boolean isNonUserEditing(final EditText text) {
        // Any other tag, or no tag at all, counts as user editing.
        return text != null
                && text.getTag() != null
                && text.getTag().equals("TAG_NON_USER_EDITING");
    }

    private void initView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Because the layout is attached to this view, root is this view, and the lookups below
        // find the inflated children.
        final View root = inflater.inflate(R.layout.layout_referral_edit_text, this, true);

        referralIcon = root.findViewById(R.id.referral_icon);
        removeButton = root.findViewById(R.id.referral_remove);
        referralEdit = root.findViewById(R.id.referral_edit);
        progressBar = root.findViewById(R.id.referral_progress);
        editLayout = root.findViewById(R.id.referral_edit_layout);
        statusView = root.findViewById(R.id.referral_status);
        usedView = root.findViewById(R.id.referral_used);
        hintView = root.findViewById(R.id.referral_hint);

        // Runs after the lookups because each helper uses a view found above.
        setupRemoveButton();
        addAllCapsFilter();
        tintIcon();
    }

    /**
     * Only shows a content message through the host activity; in any context other than
     * PermissionsActivity the call does nothing.
     */
    private void requestPermission(@StringRes int messageResId) {
        if (getContext() instanceof PermissionsActivity) {
            final PermissionsActivity activity = ((PermissionsActivity) getContext());
            activity.showContentMessageRes(messageResId);
        }
    }

    private void tintIcon() {
        BitmapUtils.setTint(referralIcon,
                ContextCompat.getColor(getContext(), R.color.accent));
    }

    /**
     * INVISIBLE, unlike GONE, keeps the hint's space in the layout while the red status is shown.
     */
    private void setClientAlreadyUsedReferralCode(@StringRes int stringRes) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(stringRes);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * Turns a checked response into UI state and listener calls, then returns it unchanged so it
     * fits the map step in checkCodeRequest. A null response changes nothing. For kind "referral"
     * the changed callback fires before the applied callback; for an unactivated promo, applied
     * fires first. Kinds other than the three named still reach the status visibility and session
     * steps.
     */
    public final CodeResponse applyCodeResponse(CodeResponse codeResponse) {
        if (codeResponse != null) {
            switch (codeResponse.getKind()) {
                case "referral":
                    final ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
                    // A client who already used a referral code only sees the used-code text; no
                    // listener call and no analytics sync happen.
                    if (clientInfo != null && clientInfo.isRefCodeFromUsersUsed()) {
                        showRefCodeUsed();
                    } else {
                        AnalyticsManager.getInstance().syncFlags();
                        showReferralBonus();
                        if (codeAddListener != null) {
                            codeAddListener.onCodeChanged();
                        }
                        if (codeAddListener != null) {
                            codeAddListener.onCodeApplied();
                        }
                        updateHintText();
                    }
                    break;
                case "promo":
                    // An activated promo shows its bonus as a day count and skips the listeners,
                    // analytics and hint update.
                    if (codeResponse.isActivated()) {
                        // The cast truncates, so a bonus of 7.9 is shown as 7.
                        showPromoBonus((int) codeResponse.getBonus());
                    } else {
                        if (codeAddListener != null) {
                            codeAddListener.onCodeApplied();
                        }
                        showPromoBonusValue((int) codeResponse.getBonus());
                        AnalyticsManager.getInstance().logEventWithBundle("on_promo_code_enter", new Bundle());
                        AnalyticsManager.getInstance().syncRemoteSettings();
                        if (codeAddListener != null) {
                            codeAddListener.onCodeChanged();
                        }
                        // The hint is refreshed only for a positive bonus; with bonus 0 it keeps
                        // whatever state it already had.
                        if (codeResponse.getBonus() > 0) {
                            updateHintText();
                        }
                    }
                    break;
                case "unknown":
                    showWrongCodeError();
                    break;
            }
            // Overrides the visibility set by the branches: with an empty field, even an error
            // just set stays hidden.
            statusView.setVisibility(TextUtils.isEmpty(referralEdit.getText()) ? GONE
                    : VISIBLE);
            // Runs for every non-null response, whatever its kind.
            AuthManager.getInstance().resetSession();
            AuthManager.getInstance().stopSession();
        }
        return codeResponse;
    }


    /**
     * The request runs on the io scheduler, and everything after observeOn runs on the main
     * thread. doOnSuccess runs onCodeCheckSuccess before map applies the response. doOnError only
     * observes, so the error still reaches handleCheckError through the pipeline.
     */
    public final Single<CodeResponse> checkCodeRequest(final String promoCode) {
        return PromoCodeController.getInstance().checkPromoCode(promoCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onCodeCheckSuccess)
                .doOnError(this::onCodeCheckError)
                .map(this::applyCodeResponse);
    }

    /**
     * With an empty field, the hint shows the controller's stored text, or hides when that text is
     * empty. With text in the field, it shows the client's maximum bonus only when that is
     * positive and useBonusMax is set; otherwise it hides.
     */
    public final void updateHintText() {
        if (TextUtils.isEmpty(referralEdit.getText())) {

            final String text = PromoCodeController.getInstance().getStoredStringU();
            hintView.setText(text);
            hintView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        } else {
            final ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (clientInfo != null && clientInfo.getBonusMax() > 0 && clientInfo.useBonusMax()) {
                final double bonusValue = clientInfo.getBonusMax();
                // Formatting happens twice: formatBonusText puts a "%.Nf" pattern into the
                // resource text, and that result is then formatted with the value itself.
                final String textFormat = formatBonusText(R.string.activity_balance_bonus_max, bonusValue);
                String bonusHint = String.format(textFormat, bonusValue);

                // A locale with a comma decimal separator would give "2,5" while formatBonusValue
                // gives "2.5"; swapping every comma for a dot lets indexOf below find the value.
                if (bonusHint.contains(",")) {
                    bonusHint = bonusHint.replace(",", ".");
                }

                // For 2.5: integral part 2, decimal part 0.5, boldValue "2.5". The span starts at
                // that text but is only as long as "2", so just the integral digits are bold. For
                // 3.0, boldValue is "3" and the whole number is bold.
                final int bonusIntegralValue = (int) bonusValue;
                final double bonusDecimalValuePart = bonusValue - bonusIntegralValue;
                final String boldValue = formatBonusValue(bonusValue, bonusDecimalValuePart);
                final int startSpan = bonusHint.indexOf(boldValue);
                final int endSpan = startSpan + String.valueOf(bonusIntegralValue).length();
                final int textColorCode = ContextCompat.getColor(getContext(), R.color.settings_text_color);

                hintView.setText(TextHelper.makeBoldColoredSpan(bonusHint, startSpan, endSpan, textColorCode));
                hintView.setVisibility(View.VISIBLE);

            } else {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With an empty field, shows the used-referral text with the controller's code, visible only
     * while a referral is available; any typed text hides it.
     */
    public final void updateUsedTextView() {
        if (TextUtils.isEmpty(referralEdit.getText())) {
            usedView.setText(getContext().getString(R.string.fragment_referral_code_ref_used, PromoCodeController.getInstance().getReferralCode()));
            usedView.setVisibility(PromoCodeController.getInstance().isReferralAvailable() ? VISIBLE : GONE);
        } else {
            usedView.setVisibility(GONE);
        }
    }

    /**
     * Builds a format string, not final text. If countDecimalPlaces gives 2, "%.2f" is substituted
     * into the resource's placeholder, and the caller formats the result again. The bonus is
     * narrowed to float before counting.
     */
    public final String formatBonusText(@StringRes int textRes, double bonus) {
        final String format = getResources().getString(textRes);
        final String numbers = "%." + NumberUtils2.countDecimalPlaces((float) bonus) + "f";
        return String.format(format, numbers);
    }

    /**
     * Whole values drop the ".0": 3.0 gives "3", and 3.25 gives "3.25". The result must match the
     * hint text for the bold span to be found.
     */
    public final String formatBonusValue(double bonusValue, double bonusDecimalPart) {
        return bonusDecimalPart == 0 ? String.valueOf((int) bonusValue) : String.valueOf(bonusValue);
    }

    /**
     * The field is cleared without the non-user tag, so an added watcher forwards the empty string
     * and hides the status. updateViewState then restores stored text for a user with a stored
     * phone.
     */
    @Override
    public void showAlert() {
        referralEdit.setText("");
        statusView.setText("");
        statusView.setVisibility(View.GONE);
        updateViewState();
    }

    /**
     * Runs before applyCodeResponse for every successful check. The hint is cleared here and
     * rebuilt later by applyCodeResponse for some outcomes.
     */
    public final void onCodeCheckSuccess(CodeResponse codeResponse) {
        progressBar.setVisibility(View.GONE);
        hintView.setText(null);
        hintView.setVisibility(View.GONE);
        // Only referral codes log the code value; promo codes are counted by markCodeInput alone.
        if (codeResponse.getKind().equals("referral")) {
            sendReferralApplied(codeResponse);
        }
        markCodeInput();
    }

    /**
     * Only a blocked account is handled here, by asking the listener for authorization; the error
     * itself continues to handleCheckError.
     */
    public final void onCodeCheckError(Throwable error) {
        if (error instanceof AuthCooldownHelper.AccountBlockedException) {
            if (codeAddListener != null) {
                codeAddListener.onAuthRequired();
            }
        }
    }

    public final void allowCodeCheck() {
        codeCheckAllowed = true;
    }

    /**
     * The untagged setText("") lets the watcher forward the empty input. The controller refresh
     * then runs before the listeners are told of the change.
     */
    public final void onClearClicked(View view) {
        referralEdit.setText("");
        PromoCodeController.getInstance().refresh();
        if (codeAddListener != null) {
            codeAddListener.onCodeChanged();
        }
        if (codeAddListener != null) {
            codeAddListener.onCodeApplied();
        }
    }

    /**
     * Takes the emitted input only to match doOnNext; it just resets the text colour.
     */
    public final void onInputReset(String codeLength) {
        resetInputColor();
    }

    /**
     * From here on, tagged programmatic text is no longer forwarded until setNeedToCheckCode(true)
     * is called again.
     */
    public final void clearNeedToCheck(String s) {
        needToCheckCode = false;
    }

    /**
     * Shown before the 2000 ms wait, so the spinner covers the delay as well as the request.
     */
    public final void showProgress(String s) {
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Error messages are matched against fixed codes, and each code selects one status text. The
     * values are distinct, so at most one branch runs. With a null message, the UI steps are
     * skipped; with a null throwable, resubscription is skipped too. Progress is still hidden and
     * the error is logged.
     */
    public final void handleCheckError(Throwable throwable) {
        // Any other message, and a null message, leave the status unchanged, but the pipeline is
        // still resubscribed.
        if (throwable != null) {
            final String message = throwable.getMessage();
            if (message != null) {
                if (throwable.getMessage().equals("170")) {
                    setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_170);
                } else if (throwable.getMessage().equals("171")) {
                    setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_171);
                } else if (throwable.getMessage().equals("172")) {
                    setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_172);
                } else if (throwable.getMessage().equals("173")) {
                    setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_173);
                } else if (throwable.getMessage().equals("137")) {
                    showDateExpiredError();
                } else if (throwable.getMessage().equals("138")) {
                    showMaxApplyError();
                } else if (throwable.getMessage().equals("139")) {
                    showMaxApplyForUserError();
                } else if (throwable.getMessage().equals("168")) {
                    showPromoNotAllowed();
                }
                if (throwable.getMessage().equals("110")) {
                    showWrongCodeError();
                }
            }
            // The failed stream has terminated, so input is observed again
            subscribeToInput();
        }
        progressBar.setVisibility(View.GONE);
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * At most one on_code_input event per window. Successes at 0 ms and 600 ms log once; one at
     * 1200 ms logs again, because the timer reopened the gate at 1000 ms.
     */
    public final void markCodeInput() {
        if (codeCheckAllowed) {
            codeCheckAllowed = false;
            AnalyticsManager.getInstance().logEventWithBundle("on_code_input", new Bundle());
            scheduleCodeReset();
        }
    }

    public final void sendReferralApplied(CodeResponse response) {
        final Bundle bundle = new Bundle();
        bundle.putString("referral_code", response.getCode());
        AnalyticsManager.getInstance().logEventWithBundle("on_ref_code_apply", bundle);
    }

    /**
     * The timer is held in disposables, so detaching within that second cancels it and
     * codeCheckAllowed stays false for this instance.
     */
    public final void scheduleCodeReset() {
        final Disposable subscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::allowCodeCheck,
                        ErrorLogger.getInstance()::logError
                );
        disposables.add(subscription);
    }

    public final void addInputWatcher() {
        // Only the first call adds the watcher. updateViewState calls this every time it runs with
        // a stored phone.
        if (inputWatcherAdded) {
            return;
        }
        inputWatcherAdded = true;
        referralEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            // Runs on every change, including programmatic text, so any error colour is reset
            // before the new text appears.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                getEditText(ReferralEditTextView.this).setTextColor(
                        ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // User edits always pass; tagged programmatic text passes only while
                // needToCheckCode is set. The tag is visible here because setText calls watchers
                // synchronously while setNonUserText holds the tag.
                if (!checkNonUserEditing(getEditText(ReferralEditTextView.this)) || isNeedToCheckCode(ReferralEditTextView.this)) {
                    getHintView(ReferralEditTextView.this).setVisibility(View.VISIBLE);
                    final String input = s.toString();
                    // Raw text goes to the pipeline on each keystroke; subscribeToInput does the
                    // debouncing.
                    getSettings(ReferralEditTextView.this).onNext(input);
                    updateUsedText(ReferralEditTextView.this);
                    if (input.isEmpty()) {
                        updateHintOnEmpty(ReferralEditTextView.this);
                    }
                    final String statusViewText = getStatusView(ReferralEditTextView.this).getText().toString();
                    // The status is compared by its text because no separate state records which
                    // message it shows. Only empty input or one of these five error texts hides
                    // it; bonus texts, the used-code errors and promo-not-allowed stay until they
                    // are replaced.
                    if (input.isEmpty() || statusViewText.equals(getResources().getString(R.string.promocode_max_apply_error)) ||
                            statusViewText.equals(getResources().getString(R.string.promocode_valid_date_passed_error)) ||
                            statusViewText.equals(getResources().getString(R.string.code_max_apply_error)) ||
                            statusViewText.equals(getResources().getString(R.string.code_max_apply_for_user_error)) ||
                            statusViewText.equals(getResources().getString(R.string.fragment_referral_code_wrong_value))) {
                        getStatusView(ReferralEditTextView.this).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Existing filters, such as any from the layout, are kept and AllCaps is appended. setFilters
     * replaces the whole array, so the current filters must be copied first.
     */
    public final void addAllCapsFilter() {
        final List<InputFilter> filters = new ArrayList<>(Arrays.asList(referralEdit.getFilters()));
        filters.add(new InputFilter.AllCaps());
        final InputFilter[] array = new InputFilter[filters.size()];
        filters.toArray(array);
        referralEdit.setFilters(array);
    }

    /**
     * Restores the field from the controller, and the first match wins: an invite promo's stored
     * text, a selected code with its bonus, a referral state, or empty text. All of this text is
     * tagged, so the watcher ignores it.
     */
    public final void restoreInputState() {
        final PromoCodeController promoCodeController = PromoCodeController.getInstance();

        if (PromoCodeController.getInstance().isInvitePromoSet()) {
            setNonUserText(referralEdit, promoCodeController.getStoredStringW());
            // The watcher skipped the tagged text, so the invite code is pushed into settings
            // directly to be checked.
            settings.onNext(promoCodeController.getStoredStringW());
        } else if (promoCodeController.isCodeSelected()) {
            setNonUserText(referralEdit, promoCodeController.getSelectedCode());
            final PromoCode promoCode = PromoCodeController.getInstance().findPromoCode(promoCodeController.getSelectedCode());
            // A selected code with no matching PromoCode counts as bonus 0 and shows the no-bonus
            // text.
            final int bonus = promoCode != null ? (int) promoCode.getNumberValue() : 0;
            showPromoBonusValue(bonus);
        } else if ("referral".equals(promoCodeController.getPromoType())) {
            // A still-available referral means none is applied, so the field starts empty;
            // otherwise the stored code and its bonus are shown.
            if (promoCodeController.isReferralAvailable()) {
                setNonUserText(referralEdit, "");
                resetInputColor();
            } else {
                setNonUserText(referralEdit, promoCodeController.getStoredStringW());
                showReferralBonus();
            }
        } else {
            setNonUserText(referralEdit, "");
            resetInputColor();
        }
    }

    /**
     * The tag is set only for the duration of setText. Watcher callbacks run inside that call and
     * see it; later edits do not.
     */
    public final void setNonUserText(EditText edit, String text) {
        edit.setTag("TAG_NON_USER_EDITING");
        edit.setText(text);
        edit.setTag(null);
        edit.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    /**
     * Without a stored phone, the controls are disabled, the texts are hidden, and tapping the
     * layout shows the auth message. With one, the field follows interactionEnabled and the
     * watcher is added once. Stored text is then restored before the used and hint texts, since
     * both depend on whether the field is empty.
     */
    public final void updateViewState() {
        editLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));

        if (!AuthManager.getInstance().hasStoredPhone()) {

            editLayout.setOnClickListener(this::onNotAuthorizedClick);

            editLayout.setEnabled(false);
            referralEdit.setEnabled(false);
            statusView.setVisibility(View.GONE);
            usedView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);

        } else {

            editLayout.setEnabled(true);
            referralEdit.setEnabled(interactionEnabled);

            addInputWatcher();
            restoreInputState();
            updateUsedTextView();
            updateHintText();
        }
    }

    public final void setupRemoveButton() {
        removeButton.setOnClickListener(this::onClearClicked);
    }

    public final void onNotAuthorizedClick(View view) {
        requestPermission(R.string.auth_required);
    }

    /**
     * Stages run in order: reset the colour, clear needToCheckCode, keep input of at least 3
     * characters, show progress, wait 2000 ms, drop input that no longer matches the field, hide
     * progress, check the code. This runs on attach
     * and again after each handled error.
     */
    public final void subscribeToInput() {
        // Trace for typing "ABC": 500 ms after the last key, the colour reset and flag clear run,
        // length 3 passes and progress shows. If nothing else arrives within 2000 ms and the field
        // still reads "ABC", the check starts. "AB" would stop at the length filter after the
        // first two steps. switchMapSingle drops an in-flight check when a newer value arrives,
        // and onBackpressureLatest keeps only the newest pending value. doOnTerminate hides
        // progress only when the stream ends.
        final Disposable subscription = settings
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onInputReset)
                .doOnNext(this::clearNeedToCheck)
                .filter(ReferralEditTextView::isLongEnough)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showProgress)
                .debounce(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(this::isCurrentInput)
                .doOnTerminate(this::hideProgress)
                .switchMapSingle(this::checkCodeRequest)
                .subscribe(ReferralEditTextView::onCodeResponse, this::handleCheckError);
        disposables.add(subscription);
    }

    public final void showPromoNotAllowed() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.clien_cant_user_promo_codes);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * Does nothing because checkCodeRequest has already applied the response in its side effects
     * and map.
     */
    public static void onCodeResponse(CodeResponse codeResponse) {
    }

    /**
     * The minimum length is 3: "AB" is dropped and "ABC" passes.
     */
    public static boolean isLongEnough(String codeLength) {
        return codeLength.length() >= 3;
    }

    /**
     * Compares case-insensitively against the live field. A value the user has since edited, say
     * "ABC" when the field reads "ABCD", is dropped and its spinner hidden, since no request will
     * follow.
     */
    private boolean isCurrentInput(String code) {
        final boolean current = code.equalsIgnoreCase(referralEdit.getText().toString());
        if (!current) {
            hideProgress();
        }
        return current;
    }

    public final void resetInputColor() {
        referralEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pipeline exists only while the view is attached, so input pushed into settings
        // earlier is not checked.
        subscribeToInput();
    }

    @Override
    public void onDetachedFromWindow() {
        hideKeyboard(referralEdit);
        if (disposables != null) {
            // Disposes the pipeline, any in-flight check and the reset timer; onAttachedToWindow
            // builds a fresh pipeline.
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    public final void showMaxApplyError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.code_max_apply_error);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    public final void showMaxApplyForUserError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.code_max_apply_for_user_error);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * The bold span covers the first occurrence of the number in the formatted text; for example,
     * 7 bolds the first "7". Zero or less shows the no-bonus text.
     */
    public final void showPromoBonus(int promoDaysCount) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (promoDaysCount > 0) {
            String promoText = String.format(getContext().getString(R.string.code_promo_bonus_present_value), promoDaysCount);
            String promoValue = String.valueOf(promoDaysCount);
            int startSpan = promoText.indexOf(promoValue);
            int endSpan = startSpan + promoValue.length();
            final int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);

            statusView.setText(TextHelper.makeBoldColoredSpan(promoText, startSpan, endSpan, color));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as showPromoBonus, but with the bonus-value template.
     */
    public final void showPromoBonusValue(int promoBonusValue) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (promoBonusValue > 0) {
            String promoText = String.format(getContext().getString(R.string.fragment_referral_code_promo_bonus_value), promoBonusValue);
            String promoValue = String.valueOf(promoBonusValue);
            int startSpan = promoText.indexOf(promoValue);
            int endSpan = startSpan + promoValue.length();
            final int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);

            statusView.setText(TextHelper.makeBoldColoredSpan(promoText, startSpan, endSpan, color));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusView.setVisibility(View.VISIBLE);
    }

    public void setCodeAddListener(CodeAddListener codeAddListener) {
        this.codeAddListener = codeAddListener;
    }

    public void setInteractionEnabled(boolean isInteractionEnabled) {
        interactionEnabled = isInteractionEnabled;
        referralEdit.setEnabled(interactionEnabled);
    }

    /**
     * A referral that is no longer available counts as applied: the stored value is shown and the
     * promo is marked ready. While a referral is still available, the code is treated as wrong.
     */
    public final void showReferralBonus() {
        if (!PromoCodeController.getInstance().isReferralAvailable()) {
            statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            final String text = getContext().getString(R.string.code_ref_value_present);
            statusView.setText(String.format(text, PromoCodeController.getInstance().getStoredStringO()));
            statusView.setVisibility(View.VISIBLE);
            PromoCodeController.getInstance().setPromoReady(true);
        } else {
            showWrongCodeError();
        }
    }

    public final void showRefCodeUsed() {
        final String refUsedText = getContext().getString(
                R.string.fragment_referral_code_ref_used,
                PromoCodeController.getInstance().getReferralCode());
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(refUsedText);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    public final void showDateExpiredError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.promocode_valid_date_passed_error);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    public final void showWrongCodeError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.fragment_referral_code_wrong_value);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * Set true before programmatic text that should still be checked; the pipeline clears it when
     * the next debounced value arrives.
     */
    public void setNeedToCheckCode(boolean needToCheckCode) {
        this.needToCheckCode = needToCheckCode;

    }

    /**
     * Callbacks run on the main thread from applyCodeResponse, onClearClicked and
     * onCodeCheckError.
     */
    public interface CodeAddListener {

        void onCodeApplied();

        void onCodeChanged();

        void onAuthRequired();
    }

    /**
     * These static accessors give the anonymous TextWatcher in addInputWatcher access to this
     * view's fields.
     */
    public static EditText getEditText(final ReferralEditTextView referralEditTextView) {
        return referralEditTextView.referralEdit;
    }

    public static TextView getHintView(final ReferralEditTextView referralEditTextView) {
        return referralEditTextView.hintView;
    }
    public static TextView getStatusView(final ReferralEditTextView referralEditTextView) {
        return referralEditTextView.statusView;
    }
    public static PublishProcessor<String> getSettings(final ReferralEditTextView referralEditTextView) {
        return referralEditTextView.settings;
    }
    public static boolean isNeedToCheckCode(final ReferralEditTextView referralEditTextView) {
        return referralEditTextView.needToCheckCode;
    }

    public static void updateHintOnEmpty(final ReferralEditTextView referralEditTextView) {
        referralEditTextView.updateHintText();
    }

    public static void updateUsedText(final ReferralEditTextView referralEditTextView) {
        referralEditTextView.updateUsedTextView();
    }
    public static boolean checkNonUserEditing(final EditText editText) {
        return isNonUserEditing(editText);
    }
}
