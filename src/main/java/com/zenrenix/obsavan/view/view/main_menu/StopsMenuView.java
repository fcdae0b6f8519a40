/*
 * Shows the routes as swipeable pages in a ViewPager, optionally linked to a TabLayout indicator,
 * and tracks which route is current. The constructor inflates the layout, creates the adapter and
 * then wires the pager to it. showAlert reloads routes from RoutesState and moves the pager to
 * currentRoute. Page swipes update currentPosition and currentRoute, and selectCurrentRoute writes
 * the route at currentPosition back to RoutesState as the selected one. The indicator is linked
 * only if setIndicator was called before a refresh.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.routes.RoutesState;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.view.fragments.StopListFragment;

import app.ui.RoutePagerAdapter;
import app.ui.base.BaseCustomView;

import activity.BaseActivity2;

import java.util.ArrayList;
import java.util.List;

public class StopsMenuView extends BaseCustomView {
    /**
     * currentRoute and currentPosition are kept in step by the page-change listener and by
     * showAlert. Either may be stale until one of those runs.
     */
    public Route currentRoute;
    public RoutePagerAdapter adapter;
    public ViewPager pager;
    public TabLayout indicator;

    public StopListFragment.StopListCallback listener;
    public Vibrator vibrator;
    public int currentPosition;

    public StopsMenuView(Context context) {
        super(context);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_stops_view, this, true);

        pager = findViewById(R.id.pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // setupAdapter must run before setupPager, because setupPager hands adapter to the pager.
        // If the context is not a BaseActivity2, the adapter stays null and the pager receives
        // null.
        setupAdapter();
        setupPager();

        // Pages may draw into the pager's padding, and the dimension resource sets the gap between
        // neighbouring pages.
        pager.setClipToPadding(false);
        int pageMargin = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(pageMargin);

        disableOverScroll(pager);
    }

    private void refreshRoutes() {
        List<Route> routes = RoutesState.getInstance().getTrips();
        // A null trip list becomes an empty list, so the adapter never receives null.
        if (routes == null) {
            routes = new ArrayList<>();
        }
        adapter.setRoutes(routes);
        adapter.notifyDataSetChanged();

        // The indicator is linked only when it was set, there is at least one route, and
        // RoutesState is enabled. Otherwise the tabs are left as they were.
        if (indicator != null && !routes.isEmpty() && RoutesState.getInstance().isEnabled()) {
            indicator.setupWithViewPager(pager, true);
        }

        // Notifying again after linking makes the indicator rebuild its tabs from the new routes,
        // because with autoRefresh true it observes the adapter. updateIndicatorTabs then restyles
        // those tabs.
        adapter.notifyDataSetChanged();
        updateIndicatorTabs();
    }

    @Override
    public void showAlert() {
        // The routes are refreshed first, so the pager shows current data even when there is no
        // route to move to.
        refreshRoutes();

        if (currentRoute == null) {
            return;
        }

        List<Route> routes = RoutesState.getInstance().getTrips();
        if (routes == null) {
            return;
        }

        final int n = routes.size();
        for (int i = 0; i < n; i++) {
            Route route = routes.get(i);
            // Routes are matched by id, and the first match wins. For example, a currentRoute with
            // id 7 found at index 2 sets currentPosition to 2 and shows page 2. When no route
            // matches, currentPosition and the page stay unchanged.
            if (route != null && route.getId() == currentRoute.getId()) {
                currentPosition = i;
                pager.setCurrentItem(currentPosition);
                break;
            }
        }
    }

    public Route getCurrentRoute() {
        return currentRoute;
    }

    public void setupPager() {
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position is stored even when it is out of range, but currentRoute changes
                // only for a valid index. selectCurrentRoute repeats the bounds check for this
                // reason.
                currentPosition = position;

                List<Route> routes = adapter.getRoutes();
                if ((routes != null) && (routes.size() > position) && (position >= 0)) {
                    currentRoute = adapter.getRoutes().get(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        pager.addOnPageChangeListener(onPageChangeListener);
        pager.setAdapter(adapter);
    }

    public final void setupAdapter() {
        // The adapter is created only when the view's context is a BaseActivity2, because it needs
        // that activity's support fragment manager.
        if (getContext() instanceof BaseActivity2) {
            BaseActivity2 activity = (BaseActivity2) getContext();
            adapter = new RoutePagerAdapter(activity.getSupportFragmentManager());
        }
    }

    public boolean stopRouteTransportLoad() {
        // Returns true whether or not a listener is set; the flag is cleared only when a listener
        // exists.
        if (listener != null) {
            listener.setNeedToLoadRouteTransport(false);
        }
        return true;
    }

    public void setCurrentRoute(Route currentRoute) {
        this.currentRoute = currentRoute;
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(StopListFragment.StopListCallback listener) {
        this.listener = listener;

        // The listener is also passed to the adapter when one exists, so fragments created through
        // the adapter can report back to the caller.
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void selectCurrentRoute() {
        // Uses currentPosition rather than currentRoute. The route is made the selected one before
        // the stops are cleared, and nothing happens for an out-of-range position or a null route.
        List<Route> routes = adapter.getRoutes();
        if (routes != null && currentPosition >= 0 && currentPosition < routes.size()) {
            Route route = routes.get(currentPosition);
            if (route != null) {
                RoutesState.getInstance().setSelectedRoute(route);
                RoutesState.getInstance().clearStops();
            }
        }
    }

    public void updateIndicatorTabs() {
        if (indicator != null) {
            // Treats the TabLayout's first child as the strip that holds the tab views. Every tab
            // except the last gets an end margin of 12 pixels and is disabled. For example, with 3
            // tabs, tabs 0 and 1 are changed and tab 2 is left as it was.
            ViewGroup slidingTabLayout = (ViewGroup) indicator.getChildAt(0);
            for (int i = 0; i < slidingTabLayout.getChildCount() - 1; i++) {
                View tab = slidingTabLayout.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                layoutParams.setMarginEnd(12);
                tab.setLayoutParams(layoutParams);

                tab.setEnabled(false);
            }

            indicator.requestLayout();
        }
    }
}
