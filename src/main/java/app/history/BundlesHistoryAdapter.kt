/*
 * Shows bundle history records in a RecyclerView, one list_item_history_spec_transport row per
 * record. The adapter sizes the list from the mutable items property and creates one holder per
 * row. Each holder's bind reads the record at its position and fills the header, end time, work
 * name, address, start time and duration through separate binder methods. Most binders clear their
 * view before writing, so a row recycled from another record stays blank where the new record has
 * null data. Dates use the LanguageManager locale, and text templates come from the application
 * context's resources.
 */
package app.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.SystemUtils
import java.text.SimpleDateFormat
import language.LanguageManager
import adapters.BaseAdapter

class BundlesHistoryAdapter : BaseAdapter<BundlesHistoryAdapter.HistoryViewHolder>() {
    /**
     * A null list shows no rows. Assigning this property does not by itself tell the RecyclerView
     * to redraw.
     */
    var items: List<BundlesHistoryItem>? = null

    inner class HistoryViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val rootView = itemView.findViewById<ViewGroup>(R.id.root_view)
        internal val headerView = itemView.findViewById<TextView>(R.id.id_header)
        internal val dateTimeView = itemView.findViewById<TextView>(R.id.date_time_header)
        internal val workNameView = itemView.findViewById<TextView>(R.id.work_name)
        internal val addressTitleView = itemView.findViewById<TextView>(R.id.work_address_title)
        internal val addressSubtitleView = itemView.findViewById<TextView>(R.id.work_address_sub_title)
        internal val timeView = itemView.findViewById<TextView>(R.id.work_time)
        internal val durationView = itemView.findViewById<TextView>(R.id.work_duration)

        internal fun bind(position: Int) {
            // For a position outside the list, the views keep whatever they showed before, but the
            // click handler is still attached below.
            if (items!!.isNotEmpty() && position >= 0 && position < items!!.size) {
                val item = items!![position]
                bindHeader(item)
                bindEndTime(item)
                bindWorkName(item)
                bindAddress(item)
                bindStartTime(item)
                bindDuration(item)
            }
            onItemClick(rootView, position)
        }

        internal fun bindAddress(item: BundlesHistoryItem) {
            addressTitleView.text = ""
            addressSubtitleView.text = ""
            item.address?.let {
                // The raw address is wrapped so its title can be built as a departure point, with
                // parts joined by a comma and space.
                val address = AddressAfterCreating(AddressBeforeCreating(it), true)
                addressTitleView.text = address.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                // The greedy pattern removes everything from the first slash through the last
                // slash, plus one comma right after it; for example "12/3/, Main" becomes "12
                // Main".
                addressSubtitleView.text = address.addressSubtitle.replace("/.*/,?".toRegex(), "")
            }
        }

        internal fun bindHeader(item: BundlesHistoryItem) {
            val idHeaderUnformattedStr = ObsavanApplication.context.resources.getString(R.string.special_transport_state_view_header_id)
            // In right-to-left layouts the id string goes through NumberUtils2.latinToArabicDigits
            // before it fills the template's single argument.
            if (SystemUtils.isLeftToRight()) {
                headerView.text = String.format(idHeaderUnformattedStr, item.id.toString())
            } else {
                headerView.text = String.format(idHeaderUnformattedStr, NumberUtils2.latinToArabicDigits(item.id.toString()))
            }
        }

        internal fun bindDuration(item: BundlesHistoryItem) {
            val durationUnformattedStr = ObsavanApplication.context.resources.getString(R.string.special_transport_state_duration)
            // The duration is passed unchanged, so how it looks depends on the template's format
            // specifier.
            durationView.text = String.format(durationUnformattedStr, item.duration)
        }

        internal fun bindEndTime(item: BundlesHistoryItem) {
            val context = ObsavanApplication.context
            dateTimeView.text = ""
            val endTime = item.endTime
            if (endTime != null) {
                val currentLocale = LanguageManager.getInstance().currentLocale
                // The template receives a day.month.year date and a 24-hour HH:mm time, both taken
                // from endTime.time in the current locale; bindStartTime fills the same template.
                val dateAsString = SimpleDateFormat("dd.MM.yyyy", currentLocale).format(endTime.time)
                val timeAsString = SimpleDateFormat("HH:mm", currentLocale).format(endTime.time)
                val dateTimeFormattedStr = context.resources.getString(R.string.special_transport_state_view_header)

                val dateTime = String.format(dateTimeFormattedStr, dateAsString, timeAsString)
                dateTimeView.text = dateTime
            }
        }

        internal fun bindWorkName(item: BundlesHistoryItem) {
            workNameView.text = ""
            // A null bundle type leaves the work name blank.
            item.orderBundleType?.let {
                workNameView.text = it.name
            }
        }

        internal fun bindStartTime(item: BundlesHistoryItem) {
            val context = ObsavanApplication.context

            timeView.text = ""
            item.startTime?.let {
                val currentLocale = LanguageManager.getInstance().currentLocale
                val dateAsString = SimpleDateFormat("dd.MM.yyyy", currentLocale).format(it.time)
                val timeAsString = SimpleDateFormat("HH:mm", currentLocale).format(it.time)
                val dateTimeFormattedStr = context.resources.getString(R.string.special_transport_state_view_header)

                val dateTime = String.format(dateTimeFormattedStr, dateAsString, timeAsString)
                timeView.text = dateTime
            }
        }
    }

    /**
     * A null list reports zero rows, so the non-null assertions in bind run only after items has
     * been set.
     */
    override fun getItemCount() = items?.size ?: 0

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the row to itself.
        val itemView = inflater.inflate(R.layout.list_item_history_spec_transport, parent, false)
        return HistoryViewHolder(itemView)
    }
}
