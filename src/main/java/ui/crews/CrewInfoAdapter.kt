/*
 * Binds a list of CrewInfo into RecyclerView rows inflated from a combo layout, passing the
 * adapter's shared clickHandler to every row's CrewInfoView. Callers assign items and clickHandler
 * from outside, and getItemCount and onBindViewHolder read them at bind time. Busy crews get a
 * disabled, unpadded root with no background, while available crews are re-enabled, padded, given
 * a background and wired to the inherited onItemClick. Because holders are recycled, both branches
 * set every root property again.
 */
package ui.crews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import adapters.BaseAdapter

class CrewInfoAdapter(private val context: Context?) : BaseAdapter<CrewInfoAdapter.CrewInfoHolder>() {
    /**
     * Replaced as a whole list; the row count comes from its size at the moment RecyclerView asks.
     */
    var items: List<CrewInfo> = ArrayList()
    var clickHandler: CompositeDisposable? = null

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CrewInfoHolder, position: Int) = holder
        .bind(items[position], position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CrewInfoHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_sp_combo_crew_info,
                        parent, false)

        return CrewInfoHolder(view)
    }

    inner class CrewInfoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val root = itemView.findViewById<View>(R.id.root)
        private val crewInfoView = itemView.findViewById<CrewInfoView>(R.id.crews_info_view)

        fun bind(crewInfo: CrewInfo?, position: Int) {
            // A null entry returns at once and leaves whatever a recycled row showed before.
            crewInfo ?: return
            crewInfoView.run {
                setClickAcceptable(!crewInfo.isBusy)
                setImageLoadHandle(clickHandler)
                setWhiteBackground(true)
                setAvailableCrew(crewInfo)
                showAlert()
                onItemClick(root, position)
            }

            // The early return skips the enabling, padding and click wiring below, so a busy row
            // stays inert.
            if (crewInfo.isBusy) {
                root.run {
                    isEnabled = false
                    isClickable = false
                    isFocusable = false
                    setPadding(0, 0, 0, 0)
                    setBackgroundResource(0)
                }

                return
            }

            // A recycled holder may have been bound to a busy crew, so the flags are set back to
            // true here.
            root.run {
                isEnabled = true
                isClickable = true
                isFocusable = true
                this@CrewInfoAdapter.onItemClick(root, position)

                // Without a context the padding falls back to zero
                val resources = this@CrewInfoAdapter.context?.resources
                // getDimension gives a float that toInt truncates; smallest_margin goes on the
                // left and right, micro_margin on the top and bottom.
                setPadding(
                        resources?.getDimension(R.dimen.smallest_margin)?.toInt() ?: 0,
                        resources?.getDimension(R.dimen.micro_margin)?.toInt() ?: 0,
                        resources?.getDimension(R.dimen.smallest_margin)?.toInt() ?: 0,
                        resources?.getDimension(R.dimen.micro_margin)?.toInt() ?: 0
                )

                setBackgroundResource(R.drawable.crew_info_background)
            }
        }
    }
}
