package app.polls2

import android.widget.Button
import app.ui.base2.Callback
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import ui.requirements.RequirementsAdapter

/** The poll screen's content: the question, its answers and the action button. */
interface PollView {
    fun setShowBackButton(show: Boolean)

    fun configureTopBar(topBarView: TopBarView, onBackPressed: Callback?)

    fun setHeader(text: String?)

    fun setQuestions(adapter: RequirementsAdapter)

    fun refreshList()

    fun setActionButton(onActionButton: () -> Unit)

    fun getActionButton(): Button?

    fun isShown(): Boolean
}
