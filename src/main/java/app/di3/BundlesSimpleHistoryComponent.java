/*
 * Wires a BundlesSimpleHistoryActivity with a presenter and a view from one
 * BundleSimpleHistoryModule. The outer class holds no state; its static builder() starts a chain
 * of setModule and build() that yields an injector. On each injectMembers call, Impl passes its
 * stored module to the presenter and view factories and hands the results to
 * BundleSimpleHistoryActivityBinder, presenter first, then view.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.BundleSimpleHistoryModule;
import app.di.BundleSimpleHistoryPresenterModule_ProvidePresenterFactory;
import app.di.BundleSimpleHistoryViewModule_ProvideViewFactory;
import orders_history.view.BundleSimpleHistoryActivityBinder;

import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity;

public abstract class BundlesSimpleHistoryComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements BundlesSimpleHistoryActivityInjector {
        public final Impl self = this;
        public final BundleSimpleHistoryModule module;

        public Impl(BundleSimpleHistoryModule moduleParam) {
            this.module = moduleParam;
        }

        /**
         * Ignores the value injectBundlesSimpleHistoryActivity returns; that value is the argument
         * itself, so nothing is lost.
         */
        @Override
        public void injectMembers(BundlesSimpleHistoryActivity bundlesSimpleHistoryActivity) {
            injectBundlesSimpleHistoryActivity(bundlesSimpleHistoryActivity);
        }

        public final BundlesSimpleHistoryActivity injectBundlesSimpleHistoryActivity(BundlesSimpleHistoryActivity instance) {
            BundleSimpleHistoryActivityBinder.setPresenter(instance,
                    BundleSimpleHistoryPresenterModule_ProvidePresenterFactory.providePresenter(module));
            BundleSimpleHistoryActivityBinder.setView(instance,
                    BundleSimpleHistoryViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public BundleSimpleHistoryModule module;

        public Builder() {
        }

        public BundlesSimpleHistoryComponent.Builder setModule(BundleSimpleHistoryModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Calling build() twice gives two Impl objects that share one module; a missing module
         * throws IllegalStateException naming BundleSimpleHistoryModule.
         */
        public BundlesSimpleHistoryActivityInjector build() {
            checkBuilderRequirement(module, BundleSimpleHistoryModule.class);
            return new Impl(module);
        }
    }
}
