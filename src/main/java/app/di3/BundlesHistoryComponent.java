/*
 * Wires a BundlesHistoryActivity from one BundlesHistoryModule. A caller obtains a Builder, sets
 * the module and builds an injector; injectMembers then runs injectBundlesHistoryActivity, which
 * gives the adapter factory's result to injectHistoryPresenter and the view factory's result to
 * injectHistoryView. The module set on the Builder is the only state, and Impl reuses it for every
 * activity it injects.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.renvino.BundlesHistoryInjector;
import app.di.BundlesHistoryAdapterModule_ProvideAdapterFactory;
import app.di.BundlesHistoryModule;
import app.di.BundlesHistoryViewModule_ProvideViewFactory;

import com.zenrenix.obsavan.ui.renvino.BundlesHistoryActivity;

public abstract class BundlesHistoryComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements BundlesHistoryActivityInjector {
        public final Impl self = this;
        public final BundlesHistoryModule module;

        /**
         * Stores the module as given; a null reaches the factories only if Impl is constructed
         * directly, since build() rejects null.
         */
        public Impl(BundlesHistoryModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(BundlesHistoryActivity bundlesHistoryActivity) {
            injectBundlesHistoryActivity(bundlesHistoryActivity);
        }

        public final BundlesHistoryActivity injectBundlesHistoryActivity(BundlesHistoryActivity instance) {
            BundlesHistoryInjector.injectHistoryPresenter(instance,
                    BundlesHistoryAdapterModule_ProvideAdapterFactory.provideAdapter(module));
            BundlesHistoryInjector.injectHistoryView(instance,
                    BundlesHistoryViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public BundlesHistoryModule module;

        public Builder() {
        }

        public BundlesHistoryComponent.Builder setModule(BundlesHistoryModule module) {
            // Rejects null at once with NullPointerException, so a bad module is reported where it
            // is set rather than later.
            this.module = checkNotNull(module);
            return this;
        }

        public BundlesHistoryActivityInjector build() {
            checkBuilderRequirement(module, BundlesHistoryModule.class);
            return new Impl(module);
        }
    }
}
