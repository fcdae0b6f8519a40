/*
 * Lists CrewType rows and highlights the row whose crewTypeId equals selectedId. Callers assign
 * items, selectedId and clickHandler. A changed selectedId only shows in rows bound after the
 * change.
 */
package ui.crews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import io.reactivex.rxjava3.disposables.CompositeDisposable
import adapters.BaseAdapter

class CrewTypeAdapter(private val context: Context?) : BaseAdapter<CrewTypeAdapter.CrewTypeHolder>() {
    var items: List<CrewType> = ArrayList()

    /**
     * Starts at -1, so no row is highlighted unless a type has the id -1.
     */
    var selectedId = -1
    var clickHandler: CompositeDisposable? = null

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CrewTypeHolder, position: Int) = holder
            .bind(items[position], position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CrewTypeHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_sp_crew_type, parent, false)

        return CrewTypeHolder(view)
    }

    inner class CrewTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val root = itemView.findViewById<View>(R.id.layout_sp_crew_type_root)
        private val title = itemView.findViewById<TextView>(R.id.layout_sp_crew_type_title)

        fun bind(crewType: CrewType?, position: Int) {
            crewType ?: return
            // With no context the method returns before any binding, so the title, background and
            // click wiring keep the values of the recycled row.
            context ?: return
            title.run {
                text = crewType.name
            }

            // For example, with selectedId 3 only the type with crewTypeId 3 gets the selected
            // drawable, and every other row gets the unselected one.
            root.setBackgroundResource(
                    when (crewType.crewTypeId) {
                        selectedId  -> R.drawable.layout_sp_crew_type_background_selected
                        else        -> R.drawable.layout_sp_crew_type_background_unselected })

            // Hands the root and position to the inherited onItemClick on every successful bind.
            onItemClick(root, position)
        }
    }
}
