/*
 * Shows one bitmap scaled to fit inside the frame without cropping, and sets up the top bar so
 * that a click runs the given close callback.
 */
package app.photo

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import app.ui.base2.Callback
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/** The photo viewer's content: the loaded bitmap fitted to the screen, and the top bar's title and close button. */
class PhotoViewerImageView(context: Context) : FrameLayout(context), PhotoViewerCallback {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    init {
        // The image view fills the whole frame, so FIT_CENTER letterboxes the bitmap within the
        // view's full size.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun setImage(bitmap: Bitmap?) {
        imageView.setImageBitmap(bitmap)
    }

    override fun onTopBarChanged(topBarView: TopBarView, title: String?, onForceCloseListener: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.setTitle(title)
        // With a null callback the click does nothing.
        topBarView.setClickListener { onForceCloseListener?.call() }
    }
}
