package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import com.zenrenix.obsavan.ui.pin_code.PinCodeActivity;

import modules.PinCodeModule;
import pin2.PinCodeActivityInjector;

/**
 * Holds the builder and injector for the PIN screen. It is abstract and is never instantiated
 * itself.
 */
public abstract class PinCodeComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final PinCodeModule module;

        public Impl(PinCodeModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter goes in before the view, and both are built from this injector's module. */
        public void inject(PinCodeActivity instance) {
            PinCodeActivityInjector.setPresenter(instance,
                    checkNotNullFromProvides(module.createPinCodePresenter()));
            PinCodeActivityInjector.setView(instance,
                    checkNotNullFromProvides(module.createPinCodeView()));
        }
    }

    public static final class Builder {
        public PinCodeModule module;

        public Builder pinCodeModule(PinCodeModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public Impl build() {
            checkBuilderRequirement(module, PinCodeModule.class);
            return new Impl(module);
        }
    }
}
