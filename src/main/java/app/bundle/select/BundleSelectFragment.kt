/*
 * A fragment listing crew entries, with a shimmer placeholder and an empty-state text. A caller
 * obtains it from `Factory.create` with an index, registers a select handler, stages data with
 * `setItems`, and makes the data visible with `refresh`. `refresh` is the step that copies the
 * `CrewInfo` entries into the adapter. A click reports the fragment's index together with the
 * adapter row at the clicked position. Empty-state and placeholder changes are applied 200 ms
 * later on the main looper.
 */
package app.bundle.select

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ui.bundle_simple_state.views.sub.BundleSelectPlaceholder
import com.zenrenix.obsavan.view.fragments.base.BaseFragment

import io.reactivex.rxjava3.disposables.CompositeDisposable
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo

import ui.crews.CrewInfoAdapter

class BundleSelectFragment : BaseFragment() {

    /**
     * The index is assigned as a field after construction; a fragment not made through this
     * factory keeps -1.
     */
    companion object Factory {
        fun create(index: Int): BundleSelectFragment {
            val fragment = BundleSelectFragment()
            fragment.index = index
            return fragment
        }
    }

    private var recycler: RecyclerView? = null
    private var emptyView: TextView? = null
    private var placeholder: BundleSelectPlaceholder? = null
    private var selectHandler: ((Int, Any?) -> Unit)? = null
    private var index: Int = -1
    /**
     * Staging list filled by `setItems`; the adapter sees it only when `refresh` runs.
     */
    private var items = ArrayList<Any?>()
    private val adapter = CrewInfoAdapter(context)


    private fun bindViews(view: View) {
        recycler = view.findViewById(R.id.bundle_recycler)
        emptyView = view.findViewById(R.id.bundle_empty)
        placeholder = view.findViewById(R.id.bundle_placeholder)
    }

    /**
     * A null list and an empty list both show the empty text and hide the recycler.
     */
    private fun updateEmptyState(list: List<Any?>?) {

        val isEmpty = list == null || list.isEmpty()
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recycler?.visibility = if (isEmpty) View.GONE else View.VISIBLE

    }

    /**
     * The empty text stays hidden until the first delayed `updateEmptyState` runs.
     */
    private fun setupViews() {
        emptyView?.setText(R.string.bundle_empty_text)
        emptyView?.visibility = View.GONE
        adapter.items = listOf()

        adapter.setOnItemClickListener { position ->
            dispatchSelect(position)
        }
        recycler?.layoutManager = LinearLayoutManager(context)
        recycler?.adapter = adapter
        disableOverScroll(recycler)


    }

    private fun dispatchSelect(position: Int) {
        // position is looked up in the adapter's own list, which matches the rows on screen. The
        // adapter only receives the new list on refresh.
        selectHandler?.invoke(index, adapter.items[position])
    }

    /**
     * Hiding the placeholder does not bring the empty text back; that is left to
     * `updateEmptyState`.
     */
    private fun applyPlaceholder(shouldShow: Boolean) {
        if (shouldShow) {
            placeholder?.visibility = View.VISIBLE
            placeholder?.startShimmer()
            emptyView?.visibility = View.GONE
        } else {
            placeholder?.stopShimmer()
            placeholder?.visibility = View.GONE
        }
    }

    /**
     * Each call posts its own delayed action and none is cancelled, so rapid calls take effect in
     * posting order, each about 200 ms later.
     */
    fun setPlaceholderVisible(shouldShow: Boolean) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            applyPlaceholder(shouldShow)
        }, 200)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.layout_bundle_select_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupViews()
    }

    fun setCrewSelectHandler(crewSelectHandler: (Int, Any?) -> Unit) {
        this.selectHandler = crewSelectHandler
    }

    /**
     * `filterIsInstance` drops nulls and non-`CrewInfo` entries, so staged `[crewA, null, "x"]`
     * gives the adapter `[crewA]`.
     */
    fun refresh() {
        adapter.items = items.filterIsInstance<CrewInfo>()
        adapter.notifyDataSetChanged()
        setPlaceholderVisible(false)
    }

    fun setItems(list: List<Any?>?, selectionState: CompositeDisposable?) {
        // Clearing first means a null list leaves the staging list empty.
        items.clear()
        // Only replace the adapter's state when none is set or the current one may be replaced
        if(adapter.clickHandler==null ||(adapter.clickHandler!=null && adapter.clickHandler?.isDisposed == true))
        adapter.clickHandler = selectionState
        if (list != null) {
            items.addAll(list)
        }
        // The empty check uses the passed list itself, not the `CrewInfo`-filtered one that
        // `refresh` later gives the adapter.
        Handler(Looper.getMainLooper()).postDelayed({
            updateEmptyState(list)
        }, 200)


    }
}
