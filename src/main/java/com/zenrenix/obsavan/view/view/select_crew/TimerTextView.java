/*
 * Counts down from actualDuration once per second and shows each new value as its text. start
 * subscribes to an interval; each tick decrements the field and the value is displayed on the main
 * thread. Once the value drops below zero, the subscription is disposed and cleared, so start can
 * run again. Example: a duration of 3 shows 2 immediately, then 1 and 0, and the fourth tick
 * yields -1, which stops the timer.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import logging.ErrorLogger;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;

public class TimerTextView extends AppCompatTextView {

    public long actualDuration;
    public Disposable subscription;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActualDuration(long value) {
        // Call before start. Because each tick reads this field, a change made mid-countdown takes
        // effect on the next tick.
        this.actualDuration = value;
    }

    public final void cancelTimer() {
        if (this.subscription != null) {
            this.subscription.dispose();
            this.subscription = null;
        }
    }

    private long getCounter() {
        // Pre-decrement, so the first shown value is one below the starting duration. It runs on
        // the interval's scheduler, before observeOn switches to the main thread.
        return --this.actualDuration;
    }

    private void setValue(final long currentValue) {
        if (currentValue < 0) {
            // A negative value ends the countdown without changing the text, so 0 stays on screen.
            cancelTimer();
        } else {
            setText(String.valueOf(currentValue));
        }
    }

    private Flowable createCountdownSource(final long interval) {
        // defer builds a fresh fromCallable for each tick, so every emission decrements the
        // counter once.
        return Flowable.defer(TimerTextView.this::counterSource);
    }

    public final Publisher counterSource() {
        return Flowable.fromCallable(TimerTextView.this::getCounter);
    }

    // Starts a countdown that ticks once per second; returns null if already running
    public Disposable start() {
        if (this.subscription == null) {
            // The zero initial delay makes the first decrement happen at once.
            // onBackpressureLatest keeps only the newest tick if the main thread falls behind.
            Flowable countdownFlowable = Flowable.interval(0, 1000, TimeUnit.MILLISECONDS)
                    .onBackpressureLatest()
                    .flatMap(it -> createCountdownSource((long) it))
                    .observeOn(AndroidSchedulers.mainThread());
            final ErrorLogger errorLogger = ErrorLogger.getInstance();
            // Errors go to the shared ErrorLogger instead of reaching the UI.
            this.subscription = countdownFlowable.subscribe(
                    it -> setValue((long) it),
                    error -> errorLogger.logError((Throwable) error)
            );
            return this.subscription;
        }
        return null;
    }

}
