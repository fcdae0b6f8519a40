/*
 * Shows a download-agreement row that turns into a progress indicator while the download runs.
 * Nothing is populated or clickable until `showAlert` calls `bindContent`. A click calls
 * `requestDownload`, which sets `locked` and loading and notifies `listener`. Later clicks are
 * ignored until the owner calls `setLoading(false)`.
 */
package com.zenrenix.obsavan.ui.orders_history.views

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

class AgreementView(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    lateinit var downloadOfferTextView: TextView
    lateinit var downloadOfferImageView: ImageView
    lateinit var downloadOfferProgressBar: ProgressBar

    var listener: Listener? = null

    /**
     * While true, clicks on the icon or title do not start another download.
     */
    var locked = false

    init {
        inflateLayout()
    }

    /**
     * Once locked, a request stays blocked until `setLoading(false)` clears the lock.
     */
    private fun requestDownload() {
        if (!locked) {
            locked = true
            setLoading(true)
            listener?.onDownloadRequested()
        }
    }

    private fun inflateLayout() {
        val li = LayoutInflater.from(context)
        li.inflate(R.layout.orders_history_agreement_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }

    /**
     * Both the icon and the title start a download, so either one can be tapped.
     */
    private fun bindContent() {
        downloadOfferTextView.text = context.getText(R.string.download_agreement_title)

        downloadOfferImageView.setImageDrawable(
            BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_transporter_partner_info_offer,
                R.color.auth_view_toolbar_action_color,
                R.color.secondary_text_color
            )
        )

        downloadOfferImageView.setOnClickListener { requestDownload() }
        downloadOfferTextView.setOnClickListener { requestDownload() }

        downloadOfferTextView.visibility = VISIBLE
        downloadOfferImageView.visibility = VISIBLE
    }

    override fun showAlert() {
        bindContent()
    }

    /**
     * The icon goes INVISIBLE rather than GONE, so its space is kept while the progress bar shows.
     * Passing false is the only way in this class to release `locked`.
     */
    fun setLoading(loading: Boolean) {
        if (loading) {
            locked = true
            downloadOfferImageView.visibility = View.INVISIBLE
            downloadOfferProgressBar.visibility = VISIBLE
        } else {
            downloadOfferImageView.visibility = VISIBLE
            downloadOfferProgressBar.visibility = GONE
            locked = false
        }
    }

    interface Listener {
        fun onDownloadRequested()
    }
}
