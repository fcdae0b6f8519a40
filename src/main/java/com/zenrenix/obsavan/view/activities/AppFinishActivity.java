/*
 * Gives subclasses a double back-press exit. The first handleBackPress shows an exit snackbar, and
 * a second press within 2000 ms calls finishAffinity. onDestroy then runs onExitAction and ends
 * the process.
 */
package com.zenrenix.obsavan.view.activities;

import android.view.View;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;

import logging.ErrorLogger;

import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Базовый класс для экранов, из которых приложение закрывается повторным выходом.
 */
public abstract class AppFinishActivity extends BaseActivity {

    /**
     * Back presses since the last reset. Reaching 2 triggers the exit, and the 2-second timer sets
     * it back to 0.
     */
    public int exitClickCount;
    public Disposable exitTimer;
    public Runnable onExitAction;

    @Override
    public void onDestroy() {
        // Disposing the timer stops a pending reset from firing after destruction.
        if (exitTimer != null && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }
        // onExitAction runs only after a double-press exit and before super.onDestroy, and it is
        // cleared in every case. The process exit comes after super.onDestroy so the base cleanup
        // finishes first.
        if (exitClickCount == 2 && onExitAction != null) {
            onExitAction.run();
        }
        onExitAction = null;
        super.onDestroy();
        if (exitClickCount == 2) {
            // Полностью завершаем процесс после повторного выхода
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * The timer restarts before counting, so each press opens a new 2-second window. For example,
     * press one moves the count from 0 to 1 and shows the snackbar. Press two inside the window
     * moves it to 2, dismisses the snackbar and calls finishAffinity.
     */
    public void handleBackPress() {
        startExitTimer();
        exitClickCount++;
        if (exitClickCount == 2) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            finishAffinity();
        } else if (exitClickCount < 2) {
            showExitToast();
        }
    }

    private void startExitTimer() {
        if (exitTimer != null && !exitTimer.isDisposed()) {
            exitTimer.dispose();
        }
        // Через 2 секунды счётчик нажатий сбрасывается
        exitTimer = Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        this::resetExitCount,
                        ErrorLogger.getInstance()::logError
                );
    }

    public final void resetExitCount() {
        exitClickCount = 0;
    }

    public final void showExitToast() {
        showSnackbarWithAction(
                contentLayout,
                getResources().getString(R.string.exit_toast_msg),
                false,
                this::onExitToastClicked);
    }

    public final void onExitToastClicked(View view) {
        this.finish();
    }
}
