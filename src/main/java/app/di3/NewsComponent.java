/*
 * Wires a NewsActivity with a presenter and a view, both made from one NewsModule. Callers must go
 * through builder(), setModule and build(). The result is an Impl that, on every injectMembers
 * call, asks the two factories for values and hands them to NewsActivityBinder, presenter first.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.NewsModule;
import app.di.NewsPresenterModule_ProvidePresenterFactory;
import app.di.NewsViewModule_ProvideViewFactory;
import news.NewsActivityBinder;

import com.zenrenix.obsavan.ui.news.NewsActivity;

public abstract class NewsComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements NewsActivityInjector {
        public final Impl self = this;
        public final NewsModule module;

        public Impl(NewsModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(NewsActivity newsActivity) {
            injectNewsActivity(newsActivity);
        }

        /**
         * Returns the activity it was passed, after both setters have run.
         */
        public final NewsActivity injectNewsActivity(NewsActivity instance) {
            NewsActivityBinder.setPresenter(instance,
                    NewsPresenterModule_ProvidePresenterFactory.providePresenter(module));
            NewsActivityBinder.setView(instance,
                    NewsViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        /**
         * Left null until setModule runs; it is public, so direct assignment skips the null check
         * in setModule but not the one in build().
         */
        public NewsModule module;

        public Builder() {
        }

        public NewsComponent.Builder setModule(NewsModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException naming NewsModule if no module was set.
         */
        public NewsActivityInjector build() {
            checkBuilderRequirement(module, NewsModule.class);
            return new Impl(module);
        }
    }
}
