/*
 * Creates the photo viewer's presenter and image view from one stored Context. Each create call
 * constructs a fresh object rather than reusing one.
 */
package app.di

import android.content.Context
import app.photo.PhotoViewerCallback
import app.photo.PhotoViewerImageView
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerPresenterImpl
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerView

class PhotoViewerModule(@JvmField val context: Context) {
    fun createPhotoViewerPresenter(): PhotoViewerView = PhotoViewerPresenterImpl(context)
    fun createPhotoViewerView(): PhotoViewerCallback = PhotoViewerImageView(context)
}
