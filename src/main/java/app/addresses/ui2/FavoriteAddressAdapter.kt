/*
 * Shows saved favorite addresses as RecyclerView rows inflated from one layout and filled from
 * HistoryAddress objects. The adapter reads the list given to setAddresses on every count and
 * bind. Each row's holder fills its texts and placeholder icon, wires the delete button to
 * deleteListener, and passes the row root with its position to the base adapter's onItemClick.
 */
package app.addresses.ui2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress
import com.zenrenix.obsavan.utils.BitmapUtils
import adapters.BaseAdapter

class FavoriteAddressAdapter(private val context: Context) : BaseAdapter<FavoriteAddressAdapter.FavoriteViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until setAddresses is called.
     */
    private var addresses: List<HistoryAddress> = ArrayList()

    /**
     * Read when the delete button is tapped, not at bind time, so a listener set later still
     * receives taps; while null, taps do nothing.
     */
    var deleteListener: DeleteListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        return FavoriteViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_favorite_addressees_view,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.bind(addresses[position], position)
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    interface DeleteListener {
        fun onDelete(position: Int)
    }

    /**
     * Keeps the caller's list as given and raises no change event itself.
     */
    fun setAddresses(addresses: List<HistoryAddress>) {
        this.addresses = addresses
    }

    inner class FavoriteViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val favoriteName: TextView = itemView.findViewById(R.id.favorite_name)
        private val favoriteMainLine: TextView = itemView.findViewById(R.id.favorite_title)
        private val favoriteDetails: TextView = itemView.findViewById(R.id.favorite_subtitle)
        private val favoriteIcon: ImageView = itemView.findViewById(R.id.favorite_icon)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.delete_icon)
        private val itemView_: ConstraintLayout = itemView.findViewById(R.id.favorite_item_root)

        /**
         * Loaded once per holder with the adapter's context and reused on every bind of that
         * holder.
         */
        private val placeholderIcon = BitmapUtils.getDrawable(context, R.drawable.ic_favorite_list)

        /**
         * A null address leaves the row as last bound; the delete click and onItemClick keep the
         * position given at this bind.
         */
        fun bind(historyAddress: HistoryAddress?, position: Int) {
            historyAddress?.let {
                favoriteIcon.setImageDrawable(placeholderIcon)
                favoriteName.text = historyAddress.name
                favoriteMainLine.text = historyAddress.title
                favoriteDetails.text = historyAddress.subtitle

                deleteButton.setOnClickListener {
                    deleteListener?.onDelete(position)
                }

                onItemClick(itemView_, position)
            }

        }
    }

}
