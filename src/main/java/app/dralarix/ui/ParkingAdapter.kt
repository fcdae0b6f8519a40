/*
 * Shows a list of parking places in a RecyclerView, one row per item of parkingList, each with a
 * fixed parking icon and the parking name. Rows hand their root view and position to BaseAdapter's
 * onItemClick for click handling. ParkingDiffCallback compares an old and a new parking list for
 * DiffUtil: parkingId decides whether two rows are the same item, and name plus coordinates decide
 * whether its contents changed. Nothing in this class notifies RecyclerView when parkingList is
 * reassigned.
 */
package app.dralarix.ui

import adapters.BaseAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel

class ParkingAdapter : BaseAdapter<ParkingAdapter.ParkingViewHolder>() {

    /**
     * Source of truth for getItemCount and onBindViewHolder; positions index straight into this
     * list.
     */
    var parkingList: List<ParkingModel> = arrayListOf()

    inner class ParkingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Nullable because the inflated layout may lack the id; the safe calls in bind then skip
        // that view.
        val rootView: View? = itemView.findViewById(R.id.parking_root)
        val iconView: ImageView? = itemView.findViewById(R.id.parking_icon)
        val titleView: TextView? = itemView.findViewById(R.id.parking_title)

        // A null parking or null name leaves the title empty, while the icon is always set.
        fun bind(parking: ParkingModel?, position: Int) {
            iconView?.setImageResource(R.drawable.ic_parking)
            titleView?.text = parking?.name
            // Hands the row's root view to the base adapter's click handling
            onItemClick(rootView, position)
        }
    }

    override fun getItemCount(): Int {
        return parkingList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParkingViewHolder {
        return ParkingViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_parking_sharing_select, parent, false
            )!!
        )
    }

    override fun onBindViewHolder(holder: ParkingViewHolder, position: Int) {
        holder.bind(parkingList[position], position)
    }

    class ParkingDiffCallback(
        private val oldList: List<ParkingModel>?,
        private val newList: List<ParkingModel>?
    ) : DiffUtil.Callback() {

        /**
         * Only name, latitude and longitude count as content. For example, a latitude moving from
         * 55.75 to 55.76 makes this false, so DiffUtil asks getChangePayload for the changed
         * fields.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old: ParkingModel? = oldList?.get(oldItemPosition)
            val new: ParkingModel? = newList?.get(newItemPosition)
            return old?.name == new?.name && old?.latitude == new?.latitude && old?.longitude == new?.longitude

        }

        override fun getOldListSize(): Int {
            // A null list is treated as empty, so diffing against null gives all inserts or all
            // removals.
            return oldList?.size ?: 0
        }

        override fun getNewListSize(): Int {
            return newList?.size ?: 0
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old: ParkingModel? = oldList?.get(oldItemPosition)
            val new: ParkingModel? = newList?.get(newItemPosition)
            // Identity is the parkingId alone; rows with equal ids are matched even if every other
            // field differs.
            return old?.parkingId == new?.parkingId
        }

        /**
         * Builds a Bundle holding only the new values that changed. For example, a name changing
         * from "A" to "B" with the same coordinates gives a Bundle with just name set to "B".
         * Latitude and longitude are always written as a pair, even if only one moved. With no
         * differences it returns null, which DiffUtil treats as no payload.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val old: ParkingModel? = oldList?.get(oldItemPosition)
            val new: ParkingModel? = newList?.get(newItemPosition)

            if (old == null || new == null) return null

            val diff = Bundle()

            if (old.name != new.name) diff.putString("name", new.name)
            if (old.latitude != new.latitude || old.longitude != new.longitude) {
                diff.putDouble("lat", new.latitude)
                diff.putDouble("lon", new.longitude)
            }

            return if (diff.isEmpty) null else diff
        }

    }
}
