/*
 * Creates the user info presenter and view from one Context. Both UserInfoView names are fully
 * qualified because two packages declare that name.
 */
package app.di

import android.content.Context
import app.userinfo.UserInfoView2
import com.zenrenix.obsavan.ui.user_info.UserInfoPresenter

class UserInfoModule(@JvmField val context: Context) {
    fun createUserInfoPresenter(): com.zenrenix.obsavan.ui.user_info.UserInfoView = UserInfoPresenter(context)
    fun createUserInfoView(): UserInfoView2 = app.userinfo.UserInfoView(context)
}
