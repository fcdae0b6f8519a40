package app.mainmenu;

import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.createAnimator;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.map.descriptor.OrderScreen;
import app.order.OrderFacade;
import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Builds animation queues for the main menu views. Each AnimationQueueItem holds animators meant
 * to play together, plus a dispatch callback. Items are offered in play order, and the step index
 * passed to each callback matches its position. Fades and resizes use 150 ms; final fade-ins use
 * 300 ms.
 */
public class MainMenuAnimator extends BaseAnimationHelper {

    private static final int MENU_ANIMATION_DURATION_MS = 300;
    private final static int NORMAL_ANIMATION_DURATION_MS = 150;

    public final ViewGroup bottomGroup;
    public final ViewGroup contentGroup;
    public final ViewGroup bottomPanel;
    public final ViewGroup draraRexView;

    public final MainMenuTabsAndButtonView menuState;
    public final MainMenuTabsView bottomSheet;
    public final View rootView;

    public class AnimationSteps {
        /**
         * Three phases: fade out the current content, resize the groups for getState(), then fade
         * in what the new state shows.
         */
        public Queue buildStateSequence(List animators) {
            final Queue queue = new LinkedList();
            View bottomSeparator = bottomSheet.getBottomSeparator();
            // The dimension is truncated to whole pixels by the int cast.
            int cornerRadius = (int) getResourcesC(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            List animatorList = new ArrayList<>();
            // Read once so every step of this sequence uses the same values.
            boolean isOrderFLowActive = isOrderFlowActive();
            boolean isCrewAvailable = isCrewAvailable();
            // set once the bottom sheet is faded out in the first step
            boolean isDefferedTrip = false;
            // getChildAt returns null when the group has no children, so each group animated this
            // way must already hold its content view.
            animatorList.add(createAnimator(contentGroup.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            if(isOrderFLowActive) {
                animatorList.add(createAnimator(draraRexView.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
                // Same state condition as the separator height grow in step 1. The separator fades
                // out here and gets its height back there.
                if (isOrderFLowActive && isCrewAvailable && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                        || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
                }
            }
            if ((getState() == OrderScreen.FRAME_PARTNER) && !hasPartnerLink()) {
                isDefferedTrip = true;
                animatorList.add(createAnimator(bottomSheet, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            // Pre-order template in BUS_SELECTED. The bus rule below fades the same sheet again,
            // so both alpha animators end up in this step.
            if (OrderFacade.getInstance().isPreOrderTemplateOn() && getState() == OrderScreen.BUS_SELECTED){
                isDefferedTrip = true;
                animatorList.add(createAnimator(bottomSheet, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            if (getState() == OrderScreen.BUS_SELECTED){
                isDefferedTrip = true;
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
                animatorList.add(createAnimator(bottomSheet, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            // Only when no earlier rule has faded the sheet, so the sheet never gets two alpha
            // animators in the first step. A zero-height sheet in crew-type selection is faded
            // here and skips the resize in step 1.
            if(!isDefferedTrip && bottomSheet.getHeight() == 0 && (getState() == OrderScreen.SELECTING_CREW_TYPE)) {
                isDefferedTrip = true;
                animatorList.add(createAnimator(bottomSheet, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStep11(MainMenuAnimator.this, animators, 0)));

            animatorList = new ArrayList<>();
            animatorList.add(createAnimator(contentGroup, ViewProperty.HEIGHT,
                    contentGroup.getMeasuredHeight(),
                    getTargetContentHeight(),
                    NORMAL_ANIMATION_DURATION_MS));
            // Start height for the fallback grow below. It is the smaller of the collapsed height
            // and the current height, so a sheet at height 0 grows from 0.
            int minSheetHeight = Math.min(getCollapsedSheetHeight(), bottomSheet.getHeight());
            int sheetHeight = measureHeight(bottomSheet);
            // For the suggested-address states, FRAME_PARTNER, PARTNER without a link, and a
            // crew-type sheet that was faded at zero height, no per-state resize happens. Instead,
            // the else-if below grows the bottom group to the sheet's measured height.
            if (getState() != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && getState() != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && getState() != OrderScreen.FRAME_PARTNER
                    && (getState() != OrderScreen.PARTNER || hasPartnerLink())
                    && (!isDefferedTrip || bottomSheet.getHeight() != 0
                    || getState() != OrderScreen.SELECTING_CREW_TYPE)) {
                if (!isCrewAvailable && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                        || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    animatorList.add(createAnimator(draraRexView, ViewProperty.HEIGHT,
                            draraRexView.getMeasuredHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
                } else if (getState() == OrderScreen.BUS_SELECTED) {
                    if (getFloatingControls() != null) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getFloatingControls()
                                .getLayoutParams();
                        // Lifts the floating controls above everything stacked under them.
                        // Example: 400 content + 56 menu + 200 sheet + 16 margin + 12 radius = 684
                        // px bottom margin. The floating button below uses the same sum.
                        animatorList.add(createAnimator(getFloatingControls(),
                                ViewProperty.MARGIN_BOTTOM,
                                layoutParams.bottomMargin,
                                getTargetContentHeight() + menuState.getViewOriginalHeight()
                                        + measureHeight(bottomSheet)
                                        + (int) getControlsMarginResources(MainMenuAnimator.this)
                                        .getDimension(R.dimen.normal_margin)
                                        + cornerRadius,
                                NORMAL_ANIMATION_DURATION_MS));
                    }
                    if (getFloatingButton() != null) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getFloatingButton()
                                .getLayoutParams();
                        animatorList.add(createAnimator(getFloatingButton(),
                                ViewProperty.MARGIN_BOTTOM,
                                layoutParams.bottomMargin,
                                getTargetContentHeight() + menuState.getViewOriginalHeight()
                                        + measureHeight(bottomSheet)
                                        + (int) getButtonMarginResources(MainMenuAnimator.this)
                                        .getDimension(R.dimen.normal_margin)
                                        + cornerRadius,
                                NORMAL_ANIMATION_DURATION_MS));
                    }
                    // With the pre-order template on, the bottom group and the sheet both resize
                    // to the computed footer height together, so they stay equal.
                    if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        animatorList.add(createAnimator(bottomGroup, ViewProperty.HEIGHT,
                                bottomGroup.getHeight(), computeFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
                        animatorList.add(createAnimator(bottomSheet, ViewProperty.HEIGHT,
                                bottomSheet.getHeight(), computeFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
                    }
                }
            } else if (minSheetHeight < sheetHeight) {
                animatorList.add(createAnimator(bottomGroup, ViewProperty.HEIGHT,
                        minSheetHeight, sheetHeight, NORMAL_ANIMATION_DURATION_MS));
            }
            // Restores the separator to cornerRadius height. It pairs with the fade-out under the
            // same condition in the first step and the separator fade-in in the last step.
            if (isOrderFLowActive && isCrewAvailable && (getState() == OrderScreen.SELECTING_REQUIREMENTS
                    || getState() == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getState() == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.HEIGHT,
                        0, cornerRadius, NORMAL_ANIMATION_DURATION_MS));
            }
            // With auctions and crews, the crew types view opens from 0 to its first child's
            // measured height. In SELECTING_CREW, the button container also opens to
            // auction_view_height.
            if (JaldaToRepository.getInstance().isAuctionEnabled() && isCrewAvailable) {
                animatorList.add(createAnimator(draraRexView, ViewProperty.HEIGHT, 0,
                        measureHeight(draraRexView.getChildAt(0)), NORMAL_ANIMATION_DURATION_MS));
                if (getState() == OrderScreen.SELECTING_CREW) {
                    animatorList.add(createAnimator(bottomSheet.getButtonContainer(), ViewProperty.HEIGHT, 0,
                            (int) getAuctionResources(MainMenuAnimator.this).getDimension(R.dimen.auction_view_height),
                            NORMAL_ANIMATION_DURATION_MS));
                }
            }
            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStateResizeStep(MainMenuAnimator.this, animators, 1)));

            animatorList = new ArrayList<>();
            if (getState() != OrderScreen.SELECTING_CREW_TYPE && getState() != OrderScreen.BUS_SELECTED
                    && getState() != OrderScreen.EDITING_ALL_ADDRESS && getState() != OrderScreen.ADDING_ENTRANCE
                    && (getState() != OrderScreen.FRAME_PARTNER
                    && (getState() != OrderScreen.PARTNER || hasPartnerLink()))) {
                if (getState() != OrderScreen.SELECTING_REQUIREMENTS
                        && getState() != OrderScreen.SELECTING_PAYMENT_OPTIONS
                        && getState() != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                    if (getState() == OrderScreen.BUS_SELECTED) {
                        animatorList.add(createAnimator(bottomGroup.getChildAt(0), ViewProperty.ALPHA,
                                0, 1, MENU_ANIMATION_DURATION_MS));
                        animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA,
                                0, 1, MENU_ANIMATION_DURATION_MS));
                        queue.offer(new AnimationQueueItem(animatorList,
                                dispatchBusFadeInStep(MainMenuAnimator.this, animators, 2)));
                    }
                } else {
                    animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA,
                            0, 1, MENU_ANIMATION_DURATION_MS));
                    queue.offer(new AnimationQueueItem(animatorList,
                            dispatchSeparatorFadeInStep(MainMenuAnimator.this, animators, 2)));
                }
            } else {
                if (shouldFadeInDraraRex()) {
                    animatorList.add(createAnimator(draraRexView.getChildAt(0), ViewProperty.ALPHA,
                            0, 1, MENU_ANIMATION_DURATION_MS));
                    // Adding the 0 to 1 fade only when the separator isn't fully opaque keeps an
                    // already visible separator from being reset to 0 and flashing.
                    if (bottomSeparator.getAlpha() < 1.0F) {
                        animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA,
                                0, 1, MENU_ANIMATION_DURATION_MS));
                    }
                }
                animatorList.add(createAnimator(bottomSheet, ViewProperty.ALPHA, 0, 1, MENU_ANIMATION_DURATION_MS));
                // && binds tighter than ||, so this means FRAME_PARTNER, or PARTNER without a
                // partner link.
                if (getState() == OrderScreen.FRAME_PARTNER
                        || getState() == OrderScreen.PARTNER && !hasPartnerLink()) {
                    animatorList.add(createAnimator(bottomSheet.getChildAt(0), ViewProperty.ALPHA,
                            0, 1, MENU_ANIMATION_DURATION_MS));
                }
                queue.offer(new AnimationQueueItem(animatorList,
                        dispatchStateFadeInStep(MainMenuAnimator.this, animators, 2)));
            }
            // the list may already be queued above, so this still joins the last step
            if (JaldaToRepository.getInstance().isAuctionEnabled() && isCrewAvailable
                    && getState() == OrderScreen.SELECTING_CREW) {
                animatorList.add(createAnimator(bottomSheet.getButtonContainer(), ViewProperty.ALPHA,
                        0, 1, MENU_ANIMATION_DURATION_MS));
            }
            return queue;
        }

        /**
         * Fades out the content, opens the flag and draggable areas while shrinking the content by
         * the same amount, then fades in the first container.
         */
        public final Queue buildRevealSequence(List animators) {
            int cornerRadius = (int) getResourcesG(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            View bottomSeparator = bottomSheet.getBottomSeparator();
            Queue queue = new LinkedList();
            List animatorList = new ArrayList<>();

            animatorList.add(createAnimator(contentGroup.getChildAt(0),
                    ViewProperty.ALPHA,
                    1, 0, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStep5(MainMenuAnimator.this, animators, 0)));


            int contentMarginTop = (int) getContextB(MainMenuAnimator.this).getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            animatorList = new ArrayList<>();
            int bottomMarginBottom = measureHeight(getFirstContainer());
            // bottomMarginBottom is the first container's measured height. The crew types view
            // opens to it only with multiple flags, and the content shrink below subtracts it
            // under the same condition.
            if (hasMultipleFlags()) {
                animatorList.add(createAnimator(draraRexView,
                        ViewProperty.HEIGHT,
                        0,
                        bottomMarginBottom, NORMAL_ANIMATION_DURATION_MS));
            }
            animatorList.add(createAnimator(bottomSeparator,
                    ViewProperty.HEIGHT,
                    cornerRadius, 0, NORMAL_ANIMATION_DURATION_MS));

            animatorList.add(createAnimator(getDraggableContainer(),
                    ViewProperty.HEIGHT,
                    0,
                    contentMarginTop, NORMAL_ANIMATION_DURATION_MS));
            // The content group gives up exactly what the other animators in this step add:
            // bottomMarginBottom to draraRexView (only with multiple flags) and contentMarginTop
            // to the draggable container. It takes back cornerRadius from the separator. Example:
            // 800 - 100 - 16 + 12 = 696, so the total height stays the same.
            animatorList.add(createAnimator(contentGroup, ViewProperty.HEIGHT,
                    contentGroup.getMeasuredHeight(),
                    contentGroup.getMeasuredHeight()
                            - (!hasMultipleFlags() ? 0 : bottomMarginBottom)
                            - contentMarginTop + cornerRadius,
                    NORMAL_ANIMATION_DURATION_MS));
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                animatorList.add(createAnimator(bottomGroup, ViewProperty.HEIGHT,
                        bottomGroup.getHeight(), getFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
                animatorList.add(createAnimator(bottomSheet, ViewProperty.HEIGHT,
                        bottomSheet.getHeight(), getFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
            }
            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStep6(MainMenuAnimator.this, animators, 1)));
            animatorList = new ArrayList<>();
            animatorList.add(createAnimator(getFirstContainer(), ViewProperty.ALPHA, 0, 1, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStep7(MainMenuAnimator.this, animators, 2)));

            return queue;

        }

        /**
         * Fades out the content, then collapses the content and crew views to the expanded-state
         * heights, then fades the crew types back in only with multiple flags.
         */
        public final Queue buildExpandSequence(List animators) {
            Queue queue = new LinkedList();
            View bottomSeparator = bottomSheet.getBottomSeparator();
            int cornerRadius = (int) getResourcesB(MainMenuAnimator.this).getDimension(R.dimen.screen_default_corner_radius);
            boolean isCrewAvailable = isCrewAvailable();
            List animatorList = new ArrayList<>();
            boolean isOrderFLowActive = isOrderFlowActive();
            animatorList.add(createAnimator(contentGroup.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));

            if (!hasMultipleFlags() && isCrewAvailable)
                animatorList.add(createAnimator(draraRexView.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            if (isOrderFLowActive && (isCrewAvailable || isBottomVisible()))
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));

            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStep1(MainMenuAnimator.this, animators, 0)));

            // Starts as the crew types view's full measured height. With crew available it drops
            // the super holder's height (0 when there is no holder) and one normal_margin.
            int buttonHeight = draraRexView.getMeasuredHeight();
            if (isCrewAvailable) {
                buttonHeight = buttonHeight
                        - (menuState.getSuperHolderView() != null ? menuState.getSuperHolderView().getHeight() : 0)
                        - (int) getResourcesD(MainMenuAnimator.this).getDimension(R.dimen.normal_margin);
            }
            animatorList = new ArrayList<>();
            // Target content height for the expanded state. With crew available and a single flag,
            // buttonHeight is subtracted and then added back, so it cancels. Example: 1000 - 200 +
            // 8 (small_margin) - 150 (buttonHeight, multiple flags) - 100 (bottomGroup) + 12
            // (cornerRadius) = 570.
            int endValue = getPrimaryValueA(MainMenuAnimator.this) - getPrimaryValueB(MainMenuAnimator.this)
                    + (int) getContextA(MainMenuAnimator.this).getResources().getDimension(R.dimen.small_margin)
                    - (isCrewAvailable ? buttonHeight
                            : (isOrderFLowActive ? measureHeight(getFirstContainer()) : 0))
                    + (hasMultipleFlags() || !isCrewAvailable ? 0
                    : buttonHeight)
                    - bottomGroup.getMeasuredHeight()
                    + (isOrderFLowActive && !isCrewAvailable && !isBottomVisible() ? bottomSheet.getButtonsViewHeight() : 0)
                    + cornerRadius;

            animatorList.add(createAnimator(contentGroup, ViewProperty.HEIGHT,
                    contentGroup.getMeasuredHeight(),
                    endValue,
                    NORMAL_ANIMATION_DURATION_MS));
            // Mirrors the fade in the first step: the crew types view collapses only when it was
            // faded, meaning a single flag with crew available.
            if (!hasMultipleFlags() && isCrewAvailable)
                animatorList.add(createAnimator(draraRexView, ViewProperty.HEIGHT, draraRexView.getMeasuredHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
            // Same condition as the separator fade in the first step. Height goes from
            // cornerRadius to 0 once it is invisible.
            if (isOrderFLowActive && (isCrewAvailable || isBottomVisible())) {
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.HEIGHT, cornerRadius, 0, NORMAL_ANIMATION_DURATION_MS));
            }

            if (isCrewAvailable) {
                // Outside the order flow this animates to the same height, so the bottom group
                // only shrinks, by cornerRadius, while an order is in progress.
                int extraHeightBottom = !isOrderFLowActive ? 0 : cornerRadius;
                animatorList.add(createAnimator(bottomGroup, ViewProperty.HEIGHT,
                        measureHeight(bottomGroup),
                        measureHeight(bottomGroup) - extraHeightBottom,
                        NORMAL_ANIMATION_DURATION_MS));
            }

            queue.offer(new AnimationQueueItem(animatorList,
                    dispatchStep2(MainMenuAnimator.this, animators, 1)));

            animatorList = new ArrayList<>();
            // The third step exists only with multiple flags, so callers may receive a two-step
            // queue.
            if (hasMultipleFlags()) {
                animatorList.add(createAnimator(draraRexView.getChildAt(0), ViewProperty.ALPHA, 0, 1, NORMAL_ANIMATION_DURATION_MS));
                queue.offer(new AnimationQueueItem(animatorList,
                        dispatchStep3(MainMenuAnimator.this, animators, 2)));
            }

            return queue;
        }

        /**
         * Two steps: fade out the three groups' first children, then collapse them. draraRexView
         * collapses only during the order flow; the bottom group always collapses to 0.
         */
        public Queue buildSlideSequence(List animators) {
            Queue queue = new LinkedList();
            List animatorList = new ArrayList<>();
            animatorList.add(createAnimator(contentGroup.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            animatorList.add(createAnimator(bottomGroup.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            animatorList.add(createAnimator(draraRexView.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList, dispatchStep16(MainMenuAnimator.this, animators, 0)));
            animatorList = new ArrayList<>();
            animatorList.add(createAnimator(contentGroup, ViewProperty.HEIGHT, contentGroup.getHeight(), getTopValueB(MainMenuAnimator.this), NORMAL_ANIMATION_DURATION_MS));
            if (isOrderFlowActive())
                animatorList.add(createAnimator(draraRexView, ViewProperty.HEIGHT, draraRexView.getHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
            animatorList.add(createAnimator(bottomGroup, ViewProperty.HEIGHT, bottomGroup.getHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList, dispatchStep21(MainMenuAnimator.this, animators, 1)));
            return queue;
        }
    }
}
