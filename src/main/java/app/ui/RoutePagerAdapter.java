/*
 * Supplies one StopListFragment per Route to a pager, reusing fragments it created earlier by
 * matching route ids. Fragments are only ever added to its cache list here. setRoutes turns null
 * into an empty list and does not notify the pager.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.view.fragments.StopListFragment;

import java.util.ArrayList;
import java.util.List;

public class RoutePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Cache of every fragment this adapter has created, searched by route id in findFragment.
     */
    public final List<StopListFragment> fragments = new ArrayList<>();

    public List<Route> routes;

    public StopListFragment.StopListCallback listener;

    /**
     * The 1 passed to the superclass limits the resumed state to the current page.
     */
    public RoutePagerAdapter(FragmentManager fm) {
        // 1: only the current fragment is resumed
        super(fm, 1);
    }

    @Override
    public int getCount() {
        return routes != null ? routes.size() : 0;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // routes must be set before the pager asks for items, since position indexes it directly.
        Route route = routes.get(position);

        // Looking up by id means a page recreated for the same route reuses the existing fragment.
        StopListFragment fragment = findFragment(route);
        if (fragment != null) {
            return fragment;
        }

        // The listener is passed at creation, so it should be set before pages are first
        // requested.
        fragment = StopListFragment.newInstance(route, listener);
        fragments.add(fragment);

        return fragment;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public final StopListFragment findFragment(@Nullable Route route) {
        if (route == null) {
            return null;
        }

        for (StopListFragment f : fragments) {
            // Cached fragments with no route, or a different id, are skipped.
            if (f == null || f.getRoute() == null || f.getRoute().getId() != route.getId()) {
                continue;
            }

            return f;
        }

        return null;
    }

    public void setListener(StopListFragment.StopListCallback l) {
        this.listener = l;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes != null ? routes : new ArrayList<>();
    }
}
