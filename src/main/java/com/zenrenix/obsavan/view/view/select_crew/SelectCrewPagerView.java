/*
 * Inflates a tab bar above a ViewPager of crew-list pages and builds the pager adapter with one to
 * three pages, depending on two CrewListManager flags. Tabs are built from that adapter. Page
 * selections are turned into OrderContentView tab constants and passed to a PagerListener. Scroll,
 * crew-chosen and loading callbacks from the crew-list fragments go to the same listener, and each
 * is dropped while no listener is set. findViews must run before the other setup steps in init,
 * because they all read tabLayout and pager.
 */
package com.zenrenix.obsavan.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.fragments.CrewListFragment;

import app.ui.CrewListPagerAdapter;
import app.ui.base.BaseCustomView;
import crews.CrewListManager;

public class SelectCrewPagerView extends BaseCustomView implements CrewListFragment.CrewListListener, ViewPager.OnPageChangeListener
{
    public CrewListPagerAdapter adapter;
    public TabLayout tabLayout;
    public ViewPager pager;
    /**
     * Set by setListener. Every relay method checks it for null first, so events that arrive
     * before a listener is attached are dropped.
     */
    public PagerListener listener;


    @Keep
    public enum FragmentType
    {
        NEAREST,
        FEATURED,
        FAVORITE
    }


    public SelectCrewPagerView(@NonNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // The layout is attached to this view, so findViews can find the tab bar and pager as
        // children right after this call.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_pager_view, this, true);
        findViews();
        setupAdapter();
        setupTouchListeners();
        tintRipples();
        if (pager != null) {
            // Over-scroll effects are switched on only above Android 11 (API 30); on older
            // versions they are turned off.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
                pager.setOverScrollMode(ViewPager.OVER_SCROLL_ALWAYS);
            else
                pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        }
    }

    private void setupAdapter()
    {
        // The page count is worked out first because it sizes both the title array and the
        // adapter.
        final int count = getTotalPagerPagesCount();
        final String[] tabTitles = createTabTitles(count);

        // The view's context must be an AppCompatActivity, otherwise this cast throws. The pages
        // are fragments managed by that activity's support FragmentManager.
        adapter = new CrewListPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), tabTitles, this, count);

        if (pager != null)
        {
            pager.setAdapter(adapter);
        }
        if (tabLayout != null)
        {
            // The tab bar builds its tabs from the pager's adapter, so this call must follow
            // setAdapter.
            tabLayout.setupWithViewPager(pager);
        }
        if (pager != null)
        {
            pager.addOnPageChangeListener(this);
        }
    }

    private void findViews()
    {
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    /**
     * Titles are placed at indexes given by OrderContentView constants, and those constants must
     * fit an array of pagesCount entries. With show-crews off and crew-route on, the count is 2
     * and the favourite title goes into the MOST_RATED_TAB slot.
     */
    public final String[] createTabTitles(final int pagesCount)
    {
        final String[] tabTitles = new String[pagesCount];
        tabTitles[OrderContentView.NEAREST_TAB] = getContext().getString(R.string.select_crew_view_tab_nearest);
        if (CrewListManager.getInstance().isShowCrewsEnabled())
        {
            tabTitles[OrderContentView.MOST_RATED_TAB] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }
        if (CrewListManager.getInstance().isCrewRouteEnabled())
        {
            // Without the most rated tab the favourite tab takes its place
            if (CrewListManager.getInstance().isShowCrewsEnabled())
            {
                tabTitles[OrderContentView.FAVOURITE_TAB] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
            else
            {
                tabTitles[OrderContentView.MOST_RATED_TAB] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }
        return tabTitles;
    }

    private int getTotalPagerPagesCount()
    {
        // Nearest is always counted, and each enabled flag adds one page, giving 1 to 3. With both
        // flags on the count is 3.
        int count = 1;
        if (CrewListManager.getInstance().isShowCrewsEnabled())
        {
            count++;
        }

        if (CrewListManager.getInstance().isCrewRouteEnabled())
        {
            count++;
        }

        return count;
    }

    // Consumes long clicks on the tabs
    public static boolean consumeLongClick(final View view)
    {
        // Returning true marks the long click as handled, so no further long-click behaviour runs.
        return true;
    }

    public final void setupTouchListeners()
    {
        if (tabLayout != null)
        {
            // Only views that are touchable at this moment get the handler, so this must run after
            // setupAdapter has created the tabs.
            for (final View view : tabLayout.getTouchables())
            {
                view.setOnLongClickListener(SelectCrewPagerView::consumeLongClick);
            }
        }
    }

    /**
     * Relies on the TabLayout's first child holding one view per tab in tab order. A tab whose
     * background is not a RippleDrawable is left unchanged.
     */
    public final void tintRipples()
    {
        if (tabLayout != null)
        {
            final int count = tabLayout.getTabCount();
            // The colour is resolved once, before the loop, and shared by every tab.
            final int color = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);
            for (int idx = 0; idx < count; idx++)
            {
                // The first child of the TabLayout holds the tab views
                final View slidingTabStripContainer = tabLayout.getChildAt(0);
                if (slidingTabStripContainer instanceof ViewGroup) {
                    final View tabContainer = ((ViewGroup) slidingTabStripContainer).getChildAt(idx);
                    if (tabContainer != null) {
                        final Drawable ripple = tabContainer.getBackground();
                        if (ripple instanceof RippleDrawable) {
                            ((RippleDrawable) ripple).setColor(ColorStateList.valueOf(color));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showAlert()
    {
        refreshAdapterPages();
    }

    public final void refreshAdapterPages()
    {
        if (adapter != null)
        {
            adapter.updateFragments();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // The adapter is assigned in init, so it is non-null here. A null page type, or a missing
        // listener, sends nothing.
        final FragmentType fragmentType = adapter.fragmentTypeAt(position);
        if (fragmentType != null && this.listener != null)
        {
            switch (fragmentType)
            {
                case FEATURED:
                    this.listener.setOrderContentType(OrderContentView.MOST_RATED_TAB);
                    break;

                case FAVORITE:
                    this.listener.setOrderContentType(OrderContentView.FAVOURITE_TAB);
                    break;

                // NEAREST and any other unmatched type fall back to the nearest tab.
                default:
                    this.listener.setOrderContentType(OrderContentView.NEAREST_TAB);
                    break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onScroll(final boolean isFree, final boolean isTouch)
    {
        if (this.listener != null)
        {
            this.listener.onScrollStateChanged2(isFree, isTouch);
        }
    }

    @Override
    public void onCrewChosen()
    {
        if (this.listener != null)
        {
            this.listener.onRefreshRequested();
        }
    }

    @Override
    public void onLoadingStart()
    {
        if (this.listener != null)
        {
            this.listener.setLoadingVisible(true);
        }
    }

    public int getItemHeight()
    {
        // Returns whatever the adapter reports as its maximum crew count; no view measurement
        // happens here.
        return this.adapter.getMaxCrewCount();
    }

    @Override
    public void onLoadingFinish()
    {
        if (this.listener != null)
        {
            this.listener.setLoadingVisible(false);
        }
    }

    public void refresh()
    {
        adapter.reloadFragments();
    }

    public void setListener(final PagerListener listener)
    {
        this.listener = listener;
    }

    public interface PagerListener
    {
        /**
         * Receives one of the OrderContentView tab constants, boxed.
         */
        void setOrderContentType(final Integer tabType);

        void setLoadingVisible(boolean visible);

        void onScrollStateChanged2(boolean isFree, boolean isTouch);

        void onRefreshRequested();
    }
}
