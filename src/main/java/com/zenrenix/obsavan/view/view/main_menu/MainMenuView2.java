/*
 * Hosts a swipeable menu pager whose set of pages depends on the work mode, and turns page changes
 * into listener callbacks and analytics events. A page selection flows from the pager's change
 * listener into fastSelectSubject. After a 100 ms quiet period that calls notifyPageSelected,
 * which informs the listener, marks the active page and feeds selectSubject. After a further 250
 * ms, selectSubject calls handlePageSelected. The adapter exists only after showAlert runs with a
 * work mode set, and it receives its listeners when it is built, so the listeners must be set
 * first.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.ui.MainMenuPagerAdapter;
import app.ui.MenuPagerAdapter;
import app.ui.RequirementsPagerAdapter;
import app.ui.base.BaseCustomView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.view.SmoothScrollableViewPager;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainMenuView2 extends BaseCustomView {

    public final BehaviorSubject<Integer> fastSelectSubject = BehaviorSubject.create();
    public final BehaviorSubject<Integer> selectSubject = BehaviorSubject.create();

    public SmoothScrollableViewPager pager;
    public MenuPagerAdapter pagerAdapter;

    /**
     * Chooses the adapter class in updateAdapter: FULL gives the requirements pager, and any other
     * value gives the main menu pager; while it is null, showAlert builds nothing.
     */
    public WorkMode workMode;

    public MainMenuListener listener;
    public Disposable fastSelectDisposable;
    public Disposable selectDisposable;
    /**
     * Built during field initialisation, so it exists before initViews runs; it reaches
     * fastSelectSubject through the enclosing instance.
     */
    private final ViewPager.OnPageChangeListener fastPageChangeListener = getFastPageChangeListener();

    public RequirementsMenuView.MenuListener requirementsListListener;
    public MenuSelectRequirementsListView.RequirementsListener requirementsListener;
    public MenuSelectPreOrderView.PreOrderListener preOrderListener;
    public PaymentOptionsMenuView.PaymentOptionsListener paymentOptionsListener;
    /**
     * Forces the next updateAdapter to rebuild even when the current adapter already has the right
     * class.
     */
    public boolean adapterStale;

    public MainMenuView2(Context context) {
        super(context);
        initViews();
    }

    public static BehaviorSubject getFastSelectSubject(MainMenuView2 menuView2) {
        return menuView2.fastSelectSubject;
    }

    private void initViews() {
        pager = (SmoothScrollableViewPager) LayoutInflater.from(getContext()).inflate(
                R.layout.layout_main_activity_menu_pager,
                this,
                true
        )
                .findViewById(R.id.menu_pager);
        subscribeFastSelect();
        subscribeSelect();
        disableOverScroll(pager);
    }

    /**
     * Like most adapter calls here, this needs the adapter that showAlert creates; only
     * stopAdapter, hideAdapter and destroy check it for null.
     */
    public void resumeAdapter() {
        pagerAdapter.resumeCurrentPage();
    }

    public void pauseAdapter() {
        pagerAdapter.pauseCurrentPage();
    }

    /**
     * Reuses the current adapter when its class matches the mode and it is not stale; otherwise it
     * builds one with the listeners as they are now and installs it on the pager.
     */
    private void updateAdapter() {
        switch (workMode) {
            case FULL:
                if (!(pagerAdapter instanceof RequirementsPagerAdapter) || adapterStale) {
                    pagerAdapter = new RequirementsPagerAdapter(
                            getContext(),
                            paymentOptionsListener,
                            requirementsListener,
                            preOrderListener
                    );
                    pager.setAdapter(((RequirementsPagerAdapter) pagerAdapter));
                    adapterStale = false;
                }
                break;
            default:
                if (!(pagerAdapter instanceof MainMenuPagerAdapter) || adapterStale) {
                    pagerAdapter = new MainMenuPagerAdapter(
                            getContext(),
                            paymentOptionsListener,
                            requirementsListListener
                    );
                    pager.setAdapter(((MainMenuPagerAdapter) pagerAdapter));
                    adapterStale = false;
                }
                break;
        }
        pagerAdapter.notifyDataSetChanged();
        // Removing first keeps the listener registered exactly once, however often showAlert runs.
        pager.removeOnPageChangeListener(fastPageChangeListener);
        pager.addOnPageChangeListener(fastPageChangeListener);
    }

    public void startAdapter() {
        pagerAdapter.startPageView();
    }

    public void stopAdapter() {
        if (pagerAdapter != null) {
            pagerAdapter.stopItems();
        }
    }

    public void showAdapter() {
        pagerAdapter.stopItems();
    }

    public void hideAdapter() {
        if (pagerAdapter != null) {
            pagerAdapter.resumeItems();
        }
    }

    public void refreshAdapter() {
        pagerAdapter.focusPreOrder();
    }

    public MenuPagerAdapter getPagerAdapter() {
        return  pagerAdapter;
    }

    /**
     * Debounce emits on RxJava's computation scheduler, so observeOn moves the callback to the
     * main thread where views may be touched; swiping 0→1→2 within 100 ms delivers only 2.
     */
    public final void subscribeFastSelect() {
        fastSelectDisposable = fastSelectSubject
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::notifyPageSelected)
                .subscribe();
    }

    /**
     * Waits 250 ms beyond notifyPageSelected, so handlePageSelected runs only for a page the user
     * stays on.
     */
    public final void subscribeSelect() {
        selectDisposable = selectSubject
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::handlePageSelected)
                .subscribe();
    }

    /**
     * Exactly one page, the one at position, ends up active; null entries are skipped, and a
     * position outside the list leaves every page inactive.
     */
    public final void updateActiveItem(int position) {
        List<MenuPanel> pages = pagerAdapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (int i = 0, size = pages.size(); i < size; i++) {
                MenuPanel pageView = pages.get(i);
                if (pageView != null) {
                    pageView.setActive(i == position);
                }
            }
        }
    }

    /**
     * Consumes the back press only when a listener exists and the view is attached and laid out;
     * otherwise it returns false so the caller handles it.
     */
    public boolean handleBackPressed() {
        if (listener != null && isAttachedAndLaidOut()) {
            listener.onEntranceCleared();
            return true;
        }

        return false;
    }

    /**
     * After disposal, values pushed into either subject no longer reach notifyPageSelected or
     * handlePageSelected.
     */
    public void destroy() {
        if (pagerAdapter != null) {
            pagerAdapter.resumeItems();
        }
        if (fastSelectDisposable != null && !fastSelectDisposable.isDisposed()) {
            fastSelectDisposable.dispose();
        }
        if (selectDisposable != null && !selectDisposable.isDisposed()) {
            selectDisposable.dispose();
        }
    }

    public final void notifyPageSelected(Integer position) {
        // Without a listener nothing moves on: selectSubject and the active marks stay unchanged,
        // so swipe-driven analytics need setListener first.
        if (listener != null) {
            listener.onPageSelected(position);
            selectSubject.onNext(position);
            updateActiveItem(position);
        }
    }

    /**
     * Crew sharing is checked first and wins if both modes are on; with neither mode, nothing is
     * logged. Example: crew sharing on, previousIndex 0, selectedIndex 1, position 1, inner tab 0,
     * no reload needed, prior orders allowed, so openOrderScreen runs.
     */
    public final void handlePageSelected(int position) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        boolean paymentTabAvailable = paymentManager.isFeatureFifteen();
        boolean needRequirements = RequirementsRepository.getInstance().needsReload();
        boolean isFeatureEnabled = OrderFacade.getInstance().canUsePriorOrdersForCrew();

        if (OrderFacade.getInstance().isCrewSharingOn()) {
            if (position == pagerAdapter.previousIndex && paymentTabAvailable) {
                openPaymentScreen();
            } else if (position == pagerAdapter.selectedIndex) {
                // the selected page holds tabs of its own
                int idx = getMenuRequirementsAndPreOrderTimeViewTabIdx();
                if (idx == 0) {
                    if (needRequirements) {
                        openPreOrderScreen();
                    } else if (isFeatureEnabled) {
                        openOrderScreen();
                    }
                } else if (idx == 1) {
                    if (isFeatureEnabled) {
                        openOrderScreen();
                    }
                }
            }
        } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            if (position == pagerAdapter.previousIndex && paymentTabAvailable) {
                openPaymentScreen();
            } else if (position == pagerAdapter.selectedIndex && needRequirements) {
                openPreOrderScreen();
            } else if (position == pagerAdapter.pageState && isFeatureEnabled) {
                openOrderScreen();
            }
        }
    }

    private void openPreOrderScreen() {
        AnalyticsManager.getInstance().logLoginScreen();
    }

    private void openOrderScreen() {
        AnalyticsManager.getInstance().logTaxiCarScreen();
    }

    public final void openPaymentScreen() {
        // The analytics collection flag follows whether the payment page has options.
        AnalyticsManager.getInstance().setCollectionEnabled(isPaymentSelected());
    }

    /**
     * The pager moves only when position lies inside the index range of the active mode, but the
     * active mark and selectSubject are updated for any position. Example: crew sharing with
     * indices 0 to 1 and position 2 leaves the pager in place, yet marks page 2 and emits 2. When
     * setCurrentItem does change the page, the page listener feeds selectSubject again about 100
     * ms later, and the 250 ms debounce merges both into one call.
     */
    public void setSelectedPage(int position) {
        if (OrderFacade.getInstance().isCrewSharingOn()) {
            if (position >= pagerAdapter.previousIndex && position <= pagerAdapter.selectedIndex) {
                pager.setCurrentItem(position);
            }
        } else if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            if (position >= pagerAdapter.selectedIndex && position <= pagerAdapter.pageState) {
                pager.setCurrentItem(position);
            }
        }

        updateActiveItem(position);
        selectSubject.onNext(position);
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(PaymentOptionsMenuView.PaymentOptionsListener paymentOptionsListener) {
        this.paymentOptionsListener = paymentOptionsListener;
    }

    public void setRequirementsListener(MenuSelectRequirementsListView.RequirementsListener requirementsListener) {
        this.requirementsListener = requirementsListener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        this.preOrderListener = preOrderListener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Only the first PaymentOptionsMenuView page is consulted; a pager without one reports false.
     */
    public boolean isPaymentSelected() {
        List<MenuPanel> pages = pagerAdapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (MenuPanel page : pages) {
                if (page instanceof PaymentOptionsMenuView) {
                    return ((PaymentOptionsMenuView) page).hasPaymentOptions();
                }
            }
        }

        return false;
    }

    /**
     * Skips the call when the pager already has the requested value.
     */
    public void setScrollable(boolean value) {
        if (pager.isScrollable() != value) {
            pager.setScrollable(value);
        }
    }

    @Override
    public void showAlert() {
        // The null check also keeps updateAdapter's switch from failing on a mode that was never
        // set.
        if (workMode != null) updateAdapter();
    }

    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                fastSelectSubject.onNext(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
    }

    /**
     * Use after changing listeners, since an existing adapter keeps the ones it was built with;
     * the rebuild happens on the next showAlert.
     */
    public void markAdapterStale() {
        adapterStale = true;
    }

    /**
     * Falls back to 0 when no RequirementsMenuView page exists, which handlePageSelected treats
     * like the first tab.
     */
    public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
        List<MenuPanel> menuTabItems = pagerAdapter.getPages();
        if (menuTabItems != null && !menuTabItems.isEmpty()) {
            for (MenuPanel menuTabItem : menuTabItems) {
                if (menuTabItem instanceof RequirementsMenuView) {
                    return ((RequirementsMenuView) menuTabItem).getTabSelectedPosition();
                }
            }
        }
        return 0;
    }

    /**
     * Writes the same field as setRequirementsListListener.
     */
    public void setRequirementsPreOrderListener(RequirementsMenuView.MenuListener listener) {
        this.requirementsListListener = listener;
    }

    public void setRequirementsListListener(RequirementsMenuView.MenuListener listener) {
        this.requirementsListListener = listener;
    }

    public void pauseFromTab() {
        pagerAdapter.refreshViews();
    }

    public enum WorkMode {
        FAST, FULL,
    }

    /**
     * onPageSelected arrives on the main thread after the 100 ms debounce; onEntranceCleared comes
     * only from handleBackPressed.
     */
    public interface MainMenuListener {

        void onPageSelected(int position);

        void onEntranceCleared();
    }
}
