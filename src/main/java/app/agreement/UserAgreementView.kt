/*
 * Shows an about-app HTML block in a WebView above a RecyclerView of user agreements, and passes
 * the adapter's click and check events on to an outside AgreementListener. Callers set
 * aboutAppText and supply agreements through updateAgreements. showAlert then pushes that state to
 * the screen, because updateAgreements alone never gives a new list to the adapter. The selectable
 * flag sets the adapter's enabled state and decides whether unaccepted agreements are dropped.
 */
package app.agreement

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import com.zenrenix.obsavan.utils.ArrayUtils
import com.zenrenix.obsavan.utils.SystemUtils
import ui.adapters.AgreementListAdapter

class UserAgreementView(
    context: Context,
) : BaseCustomView(context) {

    interface AgreementListener {
        fun onAgreementClicked(agreement: UserAgreement)
        fun onAgreementAccepted(agreement: UserAgreement, isAccepted: Boolean)
    }

    /**
     * The adapter callbacks read this when an event fires, so it can be replaced after
     * refreshAgreementList has run.
     */
    var listener: AgreementListener? = null

    private var agreementsRecycler: RecyclerView? = null
    private var privacyContentView: WebView? = null

    var agreements: List<UserAgreement>? = null
        private set
    /**
     * A null or empty value hides the WebView, and any other value is put into the HTML as it is.
     */
    var aboutAppText: String? = null
    private var adapter: AgreementListAdapter? = null
    private var isSelectable: Boolean = true

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_user_agreement_view, this, true)
        bindViews()
        setupRecycler()
    }

    private fun setupRecycler() {
        adapter = AgreementListAdapter()
        agreementsRecycler?.apply {
            layoutManager = LinearLayoutManager(this@UserAgreementView.context)
            adapter = this@UserAgreementView.adapter
        }
    }

    private fun bindViews() {
        privacyContentView = findViewById(R.id.auth_view_privacy_content)
        agreementsRecycler = findViewById(R.id.agreements_recycler)
    }

    override fun showAlert() {
        showAboutApp()
        refreshAgreementList()
    }

    /**
     * When the view is selectable, or the list is null or empty, the whole list is kept; otherwise
     * only accepted agreements remain. With an index, the update is posted to run after the
     * current pass.
     */
    fun updateAgreements(agreements: List<UserAgreement>?, index: Int? = null) {
        if (ArrayUtils.isNullOrEmpty(agreements) || isSelectable) {
            this.agreements = agreements
            // Removing the item animator makes the single-item change below redraw without a
            // change animation.
            agreementsRecycler?.itemAnimator = null
            index?.let {
                agreementsRecycler?.post {
                    updateAgreementItem(agreements, index, this)
                }
                agreementsRecycler?.invalidate()
            }
        } else {
            this.agreements = agreements?.filter { it.isAccepted }
        }
    }

    /**
     * Both lists are read at the same index, so index must be in range for each. A null entry on
     * either side skips copying the accepted flag, but the row is still rebound.
     */
    private fun updateAgreementItem(
        dialogAgreements: List<UserAgreement>?,
        index: Int,
        agreementView: UserAgreementView,
    ) {
        val dialogAgreement = dialogAgreements?.get(index)
        val agreement = agreementView.adapter?.agreements?.get(index)
        if (dialogAgreement != null && agreement != null) {
            agreement.isAccepted = dialogAgreement.isAccepted
        }
        agreementView.adapter?.notifyItemChanged(index)
    }

    /**
     * Each call replaces the adapter's listener, hands it the current list and rebinds every row;
     * a null or empty list only hides the recycler.
     */
    fun refreshAgreementList() {
        if (ArrayUtils.isNullOrEmpty(agreements)) {
            agreementsRecycler?.visibility = GONE
        } else {
            adapter?.listener = object : AgreementListAdapter.AgreementListener {
                override fun onAgreementClick(agreement: UserAgreement) {
                    listener?.onAgreementClicked(agreement)
                }

                override fun onAgreementChecked(agreement: UserAgreement, isAccepted: Boolean) {
                    listener?.onAgreementAccepted(agreement, isAccepted)
                }
            }
            agreementsRecycler?.visibility = VISIBLE
            adapter?.agreements = agreements
            adapter?.notifyDataSetChanged()
        }
    }

    fun showAboutApp() {
        if (aboutAppText?.isEmpty() != false) {
            privacyContentView?.visibility = GONE
        } else {
            loadAboutHtml()
        }
    }

    /**
     * This also changes how later updateAgreements calls filter, so set it before passing
     * agreements.
     */
    fun setSelectable(isSelectable: Boolean) {
        this.isSelectable = isSelectable
        adapter?.enabled = isSelectable
    }

    fun loadAboutHtml() {
        privacyContentView?.apply {
            visibility = VISIBLE
            setBackgroundColor(Color.argb(1, 255, 255, 255))
            settings.defaultFontSize = 12
            settings.standardFontFamily = "Roboto-Regular"
            webViewClient = object : WebViewClient() {
                // The call is posted so the height check reads sizes after the loaded page has
                // been laid out.
                override fun onPageFinished(view: WebView?, url: String?) {
                    view?.post {
                        adjustWebViewHeight(this@UserAgreementView, view)
                    }
                }
            }
            loadDataWithBaseURL(null, getColoredText(), "text/html", "utf-8", null)
        }
    }

    /**
     * The WebView is capped at half of this view's height, using the larger of its content and
     * measured heights. With an 800 px view the cap is 400, so 600 is cut to 400 and 300 is left
     * alone.
     */
    private fun adjustWebViewHeight(
        userAgreementView: UserAgreementView,
        webView: WebView,
    ) {
        val maxHeight: Int = userAgreementView.height / 2
        val currentHeight = maxOf(webView.contentHeight, webView.measuredHeight)
        if (currentHeight > maxHeight) {
            val layoutParams = webView.layoutParams
            layoutParams.height = maxHeight
            webView.layoutParams = layoutParams
        }
    }

    /**
     * The text is not escaped, so any markup inside it is rendered.
     */
    private fun getColoredText(): String {
        val textColor = if (SystemUtils.isNightMode()) "#e0e0e0" else "#3e4446"
        return "<font color='$textColor'>$aboutAppText</font>"
    }
}
