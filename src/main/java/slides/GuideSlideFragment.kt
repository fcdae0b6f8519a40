/*
 * Builds one guide page entirely in code and lets a shared binder fill it for the page's position.
 * The layout is a vertical column holding an image frame, a title and a description; the image
 * frame has the image with a centred spinner over it. newInstance stores the position in the
 * arguments, and onCreateView reads it back. The binder is one companion field shared by every
 * page, so setBinder has to run before pages are created, and a page created while it is null
 * stays empty.
 */
package slides

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenrenix.obsavan.ui.guides.GuidesView

/**
 * One page of the guides: the slide's picture (with a spinner while it loads), its title and its
 * text, all filled in by the binder that the pager adapter set.
 */
class GuideSlideFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // A fragment created without newInstance has no arguments and shows page 0.
        val position = arguments?.getInt(POSITION) ?: 0
        val image = ImageView(context)
        val progress = ProgressBar(context)
        val title = TextView(context)
        val description = TextView(context)
        val imageFrame = FrameLayout(context).apply {
            addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            // The spinner is added after the image, so it draws above it, centred in the frame.
            addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(imageFrame)
            addView(title)
            addView(description)
        }
        // With no binder set, the views are returned unfilled, and nothing in this class fills
        // them later.
        binder?.let {
            it.bindTitle(position, title)
            it.bindDescription(position, description)
            // The image is looked up by the slide's title, or by an empty string when the binder
            // has none. The spinner is handed along so that the binder can manage it.
            it.loadImageInto(it.getTitle(position) ?: "", image, progress, false)
        }
        return root
    }

    companion object {
        private const val POSITION = "position"
        /**
         * Being static, it outlives any single fragment; setBinder(null) clears it for every later
         * page.
         */
        private var binder: GuidesView.GuideSlideBinder? = null

        @JvmStatic
        fun setBinder(binder: GuidesView.GuideSlideBinder?) {
            this.binder = binder
        }

        @JvmStatic
        fun newInstance(position: Int): GuideSlideFragment {
            val fragment = GuideSlideFragment()
            fragment.arguments = Bundle().apply { putInt(POSITION, position) }
            return fragment
        }
    }
}
