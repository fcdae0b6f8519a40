package app.di

import android.content.Context
import app.userinfo.UserInfoView2
import com.zenrenix.obsavan.ui.user_info.UserInfoPresenter

class UserInfoModule(@JvmField val context: Context) {
    fun createUserInfoScreen(): com.zenrenix.obsavan.ui.user_info.UserInfoView = UserInfoPresenter(context)
    fun createUserInfoRepository(): UserInfoView2 = app.userinfo.UserInfoView(context)
}
