package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.di.FeedbacksModule;

import com.zenrenix.obsavan.ui.feedbacks.FeedbacksActivity;

/**
 * Holds the builder and injector for the contact-company screen. It is abstract and is never
 * instantiated itself.
 */
public abstract class FeedbacksComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final FeedbacksModule module;

        public Impl(FeedbacksModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter goes in before the view, and both are built from this injector's module. */
        public void inject(FeedbacksActivity instance) {
            instance.presenter = checkNotNullFromProvides(module.createFeedbacksPresenter());
            instance.view = checkNotNullFromProvides(module.createFeedbacksView());
        }
    }

    public static final class Builder {
        public FeedbacksModule module;

        public Builder feedbacksModule(FeedbacksModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public Impl build() {
            checkBuilderRequirement(module, FeedbacksModule.class);
            return new Impl(module);
        }
    }
}
