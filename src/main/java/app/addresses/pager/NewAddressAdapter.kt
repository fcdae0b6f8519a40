/*
 * Fills RecyclerView rows, inflated from list_item_new_addresses, with NewAddress entries taken
 * from a nullable list. Each bind looks up the entry at the row's position. It then runs the state
 * badge, text, icon, constraint and click-area steps in turn, and every step writes into views the
 * holder finds once, when it is created. The adapter's count and every holder's bind read the same
 * items list. The holders also share the adapter's nullable context, so when it is null the state
 * colours and labels are skipped or left empty.
 */
package app.addresses.pager

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.R.id as ViewIds
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress.NewAddressState
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.TextHelper

import androidx.core.content.ContextCompat

import adapters.BaseAdapter

/**
 * Adapter for address rows; onAddressClick is invoked with the row's item when its remove icon is
 * tapped.
 */
class NewAddressAdapter(
    private val context: Context?,
    private val onAddressClick: ((address: NewAddress) -> Unit)?
) : BaseAdapter<NewAddressAdapter.NewAddressViewHolder>() {
    /**
     * A null list counts as zero rows, and a null entry makes bind return early, so that row keeps
     * whatever a recycled holder last showed.
     */
    var items: List<NewAddress?>? = null

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: NewAddressViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewAddressViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout params from the item XML apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_new_addresses, parent, false)
        return NewAddressViewHolder(view)
    }

    /**
     * Inner class so binding can read the adapter's items, context and onAddressClick.
     */
    inner class NewAddressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootLayout = view.findViewById<ConstraintLayout?>(ViewIds.new_address_item_root)
        val stateView = view.findViewById<TextView?>(ViewIds.new_address_item_state)
        val dotView = view.findViewById<View?>(ViewIds.new_address_dot)
        val removeView = view.findViewById<ImageView?>(ViewIds.new_address_item_remove)
        val iconView = view.findViewById<ImageView?>(ViewIds.new_address_item_icon)
        val titleView = view.findViewById<TextView?>(ViewIds.new_address_item_title)
        val addressView = view.findViewById<TextView?>(ViewIds.new_address_item_subtitle)
        val cancelCommentView = view.findViewById<TextView?>(ViewIds.new_address_item_cancel_comment)
        val clickableView = view.findViewById<View>(ViewIds.new_address_item_clickable)

        fun bind(position: Int) {
            // Guards against RecyclerView.NO_POSITION (-1) and stale indexes: with three items,
            // position 3 returns here without touching the views.
            if (position < 0 || position >= items?.size ?: 0) {
                return
            }

            items?.let {
                val item = it[position] ?: return
                bindState(item)
                bindAddressText(item)
                bindIcon(item)
                // Runs with the text step because both depend on whether point is empty.
                applyConstraints(item)
                bindClickable(item, position)
            }
        }

        fun bindClickable(item: NewAddress, position: Int) {
            // Only NEW rows show the clickable overlay and get wired through onItemClick; every
            // other state hides it.
            if (item.state != NewAddress.NewAddressState.NEW) {
                clickableView.visibility = View.GONE
                return
            }

            clickableView.visibility = View.VISIBLE

            onItemClick(clickableView, position)
        }

        fun bindIcon(item: NewAddress) {
            iconView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_new_address))
            // The remove icon is visible, clickable and focusable only for NEW. The listener is
            // set in every state, so a recycled holder always invokes the callback with its
            // current item rather than an earlier one.
            removeView?.let {
                it.visibility = if (item.state == NewAddressState.NEW) View.VISIBLE else View.GONE
                it.isClickable = item.state == NewAddressState.NEW
                it.isFocusable = item.state == NewAddressState.NEW
                it.setOnClickListener {
                    onAddressClick?.invoke(item)
                }
            }
        }

        fun bindState(item: NewAddress) {
            // When context is null the whole block is skipped, and the badge and dot keep their
            // previous colours and text.
            context?.let {
                when (item.state) {
                    NewAddressState.NEW -> {
                        stateView?.let {
                            it.text = stateLabel(item)
                            // mutate() gives this view its own drawable state, so the tint does
                            // not spread to other views that use the same background resource.
                            val drawable = it.background.mutate()
                            // The badge background gets the plain state colour, while its text and
                            // the dot use the matching dot colour.
                            tintDrawable(drawable, R.color.new_address_checking_state)
                            it.setTextColor(ContextCompat.getColor(context, R.color.new_address_dot_checking_state))
                        }
                        dotView?.let {
                            val drawable = it.background.mutate()
                            tintDrawable(drawable, R.color.new_address_dot_checking_state)
                        }
                    }

                    // Same steps as NEW, with the success colour pair.
                    NewAddressState.CONFIRMED -> {
                        stateView?.let {
                            it.text = stateLabel(item)
                            val drawable = it.background.mutate()
                            tintDrawable(drawable, R.color.new_address_success_state)
                            it.setTextColor(ContextCompat.getColor(context, R.color.new_address_dot_success_state))
                        }
                        dotView?.let {
                            val drawable = it.background.mutate()
                            tintDrawable(drawable, R.color.new_address_dot_success_state)
                        }
                    }

                    // Same steps as NEW, with the canceled colour pair.
                    NewAddressState.REJECTED -> {
                        stateView?.let {
                            it.text = stateLabel(item)
                            val drawable = it.background.mutate()
                            tintDrawable(drawable, R.color.new_address_canceled_state)
                            it.setTextColor(ContextCompat.getColor(context, R.color.new_address_dot_canceled_state))
                        }
                        dotView?.let {
                            val drawable = it.background.mutate()
                            tintDrawable(drawable, R.color.new_address_dot_canceled_state)
                        }
                    }

                    else -> {}
                }
            }
        }

        /**
         * Only ShapeDrawable, GradientDrawable and ColorDrawable are recoloured, each through its
         * own colour setter; any other background type, or a null context, leaves the drawable
         * unchanged.
         */
        fun tintDrawable(drawable: Drawable, colorResId: Int) {
            when (drawable) {
                is ShapeDrawable -> {
                    context?.let {
                        drawable.paint.color = ContextCompat.getColor(context, colorResId)
                    }
                }

                is GradientDrawable -> {
                    context?.let {
                        drawable.setColor(ContextCompat.getColor(context, colorResId))
                    }
                }

                is ColorDrawable -> {
                    context?.let {
                        drawable.color = ContextCompat.getColor(context, colorResId)
                    }
                }

                else -> {}
            }
        }

        /**
         * Maps the three known states to their filter labels and returns an empty string for any
         * other state or a null context.
         */
        fun stateLabel(item: NewAddress): String {
            return when (item.state) {
                NewAddressState.NEW -> context?.getString(R.string.new_addresses_filters_checking)
                NewAddressState.CONFIRMED -> context?.getString(R.string.new_addresses_filters_success)
                NewAddressState.REJECTED -> context?.getString(R.string.new_addresses_filters_canceled)
                else -> null
            } ?: ""
        }

        fun bindAddressText(item: NewAddress) {
            // The reject comment shows only for REJECTED with a non-empty reason. Every other
            // state also clears the text, so a recycled row cannot carry an old reason.
            if (item.state == NewAddressState.REJECTED) {
                cancelCommentView?.visibility =
                    if (item.rejectReason.isNullOrEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                cancelCommentView?.text = item.rejectReason
            } else {
                cancelCommentView?.visibility = View.GONE
                cancelCommentView?.text = null
            }

            // Without a point, the title holds the joined street, house and city and the subtitle
            // is hidden. An empty street gives ", 5, Riga", which is what the two trimmed
            // removeTrailingLeadingCommas passes then receive.
            if (item.point.isNullOrEmpty()) {
                titleView?.let {
                    it.text = TextHelper.removeTrailingLeadingCommas(
                        TextHelper.removeTrailingLeadingCommas("${item.street}, ${item.house}, ${item.city}".trim()).trim()
                    ).trim()
                }
                titleView?.visibility = View.VISIBLE
                addressView?.visibility = View.GONE
            } else {
                // With a point, the title shows the point and the subtitle shows the joined
                // address, built the same way as above.
                titleView?.text = item.point
                addressView?.text = TextHelper.removeTrailingLeadingCommas(
                    TextHelper.removeTrailingLeadingCommas("${item.street}, ${item.house}, ${item.city}".trim()).trim()
                ).trim()
                titleView?.visibility = View.VISIBLE
                addressView?.visibility =
                    View.VISIBLE
            }
        }

        /**
         * Copies the root's current constraints, then pins the icon's bottom to whichever text
         * view is the last one visible: the title when there is no point, the subtitle otherwise.
         */
        fun applyConstraints(item: NewAddress) {
            val newConstraintSet = ConstraintSet()
            newConstraintSet.clone(rootLayout)

            if (item.point.isNullOrEmpty()) {
                newConstraintSet.connect(
                    ViewIds.new_address_item_icon,
                    ConstraintSet.BOTTOM,
                    ViewIds.new_address_item_title,
                    ConstraintSet.BOTTOM
                )
            } else {
                newConstraintSet.connect(
                    ViewIds.new_address_item_icon,
                    ConstraintSet.BOTTOM,
                    ViewIds.new_address_item_subtitle,
                    ConstraintSet.BOTTOM
                )
            }

            // Writes the edited set back to the root, then requests a layout pass so the new icon
            // anchor takes effect when the row is reused.
            newConstraintSet.applyTo(rootLayout)
            rootLayout?.requestLayout()
        }
    }
}
