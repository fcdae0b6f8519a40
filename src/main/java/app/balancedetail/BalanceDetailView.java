/*
 * Operations a balance-detail screen offers its caller: toggling progress, balance visibility and
 * refresh, wiring the top bar, chips, pager and list to supplied listeners, showing balance items
 * and messages, and reporting the selected chip.
 */
package app.balancedetail;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.ui.family.views.CustomChips;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

public interface BalanceDetailView {
    int getSelectedChip();

    void setCommonLoadProgress(boolean visible);

    void setBalanceVisible(boolean visible);

    void setupTopBar(TopBarView topBarView, Callback callback);

    void setRefreshEnabled(boolean enabled);

    void setupChips(List views, CustomChips.ChipSelectedListener listener);

    void setupPager(ArrayList views, int currentRange, ViewPager.OnPageChangeListener onPageChangeListener);

    void setupList(List items, RecyclerView.OnScrollListener listener);

    void showBalances(List items, boolean delayedFirst);

    void showMessage(String message);
}
