/*
 * A scrollable country list whose layout is inflated straight into this view. Its RecyclerView
 * gets a linear layout manager and one adapter that lasts as long as the view, and every item
 * click is passed on by index to countrySelectHandler.
 */
package auth.view

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.country.CountrySelectViewModel
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import ui.adapters.CountryListAdapter

class CountrySelectView(context: Context) : BaseCustomView(context) {
    var list: List<CountrySelectViewModel>? = null
    private var recyclerView: RecyclerView? = null
    private val adapter = CountryListAdapter()
    var counties: List<CountrySelectViewModel>? = null
    var countrySelectHandler: ((selectedIndex: Int) -> Unit)? = null

    init {
        setupLayout()
    }

    /**
     * Loads counties into the adapter and redraws every row, so the list shows what counties held
     * at this call, not when it was assigned. Click indices refer to that loaded list.
     */
    override fun showAlert() {
        adapter.also {
            it.setItems(counties)
            it.notifyDataSetChanged()
        }
    }

    private fun setupLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_auth_country_select_view, this, true)
        bindViews()
        setupRecycler()
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.auth_country_select_list)
    }

    private fun setupRecycler() {
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CountrySelectView.adapter
        }
        adapter.setItemClickListener {
            invokeCountrySelected(this, it)
        }
    }

    companion object {
        /**
         * When no handler is set, the click is simply ignored.
         */
        private fun invokeCountrySelected(countrySelectView: CountrySelectView, index: Int) {
            countrySelectView.countrySelectHandler?.invoke(index)
        }
    }
}
