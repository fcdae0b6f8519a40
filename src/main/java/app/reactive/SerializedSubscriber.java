/*
 * Wraps a Subscriber so its onNext, onError and onComplete calls reach it one at a time, even when
 * upstream signals from several threads. A thread that finds another already emitting queues its
 * signal as a NotificationLite entry and returns. The emitting thread delivers its own signal,
 * then drainLoop hands over queued batches until none remain. request and cancel go straight to
 * the upstream Subscription, which onSubscribe must have set first.
 */
package app.reactive;

import io.reactivex.rxjava3.core.FlowableSubscriber;

import io.reactivex.rxjava3.internal.subscriptions.SubscriptionHelper;

import io.reactivex.rxjava3.internal.util.NotificationLite;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import io.reactivex.rxjava3.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class SerializedSubscriber implements FlowableSubscriber, Subscription {

    public final Subscriber actual;
    public final boolean delayError;
    public Subscription upstream;
    /**
     * Guarded by this object's lock; true while one thread owns delivery to actual.
     */
    public boolean emitting;
    public AppendOnlyLinkedArrayList queue;
    public volatile boolean done;

    public SerializedSubscriber(Subscriber actual) {
        this(actual, false);
    }

    public SerializedSubscriber(Subscriber actual, boolean delayError) {
        this.actual = actual;
        this.delayError = delayError;
    }

    @Override public void onSubscribe(Subscription s) {
        // The upstream is accepted only when SubscriptionHelper.o approves it against the current one.
        if (SubscriptionHelper.validate(upstream, s)) {
            upstream = s;
            actual.onSubscribe(this);
        }
    }

    @Override public void onNext(Object t) {
        if (done) {
            return;
        }
        if (t == null) {
            // A null item cancels upstream, then is reported as an error through onError's normal
            // serialization.
            upstream.cancel();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }

        synchronized (this) {
            if (done) {
                return;
            }
            if (emitting) {
                AppendOnlyLinkedArrayList q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList(4);
                    queue = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }

            // Claimed under the lock, so at most one thread passes this point until drainLoop
            // clears the flag.
            emitting = true;
        }
        actual.onNext(t);

        drainLoop();
    }

    @Override public void onError(Throwable t) {
        // Errors arriving after termination are not sent downstream; they go to RxJavaPlugins.s.
        if (done) {
            RxJavaPlugins.onError(t);
            return;
        }
        boolean reportError;
        synchronized (this) {
            if (done) {
                reportError = true;
            } else {
                if (emitting) {
                    done = true;
                    AppendOnlyLinkedArrayList q = queue;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList(4);
                        queue = q;
                    }
                    Object err = NotificationLite.error(t);
                    // With delayError the error goes after queued values. Otherwise setFirst puts
                    // it in the first slot, so the drain meets it before any queued values and
                    // stops there.
                    if (delayError) {
                        q.add(err);
                    } else {
                        q.setFirst(err);
                    }
                    return;
                }

                done = true;
                emitting = true;
                reportError = false;
            }
        }

        if (reportError) {
            RxJavaPlugins.onError(t);
            return;
        }
        actual.onError(t);
    }

    @Override public void onComplete() {
        if (done) {
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            if (emitting) {
                AppendOnlyLinkedArrayList q = queue;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList(4);
                    queue = q;
                }
                // Completion is only queued here and done stays false; the drain delivers
                // onComplete when it reaches this marker.
                q.add(NotificationLite.complete());
                return;
            }

            done = true;
            emitting = true;
        }
        actual.onComplete();
    }

    @Override public void request(long n) {
        upstream.request(n);
    }

    @Override public void cancel() {
        upstream.cancel();
    }

    /**
     * emitting is cleared inside the same lock that sees an empty queue, so a signal queued
     * concurrently is always drained by someone. accept returns true once it delivers a terminal
     * signal, and the loop then stops with emitting still set.
     */
    public void drainLoop() {
        for (;;) {
            AppendOnlyLinkedArrayList q;
            synchronized (this) {
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                queue = null;
            }

            if (q.accept(actual)) {
                return;
            }
        }
    }
}
