/*
 * Displays crew information for a list of orders in a swipeable pager, with a tab indicator and a
 * status line above it. setOrders stores the orders and hands them to the pager adapter, sizing
 * the pager to its content or collapsing it when the list is empty. rebuildPager then recreates
 * the fragments, binds the tab indicator and installs a page listener that reports the selected
 * order's id to OrderSelectListener. selectOrder works the other way, moving the pager to the page
 * of a given order id. Status text and indicator changes are animated with an auto transition only
 * while the view is shown.
 */
package cancelreason;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import activity.BaseActivity2;

import app.ui.CrewInfoPagerAdapter;
import app.ui.base.BaseCustomView;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.fragments.CrewInfoFragment;
import com.zenrenix.obsavan.view.view.CustomViewPager;
import com.zenrenix.obsavan.view.view.select_crew.CrewInfoView;

import java.util.List;
import androidx.transition.AutoTransition;

public class JaldaToCrewInfoView extends BaseCustomView {
    public TextView status;

    public TabLayout tabLayout;
    public CustomViewPager pager;

    /**
     * Created only when the context is a BaseActivity2, because it needs that activity's support
     * fragment manager; otherwise it stays null, and setOrders and rebuildPager skip it.
     */
    public CrewInfoPagerAdapter adapter;
    public OrderSelectListener listener;
    public List<JaldaToOrder2> orders;
    /**
     * Kept so that rebuildPager can remove the previous listener before adding a new one; without
     * this, each rebuild would add another listener and report every page change once more.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;

    public interface OrderSelectListener {
        void onOrderSelected(long orderId);
    }

    public JaldaToCrewInfoView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_crew_info_view, this, true);
        findViews();
        disableOverScroll(pager);
    }

    private void beginTransition() {
        // When the view is not shown there is nothing to animate, so the change is applied
        // directly.
        if(isShown()) {
            AutoTransition transition = new AutoTransition();
            ViewGroup container = findViewById(R.id.root_view);
            TransitionManager.beginDelayedTransition(container, transition);
        }
    }

    private void findViews() {
        status = findViewById(R.id.status);

        pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.indicator);

        if(getContext() instanceof BaseActivity2) {
            BaseActivity2 activity = (BaseActivity2)getContext();
            adapter = new CrewInfoPagerAdapter(activity.getSupportFragmentManager());
        }
    }

    private void hidePager() {
        ViewAnimations.collapseHeight(pager);
    }

    @Override
    public void showAlert() {
        List<CrewInfoFragment> fragments = adapter.getFragments();

        for (CrewInfoFragment fragment : fragments) {
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    public void selectOrder(long orderId) {
        // An id of 0 or below, a null or empty list, or an id with no matching order leaves the
        // page unchanged. The first match wins: with order ids 7 and 9, orderId 9 moves the pager
        // to page 1.
        if((orderId > 0) && (orders != null) && !orders.isEmpty()) {
            for (int i = 0, size = orders.size(); i < size; i++) {
                JaldaToOrder2 order = orders.get(i);

                if(order != null && order.getOrderId() == orderId) {
                    pager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    public void setImagesClickHandler(CrewInfoView.Listener listener) {
        adapter.setListener(listener);
    }

    public void setListener(OrderSelectListener listener) {
        this.listener = listener;
    }

    public void setOrders(List<JaldaToOrder2> orders) {
        this.orders = orders;
        if(adapter != null) {
            adapter.setOrders(orders);
        }

        // A non-empty list lets the pager wrap its content height; a null or empty list collapses
        // it through hidePager.
        if(orders != null && !orders.isEmpty()) {
            ViewAnimations.wrapContentHeight(pager);
            pager.requestLayout();
        } else {
            hidePager();
        }

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the line count both as the exact and as the maximum number, so the status always takes
     * one line or two.
     */
    public void setSingleLine(boolean value) {
        if(value) {
            status.setLines(1);
            status.setMaxLines(1);
            status.setSingleLine(true);
        } else {
            status.setLines(2);
            status.setMaxLines(2);
            status.setSingleLine(false);
        }
    }

    public void setStatusText(String text) {
        beginTransition();
        status.setText(text);
    }

    public void rebuildPager() {
        // Does nothing until both an adapter and an order list exist, so setOrders must have
        // supplied the orders first.
        if((adapter != null) && (orders != null)) {
            adapter.clearFragments();
            adapter.setOrders(orders);

            // With autoRefresh set to true, the tabs follow later adapter changes, including the
            // setAdapter and notifyDataSetChanged calls below.
            tabLayout.setupWithViewPager(pager,true);

            if(pageChangeListener != null) {
                pager.removeOnPageChangeListener(pageChangeListener);
            }

            pager.setAdapter(adapter);

            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Reads the orders field when the event arrives and checks the position
                    // against it, because setOrders may have replaced the list after this rebuild.
                    if(listener != null && position < orders.size()) {
                        listener.onOrderSelected(orders.get(position).getOrderId());
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                @Override
                public void onPageScrollStateChanged(int state) { }
            };

            pager.addOnPageChangeListener(pageChangeListener);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks whether exactly one of the current orders and the given list is empty
     * @return true if emptiness was changed false if still both empty or not empty
     */
    public boolean isEmptinessChanged(List<?> list) {
        // Null lists count as size 0. For example, current null and new size 3 gives true; sizes 2
        // and 5 give false, and so do null and an empty list.
        int currentCount = 0;

        if(orders != null) {
            currentCount =  orders.size();
        }

        int newCount = 0;

        if(list != null) {
            newCount = list.size();
        }

        if((currentCount != 0) && (newCount == 0) || (currentCount == 0) && (newCount != 0)) {
            return true;
        }

        return false;
    }

    private void setIndicatorVisible(boolean value) {
        tabLayout.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void setIndicatorVisibleAnimated(boolean value) {
        beginTransition();
        // The visibility change runs on a later message-queue pass, after beginTransition.
        // INVISIBLE rather than GONE keeps the space of the tab row.
        tabLayout.post(() -> setIndicatorVisible(value));
    }
}
