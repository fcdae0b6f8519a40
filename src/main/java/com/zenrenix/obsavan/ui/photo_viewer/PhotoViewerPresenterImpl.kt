/*
 * Loads one image from a file path for the photo viewer. The activity first supplies the listener,
 * the view callback and the path through setters, and then onStart starts a Glide bitmap request
 * sized to the screen. The request target passes the bitmap to the view and tells the listener
 * that loading has ended, whether it succeeded or failed. onStop clears Glide's memory cache, and
 * the top bar title is derived from the path.
 */
package com.zenrenix.obsavan.ui.photo_viewer

import app.analytics.AnalyticsManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.ui.base2.Callback
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import logging.ErrorLogger
import app.photo.PhotoViewerCallback

class PhotoViewerPresenterImpl(private val context: Context) : PhotoViewerView {

    private var listener: PhotoViewerView.PhotoViewerListener? = null
    private var path: String? = null
    private var view: PhotoViewerCallback? = null
    lateinit var analyticsProvider: AnalyticsManager
    lateinit var errorLogger: ErrorLogger

    /**
     * Runs at construction, so analyticsProvider and errorLogger are set before any other method
     * can read them.
     */
    init {
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectPhotoViewerPresenterImpl(this)
    }

    override fun setListener(listener: PhotoViewerView.PhotoViewerListener?) {
        this.listener = listener
    }

    override fun onEvent(event: Any) {
        // The cast throws if the event is not a PhotoViewerCallback.
        this.view = event as PhotoViewerCallback
    }

    override fun onStart() {
        // A null or empty path starts no request and never toggles the loading state.
        if (path == null || path!!.isEmpty()) return

        val viewCallback = getViewCallback()
        // Shown before the request starts and hidden in onResourceReady or onLoadFailed.
        viewCallback?.onFullscreenChanged(true)

        // Disk and memory caching are both off, so every onStart decodes the file again at screen
        // size.
        Glide.with(context)
            .asBitmap()
            .override(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(createImageTarget())
    }

    override fun getPresenter(): AnalyticsManager = analyticsProvider

    override fun initTopBar(topBarView: TopBarView, callback: Callback?) {
        // Does nothing until onEvent has stored the view.
        view?.onTopBarChanged(topBarView, fileName, callback)
    }

    override fun onStop() {
        Glide.get(context).clearMemory()
    }

    override fun showPhoto(path: String?) {
        this.path = path
    }

    fun createImageTarget(): CustomTarget<Bitmap> {
        return object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                view?.setImage(resource)
                getViewCallback()?.onFullscreenChanged(false)
            }

            /**
             * Nothing is released here because the bitmap is only handed to the view in
             * onResourceReady.
             */
            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onLoadFailed(errorDrawable: Drawable?) {
                getViewCallback()?.onFullscreenChanged(false)
            }
        }
    }

    /**
     * Drops everything up to and including the first slash. "photos/2/a.jpg" gives "2/a.jpg",
     * "/sdcard/a.jpg" gives "sdcard/a.jpg", and a path with no slash gives an empty name.
     */
    val fileName: String
        get() = if (path == null || path?.length == 0) {
            ""
        } else {
            val startIndex = path!!.indexOf("/")
            if (startIndex == -1) "" else path!!.substring(startIndex + 1)
        }

    fun getViewCallback(): PhotoViewerView.PhotoViewerListener? {
        return listener
    }
}
