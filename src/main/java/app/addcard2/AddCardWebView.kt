/*
 * Hosts a WebView that either loads a remote page from urlString or renders the HTML fragment in
 * dataString, and reports page load and page error events to an optional Listener. Callers set
 * urlString or dataString, and optionally listener, before showAlert() runs, because showAlert()
 * reads those fields once to pick a mode and configure the WebView. Links the page opens go
 * through handleUrl(), which sends known schemes to other apps and to PaymentManager. TLS errors
 * of the untrusted-root kind are checked against the single CA certificate bundled in this class,
 * and the page loads only if that check and a hostname check both pass.
 */
package app.addcard2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.util.Base64
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.EmailUtils
import com.zenrenix.obsavan.utils.PhoneUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity
import app.payment.PaymentManager
import app.ui.base.BaseCustomView
import activity.BaseActivity2
import logging.ErrorLogger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import okhttp3.internal.tls.OkHostnameVerifier
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class AddCardWebView(context: Context) : BaseCustomView(context) {

    companion object

    /**
     * Callbacks from MyWebViewClient: onPageLoaded on every finished page, onPageError on every
     * resource error WebView reports.
     */
    interface Listener {
        fun onPageLoaded()
        fun onPageError()
    }

    /**
     * When non-null, showAlert() loads this address in remote mode. It takes priority over
     * dataString.
     */
    var urlString: String? = null
    /**
     * HTML shown when urlString is null. Its being non-null also switches handleUrl() to the wider
     * set of scheme handlers.
     */
    var dataString: String? = null
    var listener: Listener? = null
    private lateinit var webView: WebView

    init {
        setupWebView()
    }

    /**
     * Runs from init, so the layout is inflated and the security provider update is attempted
     * before webView is looked up and before any page can load.
     */
    private fun setupWebView() {
        inflate(context, R.layout.add_card_web_type_view, this)
        installProviderIfNeeded()
        webView = findViewById(R.id.add_card_web_view)
        disableOverScroll(webView)
    }

    /**
     * At least one of urlString or dataString must be set first, or the !! in the chosen branch
     * throws. A new MyWebViewClient is built on each call, and each one parses the bundled
     * certificate again.
     */
    override fun showAlert() {
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = MyWebViewClient()
        webView.settings.safeBrowsingEnabled = false
        if (hasUrlString()) {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.useWideViewPort = true
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // A scale of 0 leaves the initial zoom to WebView's default, which with
            // useWideViewPort fits the page width.
            webView.setInitialScale(0)
            webView.loadUrl(urlString!!)
        } else {
            // In data mode the fragment is wrapped in a font tag for the theme. In night mode "Hi"
            // becomes <font color='#e0e0e0'>Hi</font>. The wrapped text is written back to
            // dataString, so it stays non-null afterwards.
            val textColor = if (SystemUtils.isNightMode()) "#e0e0e0" else "#3e4446"
            dataString = "<font color='$textColor'>$dataString</font>"
            // An alpha of 1 out of 255 makes the background almost fully transparent, so the host
            // view's background shows through behind the text.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
            webView.settings.defaultFontSize = 12
            webView.settings.standardFontFamily = "Roboto-Regular"
            // A null base URL loads the fragment with no origin, so relative links in it cannot
            // resolve to a server.
            webView.loadDataWithBaseURL(null, dataString!!, "text/html", "utf-8", null)
        }
    }

    override fun onDetachedFromWindow() {
        // Passing true also deletes disk-cached files, so nothing loaded here outlives the view.
        webView.clearCache(true)
        super.onDetachedFromWindow()
    }

    /**
     * Asks Google Play services to update the platform security provider. Both failure types are
     * logged and swallowed, so the view still builds on devices without Play services.
     */
    private fun installProviderIfNeeded() = try {
        if (context != null) {
            ProviderInstaller.installIfNeeded(context)
        } else Unit
    } catch (e: GooglePlayServicesRepairableException) {
        ErrorLogger.instance().log(e)
    } catch (e: GooglePlayServicesNotAvailableException) {
        ErrorLogger.instance().log(e)
    }

    /**
     * The input must be bare Base64 DER with no PEM armour. createTrustManagerFromPem strips that
     * armour before calling here.
     */
    private fun createTrustManagerFromBase64(base64Der: String): TrustManagerFactory {
        val derBytes = Base64.decode(base64Der, Base64.NO_WRAP)
        return createTrustManagerFromStream(ByteArrayInputStream(derBytes))
    }

    /**
     * Builds an empty in-memory keystore (load with nulls) holding one entry named "ca". A factory
     * initialised from it yields trust managers that accept only chains ending in that
     * certificate, not the system CAs. The stream is closed by use{} even if parsing throws.
     */
    private fun createTrustManagerFromStream(derInputStream: InputStream): TrustManagerFactory {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val caCertificate = derInputStream.use { stream -> certificateFactory.generateCertificate(stream) }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("ca", caCertificate)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        return tmf
    }

    private fun createTrustManagerFromPem(pemCertificate: String) = createTrustManagerFromBase64(stripPemHeaders(pemCertificate))

    /**
     * Removes line breaks and the PEM begin and end lines, so only the Base64 body is left to
     * decode.
     */
    private fun stripPemHeaders(pem: String): String {
        return pem.replace("\\s+", "")
            .replace("\n", "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
    }

    /**
     * A getter, not a stored value, so every read parses the PEM and builds a new factory.
     */
    private val russianTrustManagerFactory: TrustManagerFactory
        get() {
            val pem = """
                -----BEGIN CERTIFICATE-----
                MIIHQjCCBSqgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwcDELMAkGA1UEBhMCUlUx
                PzA9BgNVBAoMNlRoZSBNaW5pc3RyeSBvZiBEaWdpdGFsIERldmVsb3BtZW50IGFu
                ZCBDb21tdW5pY2F0aW9uczEgMB4GA1UEAwwXUnVzc2lhbiBUcnVzdGVkIFJvb3Qg
                Q0EwHhcNMjIwMzAyMTEyNTE5WhcNMjcwMzA2MTEyNTE5WjBvMQswCQYDVQQGEwJS
                VTE/MD0GA1UECgw2VGhlIE1pbmlzdHJ5IG9mIERpZ2l0YWwgRGV2ZWxvcG1lbnQg
                YW5kIENvbW11bmljYXRpb25zMR8wHQYDVQQDDBZSdXNzaWFuIFRydXN0ZWQgU3Vi
                IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA9YPqBKOk19NFymrE
                wehzrhBEgT2atLezpduB24mQ7CiOa/HVpFCDRZzdxqlh8drku408/tTmWzlNH/br
                HuQhZ/miWKOf35lpKzjyBd6TPM23uAfJvEOQ2/dnKGGJbsUo1/udKSvxQwVHpVv3
                S80OlluKfhWPDEXQpgyFqIzPoxIQTLZ0deirZwMVHarZ5u8HqHetRuAtmO2ZDGQn
                vVOJYAjls+Hiueq7Lj7Oce7CQsTwVZeP+XQx28PAaEZ3y6sQEt6rL06ddpSdoTMp
                BnCqTbxW+eWMyjkIn6t9GBtUV45yB1EkHNnj2Ex4GwCiN9T84QQjKSr+8f0psGrZ
                vPbCbQAwNFJjisLixnjlGPLKa5vOmNwIh/LAyUW5DjpkCx004LPDuqPpFsKXNKpa
                L2Dm6uc0x4Jo5m+gUTVORB6hOSzWnWDj2GWfomLzzyjG81DRGFBpco/O93zecsIN
                3SL2Ysjpq1zdoS01CMYxie//9zWvYwzI25/OZigtnpCIrcd2j1Y6dMUFQAzAtHE+
                qsXflSL8HIS+IJEFIQobLlYhHkoE3avgNx5jlu+OLYe0dF0Ykx1PGNjbwqvTX37R
                Cn32NMjlotW2QcGEZhDKj+3urZizp5xdTPZitA+aEjZM/Ni71VOdiOP0igbw6asZ
                2fxdozZ1TnSSYNYvNATwthNmZysCAwEAAaOCAeUwggHhMBIGA1UdEwEB/wQIMAYB
                Af8CAQAwDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBTR4XENCy2BTm6KSo9MI7NM
                XqtpCzAfBgNVHSMEGDAWgBTh0YHlzlpfBKrS6badZrHF+qwshzCBxwYIKwYBBQUH
                AQEEgbowgbcwOwYIKwYBBQUHMAKGL2h0dHA6Ly9yb3N0ZWxlY29tLnJ1L2NkcC9y
                b290Y2Ffc3NsX3JzYTIwMjIuY3J0MDsGCCsGAQUFBzAChi9odHRwOi8vY29tcGFu
                eS5ydC5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNydDA7BggrBgEFBQcwAoYv
                aHR0cDovL3JlZXN0ci1wa2kucnUvY2RwL3Jvb3RjYV9zc2xfcnNhMjAyMi5jcnQw
                gbAGA1UdHwSBqDCBpTA1oDOgMYYvaHR0cDovL3Jvc3RlbGVjb20ucnUvY2RwL3Jv
                b3RjYV9zc2xfcnNhMjAyMi5jcmwwNaAzoDGGL2h0dHA6Ly9jb21wYW55LnJ0LnJ1
                L2NkcC9yb290Y2Ffc3NsX3JzYTIwMjIuY3JsMDWgM6Axhi9odHRwOi8vcmVlc3Ry
                LXBraS5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNybDANBgkqhkiG9w0BAQsF
                AAOCAgEARBVzZls79AdiSCpar15dA5Hr/rrT4WbrOfzlpI+xrLeRPrUG6eUWIW4v
                Sui1yx3iqGLCjPcKb+HOTwoRMbI6ytP/ndp3TlYua2advYBEhSvjs+4vDZNwXr/D
                anbwIWdurZmViQRBDFebpkvnIvru/RpWud/5r624Wp8voZMRtj/cm6aI9LtvBfT9
                cfzhOaexI/99c14dyiuk1+6QhdwKaCRTc1mdfNQmnfWNRbfWhWBlK3h4GGE9JK33
                Gk8ZS8DMrkdAh0xby4xAQ/mSWAfWrBmfzlOqGyoB1U47WTOeqNbWkkoAP2ys94+s
                Jg4NTkiDVtXRF6nr6fYi0bSOvOFg0IQrMXO2Y8gyg9ARdPJwKtvWX8VPADCYMiWH
                h4n8bZokIrImVKLDQKHY4jCsND2HHdJfnrdL2YJw1qFskNO4cSNmZydw0Wkgjv9k
                F+KxqrDKlB8MZu2Hclph6v/CZ0fQ9YuE8/lsHZ0Qc2HyiSMnvjgK5fDc3TD4fa8F
                E8gMNurM+kV8PT8LNIM+4Zs+LKEV8nqRWBaxkIVJGekkVKO8xDBOG/aN62AZKHOe
                GcyIdu7yNMMRihGVZCYr8rYiJoKiOzDqOkPkLOPdhtVlgnhowzHDxMHND/E2WA5p
                ZHuNM/m0TXt2wTTPL7JH2YC0gPz/BvvSzjksgzU5rLbRyUKQkgU=
                -----END CERTIFICATE-----
            """.trimIndent()

            return createTrustManagerFromPem(pem)
        }

    private inner class MyWebViewClient : WebViewClient() {

        /**
         * Read once per client instance, so onReceivedSslError reuses this factory for every error
         * on that client.
         */
        private val trustManagerFactory = russianTrustManagerFactory

        /**
         * Deprecated overload kept for older WebView versions. Both overloads funnel into
         * handleUrl(), where true stops WebView from loading the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            var urlExists = false
            request.url.let {
                urlExists = handleUrl(it.toString())
            }
            return urlExists
        }

        /**
         * Data mode (dataString non-null) handles http, mailto, tel, intent-like, bank, tg and any
         * other resolvable URI. Otherwise only sberpay, bank and tg are intercepted, and
         * everything else returns false so WebView navigates normally.
         */
        private fun handleUrl(url: String): Boolean {
            val pm = context.applicationContext.packageManager
            when {
                hasDataString() -> {
                    when {
                        // Any http or https link in the rendered fragment opens outside this view
                        // rather than replacing the fragment.
                        url.startsWith("http") -> {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(browserIntent)
                            return true
                        }
                        url.startsWith("mailto") -> {
                            val mailTo = MailTo.parse(url)
                            EmailUtils.INSTANCE.sendEmail(context, mailTo.to, null, null, null)
                            return true
                        }
                        url.startsWith("tel:") -> {
                            // The number is whatever follows "tel:", trimmed of spaces and control
                            // characters. "tel: 5551234" dials "5551234", while "tel:" alone dials
                            // nothing but is still consumed.
                            val phoneNumber = url.substring(url.indexOf("tel:") + 4).trim { it <= ' ' }
                            if (context is BaseActivity2 && phoneNumber.isNotEmpty()) {
                                PhoneUtils.dialPhone(context as BaseActivity2, phoneNumber)
                            }
                            return true
                        }
                        url.startsWith("intent") ||
                            url.startsWith("market") ||
                            url.startsWith("callto:") ||
                            url.startsWith("sberpay:") -> {
                            // The result is true on every path here, including a failed parse, so
                            // WebView never tries to load these schemes itself. An activity is
                            // started only if one resolves and the context is a BaseActivity2.
                            return try {
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                intent?.let {
                                    if (pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null && context is BaseActivity2) {
                                        context.startActivity(it)
                                    }
                                } ?: run {
                                    // This fallback runs only when parseUri yields null, and it
                                    // retries the URL as a tel: link.
                                    val replaceUrl = url.replace("callto:", "tel:")
                                    if (replaceUrl.isNotEmpty() && replaceUrl.startsWith("tel:")) {
                                        // The offset is taken from the original url, the text from the replaced one
                                        val phoneNumber = replaceUrl.substring(url.indexOf("tel:") + 5).trim { it <= ' ' }
                                        if (context is BaseActivity2 && phoneNumber.isNotEmpty()) {
                                            PhoneUtils.dialPhone(context as BaseActivity2, phoneNumber)
                                        }
                                        return true
                                    }
                                }
                                true
                            } catch (e: URISyntaxException) {
                                ErrorLogger.instance().log(e)
                                true
                            }
                        }
                        // The card flag is set in PaymentManager before the bank app is launched.
                        // If launching throws, for example when no app handles the URI, the cancel
                        // message is shown and false lets WebView try the URL itself.
                        url.startsWith("bank") -> {
                            return try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                if (context is BaseActivity2) {
                                    PaymentManager.getInstance().setCardFlag(true)
                                    context.startActivity(intent)
                                }
                                true
                            } catch (exception: Exception) {
                                showCancelDialog()
                                ErrorLogger.instance().log(exception)
                                false
                            }
                        }
                        url.startsWith("tg:") -> {
                            UrlOpener.openTelegram(context, url, ErrorLogger.instance())
                            return true
                        }
                        else -> {
                            try {
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null && context is BaseActivity2) {
                                    context.startActivity(intent)
                                    return true
                                }
                            } catch (e: URISyntaxException) {
                                ErrorLogger.instance().log(e)
                            }
                        }
                    }
                }
                else -> {
                    when {
                        url.startsWith("sberpay:") -> {
                            // Unlike the data-mode branch, this parse has no try/catch. A non-null
                            // intent always returns true, whether or not an activity resolved.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent?.let {
                                if (pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null && context is BaseActivity2) {
                                    context.startActivity(it)
                                }
                                return true
                            }
                        }
                        // Same bank handling as in data mode, so a failed launch also shows the
                        // cancel message here.
                        url.startsWith("bank") -> {
                            return try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                if (context is BaseActivity2) {
                                    PaymentManager.getInstance().setCardFlag(true)
                                    context.startActivity(intent)
                                }
                                true
                            } catch (exception: Exception) {
                                showCancelDialog()
                                ErrorLogger.instance().log(exception)
                                false
                            }
                        }
                        url.startsWith("tg:") -> {
                            UrlOpener.openTelegram(context, url, ErrorLogger.instance())
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Fires for every page that finishes, including redirects and pages loaded after a link,
         * so listeners may be called more than once.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            listener?.onPageLoaded()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            listener?.onPageError()
        }

        // An untrusted-root error is accepted only if the server certificate validates against the bundled CA
        // and is issued for the host being loaded
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any primary error other than SSL_UNTRUSTED leaves this false, so expired, mismatched
            // or invalid certificates are always cancelled.
            var trusted = false
            if (error.primaryError == SslError.SSL_UNTRUSTED) {
                // The X509Certificate is read by reflection from SslCertificate's private
                // mX509Certificate field. If the field is missing or inaccessible, the exception
                // is logged and the load is cancelled.
                val cert = (error.certificate as android.net.http.SslCertificate).javaClass
                try {
                    val x509CertificateField = cert.getDeclaredField("mX509Certificate")
                    x509CertificateField.isAccessible = true
                    val x509Certificate: X509Certificate = x509CertificateField.get(error.certificate) as X509Certificate
                    // Only the server certificate itself is checked, as a one-element chain, so it
                    // must be signed directly by the bundled CA. The first manager that does not
                    // throw decides the outcome through the hostname check, and the loop stops
                    // there.
                    loop@ for (trustManager in trustManagerFactory.trustManagers) {
                        if (trustManager is X509TrustManager) {
                            try {
                                trustManager.checkServerTrusted(arrayOf(x509Certificate), "generic")
                                // The host comes from the failing URL, and a null host becomes an
                                // empty string, which cannot match a certificate name.
                                trusted = OkHostnameVerifier.verify(Uri.parse(error.url).host ?: "", x509Certificate)
                                break@loop
                            } catch (ignored: Exception) {
                                // Not trusted by this manager.
                            }
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.instance().log(e)
                }
            }
            // Exactly one of proceed or cancel is called on every path, which WebView requires
            // before it can continue the request.
            if (trusted) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }
    }

    /**
     * hasUrlString decides the load mode in showAlert, and hasDataString decides the link-handling
     * mode in handleUrl. The two are checked independently.
     */
    private fun hasUrlString() = urlString != null
    private fun hasDataString() = dataString != null
    /**
     * Shows the message only when the hosting context is a PermissionsActivity. In any other
     * context the failure is silent apart from the log entry.
     */
    private fun showCancelDialog() {
        var baseActivity: PermissionsActivity? = null
        if (context is PermissionsActivity) {
            baseActivity = context as PermissionsActivity
        }
        baseActivity?.showContentMessageRes(R.string.dialog_about_unable_to_cancel_order_title)
    }
}
