/*
 * Builds one text row for each requirement string of the history item inside a vertical list,
 * shows a hint header above it only when at least one row exists, and hides the whole view when
 * both are gone. The layout is inflated and its children bound in init, so the lateinit fields
 * exist before any update call. showAlert runs the three update steps in a fixed order: rows
 * first, then the header that counts them, then the combined visibility check that reads both.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.view.view.EllipsizedTextView

class BundlesSimpleHistoryTariffAttrView(
  context: Context,
  attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    /**
     * Read anew on each updateRequirements call, so it must be set before showAlert. A null item
     * or a null list gives no rows and a hidden list.
     */
    var historyItem: OrdersHistoryItem? = null

    private lateinit var crewGroupTextView: TextView
    private lateinit var requirementsListLayout: LinearLayout

    /**
     * updateTariff reads the list's child count, so it runs after updateRequirements has built
     * this item's rows.
     */
    override fun showAlert() {
        updateRequirements()
        updateTariff()
        updateVisibility()
    }

    private fun bindViews() {
        crewGroupTextView = findViewById(R.id.order_history_tariff)
        requirementsListLayout = findViewById(R.id.order_history_requirements)
    }

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // Inflating with attachToRoot true puts the layout's children under this view, which is
        // what lets bindViews find them with findViewById.
        inflater.inflate(R.layout.renvino_attr_view, this, true)

        bindViews()
    }

    fun updateTariff() {
        crewGroupTextView.text = context.getText(R.string.special_transport_request_attrs_hint)
        // The header depends only on the rows built just before. For a list of two strings it
        // becomes visible; for an empty list it is hidden.
        crewGroupTextView.visibility = if (requirementsListLayout.childCount > 0) View.VISIBLE else View.GONE
    }

    fun updateRequirements() {
        val requirementsList: List<String>? = historyItem?.requirementsList

        // Clearing first keeps repeated calls from stacking rows, so calling this twice with two
        // strings still leaves exactly two rows.
        requirementsListLayout.removeAllViews()

		val ctx: Context = context

        if (requirementsList != null && !requirementsList.isEmpty()) {
            for (req: String? in requirementsList) {
                val reqTextView: TextView = EllipsizedTextView(context)
				if (ctx != null) {
                    reqTextView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
					reqTextView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
					reqTextView.setTextColor(ContextCompat.getColor(ctx, R.color.simple_sp_params_text_color))
					// getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to keep the size
					// the dimension resolves to.
					reqTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.primary_text_size))
					reqTextView.maxLines = 2
					reqTextView.ellipsize = TextUtils.TruncateAt.END
					reqTextView.includeFontPadding = false
				}
                // A null entry still adds a row, which counts toward childCount and so shows the
                // header.
                reqTextView.text = req
                requirementsListLayout.addView(reqTextView)
            }
            requirementsListLayout.visibility = View.VISIBLE
        } else {
            requirementsListLayout.visibility = View.GONE
        }
    }

    fun updateVisibility() {
        // The whole view is hidden only when both the header and the list are GONE. This method
        // never sets the view visible again, so once hidden it stays hidden unless other code
        // shows it.
        if(crewGroupTextView.visibility == View.GONE) {
            if (requirementsListLayout.visibility == View.GONE) {
                visibility = View.GONE
            }
        }
    }
}
