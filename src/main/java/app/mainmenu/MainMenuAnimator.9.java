package app.mainmenu;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.drararex.DraraRexManager;
import app.map.descriptor.OrderScreen;
import app.order.OrderFacade;
import jaldato.JaldaToRepository;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

// Step-queue builders of the main menu animator: each builder creates the animation groups
// for one transition and pairs them with their end actions.
// Members used below and declared elsewhere in the class:
//   public boolean isCrewAvailable()
//   public boolean isOrderFlowActive()
//   public boolean hasPartnerLink()
//   public int getFullSheetHeight()
//   public static ViewGroup getBottomViewContainer(MainMenuAnimator a)
//   public static ViewGroup getDraraRexViewContainer(MainMenuAnimator a)
//   public static View getDraggableContainer(MainMenuAnimator a)
//   public static ViewGroup getContentContainer(MainMenuAnimator a)
//   public static int getPanelOffset(MainMenuAnimator a)
//   public static OrderScreen getState(MainMenuAnimator a)
//   public static MainMenuTabsView getBottomSheet(MainMenuAnimator a)
//   public static boolean isBottomVisible(MainMenuAnimator a)
//   public static int getFooterHeight(MainMenuAnimator a)
//   public static Resources getResourcesU(MainMenuAnimator a)
//   public static Resources getPanelResources(MainMenuAnimator a)
//   public static Resources getMainScreenResources(MainMenuAnimator a)
//   public static Resources getFooterButtonResources(MainMenuAnimator a)
//   public static Resources getNormalMarginResources(MainMenuAnimator a)
//   public static Resources getNanoMarginResources(MainMenuAnimator a)
//   public static Resources getBottomCornerResources(MainMenuAnimator a)
//   public static Resources getMediumMarginResources(MainMenuAnimator a)
//   public static Resources getSeparatorCornerResources(MainMenuAnimator a)
//   public static Resources getSeparatorResources(MainMenuAnimator a)
//   public static Resources getBottomMediumResources(MainMenuAnimator a)
//   public static Resources getMainCornerResources(MainMenuAnimator a)
//   public static Resources getOctaResources(MainMenuAnimator a)
//   public static View getSecondaryView(MainMenuAnimator a)
//   public static Context getNavigationContext(MainMenuAnimator a)
//   public static int getFullPanelHeight(MainMenuAnimator a)
//   public static int getPanelPaddingTop(MainMenuAnimator a)
//   public static int getStartHeight(MainMenuAnimator a)
//   public static int getCollapseBaseHeight(MainMenuAnimator a)
//   public static int getCollapseSpacer(MainMenuAnimator a)
//   public static int getCollapsedHeight(MainMenuAnimator a)
//   public static int getTopSpacing(MainMenuAnimator a)
//   public static int getBottomSpacing(MainMenuAnimator a)
//   public static int getSeparatorOffset(MainMenuAnimator a)
//   public static int getSeparatorInset(MainMenuAnimator a)
//   public static int getExpandedHeight(MainMenuAnimator a)
//   public static int getExpandedDelta(MainMenuAnimator a)
//   public static boolean shouldAdjustNavigation(MainMenuAnimator a)
//   public static AuthPreferences.AnimationEndAction collapseStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction collapseMidAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction collapseEndAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction expandStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction expandEndAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction selectionStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction selectionEndAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction dismissStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction dispatchStep1(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction dispatchStep7(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction revealStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction revealMidAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction revealEndAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction detailStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction detailMidAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction detailEndAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction separatorStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction separatorMidAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction separatorEndAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction fadeStartAction(MainMenuAnimator a, List list, int i)
//   public static AuthPreferences.AnimationEndAction fadeEndAction(MainMenuAnimator a, List list, int i)
public class MainMenuAnimator extends BaseAnimationHelper {

    /**
     * Both durations are 150 ms. Several height animators in the reveal, detail and separator
     * builders take ALPHA_ANIMATION_DURATION_MS, so changing either constant alters the timing
     * inside those groups.
     */
    private static final int HEIGHT_ANIMATION_DURATION_MS = 150;
    private static final int ALPHA_ANIMATION_DURATION_MS = 150;

    public final View rootView;
    public final MainMenuTabsView bottomSheet;
    public final ViewGroup bottomGroup;
    public final ViewGroup contentGroup;
    public final ViewGroup draraRexView;
    public final ViewGroup bottomPanel;
    public final MainMenuTabsAndButtonView menuState;

    public OrderScreen selectionState = OrderScreen.NOTHING_SELECTED;

    /**
     * Each builder turns one main menu transition into a queue of steps, where a step is a group
     * of animators paired with the end action for that step. Every height, alpha and child view is
     * read when the queue is built, not when a step runs. A view that changes between build and
     * run is therefore animated from its old value. The index given to each end-action factory is
     * the step's position in the queue: 0, 1, 2.
     */
    public class AnimationSteps {
        public Queue<AnimationQueueItem> buildCollapseSteps(final List endActions) {
            Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List animations1 = new ArrayList<>();
            // Read once so that the fade step and the height step agree on whether the crew types
            // container takes part.
            final boolean isDraraRexActionsEnabled = isCrewAvailable();

            animations1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            if (isDraraRexActionsEnabled) {
                animations1.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            if (!hasPartnerLink()) {
                animations1.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this).getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            } else {
                animations1.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this).getBottomSeparator(),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(animations1, collapseStartAction(MainMenuAnimator.this, endActions, 0)));

            final List animations2 = new ArrayList<>();

            // The start value is at least the footer height even if the content container measured
            // smaller. With a partner link, the target is reduced by the full sheet height. For
            // example, a start height of 600 and a sheet height of 200 give 400.
            animations2.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    Math.max(
                            getFooterHeight(MainMenuAnimator.this),
                            getContentContainer(MainMenuAnimator.this).getMeasuredHeight()),
                    getStartHeight(MainMenuAnimator.this)
                            - (hasPartnerLink() ? getFullSheetHeight() : 0),
                    HEIGHT_ANIMATION_DURATION_MS));

            if (isDraraRexActionsEnabled) {
                animations2.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            }

            final View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            if (!hasPartnerLink()) {
                animations2.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getFullSheetHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            } else if (getBottomViewContainer(MainMenuAnimator.this).getChildAt(0) == null
                    && OrderFacade.getInstance().shouldShowBottomPanel()) {
                animations2.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        0,
                        getFullSheetHeight(),
                        HEIGHT_ANIMATION_DURATION_MS));
                final int roundness = (int) getPanelResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
                // The separator is only raised to the corner radius and is never shrunk here. The
                // dimension is truncated by the int cast, so 16.5 becomes 16.
                if (separator.getHeight() < roundness) {
                    animations2.add(ViewAnimations.createAnimator(
                            separator,
                            ViewProperty.HEIGHT,
                            separator.getHeight(),
                            roundness,
                            HEIGHT_ANIMATION_DURATION_MS
                    ));
                }
            }

            itemsQueue.offer(new AnimationQueueItem(animations2, collapseMidAction(MainMenuAnimator.this, endActions, 1)));

            final List animations3 = new ArrayList<>();

            if (hasPartnerLink()) {
                animations3.add(ViewAnimations.createAnimator(separator, ViewProperty.ALPHA,
                        0, 1, ALPHA_ANIMATION_DURATION_MS));
                // The third step exists only with a partner link, so the queue holds two or three
                // items. collapseEndAction is reached only in the three-step case, where it fades
                // back in the separator that step one faded out.
                itemsQueue.offer(new AnimationQueueItem(animations3, collapseEndAction(MainMenuAnimator.this, endActions, 2)));
            }

            return itemsQueue;
        }

        /**
         * Fades content, crew types and the bottom sheet, then shrinks content to the collapsed
         * height and closes the crew types and bottom containers. The queue always holds two
         * steps.
         */
        public Queue<AnimationQueueItem> buildExpandSteps(final List endActions) {
            Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List animations1 = new ArrayList<>();
            final boolean isDraraRexActionsEnabled = isCrewAvailable();

            animations1.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));

            if (isDraraRexActionsEnabled) {
                animations1.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }

            // The whole bottom sheet is faded here, not its separator. This builder queues no step
            // that fades the sheet back in.
            animations1.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));

            itemsQueue.offer(new AnimationQueueItem(animations1, expandStartAction(MainMenuAnimator.this, endActions, 0)));

            final List animations2 = new ArrayList<>();

            final int requiredCollapsedHeight = getCollapsedHeight(MainMenuAnimator.this);
            // From Android 16 (BAKLAVA) on, and only when shouldAdjustNavigation holds, the
            // navigation bar height and one octa margin are added. For example, 200 + 48 + 8 gives
            // 256. Otherwise the required collapsed height is used as is.
            final int collapsedHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && shouldAdjustNavigation(MainMenuAnimator.this) ?
                    requiredCollapsedHeight + ScreenUtils.getNavigationBarHeight(getNavigationContext(MainMenuAnimator.this))
                            + (int) getOctaResources(MainMenuAnimator.this).getDimension(R.dimen.octa_1_margin)
                    : requiredCollapsedHeight;

            animations2.add(
                    ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                            ViewProperty.HEIGHT,
                            Math.max(
                                    getFooterHeight(MainMenuAnimator.this),
                                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight()),
                            collapsedHeight,
                            HEIGHT_ANIMATION_DURATION_MS
                    )
            );

            if (isDraraRexActionsEnabled) {
                animations2.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            }

            // A container with zero height gets no animator, so the group holds no 0 to 0
            // animation.
            if (getBottomViewContainer(MainMenuAnimator.this).getHeight() > 0) {
                animations2.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getBottomViewContainer(MainMenuAnimator.this).getHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            }
            itemsQueue.offer(new AnimationQueueItem(animations2, expandEndAction(MainMenuAnimator.this, endActions, 1)));

            return itemsQueue;
        }

        /**
         * Fades content, crew types and the separator, then resizes the containers based on the
         * current screen state. The queue always holds two steps.
         */
        public Queue<AnimationQueueItem> buildSelectionSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();
            final View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            final int bottomRoundness = (int) getSeparatorResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);

            final List visibilitySteps = new ArrayList<>();
            visibilitySteps.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            // Unlike the other builders, the crew types child is faded regardless of
            // isCrewAvailable. The container therefore needs a child at index 0 here.
            visibilitySteps.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            visibilitySteps.add(ViewAnimations.createAnimator(separator,
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(visibilitySteps, selectionStartAction(MainMenuAnimator.this, endActions, 0)));

            // The separator is kept only when the order flow hides the bottom sheet, no crew type
            // still has to be picked, and the screen is one of the three listed selection states.
            final boolean hiddenSheet = isOrderFlowActive() && !isBottomVisible(MainMenuAnimator.this);
            final boolean shouldShowSeparator = hiddenSheet
                    && !DraraRexManager.getInstance().needsCrewTypeSelection(true)
                    && (getState(MainMenuAnimator.this) == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getState(MainMenuAnimator.this) == OrderScreen.SELECTING_PRE_ORDER_TIME
                    || getState(MainMenuAnimator.this) == OrderScreen.SELECTING_REQUIREMENTS);
            final int mainScreenRoundness = (int) (getMainScreenResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius));
            // When the separator is kept, the content container gains the corner radius that the
            // bottom container and the bottom sheet each lose below.
            final int bottomDelta = shouldShowSeparator ? bottomRoundness : 0;

            List contentAnimations = new ArrayList<>();
            if (getState(MainMenuAnimator.this) == OrderScreen.NOTHING_SELECTED) {
                // Each dimension is truncated separately before summing. For example, panel 800 −
                // padding 16 − corner 24 − footer button 56 − normal margin 16 + nano margin 4
                // gives 692.
                final int adjustedBottomHeight = getFullPanelHeight(MainMenuAnimator.this) - getPanelPaddingTop(MainMenuAnimator.this)
                        - mainScreenRoundness - (int) (getFooterButtonResources(MainMenuAnimator.this).getDimension(R.dimen.footer_button_main_screen_height))
                        - (int) getNormalMarginResources(MainMenuAnimator.this).getDimension(R.dimen.normal_margin)
                        + (int) getNanoMarginResources(MainMenuAnimator.this).getDimension(R.dimen.nano_margin);
                contentAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                        adjustedBottomHeight,
                        HEIGHT_ANIMATION_DURATION_MS));
                if (isCrewAvailable()) {
                    contentAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this),
                            ViewProperty.HEIGHT,
                            getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                            HEIGHT_ANIMATION_DURATION_MS));
                }
            } else {
                // The content container takes over the crew types height, plus the corner radius
                // when the separator is kept, while the crew types container shrinks to 0.
                contentAnimations.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                        getContentContainer(MainMenuAnimator.this).getMeasuredHeight()
                                + getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight() + bottomDelta,
                        HEIGHT_ANIMATION_DURATION_MS));
            }

            // This is added in every state, independent of isCrewAvailable.
            contentAnimations.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));

            // Both heights drop by the same radius that bottomDelta adds to the content container.
            if (shouldShowSeparator) {
                contentAnimations.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                        getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight() - bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
                contentAnimations.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getBottomSheet(MainMenuAnimator.this).getMeasuredHeight(),
                        getBottomSheet(MainMenuAnimator.this).getMeasuredHeight() - bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(contentAnimations, selectionEndAction(MainMenuAnimator.this, endActions, 1)));
            return itemsQueue;
        }

        /**
         * Three steps: fade the content, close the panel, then a group with no animators for the
         * final end action.
         */
        public Queue<AnimationQueueItem> buildDismissSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List visibilitySteps = new ArrayList<>();
            visibilitySteps.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(visibilitySteps, dismissStartAction(MainMenuAnimator.this, endActions, 0)));

            final List closePanelSteps = new ArrayList<>();
            final int bottomRoundness = (int) getMainCornerResources(MainMenuAnimator.this).getDimension(R.dimen.main_screen_default_corner_radius);
            // The draggable container grows from 0 to the main screen corner radius while the
            // content container closes down to the panel offset.
            closePanelSteps.add(ViewAnimations.createAnimator(getDraggableContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT, 0, bottomRoundness,
                    HEIGHT_ANIMATION_DURATION_MS));
            closePanelSteps.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getPanelOffset(MainMenuAnimator.this), HEIGHT_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(closePanelSteps, dispatchStep1(MainMenuAnimator.this, endActions, 1)));

            // the last step only runs its end action
            final ArrayList bottomSteps = new ArrayList<>();
            itemsQueue.offer(new AnimationQueueItem(bottomSteps, dispatchStep7(MainMenuAnimator.this, endActions, 2)));

            return itemsQueue;
        }

        /**
         * Three steps: fade all three containers' children, resize them around the full sheet
         * height, then fade the sheet and separator in.
         */
        public Queue<AnimationQueueItem> buildRevealSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List fadeSteps = new ArrayList<>();
            fadeSteps.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            fadeSteps.add(ViewAnimations.createAnimator(
                    getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            fadeSteps.add(ViewAnimations.createAnimator(
                    getBottomViewContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(fadeSteps, revealStartAction(MainMenuAnimator.this, endActions, 0)));

            final List heightSteps = new ArrayList<>();
            final int margin = (int) getMediumMarginResources(MainMenuAnimator.this).getDimension(R.dimen.medium_margin);
            final View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            final int bottomRoundness = (int) getSeparatorCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            // Target: top spacing − bottom spacing + medium margin − full sheet height. For
            // example, 900 − 100 + 16 − 200 gives 616.
            heightSteps.add(ViewAnimations.createAnimator(
                    getContentContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getTopSpacing(MainMenuAnimator.this) - getBottomSpacing(MainMenuAnimator.this) + margin - getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            heightSteps.add(ViewAnimations.createAnimator(
                    getDraraRexViewContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));
            heightSteps.add(ViewAnimations.createAnimator(
                    getBottomViewContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            // The start value is the bottom container's measured height, not the sheet's own, so
            // sheet and container run from the same value to the same target.
            heightSteps.add(ViewAnimations.createAnimator(
                    getBottomSheet(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            // When the separator is shorter than the corner radius, it restarts from 0 rather than
            // from its current height.
            if (separator.getHeight() < bottomRoundness) {
                heightSteps.add(ViewAnimations.createAnimator(
                        separator,
                        ViewProperty.HEIGHT,
                        0, bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(heightSteps, revealMidAction(MainMenuAnimator.this, endActions, 1)));

            final List clearSteps = new ArrayList<>();
            clearSteps.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this),
                    ViewProperty.ALPHA, 0, 1, ALPHA_ANIMATION_DURATION_MS));
            // The separator is faded in only if it is not already fully opaque. The bottom sheet
            // is always animated from 0 to 1.
            if (separator.getAlpha() != 1) {
                clearSteps.add(ViewAnimations.createAnimator(separator,
                        ViewProperty.ALPHA, 0, 1, ALPHA_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(clearSteps, revealEndAction(MainMenuAnimator.this, endActions, 2)));

            return itemsQueue;
        }

        /**
         * Two or three steps. The third is queued only when the separator is not fully opaque when
         * the queue is built.
         */
        public Queue<AnimationQueueItem> buildDetailSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List hideStep = new ArrayList<>();
            final boolean isDraraRexActionsEnabled = isCrewAvailable();
            // Whether the separator is animated depends on canCreateBundle, not on the separator's
            // current state.
            final boolean isSeparatorVisible = JaldaToRepository.getInstance().canCreateBundle();
            hideStep.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            if (isDraraRexActionsEnabled) {
                hideStep.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(hideStep, detailStartAction(MainMenuAnimator.this, endActions, 0)));

            final List baseStep = new ArrayList<>();
            final View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            final int margin = (int) getBottomMediumResources(MainMenuAnimator.this).getDimension(R.dimen.medium_margin);
            // Target: collapse base − spacer + medium margin − full sheet height. For example, 700
            // − 50 + 16 − 200 gives 466.
            baseStep.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getCollapseBaseHeight(MainMenuAnimator.this) - getCollapseSpacer(MainMenuAnimator.this) + margin - getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            if (isDraraRexActionsEnabled) {
                baseStep.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            if (isSeparatorVisible) {
                final int bottomRoundness = (int) getBottomCornerResources(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
                // The separator moves from its measured height to the corner radius, so it may
                // grow or shrink.
                baseStep.add(ViewAnimations.createAnimator(
                        separator, ViewProperty.HEIGHT,
                        separator.getMeasuredHeight(), bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(baseStep, detailMidAction(MainMenuAnimator.this, endActions, 1)));

            // The alpha is read at build time. When the separator is already fully opaque, no
            // third step is queued, and detailEndAction is never created for this run.
            if (separator.getAlpha() < 1f) { // the separator is not fully visible yet, so fade it in
                final List clearSteps = new ArrayList<>();
                clearSteps.add(ViewAnimations.createAnimator(separator,
                        ViewProperty.ALPHA,
                        0, 1, ALPHA_ANIMATION_DURATION_MS));
                itemsQueue.offer(new AnimationQueueItem(clearSteps, detailEndAction(MainMenuAnimator.this, endActions, 2)));
            }

            return itemsQueue;
        }

        /**
         * Always three steps: fade content, resize around the measured sheet, then fade the
         * separator and sheet in.
         */
        public Queue<AnimationQueueItem> buildSeparatorSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List hideStep = new ArrayList<>();
            hideStep.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(hideStep, separatorStartAction(MainMenuAnimator.this, endActions, 0)));

            final List separatorStep = new ArrayList<>();
            final View separator = getBottomSheet(MainMenuAnimator.this).getBottomSeparator();
            final int bottomRoundness = (int) getResourcesU(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            // The bottom sheet is measured once. The same value sets the content target and the
            // height the bottom container grows to.
            final int cartHeight = ViewAnimations.measureHeight(getBottomSheet(MainMenuAnimator.this));
            // For example, separator offset 900 − inset 100 − sheet 180 + small margin 8 gives
            // 628.
            separatorStep.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getSeparatorOffset(MainMenuAnimator.this) - getSeparatorInset(MainMenuAnimator.this) - cartHeight
                            + (int) getSecondaryView(MainMenuAnimator.this).getResources().getDimension(R.dimen.small_margin),
                    ALPHA_ANIMATION_DURATION_MS));
            // The bottom container grows only from exactly 0. A container that already has height
            // keeps it.
            if (getBottomViewContainer(MainMenuAnimator.this).getHeight() == 0) {
                separatorStep.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this),
                        ViewProperty.HEIGHT,
                        0, cartHeight, HEIGHT_ANIMATION_DURATION_MS));
            }
            // The separator always restarts from 0, whatever its current height.
            separatorStep.add(ViewAnimations.createAnimator(
                    separator, ViewProperty.HEIGHT,
                    0, bottomRoundness, HEIGHT_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(separatorStep, separatorMidAction(MainMenuAnimator.this, endActions, 1)));

            final List clearSteps = new ArrayList<>();
            // Both the separator and the sheet are faded in from 0 in the same step, after the
            // height changes are done.
            clearSteps.add(ViewAnimations.createAnimator(separator, ViewProperty.ALPHA,
                    0, 1, ALPHA_ANIMATION_DURATION_MS));
            clearSteps.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this), ViewProperty.ALPHA,
                    0, 1, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(clearSteps, separatorEndAction(MainMenuAnimator.this, endActions, 2)));

            return itemsQueue;
        }

        /**
         * Always two steps: fade, then shrink content to the expanded target and close both other
         * containers.
         */
        public Queue<AnimationQueueItem> buildFadeOutSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List pulseStep = new ArrayList<>();
            pulseStep.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this).getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            if (isCrewAvailable()) {
                pulseStep.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this).getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            pulseStep.add(ViewAnimations.createAnimator(getBottomSheet(MainMenuAnimator.this),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(pulseStep, fadeStartAction(MainMenuAnimator.this, endActions, 0)));

            final List cleanupStep = new ArrayList<>();
            // Target: expanded height − expanded delta. For example, 500 − 120 gives 380.
            cleanupStep.add(ViewAnimations.createAnimator(getContentContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getContentContainer(MainMenuAnimator.this).getMeasuredHeight(),
                    getExpandedHeight(MainMenuAnimator.this) - getExpandedDelta(MainMenuAnimator.this),
                    HEIGHT_ANIMATION_DURATION_MS));
            // The crew types and bottom containers shrink to 0 in every case, even though the fade
            // above covers the crew types child only when crews are available.
            cleanupStep.add(ViewAnimations.createAnimator(getDraraRexViewContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getDraraRexViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));
            cleanupStep.add(ViewAnimations.createAnimator(getBottomViewContainer(MainMenuAnimator.this),
                    ViewProperty.HEIGHT,
                    getBottomViewContainer(MainMenuAnimator.this).getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(cleanupStep, fadeEndAction(MainMenuAnimator.this, endActions, 1)));

            return itemsQueue;
        }

    }
}
