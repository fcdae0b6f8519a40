package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.di.FamilyModule;
import family.FamilyActivityInjector;

import com.zenrenix.obsavan.ui.family.FamilyActivity;

/**
 * Holds the builder and injector for the family account screen. The class is abstract and is
 * never instantiated itself.
 */
public abstract class FamilyComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements FamilyInjector {
        public final FamilyModule module;

        public Impl(FamilyModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter is set before the view, both built from this injector's module. */
        @Override
        public void inject(FamilyActivity instance) {
            FamilyActivityInjector.setFamilyPresenter(instance, checkNotNullFromProvides(module.createPresenter()));
            FamilyActivityInjector.setFamilyView(instance, checkNotNullFromProvides(module.createView()));
        }
    }

    public static final class Builder {
        public FamilyModule module;

        public Builder familyModule(FamilyModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public FamilyInjector build() {
            checkBuilderRequirement(module, FamilyModule.class);
            return new Impl(module);
        }
    }
}
