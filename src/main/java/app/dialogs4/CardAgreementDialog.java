/*
 * Shows a payment-card agreement: ticking the checkbox, or tapping the prompt, enables OK, and a
 * link lets the user read the agreement. The link label comes from PaymentManager. The target is
 * fetched through PaymentManager's cards loader on the first tap, stored in link, and then opened
 * either in an external viewer for http targets or in AgreementActivity. While the fetch runs, the
 * progress bar shows and setControlsEnabled(false) blocks input, and both load callbacks lift that
 * block. OK hands agreementCode to the listener, and other closes reach listener.onDismiss through
 * onDismiss unless notifyOnDismiss was cleared first.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.AgreementActivity;

import logging.ErrorLogger;
import app.payment.PaymentManager;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class CardAgreementDialog extends DialogFragmentBase {
    /**
     * Callbacks to the host. onMessage receives string resource ids for user-facing messages,
     * onConfirmWithCode is reached only from OK, and onConfirm only from cancel.
     */
    public interface AgreementListener {
        void onMessage(@StringRes final int messageId);

        void onDismiss();

        void onConfirmWithCode(final String paymentCode);

        void onConfirm();
    }

    /**
     * Link text colours: normal after setup, visited after an http intent was started, and
     * disabled in bindLink and after a failed launch.
     */
    public static final int hyperlinkColorRes = R.color.hyperlink_color;
    public static final int hyperlinkVisitedColorRes = R.color.hyperlink_visited_color;
    public static final int disabledColorRes = R.color.disabled_marker_color;

    public TextView promptView;
    public TextView linkView;

    public TextView okButton;
    public View cancelButton;

    /**
     * Its checked state gates OK in setControlsEnabled, canAccept and enableButtons.
     */
    public AppCompatCheckBox checkBox;

    public ProgressBar progressBar;
    /**
     * Made visible by setControlsEnabled(false) and hidden again by setControlsEnabled(true).
     */
    public View controlsLock;
    /**
     * Passed unchanged to onConfirmWithCode; it is null unless setAgreementCode was called.
     */
    public String agreementCode;
    /**
     * Null or empty until onLinkLoaded stores the trimmed loader result; onLinkTouchEvent uses
     * that emptiness to choose between loading and opening.
     */
    public String link;
    public AgreementListener listener;
    /**
     * An OK press that canAccept allows clears this. The dismiss that follows then skips
     * listener.onDismiss.
     */
    public boolean notifyOnDismiss = true;

    /**
     * The pending cards-loader request from loadLink, kept so onDismiss can dispose it.
     */
    @Nullable
    public Disposable subscription;

    public CardAgreementDialog() {
        super();
    }

    /**
     * findViewById returns null for an id the layout lacks, which is why most bind methods check
     * their view first.
     */
    private void bindViews(View root) {
        checkBox = root.findViewById(R.id.card_agreement_check);
        promptView = root.findViewById(R.id.card_agreement_prompt);
        linkView = root.findViewById(R.id.card_agreement_link);
        okButton = root.findViewById(R.id.card_agreement_ok);
        cancelButton = root.findViewById(R.id.card_agreement_cancel);
        progressBar = root.findViewById(R.id.card_agreement_link_progress);
        controlsLock = root.findViewById(R.id.controls_lock);
    }

    /**
     * Disabling blocks both buttons and fades them to half opacity. OK's alpha follows enable
     * alone, so while enabled an unticked OK stays fully opaque but unclickable.
     */
    public final void setControlsEnabled(boolean enable) {
        controlsLock.setVisibility(enable ? View.GONE : View.VISIBLE);

        // OK stays disabled until the checkbox is ticked.
        boolean okEnabled = enable && checkBox != null && checkBox.isChecked();
        okButton.setEnabled(okEnabled);
        okButton.setClickable(okEnabled);
        okButton.setFocusable(okEnabled);
        okButton.setAlpha(enable ? 1 : 0.5f);

        cancelButton.setEnabled(enable);
        cancelButton.setClickable(enable);
        cancelButton.setFocusable(enable);
        cancelButton.setAlpha(enable ? 1 : 0.5f);
    }


    /**
     * Order matters: bindLink paints the link in the disabled colour and the setLinkColor call
     * below repaints it as a normal hyperlink. setControlsEnabled(true) runs last, so OK starts
     * disabled unless the checkbox is already ticked.
     */
    private void setupViews() {
        enableAgreement();
        bindCheckBox();
        bindLink();
        bindButtons();
        bindPrompt();

        setLinkColor(hyperlinkColorRes);
        // Lets the prompt text scroll when it is longer than the view.
        promptView.setMovementMethod(new ScrollingMovementMethod());

        setControlsEnabled(true);
    }

    /**
     * Bitwise OR sets only the underline bit and keeps the other paint flags; removeLinkUnderline
     * clears just that bit with AND NOT.
     */
    public final void underlineLink() {
        int flags = linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG;
        linkView.setPaintFlags(flags);
    }

    public final void removeLinkUnderline() {
        int flags = linkView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
        linkView.setPaintFlags(flags);
    }

    /**
     * Underlines the link while a finger is down and removes it on lift, as press feedback; other
     * actions such as MOVE leave the flags unchanged.
     */
    public final void updateLinkUnderline(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            underlineLink();
        } else if (action == MotionEvent.ACTION_UP) {
            removeLinkUnderline();
        }
    }

    /**
     * Returns without changes unless all five views were found; otherwise OK is greyed and
     * blocked, and the checkbox and prompt are enabled.
     */
    public final void enableAgreement() {
        if (checkBox == null || linkView == null || okButton == null || cancelButton == null || promptView == null) {
            return;
        }
        updateOkButton(false);

        checkBox.setEnabled(true);
        promptView.setEnabled(true);
    }

    /**
     * Keeps OK in step with the checkbox: ticking gives it the accent colour and makes it
     * clickable, unticking greys and blocks it.
     */
    public final void onCheckChanged(CompoundButton v, boolean isChecked) {
        updateOkButton(isChecked);
    }

    // Opens the agreement link, loading it first if it is not known yet
    public final boolean onLinkTouchEvent(View v, MotionEvent event) {
        updateLinkUnderline(event);
        // Returning true below consumes the DOWN event, which is what lets this listener receive
        // the matching UP. On UP with no link yet, the progress bar and disabled controls cover
        // the fetch until onLinkLoaded or onLoadError undoes both.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (link == null || link.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                setControlsEnabled(false);
                loadLink();
            } else
                openLink();
        }
        return true;
    }

    /**
     * Reports through listener.onConfirm and then dismisses; notifyOnDismiss is still true here,
     * so onDismiss also calls listener.onDismiss afterwards.
     */
    public final void onCancelClick(View v) {
        if (listener != null) {
            listener.onConfirm();
        }
        dismissDialog();
    }

    public final void onOkClick(View v) {
        // Requires a listener, a ticked checkbox and a live dialog. Otherwise the press does
        // nothing.
        if (canAccept()) {
            notifyOnDismiss = false;
            if (listener != null) {
                listener.onConfirmWithCode(agreementCode);
            }
            dismissDialog();
        }
    }

    public final void onPromptClick(View v) {
        toggleCheck();
    }

    /**
     * Fetches on an IO thread and delivers the result or error on the main thread, since both
     * callbacks change views.
     */
    public final void loadLink() {
        subscription = PaymentManager.getInstance().getCardsLoader()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(link -> onLinkLoaded((String) link), error -> onLoadError((Throwable) error));
    }

    /**
     * Restores the controls and hides progress. link stays empty, so the next tap on the link
     * starts another load; the failure goes to the listener as a message and to the error log.
     */
    public final void onLoadError(Throwable throwable) {
        setControlsEnabled(true);
        progressBar.setVisibility(View.GONE);
        setLinkColor(hyperlinkColorRes);
        showLoadError();
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Hides progress and re-enables controls before acting on the result. The emptiness check
     * reads the parameter as received, while openLink reads the trimmed field, so a result of only
     * spaces passes here and then reaches showLoadError inside openLink.
     */
    public final void onLinkLoaded(String link) {
        progressBar.setVisibility(View.GONE);
        saveLink(link);
        setLinkColor(hyperlinkColorRes);
        setControlsEnabled(true);
        enableButtons();
        if (!TextUtils.isEmpty(link)) {
            openLink();
        } else {
            if (listener != null) {
                listener.onMessage(R.string.card_agrement_empty_link);
            }
        }
    }

    /**
     * Chooses by prefix. A target starting with "http" goes to an external ACTION_VIEW handler and
     * the link is recoloured as visited; if starting it throws, for instance when no app handles
     * the URI, the link turns the disabled colour and an error message is sent. Any other
     * non-empty target opens AgreementActivity when a context exists, and an empty one only
     * reports the error.
     */
    public final void openLink() {
        if (!TextUtils.isEmpty(link)) {
            if (link.startsWith("http")) {
                try {
                    setLinkColor(hyperlinkVisitedColorRes);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                } catch (Exception e) {
                    setLinkColor(disabledColorRes);
                    showLoadError();
                }
            } else {
                if (getContext() != null) {
                    AgreementActivity.start(getContext());
                }
            }
        } else {
            showLoadError();
        }
    }

    /**
     * No-op while detached, because resolving a colour resource needs a context.
     */
    public final void setLinkColor(@ColorRes int resId) {
        if (getContext() == null) {
            return;
        }
        linkView.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Stores the trimmed value. A value not starting with "http" is also handed to PaymentManager
     * as the payment code, untrimmed: " ab12 " is stored as "ab12" while setPaymentCode receives "
     * ab12 ".
     */
    public final void saveLink(String url) {
        link = url.trim();
        if (!link.startsWith("http")) {
            PaymentManager.getInstance().setPaymentCode(url);
        }
        progressBar.setVisibility(View.GONE);
    }

    public void setAgreementCode(String agreementCode) {
        this.agreementCode = agreementCode;
    }

    /**
     * The colour changes need a context and are skipped while detached, but the enabled, clickable
     * and focusable flags are applied in every case.
     */
    public final void updateOkButton(boolean enabled) {
        if (enabled) {
            if (getContext() != null) {
                okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            }
        } else {
            if (getContext() != null) {
                okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
            }
        }
        okButton.setEnabled(enabled);
        okButton.setClickable(enabled);
        okButton.setFocusable(enabled);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(root);
        setupViews();
        return root;
    }

    public void setListener(@Nullable AgreementListener listener) {
        this.listener = listener;
    }

    public final void bindButtons() {
        bindOk();
        bindCancel();
    }

    public final void bindCheckBox() {
        if (checkBox == null) {
            return;
        }
        checkBox.setOnCheckedChangeListener(this::onCheckChanged);
    }

    /**
     * The label shows PaymentManager's payment mode, not the link target, which is loaded only on
     * tap.
     */
    public final void bindLink() {
        if (linkView == null) {
            return;
        }
        String linkText = PaymentManager.getInstance().getPaymentMode();
        linkView.setText(linkText);
        setLinkColor(disabledColorRes);
        linkView.setOnTouchListener(this::onLinkTouchEvent);
    }

    /**
     * Starts disabled; updateOkButton or setControlsEnabled enable it once the checkbox is ticked.
     */
    public final void bindOk() {
        if (okButton == null) {
            return;
        }
        okButton.setOnClickListener(this::onOkClick);
        okButton.setEnabled(false);
    }

    public final void bindCancel() {
        if(cancelButton == null) {
            return;
        }
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    public final void bindPrompt() {
        if (promptView == null) {
            return;
        }
        promptView.setOnClickListener(this::onPromptClick);
    }

    public final void showLoadError() {
        if (listener != null) {
            listener.onMessage(R.string.activity_agreement_error);
        }
    }

    /**
     * setChecked also fires the checkbox listener, which calls updateOkButton too; both calls set
     * the same state.
     */
    public final void toggleCheck() {
        if (checkBox != null) {
            boolean newState = !checkBox.isChecked();
            checkBox.setChecked(newState);
            updateOkButton(newState);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Disposing keeps a pending link fetch from calling back into views after the dialog has
        // closed.
        if (subscription != null) {
            subscription.dispose();
        }
        if (listener != null) {
            if (notifyOnDismiss) {
                listener.onDismiss();
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window to 90% of screen width with height fitted to content, so a 1080 px
        // screen gives 972 px, and replaces the window background with a transparent one.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            int width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = width;
            params.height = height;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
    }

    /**
     * All three conditions must hold; checkBox is expected to be bound when this runs.
     */
    public final boolean canAccept() {
        return listener != null && checkBox.isChecked() && getDialog() != null;
    }

    /**
     * Does nothing when getDialog() is null; otherwise the dismissal leads to onDismiss.
     */
    public final void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Run after a successful load: OK follows the checkbox, and the checkbox and prompt are
     * re-enabled.
     */
    public final void enableButtons() {
        okButton.setEnabled(checkBox.isChecked());
        checkBox.setEnabled(true);
        promptView.setEnabled(true);
    }
}
