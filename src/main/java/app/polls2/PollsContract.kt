package app.polls2

import app.ui.base2.Callback
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/** The poll screen's presenter as its activity drives it. */
interface PollsContract {
    fun attachView(view: PollView)

    fun hasPoll(): Boolean

    /** False while a required poll is shown or answers are being sent. */
    fun canSkip(): Boolean

    fun loadPolls()

    fun retry()

    fun dismissDialogs()

    fun subscribe()

    fun showTimeoutDialog()

    fun setScreen(screen: PollScreen?)

    fun getScreen(): PollScreen?

    fun logScreenOpened()

    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    fun dispose()

    fun fetchPolls(refreshLoaded: Boolean)

    fun injectDependencies()
}
