/*
 * Holds the menu panels as views in a ViewPager adapter and routes lifecycle and feature-driven
 * calls to panels of particular types. updateSelection derives selectedIndex, previousIndex and
 * pageState from payment, requirements and pre-order flags, and several page methods then act on
 * the panel at previousIndex. Subclasses implement setupPages and setupTabs.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.order.OrderFacade;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;
import app.ui.base.BaseCustomView;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.main_menu.MenuPanel;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.obsavan.view.view.main_menu.PaymentOptionsMenuView;
import com.zenrenix.obsavan.view.view.main_menu.RequirementsMenuView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MenuPagerAdapter extends PagerAdapter {

    /**
     * Entries are the page views themselves, which isViewFromObject compares by identity; the page
     * methods cast them to BaseCustomView or MenuPanel.
     */
    public List pages = new ArrayList();

    public int selectedIndex;
    public int previousIndex;
    public int pageState;

    /**
     * Switches every RequirementsMenuView page to its payment tab; other pages are skipped.
     */
    public void refreshViews() {
        for (Object page : pages) {
            if (page instanceof RequirementsMenuView) {
                RequirementsMenuView view = (RequirementsMenuView) page;
                view.selectPaymentTab();
            }
        }
    }

    /**
     * With pre-order on: selectedIndex 0, previousIndex 1 if a reload is needed else 0, and
     * pageState counts how many of the other two flags are set. With pre-order off: needsReload is
     * ignored, previousIndex is 0, and selectedIndex and pageState are both 1 when the payment
     * feature is on, else 0. Example: pre-order, payment and reload all on give 0, 1, 2.
     */
    public void updateSelection() {
        final boolean isPrevOrderFeature = PaymentManager.getInstance().isFeatureFifteen();
        final boolean needsReload = RequirementsRepository.getInstance().needsReload();
        final boolean isPreOrderFeature = OrderFacade.getInstance().isPreOrderTemplateOn();

        if (isPreOrderFeature) {
            selectedIndex = 0;
            previousIndex = needsReload ? 1 : 0;

            pageState = 0;
            if (isPrevOrderFeature) {
                pageState = needsReload ? 2 : 1;
            } else if (needsReload) {
                pageState = 1;
            }
        } else {
            selectedIndex = isPrevOrderFeature ? 1 : 0;
            previousIndex = 0;
            pageState = isPrevOrderFeature ? 1 : 0;
        }
    }

    public void startPageView() {
        // previousIndex is checked against the size first, so an index past the end does nothing.
        if ((pages != null) && (pages.size() > previousIndex)) {
            final BaseCustomView page = (BaseCustomView) pages.get(previousIndex);
            if (page instanceof PaymentOptionsMenuView) {
                PaymentOptionsMenuView view = (PaymentOptionsMenuView) page;
                view.showAlert();
            }
        }
    }

    /**
     * Shows the payment alert again only when the payment feature is on and the page at
     * previousIndex is a PaymentOptionsMenuView.
     */
    public void resumeCurrentPage() {
        if ((pages != null) && !pages.isEmpty() &&
                PaymentManager.getInstance().isFeatureFifteen()) {
            BaseCustomView page = (BaseCustomView) pages.get(previousIndex);
            if (page instanceof PaymentOptionsMenuView) {
                PaymentOptionsMenuView view = (PaymentOptionsMenuView) page;
                view.showAlert();
            }
        }
    }

    protected abstract void setupPages();
    protected abstract void setupTabs();

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void pauseCurrentPage() {
        if ((pages != null) && !pages.isEmpty()) {
            // Only emptiness is checked before get(), so previousIndex must be a valid index here.
            BaseCustomView pageView = (BaseCustomView) pages.get(previousIndex);
            if (pageView instanceof PaymentOptionsMenuView) {
                PaymentOptionsMenuView view = (PaymentOptionsMenuView) pageView;
                view.refreshPaymentOptions();
            }
        }
    }

    /**
     * Calls onClear on every non-null page, so every entry must be a MenuPanel.
     */
    public void resumeItems() {
        if (!ArrayUtils.isNullOrEmpty(pages)) {
            for (Object page : pages) {
                if (page != null) {
                    ((MenuPanel) page).onClear();
                }
            }
        }
    }

    public void focusPreOrder() {
        if ((pages != null) && !pages.isEmpty()) {
            // Walks pages in order and acts on whichever comes first: a MenuSelectPreOrderView
            // gets resetPicker, a RequirementsMenuView gets refreshPreOrderView; with neither
            // present nothing happens.
            Iterator iterator = pages.iterator();
            View view;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                view = (View) iterator.next();
                if (view instanceof MenuSelectPreOrderView) {
                    MenuSelectPreOrderView menuSelectPreOrderView = (MenuSelectPreOrderView) view;
                    menuSelectPreOrderView.resetPicker();
                    return;
                }
            } while (!(view instanceof RequirementsMenuView));

            RequirementsMenuView toView = (RequirementsMenuView) view;
            toView.refreshPreOrderView();
        }
    }

    public List getPages() {
        return pages;
    }

    /**
     * Calls onUpdate on every non-null page, each of which must be a MenuPanel.
     */
    public void stopItems() {
        if (!ArrayUtils.isNullOrEmpty(pages)) {
            final Iterator iterator = pages.iterator();
            while (iterator.hasNext()) {
                final Object page = iterator.next();
                if (page != null) {
                    ((MenuPanel) page).onUpdate();
                }
            }
        }
    }
}
