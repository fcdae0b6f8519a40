/*
 * Binds a list of OrderBundle items to recycler rows, one row per bundle. Each row shows a
 * numbered state line, a departure date and time header, the work type name, the first address and
 * the duration. bindPosition runs the per-field binders in a fixed order, and each binder resets
 * its own views because holders are reused for other bundles. Work type data comes from the
 * JaldaToRepository singleton, and locale-dependent text comes from LanguageManager. Row clicks
 * are passed to the inherited onItemClick with the row's root view and position.
 */
package app.orders

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ordertime.OrderTimeManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.utils.TextHelper
import language.LanguageManager
import jaldato.JaldaToRepository
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType
import adapters.BaseAdapter
import java.text.SimpleDateFormat
import java.util.Date

class BundleAdapter : BaseAdapter<RecyclerView.ViewHolder>() {

    /**
     * getItemCount treats null as an empty list, but bindPosition dereferences this with !!, so it
     * must not be null while rows are bound.
     */
    var bundles: List<OrderBundle>? = ArrayList()

    inner class BundleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView = itemView.findViewById(R.id.root_view) as ViewGroup
        val stateView = itemView.findViewById(R.id.state) as TextView
        val dateTimeHeaderView = itemView.findViewById(R.id.date_time_header) as TextView
        val workNameView = itemView.findViewById(R.id.work_name) as TextView
        val addressTitleView = itemView.findViewById(R.id.work_address_title) as TextView
        val addressSubtitleView = itemView.findViewById(R.id.work_address_sub_title) as TextView
        val durationView = itemView.findViewById(R.id.work_duration) as TextView

        fun bindPosition(position: Int) {
            val bundle = bundles!![position]
            bindStateNumber(bundle)
            bindStartTime(bundle)
            bindWorkType(bundle)
            bindAddresses(bundle)
            bindDuration(bundle)

            onItemClick(rootView, position)
        }

        // The texts are cleared first so that a reused row with no usable first address does not
        // keep the previous bundle's text. Only element 0 is shown, after conversion through
        // AddressBeforeCreating into AddressAfterCreating.
        fun bindAddresses(bundle: OrderBundle) {
            val addresses = bundle.addresses
            addressTitleView.text = null
            addressSubtitleView.text = null
            if (!addresses.isNullOrEmpty()) {
                val addressAfter1 = addresses[0]

                if (addressAfter1 != null) {
                    val addressBefore1 = AddressBeforeCreating(addressAfter1)
                    val address1 = AddressAfterCreating(addressBefore1, true)

                    val addressTitle = address1.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ")
                        .trim().toString()
                    addressTitleView.text = TextHelper.removeTrailingLeadingCommas(addressTitle)

                    val addressSubTitle = address1.addressSubtitle
                    // Drops the part enclosed in slashes together with a following comma
                    val addressSubTitleWithoutRegion = addressSubTitle.replace(Regex("/.*/,?"), "")
                    addressSubtitleView.text = addressSubTitleWithoutRegion
                }
            }
        }

        // The row stays blank when the repository list is null or when no type has an id equal to
        // the bundle's typeId.
        fun bindWorkType(bundle: OrderBundle) {
            val types = JaldaToRepository.getInstance().workTypesList
            workNameView.text = null
            if (types != null) {
                val type = (types as List<WorkType>).firstOrNull { it.id == bundle.typeId }
                if (type != null) {
                    workNameView.text = type.name
                }
            }
        }

        fun bindStateNumber(bundle: OrderBundle) {
            val locale = LanguageManager.getInstance().currentLocale
            // The pattern gives the numero sign, the id and the state description, for example
            // "№42 New"; the locale controls how the number is formatted.
            val langName = String.format(locale, "\u2116%d %s", bundle.id, bundle.getStateDesc())
            stateView.text = langName
        }

        // A null or empty startTime hides the header. Otherwise the parsed time is shifted into
        // the bundle's departure zone and shown as dd.MM.yyyy and HH:mm inside the string
        // resource.
        fun bindStartTime(bundle: OrderBundle) {
            val context = ObsavanApplication.getAppContext()
            if (!TextUtils.isEmpty(bundle.startTime)) {
                val departureCalendar = DateTimeHelper.parseIsoCalendar(bundle.startTime)

                val language = LanguageManager.getInstance()
                val locale = language.currentLocale
                val dateFormat = SimpleDateFormat("dd.MM.yyyy", locale)
                val timeFormat = SimpleDateFormat("HH:mm", locale)

                val format = context.resources.getString(
                    R.string.special_transport_state_view_header
                )

                val orderDate = resolveDepartureDate(bundle, departureCalendar.time)
                val dateString = String.format(format, dateFormat.format(orderDate),
                    timeFormat.format(orderDate))
                dateTimeHeaderView.text = dateString
                dateTimeHeaderView.visibility = View.VISIBLE
            } else {
                dateTimeHeaderView.text = null
                dateTimeHeaderView.visibility = View.GONE
            }
        }

        // The duration line is hidden only when isDurationFixed is true, and its old text is left
        // in place while hidden.
        fun bindDuration(bundle: OrderBundle) {
            if (isDurationFixed(bundle)) {
                durationView.visibility = View.GONE
            } else {
                val context = ObsavanApplication.getAppContext()
                val format = context.resources.getString(R.string.special_transport_state_duration)
                val text = String.format(format, bundle.duration)
                durationView.text = text
                durationView.visibility = View.VISIBLE
            }
        }

        // When both arguments are present, the date is converted through calendarInZone using the
        // bundle's departureTimezone. If either is null, the current time is returned instead.
        fun resolveDepartureDate(bundle: OrderBundle?, departureDate: Date?): Date {
            var date = departureDate
            if (bundle != null && departureDate != null) {
                val timeManager = OrderTimeManager.getInstance()
                val calendar = timeManager.calendarInZone(departureDate, bundle.departureTimezone)
                date = calendar.time
            } else date = Date()

            return date
        }

        // The duration counts as fixed only when the type is found, cannot change duration and the
        // state is NEW. A type that cannot change duration in any other state returns false, and
        // so does an unknown type or a null bundle.
        fun isDurationFixed(bundle: OrderBundle?): Boolean {
            if (bundle != null) {
                val type = JaldaToRepository.getInstance().findWorkTypeByBundle(bundle)
                if (type != null) {
                    val isCanChangeDuration = type.isCanChangeDuration
                    val isNew = bundle.state === OrderBundle.State.NEW
                    return !isCanChangeDuration && isNew
                }
            }

            return false
        }
    }

    override fun getItemCount(): Int {
        return bundles?.size ?: 0
    }

    fun bindBundle(holder: BundleViewHolder, position: Int) {
        holder.bindPosition(position)
    }

    /**
     * Inflating with attachToRoot false uses the parent only for layout params, since the
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.list_item_bundles, parent, false)
        return BundleViewHolder(v)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates BundleViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindBundle(holder as BundleViewHolder, position)
    }

    companion object
}
