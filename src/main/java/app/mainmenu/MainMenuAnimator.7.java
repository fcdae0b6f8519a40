package app.mainmenu;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.map.descriptor.OrderScreen;
import mainmenu.AnimationActions.AnimationEndAction;
import app.routes.RoutesState;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.view.main_menu.BottomPanelView;
import com.zenrenix.obsavan.view.view.main_menu.OrderSummaryView;
import com.zenrenix.obsavan.view.view.main_menu.RouteSelectView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.collapseHeight;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.createAnimator;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight;

public class MainMenuAnimator extends BaseAnimationHelper {

    /**
     * DURATION_FAST is used only for the hide sequence's fades. Every other animator uses
     * DURATION_NORMAL.
     */
    public static final int DURATION_NORMAL = 150;
    public static final int DURATION_FAST   = 100;

    public final View draraRexView;
    public final ViewGroup rootView;
    public final ViewGroup bottomPanel;
    public final ViewGroup contentGroup;
    public final BottomPanelView menuState;
    public final OrderSummaryView bottomSheet;
    public final RouteSelectView headerPanel;

    /**
     * Each builder returns a new queue of steps in play order. A step is a list of animators plus
     * the end action that the dispatch helper makes from endActions and the step's index. Start
     * and end sizes are read from the views when the builder is called, so the queue reflects
     * layout only at that moment.
     */
    public class StateAnimations {

        /**
         * Step 1 fades out the content, header and separator. Step 2 collapses the content to 0,
         * shrinks the header to its margin, resizes the crew types area and moves the drag handle
         * and shadow. Step 3 fades the crew types child back in.
         */
        public Queue buildCrewTypeSelectionAnimations(final List endActions) {
            final Queue stepsQueue = new LinkedList<>();

            // === Step 1: –––––––––––––––––––––––––––––––––––––

            final View bottomSeparator = MainMenuAnimator.getBottomSheet(MainMenuAnimator.this).getBottomSeparator();

            final List step1Animators = new ArrayList<>();
            step1Animators.add(createAnimator(
                    MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            step1Animators.add(createAnimator(
                    MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            step1Animators.add(createAnimator(
                    bottomSeparator, ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = MainMenuAnimator.dispatchCrewTypeSelectionFadeOut(MainMenuAnimator.this, endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            // === Step 2: –––––––––––––––––––––––––––––––––––––

            final List step2Animators = new ArrayList<>();

            // The content container collapses fully, while the header keeps a margin-sized height.
            step2Animators.add(createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                    MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getHeight(), 0, DURATION_NORMAL));

            int headerVerticalMargin = (int) MainMenuAnimator.getHeaderMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin);

            // From API level BAKLAVA on, the header keeps more than the normal margin. With the
            // menu enabled it adds the menu margin. Otherwise it adds the navigation bar height
            // minus the smallest margin. For example, 16 + 48 − 4 = 60 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {

                if (MainMenuAnimator.isMenuEnabled(MainMenuAnimator.this)) {
                    headerVerticalMargin += (int) MainMenuAnimator.getMenuMarginResources(MainMenuAnimator.this).getDimension(R.dimen.octa_1_margin);
                } else {
                    headerVerticalMargin += ScreenUtils.getNavigationBarHeight(MainMenuAnimator.getNavigationBarContext(MainMenuAnimator.this))
                            - (int) MainMenuAnimator.getSmallestMarginResources(MainMenuAnimator.this).getDimension(R.dimen.smallest_margin);
                }
            }

            step2Animators.add(createAnimator(MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                    MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this).getHeight(), headerVerticalMargin, DURATION_NORMAL));

            // Target height for the crew types container: the buttons' original height, or a fixed
            // dimension when routes are enabled.
            int draraRexContainerHeight = MainMenuAnimator.getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight();

            final RoutesState routesState = RoutesState.getInstance();

            if (routesState.isEnabled()) {
                draraRexContainerHeight = (int) MainMenuAnimator.getDraraRexHeightResources(MainMenuAnimator.this).getDimension(R.dimen.crew_types_items_min_height_2);
            }

            step2Animators.add(createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                    MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getHeight(), draraRexContainerHeight, DURATION_NORMAL));

            // The buttons start from the crew types container's current height, not their own, so
            // both views animate over the same range to the same target.
            step2Animators.add(createAnimator(MainMenuAnimator.getMenuButtons(MainMenuAnimator.this), ViewProperty.HEIGHT,
                    MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getHeight(), draraRexContainerHeight, DURATION_NORMAL));

            // The drag handle and the shadow view are optional. When either is null, its margin
            // animator is left out and step 2 runs without it.
            if (MainMenuAnimator.getDragHandle(MainMenuAnimator.this) != null) {
                final ViewGroup.MarginLayoutParams dragHandleParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.getDragHandle(MainMenuAnimator.this).getLayoutParams();

                if (MainMenuAnimator.getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    // In SELECTING_CREW_TYPE the drag handle sits above three draggable-container
                    // heights plus the crew types target and a normal margin. For example, 3×20 +
                    // 100 + 16 = 176 px. In any other state it drops by the current content and
                    // header heights, less a normal margin.
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.getDragHandle(MainMenuAnimator.this), ViewProperty.MARGIN_BOTTOM,
                            dragHandleParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.getDraggableContainer(MainMenuAnimator.this)) * 3
                                    + draraRexContainerHeight
                                    + (int) MainMenuAnimator.getDragHandleMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                } else {
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.getDragHandle(MainMenuAnimator.this), ViewProperty.MARGIN_BOTTOM,
                            dragHandleParams.bottomMargin,
                            dragHandleParams.bottomMargin - MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getHeight() - MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this).getHeight() + (int) MainMenuAnimator.getDragHandleOffsetResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                }
            }

            if (MainMenuAnimator.getShadowView(MainMenuAnimator.this) != null) {

                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.getShadowView(MainMenuAnimator.this).getLayoutParams();

                if (MainMenuAnimator.getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    // Unlike the drag handle, this sum uses the buttons' original height, so the
                    // routes-enabled override above does not change the shadow's target.
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.getShadowView(MainMenuAnimator.this), ViewProperty.MARGIN_BOTTOM,
                            layoutParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.getDraggableContainer(MainMenuAnimator.this)) * 3
                                    + MainMenuAnimator.getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight()
                                    + (int) MainMenuAnimator.getShadowMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                } else {
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.getShadowView(MainMenuAnimator.this), ViewProperty.MARGIN_BOTTOM,
                            layoutParams.bottomMargin,
                            layoutParams.bottomMargin - MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getHeight() - MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this).getHeight() + (int) MainMenuAnimator.getShadowOffsetResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                }
            }

            final AnimationEndAction step2EndAction = MainMenuAnimator.dispatchCrewTypeSelectionResize(MainMenuAnimator.this, endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step2Animators, step2EndAction));

            // Step 3 is queued only in SELECTING_CREW_TYPE, so the queue holds two or three steps.
            // The index passed to each dispatch helper always matches the step's position.
            if (MainMenuAnimator.getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                // === Step 3 ––––––––––––––––––––––––––––––––––––––

                final List step3Animators = new ArrayList<>();
                step3Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 0, 1, DURATION_NORMAL));

                final AnimationEndAction step3EndAction = MainMenuAnimator.dispatchCrewTypeSelectionStep(MainMenuAnimator.this, endActions, 2);

                stepsQueue.offer(new AnimationQueueItem(step3Animators, step3EndAction));

            }

            return stepsQueue;

        }

        /**
         * Step 0 fades out the content, header and, if crew is available, the crew types child.
         * Step 1 grows the content and collapses the header and crew types to 0.
         */
        public Queue buildOpenAnimations(final List endActions) {
            Queue stepsQueue = new LinkedList<>();

            // === Step 0 –––––––––--–––––––––––––––––––––––––
            final List step0Animators = new ArrayList<>();
            // With crew available, the crew types child also fades out in step 0, and its
            // container collapses to 0 in step 1. Otherwise both are left as they are.
            final boolean selecting = MainMenuAnimator.this.isCrewAvailable();

            step0Animators.add(
                    createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            if (selecting) {
                step0Animators.add(
                        createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                                ViewProperty.ALPHA,
                                1, 0, DURATION_NORMAL));
            }

            step0Animators.add(
                    createAnimator(MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));

            final AnimationEndAction step0EndAction = MainMenuAnimator.dispatchOpenStep1(MainMenuAnimator.this, endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step0Animators, step0EndAction));

            // === Step 1 –––––––––––––––––––––––––––––––––––––––
            final List step1Animators = new ArrayList<>();

            // The content fills the available height less the bottom padding and an extra 8 dp
            // gap. For example, 1200 − 40 − 16 = 1144 px at density 2.
            final int bottomOffset = ScreenUtils.dpToPx(8);

            step1Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            MainMenuAnimator.getAvailableHeight(MainMenuAnimator.this) - MainMenuAnimator.getBottomPadding(MainMenuAnimator.this) - bottomOffset,
                            DURATION_NORMAL));

            if (selecting) {
                step1Animators.add(
                        ViewAnimations.createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                                MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                                DURATION_NORMAL));
            }

            step1Animators.add(
                    createAnimator(MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = MainMenuAnimator.dispatchOpenStep2(MainMenuAnimator.this, endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            return stepsQueue;
        }

        /**
         * Step 0 fades out the content and crew types children. Step 1 grows the content and
         * collapses the crew types and menu buttons containers to 0.
         */
        public Queue buildInvoiceRequestAnimations(final List endActions){
            Queue stepsQueue = new LinkedList<>();

            // === Step 0 –––––––––--–––––––––––––––––––––––––
            final List step0Animators = new ArrayList<>();

            step0Animators.add(createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            step0Animators.add(createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));

            final AnimationEndAction step0EndAction = MainMenuAnimator.dispatchInvoiceStep1(MainMenuAnimator.this, endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step0Animators, step0EndAction));

            // === Step 1 –––––––––––––––––––––––––––––––––––––––
            final List step1Animators = new ArrayList<>();

            final int invoiceRequestTopMargin = (int) MainMenuAnimator.getInvoiceMarginResources(MainMenuAnimator.this).getDimension(R.dimen.invoice_request_top_margin);
            final int mainScreenDefaultCornerRadius = (int) MainMenuAnimator.getInvoiceCornerResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);

            // The content target is the full height minus the invoice top margin, the header
            // height, the corner radius and twice the additional group's height. The crew types
            // height is then added back, because the next animator shrinks that container to 0 in
            // the same step.
            step1Animators.add(
                    createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            MainMenuAnimator.getFullHeight(MainMenuAnimator.this)
                                    - invoiceRequestTopMargin
                                    - MainMenuAnimator.getHeaderHeight(MainMenuAnimator.this)
                                    - mainScreenDefaultCornerRadius
                                    - MainMenuAnimator.getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight() * 2
                                    + MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            DURATION_NORMAL));

            step1Animators.add(
                    createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                            DURATION_NORMAL));

            // The buttons container animates from the menu buttons' measured height, not from its
            // own.
            step1Animators.add(
                    createAnimator(MainMenuAnimator.getMenuButtonsContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getMenuButtons(MainMenuAnimator.this).getMeasuredHeight(), 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = MainMenuAnimator.dispatchInvoiceStep2(MainMenuAnimator.this, endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            return stepsQueue;
        }

        /**
         * Step 1 fades out the content, using the fast duration. Step 2 shrinks the content and
         * regrows the header and crew types from 0. Step 3 fades the content, bottom sheet and, in
         * the order flow, the buttons container back in.
         */
        public Queue buildHideAnimations(final List endActions) {
            Queue stepsQueue = new LinkedList<>();

            final View bottomSeparator = MainMenuAnimator.getBottomSheet(MainMenuAnimator.this).getBottomSeparator();

            final int mainScreenDefaultCornerRadius = (int) MainMenuAnimator.getHideCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            // The order-flow flag decides three things: whether the separator fades in step 1,
            // whether the menu buttons container's height joins the amount the content shrinks by,
            // and whether that container fades back in during step 3.
            final boolean selectCan = MainMenuAnimator.this.isOrderFlowActive();

            // === Step 1 –––––––––––––––––––––––––––––––––––––––
            final List step1Animators = new ArrayList<>();

            step1Animators.add(
                    createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewProperty.ALPHA,
                            1, 0, DURATION_FAST));

            final AnimationEndAction step1EndAction = MainMenuAnimator.dispatchHideStep1(MainMenuAnimator.this, endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            // The first step's list is still extended after it has been queued
            if (!selectCan) {
                step1Animators.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            }

            // === Step 2
            final List step2Animators = new ArrayList<>();

            // The content shrinks by the bottom sheet's measured height, plus the buttons
            // container's height minus the corner radius while the order flow is active. For
            // example, 900 − (300 + 120 − 24) = 504 px.
            int contentContainerHeight = measureHeight(MainMenuAnimator.getBottomSheet(MainMenuAnimator.this));

            if (selectCan) {
                contentContainerHeight += measureHeight(MainMenuAnimator.getMenuButtonsContainer(MainMenuAnimator.this)) - mainScreenDefaultCornerRadius;
            }

            step2Animators.add(
                    createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getMeasuredHeight() - contentContainerHeight,
                            DURATION_NORMAL));

            // The separator's height animates from the corner radius down to 0, not from its own
            // measured height.
            step2Animators.add(createAnimator(bottomSeparator, ViewProperty.HEIGHT,
                    mainScreenDefaultCornerRadius, 0, DURATION_NORMAL));

            // collapseHeight runs now, while the queue is being built, not when step 2 starts, so
            // the header container changes before step 1 has played; the animator below then grows
            // it from 0 to the bottom sheet's measured height minus the corner radius.
            collapseHeight(MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this));

            step2Animators.add(
                    createAnimator(MainMenuAnimator.getHeaderContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            0, measureHeight(MainMenuAnimator.getBottomSheet(MainMenuAnimator.this)) - mainScreenDefaultCornerRadius, DURATION_NORMAL));

            // As with the header, this collapse happens at build time, and the crew types
            // container then grows from 0 to the menu buttons container's measured height.
            collapseHeight(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this));

            step2Animators.add(
                    createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            0, measureHeight(MainMenuAnimator.getMenuButtonsContainer(MainMenuAnimator.this)), DURATION_NORMAL));

            final AnimationEndAction step2EndAction = MainMenuAnimator.dispatchHideStep2(MainMenuAnimator.this, endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step2Animators, step2EndAction));

            // === Step 3
            final List step3Animators = new ArrayList<>();

            step3Animators.add(createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0), ViewProperty.ALPHA, 0, 1, DURATION_FAST));

            if (selectCan) {
                step3Animators.add(createAnimator(MainMenuAnimator.getMenuButtonsContainer(MainMenuAnimator.this), ViewProperty.ALPHA, 0, 1, DURATION_FAST));
            }

            step3Animators.add(createAnimator(MainMenuAnimator.getBottomSheet(MainMenuAnimator.this), ViewProperty.ALPHA, 0, 1, DURATION_FAST));

            final AnimationEndAction step3EndAction = MainMenuAnimator.dispatchHideStep3(MainMenuAnimator.this, endActions, 2);

            stepsQueue.offer(new AnimationQueueItem(step3Animators, step3EndAction));

            return stepsQueue;

        }

        /**
         * Step 1 fades out the content, separator and crew types child. The next step grows the
         * crew types area at the content's expense, and the last step fades the crew types child
         * back in.
         */
        public final Queue buildCollapseAnimations(final List endActions) {
            Queue stepsQueue = new LinkedList<>();

            final View bottomSeparator = MainMenuAnimator.getBottomSheet(MainMenuAnimator.this).getBottomSeparator();

            final int mainScreenDefaultCornerRadius = (int) MainMenuAnimator.getCollapseCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            final boolean isOrderCreating = MainMenuAnimator.this.isOrderFlowActive();

            // The result is currently not used
            final boolean needResetVisibleHeaderRoutes = isOrderCreating
                    && !MainMenuAnimator.isBottomVisible(MainMenuAnimator.this)
                    && MainMenuAnimator.getState(MainMenuAnimator.this) != OrderScreen.ADDING_COMMENT
                    && MainMenuAnimator.getState(MainMenuAnimator.this) != OrderScreen.PRE_SCREEN;

            final List step1Animators = new ArrayList<>();

            final boolean selectingState = MainMenuAnimator.this.isCrewAvailable();

            step1Animators.add(
                    createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            step1Animators.add(
                    createAnimator(bottomSeparator, ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            final View draraRexContainerChild = MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0);

            // The crew types container may have no child, in which case no fade is added for it
            // here.
            if (draraRexContainerChild != null) {
                step1Animators.add(
                        createAnimator(draraRexContainerChild, ViewProperty.ALPHA,
                                1, 0, DURATION_NORMAL));
            }

            if (isOrderCreating && !selectingState) {
                step1Animators.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            }


            // End action for the first queued step, index 0.
            final AnimationEndAction step3EndAction = MainMenuAnimator.dispatchCollapseStep1(MainMenuAnimator.this, endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step3EndAction));

            // === Step 4
            final List step4Animators = new ArrayList<>();

            final int draraRexContainerHeight = measureHeight(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0));

            // The crew types container and its first child grow from 0 by the child's measured
            // height while the content container shrinks by the same amount, so their sum stays
            // fixed. For example, a 160 px child and 700 px content end at 160 and 540, still 700
            // in total.
            final int step4ContainerStartHeight = 0;
            final int step4ContainerEndHeight = draraRexContainerHeight;
            final int step4ContentStartHeight = MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getMeasuredHeight();
            final int step4ContentEndHeight = step4ContentStartHeight - draraRexContainerHeight;

            step4Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            step4ContainerStartHeight, step4ContainerEndHeight, DURATION_NORMAL));

            step4Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), ViewProperty.HEIGHT,
                            step4ContainerStartHeight, step4ContainerEndHeight, DURATION_NORMAL));

            step4Animators.add( // Changing overall height
                    ViewAnimations.createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            step4ContentStartHeight, step4ContentEndHeight, DURATION_NORMAL));

            final AnimationEndAction step4EndAction = MainMenuAnimator.dispatchCollapseStep2(MainMenuAnimator.this, endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step4Animators, step4EndAction));

            // === Step 5
            final List step5Animators = new ArrayList<>();

            step5Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewProperty.ALPHA, 0, 1,
                            DURATION_NORMAL));

            if (isOrderCreating && !selectingState) {
                step5Animators.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 0, 1, DURATION_NORMAL));
            }

            final AnimationEndAction step5EndAction = MainMenuAnimator.dispatchCollapseStep3(MainMenuAnimator.this, endActions, 2);

            stepsQueue.offer(new AnimationQueueItem(step5Animators, step5EndAction));

            return stepsQueue;

        }

        /**
         * Step 1 fades out the content and menu buttons. Step 2 resizes the content, crew types
         * and buttons containers to fixed targets.
         */
        public Queue buildOrderAnimations(final List endActions) {

            Queue stepsQueue = new LinkedList<>();

            // === Step 1 –––––––––––––––––––––––––––––––––––––––

            final List step1Animators = new ArrayList<>();

            step1Animators.add(
                    createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getChildAt(0),
                            ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            step1Animators.add(
                    createAnimator(MainMenuAnimator.getMenuButtons(MainMenuAnimator.this), ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = MainMenuAnimator.dispatchOrderStep1(MainMenuAnimator.this, endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            // === Step 2
            final List step2Animators = new ArrayList<>();

            // The content target is the outer height minus the top padding, the buttons' original
            // height and the header height. For example, 1000 − 50 − 150 − 100 = 700 px.
            final int innerMenuMargin = MainMenuAnimator.getOuterHeight(MainMenuAnimator.this) - MainMenuAnimator.getTopPadding(MainMenuAnimator.this) - MainMenuAnimator.getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight() - MainMenuAnimator.getHeaderHeight(MainMenuAnimator.this);

            step2Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getContentContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            innerMenuMargin,
                            DURATION_NORMAL));

            // The crew types container settles at the buttons' original height, the same target as
            // the buttons container below.
            step2Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            MainMenuAnimator.getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight(), DURATION_NORMAL));

            // The buttons container starts from the crew types container's measured height, not
            // its own, so both views share one start and end value.
            step2Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.getMenuButtonsContainer(MainMenuAnimator.this), ViewProperty.HEIGHT,
                            MainMenuAnimator.getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                            MainMenuAnimator.getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight(), DURATION_NORMAL));

            final AnimationEndAction step2EndAction = MainMenuAnimator.dispatchOrderStep2(MainMenuAnimator.this, endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step2Animators, step2EndAction));

            return stepsQueue;

        }
    }


}
