/*
 * Lists feedback photos as text rows, labelled by photo number and coloured by availability.
 * setItems swaps the backing list, replacing null with an empty list, and makes no notify call, so
 * rows change only when the RecyclerView rebinds. Each bound row hands its root view and position
 * to the base adapter's onItemClick.
 */
package app.order.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback
import adapters.BaseAdapter

class FeedbackPhotosAdapter : BaseAdapter<FeedbackPhotosAdapter.PhotoHolder>() {
    private var items: List<Feedback.Photos>? = mutableListOf()

    /**
     * Fills the photo number into the image_viewer_file_stub string resource, taken from the
     * application instance, not from a view context.
     */
    private fun formatFileName(number: Int): String {
        val app = ObsavanApplication.instance()

        return String.format(app.getString(R.string.image_viewer_file_stub), number)
    }

    fun setItems(photos: List<Feedback.Photos>?) {
        items = photos ?: mutableListOf()
    }

    override fun getItemCount(): Int = items?.size ?: 0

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

    override fun onBindViewHolder(holder: PhotoHolder, pos: Int) {
        // items!! holds here because setItems never stores null.
        holder.bind(
                formatFileName(items!![pos].number),
                items!![pos].isAvailable,
                pos
        )
    }

    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: ViewGroup = itemView.findViewById(R.id.root_view)
        val titleView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        val imageView: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)
        /**
         * A null or empty name leaves the row exactly as it was: no text, colour or click
         * registration is applied. The image view is hidden, so each row shows only its title.
         */
        fun bind(name: String?, enabled: Boolean, pos: Int) {
            if (name != null && name.isNotEmpty()) {
                titleView.text = name
                imageView.visibility = View.GONE
                onItemClick(rootView, pos)

                val app = ObsavanApplication.instance()

                // Available photos use add_photo_color_selector; unavailable ones use the history
                // header text colour.
                if (enabled) titleView.setTextColor(ContextCompat.getColor(app, R.color.add_photo_color_selector))
                else titleView.setTextColor(ContextCompat.getColor(app, R.color.order_history_header_text_color));
            }
        }
    }
}
