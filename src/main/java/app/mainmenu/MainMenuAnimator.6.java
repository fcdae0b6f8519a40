package app.mainmenu;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.view.main_menu.BottomPanelView;
import com.zenrenix.obsavan.view.view.main_menu.OrderSummaryView;
import com.zenrenix.obsavan.view.view.main_menu.RouteSelectView;
import app.map.descriptor.OrderScreen;
import app.order.OrderFacade;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Builds queued animation sequences for the main menu panels. Each queue holds up to three
 * AnimationQueueItem phases (fade out, resize, fade in), and each phase's callback receives the
 * caller's list and the phase index 0, 1 or 2.
 */
public class MainMenuAnimator extends BaseAnimationHelper {

    public View headerView;
    public View footerView;
    public OrderScreen selectionState = OrderScreen.NOTHING_SELECTED;
    public final View rootView;
    public final ViewGroup bottomGroup;
    public final ViewGroup bottomPanel;
    public final ViewGroup draraRexView;
    public final RouteSelectView headerPanel;
    public final BottomPanelView menuState;
    public final OrderSummaryView bottomSheet;
    public final AnimationBuilder animationBuilder;
    public final AnimationSteps collapseTransition;
    public final StateAnimations animationPlayer;

    public class AnimationBuilder {

        /**
         * Builds the expand sequence for the current screen. It returns two or three phases,
         * depending on whether any fade-in applies.
         */
        public final Queue buildExpandSteps(List list) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            int cornerRadius = (int) getCornerRadiusResources(MainMenuAnimator.this)
                    .getDimension(R.dimen.screen_default_corner_radius);
            boolean showMenu = MainMenuAnimator.this.shouldShowMenu();
            boolean orderFlowActive = MainMenuAnimator.this.isOrderFlowActive();

            // First phase: fade out the current content
            List fadeOutAnimations = new ArrayList<>();
            ViewAnimations.ViewProperty alpha = ViewAnimations.ViewProperty.ALPHA;
            fadeOutAnimations.add(ViewAnimations.initiateViewChange(
                    getContentContainer(MainMenuAnimator.this).getChildAt(0), alpha, 1, 0, 150));
            // Outside SELECTING_CREW_TYPE, EDITING_ALL_ADDRESS and ADDING_ENTRANCE, only
            // SELECTING_CREW fades the sheet. In those three screens the sheet always fades, and
            // the crew types child fades only when the menu is shown.
            if (getState(MainMenuAnimator.this) != OrderScreen.SELECTING_CREW_TYPE
                    && getState(MainMenuAnimator.this) != OrderScreen.EDITING_ALL_ADDRESS
                    && getState(MainMenuAnimator.this) != OrderScreen.ADDING_ENTRANCE) {
                if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW) {
                    fadeOutAnimations.add(ViewAnimations.initiateViewChange(getBottomSheet(MainMenuAnimator.this),
                            alpha, 1, 0, 150));
                }
            } else {
                if (showMenu) {
                    fadeOutAnimations.add(ViewAnimations.initiateViewChange(
                            getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), alpha, 1, 0, 150));
                }
                fadeOutAnimations.add(ViewAnimations.initiateViewChange(getBottomSheet(MainMenuAnimator.this),
                        alpha, 1, 0, 150));
            }

            // Handle menu and separator visibility based on order state
            if (!orderFlowActive) {
                // With no order flow the separator fades out. In AUCTION during an order flow the
                // additional group fades instead.
                fadeOutAnimations.add(ViewAnimations.initiateViewChange(bottomSeparator, alpha, 1, 0, 150));
            } else if (getState(MainMenuAnimator.this) == OrderScreen.AUCTION) {
                fadeOutAnimations.add(ViewAnimations.initiateViewChange(
                        getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), alpha, 1, 0, 150));
            }
            // Index 0 tells the callback that the fade-out phase finished.
            queue.offer(new AnimationQueueItem(fadeOutAnimations,
                    expandFadeOutCallback(MainMenuAnimator.this, list, 0)));

            // Second phase: height and margin changes
            List resizeAnimations = new ArrayList<>();
            ViewAnimations.ViewProperty height = ViewAnimations.ViewProperty.HEIGHT;
            // The content container shrinks from its measured height down to the footer height.
            resizeAnimations.add(ViewAnimations.initiateViewChange(getContentContainer(MainMenuAnimator.this), height,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getFooterHeight(MainMenuAnimator.this), 150));

            // Adjust menu heights when the menu is shown
            if (showMenu) {
                int viewHeight = getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight();
                int buttonHeight = ViewAnimations.measureHeight(
                        getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0));
                // The container starts from 0 except on BUS_SELECTED and VEHICLE_SHARING, where it
                // starts from its current height. The end is the larger of the original menu
                // height and the measured first child, e.g. 120 and 96 give 120, so neither view
                // ends shorter than the other.
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        getDraraRexViewContainer(MainMenuAnimator.this),
                        height,
                        getState(MainMenuAnimator.this) != OrderScreen.BUS_SELECTED
                                && getState(MainMenuAnimator.this) != OrderScreen.VEHICLE_SHARING ? 0
                                : getDraraRexViewContainer(MainMenuAnimator.this).getHeight(),
                        Math.max(viewHeight, buttonHeight),
                        150));
                // The start is clamped to 0 so a negative reported height never becomes the
                // animation origin.
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        getMenuButtons(MainMenuAnimator.this),
                        height,
                        Math.max(0, getMenuButtons(MainMenuAnimator.this).getHeight()),
                        Math.max(viewHeight, buttonHeight),
                        150));
            }

            // Target for the bottom container, e.g. buttons 200 plus full sheet 400 minus corner
            // radius 24 gives 576. On BAKLAVA and later it grows by the octa margin, or by the
            // navigation bar minus the smallest margin (e.g. 48 minus 4 adds 44, giving 620).
            int expectedSheetHeight = getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight()
                    + MainMenuAnimator.this.getFullSheetHeight() - cornerRadius;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                if (isExpandOctaMarginUsed(MainMenuAnimator.this)) {
                    expectedSheetHeight += (int) getExpandOctaMarginResources(MainMenuAnimator.this)
                            .getDimension(R.dimen.octa_1_margin);
                } else {
                    expectedSheetHeight = expectedSheetHeight
                            + ScreenUtils.getNavigationBarHeight(getExpandNavigationBarContext(MainMenuAnimator.this))
                            - (int) getExpandSmallestMarginResources(MainMenuAnimator.this)
                                    .getDimension(R.dimen.smallest_margin);
                }
            }

            // Only screens outside this list grow the bottom container here. The step is added
            // only when start < end, so this branch never shrinks it. The listed screens get their
            // resize in the next branch, and only while an order flow is active.
            if (getState(MainMenuAnimator.this) != OrderScreen.SELECTING_CREW_TYPE
                    && getState(MainMenuAnimator.this) != OrderScreen.EDITING_ALL_ADDRESS
                    && getState(MainMenuAnimator.this) != OrderScreen.ADDING_ENTRANCE
                    && getState(MainMenuAnimator.this) != OrderScreen.BUS_SELECTED
                    && getState(MainMenuAnimator.this) != OrderScreen.VEHICLE_SHARING
                    && getState(MainMenuAnimator.this) != OrderScreen.SELECTING_CREW
                    && getState(MainMenuAnimator.this) != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && getState(MainMenuAnimator.this) != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && getState(MainMenuAnimator.this) != OrderScreen.AUCTION
                    && getState(MainMenuAnimator.this) != OrderScreen.COMBINED_INFO
                    && getState(MainMenuAnimator.this) != OrderScreen.BONUS_SELECT) {
                int start = getSheetHeight(MainMenuAnimator.this);
                int end = Math.max(ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this)),
                        getBottomSheet(MainMenuAnimator.this).getHeight());
                if (start < end) {
                    resizeAnimations.add(ViewAnimations.initiateViewChange(
                            getBottomViewContainer(MainMenuAnimator.this), height, start, end, 150));
                }
            } else if (orderFlowActive) {
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(),
                        height,
                        getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getHeight(),
                        getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight(),
                        150));
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        getBottomViewContainer(MainMenuAnimator.this),
                        height,
                        ViewAnimations.measureHeight(getBottomViewContainer(MainMenuAnimator.this)),
                        expectedSheetHeight,
                        150));
                // Unlike the container above, this target never includes the BAKLAVA octa or
                // navigation bar adjustment.
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        getBottomSheet(MainMenuAnimator.this),
                        height,
                        ViewAnimations.measureHeight(getBottomViewContainer(MainMenuAnimator.this)),
                        getBottomSheet(MainMenuAnimator.this).getButtonsViewHeight()
                                + MainMenuAnimator.this.getFullSheetHeight() - cornerRadius,
                        150));
                // The separator shrinks from the corner radius height to 0 while the sheet grows.
                resizeAnimations.add(ViewAnimations.initiateViewChange(bottomSeparator, height, cornerRadius, 0, 150));
            }

            // Handle special bus/vehicle sharing animations
            if ((getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED
                    || getState(MainMenuAnimator.this) == OrderScreen.VEHICLE_SHARING)
                    && getDragHandle(MainMenuAnimator.this) != null) {
                // Drag handle and shadow only move on BUS_SELECTED and VEHICLE_SHARING. Each is
                // raised to footer + original menu height + measured sheet + normal margin +
                // corner radius. Both are null-checked, and the casts require MarginLayoutParams.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getDragHandle(
                        MainMenuAnimator.this).getLayoutParams();
                resizeAnimations.add(ViewAnimations.initiateViewChange(getDragHandle(MainMenuAnimator.this),
                        ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                        layoutParams.bottomMargin,
                        getFooterHeight(MainMenuAnimator.this)
                                + getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight()
                                + ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this))
                                + (int) getDragHandleMarginResources(MainMenuAnimator.this)
                                        .getDimension(R.dimen.normal_margin)
                                + cornerRadius,
                        150));
            }
            if ((getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED
                    || getState(MainMenuAnimator.this) == OrderScreen.VEHICLE_SHARING)
                    && getShadowView(MainMenuAnimator.this) != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getShadowView(
                        MainMenuAnimator.this).getLayoutParams();
                resizeAnimations.add(ViewAnimations.initiateViewChange(getShadowView(MainMenuAnimator.this),
                        ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                        layoutParams.bottomMargin,
                        getFooterHeight(MainMenuAnimator.this)
                                + getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight()
                                + ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this))
                                + (int) getShadowMarginResources(MainMenuAnimator.this)
                                        .getDimension(R.dimen.normal_margin)
                                + cornerRadius,
                        150));
            }
            // Index 1 marks the resize phase.
            queue.offer(new AnimationQueueItem(resizeAnimations,
                    expandResizeCallback(MainMenuAnimator.this, list, 1)));

            // Third phase: fade in the new content
            List fadeInAnimations = new ArrayList<>();
            // This list differs from the fade-out one: SELECTING_PAYMENT_OPTIONS and BONUS_SELECT
            // also take the branch that fades the sheet in.
            if (getState(MainMenuAnimator.this) != OrderScreen.SELECTING_CREW_TYPE
                    && getState(MainMenuAnimator.this) != OrderScreen.EDITING_ALL_ADDRESS
                    && getState(MainMenuAnimator.this) != OrderScreen.ADDING_ENTRANCE
                    && getState(MainMenuAnimator.this) != OrderScreen.SELECTING_PAYMENT_OPTIONS
                    && getState(MainMenuAnimator.this) != OrderScreen.BONUS_SELECT) {
                if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW) {
                    fadeInAnimations.add(ViewAnimations.initiateViewChange(getBottomSheet(MainMenuAnimator.this),
                            alpha, 0, 1, 300));
                }
            } else {
                if (showMenu) {
                    fadeInAnimations.add(ViewAnimations.initiateViewChange(
                            getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), alpha, 0, 1, 300));
                }
                fadeInAnimations.add(ViewAnimations.initiateViewChange(getBottomSheet(MainMenuAnimator.this),
                        alpha, 0, 1, 300));
            }
            if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW && orderFlowActive) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(
                        getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), alpha, 0, 1, 300));
            }
            if (!orderFlowActive) {
                // The separator fades in over 150 ms while the other fade-ins here take 300 ms.
                fadeInAnimations.add(ViewAnimations.initiateViewChange(bottomSeparator, alpha, 0, 1, 150));
            }
            // On BUS_SELECTED the sheet fades in whether or not an order flow is active.
            if (getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(getBottomSheet(MainMenuAnimator.this),
                        alpha, 0, 1, 300));
            }
            if (getState(MainMenuAnimator.this) == OrderScreen.VEHICLE_SHARING && orderFlowActive) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(
                        getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), alpha, 0, 1, 300));
            }
            // An empty fade-in phase is not queued, so the returned queue may hold only phases 0
            // and 1 and no callback with index 2 runs.
            if (!fadeInAnimations.isEmpty()) {
                queue.offer(new AnimationQueueItem(fadeInAnimations,
                        expandFadeInCallback(MainMenuAnimator.this, list, 2)));
            }
            return queue;
        }

        /**
         * Delegates to the default expand sequence of the shared builder.
         */
        public Queue getExpandSteps(List list) {
            return getAnimationBuilder(MainMenuAnimator.this).buildDefaultExpandSteps(list);
        }

        /**
         * Delegates to the default collapse sequence of the shared builder.
         */
        public Queue getCollapseSteps(List list) {
            return getAnimationBuilder(MainMenuAnimator.this).buildDefaultCollapseSteps(list);
        }
    }

    public class AnimationSteps {

        public AnimationSteps() {}

        /**
         * These static helpers take the instance explicitly and forward to it.
         */
        public static Queue getButtonSteps(AnimationSteps steps, List list) {
            return steps.buildButtonSteps(list);
        }

        public static Queue getHeaderSteps(AnimationSteps steps, List list) {
            return steps.buildHeaderSteps(list);
        }

        public static Queue getFooterSteps(AnimationSteps steps, List list) {
            return steps.buildFooterSteps(list);
        }

        public Queue getFadeSteps(List list) {
            return AnimationBuilder.getExtendedExpandSteps(getStepBuilder(MainMenuAnimator.this), list);
        }

        /**
         * Builds the hide sequence. Unlike the expand path, it always queues all three phases.
         */
        public Queue buildHideSteps(List list) {
            Queue finalStates = new LinkedList<>();

            // First phase: fade out the current content
            List hideInitial = new ArrayList<>();
            ViewAnimations.ViewProperty alpha = ViewAnimations.ViewProperty.ALPHA;
            hideInitial.add(ViewAnimations.initiateViewChange(
                    getContentContainer(MainMenuAnimator.this).getChildAt(0), alpha, 1, 0, 150));
            hideInitial.add(ViewAnimations.initiateViewChange(
                    getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), alpha, 1, 0, 150));
            finalStates.offer(new AnimationQueueItem(hideInitial,
                    hideFadeOutCallback(MainMenuAnimator.this, list, 0)));

            // Second phase: handle height animations
            List hideIntermediate = new ArrayList<>();
            int cornerRadius = (int) getHideCornerRadiusResources(MainMenuAnimator.this)
                    .getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimations.ViewProperty height = ViewAnimations.ViewProperty.HEIGHT;
            // Target height, e.g. base 800 minus offset 100, plus a 48 navigation bar on BAKLAVA
            // and later, minus a 300 bottom container, minus a 24 corner radius only while crew
            // sharing is on, gives 424.
            hideIntermediate.add(ViewAnimations.initiateViewChange(getContentContainer(MainMenuAnimator.this), height,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getHideBaseHeight(MainMenuAnimator.this) - getHideHeightOffset(MainMenuAnimator.this)
                            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA
                                    ? ScreenUtils.getNavigationBarHeight(getHideNavigationBarContext(MainMenuAnimator.this))
                                    : 0)
                            - getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight()
                            - (!OrderFacade.getInstance().isCrewSharingOn() ? 0 : cornerRadius),
                    150));
            // The crew types container collapses to 0 only when a crew is available. Otherwise it
            // keeps its height.
            if (MainMenuAnimator.this.isCrewAvailable()) {
                hideIntermediate.add(ViewAnimations.initiateViewChange(
                        getDraraRexViewContainer(MainMenuAnimator.this), height,
                        getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0, 150));
            }
            finalStates.offer(new AnimationQueueItem(hideIntermediate,
                    hideResizeCallback(MainMenuAnimator.this, list, 1)));

            // Third phase: handle final opacity
            List hideFinal = new ArrayList<>();
            // The content child fades back to full opacity once the resize is done, so it is
            // visible at its new height.
            hideFinal.add(ViewAnimations.initiateViewChange(
                    getContentContainer(MainMenuAnimator.this).getChildAt(0), alpha, 0, 1, 150));
            finalStates.offer(new AnimationQueueItem(hideFinal,
                    hideFadeInCallback(MainMenuAnimator.this, list, 2)));
            return finalStates;
        }

        /**
         * Builds the collapse sequence that also moves the drag handle and shadow margins. Its
         * callbacks are the collapse variants, with phase indexes 0 to 2.
         */
        public Queue buildHideStepsWithMargins(List list) {
            Queue finalStates = new LinkedList<>();
            View menuBottomSeparator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();

            // First phase: fade out the current content
            List hideInitial = new ArrayList<>();
            ViewAnimations.ViewProperty alpha = ViewAnimations.ViewProperty.ALPHA;
            hideInitial.add(ViewAnimations.initiateViewChange(
                    getContentContainer(MainMenuAnimator.this).getChildAt(0), alpha, 1, 0, 150));
            hideInitial.add(ViewAnimations.initiateViewChange(menuBottomSeparator, alpha, 1, 0, 150));
            hideInitial.add(ViewAnimations.initiateViewChange(
                    getBottomSheet(MainMenuAnimator.this).getAdditionalGroup(), alpha, 1, 0, 150));
            finalStates.offer(new AnimationQueueItem(hideInitial,
                    collapseFadeOutCallback(MainMenuAnimator.this, list, 0)));

            // Second phase: handle height and margin animations
            List hideIntermediate = new ArrayList<>();
            ViewAnimations.ViewProperty height = ViewAnimations.ViewProperty.HEIGHT;
            // Content collapses fully to 0, read from its current layout height.
            hideIntermediate.add(ViewAnimations.initiateViewChange(getContentContainer(MainMenuAnimator.this), height,
                    getContentContainer(MainMenuAnimator.this).getHeight(), 0, 150));

            // Collapsed bottom container height, e.g. corner radius 24 plus footer button 56 plus
            // normal margin 16 gives 96. On BAKLAVA and later the same octa or navigation bar
            // adjustment as in the expand path is added.
            int heightMarginsSum = (int) getCollapseCornerRadiusResources(MainMenuAnimator.this)
                    .getDimension(R.dimen.screen_default_corner_radius)
                    + (int) getCollapseFooterButtonResources(MainMenuAnimator.this)
                            .getDimension(R.dimen.footer_button_main_screen_height)
                    + (int) getCollapseNormalMarginResources(MainMenuAnimator.this)
                            .getDimension(R.dimen.normal_margin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
                if (isCollapseOctaMarginUsed(MainMenuAnimator.this)) {
                    heightMarginsSum += (int) getCollapseOctaMarginResources(MainMenuAnimator.this)
                            .getDimension(R.dimen.octa_1_margin);
                } else {
                    heightMarginsSum = heightMarginsSum
                            + ScreenUtils.getNavigationBarHeight(getCollapseNavigationBarContext(MainMenuAnimator.this))
                            - (int) getCollapseSmallestMarginResources(MainMenuAnimator.this)
                                    .getDimension(R.dimen.smallest_margin);
                }
            }
            hideIntermediate.add(ViewAnimations.initiateViewChange(getBottomViewContainer(MainMenuAnimator.this),
                    height, getBottomViewContainer(MainMenuAnimator.this).getHeight(), heightMarginsSum, 150));

            int menuButtonHeight = getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight();
            // Crew types container and menu buttons both settle at the original menu height.
            hideIntermediate.add(ViewAnimations.initiateViewChange(getDraraRexViewContainer(MainMenuAnimator.this),
                    height, getDraraRexViewContainer(MainMenuAnimator.this).getHeight(), menuButtonHeight, 150));
            hideIntermediate.add(ViewAnimations.initiateViewChange(getMenuButtons(MainMenuAnimator.this),
                    height, getDraraRexViewContainer(MainMenuAnimator.this).getHeight(), menuButtonHeight, 150));

            if (getDragHandle(MainMenuAnimator.this) != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getDragHandle(
                        MainMenuAnimator.this).getLayoutParams();
                // In SELECTING_CREW_TYPE the margin is absolute: three measured draggable
                // container heights plus the menu height plus the normal margin, e.g. 3 × 60 + 120
                // + 16 = 316. Otherwise it is relative to the current margin, e.g. 900 − 300
                // content − 200 bottom + 80 additional group + 16 = 496.
                if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    hideIntermediate.add(ViewAnimations.initiateViewChange(getDragHandle(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            marginLayoutParams.bottomMargin,
                            ViewAnimations.measureHeight(getDraggableContainer(MainMenuAnimator.this)) * 3
                                    + menuButtonHeight
                                    + (int) getDragHandleCrewMarginResources(MainMenuAnimator.this)
                                            .getDimension(R.dimen.normal_margin),
                            150));
                } else {
                    int bottomMargin = marginLayoutParams.bottomMargin;
                    hideIntermediate.add(ViewAnimations.initiateViewChange(getDragHandle(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            bottomMargin,
                            bottomMargin - getContentContainer(MainMenuAnimator.this).getHeight()
                                    - getBottomViewContainer(MainMenuAnimator.this).getHeight()
                                    + getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight()
                                    + (int) getDragHandleCollapseMarginResources(MainMenuAnimator.this)
                                            .getDimension(R.dimen.normal_margin),
                            150));
                }
            }

            if (getShadowView(MainMenuAnimator.this) != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getShadowView(
                        MainMenuAnimator.this).getLayoutParams();
                // Same two margin rules as for the drag handle, so the shadow stays aligned with
                // it.
                if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    hideIntermediate.add(ViewAnimations.initiateViewChange(getShadowView(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            marginLayoutParams.bottomMargin,
                            ViewAnimations.measureHeight(getDraggableContainer(MainMenuAnimator.this)) * 3
                                    + getMenuButtons(MainMenuAnimator.this).getViewOriginalHeight()
                                    + (int) getShadowCrewMarginResources(MainMenuAnimator.this)
                                            .getDimension(R.dimen.normal_margin),
                            150));
                } else {
                    int bottomMargin = marginLayoutParams.bottomMargin;
                    hideIntermediate.add(ViewAnimations.initiateViewChange(getShadowView(MainMenuAnimator.this),
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            bottomMargin,
                            bottomMargin - getContentContainer(MainMenuAnimator.this).getHeight()
                                    - getBottomViewContainer(MainMenuAnimator.this).getHeight()
                                    + getBottomSheet(MainMenuAnimator.this).getAdditionalGroup().getMeasuredHeight()
                                    + (int) getShadowCollapseMarginResources(MainMenuAnimator.this)
                                            .getDimension(R.dimen.normal_margin),
                            150));
                }
            }
            finalStates.offer(new AnimationQueueItem(hideIntermediate,
                    collapseResizeCallback(MainMenuAnimator.this, list, 1)));

            // Third phase: handle final opacity
            if (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_CREW_TYPE) {
                // A third phase exists only for SELECTING_CREW_TYPE and BUS_SELECTED. For every
                // other screen the queue ends after the resize phase.
                List hideFinal = new ArrayList<>();
                hideFinal.add(ViewAnimations.initiateViewChange(
                        getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0), alpha, 0, 1, 150));
                finalStates.offer(new AnimationQueueItem(hideFinal,
                        collapseDraraRexCallback(MainMenuAnimator.this, list, 2)));
            } else if (getState(MainMenuAnimator.this) == OrderScreen.BUS_SELECTED) {
                List hideFinal = new ArrayList<>();
                hideFinal.add(ViewAnimations.initiateViewChange(getBottomSheet(MainMenuAnimator.this),
                        alpha, 0, 1, 150));
                finalStates.offer(new AnimationQueueItem(hideFinal,
                        collapseBusCallback(MainMenuAnimator.this, list, 2)));
            }
            return finalStates;
        }

        public Queue getSteps(List list) {
            return buildInvoiceRequestAnimations(list);
        }

        public Queue getFallbackSteps(List list) {
            return buildFallbackSteps(list);
        }
    }
}
