/*
 * Shows a non-cancellable alert whose message embeds a countdown string from AuthManager, picked
 * by mode. The text around it is one of three messages, chosen by phone-verification and password
 * state. From onResume to onPause a one-second timer rebuilds the message on the main thread. When
 * the countdown reads 00:00, buildMessage notifies closeListener and dismisses, as the OK button
 * also does.
 */
package app.dialogs4;

import dialog.DialogFragmentBase;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.util.concurrent.TimeUnit;

import config.AuthManager;
import logging.ErrorLogger;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Timed;

public class OrderAbortedDialog3 extends DialogFragmentBase {
    public AuthMode mode;
    @Nullable
    public CloseListener closeListener;
    public TextView messageView;

    /**
     * Created in onResume and disposed in onPause, so ticks run only while the dialog is resumed.
     */
    public Disposable timerSubscription;

    public interface CloseListener {
        void onClose();
    }

    public enum AuthMode {
        START_AUTH,
        START_RESET;

        /**
         * Builds a new array on each call, in declaration order.
         */
        public static AuthMode[] allModes() {
            return new AuthMode[]{START_AUTH, START_RESET};
        }
    }

    public OrderAbortedDialog3() {
        super();
    }

    /**
     * With no dialog it returns before notifying, so onClose fires only when a dismiss follows.
     */
    private void onCloseClicked(View view) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
        dialog.dismiss();
    }

    private void bindViews(@NonNull View rootView) {
        messageView = rootView.findViewById(R.id.order_aborted_msg);
        messageView.setText(buildMessage());
        TextView title = rootView.findViewById(R.id.order_aborted_title);
        title.setText(R.string.dialog_alert_title);
        TextView ok = rootView.findViewById(R.id.order_aborted_btn);
        ok.setText(R.string.app_error_dialog_btn);
        ok.setOnClickListener(this::onCloseClicked);
    }

    private void applyWindowSize() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        // Back presses and outside taps cannot close it, so here closing goes through the button
        // or the end of the countdown.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) {
            return;
        }
        // 85% of screen width, so a 1080 px screen gives 918 px.
        int width = (int) (ScreenUtils.getScreenWidth() * 0.85);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = width;
        params.height = height;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public final String buildMessage() {
        String timerMessage;
        // Any mode other than START_AUTH, including a null mode, reads the token.
        if (mode == AuthMode.START_AUTH) {
            timerMessage = AuthManager.getInstance().getCodeHash();
        } else {
            timerMessage = AuthManager.getInstance().getCodeToken();
        }

        // The countdown has run out: close the dialog
        if (timerMessage.equals("00:00")) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
                dialog.dismiss();
            }
        }

        // Checked in order: a verified phone wins over a set password, and otherwise the SMS
        // message is used; each format receives the countdown text.
        if (AuthManager.getInstance().isPhoneVerified()) {
            return getString(R.string.activity_auth_too_frequent_call_request_error, timerMessage);
        } else if (AuthManager.getInstance().isPasswordSet()) {
            return getString(R.string.activity_auth_too_frequent_mail_request_error, timerMessage);
        } else
            return getString(R.string.activity_auth_too_frequent_sms_error, timerMessage);
    }

    // Refreshes the countdown text once a second
    public final void startTimer() {
        // interval ticks on RxJava's computation scheduler, and observeOn moves each tick to the
        // main thread because onTick sets view text. The first tick comes after one second, so
        // bindViews sets the initial text.
        timerSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTick, ErrorLogger.getInstance()::log);
    }

    private void stopTimer() {
        // Skips a timer that was never started or is already disposed.
        if (timerSubscription != null && !timerSubscription.isDisposed()) {
            timerSubscription.dispose();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);
        bindViews(rootView);

        return rootView;
    }

    public void setMode(@NonNull AuthMode mode) {
        this.mode = mode;
    }

    public void setCloseListener(@Nullable CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * The Timed value is not read; each tick rebuilds the whole message, and buildMessage may
     * dismiss the dialog at 00:00.
     */
    public final void onTick(Timed tick) {
        if (messageView != null) {
            messageView.setText(buildMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyWindowSize();
        startTimer();
    }

    @Override
    public void onPause() {
        // Stopping before super keeps ticks from rebuilding text while paused; onResume later
        // starts a fresh subscription.
        stopTimer();
        super.onPause();
    }
}
