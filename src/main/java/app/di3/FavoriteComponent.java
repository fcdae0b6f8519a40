package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.di.FavoriteModule;
import favorite.FavoriteActivityBinder;

import com.zenrenix.obsavan.ui.favorite.FavoriteActivity;

/**
 * Holds the builder and injector for the favourite addresses screen. The class is abstract and is
 * never instantiated itself.
 */
public abstract class FavoriteComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements FavoriteInjector {
        public final FavoriteModule module;

        public Impl(FavoriteModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter is set before the view, both built from this injector's module. */
        @Override
        public void inject(FavoriteActivity instance) {
            FavoriteActivityBinder.setPresenter(instance, checkNotNullFromProvides(module.createPresenter()));
            FavoriteActivityBinder.setView(instance, checkNotNullFromProvides(module.createView()));
        }
    }

    public static final class Builder {
        public FavoriteModule module;

        public Builder favoriteModule(FavoriteModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public FavoriteInjector build() {
            checkBuilderRequirement(module, FavoriteModule.class);
            return new Impl(module);
        }
    }
}
