/*
 * Supplies one CrewGroupDetailInfoFragment per crew type in draraRex to a fragment pager. Each
 * fragment is created lazily in getItem and cached in fragments, so a crew type seen again reuses
 * its fragment. The cache is matched by crew type id. The refresh, update and reset methods walk
 * the whole cache to push a change into every fragment created so far. setDraraRex and setListener
 * only store references, and the listener reaches a fragment only at the moment getItem creates
 * it.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.fragments.CrewGroupDetailInfoFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.CrewGroupPagerView;

public class CrewTypePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * getCount treats null as zero pages, so the pager only asks getItem for positions inside this
     * list.
     */
    public List<CrewType> draraRex;
    public CrewGroupPagerView.CrewGroupListener listener;
    /**
     * Every fragment this adapter has created, in creation order.
     */
    public final List<CrewGroupDetailInfoFragment> fragments = new ArrayList<>();

    public CrewTypePagerAdapter(FragmentManager manager) {
        // behavior 1: only the current fragment is resumed
        super(manager, 1);
    }

    @Override
    public int getCount() {
        return (draraRex != null ? draraRex.size() : 0);
    }

    @Override
    public Fragment getItem(int position) {
        CrewType crewType = draraRex.get(position);
        // FragmentStatePagerAdapter calls getItem whenever it needs a fragment it does not hold,
        // for example after destroying an off-screen page. Checking the cache first keeps one
        // fragment per crew type id.
        CrewGroupDetailInfoFragment fragment = findFragment(crewType);
        if (fragment != null) {
            return fragment;
        }
        fragment = CrewGroupDetailInfoFragment.newInstance(crewType);
        fragment.setListener(listener);
        // Entries are never removed here, so refresh, update and reset also reach fragments whose
        // types are no longer in draraRex.
        fragments.add(fragment);
        return fragment;
    }

    // обновляем всеъ
    public void refreshFragments() {
        if (!ArrayUtils.isNullOrEmpty(fragments)) {
            for (CrewGroupDetailInfoFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onUpdate();
                }
            }
        }
    }

    public final CrewGroupDetailInfoFragment findFragment(CrewType selectedCrewType) {
        if (selectedCrewType == null) {
            return null;
        }
        for (CrewGroupDetailInfoFragment fragment : fragments) {
            // Ids are compared with equals, so two crew type objects match whenever their ids are
            // equal. Cached fragments without a crew type are skipped.
            if (fragment != null && fragment.getCrewType() != null
                    && fragment.getCrewType().getCrewTypeId().equals(selectedCrewType.getCrewTypeId())) {
                return fragment;
            }
        }
        return null;
    }

    public void updateFragments() {
        if (!ArrayUtils.isNullOrEmpty(fragments)) {
            for (CrewGroupDetailInfoFragment fragment : fragments) {
                if (fragment != null) {
                    // Unlike resetFragments, this reaches every cached fragment, including ones
                    // not currently added to a host.
                    fragment.showContent();
                }
            }
        }
    }

    public void resetFragments() {
        if (!ArrayUtils.isNullOrEmpty(fragments)) {
            for (CrewGroupDetailInfoFragment fragment : fragments) {
                // Only fragments currently added to a host are switched back to the common info
                // type and redrawn.
                if (fragment != null && fragment.isAdded()) {
                    fragment.setInfoType(CrewGroupDetailInfoFragment.InfoType.COMMON_TYPE_INFO);
                    fragment.showContent();
                }
            }
        }
    }

    public void setDraraRex(List<CrewType> draraRex) {
        // Only the reference is stored; the pager is not notified, and cached fragments for the
        // old types stay in fragments.
        this.draraRex = draraRex;
    }

    public void setListener(CrewGroupPagerView.CrewGroupListener listener) {
        this.listener = listener;
    }
}
