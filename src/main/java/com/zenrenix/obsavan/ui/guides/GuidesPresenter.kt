/*
 * Supplies guide slides and their actions to GuidesView from the media cache. Injection runs in
 * init before the slide binder is built, because the binder reads guidesProvider. After the
 * activity sets the listener and binds the view, refreshView hands the view the binder, the
 * fragment manager, the item count and lambdas: dismiss completes and logs, page change either
 * advances or completes, and scroll-to-end logs. Slide images go through Glide, from the bundled
 * asset when one exists for the URL's cache key, otherwise from the URL with a fallback to a cache
 * asset URI. Request listeners hide the progress bar once a load settles.
 */
package com.zenrenix.obsavan.ui.guides

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat as ColorCompat
import com.bumptech.glide.Glide
import com.zenrenix.obsavan.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException as ImageLoadException
import com.bumptech.glide.request.RequestListener as ImageRequestListener
import com.bumptech.glide.load.DataSource as ImageDataSource
import com.bumptech.glide.request.target.Target as ImageTarget

class GuidesPresenter(private val context: Context) : com.zenrenix.obsavan.ui.guides.GuidesContract {
    lateinit var analyticsProvider: app.analytics.AnalyticsManager

    lateinit var loggingProvider: logging.ErrorLogger

    lateinit var guidesProvider: app.media.MediaCache

    private lateinit var view: com.zenrenix.obsavan.ui.guides.GuidesView

    private var listener: com.zenrenix.obsavan.ui.guides.GuidesContract.Listener? = null

    private var active = false

    /**
     * Stays UNKNOWN until the activity assigns it; logOpen treats every value other than AUTO as a
     * manual open.
     */
    override var mode: com.zenrenix.obsavan.ui.guides.GuidesContract.Mode = com.zenrenix.obsavan.ui.guides.GuidesContract.Mode.UNKNOWN

    private val adapter: com.zenrenix.obsavan.ui.guides.GuidesView.GuideSlideBinder

    // when set, image urls are rewritten to the test host
    private var testMode = false

    private val imageWidth = com.zenrenix.obsavan.utils.ScreenUtils.getScreenWidth()

    /**
     * 65% of the screen height, truncated; on a 2000 px tall screen this is 1300 px, and Glide
     * decodes every slide image to width by this height.
     */
    private val imageHeight = (com.zenrenix.obsavan.utils.ScreenUtils.getScreenHeight() * 0.65f).toInt()

    /**
     * injectDependencies must come first so the lateinit providers exist before the binder that
     * reads them is created.
     */
    init {
        injectDependencies()
        adapter = createAdapter()
    }

    /**
     * Any argument that is not a GuidesView throws ClassCastException here.
     */
    override fun bindView(view: Any) {
        setView(view as com.zenrenix.obsavan.ui.guides.GuidesView)
    }

    fun setView(view: com.zenrenix.obsavan.ui.guides.GuidesView) {
        this.view = view
    }

    /**
     * The view must already be bound, or accessing the lateinit view throws. Without a listener
     * only the next action is set; don't-show-again is enabled only when at least one item exists.
     */
    override fun refreshView() {
        listener?.let {
            view.setAdapter2(adapter, it.provideFragmentManager(), guidesProvider.getAllItems().size)
            view.setDismissButton(createDismissAction())
            view.setDontShowAgain(guidesProvider.getAllItems().size > 0, createPageChangeListener())
        }
        view.setNextAction(createScrollEndAction())
    }

    override fun onViewReady() { }

    /**
     * Only clears the media cache; no fetch is started from this method.
     */
    override fun loadGuides() { guidesProvider.clearCache() }

    override fun logOpen() {
        if (mode == com.zenrenix.obsavan.ui.guides.GuidesContract.Mode.AUTO) analyticsProvider.logEventWithBundle("on_guides_auto_open", Bundle())
        else analyticsProvider.logEventWithBundle("on_guides_manually_open", Bundle())
    }

    override fun trackScreen(activity: activity.BaseActivity2, clazz: Class<*>) {
        analyticsProvider.setCurrentScreen(activity, obsavan.analytics.Screens.GUIDES, clazz, Bundle())
    }

    override fun setActive(a: Boolean) { active = a }

    fun getListener(): com.zenrenix.obsavan.ui.guides.GuidesContract.Listener? = listener

    override fun setListener(v: com.zenrenix.obsavan.ui.guides.GuidesContract.Listener?) { listener = v }

    /**
     * Returning false lets Glide still set the loaded or error drawable on the target. When
     * hideProgress is false the bar stays visible after the load; exceptions while hiding it on
     * success are logged rather than thrown.
     */
    private fun createImageListenerFor(hideProgress: Boolean, bar: ProgressBar) = object : ImageRequestListener<Drawable> {
        override fun onLoadFailed(e: ImageLoadException?, model: Any?, target: ImageTarget<Drawable>, isFirstResource: Boolean): Boolean {
            if (hideProgress) bar.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: ImageTarget<Drawable>, dataSource: ImageDataSource, isFirstResource: Boolean): Boolean {
            try {
                if (hideProgress) bar.visibility = View.GONE
            } catch (e: Exception) {
                loggingProvider.log(e)
            }
            return false
        }
    }

    /**
     * Same as the image listener but always hides the bar; it is attached to both the primary
     * network request and its error fallback.
     */
    private fun createErrorListenerFor(bar: ProgressBar) = object : ImageRequestListener<Drawable> {
        override fun onLoadFailed(e: ImageLoadException?, model: Any?, target: ImageTarget<Drawable>, isFirstResource: Boolean): Boolean {
            bar.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: ImageTarget<Drawable>, dataSource: ImageDataSource, isFirstResource: Boolean): Boolean {
            try {
                bar.visibility = View.GONE
            } catch (e: Exception) {
                loggingProvider.log(e)
            }
            return false
        }
    }

    private fun createDismissAction(): () -> Unit = {
        getListener()?.onGuidesCompleted()
        analyticsProvider.logEventWithBundle("on_guides_closed", Bundle())
    }

    /**
     * With 3 items, pages 0 and 1 call view.next() and page 2 completes the guides; with no items
     * the bound is -1, so page 0 completes at once.
     */
    private fun createPageChangeListener(): (Int) -> Unit = { page: Int ->
        if (page < guidesProvider.getAllItems().size - 1) view.next()
        else getListener()?.onGuidesCompleted()
    }

    private fun createScrollEndAction(): () -> Unit = { analyticsProvider.logEventWithBundle("on_guides_scroll_to_end", Bundle()) }

    private fun createAdapter() = object : com.zenrenix.obsavan.ui.guides.GuidesView.GuideSlideBinder {
        // Returns the item's image field, or null when no item exists at that position.
        override fun getTitle(position: Int) = guidesProvider.getItem(position)?.image

        override fun bindTitle(position: Int, title: TextView) {
            title.text = guidesProvider.getItem(position)?.title
        }

        override fun bindDescription(position: Int, text: TextView) {
            text.text = guidesProvider.getItem(position)?.text
        }

        // Shows the progress bar, then loads the bundled asset with RESOURCE disk caching when an
        // asset exists under the URL's cache key; otherwise it loads the URL with DATA disk
        // caching and falls back to the URI from resolveUri on error. Both paths skip the memory
        // cache and show a black placeholder.
        override fun loadImageInto(url: String, imageView: ImageView, progress: ProgressBar, hideProgress: Boolean) {
            var clearUrl = url
            // Empty URLs are left as they are.
            if (testMode && clearUrl.isNotEmpty()) clearUrl = clearUrl.replace("img.stage-a.example", "img-stage.example")
            progress.visibility = View.VISIBLE
            if (guidesProvider.assetExists(guidesProvider.buildCacheKey(clearUrl), context.assets)) {
                Glide.with(context)
                    .load(Uri.parse(guidesProvider.getAssetUrl(guidesProvider.buildCacheKey(clearUrl))))
                    .listener(createImageListenerFor(hideProgress, progress))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(ColorDrawable(ColorCompat.getColor(context, R.color.black)))
                    .skipMemoryCache(true)
                    .override(imageWidth, imageHeight)
                    .into(imageView)
            } else {
                Glide.with(context)
                    .load(clearUrl)
                    .error(Glide.with(context)
                        .load(resolveUri(clearUrl))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .listener(createErrorListenerFor(progress))
                    )
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(createErrorListenerFor(progress))
                    .placeholder(ColorDrawable(ColorCompat.getColor(context, R.color.black)))
                    .skipMemoryCache(true)
                    .override(imageWidth, imageHeight)
                    .into(imageView)
            }
        }
    }

    private fun injectDependencies() {
        com.zenrenix.obsavan.ObsavanApplication.getInstance().injector.component.injectGuidesPresenter(this)
    }

    /**
     * The cache key here is built from toSafeName(url) on the MediaCache singleton, not from the
     * raw URL as in loadImageInto, so both lookups can resolve to different assets.
     */
    private fun resolveUri(url: String): Uri {
        val fileName = app.media.MediaCache.getInstance().toSafeName(url)
        val cache = app.media.MediaCache.getInstance()
        return Uri.parse(cache.getAssetUrl(cache.buildCacheKey(fileName)))
    }
}
