package com.zenrenix.obsavan.ui.privacy_policy

import androidx.appcompat.app.AppCompatActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import privacy.AgreementMode

/** The privacy policy screen's presenter as its activity drives it. */
interface PrivacyPolicyPresenter {
    var listener: PrivacyPolicyListener?

    var mode: AgreementMode

    /** False while an updated agreement still waits for the user's acceptance. */
    val isAccepted: Boolean

    fun initInjection()

    fun showProgress()

    fun onViewReady()

    fun initTopBar(topBarView: TopBarView, callback: Callback)

    fun openScreen(activity: AppCompatActivity, clazz: Class<*>)

    fun onStop()

    fun onEvent(view: Any)

    interface PrivacyPolicyListener {
        fun openMainScreen()

        fun onCheckChanged(enabled: Boolean)

        fun onItemSelected(itemId: Int)
    }
}
