/*
 * Static setters that assign a view and a presenter directly to fields of a UserInfoActivity, each
 * method writing one field without any checks.
 */
package app.userinfo;

import com.zenrenix.obsavan.ui.user_info.UserInfoActivity;
import com.zenrenix.obsavan.ui.user_info.UserInfoView;

public abstract class UserInfoActivityInjector {

    public static void injectView(UserInfoActivity instance, UserInfoView2 injectedValue) {
        instance.view = injectedValue;
    }

    public static void injectPresenter(UserInfoActivity instance, UserInfoView injectedValue) {
        instance.presenter = injectedValue;
    }
}
