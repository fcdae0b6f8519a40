/*
 * Lets callers use an AnalyticsConnector before Firebase has supplied one. The single delegate
 * field holds the Deferred at first, and the whenAvailable callback replaces it with the real
 * connector. Until that happens, logEvent and setUserProperty are dropped, and listener
 * registrations return a DeferredEventListener. That listener buffers event names and hands them
 * to the real handle once it can register. The conditional-property methods are no-ops whether or
 * not the connector is ready.
 */
package app.analytics.deferred;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Forwards calls to the analytics connector once the deferred instance becomes available.
 */
public class DeferredAnalytics implements AnalyticsConnector {
    /**
     * Holds either the Deferred or the resolved AnalyticsConnector. It is volatile so that a write
     * from the availability callback is seen by threads calling the forwarding methods.
     */
    public volatile Object delegate;

    /**
     * Listener handle that collects event names until the real connector is available.
     */
    public static class DeferredEventListener implements AnalyticsConnector.AnalyticsConnectorHandle {
        /**
         * When delegate is this object, initDelegate and registerEventNames both return without
         * doing anything.
         */
        public static final Object CLOSED_SENTINEL = new Object();
        public volatile Object delegate;
        /**
         * Event names received before the real handle exists; reads and writes happen while
         * holding this object's lock.
         */
        public Set pendingEvents = new HashSet();

        public DeferredEventListener(String str, AnalyticsConnector.AnalyticsConnectorListener listenerFilter, Deferred deferredProvider) {
            deferredProvider.whenAvailable(provider -> initDelegate(str, listenerFilter, provider));
        }

        public final void initDelegate(String str, AnalyticsConnector.AnalyticsConnectorListener listenerFilter, Provider provider) {
            if (this.delegate == CLOSED_SENTINEL) {
                return;
            }
            // The real registration uses the same name and listener that were given when this
            // placeholder was created.
            AnalyticsConnector.AnalyticsConnectorHandle handle = ((AnalyticsConnector) provider.get()).registerAnalyticsConnectorListener(str, listenerFilter);
            // The handle is published before the buffer is drained, so later registerEventNames
            // calls go straight to it instead of the buffer.
            this.delegate = handle;
            synchronized (this) {
                if (!this.pendingEvents.isEmpty()) {
                    handle.registerEventNames(this.pendingEvents);
                    // A fresh set replaces the drained one, so the same names are never handed
                    // over twice.
                    this.pendingEvents = new HashSet();
                }
            }
        }

        @Override
        public void registerEventNames(Set set) {
            // The volatile field is read once, so both checks and the forwarding call see the same
            // value.
            Object obj = this.delegate;
            if (obj == CLOSED_SENTINEL) {
                return;
            }
            if (obj != null) {
                ((AnalyticsConnector.AnalyticsConnectorHandle) obj).registerEventNames(set);
                return;
            }
            synchronized (this) {
                // Since this is a HashSet, a name registered more than once is buffered only once.
                this.pendingEvents.addAll(set);
            }
        }
    }

    public DeferredAnalytics(Deferred deferredProvider) {
        this.delegate = deferredProvider;
        // The constructor stores the Deferred first, so delegate is never null.
        deferredProvider.whenAvailable(provider -> onDeferredReady(provider));
    }

    public final void onDeferredReady(Provider provider) {
        this.delegate = provider.get();
    }

    /**
     * Returns null until the availability callback has run, which makes callers drop their calls.
     */
    public final AnalyticsConnector getDelegate() {
        Object obj = this.delegate;
        if (obj instanceof AnalyticsConnector) {
            return (AnalyticsConnector) obj;
        }
        return null;
    }

    @Override
    public void clearConditionalUserProperty(String str, String str2, Bundle bundle) {
    }

    @Override
    public int getMaxUserProperties(String str) {
        // Always reports zero, even after the real connector is available.
        return 0;
    }

    @Override
    public List getConditionalUserProperties(String str, String str2) {
        return Collections.emptyList();
    }

    @Override
    public void logEvent(String str, String str2, Bundle bundle) {
        AnalyticsConnector delegate = getDelegate();
        if (delegate != null) {
            delegate.logEvent(str, str2, bundle);
        }
    }

    @Override
    public AnalyticsConnector.AnalyticsConnectorHandle registerAnalyticsConnectorListener(String str, AnalyticsConnector.AnalyticsConnectorListener listenerFilter) {
        Object obj = this.delegate;
        if (obj instanceof AnalyticsConnector) {
            return ((AnalyticsConnector) obj).registerAnalyticsConnectorListener(str, listenerFilter);
        }
        // A non-connector delegate can only still be the Deferred, so the new handle subscribes to
        // the same Deferred for its own hand-off.
        return new DeferredEventListener(str, listenerFilter, (Deferred) obj);
    }

    @Override
    public void setConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty userPropertyListener) {
    }

    @Override
    public void setUserProperty(String str, String str2, Object obj) {
        AnalyticsConnector delegate = getDelegate();
        if (delegate != null) {
            delegate.setUserProperty(str, str2, obj);
        }
    }
}
