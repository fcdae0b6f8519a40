/*
 * Wires a PollsActivity with a presenter and a view from one PollsModule. The Builder holds the
 * module until build() wraps it in Impl. Each injectMembers call then gives the module to both
 * factories and passes their results to PollsActivityBinder, presenter before view.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.PollsModule;
import app.di.PollsPresenterModule_ProvidePresenterFactory;
import app.di.PollsViewModule_ProvideViewFactory;
import app.polls2.PollsActivityBinder;

import com.zenrenix.obsavan.ui.polls.PollsActivity;

public abstract class PollsComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements PollsActivityInjector {
        public final Impl self = this;
        public final PollsModule module;

        /**
         * Keeps the module unchanged for the life of the injector; nothing here checks it for
         * null.
         */
        public Impl(PollsModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(PollsActivity pollsActivity) {
            injectPollsActivity(pollsActivity);
        }

        public final PollsActivity injectPollsActivity(PollsActivity instance) {
            PollsActivityBinder.setPresenter(
                    instance, PollsPresenterModule_ProvidePresenterFactory.providePresenter(module));
            PollsActivityBinder.setView(
                    instance, PollsViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public PollsModule module;

        public Builder() {
        }

        public PollsComponent.Builder setModule(PollsModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Without a prior setModule this throws IllegalStateException; otherwise each call yields
         * a new Impl.
         */
        public PollsActivityInjector build() {
            checkBuilderRequirement(module, PollsModule.class);
            return new Impl(module);
        }
    }
}
