package app.mainmenu;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.drararex.DraraRexManager;
import app.map.descriptor.OrderScreen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Holds the main menu views and builds the queued animations that move them between order screens.
 */
public class MainMenuAnimator extends BaseAnimationHelper {

    public View footerView;
    public View headerView;
    public int dragOffset;

    public final View rootView;
    public final ViewGroup headerPanel;
    public final ViewGroup contentGroup;
    public final ViewGroup bottomGroup;
    public final ViewGroup draraRexView;
    public final MenuSelectCrewTypeView menuButtons;
    public final MainMenuTabsAndButtonView bottomSheet;
    public final MainMenuTabsView tabsView;

    public final AnimationBuilder animationBuilder;
    public final StateAnimations animationPlayer;

    /**
     * Reports the crew types manager's buses-group flag, whatever this method's name suggests.
     */
    public boolean isCrewTypeEnabled() {
        return DraraRexManager.getInstance().isBusesGroup();
    }

    /** Returns the only known crew type when it is hidden, otherwise null. */
    public CrewType getSingleHiddenCrewType() {
        ListDraraRex listDraraRex = DraraRexManager.getInstance().getDraraRexCache();
        if (listDraraRex != null) {
            List<CrewType> draraRex = listDraraRex.getDraraRex();
            // Only a cache with exactly one crew type qualifies; an empty or longer list gives
            // null.
            if (draraRex != null && draraRex.size() == 1) {
                CrewType crewTypeF = draraRex.get(0);
                if (crewTypeF != null && crewTypeF.isHidden()) {
                    return crewTypeF;
                }
            }
        }
        return null;
    }

    /** Builds the staged animation queues for the main menu's screen transitions. */
    public class AnimationBuilder {

        public AnimationBuilder() {}

        public Queue buildExpandSteps(List list) {
            return getStateAnimations(MainMenuAnimator.this).buildExpandQueue(list);

        }

        /**
         * Three stages of 150 ms each. Stage one fades the content out, stage two moves heights,
         * and stage three fades the separator in. Each stage's callback gets the list and its
         * index 0, 1 or 2.
         */
        public final Queue buildExpandAnimations(List list) {
            Queue queue = new LinkedList();
            View additionalGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            int buttonsViewHeight = getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight();
            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int dimension = (int) getCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            boolean crewTypeEnabled = isCrewAvailable();
            List arrayList = new ArrayList();
            View contentView = getContentGroup(MainMenuAnimator.this).getChildAt(0);
            ViewProperty alphaProperty = ViewProperty.ALPHA;
            arrayList.add(ViewAnimations.createAnimator(contentView, alphaProperty, 1, 0, 150));
            // The crew types child is faded only when it exists and crew types are available.
            if (getDraraRexView(MainMenuAnimator.this).getChildAt(0) != null && crewTypeEnabled) {
                arrayList.add(ViewAnimations.createAnimator(getDraraRexView(MainMenuAnimator.this).getChildAt(0), alphaProperty, 1, 0, 150));
            }
            arrayList.add(ViewAnimations.createAnimator(additionalGroup, alphaProperty, 1, 0, 150));
            AnimationQueueItem animationQueueItem = new AnimationQueueItem(arrayList, createExpandFirstCallback(MainMenuAnimator.this, list, 0));
            queue.offer(animationQueueItem);
            List arrayList2 = new ArrayList();
            // The larger of the crew types view's measured height and the menu buttons' measured
            // height is used, so neither is cut short.
            int measuredHeight = Math.max(getDraraRexView(MainMenuAnimator.this).getMeasuredHeight(), ViewAnimations.measureHeight(getMenuButtons(MainMenuAnimator.this)));
            int buttonHeight = getMenuButtons(MainMenuAnimator.this).getSuperHolderView() != null ? getMenuButtons(MainMenuAnimator.this).getSuperHolderView().getHeight() : 0;
            // The button holder's height and a normal margin come off only when crew types are
            // available and the holder has a laid-out height. A missing holder counts as 0, so
            // nothing is subtracted.
            if (crewTypeEnabled && buttonHeight > 0) {
                measuredHeight -= buttonHeight + (int) getMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin);
            }
            int dimension2 = (int) getMainContext(MainMenuAnimator.this).getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int dimension3 = (int) getMicroContext(MainMenuAnimator.this).getResources().getDimension(R.dimen.micro_margin);
            int animationHeight = getExpandSheetHeight(MainMenuAnimator.this) - getExpandSheetOffset(MainMenuAnimator.this) - (crewTypeEnabled ? (int) getMenuResources(MainMenuAnimator.this).getDimension(R.dimen.main_menu_top_bond_margin) : 0);
            // buttonHeight is reused here. Without crew types it becomes the bottom group's
            // measured height; with them it is the adjusted height computed above.
            if (!crewTypeEnabled) {
                buttonHeight = getBottomGroup(MainMenuAnimator.this).getMeasuredHeight();
            } else {
                buttonHeight = measuredHeight;
            }
            // With crew types the target is reduced by the main-screen corner radius and raised by
            // the micro margin. For example, animationHeight 1000, buttonHeight 300, radius 24 and
            // margin 4 give 680; without crew types the same numbers give 700.
            int offsetY = animationHeight - buttonHeight - (crewTypeEnabled ? dimension2 : 0) + (crewTypeEnabled ? dimension3 : 0);
            View contentView2 = getContentGroup(MainMenuAnimator.this);
            // The content height ends at offsetY plus the buttons view height minus the corner
            // radius that the separator grows to below.
            arrayList2.add(ViewAnimations.createAnimator(contentView2, ViewProperty.HEIGHT, getContentGroup(MainMenuAnimator.this).getMeasuredHeight(), offsetY + buttonsViewHeight - dimension, 150));
            // Crew types and menu buttons collapse only when the crew types view has a laid-out
            // height.
            if (getDraraRexView(MainMenuAnimator.this).getHeight() > 0 && crewTypeEnabled) {
                arrayList2.add(ViewAnimations.createAnimator(getDraraRexView(MainMenuAnimator.this), ViewProperty.HEIGHT, getDraraRexView(MainMenuAnimator.this).getHeight(), 0, 150));
                arrayList2.add(ViewAnimations.createAnimator(getMenuButtons(MainMenuAnimator.this), ViewProperty.HEIGHT, getMenuButtons(MainMenuAnimator.this).getHeight(), 0, 150));
            }
            arrayList2.add(ViewAnimations.createAnimator(additionalGroup, ViewProperty.HEIGHT, buttonsViewHeight, 0, 150));
            // The separator only grows to the corner radius here. It stays invisible until the
            // third stage fades it in at full height.
            arrayList2.add(ViewAnimations.createAnimator(bottomSeparator, ViewProperty.HEIGHT, 0, dimension, 150));
            AnimationQueueItem animationQueueItem2 = new AnimationQueueItem(arrayList2, createExpandSecondCallback(MainMenuAnimator.this, list, 1));
            queue.offer(animationQueueItem2);
            List arrayList3 = new ArrayList();
            arrayList3.add(ViewAnimations.createAnimator(bottomSeparator, alphaProperty, 0, 1, 150));
            AnimationQueueItem animationQueueItem3 = new AnimationQueueItem(arrayList3, createExpandThirdCallback(MainMenuAnimator.this, list, 2));
            queue.offer(animationQueueItem3);
            return queue;
        }

        public Queue buildCollapseAnimations(List list) {
            return getStateAnimations(MainMenuAnimator.this).buildCollapseQueue(list);

        }

        /**
         * Two stages. All three views fade out first, then their heights change.
         */
        public final Queue buildCollapseAnimationsExtra(List list) {
            Queue queue = new LinkedList();
            View view = getContentGroup(MainMenuAnimator.this).getChildAt(0);
            View view2 = getDraraRexView(MainMenuAnimator.this).getChildAt(0);
            View view3 = getBottomSheet(MainMenuAnimator.this);
            List arrayList = new ArrayList();
            arrayList.add(ViewAnimations.createAnimator(view, ViewProperty.ALPHA, 1, 0, 150));
            arrayList.add(ViewAnimations.createAnimator(view2, ViewProperty.ALPHA, 1, 0, 150));
            arrayList.add(ViewAnimations.createAnimator(view3, ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(arrayList, createCollapseFirstCallback(MainMenuAnimator.this, list, 0));
            queue.offer(item);
            List arrayList2 = new ArrayList();
            View view4 = getContentGroup(MainMenuAnimator.this);
            View view5 = getDraraRexView(MainMenuAnimator.this);
            View view6 = getBottomGroup(MainMenuAnimator.this);
            // The content ends at the collapse top minus the collapse offset, while crew types and
            // the bottom group shrink to 0.
            arrayList2.add(ViewAnimations.createAnimator(view4, ViewProperty.HEIGHT, getContentGroup(MainMenuAnimator.this).getMeasuredHeight(), getCollapseTop(MainMenuAnimator.this) - getCollapseOffset(MainMenuAnimator.this), 150));
            arrayList2.add(ViewAnimations.createAnimator(view5, ViewProperty.HEIGHT, getDraraRexView(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            arrayList2.add(ViewAnimations.createAnimator(view6, ViewProperty.HEIGHT, getBottomGroup(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(arrayList2, createCollapseSecondCallback(MainMenuAnimator.this, list, 1));
            queue.offer(item2);

            return queue;
        }

        public Queue buildStopsListSteps(List list) {
            return getAnimationBuilder(MainMenuAnimator.this).buildStopsListAnimations(list);
        }

        /**
         * Three stages. Stage one fades out, stage two moves heights, and stage three fades the
         * separator in, plus the sheet in BUS_SELECTED.
         */
        public final Queue buildStopsListAnimations(List list) {
            Queue queue = new LinkedList();
            // In the buses group the whole bottom sheet fades out; otherwise only its additional
            // group does.
            boolean enabled = DraraRexManager.getInstance().isBusesGroup();
            boolean orderFlowEnabled = isOrderFlowActive();
            List arrayList = new ArrayList();
            boolean crewTypeEnabled = isCrewAvailable();
            arrayList.add(ViewAnimations.createAnimator(getContentGroup(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 1, 0, 150));
            if (crewTypeEnabled) {
                arrayList.add(ViewAnimations.createAnimator(getMenuButtons(MainMenuAnimator.this), ViewProperty.ALPHA, 1, 0, 150));
            }
            if (enabled) {
                arrayList.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewProperty.ALPHA, 1, 0, 150));
            } else {
                arrayList.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem item = new AnimationQueueItem(arrayList, createStopsFirstCallback(MainMenuAnimator.this, list, 0));
            queue.offer(item);

            List arrayList2 = new ArrayList();
            View additionalGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            View line = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int dimension = (int) getApproxHeightResources(MainMenuAnimator.this).getDimension(R.dimen.additional_buttons_approximate_height);
            int dimension2 = (int) getPrimaryCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            int dimension3 = (int) getMediumMarginResources(MainMenuAnimator.this).getDimension(R.dimen.medium_margin);
            // The corner radius applies only in SHOW_STOPS_LIST. The header panel then collapses
            // from it while the content's start height includes it, so the content absorbs the
            // header's space.
            int dimension4 = getState(MainMenuAnimator.this) == OrderScreen.SHOW_STOPS_LIST ? (int) getMainScreenResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius) : 0;
            if (getState(MainMenuAnimator.this) == OrderScreen.SHOW_STOPS_LIST) {
                arrayList2.add(ViewAnimations.createAnimator(getHeaderPanel(MainMenuAnimator.this), ViewProperty.HEIGHT, dimension4, 0, 150));
            }
            // Target is the stops list top minus its offset, plus a medium margin, minus the full
            // sheet height.
            arrayList2.add(ViewAnimations.createAnimator(getContentGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getContentGroup(MainMenuAnimator.this).getMeasuredHeight() + dimension4, (getStopsListTop(MainMenuAnimator.this) - getStopsListOffset(MainMenuAnimator.this)) + dimension3 - getFullSheetHeight(), 150));
            if (crewTypeEnabled) {
                arrayList2.add(ViewAnimations.createAnimator(getDraraRexView(MainMenuAnimator.this), ViewProperty.HEIGHT, getDraraRexView(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            arrayList2.add(ViewAnimations.createAnimator(additionalGroup, ViewProperty.HEIGHT, dimension, 0, 150));
            if (orderFlowEnabled) {
                // The start height drops by the octa_2 margin in VEHICLE_SHARING and by the micro
                // margin otherwise. It runs only while the order flow is active.
                arrayList2.add(ViewAnimations.createAnimator(getBottomGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getBottomGroup(MainMenuAnimator.this).getMeasuredHeight() - ((int) (getState(MainMenuAnimator.this) == OrderScreen.VEHICLE_SHARING ? getOctaMarginResources(MainMenuAnimator.this).getDimension(R.dimen.octa_2_margin) : getMicroMarginResources(MainMenuAnimator.this).getDimension(R.dimen.micro_margin))), getFullSheetHeight(), 150));
                arrayList2.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewProperty.HEIGHT, getBottomGroup(MainMenuAnimator.this).getMeasuredHeight(), getFullSheetHeight(), 150));
            }
            arrayList2.add(ViewAnimations.createAnimator(line, ViewProperty.HEIGHT, 0, dimension2, 150));
            // In BUS_SELECTED the bottom group and sheet also grow to the full sheet height, from
            // their laid-out rather than measured heights.
            if (getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED) {
                arrayList2.add(ViewAnimations.createAnimator(getBottomGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getBottomGroup(MainMenuAnimator.this).getHeight(), getFullSheetHeight(), 150));
                arrayList2.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewProperty.HEIGHT, getBottomSheet(MainMenuAnimator.this).getHeight(), getFullSheetHeight(), 150));
            }
            AnimationQueueItem item3 = new AnimationQueueItem(arrayList2, createStopsSecondCallback(MainMenuAnimator.this, list, 1));
            queue.offer(item3);

            List arrayList3 = new ArrayList();
            // The bottom sheet is faded back in only for BUS_SELECTED; in other states it keeps
            // the alpha the first stage left.
            if (getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED) {
                arrayList3.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewProperty.ALPHA, 0, 1, 150));
            }
            arrayList3.add(ViewAnimations.createAnimator(line, ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem item4 = new AnimationQueueItem(arrayList3, createStopsThirdCallback(MainMenuAnimator.this, list, 2));
            queue.offer(item4);
            return queue;
        }

        /**
         * Two stages. Stage one fades out the content child and the additional group; stage two
         * swaps heights between the bottom group, content and header panel.
         */
        public Queue buildVehicleAnimations(List list) {
            Queue queue = new LinkedList();
            List arrayList = new ArrayList();
            arrayList.add(ViewAnimations.createAnimator(getContentGroup(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 1, 0, 150));
            arrayList.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(arrayList, createVehicleFirstCallback(MainMenuAnimator.this, list, 0));
            queue.offer(item);

            List arrayList2 = new ArrayList();
            int dimension = (int) getMainCornerResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);
            // The content grows by the bottom group's height minus the corner radius, and the
            // header panel takes the radius. For example, content 500 and bottom 200 with radius
            // 24 end as 676 + 0 + 24, keeping the 700 total.
            arrayList2.add(ViewAnimations.createAnimator(getContentGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getContentGroup(MainMenuAnimator.this).getMeasuredHeight(), getContentGroup(MainMenuAnimator.this).getMeasuredHeight() + getBottomGroup(MainMenuAnimator.this).getMeasuredHeight() - dimension, 150));
            arrayList2.add(ViewAnimations.createAnimator(getBottomGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getBottomGroup(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            arrayList2.add(ViewAnimations.createAnimator(getHeaderPanel(MainMenuAnimator.this), ViewProperty.HEIGHT, 0, dimension, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(arrayList2, createVehicleSecondCallback(MainMenuAnimator.this, list, 1));
            queue.offer(item2);

            return queue;
        }

        /**
         * Two stages. Stage one fades out the crew types child; stage two sets the header panel to
         * the corner radius and the content to the bus top minus its offset.
         */
        public Queue buildBusAnimations(List list) {
            Queue queue = new LinkedList();
            List arrayList = new ArrayList();
            arrayList.add(ViewAnimations.createAnimator(getDraraRexView(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(arrayList, createBusFirstCallback(MainMenuAnimator.this, list, 0));
            queue.offer(item);

            List arrayList2 = new ArrayList();
            int dimension = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            arrayList2.add(ViewAnimations.createAnimator(getHeaderPanel(MainMenuAnimator.this), ViewProperty.HEIGHT, getHeaderPanel(MainMenuAnimator.this).getHeight(), dimension, 150));
            arrayList2.add(ViewAnimations.createAnimator(getContentGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getContentGroup(MainMenuAnimator.this).getMeasuredHeight(), getBusTop(MainMenuAnimator.this) - getBusOffset(MainMenuAnimator.this), 150));
            // Crew types collapse only in BUS_SELECTED; in other states they keep their height.
            if (getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED) {
                arrayList2.add(ViewAnimations.createAnimator(getDraraRexView(MainMenuAnimator.this), ViewProperty.HEIGHT, getDraraRexView(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            arrayList2.add(ViewAnimations.createAnimator(getBottomGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getBottomGroup(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(arrayList2, createBusSecondCallback(MainMenuAnimator.this, list, 1));
            queue.offer(item2);

            return queue;
        }

        /**
         * Three stages. Stage one fades out the content, stage two opens the bottom group to the
         * auction height, and stage three fades the sheet and separator in.
         */
        public final Queue buildAuctionAnimations(List list) {
            Queue queue = new LinkedList();
            List arrayList = new ArrayList();
            View view = getContentGroup(MainMenuAnimator.this).getChildAt(0);
            ViewProperty alphaProperty = ViewProperty.ALPHA;
            arrayList.add(ViewAnimations.createAnimator(view, alphaProperty, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(arrayList, createAuctionFirstCallback(MainMenuAnimator.this, list, 0));
            queue.offer(item);

            List arrayList2 = new ArrayList();
            View bottomLine = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int dimension = (int) getNormalMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin);
            int dimension2 = (int) getAuctionCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            int dimension3 = (int) getAuctionHeightResources(MainMenuAnimator.this).getDimension(R.dimen.auction_view_height);
            arrayList2.add(ViewAnimations.createAnimator(getContentGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, getContentGroup(MainMenuAnimator.this).getMeasuredHeight(), getAuctionTop(MainMenuAnimator.this) - getAuctionOffset(MainMenuAnimator.this) - dimension - dimension3 - dimension2, 150));
            arrayList2.add(ViewAnimations.createAnimator(bottomLine, ViewProperty.HEIGHT, 0, dimension2, 150));
            // The bottom group grows by exactly the amount removed from the content target above.
            // For example, margin 16, auction view 120 and corner radius 16 give 152 for each.
            int totalY = dimension + dimension3 + dimension2;
            // On SDK 36 and above the navigation bar height is added to the bottom group only, so
            // it grows past the content's shrink by that height.
            if (Build.VERSION.SDK_INT >= 36) {
                totalY += ScreenUtils.getNavigationBarHeight(getAuctionContext(MainMenuAnimator.this));
            }
            arrayList2.add(ViewAnimations.createAnimator(getBottomGroup(MainMenuAnimator.this), ViewProperty.HEIGHT, 0, totalY, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(arrayList2, createAuctionSecondCallback(MainMenuAnimator.this, list, 1));
            queue.offer(item2);

            List arrayList3 = new ArrayList();
            arrayList3.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), alphaProperty, 0, 1, 150));
            arrayList3.add(ViewAnimations.createAnimator(bottomLine, alphaProperty, 0, 1, 150));
            AnimationQueueItem item3 = new AnimationQueueItem(arrayList3, createAuctionThirdCallback(MainMenuAnimator.this, list, 2));
            queue.offer(item3);

            return queue;
        }

    }

}
