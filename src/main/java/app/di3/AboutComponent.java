/*
 * Wires an AboutActivity with a presenter and a view, both built from one AboutModule. A caller
 * gets a Builder from builder(), gives it the module through setModule and calls build(), which
 * returns an injector backed by Impl. Each injectMembers call then hands the stored module to the
 * presenter and view factories and stores their results on the activity.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.about.bindings.AboutActivityBinder;
import app.di.AboutModule;
import app.di.AboutPresenterModule_ProvidePresenterFactory;
import app.di.AboutViewModule_ProvideViewFactory;

import com.zenrenix.obsavan.ui.about.AboutActivity;

public abstract class AboutComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements AboutActivityInjector {
        public final Impl self = this;
        public final AboutModule module;

        public Impl(AboutModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(AboutActivity aboutActivity) {
            injectAboutActivity(aboutActivity);
        }

        public final AboutActivity injectAboutActivity(AboutActivity instance) {
            AboutActivityBinder.setPresenter(instance,
                    AboutPresenterModule_ProvidePresenterFactory.providePresenter(module));
            AboutActivityBinder.setView(instance,
                    AboutViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public AboutModule module;

        public Builder() {
        }

        public AboutComponent.Builder setModule(AboutModule module) {
            // A null module fails here with NullPointerException, and returning the builder lets
            // the calls be chained.
            this.module = checkNotNull(module);
            return this;
        }

        public AboutActivityInjector build() {
            // Throws IllegalStateException if no module was set; each call makes a new Impl
            // sharing the same module.
            checkBuilderRequirement(module, AboutModule.class);
            return new Impl(module);
        }
    }
}
