/*
 * Shows a vertical list of crew types and records the one the user clicks. The caller fills
 * draraRex and calls showAlert to render it. A click stores the crew type id in selected and in
 * the order, then re-renders so the adapter can mark it. A bound ScrollListener is told whether
 * the list can scroll up or down, once when it is bound and again after each scroll.
 */
package app.crews.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import io.reactivex.rxjava3.disposables.CompositeDisposable
import injection.BaseOrderView
import ui.crews.CrewTypeAdapter

/**
 *
 *
 * Crew type select view
 */
class CrewTypeSelectView(context: Context) : BaseOrderView(context) {

    /**
     * Created in a field initializer that comes before init, so it already exists when initView
     * configures the recycler.
     */
    private val adapter = CrewTypeAdapter(context)
    private var titleView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var disposables: CompositeDisposable? = null
    private var scrollListener: ScrollListener? = null
    var draraRex: ArrayList<CrewType> = ArrayList()
    /**
     * Holds -1 until a click, or a caller, sets a crew type id.
     */
    var selected: Int = -1

    init {
        initView()
    }

    private fun initView() {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.layout_crew_type_select_view, this, false)
        addView(view)
        findViews()
        setupRecycler()
    }

    private fun findViews() {
        titleView = findViewById(R.id.view_title)
        recyclerView = findViewById(R.id.bundle_recycler)
    }

    private fun setupRecycler() {
        titleView?.text = context.getText(R.string.sp_transport_detail_crew_type_hint)
        disposables = CompositeDisposable()
        // The !! cannot fail here, since the composite was assigned on the line before.
        adapter.clickHandler = disposables!!
        // click listener for adapter
        adapter.setOnItemClickListener { position ->
            onCrewTypeClicked(position)
        }

        recyclerView?.run {
            // use vertical list
            layoutManager = LinearLayoutManager(context)
            adapter = this@CrewTypeSelectView.adapter
        }
        // disable overscroll effect
        disableOverScroll(recyclerView)
    }

    private fun onCrewTypeClicked(position: Int) {
       // Clicks outside the current list bounds, or on an empty list, are ignored.
       if (draraRex.isNotEmpty() && position >= 0 && position < draraRex.size   ) {
           val crewType = draraRex[position]
           selected = crewType.crewTypeId
           // The id is written only when the base class holds an order.
           order?.crewTypeId = selected
           // update crew type list after selection change
           showAlert()
       }
    }

    /**
     * Pushes the whole list and the selected id to the adapter. Callers must fill draraRex first,
     * or the list shows empty.
     */
    override fun showAlert() {
        adapter.items = draraRex
        adapter.selectedId = selected
        adapter.notifyDataSetChanged()
    }

    override fun release() {
        disposables?.dispose()
        disposables = null
    }

    /**
     * Reports nothing while detached. For example, a list that fits the screen has canDown false
     * and canUp false, so it reports (true, false).
     */
    private fun dispatchScrollState() {
        if (!isAttachedToWindow)
            return
        val canScrollDown = recyclerView?.canScrollVertically(1) ?: false
        val canScrollUp = recyclerView?.canScrollVertically(-1) ?: false
        scrollListener?.apply {
            // a list that cannot scroll at all is reported as scrollable down
            if (isAttachedToWindow)
                onScrollStateChanged(canScrollDown || !canScrollUp, canScrollUp)
        }
    }

    fun attachScrollListener() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                dispatchScrollState()
            }
        })
    }

    /**
     * Reports the current state at once; each call also adds one more scroll listener to the
     * RecyclerView.
     */
    fun bindListener(listener: ScrollListener?) {
        scrollListener = listener
        dispatchScrollState()
        attachScrollListener()
    }

    interface ScrollListener {
        fun onScrollStateChanged(canDown: Boolean, canUp: Boolean)
    }
}
