package ui.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenrenix.obsavan.ui.guides.GuidesView
import slides.GuideSlideFragment

/**
 * Pages guide slides numbered from 0 up to count. The binder is passed to GuideSlideFragment in
 * init, so it is set before getItem creates any slide.
 */
internal class GuidePagerAdapter(loader: GuidesView.GuideSlideBinder,
                                 manager: FragmentManager,
                                 private val count: Int)
    // behavior 1: only the current fragment is resumed
    : FragmentPagerAdapter(manager, 1) {
    init {
        GuideSlideFragment.setBinder(loader)
    }

    override fun getCount() = count

    /**
     * Builds a new fragment for each call, keyed only by position.
     */
    override fun getItem(position: Int): Fragment = GuideSlideFragment.newInstance(position)
}
