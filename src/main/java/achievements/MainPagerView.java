/*
 * Contract for the paged main screen: it binds the top bar, moves to a page, builds the pager
 * adapter from tab types and saved state, and refreshes tab visibility and icons.
 */
package achievements;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.HashMap;
import java.util.List;

public interface MainPagerView {
    void bindTopBar(TopBarView topBarView, Callback callback);

    void setPageChange(int position);

    void setupPagerAdapter(int currentTab, List tabTypes, HashMap stateStorage, ViewPager.OnPageChangeListener onPageChange, FragmentManager reportTab, final int selectedTab);

    void updateTabs(int visibility, List tabTypes, List iconsRes, int currentTab);
}
