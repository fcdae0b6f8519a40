/*
 * Displays a header with optional driver and partner text blocks for an order's transporter.
 * Callers set driverInfo and partnerInfo, then call showAlert. showAlert always sets the header,
 * then shows or hides each block depending on whether its string is null or empty. The bottom
 * spacer does not depend on this content and is changed only through setSpaceVisible.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class OrdersHistoryTransporterInfoView(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    lateinit var header: TextView
    lateinit var driverTopDivider: View
    lateinit var driverInfoTitle: TextView
    lateinit var driverInfoContent: TextView
    lateinit var driverInfoDivider: View
    lateinit var partnerInfoTitle: TextView
    lateinit var partnerInfoContent: TextView
    lateinit var spaceView: View

    /**
     * A null or empty value hides the driver title, the driver content and the divider above them.
     */
    var driverInfo: String? = null
    /**
     * A null or empty value hides the partner title and content, together with driverInfoDivider.
     */
    var partnerInfo: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_transporter_info_view, this, true)

        bindViews()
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

    private fun updateDriverInfo() {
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

    /**
     * The divider named after the driver block is toggled here because it sits between the driver
     * and partner sections. With driver info but no partner info, no divider trails the driver
     * text.
     */
    private fun updatePartnerInfo() {
        if (partnerInfo.isNullOrEmpty()) {
            partnerInfoTitle.visibility = View.GONE
            partnerInfoContent.visibility = View.GONE
            driverInfoDivider.visibility = View.GONE
        } else {
            partnerInfoTitle.visibility = View.VISIBLE
            partnerInfoContent.visibility = View.VISIBLE
            driverInfoDivider.visibility = View.VISIBLE

            partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
            partnerInfoContent.text = partnerInfo
        }
    }

    override fun showAlert() {
        header.text = context.getText(R.string.transporter_view_header)
        updateDriverInfo()
        updatePartnerInfo()
    }

    /**
     * showAlert never touches spaceView, so calling this before or after showAlert gives the same
     * result.
     */
    fun setSpaceVisible(visible: Boolean) {
        spaceView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
