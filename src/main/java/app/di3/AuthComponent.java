package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.auth.AuthActivityInjector;
import app.di.AuthModule;

import com.zenrenix.obsavan.ui.auth.AuthActivity;

/**
 * Holds the builder and injector for the sign-in screen. The class is abstract and is never
 * instantiated itself.
 */
public abstract class AuthComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final AuthModule module;

        public Impl(AuthModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter is set before the view, both built from this injector's module. */
        public void inject(AuthActivity instance) {
            AuthActivityInjector.injectPresenter(instance, checkNotNullFromProvides(module.createAuthPresenter()));
            AuthActivityInjector.injectView(instance, checkNotNullFromProvides(module.createAuthView()));
        }
    }

    public static final class Builder {
        public AuthModule module;

        public Builder authModule(AuthModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public Impl build() {
            checkBuilderRequirement(module, AuthModule.class);
            return new Impl(module);
        }
    }
}
