/*
 * Pages through auction crews, creating one AvailableCrewFragment per CrewInfo and giving each the
 * timers composite supplied by the caller. Every fragment created is remembered by crew id, so
 * releaseFragments can call notifyCrewSelected on all of them, and clearFragments does that and
 * then forgets them.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.view.fragments.AvailableCrewFragment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import androidx.fragment.app.FragmentStatePagerAdapter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class AvailableCrewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by CrewInfo.getId(); a later getItem for the same id replaces the earlier fragment.
     */
    public final HashMap fragmentMap = new HashMap();
    public final CompositeDisposable timers;

    public List items;

    public AvailableCrewPagerAdapter(FragmentManager fragmentManager, CompositeDisposable timers) {
        super(fragmentManager, 1);
        this.timers = timers;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // getCount is 0 while items is null, so positions asked for here come from a list already
        // set.
        final CrewInfo auctionCrew = (CrewInfo) items.get(position);
        final AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(auctionCrew, timers);
        fragmentMap.put(auctionCrew.getId(), fragment);
        return fragment;
    }

    public void clearFragments() {
        releaseFragments();
        fragmentMap.clear();
    }

    public void releaseFragments() {
        if (fragmentMap.isEmpty()) {
            return;
        }

        Collection fragments = fragmentMap.values();
        if (fragments.isEmpty()) {
            return;
        }

        Iterator iterator = fragments.iterator();
        while (iterator.hasNext()) {
            AvailableCrewFragment fragment = (AvailableCrewFragment) iterator.next();
            if (fragment != null) {
                fragment.notifyCrewSelected();
            }
        }
    }

    /**
     * Only stores the list; the pager sees new items after notifyDataSetChanged.
     */
    public void setItems(List items) {
        this.items = items;
    }
}
