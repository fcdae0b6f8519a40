/*
 * Returns the UserInfoView2 that a UserInfoModule creates, after Dagger's check that a
 * provides-style method did not return null.
 */
package app.di;

import app.userinfo.UserInfoView2;

import dagger.internal.Preconditions;

public final class UserInfoViewModule_ProvideUserInfoViewFactory {
    private UserInfoViewModule_ProvideUserInfoViewFactory() {
    }

    public static UserInfoView2 provideUserInfoView(UserInfoModule module) {
        return Preconditions.checkNotNullFromProvides(module.createUserInfoView());
    }
}
