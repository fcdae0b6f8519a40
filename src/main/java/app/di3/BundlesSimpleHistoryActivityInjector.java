package app.di3;

import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;

/** What the component's build() returns: fills the BundlesSimpleHistoryActivity's injected fields. */
public interface BundlesSimpleHistoryActivityInjector {
    void injectMembers(BundlesSimpleHistoryActivity bundlesSimpleHistoryActivity);
}
