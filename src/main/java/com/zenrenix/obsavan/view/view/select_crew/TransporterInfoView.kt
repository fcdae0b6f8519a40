/*
 * Shows the assigned crew's driver and partner details, plus an optional agreement download entry,
 * inside a scrolling custom view. Both constructors inflate the layout, bind every child view and
 * start scroll tracking. Callers then set createdOrder or order and call showAlert, which goes
 * through updateContent to the per-section setters. A created order's assigned crew takes
 * precedence over the order's crew info, and with neither every section is hidden. Taps on the
 * download entry reach the listener once per lock cycle, and each scroll change reports up and
 * down scrollability to the listener.
 */
package com.zenrenix.obsavan.view.view.select_crew

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import app.drararex.DraraRexManager
import app.ui.base.BaseCustomView

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.obsavan.utils.BitmapUtils

class TransporterInfoView : BaseCustomView {

    /**
     * Callbacks for the host: onOfferClick fires when an unlocked download entry is tapped, and
     * onScrollStateChanged2 fires after each scroll change.
     */
    interface Listener {
        fun onOfferClick()
        fun onScrollStateChanged2(isScrollableDown: Boolean, isScrollableUp: Boolean)
    }

    /**
     * Both constructors run setupView, so each child view is bound before any other member reads
     * the lateinit fields.
     */
    constructor(context: Context) : super(context) {
        this.setupView()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        this.setupView()
    }

    /**
     * Bound in bindViews and public so callers can reach the header, though updateTitles
     * overwrites its text on every refresh.
     */
    lateinit var header: TextView

    private lateinit var scrollView: NestedScrollView
    private lateinit var driverInfoTitle: TextView
    private lateinit var driverInfoContent: TextView
    private lateinit var driverInfoDivider: View

    private lateinit var partnerInfoTitle: TextView
    private lateinit var partnerInfoContent: TextView
    private lateinit var partnerInfoDivider: View

    /**
     * setDownloadAgreement shows or hides the container, divider, text and icon as a group, while
     * setDownloadInProgress swaps the icon's alpha against the progress bar.
     */
    private lateinit var offerContainerView: View
    private lateinit var offerDivider: View
    private lateinit var downloadOfferTextView: TextView
    private lateinit var downloadOfferImageView: ImageView
    private lateinit var downloadOfferProgressBar: ProgressBar

    var listener: TransporterInfoView.Listener? = null

    /**
     * Inputs read by updateContent and updateTitles; assigning them redraws nothing until
     * showAlert runs, and a non-null order also switches both titles to the special transport
     * text.
     */
    var createdOrder: CreatedOrder? = null
    var order: JaldaToOrder2? = null

    /**
     * Guards against repeated offer requests: set by startDownload and
     * setDownloadInProgress(true), and cleared only by setDownloadInProgress(false).
     */
    var locked: Boolean = false

    private fun attachScrollListener() {
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            onScrollChanged(
                v,
                scrollX,
                scrollY,
                oldScrollX,
                oldScrollY
            )
        })
    }

    /**
     * Ignores the coordinates and recomputes scrollability from the view's current position, so
     * every event gives the listener a fresh state.
     */
    private fun onScrollChanged(
        view: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        this.updateScrollState()
    }

    /**
     * While locked, taps do nothing; the first tap locks, shows the progress bar and then notifies
     * the listener, so the host must call setDownloadInProgress(false) before another request can
     * start.
     */
    private fun startDownload() {
        if (!this.locked) {
            this.locked = true
            this.setDownloadInProgress(true)

            this.listener?.onOfferClick()
        }
    }

    private fun setDownloadAgreement(crewInfo: CrewInfo?) {
        if (crewInfo != null && crewInfo.partnerInfo == null && crewInfo.driverInfo == null) {
            partnerInfoDivider.visibility = View.GONE
        }

        val createdOrder = this.createdOrder
        val order = this.order

        // A created order resolves its type by crewGroupId; otherwise the order's crewTypeNumber
        // is matched against getCrewTypeList(true), and with neither order nor crew info the
        // result is null.
        val crewType: CrewType? = crewInfo?.let {
            if (createdOrder != null) {
                val crewGroupId = createdOrder.crewGroupId
                DraraRexManager.getInstance().getCrewTypeById(crewGroupId)
            } else {
                order?.let { o ->
                    (DraraRexManager.getInstance().getCrewTypeList(true) as List<CrewType>?)
                        ?.firstOrNull { it.crewTypeId == o.crewTypeNumber }
                }
            }
        }

        // A missing crew type still shows the entry; only a found type with isUseClientAgreement
        // false hides it. For example, a crewTypeNumber that matches no listed type gives null,
        // and the download entry appears.
        if (crewType == null || crewType.isUseClientAgreement) {
            this.downloadOfferTextView.text = this.context.getText(R.string.download_agreement_title)

            this.downloadOfferImageView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    context,
                    R.drawable.ic_transporter_partner_info_offer,
                    R.color.auth_view_toolbar_action_color,
                    R.color.secondary_text_color
                )
            )

            // Icon and text both go to startDownload, so either tap obeys the same lock.
            this.downloadOfferImageView.setOnClickListener(this::onDownloadIconClick)
            this.downloadOfferTextView.setOnClickListener(this::onDownloadTextClick)

            this.offerContainerView.visibility = View.VISIBLE
            this.downloadOfferTextView.visibility = View.VISIBLE
            this.downloadOfferImageView.visibility = View.VISIBLE
            this.offerDivider.visibility = View.VISIBLE
        } else {
            this.offerContainerView.visibility = View.GONE
            this.downloadOfferTextView.visibility = View.GONE
            this.downloadOfferImageView.visibility = View.GONE
            this.offerDivider.visibility = View.GONE
        }
    }

    private fun onDownloadIconClick(v: View) {
        this.startDownload()
    }

    private fun onDownloadTextClick(v: View) {
        this.startDownload()
    }

    /**
     * Null or empty driver text hides the title, content and divider together; otherwise all three
     * are shown with that text.
     */
    private fun setDriverInfo(crewInfo: CrewInfo?) {
        this.driverInfoContent.let {
            val driverInfo = crewInfo?.driverInfo
            if (driverInfo == null || driverInfo.isEmpty()) {
                it.visibility = View.GONE
                this.driverInfoTitle.visibility = View.GONE
                this.driverInfoDivider.visibility = View.GONE
            } else {
                it.text = driverInfo
                it.visibility = View.VISIBLE
                this.driverInfoTitle.visibility = View.VISIBLE
                this.driverInfoDivider.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same rule as setDriverInfo, applied to partnerInfo and the partner title, content and
     * divider.
     */
    private fun setPartnerInfo(crewInfo: CrewInfo?) {
        this.partnerInfoContent.let {
            val driverInfo = crewInfo?.partnerInfo
            if (driverInfo == null || driverInfo.isEmpty()) {
                it.visibility = View.GONE
                this.partnerInfoTitle.visibility = View.GONE
                this.partnerInfoDivider.visibility = View.GONE
            } else {
                it.text = driverInfo
                it.visibility = View.VISIBLE
                this.partnerInfoTitle.visibility = View.VISIBLE
                this.partnerInfoDivider.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Order matters: the children exist only after inflation, and bindViews must run before
     * disableOverScroll and the scroll listener read the lateinit fields, which would otherwise
     * throw.
     */
    private fun setupView() {
        LayoutInflater
            .from(this.context)
            .inflate(R.layout.layout_transporter_info_view, this, true)

        this.bindViews()
        disableOverScroll(this.scrollView)

        this.attachScrollListener()
        // During construction listener is still null, so this first check notifies nobody; the
        // host hears of the state only after a scroll change.
        this.updateScrollState()
    }

    private fun bindViews() {
        this.scrollView = this.findViewById(R.id.scroll)
        this.header = this.findViewById(R.id.transporter_header)

        this.driverInfoTitle = this.findViewById(R.id.transporter_driver_info_title)
        this.driverInfoContent = this.findViewById(R.id.transporter_driver_info_content)
        this.driverInfoDivider = this.findViewById(R.id.transporter_driver_info_divider)

        this.partnerInfoTitle = this.findViewById(R.id.transporter_partner_info_title)
        this.partnerInfoContent = this.findViewById(R.id.transporter_partner_info_content)
        this.partnerInfoDivider = this.findViewById(R.id.transporter_partner_info_divider)

        this.offerContainerView = this.findViewById(R.id.transporter_partner_info_offer)
        this.offerDivider =
            this.findViewById(R.id.transporter_partner_info_offer_title_divider)
        this.downloadOfferTextView = this.findViewById(R.id.transporter_partner_info_offer_title)
        this.downloadOfferImageView = this.findViewById(R.id.transporter_partner_info_offer_icon)
        this.downloadOfferProgressBar = this.findViewById(R.id.transporter_partner_info_offer_progress)
    }

    /**
     * A created order with an assigned crew wins. A created order without a crew falls back to the
     * order's crew info, and only when both lack crew data is everything hidden.
     */
    private fun updateContent() {
        this.updateTitles()

        val createdOrder = this.createdOrder
        if (createdOrder != null && createdOrder.assignedCrew != null) {
            val crewInfo = createdOrder.assignedCrew
            this.setDriverInfo(crewInfo)
            this.setPartnerInfo(crewInfo)
            this.setDownloadAgreement(crewInfo)
        } else {
            val order = this.order
            if (order != null && order.crewInfo != null) {
                val crewInfo = order.crewInfo
                this.setDriverInfo(crewInfo)
                this.setPartnerInfo(crewInfo)
                this.setDownloadAgreement(crewInfo)
            } else {
                this.hideAllInfo()
            }
        }
    }

    /**
     * Refreshes the titles and every section from the current createdOrder and order.
     */
    override fun showAlert() {
        this.updateContent()
    }

    /**
     * Passing true locks on its own, apart from startDownload. The icon is made transparent rather
     * than hidden, so it keeps its layout space while the progress bar shows.
     */
    fun setDownloadInProgress(running: Boolean) {
        if (running) {
            this.locked = true
            this.downloadOfferImageView.alpha = 0.0f

            this.downloadOfferProgressBar.visibility = View.VISIBLE
        } else {
            this.downloadOfferImageView.alpha = 1.0f

            this.downloadOfferProgressBar.visibility = View.GONE
            this.locked = false
        }
    }

    /**
     * Also hides the progress bar but leaves locked unchanged, so an entry locked by a pending
     * download stays locked when it is shown again.
     */
    fun hideAllInfo() {
        this.driverInfoContent.visibility = View.GONE
        this.driverInfoTitle.visibility = View.GONE
        this.driverInfoDivider.visibility = View.GONE
        this.partnerInfoContent.visibility = View.GONE
        this.partnerInfoTitle.visibility = View.GONE
        this.partnerInfoDivider.visibility = View.GONE
        this.offerContainerView.visibility = View.GONE
        this.offerDivider.visibility = View.GONE
        this.downloadOfferTextView.visibility = View.GONE
        this.downloadOfferImageView.visibility = View.GONE
        this.downloadOfferProgressBar.visibility = View.GONE
    }

    /**
     * header and partnerInfoTitle get the same string: the special transport partner title when
     * order is set, the transporter header otherwise.
     */
    fun updateTitles() {
        if (this.order != null) {
            this.header.text = this.context.getText(R.string.sp_transpoort_partner_title)
        } else {
            this.header.text = this.context.getText(R.string.transporter_view_header)
        }

        this.driverInfoTitle.text = this.context.getText(R.string.transporter_view_driver_header)

        if (this.order != null) {
            this.partnerInfoTitle.text =
                this.context.getText(R.string.sp_transpoort_partner_title)
        } else {
            this.partnerInfoTitle.text = this.context.getText(R.string.transporter_view_header)
        }

    }

    /**
     * Passed as (down, up); content resting at the top of a longer list gives (true, false), and
     * at the bottom (false, true).
     */
    private fun updateScrollState() {
        val isScrollableDown =
            scrollView.canScrollVertically(1) // 1 for down
        val isScrollableUp =
            scrollView.canScrollVertically(-1) // -1 for up
        // Content that does not scroll at all is reported as scrollable down
        this.listener?.onScrollStateChanged2(
            if (isScrollableDown || isScrollableUp) isScrollableDown else true,
            isScrollableUp
        )
    }
}
