package app.mainmenu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;

import app.map.descriptor.OrderScreen;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Animation helper for main menu state transitions.
 */
public class MainMenuAnimator extends BaseAnimationHelper {

    public View headerView, footerView;
    public int dragOffset;
    public final View rootView;
    public final ViewGroup contentGroup;
    public final ViewGroup bottomGroup;
    public final ViewGroup draraRexView;
    public final ViewGroup bottomPanel;
    public final MainMenuTabsView bottomSheet;
    public final MainMenuTabsAndButtonView menuState;

    public final AnimationPlayer animationPlayer;

    /**
     * Builds the animation queues for the main menu state changes. Each queue item is one cycle of
     * 150 ms animators that run together, and items run in queue order. The step index passed to
     * each dispatch call matches the item's position in the queue. The class is an inner class so
     * it can reach the outer animator's views.
     */
    public class StateAnimations {

        public Queue createSimpleTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            cycle1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (MainMenuAnimator.this.isOrderFlowActive()) {
                cycle1.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            if (separator.getVisibility() != View.GONE) {
                cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, dispatchStep1(MainMenuAnimator.this, listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int invoiceMargin = (int) getInvoiceResources(MainMenuAnimator.this).getDimension(R.dimen.invoice_request_top_margin);
            int stopsMargin = (int) getMainScreenResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);
            // Heights are sampled when the queue is built, before any cycle runs, so they reflect
            // the layout at that moment.
            int contentHeight = getContentContainer(MainMenuAnimator.this).getMeasuredHeight();
            // The new content height is the available height minus the invoice margin, bottom
            // value, stops margin and measured additional group. For example 1000 - 24 - 80 - 16 -
            // 120 = 760.
            int newContentHeight = getAvailableHeight(MainMenuAnimator.this) - invoiceMargin - getBottomValue(MainMenuAnimator.this) - stopsMargin - getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight();
            cycle2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, contentHeight, newContentHeight, 150));
            // Same visibility check as in the first cycle. A separator that is GONE is neither
            // faded nor shrunk.
            if (separator.getVisibility() != View.GONE) {
                int separatorHeight = (int) getScreenResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
                cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, separatorHeight, 0, 150));

            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, dispatchStep2(MainMenuAnimator.this, listeners, 1));
            queue.offer(qItem2);

            return queue;
        }

        public final Queue createSeparatorTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            cycle1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, dispatchStep7(MainMenuAnimator.this, listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int additionalGroupMeasuredHeight = ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this));
            // The content shrinks by the bottom sheet's full measured height, which the bottom
            // container takes over in the same cycle.
            cycle2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getContentContainer(MainMenuAnimator.this).getMeasuredHeight() - additionalGroupMeasuredHeight, 150));
            // The bottom container is collapsed first so the next animator can grow it from 0 to
            // the bottom sheet's measured height.
            ViewAnimations.collapseHeight(getBottomViewContainer(MainMenuAnimator.this));
            cycle2.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, 0, ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this)), 150));

            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, dispatchStep8(MainMenuAnimator.this, listeners, 1));
            queue.offer(qItem2);

            List cycle3 = new ArrayList<>();
            // Both the separator and the bottom sheet fade in from 0 only after the height change
            // has finished.
            cycle3.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getBottomSeparator(), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            cycle3.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, dispatchStep9(MainMenuAnimator.this, listeners, 2));
            queue.offer(qItem3);

            return queue;
        }

        public final Queue createAdditionalGroupTransition(List listeners) {
            Queue queue = new LinkedList<>();

            View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int margin = (int) getSectionResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            if (getState(MainMenuAnimator.this) == OrderScreen.SHOW_STOPS_LIST) {
                // the value is not used
                getStopsResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);
            }

            List cycle1 = new ArrayList<>();
            // Read once when the queue is built. A change in order flow while the queue plays does
            // not alter which animators run.
            boolean additionalGroupVisible = MainMenuAnimator.this.isOrderFlowActive();
            cycle1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            View target = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            if (additionalGroupVisible) {
                cycle1.add(ViewAnimations.createAnimator(target, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            if (separator.getVisibility() == View.GONE) {
                cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, dispatchStep3(MainMenuAnimator.this, listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int approximateNewAdditionalHeight = (int) getButtonsResources(MainMenuAnimator.this).getDimension(R.dimen.additional_buttons_approximate_height);
            // The content shrinks by the approximate height only when the additional group is
            // shown. Otherwise this cycle contains just a no-op height animator.
            cycle2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getContentContainer(MainMenuAnimator.this).getMeasuredHeight() - (additionalGroupVisible ? approximateNewAdditionalHeight : 0), 150));
            if (additionalGroupVisible) {
                cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, margin, 0, 150));
                cycle2.add(ViewAnimations.createAnimator(target, ViewAnimations.ViewProperty.HEIGHT, 0, approximateNewAdditionalHeight, 150));
                // The bottom sheet grows by the approximate height less the margin the separator
                // gives up. With 120 and 16, it grows by 104 px.
                cycle2.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getBottomSheet(MainMenuAnimator.this).getMeasuredHeight(), getBottomSheet(MainMenuAnimator.this).getMeasuredHeight() + approximateNewAdditionalHeight - margin, 150));
            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, dispatchStep4(MainMenuAnimator.this, listeners, 1));
            queue.offer(qItem2);

            // The third item exists only when the group is shown, so this queue has two or three
            // items. The dispatch indices stay 0, 1, 2 in order.
            if (additionalGroupVisible) {
                List cycle3 = new ArrayList<>();
                cycle3.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
                cycle3.add(ViewAnimations.createAnimator(target, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
                AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, dispatchStep5(MainMenuAnimator.this, listeners, 2));
                queue.offer(qItem3);
            }

            return queue;
        }

        public final Queue createStateDependentTransition(List listeners) {
            Queue queue = new LinkedList<>();

            View bottomView = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            int buttonsHeight = getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight();
            View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int cornerRadius = (int) getBottomResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            List cycle1 = new ArrayList<>();
            cycle1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, dispatchStep17(MainMenuAnimator.this, listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            // Total height minus top offset, smallest margin, bottom container and buttons height,
            // plus the corner radius the separator gives up. For example 1000 - 50 - 4 - 80 - 120
            // + 16 = 762.
            int newContentHeight = getTotalHeight(MainMenuAnimator.this) - getTopOffset(MainMenuAnimator.this) - (int) getSmallMarginResources(MainMenuAnimator.this).getDimension(R.dimen.smallest_margin)
                    - getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight() - buttonsHeight + cornerRadius;
            cycle2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), newContentHeight, 150));
            // The additional group grows from 0 to the buttons height but stays transparent unless
            // the third cycle runs.
            cycle2.add(ViewAnimations.createAnimator(bottomView, ViewAnimations.ViewProperty.HEIGHT, 0, buttonsHeight, 150));
            // The separator ends at height 0 and alpha 0. No later cycle in this queue restores
            // it.
            cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, cornerRadius, 0, 150));
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, dispatchInputResize(MainMenuAnimator.this, listeners, 1));
            queue.offer(qItem2);

            // only input states fade the additional group back in
            if (getState(MainMenuAnimator.this) != OrderScreen.ADDING_COMMENT && getState(MainMenuAnimator.this) != OrderScreen.ADDING_PHONE
                    && getState(MainMenuAnimator.this) != OrderScreen.CODE_INPUT && getState(MainMenuAnimator.this) != OrderScreen.BONUS_SELECT) {
                return queue;
            }
            List cycle3 = new ArrayList<>();
            cycle3.add(ViewAnimations.createAnimator(bottomView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, dispatchInputReveal(MainMenuAnimator.this, listeners, 2));
            queue.offer(qItem3);

            return queue;
        }

        public final Queue createExpandTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            boolean additionalGroupVisible = MainMenuAnimator.this.isOrderFlowActive();
            cycle1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (additionalGroupVisible) {
                cycle1.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int cornerRadius = (int) getSeparatorResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, dispatchExpandStart(MainMenuAnimator.this, listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            boolean crewAvailable = MainMenuAnimator.this.isCrewAvailable();
            View additionalGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            // Uses the larger of the group's measured height and the buttons height, so a group
            // that is still unmeasured or collapsed still expands to the buttons height.
            int additionalHeight = Math.max(additionalGroup.getMeasuredHeight(), getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight());
            int mainCornerRadius = (int) getMenuContext(MainMenuAnimator.this).getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) getMenuMarginContext(MainMenuAnimator.this).getResources().getDimension(R.dimen.micro_margin);
            int upperHeight = Math.max(getUpperContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    ViewAnimations.measureHeight(getTopMenuView(MainMenuAnimator.this)));
            // With crew available: expanded height minus offset minus upper height minus corner
            // radius plus micro margin. For example 1200 - 100 - 300 - 16 + 4 = 788. Without crew:
            // only the bottom view container height is taken off, so 1200 - 100 - 200 = 900.
            int newContentHeight = getExpandedHeight(MainMenuAnimator.this) - getExpandedOffset(MainMenuAnimator.this) - (!crewAvailable ? getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight() : upperHeight)
                    - (!crewAvailable ? 0 : mainCornerRadius) + (!crewAvailable ? 0 : microMargin);
            // The start value is the current content height plus the additional height, not the
            // measured height alone. With a 600 px container and a 120 px group, the content
            // animates from 720 px.
            cycle2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight() + additionalHeight, newContentHeight, 150));
            cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, 0, cornerRadius, 150));
            if (additionalGroupVisible) {
                cycle2.add(ViewAnimations.createAnimator(additionalGroup, ViewAnimations.ViewProperty.HEIGHT, 0, additionalHeight, 150));
            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, dispatchExpandResize(MainMenuAnimator.this, listeners, 1));
            queue.offer(qItem2);

            List cycle3 = new ArrayList<>();
            // This cycle always fades in both the separator and the additional group, whatever
            // additionalGroupVisible was.
            cycle3.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            cycle3.add(ViewAnimations.createAnimator(additionalGroup, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, dispatchExpandReveal(MainMenuAnimator.this, listeners, 2));
            queue.offer(qItem3);

            return queue;
        }

        public final Queue createCollapseTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            boolean crewAvailable = MainMenuAnimator.this.isCrewAvailable();
            cycle1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (crewAvailable) {
                cycle1.add(ViewAnimations.createAnimator(getUpperContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, dispatchCollapseStart(MainMenuAnimator.this, listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int mainCornerRadius = (int) getCollapseContext(MainMenuAnimator.this).getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) getCollapseMarginContext(MainMenuAnimator.this).getResources().getDimension(R.dimen.micro_margin);
            int upperHeight = Math.max(getUpperContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    ViewAnimations.measureHeight(getTopMenuView(MainMenuAnimator.this)));
            int holderHeight;
            // A missing holder view is treated as height 0.
            if (getTopMenuView(MainMenuAnimator.this).getSuperHolderView() != null) {
                holderHeight = getTopMenuView(MainMenuAnimator.this).getSuperHolderView().getHeight();
            } else {
                holderHeight = 0;
            }
            // The holder and normal margin are subtracted only when crew is available and the
            // holder has a height. A null holder counts as 0. For example 300 - 120 - 16 = 164;
            // otherwise the full upper height is used.
            int visibleUpperHeight = crewAvailable && holderHeight > 0 ? upperHeight - holderHeight - (int) getNormalMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin) : upperHeight;
            // Same shape as the expand formula, but with the bond margin also subtracted when crew
            // is available and the visible upper height used in place of the full one.
            int newContentHeight = getCollapsedHeight(MainMenuAnimator.this) - getCollapsedOffset(MainMenuAnimator.this)
                    - (crewAvailable ? (int) getBondMarginResources(MainMenuAnimator.this).getDimension(R.dimen.main_menu_top_bond_margin) : 0)
                    - (!crewAvailable ? getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight() : visibleUpperHeight) - (!crewAvailable ? 0 : mainCornerRadius) + (!crewAvailable ? 0 : microMargin);
            cycle2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), newContentHeight, 150));
            // The upper container collapses to 0 only when crew is available. This queue has two
            // items and fades nothing back in.
            if (crewAvailable) {
                cycle2.add(ViewAnimations.createAnimator(getUpperContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT,
                        getUpperContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, dispatchCollapseResize(MainMenuAnimator.this, listeners, 1));
            queue.offer(qItem2);

            return queue;
        }
    }
}
