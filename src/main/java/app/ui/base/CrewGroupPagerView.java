/*
 * Base for views that host a pager of crew-type pages. initPager inflates the layout into this
 * view, creates the fragment adapter and attaches a page listener. Each page change records the
 * index and triggers swipe feedback, which vibrates and logs an analytics event at most once per
 * 500 ms window. The listener given to setListener is forwarded to the adapter whenever one
 * exists, and updateTabLayout restyles the indicator tabs.
 */
package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.view.view.main_menu.RtlViewPager;

import app.analytics.AnalyticsManager;
import app.map.descriptor.OrderState;
import app.ui.CrewTypePagerAdapter;
import logging.ErrorLogger;

import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.Disposable;
import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class CrewGroupPagerView extends BaseCustomView {
    public RtlViewPager pager;
    public TabLayout indicator;
    public CrewTypePagerAdapter pagerAdapter;
    public int currentPage;
    public CrewType crewType;
    public CrewGroupListener listener;
    public boolean inPrizeChangeInfoState;
    public Vibrator vibrator;
    public Disposable disposable;
    /**
     * allowSwipe writes this on the io scheduler thread and onPageSwiped reads it on the UI
     * thread, which is why it is volatile.
     */
    public volatile boolean swipeAllowed = true;

    public CrewGroupPagerView(Context context, AttributeSet attrs) { super(context, attrs);}

    public CrewGroupPagerView(Context context) { super(context); }

    /**
     * Must run before any paging method, because pager is null until this point. The adapter is
     * built before the page listener because initPageListener also installs the adapter on the
     * pager.
     */
    public void initPager() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = view.findViewById(R.id.crew_types_pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        initAdapter();
        initPageListener();

        pager.setClipToPadding(false);
        int pageMargin = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(pageMargin);
        disableOverScroll(pager);
    }

    public void initAdapter() {
        // Only an AppCompatActivity context provides a fragment manager here. Any other context
        // leaves pagerAdapter null, and the pager then gets no adapter.
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity baseActivity = (AppCompatActivity) getContext();
            pagerAdapter = new CrewTypePagerAdapter(baseActivity.getSupportFragmentManager());
            // Passes whatever listener was stored before initPager; a later setListener pushes the
            // new one as well.
            pagerAdapter.setListener(listener);
        }
    }

    public void initPageListener() {
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // currentPage records every selection, even when the feedback that follows is
                // throttled.
                currentPage = i;
                onPageSwiped();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageScrollStateChanged(int i) {  }
        };

        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);
    }

    public boolean isPrizeChangeInfoShown() {
        // Reports the info as shown only while the flag is set and the view still has a parent.
        return inPrizeChangeInfoState && getParent() != null;
    }

    public void setInPrizeChangeInfoState(boolean inChangeState) {
        inPrizeChangeInfoState = inChangeState;

        // Leaving the prize-change state resets the adapter's fragments, so the adapter must
        // already exist.
        if (!inChangeState) {
            pagerAdapter.resetFragments();
        }
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(CrewGroupListener listener) {
        this.listener = listener;
        if (pagerAdapter != null) {
            pagerAdapter.setListener(listener);
        }
    }

    public void setSelectedCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void disablePaging() {
        pager.setPagingEnabled(false);
    }

    public void enablePaging() { pager.setPagingEnabled(true); }

    public void updateTabLayout() {
        if (indicator != null) {
            ViewGroup tabStrip = (ViewGroup) indicator.getChildAt(0);
            // Every tab except the last is changed: with four tabs, indices 0 to 2 get a 12-pixel
            // end margin and are disabled. The tab strip is taken to be the indicator's first
            // child, and each tab's layout params must be LinearLayout params for the cast to
            // succeed.
            for (int i = 0; i < (tabStrip.getChildCount() - 1); i++) {
                View childView = tabStrip.getChildAt(i);
                ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) childView.getLayoutParams();
                params.setMarginEnd(12);
                childView.setLayoutParams(params);
                childView.setEnabled(false);
            }
            indicator.requestLayout();
        }
    }

    public void refreshAdapter() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragments();
        }
    }

    /**
     * The first selection clears swipeAllowed, vibrates only if the view is attached, logs the
     * event and starts the timer. Any selection before the timer fires skips all three. For
     * example, swipes at 0 ms and 300 ms give one vibration, and a third swipe at 600 ms gives
     * another.
     */
    public final void onPageSwiped() {
        if (swipeAllowed) {
            swipeAllowed = false;
            if (isAttachedToWindow()) {
                vibrateOnSwipe();
            }
            AnalyticsManager.getInstance().logEventWithBundle("on_crew_group_swipe", new Bundle());
            scheduleSwipeTimeout();
        }
    }

    private void vibrateOnSwipe() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Sends a 15 ms pulse; devices without a vibrator get nothing.
            vibrator.vibrate(15L);
        }
    }

    // Swipe feedback is suppressed until the timer re-enables it
    public final void scheduleSwipeTimeout() {
        // Both the timer and the callback run on the io scheduler, and a timer error goes to the
        // error logger. Each schedule replaces the handle stored in disposable.
        disposable = Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::allowSwipe, ErrorLogger.getInstance()::logError);
    }

    public final void allowSwipe() {
        swipeAllowed = true;
    }

    /**
     * Callbacks that this view hands to the pager adapter; the view itself calls none of them.
     */
    public interface CrewGroupListener {
        void onPrizeInfoRequested();
        void onCrewGroupSelected(OrderState state);
        void onScrollStateChanged2(boolean centered, boolean swipeAllowed);
        void onEntranceCleared();
    }
}
