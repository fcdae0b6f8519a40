package tariffs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/**
 * The tariffs screen's content: the company's tariffs page shown in a web view, or, for a plain
 * link, handed to the browser.
 */
class TariffsRepositoryImpl(context: Context) : BaseCustomView(context), TariffsView {

    private val webView = WebView(context)

    init {
        addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun showAlert() {}

    override fun setupTopBar(topBarView: TopBarView, onBackClick: Callback?) {
        topBarView.run {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.menu_item_tariffs))
            configureTitleView()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { onBackClick?.call() }
            setBackButtonFlags(true, false)
            showAlert()
        }
    }

    /** pageLink is the page's HTML. */
    override fun loadWebPage(pageLink: String?, chromeClient: WebChromeClient?, webViewClient: WebViewClient?) {
        webView.webChromeClient = chromeClient
        webView.webViewClient = webViewClient ?: WebViewClient()
        webView.loadDataWithBaseURL(null, pageLink ?: "", "text/html", "UTF-8", null)
    }

    /** Opens the link in a browser; listener runs when no app on the device can open it. */
    override fun showWebDialog(accountId: String?, listener: BaseActivity.OnCompleteListener2?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(accountId ?: ""))
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            listener?.onComplete()
        }
    }
}
