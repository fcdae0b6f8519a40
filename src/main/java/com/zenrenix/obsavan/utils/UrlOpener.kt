/*
 * Routes links tapped inside a WebView to phones, mail, other apps or the browser instead of
 * loading them in the page. createWebViewClient builds the client whose shouldOverrideUrlLoading
 * picks a handler by URL prefix, and openHttpUrl then picks again by host. Nearly every launcher
 * starts an activity only when the context is a BaseActivity2, so any other context makes it do
 * nothing. The intent:, market: and callto: paths pass through parseBrowsableIntent first. Most
 * failures go to the passed ErrorLogger rather than to the caller.
 */
package com.zenrenix.obsavan.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import logging.ErrorLogger
import activity.BaseActivity2
import java.net.URISyntaxException

object UrlOpener {

    /**
     * Открывает ссылку в instagram, если он установлен
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openInstagram(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, and that case falls through to a plain VIEW intent. Otherwise the
            // launch intent keeps its explicit component, and only its action and data are swapped
            // for the link.
            val instagram = context.applicationContext.packageManager.getLaunchIntentForPackage("com.instagram.android")
            if (instagram != null) {
                instagram.action = Intent.ACTION_VIEW
                instagram.data = Uri.parse(url)
                if (context is BaseActivity2) {
                    context.startActivity(instagram)
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context is BaseActivity2) {
                    context.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            // When starting the app's intent throws, the link is retried as a plain VIEW intent
            // and the error is still logged. This retry has no try of its own, so a second failure
            // propagates to the caller.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is BaseActivity2) {
                context.startActivity(intent)
            }
            loggingProvider.logError(e)
        }
    }

    /**
     * Открывает ссылку в приложении Рутуб, если оно установлено, иначе в браузере
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openRutube(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // Same flow as openInstagram, for the package named here.
            val instagram = context.applicationContext.packageManager.getLaunchIntentForPackage("ru.rutube.app")
            if (instagram != null) {
                instagram.action = Intent.ACTION_VIEW
                instagram.data = Uri.parse(url)
                if (context is BaseActivity2) {
                    context.startActivity(instagram)
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context is BaseActivity2) {
                    context.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is BaseActivity2) {
                context.startActivity(intent)
            }
            loggingProvider.logError(e)
        }
    }

    /**
     * Открывает приложение Youtube
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openYoutube(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // setPackage limits resolution to that single package, and there is no browser
            // fallback. When the package is absent, startActivity throws
            // ActivityNotFoundException, which is logged, and nothing opens.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage("com.google.android.youtube")
            }

            if (context is BaseActivity2) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            loggingProvider.logError(e)
        }
    }

    /**
     * Открывает приложение по ссылке intent
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openIntentUri(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // Only URISyntaxException from parsing is caught, so an exception from startActivity
            // reaches the caller.
            val intent = parseBrowsableIntent(url)

            intent?.let {
                val packageManager = context.packageManager
                // With MATCH_DEFAULT_ONLY, only activities whose filter also declares
                // CATEGORY_DEFAULT count. When none match, the link is dropped without logging.
                val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (info != null && context is BaseActivity2) {
                    context.startActivity(intent)
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logError(e)
        }
    }

    /**
     * Открывает приложение по ссылке intent
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openResolvableIntentUri(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val intent = parseBrowsableIntent(url)
            intent?.let {
                // Intent.resolveActivity asks the application's PackageManager with
                // MATCH_DEFAULT_ONLY, so the outcome matches openIntentUri. An unresolved intent
                // is skipped silently.
                if (it.resolveActivity(context.applicationContext.packageManager) != null && context is BaseActivity2) {
                    context.startActivity(intent)
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logError(e)
        }
    }

    /**
     * Открывает ссылку в телеграмме, если он установлен, иначе в браузере
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openTelegram(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            val telegram = context.applicationContext.packageManager.getLaunchIntentForPackage("org.telegram.messenger")
            if (telegram != null) {
                telegram.action = Intent.ACTION_VIEW
                telegram.data = Uri.parse(url)
                if (context is BaseActivity2) {
                    context.startActivity(telegram)
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context is BaseActivity2) {
                    context.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context is BaseActivity2) {
                context.startActivity(intent)
            }
            loggingProvider.logError(e)
        }
    }

    /**
     * Открывает ссылку url в подходящем приложении или в интернет браузере
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openHttpUrl(context: Context, url: String, loggingProvider: ErrorLogger) {
        when {
            url.startsWith("https://www.youtube.com")
                    || url.startsWith("https://youtu.be") -> openYoutube(context, url, loggingProvider)
            url.startsWith("https://instagram.com") -> openInstagram(context, url, loggingProvider)
            url.startsWith("https://rutube.ru") -> openRutube(context, url, loggingProvider)
            else -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (context is BaseActivity2) {
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    loggingProvider.logError(e)
                }
            }
        }
    }

    /**
     * Открывает почтовое приложение по ссылке mailto
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openMailto(context: Context, url: String) {
        EmailUtils.INSTANCE.sendEmail(context, url, null, null, null)
    }

    /**
     * Звонит по телефонному номеру в формате tel:
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openTel(context: Context, url: String) {
        // Takes the text after the first "tel:" and trims it, with the predicate dropping spaces
        // and control characters. For example, "tel: +7 900 " gives index 0 + 4 = 4, then " +7 900
        // ", then "+7 900".
        val phoneNumber =
            url
                .substring(url.indexOf("tel:") + 4)
                .trim { it <= ' ' }

        // An empty number, such as from "tel:", dials nothing.
        if (context is BaseActivity2 && phoneNumber.isNotEmpty()) {
            context.dialPhone(phoneNumber)
        }
    }

    /**
     * Звонит по телефонному номеру в формате callto:
     * @param context Контекст
     * @param url Ссылка
     */
    @JvmStatic
    fun openCallto(context: Context, url: String, loggingProvider: ErrorLogger) {
        try {
            // For a non-intent: scheme, Intent.parseUri yields an ACTION_VIEW intent with the
            // callto: URI as data. It is started only if some default activity handles callto:.
            val callIntent = parseBrowsableIntent(url)
            if (callIntent != null) {
                val packageManager = context.packageManager

                val info = packageManager.resolveActivity(callIntent, PackageManager.MATCH_DEFAULT_ONLY)
                if (info != null) {
                    if (context is BaseActivity2) {
                        context.startActivity(callIntent)
                    }
                } else {
                    // Fallback when nothing handles callto:. For "callto:123", the url has no
                    // "tel:", so indexOf gives -1 and the offset is 4. The substring of "tel:123"
                    // from 4 is "123".
                    val link = url.replace("callto:", "tel:")
                    if (link.isNotEmpty() && link.startsWith("tel:")) {
                        // The offset is taken from the original url, not from the replaced link
                        val phoneNumber =
                            link
                                .substring(url.indexOf("tel:") + 5)
                                .trim { it <= ' ' }

                        if (context is BaseActivity2 && phoneNumber.isNotEmpty()) {
                            context.dialPhone(phoneNumber)
                        }
                        return
                    }
                }
            }
        } catch (e: URISyntaxException) {
            loggingProvider.logError(e)
        }
    }

    /**
     * Разбирает ссылку intent так, чтобы она открывала только внешние (browsable) активности
     * @param url Ссылка
     * @return Intent без явного компонента и селектора
     */
    @Throws(URISyntaxException::class)
    private fun parseBrowsableIntent(url: String): Intent {
        // URI_INTENT_SCHEME parses the "intent:…#Intent;…;end" form, and any other scheme becomes
        // a plain VIEW intent. A malformed string throws URISyntaxException, which every caller
        // catches.
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        // Adding CATEGORY_BROWSABLE restricts resolution to activities whose filters declare that
        // category.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing the component and selector means the page cannot name a specific activity,
        // including this app's own. Resolution then goes only through intent filters.
        intent.component = null
        intent.selector = null
        return intent
    }

    /**
     * Создает WebViewClient для открытия ссылок
     * @param progressBar Progress bar при загрузке. Если не нужно, то передать null
     * @param context Контекст
     * @return WebViewClient для отображения внешних/внутренних ссылок.
     */
    @JvmStatic
    fun createWebViewClient(progressBar: ProgressBar?, context: Context?): WebViewClient {
        return object : WebViewClient() {
            /**
             * Any non-empty URL is claimed with true when a context exists, even one matching no
             * prefix, so the WebView itself loads nothing further. Only an empty URL or a null
             * context returns false and lets the WebView navigate.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.isNotEmpty() && context != null) {
                    // The !! below requires ErrorLogger.instance() to be non-null for the callto:,
                    // intent, market, tg: and http branches; it throws otherwise.
                    val loggingProvider = ErrorLogger.instance()
                    when {
                        url.startsWith("tel:") -> openTel(context, url)
                        // Checked without a colon, so anything beginning with "mailto" matches.
                        url.startsWith("mailto") -> openMailto(context, url)
                        url.startsWith("callto:") -> openCallto(context, url, loggingProvider!!)
                        // A "market" link also goes through parseBrowsableIntent and becomes a
                        // BROWSABLE VIEW intent.
                        url.startsWith("intent") || url.startsWith("market") -> {
                            openIntentUri(context, url, loggingProvider!!)
                        }
                        url.startsWith("tg:") -> openTelegram(context, url, loggingProvider!!)
                        // The "http" prefix covers https too, and the check comes last, after the
                        // custom schemes.
                        url.startsWith("http") -> openHttpUrl(context, url, loggingProvider!!)
                    }
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the progress bar when loading ends; a null bar is skipped.
                progressBar?.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shows the bar for each page start, pairing with onPageFinished.
                progressBar?.visibility = View.VISIBLE
            }
        }
    }
}
