/*
 * Wires the bundle order activity. builder() gives a Builder, and module() stores a non-null
 * BundleSimpleStateModule. build() returns an Injector whose inject assigns the activity's
 * presenter, then its view, straight into its fields.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.BundleSimpleStateModule;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateActivity;

/**
 * Builder and injector of the bundle order screen: the presenter and the content view both come
 * from the module.
 */
public abstract class BundleSimpleStateComponent {

    public static Builder builder() {
        return new Builder();
    }

    public interface Injector {
        void inject(BundleSimpleStateActivity activity);
    }

    public static final class Impl implements Injector {
        public final BundleSimpleStateModule module;

        public Impl(BundleSimpleStateModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(BundleSimpleStateActivity instance) {
            // Uses plain checkNotNull, so a null presenter throws here and the view is then never
            // assigned.
            instance.presenter = checkNotNull(module.createBundleSimpleStatePresenter());
            instance.view = checkNotNull(module.createBundleSimpleStateContentView());
        }
    }

    public static final class Builder {
        public BundleSimpleStateModule module;

        public Builder module(BundleSimpleStateModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException if module() was never called. Each call returns a new Impl
         * that shares the same module.
         */
        public Injector build() {
            checkBuilderRequirement(module, BundleSimpleStateModule.class);
            return new Impl(module);
        }
    }
}
