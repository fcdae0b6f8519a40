/*
 * Shows shared cars in a RecyclerView, one row per item of sharingCars, with make and model in one
 * line, then colour and plate number. Each row passes its root view and position to BaseAdapter's
 * onItemClick. SharingCarsDiffCallback lets DiffUtil compare two car lists: carId decides
 * identity, SharingCarsModel's equals decides whether contents changed, and getChangePayload
 * reports the changed fields in a Bundle. Reassigning sharingCars does not by itself notify the
 * RecyclerView.
 */
package app.dralarix.ui

import adapters.BaseAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel

class SharingCarsAdapter : BaseAdapter<SharingCarsAdapter.SharingCarsViewHolder>() {
    /**
     * Indexed directly by onBindViewHolder, and its size is the row count.
     */
    var sharingCars: List<SharingCarsModel> = arrayListOf()

    inner class SharingCarsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Views are nullable because the layout may lack an id; bind skips any view that is
        // missing.
        val rootView: View? = itemView.findViewById(R.id.root)

        val markView: TextView? = itemView.findViewById(R.id.crew_mark)
        val colorView: TextView? = itemView.findViewById(R.id.crew_color)
        val numberView: TextView? = itemView.findViewById(R.id.crew_number)

        // Mark and model are joined with one space into a single TextView; colour and number each
        // fill their own view.
        fun bind(model: SharingCarsModel?, position: Int) {
            markView?.text = "${model?.carMark} ${model?.carModel}"
            colorView?.text = model?.carColor
            numberView?.text = model?.carNumber
            // Hands the row's root view to the base adapter's click handling
            onItemClick(rootView, position)
        }
    }

    override fun getItemCount(): Int {
        return sharingCars.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharingCarsViewHolder {
        return SharingCarsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_vehicle_sharing_select, parent, false
            )!!
        )
    }

    override fun onBindViewHolder(holder: SharingCarsViewHolder, position: Int) {
        holder.bind(sharingCars[position], position)
    }

    class SharingCarsDiffCallback(
        private val oldList: List<SharingCarsModel>?,
        private val newList: List<SharingCarsModel>?
    ) : DiffUtil.Callback() {

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldCar: SharingCarsModel? = oldList?.get(oldItemPosition)
            val newCar: SharingCarsModel? = newList?.get(newItemPosition)
            // Contents match when SharingCarsModel's equals says so, and two null entries also
            // count as equal. This check is broader than the payload below, so a change in a field
            // the payload does not list can still mark the row as changed.
            return oldCar == newCar
        }

        override fun getOldListSize(): Int {
            // Null lists count as empty, so a diff from null yields only inserts.
            return oldList?.size ?: 0
        }

        override fun getNewListSize(): Int {
            return newList?.size ?: 0
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldCar: SharingCarsModel? = oldList?.get(oldItemPosition)
            val newCar: SharingCarsModel? = newList?.get(newItemPosition)

            // Cars are matched by carId alone; matching rows are then checked with
            // areContentsTheSame.
            return oldCar?.carId == newCar?.carId
        }

        /**
         * Only reached for rows judged the same car with changed contents. Each changed text field
         * is stored under its own key with the new value. For example, if only carNumber changes
         * from "A1" to "B2", the Bundle holds just carNumber set to "B2".
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val oldCar: SharingCarsModel? = oldList?.get(oldItemPosition)
            val newCar: SharingCarsModel? = newList?.get(newItemPosition)

            if (oldCar == null || newCar == null) return null

            val diff = Bundle()

            if (oldCar.carMark != newCar.carMark) diff.putString("carMark", newCar.carMark)
            if (oldCar.carModel != newCar.carModel) diff.putString("carModel", newCar.carModel)
            if (oldCar.carColor != newCar.carColor) diff.putString("carColor", newCar.carColor)
            if (oldCar.carNumber != newCar.carNumber) diff.putString("carNumber", newCar.carNumber)

            // crewGroupId is reported even though bind does not display it.
            if (oldCar.crewGroupId != newCar.crewGroupId) {
                diff.putLong("crewGroupId", newCar.crewGroupId)
            }

            // Coordinates go in as a pair whenever either one changes, so a receiver always gets
            // both values together.
            if (oldCar.latitude != newCar.latitude || oldCar.longitude != newCar.longitude) {
                diff.putDouble("lat", newCar.latitude)
                diff.putDouble("lon", newCar.longitude)
            }

            // An empty Bundle becomes null, meaning no payload, so DiffUtil falls back to a full
            // rebind of that row.
            return if (diff.isEmpty) null else diff
        }

    }
}
