/*
 * Static helper that returns the presenter from UserInfoModule, typed as UserInfoView, and throws
 * if the module produced null.
 */
package app.di;

import com.zenrenix.obsavan.ui.user_info.UserInfoView;

import dagger.internal.Preconditions;

public final class UserInfoPresenterModule_ProvidePresenterFactory {
    private UserInfoPresenterModule_ProvidePresenterFactory() {
    }

    public static UserInfoView providePresenter(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.createUserInfoPresenter());
    }
}
