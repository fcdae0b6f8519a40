/*
 * Supplies a PushApiProvider with one value made from an HttpClientBuilderProvider module. After
 * builder(), setModule and build(), the returned Impl's injectMembers passes the module to the
 * navigator factory and gives its result to PushApiBinder.setBuilder.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.ExternalNavigatorModule_ProvideNavigatorFactory;
import app.di.HttpClientBuilderProvider;
import app.push.PushApiBinder;
import app.push.PushApiProvider;

public abstract class PushApiComponent {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The target is a PushApiProvider rather than an activity, and only one setter runs per
     * injection.
     */
    public static final class Impl implements PushApiInjector {
        public final Impl self = this;
        public final HttpClientBuilderProvider module;

        public Impl(HttpClientBuilderProvider moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(PushApiProvider target) {
            injectPushApiProvider(target);
        }

        public final PushApiProvider injectPushApiProvider(PushApiProvider instance) {
            PushApiBinder.setBuilder(instance,
                    ExternalNavigatorModule_ProvideNavigatorFactory.provideNavigator(module));

            return instance;
        }
    }

    public static final class Builder {
        public HttpClientBuilderProvider module;

        public Builder() {
        }

        public PushApiComponent.Builder setModule(HttpClientBuilderProvider module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException naming HttpClientBuilderProvider when setModule was never
         * called.
         */
        public PushApiInjector build() {
            checkBuilderRequirement(module, HttpClientBuilderProvider.class);
            return new Impl(module);
        }
    }
}
