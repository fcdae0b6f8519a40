/*
 * Shows the tip amount of a history item, taken from the requirement state whose id matches the
 * item's tips requirement. The amount is shown only when it is above zero; in every other case the
 * view hides itself. The amount is formatted with the pattern held by PaymentManager.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.payment.PaymentManager
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem

class BundlesSimpleHistoryTipsView(
  context: Context,
  attrs: AttributeSet?
) : BaseCustomView(context, attrs) {
    var historyItem: OrdersHistoryItem? = null

    lateinit var tipsLabel: TextView
    lateinit var tipsValue: TextView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_tips_view, this, true)

        bindViews()
    }

    private fun bindViews() {
        tipsLabel = findViewById(R.id.tips_header)
        tipsValue = findViewById(R.id.tips_value)
    }

    override fun showAlert() {
		val item = historyItem
		val tipsRequirement = item?.tipsRequirement
		// Both the item and its tips requirement are needed. If either is null, control falls
		// through to the hide at the end.
		if (item != null && tipsRequirement != null) {
			val requirements: List<RequirementState>? = item.requirements
			if (!requirements.isNullOrEmpty()) {
				// forEach is inline, so the return inside it leaves showAlert and skips the hide
				// below.
				requirements
						.filter { it.id == tipsRequirement.requirementId }
						.forEach { state: RequirementState ->
							state.numberValue?.toDouble()?.let { tips: Double ->
								if (tips > 0.0) {
									// Reached only for a matching state whose numberValue converts
									// to a number above zero. A null value or 0.0 moves on to the
									// next match, so when ids repeat, the first positive amount
									// wins.
									val pattern = PaymentManager.getInstance().formatPattern
									tipsLabel.text = context.getText(R.string.order_history_detail_tips_lable)
									tipsValue.text = String.format(pattern, tips)
									tipsLabel.visibility = View.VISIBLE
									tipsValue.visibility = View.VISIBLE
									visibility = View.VISIBLE
									return
								}
							}
						}
			}
		}
        // Reached when there is no item, no tips requirement, no requirements, or no matching
        // state with a positive amount.
        visibility = View.GONE
    }
}
