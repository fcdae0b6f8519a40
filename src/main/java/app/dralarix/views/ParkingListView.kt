/*
 * Hosts a scrollable list of parkings, or an empty-state message when there are none, and reports
 * the parking a user taps to a ParkingSelectListener. Setup runs once from init: the layout is
 * inflated, views are looked up, the adapter is built and attached, and the click handler is
 * installed, in an order where each step depends on the one before it. setParkings is the only
 * data entry point. It diffs the adapter's current list against the new one before replacing it.
 * Taps are delivered 200 ms later on the main thread, and the position is checked against whatever
 * list is current at that moment.
 */
package app.dralarix.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel
import app.dralarix.ui.ParkingAdapter
import injection.BaseOrderView

class ParkingListView(context: Context) : BaseOrderView(context) {
    private var adapter: ParkingAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null

    init {
        initView()
    }

    var listener: ParkingSelectListener? = null

    private fun findViews() {
        recyclerView = findViewById(R.id.parking_recycler)
        emptyView = findViewById(R.id.parking_empty)
    }

    override fun showAlert() {}
    override fun reset() {
    }

    /**
     * findViews must run before initAdapter and setupRecycler, because both use the looked-up
     * views. The adapter must exist before setupRecycler and setupItemClicks run, or those calls
     * silently do nothing.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(
                R.layout.layout_vehicle_sharing_parking_list_view, this, false
        ).also {
            addView(it)
        }
        findViews()
        initAdapter()
        setupRecycler()
        disableOverScroll(recyclerView)
        setupItemClicks()
    }

    private fun initAdapter() {
        adapter = ParkingAdapter()
        emptyView?.setText(R.string.parkings_empty_msg)
    }

    fun setupItemClicks() {
        adapter?.run {
            // The selection is posted 200 ms later on the main looper. By then setParkings may
            // have replaced parkingList, so the position is checked again against the current list
            // before it is used.
            setOnItemClickListener { pos ->
                Handler(Looper.getMainLooper()).postDelayed(
                        {
                            if (pos >= 0 && pos < parkingList.size) {
                                this@ParkingListView.listener?.onParkingSelected(parkingList[pos])
                            }
                        }, 200L
                )
            }
        }
    }

    fun setupRecycler() {
        if (recyclerView != null && adapter != null) {
            recyclerView!!.layoutManager = LinearLayoutManager(context)
            recyclerView!!.adapter = adapter
        }
    }

    /**
     * With a null or empty list, only the visibility changes. The adapter keeps its previous
     * parkingList while it is hidden.
     */
    fun setParkings(models: List<ParkingModel>?) {
        if (models == null || models.isEmpty()) {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            // The diff must be computed while parkingList still holds the old items. It is
            // dispatched only after the new list is assigned, so the adapter's notify calls
            // describe the data it now holds.
            val diff = adapter?.run {
                DiffUtil.calculateDiff(
                        ParkingAdapter.ParkingDiffCallback(
                                parkingList,
                                models
                        )
                )
            }
            adapter?.parkingList = models
            diff?.dispatchUpdatesTo(adapter!!)
        }
    }

    interface ParkingSelectListener {
        fun onParkingSelected(parking: ParkingModel)
    }
}
