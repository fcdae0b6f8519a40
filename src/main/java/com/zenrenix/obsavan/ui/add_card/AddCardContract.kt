package com.zenrenix.obsavan.ui.add_card

import activity.BaseActivity2
import app.addcard.AddCardView
import app.dialogs4.CardAuthDialog
import app.ui.base2.Callback
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/** The add-card screen's presenter as its activity drives it. */
interface AddCardContract {
    fun bindView(view: AddCardView)

    fun needsWebAuthorization(): Boolean

    fun isCardFlag(): Boolean

    fun onStart()

    fun onStop()

    fun onContinue()

    fun initTopBar(topBarView: TopBarView, tabletCallback: Callback?)

    fun openScreen(activity: BaseActivity2, classOfScreen: Class<*>)

    fun onDetach()

    fun setListener(listener: Listener)

    fun createCardAuthListener(): CardAuthDialog.CardAuthListener

    fun setAuthorizationPath(path: String?)

    fun isAppMode(): Boolean

    /** How a card is added: in the app's own form, in the payment gate's web form, or not at all. */
    enum class Mode { NONE, TYPE_APP, TYPE_WEB }

    interface Listener {
        fun onCardStored()

        fun onRequireAppAuthorization()

        fun onFinish()
    }
}
