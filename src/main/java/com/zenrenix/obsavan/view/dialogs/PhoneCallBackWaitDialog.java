/*
 * Shows a modal countdown of the remaining wait for a phone call back and closes itself when the
 * time runs out. onCreateView wires the views and starts a one-second RxJava interval; each
 * emission arrives on the main thread and rereads the remaining time text from VtmCityManager.
 * That text is either shown in the message or, at "00:00" or empty, the matching key is cleared
 * and the dialog dismissed. Dismissal disposes the interval and reports the type to the listener.
 * The type survives recreation through the saved state bundle, but the listener does not.
 */
package com.zenrenix.obsavan.view.dialogs;

import dialog.DialogFragmentBase;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import io.reactivex.rxjava3.core.Flowable;

import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;

import org.reactivestreams.Subscription;

import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.schedulers.Timed;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PhoneCallBackWaitDialog extends DialogFragmentBase {
    /**
     * Chooses which countdown runs: DRIVER uses the city time and key, and any other value,
     * including the default NONE, uses the VTM time and key, as startWaitTimer decides.
     */
    public Type type = Type.NONE;

    public TextView messageView;
    /**
     * The running interval, or null; stopTimer disposes and nulls it, so repeated calls do
     * nothing.
     */
    public Disposable timerSubscription;

    /**
     * Only the two-argument constructor sets this; the no-arg constructor used on recreation
     * leaves it null, and onDismiss then skips the callback.
     */
    public Listener listener;

    public PhoneCallBackWaitDialog() {
    }

    public PhoneCallBackWaitDialog(Type type, Listener listener) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check rejects a missing key or a value of another type, and type keeps
        // its current value in those cases.
        if (savedInstanceState != null && savedInstanceState.getSerializable("type") instanceof Type) {
            type = (Type) savedInstanceState.getSerializable("type");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putSerializable("type", type);
    }

    private void stopTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private void initViews(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.phone_call_back_title);
        titleView.setText(R.string.dialog_alert_title);

        messageView = (TextView) view.findViewById(R.id.phone_call_back_msg);

        TextView positiveBtn = (TextView) view.findViewById(R.id.phone_call_back_positive_btn);
        positiveBtn.setText(R.string.app_error_dialog_btn);
        positiveBtn.setOnClickListener(v -> onPositiveClick(v));
    }

    private void onPositiveClick(View v) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }

        // After dismissing, also asks the base class to remove the fragment registered under this
        // tag.
        removeFragmentByTag("PHONE_CALL_BACK_WAIT_DIALOG_TAG");
    }

    /**
     * Runs once, when the interval is subscribed, so the message shows the current time at once
     * instead of after the first one-second delay.
     */
    public final void onDispatcherTick(Subscription time) {
        updateDispatcherWait();
    }

    /**
     * Runs on every interval emission, once per second on the main thread; the Timed value is
     * ignored.
     */
    public final void onDispatcherComplete(Timed o) {
        updateDispatcherWait();
    }

    /**
     * An error ends the interval stream, so the message is replaced with a fixed error text and no
     * further countdown updates follow.
     */
    public final void onDispatcherError(Throwable e) {
        messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * Same roles as the dispatcher callbacks above, but drives updateDriverWait.
     */
    public final void onDriverTick(Subscription time) {
        updateDriverWait();
    }

    public final void onDriverComplete(Timed o) {
        updateDriverWait();
    }

    public final void onDriverError(Throwable e) {
        messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorLogger.getInstance().logException(e);
    }

    /**
     * observeOn moves each emission to the main thread, so the TextView is only touched there.
     */
    public final void startDispatcherTimer() {
        timerSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::onDispatcherTick)
                .subscribe(this::onDispatcherComplete, this::onDispatcherError);
    }

    public final void startDriverTimer() {
        timerSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::onDriverTick)
                .subscribe(this::onDriverComplete, this::onDriverError);
    }

    /**
     * Returns early when the fragment is detached, since getString needs a context. Example: a
     * time text of "02:15" shows the formatted wait message; "00:00" or "" clears the text, clears
     * the VTM key and dismisses, and onDismiss then stops the timer.
     */
    public final void updateDispatcherWait() {
        if (getContext() == null) {
            return;
        }
        String waitTime = VtmCityManager.getInstance().getVtmTimeLeftText();
        if (waitTime.equals("00:00") || waitTime.isEmpty()) {
            messageView.setText(null);
            VtmCityManager.getInstance().clearVtmKey();
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        } else {
            String waitMsg = getContext().getString(R.string.dialog_phone_call_back_wait_msg, waitTime);
            messageView.setText(waitMsg);
        }
    }

    /**
     * Same flow as updateDispatcherWait with the city time and key, except it stops the timer
     * itself before dismissing, so no later tick runs even when getDialog returns null.
     */
    public final void updateDriverWait() {
        if (getContext() == null) {
            return;
        }
        String waitTime = VtmCityManager.getInstance().getCityTimeLeftText();
        if (waitTime.equals("00:00") || waitTime.isEmpty()) {
            stopTimer();
            messageView.setText(null);
            VtmCityManager.getInstance().clearCityKey();
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        } else {
            String waitMsg = getContext().getString(R.string.dialog_phone_call_back_wait_msg, waitTime);
            messageView.setText(waitMsg);
        }
    }

    public final void startWaitTimer() {
        // messageView is only set by initViews, so the timer starts only once the views exist.
        if (messageView == null) {
            return;
        }

        if (type == Type.DRIVER) {
            startDriverTimer();
        } else {
            startDispatcherTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requesting no title has to happen before the dialog window gets its content, hence here
        // during view creation.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_phone_call_back_wait, container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        initViews(view);
        // Runs after initViews so startWaitTimer's messageView check passes.
        startWaitTimer();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Disposing first means no further tick updates the view after the dialog closes.
        stopTimer();
        if (listener != null) {
            listener.onEnd(type);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            // 90% of the screen width, e.g. 1080 px gives 972 px; reapplied on every resume.
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            // A transparent window background means only the inflated layout's own background is
            // drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Keep
    public interface Listener {
        void onEnd(Type type);
    }

    @Keep
    public enum Type {NONE, DRIVER, DISPATCHER}
}
