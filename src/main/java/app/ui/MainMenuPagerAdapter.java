/*
 * Builds the main menu pages once. A payments page goes at the front when PaymentManager reports
 * feature fifteen, and a requirements page is inserted at selectedIndex. instantiateItem maps a
 * pager position to a page through the inherited previousIndex and selectedIndex fields and
 * attaches the chosen view to the container. setupPages and setupTabs look for the requirements
 * page at index 1 when there are two pages, or at index 0 when there is one, and switch it to its
 * requirements or pre-order tab.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.payment.PaymentManager;
import app.ui.base.BaseCustomView;
import com.zenrenix.obsavan.view.view.main_menu.PaymentOptionsMenuView;
import com.zenrenix.obsavan.view.view.main_menu.RequirementsMenuView;

public class MainMenuPagerAdapter extends MenuPagerAdapter {
    public MainMenuPagerAdapter(Context context,
                                PaymentOptionsMenuView.PaymentOptionsListener paymentListener,
                                RequirementsMenuView.MenuListener requirementsListener) {
        // Pages are built only while the inherited list is empty. updateSelection runs first
        // because the insert below depends on selectedIndex.
        if (pages.isEmpty()) {
            updateSelection();

            if (PaymentManager.getInstance().isFeatureFifteen()) {
                PaymentOptionsMenuView payments = new PaymentOptionsMenuView(context);
                payments.setListener(paymentListener);
                // Inserted at 0 before the requirements page is added, so when payments is present
                // it comes first and requirements follows it.
                pages.add(0, payments);
            }

            RequirementsMenuView requirements = new RequirementsMenuView(context);
            requirements.setListener(requirementsListener);
            pages.add(selectedIndex, requirements);

        }
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        BaseCustomView view;
        if (position == previousIndex) {
            view = (BaseCustomView) pages.get(previousIndex);
        } else if (position == selectedIndex) {
            view = (BaseCustomView) pages.get(selectedIndex);
        } else {
            // A position that matches neither index falls back to the previousIndex page.
            view = (BaseCustomView) pages.get(previousIndex);
        }
        // The same view object is attached for every call with a given position, so the pager
        // reuses one instance per page rather than inflating a new one.
        collection.addView(view);
        return view;
    }

    @Override
    protected void setupPages() {
        if (!pages.isEmpty()) {
            // Two pages means payments followed by requirements, and one page means requirements
            // alone; any other count leaves the tabs untouched.
            if (pages.size() == 2) {
                if (pages.get(1) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(1)).selectRequirementsTab();
                }
            } else if (pages.size() == 1) {
                if (pages.get(0) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(0)).selectRequirementsTab();
                }
            }
        }
    }

    @Override
    protected void setupTabs() {
        if (!pages.isEmpty()) {
            // The same size-based lookup as in setupPages, but here the pre-order tab is selected.
            if (pages.size() == 2) {
                if (pages.get(1) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(1)).selectPreOrderTab();
                }
            } else if (pages.size() == 1) {
                if (pages.get(0) instanceof RequirementsMenuView) {
                    ((RequirementsMenuView) pages.get(0)).selectPreOrderTab();
                }
            }
        }
    }
}
