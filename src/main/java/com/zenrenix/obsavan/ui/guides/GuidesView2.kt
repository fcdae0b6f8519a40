/*
 * Hosts a swipeable guide pager with page dots, a close button and an optional "next" image. The
 * layout is inflated and the four views are looked up in the init block, so they are ready before
 * any interface method runs. setAdapter2 links the dots to the pager and installs the slide
 * adapter. setDontShowAgain, setNextAction and setDismissButton each attach a caller's handler to
 * one view: the next image, the pager's last page, or the close button.
 */
package com.zenrenix.obsavan.ui.guides

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.ui.base.BaseCustomView
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils
import ui.pager.GuidePagerAdapter

class GuidesView2(context: Context) : BaseCustomView(context),
    GuidesView {

    init {
        // Runs before any interface method can be called. The lateinit fields declared further
        // down have no initializers, so these assignments are not reset afterwards.
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_guides_view, this, true)
        this.findViews()
        // The pager must already be found by findViews, otherwise reading the lateinit property
        // throws.
        this.disableOverScroll(guidesPager)
    }

    private fun findViews() {
        guidesDots = findViewById(R.id.guides_dots)
        guidesPager = findViewById(R.id.guides_pager)
        dismissView = findViewById(R.id.guides_close)
        nextImage = findViewById(R.id.guides_next)
    }

    private fun onNextClicked(clickHandler: (Int) -> Unit, guidesView: GuidesView2, view: View) {
        // The handler receives the zero-based index of the page showing at click time.
        clickHandler(guidesView.guidesPager.getCurrentItem())
    }

    private fun onDismissClicked(clickHandler: () -> Unit, view: View?) {
        clickHandler()
    }

    override fun showAlert() {}

    override fun setDontShowAgain(dontShowAgain: Boolean, clickHandler: (Int) -> Unit) {
        // Only a true flag wires the click listener and icon. False just hides the image and
        // leaves any listener set by an earlier call in place.
        if (dontShowAgain) {
            nextImage.setOnClickListener {
                onNextClicked(
                    clickHandler,
                    this,
                    it
                )
            }
            val imageDrawable = BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_back_to_history,
                R.color.white
            )
            nextImage.setImageDrawable(imageDrawable)
            nextImage.visibility = View.VISIBLE
        } else {
            nextImage.visibility = View.GONE
        }
    }

    override fun setAdapter2(
        loader: GuidesView.GuideSlideBinder,
        fragmentManager: FragmentManager,
        initialPage: Int,
    ) {
        // Setting autoRefresh to true makes the TabLayout follow adapter changes on the pager, so
        // the adapter assigned below still produces the dots.
        guidesDots.setupWithViewPager(guidesPager, true)
        val adapter = GuidePagerAdapter(loader, fragmentManager, initialPage)
        guidesPager.adapter = adapter
    }

    override fun next() {
        // ViewPager clamps the index to the adapter's range. For example, with 3 pages and page 2
        // showing, a request for 3 keeps page 2.
        guidesPager.setCurrentItem(guidesPager.currentItem + 1)
    }

    override fun setNextAction(scrollHandler: () -> Unit) {
        // Each call adds another listener, so calling this twice runs scrollHandler twice per
        // arrival on the last page.
        guidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // ignore
            }

            override fun onPageSelected(position: Int) {
                // notify once the last page becomes current
                if (guidesPager.adapter != null && position == guidesPager.adapter!!.count - 1) {
                    scrollHandler()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // ignore
            }
        })
    }

    override fun setDismissButton(clickHandler: () -> Unit) {
        dismissView.setText(R.string.email_informing_available_dialog_negative)
        val imageDrawable = BitmapUtils.getTintedDrawable(
            context,
            R.drawable.ic_guides_done,
            R.color.guides_close_color
        )
        // The drawable goes in the end slot, after the text, at its own intrinsic size.
        dismissView.setCompoundDrawablesWithIntrinsicBounds(null, null, imageDrawable, null)
        dismissView.setOnClickListener { myelement: View? ->
            onDismissClicked(
                clickHandler,
                myelement
            )
        }
    }

    lateinit var guidesDots: TabLayout
    lateinit var guidesPager: ViewPager
    lateinit var dismissView: TextView
    lateinit var nextImage: ImageView
}
