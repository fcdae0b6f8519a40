/*
 * Hosts up to two panels, a requirements list and a pre-order picker, behind a TabLayout, and
 * swaps the chosen one into R.id.requirements_container. populateViews and addTabs place the
 * requirements entry first when RequirementsRepository.needsReload is true. They put the pre-order
 * entry after it when OrderFacade allows prior orders, so a tab's position indexes the views list.
 * Selecting a tab records selectedTab, logs analytics, activates only that panel and shows it.
 * Close, scroll, pause and resume callbacks are forwarded to a MenuListener, while update and
 * clear calls fan out to every panel.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.obsavan.R;
import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import requirements.RequirementsRepository;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, содержащий меню с выбором требований
 */
public class RequirementsMenuView extends MenuPanel implements MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener {

    public interface MenuListener {
        void onClose();
        void onResume2();
        void onPause3();
        void onScrollStateChanged2(boolean languageView, boolean paymentView);
        void setMainContainerDraggingState(boolean dragging);
    }

    public TabLayout tabLayout;

    /**
     * Holds zero, one or two panels depending on the two availability checks in populateViews; tab
     * positions index into it.
     */
    public final List<MenuPanel> views = new ArrayList<>();

    /**
     * Starts at 0 and changes on each tab selection; setActive and showTab use it to pick the live
     * panel.
     */
    public int selectedTab;

    public MenuListener listener;

    public RequirementsMenuView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_main_activity_menu_select_requirements_view, this);
        // Tabs;
        tabLayout = findViewById(R.id.requirements_tabs);

        // The panel list must exist before setupTabs, because selecting a tab there runs a handler
        // that reads views.
        populateViews();
        addTabs();
        setupTabs();

        // Shows the panel for selectedTab (0 at construction) directly rather than relying on a
        // selection event.
        showTab(selectedTab);
    }

    private void populateViews() {
        // Cleared first so a repeated call does not append duplicate panels.
        views.clear();
        boolean canSelectRequirements = RequirementsRepository.getInstance().needsReload();

        if (canSelectRequirements) {
            final MenuSelectRequirementsListView selectDataView = new MenuSelectRequirementsListView(getContext());
            selectDataView.setListener(this);
            views.add(0, selectDataView);
        }

        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            MenuSelectPreOrderView selectPreOrderView = new MenuSelectPreOrderView(getContext());
            selectPreOrderView.setListener(this);
            // Placed right after the requirements panel when that exists, otherwise at index 0,
            // matching the tab order produced by addTabs.
            views.add((canSelectRequirements) ? 1 : 0, selectPreOrderView);
        }
    }

    public final void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                // Positions are hard-coded: 1 runs the pre-order analytics and the payment-open
                // notification, 0 runs the requirements analytics, and any other position skips
                // analytics and is then ignored by showTab.
                if (selectedTab == 1) {
                    hideKeyboard(tabLayout);

                    logPreOrderOpen();
                    logPreOrderSelected();
                    notifyPaymentOpen();
                } else if (selectedTab == 0) {
                    logRequirementsOpen();
                    logRequirementsSelected();
                }

                // Activation runs before showTab, so the panel being shown is already the only
                // active one.
                setActive(true);
                showTab(selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            if (OrderFacade.getInstance().isAnnouncementOn()) {
                // Child 0 of the TabLayout holds the tab views; with weights 1 and 1.5, the second
                // tab gets 1.5 / 2.5 = 60% of the width and the first gets 40%.
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                setTabWeight(slidingTabStrip.getChildAt(0), 1f);
                setTabWeight(slidingTabStrip.getChildAt(1), 1.5f);
            }

            // Selects the stored position now that the selection listener is registered.
            selectCurrentTab();
        } else {
            // Tabs can't be switched when only one section is available.
            tabLayout.setOnTouchListener((view, motionEvent) -> onTouchBlocked(view, motionEvent));
            // With no ripple color, taps on the blocked strip also show no touch feedback.
            tabLayout.setTabRippleColor(null);
        }
    }

    public final void addTabs() {
        TabLayout.Tab tab = tabLayout.newTab();

        if (RequirementsRepository.getInstance().needsReload()) {
            tab.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tab);
        }

        // Triggers refreshDraraRex unless isBusesGroup is true; this happens on every addTabs
        // call, regardless of which tabs get added.
        if (!DraraRexManager.getInstance().isBusesGroup()) {
            DraraRexManager.getInstance().refreshDraraRex();
        }

        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            TabLayout.Tab preOrderTab = tabLayout.newTab();
            preOrderTab.setText(R.string.requirements_views_pre_order_time);
            tabLayout.addTab(preOrderTab);
        }
    }

    public final void logRequirementsSelected() {
        // Sent through logTaxiCarScreen whenever the tab at position 0 is selected.
        AnalyticsManager.getInstance().logTaxiCarScreen();
    }

    public final void logPreOrderSelected() {
        // Sent through logLoginScreen whenever the tab at position 1 is selected.
        AnalyticsManager.getInstance().logLoginScreen();
    }

    public final void selectCurrentTab() {
        // Does nothing when there is no tab at selectedTab.
        TabLayout.Tab data = tabLayout.getTabAt(selectedTab);
        if (data != null) {
            data.select();
        }
    }

    public void selectRequirementsTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    public void selectPreOrderTab() {
        // The pre-order tab is at 1 when the requirements tab precedes it and at 0 otherwise,
        // mirroring populateViews and addTabs.
        int preorderIndex = RequirementsRepository.getInstance().needsReload() ? 1 : 0;
        TabLayout.Tab tab = tabLayout.getTabAt(preorderIndex);
        if (tab != null) {
            tab.select();
        }

        // checkSwitchLater runs only if the panel at that index is a MenuSelectPreOrderView.
        if (views.get(preorderIndex) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) views.get(preorderIndex)).checkSwitchLater();
        }
    }

    public void selectPaymentTab() {
        // Selects whichever tab is at position 1; with a single tab, getTabAt returns null and
        // nothing is selected.
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab != null) {
            tab.select();
        }
    }

    public final void showTab(int selectedTab) {
        // Out-of-range positions, such as 1 when only one panel exists, leave the container
        // unchanged.
        if (selectedTab < 0 || selectedTab >= views.size()) {
            return;
        }

        switch (selectedTab) {
            case 0:
                // Replacement is skipped when the panel is already in the container, so re-showing
                // the same tab does not re-add it.
                if (!isViewInGroupById(R.id.requirements_container, views.get(0))) {
                    replaceViewInGroupById(R.id.requirements_container, views.get(0));
                }
                break;
            case 1:
                if (!isViewInGroupById(R.id.requirements_container, views.get(1))) {
                    replaceViewInGroupById(R.id.requirements_container, views.get(1));
                }
                break;
        }
    }

    public final void setTabWeight(View view, float weight) {
        // Null views, such as a missing second tab, are ignored; the cast expects the tab's parent
        // to use LinearLayout.LayoutParams.
        if (view != null) {
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.weight = weight;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    public int getTabSelectedPosition() {
        return selectedTab;
    }

    @Override
    public void onUpdate() {
        if (views == null || views.isEmpty()) {
            return;
        }

        // Forwarded to each non-null panel.
        for (MenuPanel panel : views) {
            if (panel != null) {
                panel.onUpdate();
            }
        }
    }

    public void onResume() {
        if (listener != null) {
            listener.onResume2();
        }
    }

    @Override
    public void onClear() {
        if (ArrayUtils.isNullOrEmpty(views)) {
            return;
        }

        // Forwarded to each non-null panel; a null or empty list does nothing.
        for (MenuPanel panel : views) {
            if (panel != null) {
                panel.onClear();
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        for (int i = 0, size = views.size(); i < size; i++) {
            MenuPanel panel = views.get(i);

            if (panel != null) {
                // Only the panel at selectedTab gets the flag: with selectedTab 1, setActive(true)
                // deactivates panel 0 and activates panel 1, while setActive(false) deactivates
                // both.
                panel.setActive(active && i == selectedTab);
            }
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean draggingMainContainer2) {
        if (listener != null) {
            // Relays the panels' dragging state; it is dropped when no listener is set.
            listener.setMainContainerDraggingState(draggingMainContainer2);
        }
    }

    public void onPause() {
        if (listener != null) {
            listener.onPause3();
        }
    }

    public final void logPreOrderOpen() {
        Bundle bundle = new Bundle();
        // Logged with an empty bundle.
        AnalyticsManager.getInstance().logEventWithBundle("on_pre_order_open", bundle);
    }

    public final void logRequirementsOpen() {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        List<?> selectedRequirements = RequirementsRepository.getInstance()
                .getRequirementsFiltered(crewType, true, true);

        Bundle bundle = new Bundle();
        // Reports as "true" or "false" whether any requirement remains in the filtered list for
        // the current crew type.
        bundle.putString("requirements_selected", (selectedRequirements != null && !selectedRequirements.isEmpty()) ? "true" : "false");
        AnalyticsManager.getInstance().logEventWithBundle("on_requirements_open", bundle);
    }

    public final void notifyPaymentOpen() {
        if (listener != null) {
            // Passes false for both flags each time the tab at position 1 is selected.
            listener.onScrollStateChanged2(false, false);
        }
    }

    @Override
    public void onDismissRequested() {
        if (listener != null) {
            // Dismiss and close requests both end in MenuListener.onClose.
            listener.onClose();
        }
    }

    @Override
    public void onCloseRequested() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void showAlert() {
    }

    @Override
    public void onScrollStateChanged(boolean animationShowedDriverRequirements2, boolean showingMainContainer2) {
        if (listener != null) {
            // Passes the panel's two scroll flags through unchanged.
            listener.onScrollStateChanged2(animationShowedDriverRequirements2, showingMainContainer2);
        }
    }

    public void refreshPreOrderView() {
        if (views == null || views.isEmpty()) {
            return;
        }

        // Only the first pre-order panel found has its picker reset.
        for (View view : views) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).resetPicker();
                break;
            }
        }
    }

    public static boolean onTouchBlocked(View view, MotionEvent motionEvent) {
        // Returns true for every event, consuming each touch so taps never reach the tabs.
        return true;
    }
}
