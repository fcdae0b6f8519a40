/*
 * Shows a list of expandable news entries, each with a title, an optional picture, a short date,
 * an unread star and a body that appears only while the entry is expanded. The list is passed to
 * setItems and each row is filled by NewsViewHolder.bind. Tapping either clickable area of a row
 * calls listener only if that row is collapsed, then runs updateSelection. updateSelection changes
 * the expanded flags and calls notifyItemChanged, so the affected rows are bound again and update
 * their body, arrow and star. The body is shown in a WebView in one of three ways: as styled HTML,
 * as plain text with its links turned into anchors, or as coloured plain text.
 */
package com.zenrenix.obsavan.ui.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.EllipsizedTextView

import adapters.BaseAdapter

import language.LanguageManager

import logging.ErrorLogger

import newsitems.ExpandableNewsItem

import com.bumptech.glide.load.resource.bitmap.CenterCrop

import java.text.DateFormat
import java.util.regex.Pattern

import javax.inject.Inject

class NewsAdapter(private val context: Context) : BaseAdapter<NewsAdapter.NewsViewHolder>() {

    /**
     * Line cap for the title, applied again on every bind because holders are reused.
     */
    private val maxLines = 2

    /**
     * One match of any tag-like "<...>" sequence is enough for bindWebView to treat the body as
     * HTML. It is lazy, so it is only built on first use.
     */
    private val htmlTagRegex by lazy { "<[^>]+>".toRegex() }

    private val urlRegex by lazy { "(https?\\S+)".toRegex() }

    /**
     * Used as the pattern for String.format with one argument, so any literal percent sign in it
     * is read as a format specifier.
     */
    private val htmlWrapper = TextHelper.getHtmlTemplate().trimIndent()

    init {
        // Properties are initialized in declaration order, so this injection runs after the ones
        // above and before the image sizes below. It fills localeProvider and loggingProvider,
        // which bindDate and the link handling need.
        ObsavanApplication.getInstance().injector.component.injectNewsAdapter(this)
    }

    /**
     * Computed once at construction, so a later change in screen width does not change the
     * requested picture size.
     */
    private val imageWidth = computeImageWidth()
    private val imageHeight = computeImageHeight()
    private val imageRadius = computeImageRadius()

    // Rounds only the top corners of the news picture
    private val imageTransform: RequestOptions = RequestOptions()
        .transform(CenterCrop(), GranularRoundedCorners(imageRadius, imageRadius, 0f, 0f))

    /**
     * Null means the list is empty. setItems only stores the list and makes no notify call.
     */
    private var items: List<ExpandableNewsItem>? = null
    /**
     * Called only when a collapsed row is tapped, before that row is toggled.
     */
    var listener: OnNewsItemClickListener? = null

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.list_item_news_actions,
                parent,
                false
            )
        return NewsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        // The !! depends on getItemCount returning 0 whenever items is null, so no position is
        // bound then.
        holder.bind(items!![position], position)
    }

    private fun getWebClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    if (it.isNotEmpty()) {
                        when {
                            it.startsWith("tel:") -> {
                                UrlOpener.openTel(context, it)
                            }
                            it.startsWith("mailto") -> {
                                UrlOpener.openMailto(context, it)
                            }
                            it.startsWith("callto:") -> {
                                UrlOpener.openCallto(context, it, loggingProvider)
                            }
                            // Checked before the http branch. Prefixes are tested top to bottom
                            // and the first match wins.
                            it.startsWith("intent") || it.startsWith("market") -> {
                                UrlOpener.openIntentUri(context, it, loggingProvider)
                            }
                            it.startsWith("http") -> {
                                UrlOpener.openHttpUrl(context, it, loggingProvider)
                            }
                            else -> {
                                return false
                            }
                        }

                        return true
                    }
                }
                return false
            }
        }
    }

    // Wraps every distinct plain-text link of the body into an <a> tag
    private fun linkify(body: String): String {
        // Distinct links only. They are wrapped in one pass, longest first, so a link that starts
        // another is not wrapped again inside that one's anchor.
        val links = ArrayList<String>()
        val linkPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
        )
        val linkMatcher = linkPattern.matcher(body)
        while (linkMatcher.find()) {
            // The link runs from the start of group 1 to the end of the whole match.
            val link = body.substring(linkMatcher.start(1), linkMatcher.end())
            if (!links.contains(link))
                links.add(link)
        }
        return if (links.isNotEmpty()) {
            var bodyBuilder = body
            val linkAlternatives = links.sortedByDescending { it.length }
                .joinToString("|") { Regex.escape(it) }
            bodyBuilder = bodyBuilder.replace(linkAlternatives.toRegex()) {
                "<a href=\"${it.value}\">${it.value}</a>"
            }
            bodyBuilder
        } else {
            body
        }
    }

    fun setItems(items: List<ExpandableNewsItem>?) {
        this.items = items
    }

    interface OnNewsItemClickListener {
        fun onNewsItemClick(position: Int, newsItem: ExpandableNewsItem)
    }

    /**
     * An inner class so it can read the adapter's items, listener, context and image sizes. Its
     * views are looked up once per holder.
     */
    inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById<View>(R.id.root_view)
        private val imageView: ImageView = itemView.findViewById<ImageView>(R.id.news_item_image)
        private val progressBar: ProgressBar =
            itemView.findViewById<ProgressBar>(R.id.news_item_image_wait_bar)
        val titleView: EllipsizedTextView =
            itemView.findViewById<EllipsizedTextView>(R.id.news_item_title)
        val dateView: TextView = itemView.findViewById<TextView>(R.id.news_item_date)
        val openIcon: ImageView = itemView.findViewById<ImageView>(R.id.news_item_open)
        val unreadIcon: ImageView = itemView.findViewById<ImageView>(R.id.news_item_unread)
        val webView: WebView = itemView.findViewById<WebView>(R.id.web_view)
        val clickableZero: View = itemView.findViewById<View>(R.id.news_item_clickable_0)
        val clickableOne: View = itemView.findViewById<View>(R.id.news_item_clickable_1)

        /**
         * Each bind step sets every branch of its views' state, so a recycled row keeps nothing
         * from the item it showed before.
         */
        fun bind(item: ExpandableNewsItem, position: Int) {
            onItemClick(
                rootView,
                position
            )
            bindTitle(item)
            bindImage(item)
            bindDate(item)
            bindBody(item, position)
            bindUnreadIcon(item)
            bindWebView(item)
        }

        private fun bindTitle(newsItem: ExpandableNewsItem) {
            titleView.setText(newsItem.getHeader())
            titleView.maxLines = maxLines
        }

        /**
         * With a URL, the image is hidden and the spinner is shown until the listener swaps them
         * back. Without one, the pending Glide request for this view is cleared, so a load started
         * for the previous item cannot land here.
         */
        private fun bindImage(newsItem: ExpandableNewsItem) {
            val imageLoaded = !newsItem.getPictureUrl().isNullOrEmpty()
            if (imageLoaded) {
                imageView.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
            }
            if (imageLoaded) {
                // Drops the previous item's bitmap so it does not flash while the new picture
                // loads.
                imageView.setImageBitmap(null)
                loadImage(newsItem)
            } else {
                Glide.with(context).clear(imageView)
                progressBar.visibility = View.GONE
                imageView.visibility = View.GONE
            }
        }

        /**
         * Both callbacks return false, so Glide still places the bitmap into the view on success
         * and runs its normal failure handling.
         */
        private fun createImageListener(): RequestListener<Bitmap> {
            return object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap, model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    try {
                        imageView.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    } catch (ex: Exception) {
                        loggingProvider.logError(ex)
                    }
                    return false
                }

                /**
                 * On failure the picture and the spinner are both removed, so the row has no
                 * picture area.
                 */
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    imageView.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    return false
                }
            }
        }

        private fun loadImage(newsItem: ExpandableNewsItem) {
            // Disk caching is off, so a picture that is no longer held in memory is fetched again.
            // The bitmap is sized to screen width by the dimen height, then center-cropped and
            // rounded by imageTransform.
            Glide.with(context).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(newsItem.getPictureUrl())
                .override(imageWidth, imageHeight)
                .apply(imageTransform)
                .listener(createImageListener())
                .into(imageView)
        }

        private fun bindDate(newsItem: ExpandableNewsItem) {
            // Short date style in the locale supplied by localeProvider. A formatter is built on
            // every bind.
            val dateFormat =
                DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.currentLocale)
            if (newsItem.getCreateTime() != null) {
                val formatted = dateFormat.format(newsItem.getCreateTime())
                dateView.text = formatted
                dateView.visibility = View.VISIBLE
            } else {
                dateView.text = null
                dateView.visibility = View.VISIBLE
            }
        }

        private fun bindUnreadIcon(newsItem: ExpandableNewsItem) {
            // The star shows only for an item that is neither read nor expanded.
            if (newsItem.isWasRead() || newsItem.isExpanded()) {
                unreadIcon.setImageDrawable(null)
                unreadIcon.visibility = View.GONE
            } else {
                unreadIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_multi_star))
                unreadIcon.visibility = View.VISIBLE
            }
        }

        /**
         * position and newsItem are captured at bind time. Because updateSelection calls
         * notifyItemChanged, rows are bound again with fresh values. A null or empty body removes
         * the arrow and both click handlers, so that row cannot be expanded from here.
         */
        private fun bindBody(newsItem: ExpandableNewsItem, position: Int) {
            val shouldShowMore = !newsItem.getBody().isNullOrEmpty()
            if (shouldShowMore) {
                // The arrow points the other way (180 degrees) while the row is expanded.
                openIcon.rotation = if (newsItem.isExpanded()) 180f else 0f
                openIcon.visibility = View.VISIBLE
                openIcon.setImageResource(R.drawable.ic_arrow)
                clickableZero.setOnClickListener {
                    if (!newsItem.isExpanded()) {
                        listener?.let { curListener ->
                            curListener.onNewsItemClick(
                                position,
                                newsItem
                            )
                        }
                    }
                    updateSelection(newsItem)
                }
                clickableOne.setOnClickListener {
                    if (!newsItem.isExpanded()) {
                        listener?.let { curListener ->
                            curListener.onNewsItemClick(
                                position,
                                newsItem
                            )
                        }
                    }
                    updateSelection(newsItem)
                }
            } else {
                openIcon.setImageBitmap(null)
                openIcon.visibility = View.GONE
                clickableZero.setOnClickListener(null)
                clickableOne.setOnClickListener(null)
            }
        }

        /**
         * A null body skips all loading, and only the visibility line at the end runs. An empty
         * body reaches the plain-text branch.
         */
        private fun bindWebView(newsItem: ExpandableNewsItem) {
            val bodyHtml: String

            newsItem.getBody()?.let { body ->
                val isBodyHtml = htmlTagRegex.containsMatchIn(body)
                if (isBodyHtml) {
                    bodyHtml = TextHelper.wrapHtmlWithStyle(newsItem.getBody())
                    // An alpha of 1 out of 255 gives a nearly transparent white, so the row
                    // background shows through.
                    webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                    webView.settings.defaultFontSize = 12
                    webView.settings.standardFontFamily = "Roboto-Regular"
                    webView.loadDataWithBaseURL(
                        null,
                        bodyHtml,
                        "text/html",
                        "utf-8",
                        null
                    )
                    webView.setWebChromeClient(WebChromeClient())
                    // Links tapped in the HTML are routed through getWebClient to the scheme
                    // openers.
                    webView.setWebViewClient(getWebClient())
                } else {
                    if (urlRegex.containsMatchIn(body)) {
                        bodyHtml = String.format(
                            htmlWrapper,
                            linkify(TextHelper.normalizeHtmlColors(newsItem.getBody()))
                        )
                        webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                        webView.settings.defaultFontSize = 12
                        webView.settings.standardFontFamily = "Roboto-Regular"
                        webView.loadDataWithBaseURL(
                            null,
                            bodyHtml,
                            "text/html",
                            "utf-8",
                            null
                        )
                        webView.setWebChromeClient(WebChromeClient())
                        webView.setWebViewClient(getWebClient())
                    } else {
                        // The plain-text branch sets no WebViewClient; only the text colour
                        // follows night mode.
                        val textColor = if (SystemUtils.isNightMode()) "#BDBDBD" else "#333333"
                        bodyHtml = "<font color='$textColor'>${newsItem.getBody()}</font>"
                        webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                        webView.settings.defaultFontSize = 12
                        webView.settings.standardFontFamily = "Roboto-Regular"
                        webView.loadDataWithBaseURL(
                            null,
                            bodyHtml,
                            "text/html",
                            "utf-8",
                            null
                        )
                    }
                }
            }
            ViewAnimations.wrapContentHeight(webView)
            // This follows the expanded flag, so toggling the flag in updateSelection and then
            // rebinding shows or hides the body.
            webView.setVisibility(if (newsItem.isExpanded()) View.VISIBLE else View.GONE)
        }

        // Collapses any other expanded item and toggles the clicked one
        private fun updateSelection(item: ExpandableNewsItem) {
            // Items are matched by getItemId. For example, with A expanded and B and C collapsed,
            // clicking C collapses A (notify 0) and expands C (notify 2). Clicking C again
            // collapses it.
            items?.forEachIndexed { index, it ->
                if (it.getItemId() != item.getItemId()) {
                    if (it.isExpanded()) {
                        it.setExpanded(false)
                        notifyItemChanged(index)
                    }
                } else {
                    item.setExpanded(!item.isExpanded())
                    notifyItemChanged(index)
                }
            }
        }
    }

    private fun computeImageHeight(): Int {
        // getDimension returns pixels as a float; toInt drops the fraction.
        return context.resources.getDimension(R.dimen.news_item_image_height).toInt()
    }

    private fun computeImageRadius(): Float {
        // Kept as a float because GranularRoundedCorners takes float radii for the two top
        // corners.
        return context.resources.getDimension(R.dimen.news_item_image_radius)
    }

    private fun computeImageWidth(): Int {
        return ScreenUtils.getScreenWidth()
    }
}
