/*
 * Lists suggested addresses in AddressView rows built in code to fill the width, and fades each
 * row in the first time its position is reached. onBindViewHolder binds the address, then calls
 * animateIn, which compares the position with lastAnimatedPosition. onViewDetachedFromWindow
 * resets a leaving row's alpha so a reused view starts opaque.
 */
package app.addresses.ui2

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.view.view.main_menu.AddressView
import app.map.descriptor.DisplayingAddress
import app.map.descriptor.PointType
import adapters.BaseAdapter

class SuggestedAddressAdapter : BaseAdapter<SuggestedAddressAdapter.SuggestedViewHolder>() {

    companion object

    private var addresses: List<DisplayingAddress> = emptyList()
    /**
     * Highest position faded in so far; the start value of -1 lets position 0 animate on its first
     * bind, and setAddresses leaves it unchanged.
     */
    private var lastAnimatedPosition: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestedViewHolder {
        val addressView = AddressView(parent.context)
        addressView.setDisplayType(AddressView.DisplayType.LIST)
        addressView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return SuggestedViewHolder(addressView)
    }

    override fun onBindViewHolder(holder: SuggestedViewHolder, position: Int) {
        holder.bind(addresses[position], position)
        animateIn(holder.itemView, position)
    }

    /**
     * Resets the row before the base call so a view detached during its fade is fully opaque when
     * attached again.
     */
    override fun onViewDetachedFromWindow(holder: SuggestedViewHolder) {
        holder.recycle()
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    /**
     * Java callers see this method as updateAddresses.
     */
    @JvmName("updateAddresses")
    fun setAddresses(addresses: List<DisplayingAddress>) {
        this.addresses = addresses
    }

    inner class SuggestedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addressView: AddressView = itemView as AddressView

        fun bind(displayingAddress: DisplayingAddress, position: Int) {
            addressView.setSuggestedDisplayingAddress(displayingAddress)
            addressView.setDisplayingType(PointType.SUGGESTED)

            onItemClick(addressView, position)
        }

        fun recycle() {
            addressView.clearAnimation()
            itemView.alpha = 1f
        }
    }

    // Fades in only positions that have not been shown before
    private fun animateIn(view: View, position: Int) {
        // Example: after positions 0 to 7 were bound while scrolling down, scrolling back to 4
        // returns here since 4 <= 7, so the row appears without a fade.
        if (position <= lastAnimatedPosition) return

        view.alpha = 0f
        view.animate()
            .alpha(1f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(350L)
            .start()

        lastAnimatedPosition = position
    }
}
