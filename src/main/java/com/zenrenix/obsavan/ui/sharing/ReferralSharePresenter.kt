/*
 * Drives a referral sharing screen: when asked to show, it fills the attached view with the
 * referral code and a copy action, a link action that is enabled only for an http(s) value, a
 * share action and three formatted reward lines. When asked to hide, it logs one analytics event
 * whose name depends on the sharing source and whose "action" parameter records whether the user
 * shared. The init block fills the injected providers, so the application component must be ready
 * before construction. A view must be attached through onEvent or attachView before
 * showShareDialog runs.
 */
package com.zenrenix.obsavan.ui.sharing

import app.payment3.PaymentSettings
import app.analytics.AnalyticsManager
import android.content.Context
import android.content.Intent
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.ui.sharing.SharingActivity.SharingSource
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.utils.UrlOpener
import logging.ErrorLogger
import app.payment.PaymentManager
import app.promotion.PromoCodeController
import app.sharing.wiring.SharingView as ReferralView
import java.util.Date
import javax.inject.Inject

class ReferralSharePresenter(private val context: Context) : SharingView {

    /**
     * Only selects which event name hideShareDialog logs; UNKNOWN and any other non-MENU source
     * get the generic event.
     */
    private var source = SharingSource.UNKNOWN
    /**
     * Being lateinit, reading this before a view is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: ReferralView
    var listener: SharingView.SharingListener? = null
        private set
    private val instagramPackage = "com.instagram.android"
    /**
     * Reported by hideShareDialog; the share handler changes it to "referral_share" and nothing in
     * this class sets it back to "referral_close".
     */
    private var action = "referral_close"

    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var promotionProvider: PromoCodeController
    @Inject
    lateinit var paymentProvider: PaymentManager
    @Inject
    lateinit var loggingProvider: ErrorLogger

    init {
        injectDependencies()
    }

    override fun setSharingHandler(source: SharingSource) {
        this.source = source
    }

    override fun setListener(l: SharingView.SharingListener) {
        this.listener = l
    }

    override fun onEvent(o: Any?) {
        // This is an unchecked cast, so an argument that is not a ReferralView makes it throw.
        attachView(o as ReferralView)
    }

    fun attachView(view: ReferralView) {
        this.view = view
    }

    override fun onStart() {

    }

    fun createShareIntent(): Intent? {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // Reads the label from the controller singleton, not from the injected promotionProvider.
        intent.putExtra(Intent.EXTRA_TEXT, PromoCodeController.getInstance().referralLabel)
        intent.type = "text/plain"
        return intent
    }

    /**
     * Wraps the plain-text share in a system chooser; when Instagram is installed, its launcher
     * intent is added as an extra initial target beside the ACTION_SEND handlers.
     */
    fun buildChooserIntent(): Intent? {
        val intent = createShareIntent()
        intent?.let {
            val instaIntent = context.packageManager.getLaunchIntentForPackage(instagramPackage)
            val chooserTitle = context.getString(R.string.activity_referral_sharing_text_title)
            val chooserIntent = Intent.createChooser(it, chooserTitle)
            if (instaIntent != null && chooserIntent != null) {
                // addCategory returns the same intent it modifies.
                val additionalIntent = instaIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(additionalIntent))
            }
            return chooserIntent
        }
        return null
    }

    override fun showShareDialog() {
        view.showInfoMessage(referralCode, createCopyHandler())
        val targetUri = promotionProvider.currency ?: ""
        val hasUrl = targetUri.isNotEmpty() && (targetUri.startsWith("http://") || targetUri.startsWith("https://"))
        view.setShareEnabled(hasUrl, createOpenLinkHandler())
        view.setShareClickHandler(createShareHandler())
        // Runs after the handlers are set, so a failing !! in updateLines leaves the handlers in
        // place.
        updateLines()
    }

    override fun hideShareDialog() {
        val params = Bundle()
        // An empty action falls back to the close value, so the parameter is never blank.
        val actionValue = if (action.isNotEmpty()) action else "referral_close"
        params.putString("action", actionValue)
        if (source == SharingSource.MENU) {
            analyticsProvider.logEventWithBundle("on_referral_from_menu_show", params)
        } else {
            analyticsProvider.logEventWithBundle("on_referral_show", params)
        }
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    override fun onStop() {
    }

    private fun trackShareCode() {
        analyticsProvider.logEventWithBundle("on_referral_code_share", Bundle())
    }

    /**
     * For each of lines two to four, a positive amount is shown as formatted; otherwise a positive
     * percent is shown with "%" appended; otherwise the line is cleared. For example, amount 0 and
     * percent 15 show the formatted 15 followed by "%".
     */
    private fun updateLines() {
        // A null stored value throws here; an empty one leaves the first line unchanged.
        val referralValue = PromoCodeController.getInstance().storedStringO!!
        if (referralValue.isNotEmpty()) view.setFirstLineValue(referralValue)

        val secondAmount = promotionProvider.rateD
        val secondPercent = promotionProvider.rateC
        if (secondAmount > .0) {
            view.setSecondLineValue(String.format(PaymentSettings.getFloatFormat(), secondAmount))
        } else if (secondPercent > .0) {
            val label = String.format(PaymentSettings.getFloatFormat(), secondPercent)
            view.setSecondLineValue("$label%")
        } else {
            view.setSecondLineValue(EMPTY)
        }

        val thirdAmount = promotionProvider.rateF
        val thirdPercent = promotionProvider.rateE
        if (thirdAmount > .0) {
            view.setThirdLineValue(String.format(PaymentSettings.getFloatFormat(), thirdAmount))
        } else if (thirdPercent > .0) {
            val label = String.format(PaymentSettings.getFloatFormat(), thirdPercent)
            view.setThirdLineValue("$label%")
        } else {
            view.setThirdLineValue(EMPTY)
        }

        val fourthAmount = promotionProvider.rateH
        val fourthPercent = promotionProvider.rateG
        if (fourthAmount > .0) {
            view.setFourLineValue(String.format(PaymentSettings.getFloatFormat(), fourthAmount))
        } else if (fourthPercent > .0) {
            val label = String.format(PaymentSettings.getFloatFormat(), fourthPercent)
            view.setFourLineValue("$label%")
        } else {
            view.setFourLineValue(EMPTY)
        }
    }

    private val referralCode: String
        get() = promotionProvider.referralCode ?: ""

    private fun formatCopyText(code: String): String {
        val template = context.resources.getString(R.string.code_sharing_copy_btn_text)
        return String.format(template, code)
    }

    /**
     * On a ParseException the error is logged and null is returned, so the open-link handler then
     * does nothing.
     */
    private fun parseUri(link: String): Uri? {
        return try {
            Uri.parse(link)
        } catch (e: ParseException) {
            loggingProvider.logError(e)
            null
        }
    }

    // Fills the injected providers from the application component
    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectReferralSharePresenter(this)
    }

    /**
     * Reads referralCode when clicked, not when created; with an empty code nothing is copied and
     * the listener is not notified.
     */
    private fun createCopyHandler(): () -> Unit = {
        val text = referralCode
        if (text.isNotEmpty()) {
            TextHelper.copyToClipboard(context, text)
            listener?.onSharingText(formatCopyText(text))
        }
    }

    /**
     * Reads currency again when clicked; it first tries any activity that resolves the VIEW
     * intent, and otherwise uses UrlOpener only for data starting with "http".
     */
    private fun createOpenLinkHandler(): () -> Unit = {
        val targetUri = promotionProvider.currency ?: EMPTY
        if (targetUri.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            val data = parseUri(targetUri)
            if (data != null) {
                intent.data = data
                val activity = intent.resolveActivity(context.packageManager)
                if (activity != null) {
                    context.startActivity(intent)
                } else {
                    if (data.toString().startsWith("http")) UrlOpener.openHttpUrl(context, targetUri, loggingProvider)
                }
            }
        }
    }

    /**
     * The action is set before the chooser opens, so a later hideShareDialog reports
     * "referral_share"; tracking is reset only after the share event is logged.
     */
    private fun createShareHandler(): () -> Unit = {
        action = "referral_share"
        promotionProvider.setTimestamp(Date().time)
        analyticsProvider.logScreen("share_clicked")
        val intent = buildChooserIntent()
        context.startActivity(intent)
        trackShareCode()
        analyticsProvider.resetTracking()
    }

    companion object {
        /**
         * Empty text used to clear lines and as the fallback for a missing link.
         */
        private const val EMPTY = ""
    }
}
