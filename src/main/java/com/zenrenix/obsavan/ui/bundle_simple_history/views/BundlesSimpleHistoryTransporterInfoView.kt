/*
 * Shows a transporter block made of a header plus a driver section and a partner section. Each
 * section's title, content and divider are visible only when its string is neither null nor empty.
 * driverInfo and partnerInfo are plain fields read on each showAlert call, so they must be set
 * first. Changing them later has no effect until showAlert or the matching update method runs
 * again.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class BundlesSimpleHistoryTransporterInfoView(
		context: Context, attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

	/**
	 * Null or "" hides the section. Whitespace alone counts as present and is shown.
	 */
	var driverInfo: String? = null
	var partnerInfo: String? = null

	lateinit var header: TextView
	lateinit var driverTopDivider: View
	lateinit var driverInfoTitle: TextView
	lateinit var driverInfoContent: TextView
	lateinit var driverInfoDivider: View
	lateinit var partnerInfoTitle: TextView
	lateinit var partnerInfoContent: TextView
	lateinit var spaceView: View

	init {
		inflateLayout()
	}

	private fun inflateLayout() {
		LayoutInflater.from(context)
				.inflate(R.layout.layout_orders_history_transporter_info_view, this, true)

		bindViews()
	}

	override fun showAlert() {
		// The header text is set on every call, and both sections are then updated independently
		// of each other.
		header.text = context.getText(R.string.transporter_view_header)
		updateDriverInfo()
		updatePartnerInfo()
	}

	private fun bindViews() {
		header = findViewById(R.id.transporter_header)
		driverTopDivider = findViewById(R.id.transporter_header_divider)
		driverInfoTitle = findViewById(R.id.transporter_driver_info_title)
		driverInfoContent = findViewById(R.id.transporter_driver_info_content)
		driverInfoDivider = findViewById(R.id.transporter_driver_info_divider)
		partnerInfoTitle = findViewById(R.id.transporter_partner_info_title)
		partnerInfoContent = findViewById(R.id.transporter_partner_info_content)
		spaceView = findViewById(R.id.transporter_partner_info_space)
	}

	fun updateDriverInfo() {
		// For example, with a driver string set and partnerInfo null, the top divider, driver
		// title and driver content show, while the partner title, partner content and
		// driverInfoDivider stay gone.
		if (driverInfo.isNullOrEmpty()) {
			driverTopDivider.visibility = View.GONE
			driverInfoTitle.visibility = View.GONE
			driverInfoContent.visibility = View.GONE
		} else {
			driverTopDivider.visibility = View.VISIBLE
			driverInfoTitle.visibility = View.VISIBLE
			driverInfoContent.visibility = View.VISIBLE

			driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
			driverInfoContent.text = driverInfo
		}
	}

	fun updatePartnerInfo() {
		if (partnerInfo.isNullOrEmpty()) {
			partnerInfoTitle.visibility = View.GONE
			partnerInfoContent.visibility = View.GONE
			// driverInfoDivider follows partnerInfo, not driverInfo, so it shows only when partner
			// text exists.
			driverInfoDivider.visibility = View.GONE
		} else {
			partnerInfoTitle.visibility = View.VISIBLE
			partnerInfoContent.visibility = View.VISIBLE
			driverInfoDivider.visibility = View.VISIBLE

			partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
			partnerInfoContent.text = partnerInfo
		}
	}

	/**
	 * The spacer is controlled only by the caller; showAlert never changes it.
	 */
	fun setSpaceVisible(isVisible: Boolean) {
		spaceView.visibility = if (isVisible) View.VISIBLE else View.GONE
	}

}
