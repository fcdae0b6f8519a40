package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.di.TariffsModule;

import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;

import tariffs.TariffsActivityInjector;

/**
 * Holds the builder and injector for the tariffs screen. It is never instantiated itself.
 */
public final class DaggerTariffsComponent {

    private DaggerTariffsComponent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final TariffsModule module;

        public Impl(TariffsModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter goes in before the view, and both are built from this injector's module. */
        public void inject(TariffsActivity instance) {
            TariffsActivityInjector.injectPresenter(instance,
                    checkNotNullFromProvides(module.createTariffsPresenter()));
            TariffsActivityInjector.injectView(instance,
                    checkNotNullFromProvides(module.createTariffsView()));
        }
    }

    public static final class Builder {
        public TariffsModule module;

        public Builder tariffsModule(TariffsModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public Impl build() {
            checkBuilderRequirement(module, TariffsModule.class);
            return new Impl(module);
        }
    }
}
