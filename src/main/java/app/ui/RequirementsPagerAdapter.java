/*
 * Builds the requirements menu pages once. Each page is added only when its condition holds: a
 * requirements list when RequirementsRepository.needsReload returns true, payments when feature
 * fifteen is on, and pre-order when OrderFacade allows prior orders for the crew. Pages are
 * inserted at 0, previousIndex and pageState, index fields inherited from the parent adapter.
 * instantiateItem maps positions back through previousIndex, selectedIndex and pageState.
 * setupTabs tells the first pre-order page to check its switch-later state unless the uncreated
 * order departs now, and setupPages does nothing.
 */
package app.ui;

import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import requirements.RequirementsRepository;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.obsavan.view.view.main_menu.PaymentOptionsMenuView;

public class RequirementsPagerAdapter extends MenuPagerAdapter {

    public RequirementsPagerAdapter(Context context,
                                    PaymentOptionsMenuView.PaymentOptionsListener paymentListener,
                                    MenuSelectRequirementsListView.RequirementsListener requirementsListener,
                                    MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        // Pages are built only while the list is empty. updateSelection runs first because the
        // inserts below use the inherited index fields.
        if (pages.isEmpty()) {
            updateSelection();

            boolean canPay = PaymentManager.getInstance().isFeatureFifteen();
            // The flag holds needsReload's result as is, and the requirements page is added
            // exactly when it is true.
            boolean areRequirementsLoaded = RequirementsRepository.getInstance().needsReload();

            boolean canPreOrder = OrderFacade.getInstance().canUsePriorOrdersForCrew();

            if (areRequirementsLoaded) {
                MenuSelectRequirementsListView selectRequirements = new MenuSelectRequirementsListView(context);
                selectRequirements.setListener(requirementsListener);
                pages.add(0, selectRequirements);
            }

            // Each insert shifts the pages after its index, so a page's final position depends on
            // which earlier pages were added.
            if (canPay) {
                PaymentOptionsMenuView payments = new PaymentOptionsMenuView(context);
                payments.setListener(paymentListener);
                pages.add(previousIndex, payments);
            }

            if (canPreOrder) {
                MenuSelectPreOrderView selectPreOrder = new MenuSelectPreOrderView(context);
                selectPreOrder.setListener(preOrderListener);
                pages.add(pageState, selectPreOrder);
            }
        }
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        BaseCustomView view;
        if (position == previousIndex) {
            view = (BaseCustomView) pages.get(previousIndex);
        } else if (position == selectedIndex) {
            view = (BaseCustomView) pages.get(selectedIndex);
        } else if (position == pageState) {
            view = (BaseCustomView) pages.get(pageState);
        } else {
            // A position matching none of the three indices falls back to the previousIndex page.
            view = (BaseCustomView) pages.get(previousIndex);
        }
        collection.addView(view);
        return view;
    }

    @Override
    protected void setupPages() {
        // Do nothing
    }

    @Override
    protected void setupTabs() {

        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // When the uncreated order departs now, no page is touched.
        if (uncreatedOrder != null && uncreatedOrder.isDepartureTimeNow()) {
            return;
        }

        if (this.pages == null || this.pages.isEmpty()) {
            return;
        }

        // Only the first MenuSelectPreOrderView found is updated; the loop returns right after it.
        for (Object view : this.pages) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).checkSwitchLater();
                return;
            }
        }
    }
}
