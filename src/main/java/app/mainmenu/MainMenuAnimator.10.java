package app.mainmenu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.map.descriptor.OrderScreen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Builds the queued animation steps for the main menu's state transitions:
 * fading content out, resizing the containers and fading content back in.
 */
public class MainMenuAnimator extends BaseAnimationHelper {

    /**
     * Public and final, so the views and helpers are fixed at construction and shared with the
     * step builders below.
     */
    public final ViewGroup bottomGroup;
    public final ViewGroup bottomPanel;
    public final ViewGroup draraRexView;
    public final MenuSelectCrewTypeView headerPanel;
    public final MainMenuTabsView bottomSheet;
    public final View rootView;
    public final MainMenuTabsAndButtonView menuState;
    public final AnimationBuilder animationBuilder;
    public final AnimationSteps collapseTransition;

    /**
     * Each builder returns an ordered queue of steps. The animators inside one step share a 150 ms
     * duration, and each step carries a dispatch callback built from the same views list.
     */
    public class AnimationSteps {

        /**
         * Fades out the content, crew types and bottom views, then shrinks their containers.
         */
        public Queue openAnimations(List views) {
            // All start heights below are read once, when the queue is built. The first step
            // changes only alpha, so those measured heights still hold when the resize step
            // starts.
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            // Only child 0 is faded, not the container itself, so the container's height can
            // change in the next step while its content is invisible. Each container must have a
            // child at index 0, because ViewGroup.getChildAt returns null for a missing index.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            // The index given to each dispatch call (0, 1, 2) matches the step's position in the
            // queue. Keep the two in sync if a step is inserted or removed.
            animationQueue.offer(new AnimationQueueItem(animations, dispatchDefaultFirst(MainMenuAnimator.this, views, 0)));

            animations = new ArrayList<>();

            // getDimension returns pixels as a float, and the cast truncates it, so 16.75 becomes
            // 16.
            int margin = (int) getMediumMarginResources(MainMenuAnimator.this).getDimension(R.dimen.medium_margin);
            // Content target = collapsed height - collapsed offset + medium margin. For example,
            // 600 - 100 + 16 gives 516. The other containers collapse to 0.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getCollapsedHeight(MainMenuAnimator.this) - getCollapsedOffset(MainMenuAnimator.this) + margin, 150));

            animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchDefaultSecond(MainMenuAnimator.this, views, 1)));
            return animationQueue;
        }

        /**
         * Fades out the content, resizes the containers to the bottom sheet height, then fades the sheet back in.
         */
        public Queue closeAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int separatorMargin = (int) getSeparatorMarginResources(MainMenuAnimator.this).getDimension(R.dimen.medium_margin);
            int separatorCornerRadius = (int) getSeparatorCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchCloseFirst(MainMenuAnimator.this, views, 0)));
            animations = new ArrayList<>();

            // Content target = open height - open offset - full sheet height + separator margin.
            // For example, 1200 - 100 - 300 + 16 gives 816. The bottom view and the sheet below
            // grow to the full sheet height, so the content gives up that space.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getOpenHeight(MainMenuAnimator.this) - getOpenOffset(MainMenuAnimator.this) - MainMenuAnimator.this.getFullSheetHeight() + separatorMargin, 150));

            animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(), MainMenuAnimator.this.getFullSheetHeight(), 150));
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getBottomSheet(MainMenuAnimator.this).getMeasuredHeight(), MainMenuAnimator.this.getFullSheetHeight(), 150));
            // The separator grows to the corner radius while it is still invisible from step one.
            // It is faded back in only in the last step.
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchCloseSecond(MainMenuAnimator.this, views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchCloseThird(MainMenuAnimator.this, views, 2)));
            return animationQueue;
        }

        public Queue defaultAnimations(List views) {
            return createStateDependentTransition(views);
        }
    }

    /**
     * Builds the queues for the bottom sheet's panel, extra group and special transport
     * transitions. Heights and state are read at build time.
     */
    public class StateAnimations {

        public StateAnimations() {}

        /**
         * The static helpers take the StateAnimations instance explicitly and only delegate to it.
         */
        public static Queue stateSequenceOf(StateAnimations stateAnimations, List views) {
            return stateAnimations.stateSequence(views);
        }

        public static Queue selectingJaldaToOf(StateAnimations stateAnimations, List views) {
            return stateAnimations.selectingJaldaToAnimations(views);
        }

        public static Queue slideSequenceOf(StateAnimations stateAnimations, List views) {
            return stateAnimations.slideSequence(views);
        }

        public final Queue stateSequence(List views) {
            return getAnimationSteps(MainMenuAnimator.this).buildStateSequence(views);
        }

        public final Queue slideSequence(List views) {
            return getAnimationSteps(MainMenuAnimator.this).buildSlideSequence(views);
        }

        public Queue buttonsPanelAnimations(List views) {
            Queue animationQueue = new LinkedList<>();

            View additionalActionsView = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            int additionalActionsHeight = getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight();
            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();

            int slideOffset = (int) getGroupCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            boolean isPhoneAvailable = MainMenuAnimator.this.hasCrewPhone();
            View actionButton = getBottomSheet(MainMenuAnimator.this).getButtonContainer();
            // The button height is captured before step two shrinks the button to 0. The content
            // target adds it back.
            int actionButtonHeight = actionButton.getHeight();
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            // The extra actions fade out only while the order flow is active. Step two still
            // collapses their height in every case.
            if (MainMenuAnimator.this.isOrderFlowActive()) {
                animations.add(ViewAnimations.createAnimator(additionalActionsView, ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            }
            if (isPhoneAvailable) {
                animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            }
            animations.add(ViewAnimations.createAnimator(actionButton, ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchButtonsFirst(MainMenuAnimator.this, views, 0)));
            animations = new ArrayList<>();

            // Content target = expanded height - expanded offset - full sheet height - max(crew
            // types height, menu buttons height) + action button height + slide offset, plus the
            // menu buttons height when no crew phone is available. For example, 1400 - 100 - 300 -
            // max(200, 150) + 56 + 24 gives 880. Without a phone, adding 150 gives 1030.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getExpandedHeight(MainMenuAnimator.this) - getExpandedOffset(MainMenuAnimator.this) - MainMenuAnimator.this.getFullSheetHeight() - Math.max(getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), ViewAnimations.measureHeight(getMenuButtons(MainMenuAnimator.this))) + actionButtonHeight + slideOffset + (isPhoneAvailable ? 0 : ViewAnimations.measureHeight(getMenuButtons(MainMenuAnimator.this))), 150));

            animations.add(ViewAnimations.createAnimator(additionalActionsView, ViewAnimations.ViewProperty.HEIGHT, additionalActionsHeight, 0, 150));

            animations.add(ViewAnimations.createAnimator(actionButton, ViewAnimations.ViewProperty.HEIGHT, actionButton.getHeight(), 0, 150));
            animationQueue.offer(new AnimationQueueItem(animations, dispatchButtonsSecond(MainMenuAnimator.this, views, 1)));
            animations = new ArrayList<>();

            // Mirrors the condition at the fade-out. The crew types child is faded back in only
            // when it was faded out.
            if (isPhoneAvailable) {
                animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            }
            animations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchButtonsThird(MainMenuAnimator.this, views, 2)));
            return animationQueue;
        }

        /**
         * Moves the extra group's height into the content area. It also hides the draggable
         * container and shows the separator.
         */
        public Queue expandAdditionalGroup(List views) {
            Queue animationQueue = new LinkedList<>();

            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int separatorCornerRadius = (int) getExpandCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            int contentCornerRadius = (int) getExpandMainCornerResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchExpandFirst(MainMenuAnimator.this, views, 0)));
            animations = new ArrayList<>();

            // Content target = current height + extra group height + content corner radius - small
            // margin - separator corner radius. For example, 500 + 120 + 24 - 8 - 16 gives 620.
            // These terms match the animators below: the group shrinks to 0, the draggable
            // container shrinks by the content corner radius, and the separator grows by its
            // corner radius.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getContentContainer(MainMenuAnimator.this).getMeasuredHeight() + getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() + contentCornerRadius - ((int) getExpandMarginResources(MainMenuAnimator.this).getDimension(R.dimen.small_margin)) - separatorCornerRadius, 150));
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight(), 0, 150));
            // Height and alpha of the draggable container run in the same step, so it shrinks and
            // fades together.
            animations.add(ViewAnimations.createAnimator(getDraggableContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, contentCornerRadius, 0, 150));
            animations.add(ViewAnimations.createAnimator(getDraggableContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.ALPHA, (int) 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(animations, dispatchExpandSecond(MainMenuAnimator.this, views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            animationQueue.offer(new AnimationQueueItem(animations, dispatchExpandThird(MainMenuAnimator.this, views, 2)));
            return animationQueue;
        }

        /**
         * Like expandAdditionalGroup, but it leaves the draggable container and small margin
         * alone.
         */
        public Queue collapseAdditionalGroup(List views) {
            Queue animationQueue = new LinkedList<>();

            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int separatorCornerRadius = (int) getCollapseCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchCollapseFirst(MainMenuAnimator.this, views, 0)));
            animations = new ArrayList<>();

            // Content target = current height + extra group height - separator corner radius. For
            // example, 500 + 120 - 16 gives 604, which balances the group going to 0 and the
            // separator growing by 16.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getContentContainer(MainMenuAnimator.this).getMeasuredHeight() + getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() - separatorCornerRadius, 150));

            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(animations, dispatchCollapseSecond(MainMenuAnimator.this, views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 0, (int) 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchCollapseThird(MainMenuAnimator.this, views, 2)));
            return animationQueue;
        }

        /**
         * The special transport state is read again at each check. All checks happen while the
         * queue is built, so every step uses the same state.
         */
        public final Queue selectingJaldaToAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            // The whole bottom sheet fades out here, not just its child, and it fades back in as a
            // whole in the last step.
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(animations, dispatchSelectingFirst(MainMenuAnimator.this, views, 0)));
            animations = new ArrayList<>();

            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int cornerRadius = (int) getSelectingCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            // Content target = selecting height - selecting offset - bottom view container height.
            // In the special transport state it also subtracts the corner radius and adds the
            // extra group height. For example, 1400 - 100 - 300 - 16 + 120 gives 1104, or 1000
            // outside that state.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getSelectingHeight(MainMenuAnimator.this) - getSelectingOffset(MainMenuAnimator.this) - getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight() - (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? cornerRadius : 0) + (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() : 0), 150));
            if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight(), 0, 150));
                animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, cornerRadius, 150));
            }
            // The crew types container collapses only when a crew is available. Otherwise its
            // height is left as it is.
            if (MainMenuAnimator.this.isCrewAvailable()) {
                animations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(animations, dispatchSelectingSecond(MainMenuAnimator.this, views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, dispatchSelectingThird(MainMenuAnimator.this, views, 2)));
            return animationQueue;
        }

        /**
         * Returns two steps only. The content child stays faded out after this queue ends.
         */
        public Queue addingJaldaToAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int mainContentCorners = (int) getMainCornerResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);

            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, (int) 1, (int) 0, 150));
            animationQueue.offer(new AnimationQueueItem(animations, dispatchAddingFirst(MainMenuAnimator.this, views, 0)));
            animations = new ArrayList<>();

            int cornerRadius = (int) getBottomCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            int mrgSmall = (int) getSmallMarginResources(MainMenuAnimator.this).getDimension(R.dimen.small_margin);

            // Content target = current height + bottom corner radius - extra group height. In the
            // adding state it also subtracts the main content corner radius and adds the small
            // margin. For example, 500 + 16 - 24 + 8 - 120 gives 380, or 500 + 16 - 120 gives 396
            // in other states.
            animations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getContentContainer(MainMenuAnimator.this).getMeasuredHeight() + cornerRadius - (getState(MainMenuAnimator.this) == OrderScreen.ADDING_SPECIAL_TRANSPORT ? mainContentCorners : 0) + (getState(MainMenuAnimator.this) != OrderScreen.ADDING_SPECIAL_TRANSPORT ? 0 : mrgSmall) - ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup()), 150));

            // The group starts from 0, so its target comes from measureHeight rather than its
            // current measured height.
            animations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, 0, ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup()), 150));
            // The separator shrinks from the corner radius to 0, the reverse of the collapse and
            // selecting builders. That radius is returned to the content target above.
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, cornerRadius, 0, 150));
            // Only in the adding state does the draggable container grow back to the main corner
            // radius and fade in. This matches the corner radius subtracted from the content
            // target.
            if (getState(MainMenuAnimator.this) == OrderScreen.ADDING_SPECIAL_TRANSPORT) {
                animations.add(ViewAnimations.createAnimator(getDraggableContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, 0, mainContentCorners, 150));
                animations.add(ViewAnimations.createAnimator(getDraggableContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.ALPHA, (int) 0, (int) 1, 150));
            }

            animationQueue.offer(new AnimationQueueItem(animations, dispatchAddingSecond(MainMenuAnimator.this, views, 1)));
            return animationQueue;
        }
    }
}
