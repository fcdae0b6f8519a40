package app.reactive;

import dn.i_2;

import xn.g_2;

import yn.j_2;

import zq.b_2;
import zq.c_2;

/**
 * Keeps actual from being called concurrently. The thread that sets emitting delivers, and other
 * threads queue their signal for that thread to drain.
 */
public final class SerializedSubscriber implements i_2, c_2 {

    public final b_2 actual;
    public final boolean delayError;
    public c_2 upstream;
    public boolean emitting;
    public yn.a_2 queue;
    public volatile boolean done;

    public SerializedSubscriber(b_2 actual) {
        this(actual, false);
    }

    public SerializedSubscriber(b_2 actual, boolean delayError) {
        this.actual = actual;
        this.delayError = delayError;
    }

    @Override public void e(c_2 s) {
        // The upstream is accepted only when g_2.o approves it against the current one.
        if (g_2.o(upstream, s)) {
            upstream = s;
            actual.e(this);
        }
    }

    @Override public void b(Object t) {
        if (done) {
            return;
        }
        if (t == null) {
            upstream.cancel();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }

        synchronized (this) {
            if (done) {
                return;
            }
            // Another thread is delivering, so the item is queued and delivered by that thread's
            // drainLoop.
            if (emitting) {
                yn.a_2 q = queue;
                if (q == null) {
                    q = new yn.a_2(4);
                    queue = q;
                }
                q.c(j_2.o(t));
                return;
            }

            emitting = true;
        }
        // Delivered outside the lock. Re-entrant calls from actual are queued because emitting is
        // still set.
        actual.b(t);

        drainLoop();
    }

    @Override public void onError(Throwable t) {
        // Errors arriving after termination are not sent downstream; they go to ao.a_2.s.
        if (done) {
            ao.a_2.s(t);
            return;
        }
        boolean reportError;
        synchronized (this) {
            if (done) {
                reportError = true;
            } else {
                // While another thread emits, the error is queued (appended after pending items
                // when delayError) and done is set at once so later signals are dropped.
                if (emitting) {
                    done = true;
                    yn.a_2 q = queue;
                    if (q == null) {
                        q = new yn.a_2(4);
                        queue = q;
                    }
                    Object err = j_2.i(t);
                    if (delayError) {
                        q.c(err);
                    } else {
                        q.e(err);
                    }
                    return;
                }

                done = true;
                emitting = true;
                reportError = false;
            }
        }

        if (reportError) {
            ao.a_2.s(t);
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
                yn.a_2 q = queue;
                if (q == null) {
                    q = new yn.a_2(4);
                    queue = q;
                }
                // done stays false here, so later signals are still queued after the completion.
                q.c(j_2.h());
                return;
            }

            done = true;
            emitting = true;
        }
        actual.onComplete();
    }

    @Override public void h(long n) {
        upstream.h(n);
    }

    @Override public void cancel() {
        upstream.cancel();
    }

    /**
     * Takes the whole queue under the lock and delivers outside it. emitting is cleared in the
     * same lock that finds the queue empty, so no queued signal is left behind.
     */
    public void drainLoop() {
        for (;;) {
            yn.a_2 q;
            synchronized (this) {
                q = queue;
                if (q == null) {
                    emitting = false;
                    return;
                }
                queue = null;
            }

            // A true result ends draining with emitting still set, so later signals are only
            // queued.
            if (q.b(actual)) {
                return;
            }
        }
    }
}
