/*
 * Shows a scrollable list of feedback channel items, one per FeedbackType value used here, and
 * reports taps on them to a single handler. Construction inflates the layout and binds every item
 * field, so all later calls rely on that binding having run. setupChannels is the main entry
 * point: it sets each item's visibility from the matching link and installs a small listener that
 * forwards that item's fixed FeedbackType to the handler. setChannelEnabled can later grey items
 * out or restore them without changing their visibility. showMessage dismisses the snackbar still
 * on screen, through the shared snackbar field, before it shows the next one.
 */
package feedback

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView

import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.obsavan.ui.feedbacks.views.FeedbackItemView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback

class FeedbackView2(context: Context) : BaseCustomView(context), FeedbackView {
    /**
     * All item fields are lateinit and are assigned in bindViews during construction; reading one
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var nestedScrollView: NestedScrollView
    lateinit var feedbackContainerLayout: LinearLayout
    lateinit var mailFeedbackItemView: FeedbackItemView
    lateinit var whatsappFeedbackItemView: FeedbackItemView
    lateinit var viberFeedbackItemView: FeedbackItemView
    lateinit var vkFeedbackItemView: FeedbackItemView
    lateinit var telegramFeedbackItemView: FeedbackItemView
    lateinit var okFeedbackItemView: FeedbackItemView
    lateinit var instaFeedbackItemView: FeedbackItemView
    lateinit var facebookFeedbackItemView: FeedbackItemView
    lateinit var maxFeedbackItemView: FeedbackItemView
    lateinit var siteFeedbackItemView: FeedbackItemView
    lateinit var callFeedbackItemView: FeedbackItemView
    /**
     * Holds the last snackbar created by showMessage and stays null until the first message; it is
     * kept so the next message can dismiss it and its own action can reach it.
     */
    var snackbar: Snackbar? = null

    init {
        // Runs at construction, so the layout is inflated and every field is bound before any
        // setter or interface method can touch them.
        initView()
    }

    /**
     * Each listener class below captures the handler and passes one fixed FeedbackType. One
     * handler can then serve every item and tell the items apart by the type it receives.
     */
    private class SiteClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.SITE)
        }
    }

    private class TelegramClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.TELEGRAM)
        }
    }

    private class VkClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.VK)
        }
    }

    private class WhatsappClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.WHATSAPP)
        }
    }

    private class FacebookClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.FACEBOOK)
        }
    }

    private class CallClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.PHONE)
        }
    }

    private class MaxClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.MAX)
        }
    }

    private class MailClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.MAIL)
        }
    }

    private class OkClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.OK)
        }
    }

    private class ViberClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.VIBER)
        }
    }

    private class InstagramClickListener(private val function: (FeedbackType) -> Unit) :
        FeedbackItemView.Listener {
        override fun onClick() {
            function(FeedbackType.INSTAGRAM)
        }
    }

    private fun initView() {
        // attachToRoot is true, so the inflated children are added under this view and
        // findViewById on this view finds them in bindViews.
        LayoutInflater.from(context).inflate(R.layout.layout_feedbacks_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        siteFeedbackItemView = findViewById(R.id.feedback_view_site_item)
        feedbackContainerLayout = findViewById(R.id.feedback_view_container)
        callFeedbackItemView = findViewById(R.id.feedback_view_call_item)
        mailFeedbackItemView = findViewById(R.id.feedback_view_mail_item)
        whatsappFeedbackItemView = findViewById(R.id.feedback_view_whatsapp_item)
        viberFeedbackItemView = findViewById(R.id.feedback_view_viber_item)
        vkFeedbackItemView = findViewById(R.id.feedback_view_vk_item)
        telegramFeedbackItemView = findViewById(R.id.feedback_view_telegram_item)
        okFeedbackItemView = findViewById(R.id.feedback_view_ok_item)
        instaFeedbackItemView = findViewById(R.id.feedback_view_instagram_item)
        facebookFeedbackItemView = findViewById(R.id.feedback_view_facebook_item)
        maxFeedbackItemView = findViewById(R.id.feedback_view_max_item)
        nestedScrollView = findViewById(R.id.payment_options_list_scroller)

        // Build.VERSION_CODES.R is API 30, so only API 31 and newer get OVER_SCROLL_ALWAYS on the
        // container; API 30 and older get OVER_SCROLL_NEVER.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            feedbackContainerLayout.overScrollMode = View.OVER_SCROLL_ALWAYS
        } else {
            feedbackContainerLayout.overScrollMode = View.OVER_SCROLL_NEVER
        }
        // The scroller itself goes to disableOverScroll after the container's mode has been
        // chosen.
        disableOverScroll(nestedScrollView)
    }

    fun setVkItem(function: (FeedbackType) -> Unit, showVkItem: Boolean) {
        // GONE rather than INVISIBLE, so a hidden channel takes no space in the list.
        vkFeedbackItemView.visibility = if (showVkItem) View.VISIBLE else View.GONE
        vkFeedbackItemView.feedbackType = FeedbackType.VK
        showAlert()

        // Each call replaces the previous listener, so only the handler from the latest call
        // receives taps.
        vkFeedbackItemView.listener = VkClickListener(function)
    }

    fun setWhatsappItem(function: (FeedbackType) -> Unit, showWhatsappItem: Boolean) {
        whatsappFeedbackItemView.visibility = if (showWhatsappItem) View.VISIBLE else View.GONE
        whatsappFeedbackItemView.feedbackType = FeedbackType.WHATSAPP
        showAlert()

        whatsappFeedbackItemView.listener = WhatsappClickListener(function)
    }

    /**
     * Changes interaction and look but not visibility: a disabled item stays in the list, drawn at
     * 35 percent opacity, and stops taking clicks and focus. Enabling sets alpha back to 1.0 and
     * turns the flags on again.
     */
    fun setItemEnabled(item: FeedbackItemView, enabled: Boolean) {
        item.setElementClickable(enabled)
        item.isEnabled = enabled
        item.isClickable = enabled
        item.isFocusable = enabled
        item.alpha = if (enabled) 1.0f else 0.35f
    }

    /**
     * Each channel is shown only when its link string is non-null and non-empty, and a null links
     * object hides every item. For example, links.phone = "" makes isNullOrEmpty true, which is
     * negated to false, so setCallItem sets the call item to GONE. The same clickHandler is
     * installed on all items.
     */
    override fun setupChannels(clickHandler: (FeedbackType) -> Unit, links: ChatsLinks?) {
        setSiteItem(clickHandler, !links?.site.isNullOrEmpty())
        setCallItem(clickHandler, !links?.phone.isNullOrEmpty())
        setMailItem(clickHandler, !links?.mail.isNullOrEmpty())
        setWhatsappItem(clickHandler, !links?.whatsAppChat.isNullOrEmpty())
        setViberItem(clickHandler, !links?.viberChat.isNullOrEmpty())
        setVkItem(clickHandler, !links?.vkChat.isNullOrEmpty())
        setTelegramItem(clickHandler, !links?.telegramChat.isNullOrEmpty())
        setOkItem(clickHandler, !links?.okChat.isNullOrEmpty())
        setInstagramItem(clickHandler, !links?.instagramChat.isNullOrEmpty())
        setFacebookItem(clickHandler, !links?.facebookChat.isNullOrEmpty())
        setMaxItem(clickHandler, !links?.max.isNullOrEmpty())
    }

    override fun showAlert() {
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        with(topBarView) {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.nav_item_feedback))
            configureTitleView()
            // callback may be null; in that case the safe call makes a tap on the top bar do
            // nothing.
            setClickListener { callback?.call() }
            setBackButtonFlags(true, false)
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            showAlert()
        }
    }

    fun setTelegramItem(function: (FeedbackType) -> Unit, showTelegramItem: Boolean) {
        telegramFeedbackItemView.visibility = if (showTelegramItem) View.VISIBLE else View.GONE
        telegramFeedbackItemView.feedbackType = FeedbackType.TELEGRAM
        showAlert()

        telegramFeedbackItemView.listener = TelegramClickListener(function)
    }

    override fun showMessage(text: String) {
        // Dismiss the previous snackbar only if it is still shown, so two messages in a row never
        // stack; the new one then replaces it in the field.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }

        // Anchored on feedbackContainerLayout and shown for Snackbar.LENGTH_SHORT.
        snackbar = Snackbar.make(feedbackContainerLayout, text, Snackbar.LENGTH_SHORT)
        // The action lambda reads the snackbar field when tapped, not when it is created, so it
        // dismisses whatever snackbar the field holds at that moment.
        snackbar!!.setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
        snackbar!!.show()
    }

    fun setViberItem(function: (FeedbackType) -> Unit, showViberItem: Boolean) {
        viberFeedbackItemView.visibility = if (showViberItem) View.VISIBLE else View.GONE
        viberFeedbackItemView.feedbackType = FeedbackType.VIBER
        showAlert()

        viberFeedbackItemView.listener = ViberClickListener(function)
    }

    override fun setChannelEnabled(type: FeedbackType, enabled: Boolean) {
        // Only the nine types with a branch here are affected. SITE, MAX and any other value fall
        // to else and are left unchanged, so their items can't be greyed out through this method.
        when (type) {
            FeedbackType.PHONE -> setItemEnabled(callFeedbackItemView, enabled)
            FeedbackType.MAIL -> setItemEnabled(mailFeedbackItemView, enabled)
            FeedbackType.WHATSAPP -> setItemEnabled(whatsappFeedbackItemView, enabled)
            FeedbackType.VIBER -> setItemEnabled(viberFeedbackItemView, enabled)
            FeedbackType.VK -> setItemEnabled(vkFeedbackItemView, enabled)
            FeedbackType.TELEGRAM -> setItemEnabled(telegramFeedbackItemView, enabled)
            FeedbackType.OK -> setItemEnabled(okFeedbackItemView, enabled)
            FeedbackType.INSTAGRAM -> setItemEnabled(instaFeedbackItemView, enabled)
            FeedbackType.FACEBOOK -> setItemEnabled(facebookFeedbackItemView, enabled)
            else -> Unit
        }
    }

    fun setSiteItem(function: (FeedbackType) -> Unit, showSiteItem: Boolean) {
        siteFeedbackItemView.visibility = if (showSiteItem) View.VISIBLE else View.GONE
        // feedbackType is written on the view on every call, while SiteClickListener forwards
        // FeedbackType.SITE regardless of that field.
        siteFeedbackItemView.feedbackType = FeedbackType.SITE
        showAlert()

        siteFeedbackItemView.listener = SiteClickListener(function)
    }

    fun setOkItem(function: (FeedbackType) -> Unit, showOkItem: Boolean) {
        okFeedbackItemView.visibility = if (showOkItem) View.VISIBLE else View.GONE
        okFeedbackItemView.feedbackType = FeedbackType.OK
        showAlert()

        okFeedbackItemView.listener = OkClickListener(function)
    }

    fun setMaxItem(function: (FeedbackType) -> Unit, showMaxItem: Boolean) {
        // The MAX item gets its visibility and listener here, but setChannelEnabled has no branch
        // for it, so it always stays in the state setItemEnabled never touched.
        maxFeedbackItemView.visibility = if (showMaxItem) View.VISIBLE else View.GONE
        maxFeedbackItemView.feedbackType = FeedbackType.MAX
        showAlert()

        maxFeedbackItemView.listener = MaxClickListener(function)
    }

    fun setCallItem(function: (FeedbackType) -> Unit, showCallItem: Boolean) {
        callFeedbackItemView.visibility = if (showCallItem) View.VISIBLE else View.GONE
        // The call item is tagged FeedbackType.PHONE, which matches both the type
        // CallClickListener forwards and the PHONE branch in setChannelEnabled.
        callFeedbackItemView.feedbackType = FeedbackType.PHONE
        showAlert()

        callFeedbackItemView.listener = CallClickListener(function)
    }

    fun setFacebookItem(function: (FeedbackType) -> Unit, showFacebookItem: Boolean) {
        facebookFeedbackItemView.visibility = if (showFacebookItem) View.VISIBLE else View.GONE
        facebookFeedbackItemView.feedbackType = FeedbackType.FACEBOOK
        showAlert()

        facebookFeedbackItemView.listener = FacebookClickListener(function)
    }

    fun setInstagramItem(function: (FeedbackType) -> Unit, showInstagrammItem: Boolean) {
        // instaFeedbackItemView is the view bound to feedback_view_instagram_item, and
        // setChannelEnabled reaches it through the INSTAGRAM branch.
        instaFeedbackItemView.visibility = if (showInstagrammItem) View.VISIBLE else View.GONE
        instaFeedbackItemView.feedbackType = FeedbackType.INSTAGRAM
        showAlert()

        instaFeedbackItemView.listener = InstagramClickListener(function)
    }

    fun setMailItem(function: (FeedbackType) -> Unit, showMailItem: Boolean) {
        // setupChannels drives this visibility from links.mail, so an empty or missing mail link
        // hides the item.
        mailFeedbackItemView.visibility = if (showMailItem) View.VISIBLE else View.GONE
        mailFeedbackItemView.feedbackType = FeedbackType.MAIL
        showAlert()

        mailFeedbackItemView.listener = MailClickListener(function)
    }

    companion object {
    }

}
