/*
 * Wraps a pull-to-refresh layout around a RecyclerView backed by one BundlesHistoryAdapter. A pull
 * gesture is forwarded to listener, and item clicks are forwarded to a caller-supplied callback.
 * Nothing here calls setRefreshing, so the owner decides when the refresh indicator stops.
 */
package app.bundles.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.history.BundlesHistoryAdapter
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class BundlesHistoryListView(context: Context) : BaseCustomView(context) {

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var bundlesRecyclerView: RecyclerView

    val adapter = BundlesHistoryAdapter()

    /**
     * When null, a pull gesture does nothing beyond showing the layout's indicator.
     */
    var listener: BundlesRefreshListener? = null

    interface BundlesRefreshListener {
        fun onRefresh()
    }

    companion object {}

    init {
        initViews()
    }

    private fun initViews() {
        // Inflation must happen before bindViews, and bindViews before setup, because both setup
        // methods use the lateinit views.
        LayoutInflater.from(context).inflate(R.layout.layout_renvino_list_view, this, true)

        bindViews()

        disableOverScroll(bundlesRecyclerView)

        setupRecyclerView()

        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))

        swipeRefreshLayout.setOnRefreshListener {
            listener?.onRefresh()
        }
    }

    private fun setupRecyclerView() {
        bundlesRecyclerView.layoutManager = LinearLayoutManager(context)
        bundlesRecyclerView.adapter = adapter
    }

    /**
     * Passing null clears the adapter's click listener. A non-null block is wrapped so that each
     * click creates a Handler on the main looper and posts block with the clicked position 250 ms
     * later.
     */
    fun setItemSelectionListener(block: ((Int) -> Unit)?) {
        block?.let {
            adapter.setOnItemClickListener {
                // The selected position is handed over on the main thread after a short delay
                Handler(Looper.getMainLooper()).postDelayed({ block(it) }, 250)
            }
        } ?: adapter.setOnItemClickListener(null)
    }

    private fun bindViews() {
        bundlesRecyclerView = findViewById(R.id.recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)

    }

    override fun showAlert() {}
}
