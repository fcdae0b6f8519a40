/*
 * Wires a UserInfoActivity with a presenter and a user-info view from one UserInfoModule.
 * builder(), setModule and build() produce an Impl typed as UserInfoInjector. Its inject method
 * passes the module to both factories and gives the results to the app.userinfo helper
 * UserInfoActivityInjector.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.UserInfoModule;
import app.di.UserInfoPresenterModule_ProvidePresenterFactory;
import app.di.UserInfoViewModule_ProvideUserInfoViewFactory;
import app.userinfo.UserInfoActivityInjector;

import com.zenrenix.obsavan.ui.user_info.UserInfoActivity;

public abstract class UserInfoComponent {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Implements inject rather than injectMembers, to match UserInfoInjector.
     */
    public static final class Impl implements UserInfoInjector {
        public final Impl self = this;
        public final UserInfoModule module;

        public Impl(UserInfoModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(UserInfoActivity target) {
            injectUserInfoActivity(target);
        }

        /**
         * Sets the presenter first, then the view, and returns the same activity object.
         */
        public final UserInfoActivity injectUserInfoActivity(UserInfoActivity instance) {
            UserInfoActivityInjector.injectPresenter(instance,
                    UserInfoPresenterModule_ProvidePresenterFactory.providePresenter(module));
            UserInfoActivityInjector.injectView(instance,
                    UserInfoViewModule_ProvideUserInfoViewFactory.provideUserInfoView(module));

            return instance;
        }
    }

    public static final class Builder {
        public UserInfoModule module;

        public Builder() {
        }

        public UserInfoComponent.Builder setModule(UserInfoModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException naming UserInfoModule if setModule was skipped.
         */
        public UserInfoInjector build() {
            checkBuilderRequirement(module, UserInfoModule.class);
            return new Impl(module);
        }
    }
}
