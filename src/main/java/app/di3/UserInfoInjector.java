/*
 * Declares one inject method for a UserInfoActivity, implemented by UserInfoComponent.Impl.
 */
package app.di3;

import com.zenrenix.obsavan.ui.user_info.UserInfoActivity;

public interface UserInfoInjector {

    public void inject(UserInfoActivity target);
}
