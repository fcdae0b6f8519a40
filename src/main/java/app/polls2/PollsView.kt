/*
 * Builds a polls screen from an inflated layout with a header, a question list and one action
 * button, and exposes them through the PollView methods. The constructor inflates and binds the
 * views, so header, questionsList and actionButton are looked up before any caller uses them.
 * topBar stays null until configureTopBar runs, so setShowBackButton does nothing before then.
 */
package app.polls2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import ui.requirements.RequirementsAdapter

class PollsView(context: Context) : BaseCustomView(context), PollView {

    private var header: TextView? = null
    private var questionsList: RecyclerView? = null
    private var actionButton: Button? = null
    private var topBar: TopBarView? = null

    init {
        setupLayout()
    }

    /**
     * Inflates with attachToRoot false and then adds the root itself, so the layout becomes a
     * single child of this view.
     */
    private fun setupLayout() {
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.layout_polls_view, this, false)
        addView(layout)

        bindViews()
    }

    private fun bindViews() {
        header = findViewById(R.id.polls_header)
        questionsList = findViewById(R.id.poll_recycler)
        actionButton = findViewById(R.id.poll_action)
        disableOverScroll(questionsList)
        actionButton?.run {
            // Uses the outer view's context because, inside run, this refers to the Button.
            text = this@PollsView.context.getText(R.string.fragment_referral_code_checked_button)
        }
    }

    override fun setShowBackButton(show: Boolean) {
        topBar?.setBackButtonFlags(show, false)
        topBar?.showAlert()
    }

    override fun configureTopBar(topBarView: TopBarView, onBackPressed: Callback?) {
        topBarView.setTitle(topBarView.context.getString(R.string.polls_screen_title))
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // A back click forwards to onBackPressed, and a null callback makes the click do nothing.
        topBarView.setClickListener { runClickCallback(onBackPressed, it) }
        topBarView.showAlert()
        // Keeping this bar lets later setShowBackButton calls update its back button.
        this.topBar = topBarView
    }

    private fun runClickCallback(onBackPressed: Callback?, view: View) {
        onBackPressed?.run { call() }
    }

    override fun showAlert() {
    }

    override fun setHeader(text: String?) {
        header?.text = text
    }

    override fun setQuestions(adapter: RequirementsAdapter) {
        questionsList?.run {
            // Each call installs a new vertical LinearLayoutManager and the given adapter, then
            // forces a full redraw.
            layoutManager = LinearLayoutManager(this@PollsView.context)
            this.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    override fun refreshList() {
        // Saves the scroll position before the full data refresh and restores it afterwards, so
        // the list stays where the user left it.
        val listState = questionsList?.layoutManager?.onSaveInstanceState()
        questionsList?.adapter?.notifyDataSetChanged()
        questionsList?.layoutManager?.onRestoreInstanceState(listState)
    }

    override fun setActionButton(onActionButton: () -> Unit) {
        // The clicked view is ignored, and each click just invokes onActionButton. A later call
        // replaces the earlier handler.
        actionButton?.setOnClickListener { invokeActionHandler(onActionButton, it) }
    }

    override fun getActionButton(): Button? {
        return actionButton
    }

    private fun invokeActionHandler(onActionButton: () -> Unit, view: View) {
        onActionButton()
    }
}
