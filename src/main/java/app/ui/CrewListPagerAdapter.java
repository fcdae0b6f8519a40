/*
 * Supplies a fixed number of crew-list pages, each a CrewListFragment whose kind depends on its
 * position and on two CrewListManager flags. Fragments are created once per position and kept in
 * fragmentCache, which the other methods walk to read an item count, refresh adapters or reload
 * every cached page.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.obsavan.view.fragments.CrewListFragment;
import com.zenrenix.obsavan.view.view.select_crew.SelectCrewPagerView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import crews.CrewListManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CrewListPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Indexed by position in getPageTitle, so it needs at least pageCount entries.
     */
    public final String[] titles;
    public final int pageCount;
    public final CrewListFragment.CrewListListener listener;

    /**
     * Keys are Integer positions; values are CrewListFragments.
     */
    public final HashMap fragmentCache = new HashMap();

    public CrewListPagerAdapter(FragmentManager fragmentManager, String[] titles,
                                CrewListFragment.CrewListListener listener, int pageCount) {
        super(fragmentManager, 1);
        this.pageCount = pageCount;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Reusing the cached fragment fixes a page's type and listener at its first creation.
        CrewListFragment fr = (CrewListFragment) fragmentCache.get(position);
        if (fr == null) {
            fr = CrewListFragment.newInstance(fragmentTypeAt(position), listener);
            fragmentCache.put(position, fr);
        }

        return fr;
    }

    /**
     * Position 0 is NEAREST and 2 is FAVORITE. Position 1 is FEATURED whenever crews are shown,
     * otherwise FAVORITE when crew routes are on, otherwise NEAREST; any other position is
     * NEAREST. Example: crews off and routes on give NEAREST, FAVORITE, FAVORITE.
     */
    public SelectCrewPagerView.FragmentType fragmentTypeAt(int position) {
        SelectCrewPagerView.FragmentType type = SelectCrewPagerView.FragmentType.NEAREST;

        boolean isCrewsEnabled = CrewListManager.getInstance().isShowCrewsEnabled();
        boolean isCrewRouteEnabled = CrewListManager.getInstance().isCrewRouteEnabled();

        switch (position) {
            case 0:
                type = SelectCrewPagerView.FragmentType.NEAREST;
                break;
            case 1:
                if (isCrewsEnabled && isCrewRouteEnabled) {
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (isCrewsEnabled) {
                    type = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (isCrewRouteEnabled) {
                    type = SelectCrewPagerView.FragmentType.FAVORITE;
                }
                break;
            case 2:
                type = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
        }

        return type;
    }

    /**
     * Returns the item count of the first cached fragment with a non-zero count, in HashMap
     * iteration order, or 0 when the cache is empty or every count is 0.
     */
    public int getMaxCrewCount() {
        if (fragmentCache.isEmpty()) {
            return 0;
        }

        Collection fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return 0;
        }

        Iterator iterator = fragments.iterator();
        while (iterator.hasNext()) {
            CrewListFragment fragment = (CrewListFragment) iterator.next();
            if ((fragment != null) && (fragment.getItemCount() != 0)) {
                return fragment.getItemCount();
            }
        }

        return 0;
    }

    /**
     * Calls refreshAdapter on every cached fragment; pages not yet created are skipped.
     */
    public void reloadFragments() {
        if (fragmentCache.isEmpty()) {
            return;
        }

        Collection fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return;
        }

        Iterator iterator = fragments.iterator();
        while (iterator.hasNext()) {
            CrewListFragment fragment = (CrewListFragment) iterator.next();
            if (fragment != null) {
                fragment.refreshAdapter();
            }
        }
    }

    /**
     * Calls reload on every cached fragment, where reloadFragments calls refreshAdapter instead.
     */
    public void updateFragments() {
        if (fragmentCache.isEmpty()) {
            return;
        }

        Collection fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return;
        }

        Iterator iterator = fragments.iterator();
        while (iterator.hasNext()) {
            CrewListFragment fragment = (CrewListFragment) iterator.next();
            if (fragment != null) {
                fragment.reload();
            }
        }
    }
}
