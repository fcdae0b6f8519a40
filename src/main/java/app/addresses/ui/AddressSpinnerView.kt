/*
 * Shows a list of suggested addresses in a RecyclerView and reports which one the user taps. The
 * owner sets displayingAddresses, parentTop and listener, then calls showAlert. showAlert hands
 * the list to SuggestedAddressAdapter and, after the next layout pass, limits the list height to
 * three quarters of the visible window height below parentTop.
 */
package app.addresses.ui

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.map.descriptor.DisplayingAddress
import app.ui.SuggestedAddressAdapter
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class AddressSpinnerView(context: Context) : BaseCustomView(context) {

    /**
     * Assigning null stores an empty list instead, but the value stays null until the first
     * assignment. The tap handler looks up positions in this same list, so it must match what
     * showAlert last gave the adapter.
     */
    var displayingAddresses: ArrayList<DisplayingAddress>? = null
        set(value) { field = value ?: ArrayList() }
    private val adapter: SuggestedAddressAdapter = SuggestedAddressAdapter()
    private var recyclerView: RecyclerView? = null
    /**
     * This setter, like parentHeight's, ignores zero and negative values and keeps the previous
     * value.
     */
    var parentTop: Int = 0
        set(value) { if(value > 0) field = value }
    var parentHeight: Int = 0
        set(value) {if(value > 0) field = value }
    var listener: AddressClickListener? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_obsavan_spinner_view, this, true)
        recyclerView = findViewById(R.id.address_recycler)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.overScrollMode = if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
        recyclerView?.adapter = adapter
        // The tapped position is looked up only when a listener is set; an address is passed to
        // it, or null if displayingAddresses is null.
        adapter.setOnItemClickListener { position ->
            if (listener != null) {
                val address = displayingAddresses?.get(position)
                listener?.onAddressClick(address)
            }
        }
        // Keeps no recycled views of view type 0, so rows of that type that scroll off are dropped
        // and new ones are inflated.
        recyclerView?.recycledViewPool?.setMaxRecycledViews(0, 0)
    }

    override fun showAlert() {
        adapter.setAddresses(displayingAddresses ?: ArrayList())
        adapter.notifyDataSetChanged()
        adjustToWindow()
    }

    private fun adjustToWindow() {
        val window: Window = (context as AppCompatActivity).window
        val view: View = window.decorView.findViewById(android.R.id.content)
        // The listener removes itself on its first call, so each showAlert sets the height once.
        // For example, a visible frame 2000 px high and parentTop 400 give 1600, so the list is
        // limited to 1200 px. The context must be an AppCompatActivity and the list's parent a
        // ConstraintLayout, or the casts throw.
        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val r = Rect()
                window.decorView.getWindowVisibleDisplayFrame(r)
                val height: Int = r.height()
                val resultHeight: Int = (height - parentTop)
                val constraintSet: ConstraintSet = ConstraintSet()
                constraintSet.clone((recyclerView!!.parent as ConstraintLayout))
                constraintSet.constrainHeight(recyclerView!!.id, (resultHeight * 0.75).toInt())
                constraintSet.applyTo((recyclerView!!.parent as ConstraintLayout))
            }
        })
    }

    fun interface AddressClickListener {
        fun onAddressClick(displayingAddress: DisplayingAddress?)
    }
}
