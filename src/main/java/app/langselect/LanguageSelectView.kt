/*
 * Inflates a screen with a language RecyclerView and fills it when showLanguages is called. Each
 * row click is sent to the caller's callback as the row position. configureTopBar sets up a white
 * top bar with a back button and a title, and a click on it runs the given Callback.
 */
package app.langselect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.langlist.LanguageAdapter
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.locale_provider.models.Language
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

class LanguageSelectView(context: Context) : BaseCustomView(context), LanguageListView {

    lateinit var languagesRecyclerView: RecyclerView


    init {
        initView()
    }

    override fun showLanguages(
        languageList: List<Language>,
        callback: (Int) -> Unit
    ) {
        // Adapter
        val adapter = LanguageAdapter(context)
        // The listener gets the position of the clicked row and passes it straight to the caller's
        // callback.
        adapter.setOnItemClickListener { item: Int ->
            notifyLanguageSelected(
                callback,
                item
            )
        }

        // Init recycler view
        languagesRecyclerView.setLayoutManager(LinearLayoutManager(context))
        languagesRecyclerView.setAdapter(adapter)

        // Fill adapter with data
        adapter.languages = languageList
        // Setting languages does not refresh the list by itself, so this full refresh is needed
        // for the rows to appear.
        adapter.notifyDataSetChanged()
    }

    private fun notifyLanguageSelected(
        callback: Function1<Int, Unit?>,
        item: Int
    ) {
        callback.invoke(item)
    }

    override fun showAlert() {
        // Empty default implementation
    }

    private fun initView() {
        // The layout has to be attached to this view before bindRecyclerView can find the recycler
        // inside it.
        LayoutInflater.from(context).inflate(R.layout.layout_select_lang_view, this, true)
        bindRecyclerView()
    }

    override fun configureTopBar(
        topBarView: TopBarView,
        callback: Callback?
    ) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // A click anywhere this listener covers runs the callback if one was given; a null
        // callback makes the click do nothing.
        topBarView.setClickListener { view: View ->
            onBackClicked(
                callback,
                view
            )
        }
        topBarView.setTitle(topBarView.context.getString(R.string.activity_select_lang_title))

        topBarView.showAlert()
    }

    private fun onBackClicked(callback: Callback?, view: View) {
        callback?.call()
    }

    private fun bindRecyclerView() {
        // This runs during init, so languagesRecyclerView is set before showLanguages can be
        // called.
        languagesRecyclerView = findViewById(R.id.selecting_lang_recycler)
    }
}
