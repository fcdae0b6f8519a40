/*
 * Lists the photos attached to an order's feedback, one row per Feedback.Photos. Each row shows a
 * file name built from the photo's number and a text colour that depends on whether the photo is
 * available. setPhotos swaps in the list, turning null into an empty list so counting and indexing
 * never meet null. Names and colours come from the application context, not the parent view's
 * context.
 */
package ui.adapters2

import adapters.BaseAdapter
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

class PhotoListAdapter : BaseAdapter<RecyclerView.ViewHolder>() {
    /**
     * Never null, because setPhotos replaces null with an empty list.
     */
    private var items: List<Feedback.Photos> = ArrayList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Puts the photo number into the image_viewer_file_stub format string. For example, number 3
     * fills the stub's placeholder with 3.
     */
    fun formatFileName(number: Int): String {
        val context = ObsavanApplication.getAppContext()
        val fileStub = context.getString(R.string.image_viewer_file_stub)
        return String.format(fileStub, number)
    }

    fun bindPhoto(holder: PhotoViewHolder, position: Int) {
        // Index access throws for positions outside the list, but RecyclerView only binds
        // positions below getItemCount.
        val fileName = formatFileName(items[position].number)
        holder.bind(fileName, items[position].isAvailable, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindPhoto(holder as PhotoViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_selected_file, parent, false)
        // The row layout is shared with PhotoSelectionAdapter, which is why its remove icon is
        // hidden in bind.
        return PhotoViewHolder(view)
    }

    /**
     * Replaces the list reference without copying; the caller refreshes the view.
     */
    fun setPhotos(photos: List<Feedback.Photos>?) {
        if (photos != null) {
            items = photos
        } else {
            items = ArrayList()
        }
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView: ViewGroup
        internal val titleView: TextView
        internal val removeImageView: ImageView
        /**
         * A null or empty file name leaves the row untouched, including its click handler.
         */
        fun bind(fileName: String?, isAvailable: Boolean, adapterPosition: Int) {
            if (fileName != null && fileName.length > 0) {
                titleView.text = fileName
                removeImageView.visibility = View.GONE
                onItemClick(rootView, adapterPosition)
                val context = ObsavanApplication.getAppContext()
                // Available photos get the add-photo selector colour and unavailable ones the
                // history header colour.
                if (isAvailable) {
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.add_photo_color_selector))
                } else {
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_header_text_color))
                }
            }
        }

        init {
            rootView = itemView.findViewById(R.id.root_view)
            titleView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
            removeImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)
        }
    }
}
