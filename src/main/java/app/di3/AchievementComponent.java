/*
 * Wires an AchievementActivity with a main menu view and a main pager view, both made from one
 * AchievementModule. builder(), setModule and build() must be called in that order to get an
 * injector, and build() refuses to run without a module. The returned Impl keeps the module and,
 * on each injectMembers call, asks the two factories for values and hands them to the
 * AchievementInjector helpers.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import achievements.AchievementInjector;
import app.di.AchievementMainMenuModule_ProvideMainMenuViewFactory;
import app.di.AchievementMainPagerModule_ProvideMainPagerViewFactory;
import app.di.AchievementModule;

import com.zenrenix.obsavan.ui.achievement.AchievementActivity;

public abstract class AchievementComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements AchievementActivityInjector {
        public final Impl self = this;
        public final AchievementModule module;

        public Impl(AchievementModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(AchievementActivity achievementActivity) {
            injectAchievementActivity(achievementActivity);
        }

        /**
         * Returns the same activity it was given, so a caller can inject and keep using the
         * reference in one expression.
         */
        public final AchievementActivity injectAchievementActivity(AchievementActivity instance) {
            AchievementInjector.setMainMenuView(instance,
                    AchievementMainMenuModule_ProvideMainMenuViewFactory.provideMainMenuView(module));
            AchievementInjector.setMainPagerView(instance,
                    AchievementMainPagerModule_ProvideMainPagerViewFactory.provideMainPagerView(module));

            return instance;
        }
    }

    public static final class Builder {
        public AchievementModule module;

        public Builder() {
        }

        public AchievementComponent.Builder setModule(AchievementModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Declared to return the interface, so callers work through injectMembers; a missing
         * module throws IllegalStateException.
         */
        public AchievementActivityInjector build() {
            checkBuilderRequirement(module, AchievementModule.class);
            return new Impl(module);
        }
    }
}
