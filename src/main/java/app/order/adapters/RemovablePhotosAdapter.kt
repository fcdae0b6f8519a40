/*
 * Shows a list of photos, each with a tappable title and a remove icon, and reports taps to a
 * Listener by position. Each Pair's first value is the displayed title. Its second value is the
 * name checked against the selected and favorites lists, which set the title colour and whether
 * removal is allowed. The setters only store their values and make no notify call, so a change
 * appears only when rows are rebound.
 */
package app.order.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.BitmapUtils
import adapters.BaseAdapter

class RemovablePhotosAdapter(private val context: Context) : BaseAdapter<RemovablePhotosAdapter.PhotoHolder>() {
    private var photos: List<Pair<String, String>> = listOf()
    private var favorites: List<String> = listOf()
    /**
     * Unlike the other lists, this one stays null until set. Both null and empty mean nothing is
     * selected.
     */
    private var selected: List<String>? = null

    private var listener: Listener? = null

    override fun getItemCount(): Int = photos.size ?: 0

    fun getSelected(): List<String>? = selected

    override fun onBindViewHolder(holder: PhotoHolder, pos: Int) {
        with(holder) {
            bind(photos[pos], pos)
        }
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): PhotoHolder {
        return LayoutInflater.from(parent.context)
                .inflate(
                        R.layout.list_item_selected_file,
                        parent,
                        false
                ).let { PhotoHolder(it) }
    }

    fun setPhotos(items: List<Pair<String, String>>?) {
        photos = items ?: listOf()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setFavorites(items: List<String>?) {
        favorites = items ?: listOf()
    }

    fun setSelected(items: List<String>?) {
        selected = items
    }

    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        val removeIcon: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)

        @ColorInt
        private fun colorForPhoto(name: String) : Int {
            val app = ObsavanApplication.instance()

            return selected?.run {
                if (isNotEmpty()) {
                    if (contains(name) || (favorites).contains(name)) {
                        ContextCompat.getColor(app, R.color.add_photo_link_color)
                    } else ContextCompat.getColor(app, R.color.favorite_heart_color)
                } else ContextCompat.getColor(app, R.color.add_photo_link_color)
            } ?: ContextCompat.getColor(app, R.color.add_photo_link_color)
        }

        fun bind(item: Pair<String, String>?, pos: Int) {
            if (item == null) return

            (item.first as String)
                .run { length }
                .also { if (it > 0) {
                    titleView.text = item.first
                    titleView.setTextColor(colorForPhoto(item.second as String))
                    removeIcon.setImageDrawable(BitmapUtils.getTintedStateDrawable(context,
                            R.drawable.ic_remove_photo,
                            R.color.accent,
                            R.color.accent_darken
                    ))
                } else return }

            // With no listener, neither view gets a click handler.
            if (listener != null) {
                titleView.setOnClickListener {
                    listener!!.onPhotoDelete(pos)
                }

                // The selection is read once at bind time, so both the alpha and the click guard
                // reflect selected as it was when the row was bound.
                val isSelected = isSelected(item.second as String)

                removeIcon.alpha = if (isSelected) 0.25f else 1f

                removeIcon.setOnClickListener {
                    // A selected photo's icon is dimmed to 0.25 alpha and its remove tap is
                    // ignored. A title tap still calls onPhotoDelete.
                    if (!isSelected) listener!!.onPhotoRemove(pos)
                }
            }
        }

        private fun isSelected(name: String): Boolean {
            return selected?.run {
                if (isNotEmpty()) {
                    contains(name)
                } else false
            } ?: false
        }
    }

    interface Listener {
        fun onPhotoRemove(pos: Int)

        fun onPhotoDelete(pos: Int)
    }
}
