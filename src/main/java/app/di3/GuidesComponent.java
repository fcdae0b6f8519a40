/*
 * Wires a GuidesActivity with a presenter and a view from one GuidesModule. builder() returns a
 * Builder, and setModule must receive a non-null module before build(), which returns the module
 * wrapped in an Impl typed as GuidesActivityMembersInjector. injectMembers forwards to
 * injectGuidesActivity, which asks the module's factories for both values and passes them to
 * GuidesActivityBinder.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.GuidesModule;
import app.di.GuidesPresenterModule_ProvideGuidesPresenterFactory;
import app.di.GuidesViewModule_ProvideGuidesViewFactory;
import cynonix.GuidesActivityBinder;

import com.zenrenix.obsavan.ui.guides.GuidesActivity;

public abstract class GuidesComponent {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds only the module, so one Impl can inject any number of GuidesActivity objects, each
     * drawing its presenter and view from that same module.
     */
    public static final class Impl implements GuidesActivityMembersInjector {
        public final Impl self = this;
        public final GuidesModule module;

        public Impl(GuidesModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(GuidesActivity guidesActivity) {
            injectGuidesActivity(guidesActivity);
        }

        /**
         * injectGuidePresenter receives the presenter and injectGuideView receives the view. Both
         * come from this injector's module, and the given activity is returned.
         */
        public final GuidesActivity injectGuidesActivity(GuidesActivity instance) {
            GuidesActivityBinder.injectGuidePresenter(instance, GuidesPresenterModule_ProvideGuidesPresenterFactory.provideGuidesPresenter(module));
            GuidesActivityBinder.injectGuideView(instance, GuidesViewModule_ProvideGuidesViewFactory.provideGuidesView(module));

            return instance;
        }
    }

    public static final class Builder {
        public GuidesModule module;

        public Builder() {
        }

        public GuidesComponent.Builder setModule(GuidesModule module) {
            // A null argument fails here with NullPointerException, rather than at build().
            this.module = checkNotNull(module);
            return this;
        }

        public GuidesActivityMembersInjector build() {
            checkBuilderRequirement(module, GuidesModule.class);
            return new Impl(module);
        }
    }
}
