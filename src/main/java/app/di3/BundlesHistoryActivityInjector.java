package app.di3;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;

/** What the component's build() returns: fills the BundlesHistoryActivity's injected fields. */
public interface BundlesHistoryActivityInjector {
    void injectMembers(BundlesHistoryActivity bundlesHistoryActivity);
}
