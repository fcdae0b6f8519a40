/*
 * Shows NewAddress items in a RecyclerView. While the list is still null it shows ten animated
 * placeholder rows instead, and when the list is empty it shows an empty-list text. newInstance
 * stores the list and callbacks in fields. onViewCreated binds the views, builds the adapter from
 * those fields and attaches it, and updateAddresses later swaps the list in both places. A tapped
 * row is looked up again 200 ms later and is passed on only if it is still in the NEW state.
 */
package ui.addresses

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addresses.pager.NewAddressAdapter
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.ui.new_addresses.views.AddressItemPlaceHolderView
import filters.AddressType

class AddressListFragment : AddressChipsController() {

    companion object {
        private const val ITEM_CLICK_DELAY_MS = 200L

        /**
         * Assigns the list, callbacks and filter state directly to the new instance's fields; none
         * of them is put into the arguments Bundle.
         */
        fun newInstance(
            newAddresses: List<NewAddress>?,
            onAddressClick: ((NewAddress) -> Unit)?,
            onAddressNewListener: ((NewAddress?) -> Unit)?,
            onFilterSelected: ((Int) -> Unit)?,
            filterState: AddressType
        ): AddressListFragment {
            return AddressListFragment().apply {
                this.addresses = newAddresses
                this.onAddressClickListener = onAddressClick
                this.onNewAddressListener = onAddressNewListener
                this.onFilterSelected = onFilterSelected
                type = filterState
            }
        }

        /**
         * Posts to the main looper and resolves the position against fragment.addresses when the
         * post fires, not when the row was tapped. If updateAddresses replaced the list in
         * between, the index applies to the new list. For example, position 5 in a three-item list
         * gives null from getOrNull, and nothing is reported.
         */
        private fun scheduleItemClick(fragment: AddressListFragment, position: Int) {
            Handler(Looper.getMainLooper()).postDelayed({
                val clickedAddress: NewAddress? = fragment.addresses?.getOrNull(position)

                // Only addresses still in the NEW state are reported to the listener
                if (clickedAddress != null &&
                    clickedAddress.state == NewAddress.NewAddressState.NEW
                ) {
                    fragment.onNewAddressListener?.invoke(fragment.addresses?.get(position))
                }
            }, ITEM_CLICK_DELAY_MS)
        }
    }

    /**
     * Null means not loaded yet, so placeholders are shown; an empty list means loaded with no
     * items, so the empty text is shown.
     */
    private var addresses: List<NewAddress>? = null


    private var onAddressClickListener: ((NewAddress) -> Unit)? = null
    private var onNewAddressListener: ((NewAddress?) -> Unit)? = null

    private var adapter: NewAddressAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var placeholderContainer: View? = null
    private var placeholder0: AddressItemPlaceHolderView? = null
    private var placeholder1: AddressItemPlaceHolderView? = null
    private var placeholder2: AddressItemPlaceHolderView? = null
    private var placeholder3: AddressItemPlaceHolderView? = null
    private var placeholder4: AddressItemPlaceHolderView? = null
    private var placeholder5: AddressItemPlaceHolderView? = null
    private var placeholder6: AddressItemPlaceHolderView? = null
    private var placeholder7: AddressItemPlaceHolderView? = null
    private var placeholder8: AddressItemPlaceHolderView? = null
    private var placeholder9: AddressItemPlaceHolderView? = null
    private var emptyView: TextView? = null

    private fun setupRecyclerView() {
        recyclerView?.let { rv ->
            rv.layoutManager = LinearLayoutManager(context)
            rv.adapter = adapter
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Must run before initAdapter and showChips, which read recyclerView, emptyView and chips.
     */
    private fun bindViews(view: View) {
        chips = view.findViewById(R.id.new_addresses_filter_chips)
        recyclerView = view.findViewById(R.id.new_addresses_recycler)
        placeholderContainer = view.findViewById(R.id.new_addresses_placeholder_container)
        placeholder0 = view.findViewById(R.id.new_addresses_place_holder_0)
        placeholder1 = view.findViewById(R.id.new_addresses_place_holder_1)
        placeholder2 = view.findViewById(R.id.new_addresses_place_holder_2)
        placeholder3 = view.findViewById(R.id.new_addresses_place_holder_3)
        placeholder4 = view.findViewById(R.id.new_addresses_place_holder_4)
        placeholder5 = view.findViewById(R.id.new_addresses_place_holder_5)
        placeholder6 = view.findViewById(R.id.new_addresses_place_holder_6)
        placeholder7 = view.findViewById(R.id.new_addresses_place_holder_7)
        placeholder8 = view.findViewById(R.id.new_addresses_place_holder_8)
        placeholder9 = view.findViewById(R.id.new_addresses_place_holder_9)
        emptyView = view.findViewById(R.id.addresses_empty)
    }

    /**
     * onAddressClickListener is handed to the adapter as it is at this moment, while
     * onNewAddressListener is read only when a delayed click fires. Must run before
     * setupRecyclerView, which attaches this adapter.
     */
    private fun initAdapter() {
        adapter = NewAddressAdapter(
            context,
            onAddressClickListener
        ).also { it.items = addresses }
        adapter?.setOnItemClickListener { position -> scheduleItemClick(this, position) }

        disableOverScroll(recyclerView)
        emptyView?.text = context?.getText(R.string.favorite_addr_activity_empty_list_msg)
    }

    /**
     * Keeps the field and the adapter on the same list, so the delayed click lookup matches the
     * shown rows. Before onViewCreated only the field changes, and initAdapter picks it up later.
     * Placeholders and empty text are not refreshed here; updateViewState does that.
     */
    fun updateAddresses(newAddresses: List<NewAddress>?) {
        addresses = newAddresses
        adapter?.items = newAddresses
        adapter?.notifyDataSetChanged()
    }

    fun setEmptyViewVisible(visible: Boolean) {
        emptyView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * true hides the RecyclerView behind the placeholder container and starts all ten placeholder
     * animations; false reverses the visibility and stops them.
     */
    fun showPlaceholders(show: Boolean) {
        if (show) {
            placeholderContainer?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            placeholder0?.startPlaceholderAnimation()
            placeholder1?.startPlaceholderAnimation()
            placeholder2?.startPlaceholderAnimation()
            placeholder3?.startPlaceholderAnimation()
            placeholder4?.startPlaceholderAnimation()
            placeholder5?.startPlaceholderAnimation()
            placeholder6?.startPlaceholderAnimation()
            placeholder7?.startPlaceholderAnimation()
            placeholder8?.startPlaceholderAnimation()
            placeholder9?.startPlaceholderAnimation()
        } else {
            placeholderContainer?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            placeholder0?.stopAnimations()
            placeholder1?.stopAnimations()
            placeholder2?.stopAnimations()
            placeholder3?.stopAnimations()
            placeholder4?.stopAnimations()
            placeholder5?.stopAnimations()
            placeholder6?.stopAnimations()
            placeholder7?.stopAnimations()
            placeholder8?.stopAnimations()
            placeholder9?.stopAnimations()
        }
    }

    /**
     * Traced: null gives placeholders on and empty text off. emptyList() gives placeholders off
     * and empty text on. A one-item list gives both off, with the RecyclerView visible.
     */
    fun updateViewState() {
        showPlaceholders(addresses == null)
        setEmptyViewVisible(addresses?.isEmpty() == true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_new_addr_list_fragment, container, false)
    }

    /**
     * Re-applies only the placeholder state, so the animations restart if the list is still null
     * when the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        showPlaceholders(addresses == null)
    }

    /**
     * Views are bound before the adapter is built, and the adapter is built before it is attached;
     * visibility is set last from the current addresses.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        initAdapter()
        showChips()
        setupRecyclerView()
        showPlaceholders(addresses == null)
        setEmptyViewVisible(addresses?.isEmpty() == true)
    }
}
