/*
 * Lists selected photos as pairs of file name and file path, one row each. Each row shows the name
 * and a tinted remove icon. The title colour, icon alpha and icon click depend on whether the path
 * appears in selectedItems and favorites. Taps are passed to a PhotoSelectionListener by bind-time
 * position, and only if a listener was set before the row was bound. The setters replace the
 * lists: null becomes empty for items and favorites, while selectedItems may stay null, which
 * counts as no selection.
 */
package ui.adapters2

import adapters.BaseAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.BitmapUtils

class PhotoSelectionAdapter(private val context: Context) : BaseAdapter<RecyclerView.ViewHolder>() {
    private var items: List<Pair<String, String>> = ArrayList()
    private var listener: PhotoSelectionListener? = null
    private var favorites: List<String> = ArrayList()
    /**
     * Null and empty are handled the same way: there is no selection, so icons stay fully opaque
     * and titles use the link colour.
     */
    internal var selectedItems: List<String?>? = null

    override fun getItemCount(): Int {
        return items.size
    }

    fun bindItem(holder: SelectionViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as SelectionViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_selected_file, parent, false)
        return SelectionViewHolder(view)
    }

    fun setItems(items: List<Pair<String, String>>?) {
        if (items != null) {
            this.items = items
        } else {
            this.items = ArrayList()
        }
    }

    fun setListener(listener: PhotoSelectionListener?) {
        this.listener = listener
    }

    fun setFavorites(favorites: List<String>?) {
        if (favorites != null) {
            this.favorites = favorites
        } else {
            this.favorites = ArrayList()
        }
    }

    fun setSelectedItems(selectedItems: List<String?>?) {
        this.selectedItems = selectedItems
    }

    /**
     * Both callbacks receive the adapter position captured when the row was bound.
     */
    interface PhotoSelectionListener {
        fun onRemoveClick(position: Int)
        fun onFavoriteClick(position: Int)
    }

    inner class SelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        private val iconView: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)
        fun bind(item: Pair<String, String>?, position: Int) {
            if (item != null) {
                val fileName = item.first
                // Only the name is checked. An empty name skips all binding for that row.
                if (fileName.length > 0) {
                    val filePath = item.second
                    titleView.text = fileName
                    titleView.setTextColor(getHeartColor(filePath))
                    // A new tinted drawable is created on every bind from the context passed to
                    // the constructor.
                    val icon = BitmapUtils.createTintedDrawable(context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken)
                    iconView.setImageDrawable(icon)
                    // Click handlers and alpha are set only here, so the listener must be set
                    // before rows are bound.
                    if (listener != null) {
                        titleView.setOnClickListener { v -> handleRemoveClick(position, v) }
                        val isFavorite = isFavorite(filePath)
                        // Example: with selectedItems ["a.jpg"], the path "a.jpg" gives alpha 0.25
                        // and its icon click is ignored, while any other path gives alpha 1.0.
                        iconView.alpha = if (isFavorite) 0.25f else 1.0f
                        iconView.setOnClickListener { v -> handleFavoriteClick(isFavorite, position, v) }
                    }
                }
            }
        }

        private fun handleRemoveClick(position: Int, view: View?) {
            // Relies on the listener still being set at click time, as it was when the handler was
            // attached.
            listener!!.onRemoveClick(position)
        }

        /**
         * isFavorite is captured at bind time, so later changes to selectedItems only take effect
         * after a rebind.
         */
        private fun handleFavoriteClick(isFavorite: Boolean, position: Int, view: View?) {
            if (!isFavorite) {
                listener!!.onFavoriteClick(position)
            }
        }

        // the highlight colour applies only while a selection exists and the file is in neither list
        private fun getHeartColor(filePath: String): Int {
            val context = ObsavanApplication.getAppContext()
            // Example: with selectedItems ["a"] and favorites ["b"], path "c" gets the heart
            // colour and "a" or "b" get the link colour. With an empty or null selection, every
            // path gets the link colour.
            return if (selectedItems != null && selectedItems!!.isNotEmpty()) {
                if (!selectedItems!!.contains(filePath) && !favorites.contains(filePath)) {
                    ContextCompat.getColor(context, R.color.favorite_heart_color)
                } else {
                    ContextCompat.getColor(context, R.color.add_photo_link_color)
                }
            } else {
                ContextCompat.getColor(context, R.color.add_photo_link_color)
            }
        }

        /**
         * Checks membership in selectedItems, not in favorites, and returns false when the
         * selection is null or empty.
         */
        private fun isFavorite(filePath: String): Boolean {
            return if (selectedItems != null && selectedItems!!.isNotEmpty()) {
                selectedItems!!.contains(filePath)
            } else {
                false
            }
        }
    }

    companion object
}
