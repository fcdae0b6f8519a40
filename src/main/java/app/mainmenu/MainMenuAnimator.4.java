package app.mainmenu;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.map.descriptor.OrderScreen;
import app.order.OrderFacade;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Animation helper for the main menu panel. Sequences read measured and laid-out heights when they
 * are built, so build them after the views have been measured; before that these heights read as
 * 0.
 */
public class MainMenuAnimator extends BaseAnimationHelper {

    public final View view;
    public final ViewGroup parent;
    public final ViewGroup container;
    public final MainMenuTabsAndButtonView tabsAndButtonView;
    public final MainMenuTabsView tabsView;

    public OrderScreen state = OrderScreen.NOTHING_SELECTED;

    // Builds the queues of animation steps of the main menu panel; each step runs its
    // animations together and then calls its end action.
    public class AnimationBuilder {

        /**
         * Two steps. First, fade out the content, the group while the flow is active, a separator
         * that is not GONE, and the crew types. Then resize the content to take the freed space
         * while the group, separator and crew container shrink to 0.
         */
        public Queue buildCloseSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            List firstAnimations = new ArrayList<>();
            // Read once so that the fade step and the resize step agree on whether the group is
            // animated.
            boolean flowActive = isOrderFlowActive();
            View bottomSheetGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            boolean crewAvailable = isCrewAvailable();
            firstAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (flowActive) {
                firstAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            View separatorView = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            // The same visibility check guards the separator's height animation. A separator that
            // is GONE is neither faded nor resized.
            if (separatorView.getVisibility() != View.GONE) {
                firstAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            if (crewAvailable) {
                firstAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            // The index passed to each dispatch call matches the item's position in the queue. The
            // LinkedList is used as a FIFO queue, so the order of offer calls is the order the
            // steps run.
            animationQueue.offer(new AnimationQueueItem(firstAnimations, dispatchExpandStep(MainMenuAnimator.this, endActions, 0)));
            List secondAnimations = new ArrayList<>();
            int topMargin = (int) getResourcesL(MainMenuAnimator.this).getDimension(R.dimen.invoice_request_top_margin);
            int defaultCornerRadius = (int) getResourcesM(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);
            // Taking the max keeps this at least the buttons view height, even when the group
            // measures smaller, for example 0. The same value starts the group's own height
            // animation below.
            int additionalGroupHeight = Math.max(bottomSheetGroup.getMeasuredHeight(), getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight());
            // The group's measured height is subtracted and additionalGroupHeight is added back,
            // so the content gains the height the group gives up below. With a measured height of
            // 0 and buttons of 120 the net is +120; with a measured height of 200 and buttons of
            // 120 the two group terms cancel.
            secondAnimations.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getTotalHeightN(MainMenuAnimator.this) - topMargin - getHeaderHeight(MainMenuAnimator.this) - defaultCornerRadius - getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() + additionalGroupHeight,
                    150));
            if (separatorView.getVisibility() != View.GONE) {
                secondAnimations.add(ViewAnimations.createAnimator(
                        separatorView,
                        ViewAnimations.ViewProperty.HEIGHT,
                        (int) getResourcesO(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius),
                        0,
                        150));
            }
            if (flowActive) {
                secondAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.HEIGHT, additionalGroupHeight, 0, 150));
            }
            // With multiple flags, the crew types are faded out but their container keeps its
            // height.
            if (!hasMultipleFlags() && crewAvailable) {
                secondAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(secondAnimations, dispatchSettleStep(MainMenuAnimator.this, endActions, 1)));
            return animationQueue;
        }

        /**
         * Three steps. Fade out; then resize the content and shrink the group to 0 while the
         * separator grows to the corner radius; then fade in the crew types, the bottom view and
         * the separator.
         */
        public Queue buildExpandedSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            View bottomSheetGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            int bottomSheetHeight = getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight();
            View separatorView = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int separatorCornerRadius = (int) getResourcesA(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            boolean crewAvailable = isCrewAvailable();
            List firstAnimations = new ArrayList<>();
            firstAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (isOrderFlowActive()) {
                firstAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            if (crewAvailable) {
                firstAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(firstAnimations, dispatchPreviewStep(MainMenuAnimator.this, endActions, 0)));
            List secondAnimations = new ArrayList<>();
            secondAnimations.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getAvailableHeight(MainMenuAnimator.this) - getTopOffset(MainMenuAnimator.this) - getFullSheetHeight() - Math.max(getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), ViewAnimations.measureHeight(getMenuButtons(MainMenuAnimator.this))) + (crewAvailable ? 0 : ViewAnimations.measureHeight(getMenuButtons(MainMenuAnimator.this))),
                    150));
            secondAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.HEIGHT, bottomSheetHeight, 0, 150));
            // The separator grows from 0 to the corner radius while it is still hidden. It becomes
            // visible only in the next step's fade-in.
            secondAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(secondAnimations, dispatchFinishStep(MainMenuAnimator.this, endActions, 1)));
            List thirdAnimations = new ArrayList<>();
            if (crewAvailable) {
                thirdAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            }
            thirdAnimations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            thirdAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animationQueue.offer(new AnimationQueueItem(thirdAnimations, dispatchSelectStep(MainMenuAnimator.this, endActions, 2)));
            return animationQueue;
        }

        public Queue buildSecondStepSequence(List endActions) {
            return getAnimationSteps(MainMenuAnimator.this).buildCrewTypeSelectionAnimations(endActions);
        }

        /**
         * Three steps. The crew types are not touched. The content target is the available height
         * minus the top offset and the full sheet height.
         */
        public Queue buildCollapsedSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            View bottomSheetGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            int bottomSheetHeight = getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight();
            View separatorView = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int separatorCornerRadius = (int) getResourcesG(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            List firstAnimations = new ArrayList<>();
            boolean flowActive = isOrderFlowActive();
            firstAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (flowActive) {
                firstAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(firstAnimations, dispatchRevealStep(MainMenuAnimator.this, endActions, 0)));
            List secondAnimations = new ArrayList<>();
            secondAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getContentContainer(MainMenuAnimator.this).getMeasuredHeight(), getAvailableHeightJ(MainMenuAnimator.this) - getTopOffsetK(MainMenuAnimator.this) - getFullSheetHeight(), 150));
            if (flowActive) {
                secondAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.HEIGHT, bottomSheetHeight, 0, 150));
            }
            secondAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(secondAnimations, dispatchCollapseStep(MainMenuAnimator.this, endActions, 1)));
            List thirdAnimations = new ArrayList<>();
            thirdAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animationQueue.offer(new AnimationQueueItem(thirdAnimations, dispatchHideStep(MainMenuAnimator.this, endActions, 2)));
            return animationQueue;
        }

        /**
         * Three steps: hide, resize, then fade the content, sheet and separator back in. The crew
         * types stay faded out at the end of this sequence.
         */
        public final Queue buildOpenSequence(List animationEndActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            List hideElementsAnimations = new ArrayList<>();
            hideElementsAnimations.add(
                    ViewAnimations.createAnimator(
                            getContentContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewAnimations.ViewProperty.ALPHA,
                            1,
                            0,
                            150)
            );
            // Unlike the other sequences, crew types are faded here whether or not a crew is
            // available. Their height is collapsed only when one is.
            hideElementsAnimations.add(
                    ViewAnimations.createAnimator(
                            getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewAnimations.ViewProperty.ALPHA,
                            1,
                            0,
                            150)
            );
            // The whole bottom sheet fades here, not only its additional group. The last step
            // fades it back in.
            hideElementsAnimations.add(
                    ViewAnimations.createAnimator(
                            getBottomSheet(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.ALPHA,
                            1,
                            0,
                            150)
            );

            animationQueue.offer(new AnimationQueueItem(hideElementsAnimations, dispatchOpenStep(MainMenuAnimator.this, animationEndActions, 0)));

            List buildMenuAnimations = new ArrayList<>();
            View additionalGroup = getBottomSheet(MainMenuAnimator.this).getAdditionalGroup();
            int additionalGroupHeight = Math.max(additionalGroup.getMeasuredHeight(), getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight());

            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();

            int defaultCornerRadius = (int) getResourcesJ4(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            boolean isOrderFlowActive = isOrderFlowActive();

            // The target height starts from the total height minus the offset and the bottom view.
            // It then adds the navigation bar on API level BAKLAVA and above. It subtracts the
            // corner radius unless crew sharing is off and the flow is inactive. Last, it adds
            // either the group height or the radius. With a radius of 16: sharing off and flow
            // inactive gives +16; sharing on and flow inactive gives -16 + 16 = 0; flow active
            // with a group of 120 gives -16 + 120 = +104.
            buildMenuAnimations.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getTotalHeightK(MainMenuAnimator.this) - getOffsetM(MainMenuAnimator.this) - getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight()
                            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA
                            ? ScreenUtils.getNavigationBarHeight(getMainContext(MainMenuAnimator.this)) : 0)
                            - (!OrderFacade.getInstance().isCrewSharingOn() && !isOrderFlowActive
                            ? 0
                            : defaultCornerRadius)
                            + (isOrderFlowActive
                            ? additionalGroupHeight
                            : defaultCornerRadius),
                    150));

            if (isOrderFlowActive) {
                buildMenuAnimations.add(ViewAnimations.createAnimator(additionalGroup, ViewAnimations.ViewProperty.HEIGHT, additionalGroupHeight, 0, 150));
            }
            if (isCrewAvailable()) {
                buildMenuAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            buildMenuAnimations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, defaultCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(buildMenuAnimations, dispatchOpenResizeStep(MainMenuAnimator.this, animationEndActions, 1)));

            List settingOptionsAnimations = new ArrayList<>();
            settingOptionsAnimations.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewAnimations.ViewProperty.ALPHA,
                    0,
                    1,
                    150));
            settingOptionsAnimations.add(ViewAnimations.createAnimator(
                    getBottomSheet(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.ALPHA,
                    0,
                    1,
                    150));
            settingOptionsAnimations.add(ViewAnimations.createAnimator(
                    bottomSeparator,
                    ViewAnimations.ViewProperty.ALPHA,
                    0,
                    1,
                    150));
            animationQueue.offer(new AnimationQueueItem(settingOptionsAnimations, dispatchOpenRevealStep(MainMenuAnimator.this, animationEndActions, 2)));
            return animationQueue;
        }

        /**
         * Fades out the content, separator and group. It then collapses the content to 0 and sizes
         * the bottom view, crew container, menu buttons and separator to fixed targets. The drag
         * handle and shadow move only when present.
         */
        public Queue buildSelectingSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            View separatorView = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            List firstAnimations = new ArrayList<>();
            firstAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            firstAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            firstAnimations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animationQueue.offer(new AnimationQueueItem(firstAnimations, dispatchClosingStep(MainMenuAnimator.this, endActions, 0)));
            List secondAnimations = new ArrayList<>();
            // This uses the laid-out height rather than the measured one, and the content
            // collapses fully to 0.
            secondAnimations.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getHeight(),
                    0,
                    150));

            int defaultCornerRadius = (int) getResourcesZ(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            // With a radius of 16, a footer of 56 and a normal margin of 16, this is 88. On
            // BAKLAVA and above outside octa mode, a navigation bar of 48 minus a smallest margin
            // of 4 makes it 132.
            int bottomBarHeight = defaultCornerRadius +
                    ((int) getResourcesA0(MainMenuAnimator.this).getDimension(R.dimen.footer_button_main_screen_height)) +
                    ((int) getResourcesB0(MainMenuAnimator.this).getDimension(R.dimen.normal_margin));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                bottomBarHeight += isOctaMode(MainMenuAnimator.this) ?
                        (int) (getResourcesD0(MainMenuAnimator.this).getDimension(R.dimen.octa_1_margin)) :
                        ScreenUtils.getNavigationBarHeight(getNavigationContext(MainMenuAnimator.this)) - ((int) (getResourcesF0(MainMenuAnimator.this).getDimension(R.dimen.smallest_margin)));
            }
            secondAnimations.add(ViewAnimations.createAnimator(
                    getBottomViewContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getBottomViewContainer(MainMenuAnimator.this).getHeight() -
                            (getState(MainMenuAnimator.this) == OrderScreen.NOTHING_SELECTED ?
                                    0 :
                                    ScreenUtils.dpToPx(19)),
                    bottomBarHeight,
                    150));
            secondAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.HEIGHT, 0, defaultCornerRadius, 150));
            // This original height is the shared target of the crew container and the menu
            // buttons. The crew-type handle and shadow targets also use it.
            int menuButtonsHeightWithTemp = getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight();
            secondAnimations.add(ViewAnimations.createAnimator(
                    getDraraRexViewContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getDraraRexViewContainer(MainMenuAnimator.this).getHeight(),
                    menuButtonsHeightWithTemp, 150));
            // This starts from the crew container's current height, not from its own. That way
            // both views animate from the same value to the original menu-buttons height.
            secondAnimations.add(ViewAnimations.createAnimator(
                    getMenuButtons(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getDraraRexViewContainer(MainMenuAnimator.this).getHeight(),
                    menuButtonsHeightWithTemp, 150));
            if (getDragHandle(MainMenuAnimator.this) != null) {
                // The handle's layout params must be MarginLayoutParams, or this cast throws
                // ClassCastException. The same holds for the shadow view below.
                ViewGroup.MarginLayoutParams dragHandleLayoutParams = (ViewGroup.MarginLayoutParams) getDragHandle(MainMenuAnimator.this).getLayoutParams();
                if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            getDragHandle(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            dragHandleLayoutParams.bottomMargin,
                            menuButtonsHeightWithTemp +
                                    ViewAnimations.measureHeight(getDraggableContainer(MainMenuAnimator.this)) * 3 +
                                    ((int) getResourcesH0(MainMenuAnimator.this).getDimension(R.dimen.normal_margin)),
                            150));
                } else {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            getDragHandle(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            dragHandleLayoutParams.bottomMargin,
                            dragHandleLayoutParams.bottomMargin -
                                    getContentContainer(MainMenuAnimator.this).getHeight() -
                                    getBottomViewContainer(MainMenuAnimator.this).getHeight() +
                                    getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() +
                                    ((int) getResourcesI0(MainMenuAnimator.this).getDimension(R.dimen.normal_margin)),
                            150));
                }
            }
            // The shadow follows the same state rule and the same terms as the drag handle. If
            // both start with equal bottom margins, they end equal.
            if (getShadowView(MainMenuAnimator.this) != null) {
                ViewGroup.MarginLayoutParams shadowViewLayoutParams = (ViewGroup.MarginLayoutParams) getShadowView(MainMenuAnimator.this).getLayoutParams();
                if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            getShadowView(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            shadowViewLayoutParams.bottomMargin,
                            ViewAnimations.measureHeight(getDraggableContainer(MainMenuAnimator.this)) * 3 +
                                    getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight() +
                                    ((int) getResourcesJ0(MainMenuAnimator.this).getDimension(R.dimen.normal_margin)),
                            150));
                } else {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            getShadowView(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            shadowViewLayoutParams.bottomMargin,
                            shadowViewLayoutParams.bottomMargin -
                                    getContentContainer(MainMenuAnimator.this).getHeight() -
                                    getBottomViewContainer(MainMenuAnimator.this).getHeight() +
                                    getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() +
                                    ((int) getResourcesK0(MainMenuAnimator.this).getDimension(R.dimen.normal_margin)),
                            150));
                }
            }
            animationQueue.offer(new AnimationQueueItem(secondAnimations, dispatchSelectingResizeStep(MainMenuAnimator.this, endActions, 1)));
            // A third step exists only for SELECTING_CREW_TYPE and BUS_SELECTED. In any other
            // state the queue ends after the resize step, and end action index 2 is never
            // dispatched.
            if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                List thirdAnimations = new ArrayList<>();
                thirdAnimations.add(ViewAnimations.createAnimator(
                        getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                        ViewAnimations.ViewProperty.ALPHA,
                        0,
                        1,
                        150));
                animationQueue.offer(new AnimationQueueItem(thirdAnimations, dispatchCrewStep(MainMenuAnimator.this, endActions, 2)));
            } else if (getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED) {
                List thirdAnimations = new ArrayList<>();
                thirdAnimations.add(ViewAnimations.createAnimator(
                        getBottomSheet(MainMenuAnimator.this),
                        ViewAnimations.ViewProperty.ALPHA,
                        0,
                        1,
                        150));
                animationQueue.offer(new AnimationQueueItem(thirdAnimations, dispatchBusStep(MainMenuAnimator.this, endActions, 2)));
            }
            return animationQueue;
        }

        /**
         * Two steps. The content is resized, while the bottom view and, when crew types are shown,
         * the crew container end at height 0.
         */
        public Queue buildTransitionSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            List firstAnimations = new ArrayList<>();
            boolean isCrewVisible = isCrewAvailable();
            firstAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (isCrewVisible) {
                firstAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            firstAnimations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this).getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animationQueue.offer(new AnimationQueueItem(firstAnimations, dispatchTransitionHideStep(MainMenuAnimator.this, endActions, 0)));
            List secondAnimations = new ArrayList<>();
            secondAnimations.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this),
                    ViewAnimations.ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getTopMarginValue(MainMenuAnimator.this) - getSecondaryValue(MainMenuAnimator.this) - (getState(MainMenuAnimator.this) != OrderScreen.NOTHING_SELECTED ? (int) (getResourcesR0(MainMenuAnimator.this).getDimension(R.dimen.tiny_margin)) : 0),
                    150));
            if (isCrewVisible) {
                secondAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            secondAnimations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this), ViewAnimations.ViewProperty.HEIGHT, getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            animationQueue.offer(new AnimationQueueItem(secondAnimations, dispatchTransitionResizeStep(MainMenuAnimator.this, endActions, 1)));
            return animationQueue;
        }

        public Queue buildFirstStepSequence(List endActions) {
            return getAnimationSteps(MainMenuAnimator.this).buildExpandSteps(endActions);
        }
    }
}
