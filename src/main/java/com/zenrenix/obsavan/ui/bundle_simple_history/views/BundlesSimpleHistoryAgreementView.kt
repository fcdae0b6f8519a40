/*
 * A download-offer row with a text label and an icon that is swapped for a progress spinner while
 * a request runs. showAlert sets the label and icon and wires clicks on both views to
 * requestDownload. requestDownload locks the view, shows the spinner and notifies the listener.
 * The host must then call setLoading(false) to clear the lock and restore the icon, or further
 * taps are ignored.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import app.ui.base.BaseCustomView

class BundlesSimpleHistoryAgreementView(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs) {

    lateinit var downloadOfferTextView: TextView
    lateinit var downloadOfferImageView: ImageView
    lateinit var downloadOfferProgressBar: ProgressBar
    var listener: DownloadOfferListener? = null

    /**
     * While true, requestDownload does nothing. It is set by requestDownload and setLoading(true),
     * and cleared only by setLoading(false).
     */
    var locked: Boolean = false

    init {
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_agreement_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }

    override fun showAlert() {
        setupDownloadOffer()
    }

    /**
     * INVISIBLE keeps the icon's space so the row does not shift while the spinner is shown.
     * Passing false is the only way to unlock.
     */
    fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            locked = true
            downloadOfferImageView.visibility = View.INVISIBLE
            downloadOfferProgressBar.visibility = View.VISIBLE
        } else {
            downloadOfferImageView.visibility = View.VISIBLE
            downloadOfferProgressBar.visibility = View.GONE
            locked = false
        }
    }

    /**
     * The lock is set before the listener runs, so repeated or reentrant taps during loading are
     * ignored. With no listener, the view still stays locked until setLoading(false).
     */
    fun requestDownload() {
        if (!locked) {
            locked = true
            setLoading(true)
            listener?.onOfferRequested()
        }
    }

    fun setupDownloadOffer() {
        downloadOfferTextView.text = context.getText(R.string.download_agreement_title)
        downloadOfferImageView.setImageDrawable(
            BitmapUtils.getStateDrawable(
                context, R.drawable.ic_transporter_partner_info_offer,
                R.color.auth_view_toolbar_action_color, R.color.secondary_text_color
            )
        )
        downloadOfferImageView.setOnClickListener { requestDownload() }
        downloadOfferTextView.setOnClickListener { requestDownload() }
        downloadOfferTextView.visibility = View.VISIBLE
        downloadOfferImageView.visibility = View.VISIBLE
    }

    /**
     * Implemented by the host. It is called once per tap that arrives while the view is unlocked.
     */
    interface DownloadOfferListener {
        fun onOfferRequested()
    }

}
