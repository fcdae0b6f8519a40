/*
 * Loads the tariff content of the selected taxi company and shows it through the injected view.
 * Dependencies come from the application component during construction, so the application
 * instance must exist first. The view must be supplied through onEvent and the listener through
 * setListener before showTariffs runs. Text containing HTML tags is wrapped with styling and
 * loaded into a web view whose client routes links to external handlers. Any other text goes to
 * showWebDialog, and a fallback message id can be reported to the listener.
 */
package com.zenrenix.obsavan.ui.tariffs

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.analytics.AnalyticsManager
import app.vtm.selection.VtmCityManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.utils.UrlOpener
import company.cache.TaxiCompanyRepository
import javax.inject.Inject
import logging.ErrorLogger
import tariffs.TariffsView
import com.zenrenix.obsavan.ui.tariffs.TariffsView as TariffsContract

class TariffsPresenter constructor(private val context: Context) : TariffsContract {

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyRepository

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    private val htmlTemplate = TextHelper.getHtmlTemplate().trimIndent()

    /**
     * The contains check is case-sensitive and literal, so "<BODY>" or "<body class=x>" takes the
     * fragment branch of wrapHtml.
     */
    private val bodyMarker = "<body>"

    private lateinit var view: TariffsView

    private var listener: TariffsContract.TariffsListener? = null

    init {
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectTariffsPresenter(this)
    }

    override fun setListener(listener: TariffsContract.TariffsListener){
        this.listener = listener
    }

    override fun onEvent(event: Any) {
        setView(event as TariffsView)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    /**
     * Returns the analytics manager, which the activity uses to record the current screen.
     */
    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    fun setView(view: TariffsView) {
        this.view = view
    }

    private fun getCompanyUrl(): String? {
        // The text belongs to whichever VTM is currently selected and may be null or empty, and
        // showTariffs shows nothing in either case.
        return taxiCompanyProvider.getCompanyInfoText(vtmGroupProvider.getSelectedVtm())
    }

    private fun createChromeClient() = WebChromeClient()

    // Hands links from the page to the matching handlers; any non-empty URL is consumed
    private fun createWebViewClient() = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

            // Returning false here lets the WebView handle a missing URL itself.
            if (url.isNullOrEmpty()) return false

            // Prefixes are checked in order and the first match wins. "http" also covers "https",
            // and "intent", "market" and "mailto" match without a colon. An unmatched scheme such
            // as "ftp:" opens nothing but still returns true.
            when {
                url.startsWith("tel:") -> UrlOpener.openTel(context, url)
                url.startsWith("mailto") -> UrlOpener.openMailto(context, url)
                url.startsWith("callto:") -> UrlOpener.openCallto(context, url, loggingProvider)
                url.startsWith("intent") || url.startsWith("market") -> UrlOpener.openIntentUri(context, url, loggingProvider)
                url.startsWith("http") -> UrlOpener.openHttpUrl(context, url, loggingProvider)
                url.startsWith("tg:") -> UrlOpener.openTelegram(context, url, loggingProvider)
            }

            return true
        }
    }
    /**
     * Data containing <body> is treated as a full document and gets image rules coloured by night
     * mode (white text on #333333 at night). Other data is substituted into the template's format
     * specifier. For example, "<p>Fare 50</p>" has no body tag, so it is templated and given a
     * style that only sizes images.
     */
    private fun wrapHtml(data: String) = if (data.contains(bodyMarker)) {
        val textColor = if (SystemUtils.isNightMode()) "#ffffff" else "#333333"
        val bgColor = if (SystemUtils.isNightMode()) "#333333" else "#ffffff"
        "<style>img{display: inline;height: auto;max-width: 100%;background-color:$bgColor;color: $textColor;}</style>$data"
    } else {
        val unwrappedData = String.format(htmlTemplate, data)
        "<style>img{display: inline;height: auto;max-width: 100%;}</style>$unwrappedData"
    }

    override fun showTariffs(){

        val tariffsUrl = getCompanyUrl() ?: return

        if (tariffsUrl.isNotEmpty()) {

            // The same string serves as either markup or an address: tagged text is rendered
            // inline, and anything else goes to the dialog.
            if (TextHelper.containsHtmlTags(tariffsUrl)) {
                view.loadWebPage(wrapHtml(tariffsUrl), createChromeClient(), createWebViewClient())
            } else {
                // The lambda is handed to the view. When it runs, the no-browser string resource
                // goes to the listener, which the activity shows as a message.
                view.showWebDialog(tariffsUrl) {
                    listener?.onTariffSelected(R.string.activity_taxi_company_no_browser)
                }
            }

        }
    }
}
