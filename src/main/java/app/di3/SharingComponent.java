package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.di.SharingModule;
import app.sharing.wiring.SharingActivityInjector;

import com.zenrenix.obsavan.ui.sharing.SharingActivity;

/**
 * Holds the builder and injector for the referral sharing screen. It is abstract and is never
 * instantiated itself.
 */
public abstract class SharingComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements SharingInjector {
        public final SharingModule module;

        public Impl(SharingModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter goes in before the view, and both are built from this injector's module. */
        @Override
        public void inject(SharingActivity instance) {
            SharingActivityInjector.setSharingActivityAdapter(instance,
                    checkNotNullFromProvides(module.createSharingPresenter()));
            SharingActivityInjector.setSharingActivityView(instance,
                    checkNotNullFromProvides(module.createSharingView()));
        }
    }

    public static final class Builder {
        public SharingModule module;

        public SharingComponent.Builder setModule(SharingModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public SharingInjector build() {
            checkBuilderRequirement(module, SharingModule.class);
            return new Impl(module);
        }
    }
}
