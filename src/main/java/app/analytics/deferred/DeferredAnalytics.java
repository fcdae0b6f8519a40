package app.analytics.deferred;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import o9.a_2;

/**
 * Forwards calls to the analytics connector once the deferred instance becomes available.
 */
public class DeferredAnalytics implements a_2 {
    public volatile Object delegate;

    /**
     * Listener handle that collects event names until the real connector is available.
     */
    public static class DeferredEventListener implements a_2.a_3 {
        public static final Object CLOSED_SENTINEL = new Object();
        public volatile Object delegate;
        public Set pendingEvents = new HashSet();

        public DeferredEventListener(String str, a_2.b_2 listenerFilter, jb.a_2 deferredProvider) {
            deferredProvider.a(provider -> initDelegate(str, listenerFilter, provider));
        }

        public final void initDelegate(String str, a_2.b_2 listenerFilter, jb.b_2 provider) {
            if (this.delegate == CLOSED_SENTINEL) {
                return;
            }
            a_2.a_3 handle = ((a_2) provider.get()).c(str, listenerFilter);
            this.delegate = handle;
            synchronized (this) {
                if (!this.pendingEvents.isEmpty()) {
                    handle.a(this.pendingEvents);
                    this.pendingEvents = new HashSet();
                }
            }
        }

        @Override
        public void a(Set set) {
            Object obj = this.delegate;
            if (obj == CLOSED_SENTINEL) {
                return;
            }
            if (obj != null) {
                ((a_2.a_3) obj).a(set);
                return;
            }
            synchronized (this) {
                this.pendingEvents.addAll(set);
            }
        }
    }

    public DeferredAnalytics(jb.a_2 deferredProvider) {
        this.delegate = deferredProvider;
        deferredProvider.a(provider -> onDeferredReady(provider));
    }

    public final void onDeferredReady(jb.b_2 provider) {
        this.delegate = provider.get();
    }

    public final a_2 getDelegate() {
        Object obj = this.delegate;
        if (obj instanceof a_2) {
            return (a_2) obj;
        }
        return null;
    }

    @Override
    public void clearConditionalUserProperty(String str, String str2, Bundle bundle) {
    }

    @Override
    public int e(String str) {
        return 0;
    }

    @Override
    public List f(String str, String str2) {
        return Collections.emptyList();
    }

    @Override
    public void a(String str, String str2, Bundle bundle) {
        a_2 delegate = getDelegate();
        if (delegate != null) {
            delegate.a(str, str2, bundle);
        }
    }

    @Override
    public a_2.a_3 c(String str, a_2.b_2 listenerFilter) {
        Object obj = this.delegate;
        if (obj instanceof a_2) {
            return ((a_2) obj).c(str, listenerFilter);
        }
        return new DeferredEventListener(str, listenerFilter, (jb.a_2) obj);
    }

    @Override
    public void b(a_2.c_2 userPropertyListener) {
    }

    @Override
    public void d(String str, String str2, Object obj) {
        a_2 delegate = getDelegate();
        if (delegate != null) {
            delegate.d(str, str2, obj);
        }
    }
}
