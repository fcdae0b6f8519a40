/*
 * Pages through orders with one CrewInfoFragment per order id, and keeps a list of the fragments
 * in use so callers can reach them through getFragments. The listener is applied both when a
 * fragment is created and when the pager hands back one it restored, and pages the pager destroys
 * leave the list.
 */
package app.ui;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.view.fragments.CrewInfoFragment;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CrewInfoPagerAdapter extends FragmentStatePagerAdapter {

    public final List<CrewInfoFragment> fragments = new ArrayList<>();

    public CrewInfoView.Listener listener;
    public List orders;

    public CrewInfoPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        // orders must be set before the pager asks for its count, since size() is called without a
        // null check.
        return orders.size();
    }

    @Override
    public Fragment getItem(int position) {
        final JaldaToOrder2 order = (JaldaToOrder2) orders.get(position);

        CrewInfoFragment fragment = CrewInfoFragment.newInstance(order.getOrderId());
        fragment.setListener(listener);
        // Every fragment the pager creates is appended; destroyItem removes it again when the
        // pager drops its page.
        fragments.add(fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class can return a fragment restored from saved state without calling getItem,
        // so the listener is set again here and the fragment is added if the list lacks it.
        Object item = super.instantiateItem(container, position);
        if (item instanceof CrewInfoFragment) {
            CrewInfoFragment fragment = (CrewInfoFragment) item;
            fragment.setListener(listener);
            if (!fragments.contains(fragment)) {
                fragments.add(fragment);
            }
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<CrewInfoFragment> getFragments() {
        return fragments;
    }

    public void setListener(CrewInfoView.Listener listener) {
        this.listener = listener;
    }

    public void setOrders(List orders) {
        this.orders = orders;
    }

}
