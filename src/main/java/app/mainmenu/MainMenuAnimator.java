/*
 * Builds the staged animation queues that move the main menu's bottom sheet from one order screen
 * to the next. buildQueue picks one of three mode switches (multi-stop, crew sharing or pre-order
 * template) from global singletons. Each switch maps the target OrderScreen, and often the screen
 * being left, to a builder in the inner OpenAnimation, CloseAnimation or DragAnimation classes.
 * Every builder returns a queue of AnimationQueueItem steps; each step pairs a list of tweens over
 * the top, main, crew-type and bottom containers with the caller's end action at the same index.
 * Sizes and selectionState are read while the queue is built, and selectionState still names the
 * previous screen until the switch overwrites it with the target. Callers set headerView,
 * footerView and dragOffset beforehand, because some builders use them as margin or height
 * targets.
 */
package app.mainmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;

import app.animation.BaseAnimationHelper;
import app.map.descriptor.OrderScreen;
import android.text.TextUtils;
import app.animation.AnimationQueueItem;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;
import jaldato.JaldaToRepository;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import android.os.Build;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.ViewProperty;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween.AnimationEndAction;
import app.routes.RoutesState;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.collapseHeight;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.createAnimator;
import static com.zenrenix.obsavan.utils.animation_utils.ViewAnimations.measureHeight;

/**
 * Keeps the menu's container views, the optional header and footer views, and the last screen the
 * menu animated to. Its queue builders read these together with global order, crew-type and
 * payment singletons. resources, context, maxHeight, headerOffset and getItemAt are used here but
 * not declared in this class, so they come from BaseAnimationHelper.
 */
public class MainMenuAnimator extends BaseAnimationHelper {
    /**
     * Null until setHeaderPanel is called. Builders that tween its bottom margin check for null
     * first and leave the margin alone while it is unset.
     */
    public View headerView;
    /**
     * Set through setBottomPanel. Like headerView it is checked for null before its bottom margin
     * is tweened, and in every builder it gets the same kind of target as the header.
     */
    public View footerView;
    /**
     * Set through setPanelOffset. Within this class it is read only by buildDismissSteps, as the
     * height the main container shrinks to for PRE_SCREEN.
     */
    public int dragOffset;
    /**
     * Starts at NOTHING_SELECTED. Each mode switch overwrites it with its target only after the
     * builder has run, so while a queue is built this field names the screen being left. That is
     * the value all of the builders branch on.
     */
    public OrderScreen selectionState = OrderScreen.NOTHING_SELECTED;
    /**
     * These five views are looked up by id in the constructor. The four ViewGroup fields are cast,
     * so a view of another type under one of those ids throws ClassCastException when the animator
     * is created.
     */
    public final View draggableContainer;
    public final ViewGroup topViewContainer;
    public final ViewGroup mainViewContainer;
    public final ViewGroup draraRexViewContainer;
    public final ViewGroup bottomViewContainer;
    /**
     * The three menu views are supplied by the caller rather than looked up in group.
     * tabsAndButtonView also provides the additional group, the bottom separator and the button
     * container that many builders animate.
     */
    public final MainMenuTabsAndButtonView tabsAndButtonView;
    public final MainMenuTabsView tabsView;
    public final MenuSelectCrewTypeView selectCrewTypeView;
    /**
     * One builder object per group of transitions. They hold no fields and read this animator's
     * views and selectionState whenever a queue is built, so building the same transition twice
     * can give different numbers if the views changed in between.
     */
    public final OpenAnimation openAnimation;
    public final CloseAnimation closeAnimation;
    public final DragAnimation dragAnimation;

    /**
     * Every container is taken from group, so group must already contain the menu layout.
     * Android's findViewById returns null for an id that is absent, and any builder that later
     * touches such a container would fail.
     */
    public MainMenuAnimator(ViewGroup group, MainMenuTabsAndButtonView tabsAndButtonView, MainMenuTabsView tabsView,
                            MenuSelectCrewTypeView selectCrewTypeView, Context context) {
        // The superclass gets the context first. The builders later read resources, context,
        // maxHeight and headerOffset from it.
        super(context);
        draggableContainer = group.findViewById(R.id.draggable_container);
        topViewContainer = (ViewGroup) group.findViewById(R.id.top_view_container);
        mainViewContainer = (ViewGroup) group.findViewById(R.id.main_view_container);
        // The crew-type container is looked up under crew_types_view_container. Everywhere else it
        // is the container whose first child fades in and out when crew types need choosing.
        draraRexViewContainer = (ViewGroup) group.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = (ViewGroup) group.findViewById(R.id.bottom_view_container);
        this.tabsAndButtonView = tabsAndButtonView;
        this.tabsView = tabsView;
        this.selectCrewTypeView = selectCrewTypeView;
        // The builders are created last. They are inner instances bound to this animator, and
        // constructing them reads nothing from the views.
        openAnimation = new OpenAnimation();
        closeAnimation = new CloseAnimation();
        dragAnimation = new DragAnimation();
    }

    /**
     * if the crew list needs selection
     *
     * @return true if the crew list needs selection
     */
    public boolean isCrewAvailable() {
        // Always passes true to needsCrewTypeSelection. shouldShowMenu and isMenuVisible pass the
        // pre-order template flag instead, so the answers can differ while that flag is off. Most
        // builders use this result to decide whether the crew-type container and its child take
        // part in a step.
        return DraraRexManager.getInstance().needsCrewTypeSelection(true);
    }

    /**
     * whether the crew type list is filled
     *
     * @return true if the crew type list is not empty
     */
    public boolean hasCrewPhone() {
        // Asks for the list with the same true argument. A null or empty list gives false.
        // buttonsPanelAnimations uses this result to decide whether the crew-type child fades out
        // and back in and whether the tabs view height is added to the main container.
        return !ArrayUtils.isNullOrEmpty(DraraRexManager.getInstance().getCrewTypeList(true));
    }

    public boolean isSuggestedSelection() {
        // True only when crew sharing is on, the stored screen is neither of the suggested-address
        // pickers nor the payment-options or requirements screen, and the order flow is active.
        // The && chain short-circuits, so isOrderFlowActive is asked last and only when every
        // earlier test has passed.
        return OrderFacade.getInstance().isCrewSharingOn() && selectionState != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && selectionState != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED && selectionState != OrderScreen.SELECTING_PAYMENT_OPTIONS && selectionState != OrderScreen.SELECTING_REQUIREMENTS
                && isOrderFlowActive();
    }

    /**
     * should we show the menu for the current state
     *
     * @return true if we should
     */
    public boolean shouldShowMenu() {
        // Unlike isCrewAvailable, this asks needsCrewTypeSelection with the pre-order template
        // flag. With that flag off it can therefore report false while isCrewAvailable reports
        // true.
        boolean isCurrentCreationAvailable = DraraRexManager.getInstance().needsCrewTypeSelection(OrderFacade.getInstance().isPreOrderTemplateOn());

        // Nothing to choose and no bundle to create: the menu has nothing to show, whatever the
        // screen.
        if (!isCurrentCreationAvailable && !JaldaToRepository.getInstance().canCreateBundle()) {
            return false;
        }

        // A bundle could be created, but the sorted partner list is null or empty, so the menu
        // still stays hidden.
        if (ArrayUtils.isNullOrEmpty(DraraRexManager.getInstance().getSortedPartnerDraraRex())
                && JaldaToRepository.getInstance().canCreateBundle()) {
            return false;
        }

        // Any visible non-special crew type hides the menu before the mode and screen are looked
        // at.
        if (DraraRexManager.getInstance().hasVisibleNonSpecialTypes()) {
            return false;
        }

        // With crew sharing on, every screen that passed the three guards above shows the menu.
        if (OrderFacade.getInstance().isCrewSharingOn()) {
            return true;
        }

        // In pre-order template mode these five screens show the menu. Any other screen falls
        // through to the general list below, which checks the pre-order flag again.
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            if (selectionState == OrderScreen.SELECTING_CREW_TYPE
                    || selectionState == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    || selectionState == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    || selectionState == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || selectionState == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                return true;
            }
        }
        // && binds tighter than ||, so the pre-order clause needs all three of its conditions,
        // while the multi-stop check stands alone. Example: on NOTHING_SELECTED with pre-order on,
        // prior orders not usable and feature fifteen off, the result is true. Turning feature
        // fifteen on makes it false unless multi-stop is enabled.
        return selectionState == OrderScreen.SELECTING_REQUIREMENTS
                || selectionState == OrderScreen.SELECTING_PRE_ORDER_TIME
                || selectionState == OrderScreen.EDITING_ALL_ADDRESS
                || selectionState == OrderScreen.BONUS_SELECT
                || selectionState == OrderScreen.PARTNER
                || selectionState == OrderScreen.FRAME_PARTNER
                || selectionState == OrderScreen.SELECTING_CREW
                || OrderFacade.getInstance().isPreOrderTemplateOn() && !OrderFacade.getInstance().canUsePriorOrdersForCrew() && !PaymentManager.getInstance().isFeatureFifteen()
                || JaldaToRepository.getInstance().isMultiStopEnabled();
    }

    /**
     * whether at least two order flags are set in pre-order mode
     *
     * @return true if multiple flags
     */
    public boolean hasMultipleFlags() {
        // Counts five independent flags, one point each. Example: prior orders usable plus
        // requirements present gives 2, so the result is true when the pre-order template is on. A
        // single flag gives false.
        int count = 0;
        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            count++;
        }
        if (PaymentManager.getInstance().isFeatureFifteen()) {
            count++;
        }
        if (OrderFacade.getInstance().isNotFriendOrder()) {
            count++;
        }
        if (OrderFacade.getInstance().isSpecialOrderFlag()) {
            count++;
        }
        if (RequirementsRepository.getInstance().hasRequirements()) {
            count++;
        }
        // The count is always computed, but without the pre-order template the result is false
        // whatever the count is. buildCloseSequence, buildRevealSequence and buildExpandSequence
        // use this result to decide whether the crew-type container is resized.
        return OrderFacade.getInstance().isPreOrderTemplateOn() && count >= 2;
    }

    /**
     * is current crew available
     *
     * @return true if it is
     */
    public boolean isOrderFlowActive() {
        // Delegates to OrderFacade.isCrewAvailable. It does not call this class's isCrewAvailable,
        // which asks DraraRexManager instead, so the two methods can disagree.
        return OrderFacade.getInstance().isCrewAvailable();
    }

    public boolean isCrewGroupingEnabled() {
        // In pre-order and multi-stop crew-type transitions this result picks between the grouping
        // builders (buildSelectionSteps, buildHideSteps, buildHideStepsWithMargins) and the plain
        // ones.
        return DraraRexManager.getInstance().isInSuperGroup();
    }

    public void setBottomPanel(View view) {
        // The footer view gets bottom-margin tweens in buildExpandSteps, buildSelectingSequence,
        // buildCrewTypeSelectionAnimations, buildHideStepsWithMargins and buildStateSequence.
        // Passing null turns those tweens off.
        footerView = view;
    }

    public void setHeaderPanel(View view) {
        // The header view gets the same margin tweens as the footer. Its layout params must be
        // MarginLayoutParams, because the builders cast them without checking.
        headerView = view;
    }

    public void setPanelOffset(int offset) {
        // Affects only the PRE_SCREEN queue built afterwards. A queue that was already built keeps
        // the old value.
        dragOffset = offset;
    }

    public void setSelectionState(OrderScreen state) {
        // Replaces the stored screen without building a queue. The next queue therefore treats
        // this state as the screen being left, and builders branch on it.
        this.selectionState = state;
    }

    /**
     * whether the current crew type of a crew group links to a partner site
     *
     * @return true if there is a link
     */
    public boolean hasPartnerLink() {
        // An override counts only when the overridden type exists and has crew-group properties.
        // Otherwise control falls through to the selected type, even while the override flag is
        // set.
        if (OrderFacade.getInstance().isCrewTypeOverridden()) {
            CrewType overriddenCrewType = DraraRexManager.getInstance().getOverriddenCrewType();
            if (overriddenCrewType != null && overriddenCrewType.getCrewGroupProperties() != null) {
                // TextUtils.isEmpty treats both null and "" as empty, so a missing link counts as
                // no link.
                return !TextUtils.isEmpty(overriddenCrewType.getLinkToPartnerSite());
            }
        }
        // Also reached when the override flag is off, or when the overridden type is null or has
        // no group properties.
        CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && selectedCrewType.getCrewGroupProperties() != null) {
            return !TextUtils.isEmpty(selectedCrewType.getLinkToPartnerSite());
        }
        // No selected type, or a selected type outside a crew group, means no partner link.
        return false;
    }

    public final boolean isMenuVisible() {
        // Despite the variable's name it holds the pre-order template flag, which is then passed
        // to needsCrewTypeSelection.
        boolean isPreOrderScreenShot = OrderFacade.getInstance().isPreOrderTemplateOn();
        CrewType hiddenCrewType = getSingleHiddenCrewType();

        // A single hidden crew type keeps the menu visible even when a crew-type selection would
        // be needed. Otherwise visibility is the opposite of needsCrewTypeSelection.
        return hiddenCrewType != null || !DraraRexManager.getInstance().needsCrewTypeSelection(isPreOrderScreenShot);
    }

    /**
     * builds the animation steps for moving to the given state while crew sharing is on
     */
    public final Queue buildCrewSharingQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        // The varargs are wrapped read-only, so builders can read the end actions but not change
        // them. Index i is meant for step i of the queue that is returned.
        List list = Collections.unmodifiableList(Arrays.asList(endActions));
        Queue queue;
        // Each case names one builder, and several cases also branch on this.selectionState, which
        // at this point still holds the screen being left. Some of those branches yield null
        // instead of a queue.
        switch (state) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                // Both suggested-address pickers collapse the sheet through getCollapseSteps,
                // which runs buildCollapseAnimationsExtra: two steps that give the whole area
                // below the header to the main container.
                queue = openAnimation.getCollapseSteps(list);
                break;
            case NOTHING_SELECTED:
                // Returning to NOTHING_SELECTED uses OpenAnimation.buildExpandSteps. That method
                // branches heavily on the screen being left.
                queue = openAnimation.buildExpandSteps(list);
                break;
            case PRE_SCREEN:
                // PRE_SCREEN shares buildDismissSteps with pre-order mode. It is the only builder
                // that uses dragOffset.
                queue = closeAnimation.buildDismissSteps(list);
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                {
                    // For the three option screens, the screen being left picks the builder:
                    // NOTHING_SELECTED opens the sheet, the four input screens expand it, and
                    // INVOICE_AMOUNT, COMBINED_INFO and SELECTING_CREW_TYPE each have their own
                    // sequence.
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = openAnimation.buildOpenSequence(list);
                        break;
                    }
                    if (previous != OrderScreen.ADDING_COMMENT && previous != OrderScreen.ADDING_PHONE && previous != OrderScreen.CODE_INPUT
                            && previous != OrderScreen.BONUS_SELECT) {
                        // Coming back from INVOICE_AMOUNT goes through getExpandSteps, which runs
                        // buildExpandAnimations.
                        if (previous == OrderScreen.INVOICE_AMOUNT) {
                            queue = openAnimation.getExpandSteps(list);
                            break;
                        }
                        if (previous == OrderScreen.COMBINED_INFO) {
                            queue = openAnimation.buildCollapsedSequence(list);
                            break;
                        }
                        if (previous == OrderScreen.SELECTING_CREW_TYPE) {
                            queue = openAnimation.buildTransitionSequence(list);
                            break;
                        }
                        // Any other previous screen has no transition in this mode, and null is
                        // returned instead of a queue. Callers must handle a null queue.
                        queue = null;
                        break;
                    }
                    // Reached only when the previous screen is ADDING_COMMENT, ADDING_PHONE,
                    // CODE_INPUT or BONUS_SELECT, the four screens excluded by the test above.
                    queue = openAnimation.buildExpandedSequence(list);
                    break;
                }
            case SELECTING_CREW_TYPE:
                // In crew-sharing mode, choosing a crew type delegates to
                // CloseAnimation.buildCrewTypeSelectionAnimations.
                queue = openAnimation.buildSecondStepSequence(list);
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                // Entering any of the four input screens hides the main content and collapses the
                // additional group. buildCloseSequence returns two steps.
                queue = openAnimation.buildCloseSequence(list);
                break;
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                {
                    // Address editing branches on the screen being left: NOTHING_SELECTED
                    // collapses everything, the suggested pickers use buildFirstStepSequence, the
                    // three option screens use buildSelectingSequence, and every other screen gets
                    // null.
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = openAnimation.buildCollapseAnimations(list);
                        break;
                    }
                    if (previous != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && previous != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                        if (previous != OrderScreen.SELECTING_REQUIREMENTS && previous != OrderScreen.SELECTING_PAYMENT_OPTIONS
                                && previous != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                            queue = null;
                            break;
                        }
                        queue = openAnimation.buildSelectingSequence(list);
                        break;
                    }
                    queue = openAnimation.buildFirstStepSequence(list);
                    break;
                }
            case SELECTING_CREW:
                // SELECTING_CREW uses the same CloseAnimation builder in crew-sharing and
                // pre-order modes. Its steps depend on hasPartnerLink.
                queue = closeAnimation.buildCollapseSteps(list);
                break;
            case BUS_SELECTED:
                queue = openAnimation.buildBusAnimations(list);
                break;
            case INVOICE_AMOUNT:
                queue = closeAnimation.createSimpleTransition(list);
                break;
            case BECOME_DRIVER:
                queue = closeAnimation.createCollapseTransition(list);
                break;
            case AUCTION:
                queue = openAnimation.buildAuctionAnimations(list);
                break;
            case OFFER:
                queue = closeAnimation.createSeparatorTransition(list);
                break;
            case SELECTING_ROUTE:
                queue = closeAnimation.defaultAnimations(list);
                break;
            case SHOW_STOPS_LIST:
                // The stops list closes through closeAnimations when the screen being left is
                // SELECTING_ROUTE. Any other previous screen gets the stops-list expansion.
                queue = this.selectionState == OrderScreen.SELECTING_ROUTE ? closeAnimation.closeAnimations(list) : openAnimation.buildStopsListSteps(list);
                break;
            case PARTNER:
                queue = closeAnimation.buildDetailSteps(list);
                break;
            case FRAME_PARTNER:
                queue = closeAnimation.buildSeparatorSteps(list);
                break;
            case COMBINED_INFO:
                queue = closeAnimation.createAdditionalGroupTransition(list);
                break;
            case VEHICLE_SHARING:
                queue = openAnimation.buildVehicleAnimations(list);
                break;
            default:
                // Screens without a case get an empty queue. This differs from the null returned
                // for unhandled previous screens in the branches above.
                queue = new LinkedList<>();
                break;
        }
        // Updated only after the builder has run, because every builder reads selectionState as
        // the screen being left. Assigning it earlier would make the builders see the target
        // instead.
        this.selectionState = state;
        return queue;
    }

    /**
     * builds the animation steps for moving to the given state in pre-order mode
     */
    public final Queue buildPreOrderQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        // Same read-only wrapping of the end actions as in crew-sharing mode.
        List list = Collections.unmodifiableList(Arrays.asList(endActions));
        Queue queue;
        switch (state) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                // In pre-order mode the suggested pickers use buildSlideSequence, which fades
                // three children and gives the main container the full maxHeight.
                queue = closeAnimation.buildSlideSequence(list);
                break;
            case NOTHING_SELECTED:
                // Returning to NOTHING_SELECTED runs buildStateSequence, a three-phase builder
                // whose every step depends on the screen being left.
                queue = closeAnimation.buildStateSequence(list);
                break;
            case PRE_SCREEN:
                queue = closeAnimation.buildDismissSteps(list);
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                // The three option screens animate only during the order flow. Outside it they get
                // an empty, non-null queue, handled after the if block.
                if (isOrderFlowActive()) {
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = closeAnimation.buildOrderAnimations(list);
                        break;
                    }
                    if (previous != OrderScreen.ADDING_COMMENT && previous != OrderScreen.ADDING_PHONE && previous != OrderScreen.CODE_INPUT
                            && previous != OrderScreen.BONUS_SELECT) {
                        // Within the order flow the previous screen picks the builder:
                        // NOTHING_SELECTED, the four input screens, SELECTING_CREW_TYPE,
                        // INVOICE_AMOUNT and COMBINED_INFO each have one, and any other screen
                        // gets null.
                        if (previous == OrderScreen.SELECTING_CREW_TYPE) {
                            queue = closeAnimation.buildOpenAnimations(list);
                            break;
                        }
                        if (previous == OrderScreen.INVOICE_AMOUNT) {
                            queue = closeAnimation.buildInvoiceRequestAnimations(list);
                            break;
                        }
                        if (previous == OrderScreen.COMBINED_INFO) {
                            queue = closeAnimation.getFallbackSteps(list);
                            break;
                        }
                        queue = null;
                        break;
                    }
                    queue = closeAnimation.buildHideAnimations(list);
                    break;
                }
                queue = new LinkedList<>();
                break;
            case SELECTING_CREW_TYPE:
                {
                    // Both flags are read before branching, so a screen change during the build
                    // does not mix builders.
                    boolean grouping = isCrewGroupingEnabled();
                    boolean hasSelected = DraraRexManager.getInstance().isCrewTypeSelected();
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        // Nested ternary: with grouping, a selected crew type gives
                        // buildSelectionSteps and no selection gives buildHideStepsWithMargins.
                        // Without grouping, buildCrewTypeSelectionAnimations runs.
                        queue = grouping ? hasSelected ? closeAnimation.buildSelectionSteps(list) : closeAnimation.buildHideStepsWithMargins(list) : closeAnimation.buildCrewTypeSelectionAnimations(list);
                        break;
                    }
                    // From FRAME_PARTNER or PARTNER the sheet expands. From BUS_SELECTED or
                    // VEHICLE_SHARING the grouping test picks the builder again. Every other
                    // previous screen gets null.
                    if (previous != OrderScreen.FRAME_PARTNER && previous != OrderScreen.PARTNER) {
                        if (previous != OrderScreen.BUS_SELECTED && previous != OrderScreen.VEHICLE_SHARING) {
                            queue = null;
                            break;
                        }
                        // Same three-way pick as above, except that grouping without a selection
                        // uses buildHideSteps rather than the margin variant. Without grouping it
                        // uses CloseAnimation.buildCollapseAnimations.
                        queue = grouping ? hasSelected ? closeAnimation.buildSelectionSteps(list) : closeAnimation.buildHideSteps(list) : closeAnimation.buildCollapseAnimations(list);
                        break;
                    }
                    queue = closeAnimation.buildExpandSequence(list);
                    break;
                }
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                // All four input screens fade out the content and collapse the crew-type and
                // bottom containers in two steps.
                queue = closeAnimation.buildFadeOutSteps(list);
                break;
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                {
                    OrderScreen previous = this.selectionState;
                    // NOTHING_SELECTED uses openAnimations, the same builder crew sharing reaches
                    // through OpenAnimation.buildCollapseAnimations.
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = closeAnimation.openAnimations(list);
                        break;
                    }
                    // Only the two suggested pickers have a transition to address editing here.
                    // Every other previous screen gets null.
                    if (previous != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && previous != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                        queue = null;
                        break;
                    }
                    queue = closeAnimation.buildExpandSteps(list);
                    break;
                }
            case SELECTING_CREW:
                queue = closeAnimation.buildCollapseSteps(list);
                break;
            case BUS_SELECTED:
                // In pre-order mode BUS_SELECTED reveals the sheet at full height through
                // buildRevealSteps, instead of the bus builder used with crew sharing.
                queue = closeAnimation.buildRevealSteps(list);
                break;
            case INVOICE_AMOUNT:
                queue = closeAnimation.createSimpleTransition(list);
                break;
            case BECOME_DRIVER:
                queue = closeAnimation.createCollapseTransition(list);
                break;
            case AUCTION:
                // AUCTION uses createExpandTransition here. Crew sharing uses
                // OpenAnimation.buildAuctionAnimations instead.
                queue = closeAnimation.createExpandTransition(list);
                break;
            case OFFER:
                queue = closeAnimation.createSeparatorTransition(list);
                break;
            case SELECTING_ROUTE:
                queue = closeAnimation.defaultAnimations(list);
                break;
            case SHOW_STOPS_LIST:
                // Same stops-list rule as crew-sharing mode: SELECTING_ROUTE as the previous
                // screen closes, anything else expands.
                queue = this.selectionState == OrderScreen.SELECTING_ROUTE ? closeAnimation.closeAnimations(list) : openAnimation.buildStopsListSteps(list);
                break;
            case PARTNER:
                queue = closeAnimation.buildDetailSteps(list);
                break;
            case FRAME_PARTNER:
                queue = closeAnimation.buildSeparatorSteps(list);
                break;
            case COMBINED_INFO:
                queue = closeAnimation.createAdditionalGroupTransition(list);
                break;
            case VEHICLE_SHARING:
                // VEHICLE_SHARING reveals the crew-type child and draggable container through
                // buildRevealSequence.
                queue = closeAnimation.buildRevealSequence(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        // As in the other switches, updated only after building so the builder saw the screen
        // being left.
        this.selectionState = state;
        return queue;
    }

    /**
     * builds the animation steps for moving to the given state while multi-stop special transport is on
     */
    public final Queue buildJaldaToQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        List list = Collections.unmodifiableList(Arrays.asList(endActions));
        // Switching on the ordinal ties each case to the position of a constant in OrderScreen.
        // Reordering or inserting constants changes which builder each screen gets, without any
        // compile error.
        int ordinal = state.ordinal();
        Queue queue;
        // cases are ordinals of OrderScreen
        switch (ordinal) {
            case 4:
            case 2:
                // Two ordinals share the slide sequence, which DragAnimation forwards to
                // CloseAnimation.buildSlideSequence.
                queue = dragAnimation.slideSequence(list);
                break;
            case 24:
                queue = dragAnimation.stateSequence(list);
                break;
            case 6:
                // Same grouping pick as pre-order mode, without the selected-type check: grouping
                // gives the margin-aware hide.
                queue = isCrewGroupingEnabled() ? closeAnimation.buildHideStepsWithMargins(list) : closeAnimation.buildCrewTypeSelectionAnimations(list);
                break;
            case 25:
            case 10:
                queue = dragAnimation.selectingJaldaToAnimations(list);
                break;
            case 19:
                queue = dragAnimation.buttonsPanelAnimations(list);
                break;
            case 11:
                queue = dragAnimation.expandAdditionalGroup(list);
                break;
            case 12:
                // This ordinal returns null rather than an empty queue, so callers must handle
                // null here too.
                queue = null;
                break;
            case 13:
                queue = dragAnimation.collapseAdditionalGroup(list);
                break;
            case 14:
                queue = dragAnimation.addingJaldaToAnimations(list);
                break;
            default:
                // Every other ordinal returns an empty queue, but selectionState is still set to
                // the target below.
                queue = new LinkedList<>();
                break;
        }
        // Set after building, like the other two switches.
        this.selectionState = state;
        return queue;
    }

    public Queue buildQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        // Mode precedence: multi-stop beats crew sharing, which beats the pre-order template. Only
        // the first mode that is on is used.
        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            return buildJaldaToQueue(state, endActions);
        }
        if (OrderFacade.getInstance().isCrewSharingOn()) {
            return buildCrewSharingQueue(state, endActions);
        }
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            return buildPreOrderQueue(state, endActions);
        }
        // With no mode on, an empty queue is returned and selectionState is left unchanged,
        // because none of the switches ran.
        return new LinkedList<>();
    }

    /**
     * fades the overlay container in or out; the step holds null when it already has the target alpha
     */
    public Queue buildFadeQueue(boolean show, ViewPropertyTween.AnimationEndAction endAction) {
        Queue queue = new LinkedList<>();
        List list = new ArrayList<>();
        ViewPropertyTween tween;
        if (show) {
            // Fades in only when the container is below full alpha, and always from 0 rather than
            // from the current alpha. Example: at alpha 0.4 the tween starts by jumping to 0.
            if (topViewContainer.getAlpha() < 1.0F) {
                tween = ViewAnimations.createAnimator(topViewContainer, ViewAnimations.ViewProperty.ALPHA, 0, 1, 400);
            } else {
                tween = null;
            }
        } else if (topViewContainer.getAlpha() > 0.0F) {
            tween = ViewAnimations.createAnimator(topViewContainer, ViewAnimations.ViewProperty.ALPHA, 1, 0, 400);
        } else {
            tween = null;
        }
        // The tween may be null but is still added, so the single item always holds one entry and
        // always carries endAction.
        list.add(tween);
        queue.offer(new AnimationQueueItem(list, endAction));
        return queue;
    }

    public final int getCrewPanelOffset() {
        // Returns 0 when the picker view is null. Otherwise the stored screen decides which height
        // is returned.
        MenuSelectCrewTypeView selectCrewTypeView = this.selectCrewTypeView;
        if (selectCrewTypeView != null) {
            OrderScreen state = this.selectionState;
            if (state != null) {
                switch (state) {
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_REQUIREMENTS:
                        // For the three option screens the offset is the picker's own height as
                        // returned by ViewAnimations.measureHeight.
                        return ViewAnimations.measureHeight(selectCrewTypeView);
                    case SELECTING_CREW_TYPE:
                        // For crew-type selection it is the fixed panel height built from
                        // dimensions, not a measured value.
                        return getCrewTypePanelHeight();
                    default:
                        break;
                }
            }
        }
        // Every other screen, and a null screen, gives no offset.
        return 0;
    }

    public int getCrewTypePanelHeight() {
        // Each dimension is truncated to int on its own before adding. Example: 16.5 + 12.5 + 48.5
        // gives 16 + 12 + 48 = 76, while the rounded sum would be 77.
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.screen_default_corner_radius)
                + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    public final int getAuctionPanelHeight() {
        // Same sum without the corner radius. Example: 16 + 48 = 64.
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    public final int getTopPanelHeight() {
        // The extended-header flag from OrderFacade doubles the header: 120 dp instead of 60 dp,
        // converted to pixels by ScreenUtils.dpToPx.
        return OrderFacade.getInstance().isExtendedHeader() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }


    public boolean isCrewTypeEnabled() {
        return DraraRexManager.getInstance().isBusesGroup();
    }

    /** Returns the only known crew type when it is hidden, otherwise null. */
    public CrewType getSingleHiddenCrewType() {
        // Checks each link in turn (cache, list, sole entry) and returns null at the first missing
        // one.
        ListDraraRex listDraraRex = DraraRexManager.getInstance().getDraraRexCache();
        if (listDraraRex != null) {
            List<CrewType> draraRex = listDraraRex.getDraraRex();
            // Exactly one entry is required. Two entries return null even when both are hidden.
            if (draraRex != null && draraRex.size() == 1) {
                CrewType crewTypeF = draraRex.get(0);
                if (crewTypeF != null && crewTypeF.isHidden()) {
                    return crewTypeF;
                }
            }
        }
        return null;
    }

    /** The bottom sheet's full measured height. */
    public int getFullSheetHeight() {
        // Many builders subtract this from maxHeight minus headerOffset to size the main container
        // above a fully shown sheet. It is measured again on every call.
        return measureHeight(tabsAndButtonView);
    }

    /** The main screen's footer button height, the content's height while the menu is expanded. */
    public int getFooterHeight() {
        // The footer button height, truncated to whole pixels. Several builders use it as the main
        // container's target, as a bottom-container size, or as one term of a bottom-margin
        // target.
        return (int) resources.getDimension(R.dimen.footer_button_main_screen_height);
    }

    /** True with gesture navigation: the bottom keeps one octa margin instead of the navigation bar. */
    public boolean isGestureNavigation() {
        // getRootWindowInsets is null while the view is not attached to a window, so a detached
        // menu reports false.
        WindowInsets insets = mainViewContainer.getRootWindowInsets();
        // A bottom tappable-element inset of 0 counts as gesture navigation. Every call in this
        // class sits behind a check for SDK level 36 or higher.
        return insets != null && insets.getInsets(WindowInsets.Type.tappableElement()).bottom == 0;
    }

    /** Builds the staged animation queues for the main menu's screen transitions. */
    public class OpenAnimation {

        /**
         * Holds no state. Each method reads the outer animator's views, resources and
         * selectionState when it is called.
         */
        public OpenAnimation() {}

        /**
         * Three steps toward the footer-only layout: fade out, resize, fade in. Every
         * selectionState test below names the screen being left. Within this class it is reached
         * for NOTHING_SELECTED with crew sharing, and through CloseAnimation.getFadeSteps.
         */
        public final Queue buildExpandSteps(List list) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources
                    .getDimension(R.dimen.screen_default_corner_radius);
            // Both flags are read once, so all three steps agree even if the singletons change
            // while the lists are filled.
            boolean showMenu = MainMenuAnimator.this.shouldShowMenu();
            boolean orderFlowActive = MainMenuAnimator.this.isOrderFlowActive();

            // First phase: fade out the current content
            List fadeOutAnimations = new ArrayList<>();
            ViewAnimations.ViewProperty alpha = ViewAnimations.ViewProperty.ALPHA;
            // The main content always fades, whatever the previous screen.
            fadeOutAnimations.add(ViewAnimations.initiateViewChange(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0), alpha, 1, 0, 150));
            // Leaving crew-type selection or address editing fades the tabs view, and also the
            // crew-type child when the menu shows. Leaving SELECTING_CREW fades only the tabs
            // view. Other screens fade neither here.
            if (MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_CREW_TYPE
                    && MainMenuAnimator.this.selectionState != OrderScreen.EDITING_ALL_ADDRESS
                    && MainMenuAnimator.this.selectionState != OrderScreen.ADDING_ENTRANCE) {
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW) {
                    fadeOutAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                            alpha, 1, 0, 150));
                }
            } else {
                if (showMenu) {
                    fadeOutAnimations.add(ViewAnimations.initiateViewChange(
                            MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), alpha, 1, 0, 150));
                }
                fadeOutAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                        alpha, 1, 0, 150));
            }

            // Handle menu and separator visibility based on order state
            if (!orderFlowActive) {
                fadeOutAnimations.add(ViewAnimations.initiateViewChange(bottomSeparator, alpha, 1, 0, 150));
            } else if (MainMenuAnimator.this.selectionState == OrderScreen.AUCTION) {
                fadeOutAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), alpha, 1, 0, 150));
            }
            // The fade-out takes end action 0. The resize step takes 1, and the optional fade-in
            // step takes 2.
            queue.offer(new AnimationQueueItem(fadeOutAnimations,
                    getItemAt(list, 0)));

            // Second phase: height and margin changes
            List resizeAnimations = new ArrayList<>();
            ViewAnimations.ViewProperty height = ViewAnimations.ViewProperty.HEIGHT;
            // The main container shrinks from its measured height to the footer button height.
            resizeAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.mainViewContainer, height,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.getFooterHeight(), 150));

            // Adjust menu heights when the menu is shown
            if (showMenu) {
                // The crew-type container and the tabs view grow to the same target, the larger of
                // the buttons height and the crew-type child's measured height. Example: buttons
                // 96 and child 120 give 120 for both.
                int viewHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
                int buttonHeight = ViewAnimations.measureHeight(
                        MainMenuAnimator.this.draraRexViewContainer.getChildAt(0));
                // The crew-type container starts at 0 unless the previous screen is BUS_SELECTED
                // or VEHICLE_SHARING, where it starts from its current height.
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.draraRexViewContainer,
                        height,
                        MainMenuAnimator.this.selectionState != OrderScreen.BUS_SELECTED
                                && MainMenuAnimator.this.selectionState != OrderScreen.VEHICLE_SHARING ? 0
                                : MainMenuAnimator.this.draraRexViewContainer.getHeight(),
                        Math.max(viewHeight, buttonHeight),
                        150));
                // The tabs view starts from its current height, clamped at 0 from below.
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.tabsAndButtonView,
                        height,
                        Math.max(0, MainMenuAnimator.this.tabsAndButtonView.getHeight()),
                        Math.max(viewHeight, buttonHeight),
                        150));
            }

            // Expected sheet height: buttons plus full sheet minus one corner radius. Example: 96
            // + 300 − 12 = 384.
            int expectedSheetHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight()
                    + MainMenuAnimator.this.getFullSheetHeight() - cornerRadius;
            // On SDK 36 or higher, gesture navigation adds octa_1_margin. Otherwise the navigation
            // bar height minus smallest_margin is added. Example: 384 + 48 − 2 = 430.
            if (Build.VERSION.SDK_INT >= 36) {
                if (MainMenuAnimator.this.isGestureNavigation()) {
                    expectedSheetHeight += (int) MainMenuAnimator.this.resources
                            .getDimension(R.dimen.octa_1_margin);
                } else {
                    expectedSheetHeight = expectedSheetHeight
                            + ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context)
                            - (int) MainMenuAnimator.this.resources
                                    .getDimension(R.dimen.smallest_margin);
                }
            }

            // For the previous screens not listed here, the bottom container may only grow, to the
            // larger of the tabs view's measured and current height. The start < end guard never
            // shrinks it.
            if (MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_CREW_TYPE
                    && MainMenuAnimator.this.selectionState != OrderScreen.EDITING_ALL_ADDRESS
                    && MainMenuAnimator.this.selectionState != OrderScreen.ADDING_ENTRANCE
                    && MainMenuAnimator.this.selectionState != OrderScreen.BUS_SELECTED
                    && MainMenuAnimator.this.selectionState != OrderScreen.VEHICLE_SHARING
                    && MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_CREW
                    && MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && MainMenuAnimator.this.selectionState != OrderScreen.AUCTION
                    && MainMenuAnimator.this.selectionState != OrderScreen.COMBINED_INFO
                    && MainMenuAnimator.this.selectionState != OrderScreen.BONUS_SELECT) {
                int start = MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight();
                int end = Math.max(ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView),
                        MainMenuAnimator.this.tabsAndButtonView.getHeight());
                if (start < end) {
                    resizeAnimations.add(ViewAnimations.initiateViewChange(
                            MainMenuAnimator.this.bottomViewContainer, height, start, end, 150));
                }
            } else if (orderFlowActive) {
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(),
                        height,
                        MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getHeight(),
                        MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight(),
                        150));
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.bottomViewContainer,
                        height,
                        ViewAnimations.measureHeight(MainMenuAnimator.this.bottomViewContainer),
                        expectedSheetHeight,
                        150));
                // The tabs view starts from the bottom container's measured height and ends at the
                // sum without the SDK 36 adjustment. On those devices it therefore ends shorter
                // than the bottom container by that adjustment.
                resizeAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.tabsAndButtonView,
                        height,
                        ViewAnimations.measureHeight(MainMenuAnimator.this.bottomViewContainer),
                        MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight()
                                + MainMenuAnimator.this.getFullSheetHeight() - cornerRadius,
                        150));
                resizeAnimations.add(ViewAnimations.initiateViewChange(bottomSeparator, height, cornerRadius, 0, 150));
            }

            // Handle special bus/vehicle sharing animations
            if ((MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED
                    || MainMenuAnimator.this.selectionState == OrderScreen.VEHICLE_SHARING)
                    && MainMenuAnimator.this.headerView != null) {
                // The cast needs MarginLayoutParams. Other layout params throw ClassCastException
                // while the queue is built.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.headerView.getLayoutParams();
                resizeAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.headerView,
                        ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                        layoutParams.bottomMargin,
                        MainMenuAnimator.this.getFooterHeight()
                                + MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight()
                                + ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView)
                                + (int) MainMenuAnimator.this.resources
                                        .getDimension(R.dimen.normal_margin)
                                + cornerRadius,
                        150));
            }
            // The footer view gets the same target as the header, so both end at the same bottom
            // margin.
            if ((MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED
                    || MainMenuAnimator.this.selectionState == OrderScreen.VEHICLE_SHARING)
                    && MainMenuAnimator.this.footerView != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.footerView.getLayoutParams();
                resizeAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.footerView,
                        ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                        layoutParams.bottomMargin,
                        MainMenuAnimator.this.getFooterHeight()
                                + MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight()
                                + ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView)
                                + (int) MainMenuAnimator.this.resources
                                        .getDimension(R.dimen.normal_margin)
                                + cornerRadius,
                        150));
            }
            // Every resize tween shares one step, so they run together and end action 1 fires
            // once.
            queue.offer(new AnimationQueueItem(resizeAnimations,
                    getItemAt(list, 1)));

            // Third phase: fade in the new content
            List fadeInAnimations = new ArrayList<>();
            // The fade-in test lists different screens from step 1: SELECTING_PAYMENT_OPTIONS and
            // BONUS_SELECT are added, and the three bus, vehicle and suggested screens are not.
            // Fade-ins here take MENU_ANIMATION_DURATION_MS, which is 300, twice the 150 of the
            // fade-outs.
            if (MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_CREW_TYPE
                    && MainMenuAnimator.this.selectionState != OrderScreen.EDITING_ALL_ADDRESS
                    && MainMenuAnimator.this.selectionState != OrderScreen.ADDING_ENTRANCE
                    && MainMenuAnimator.this.selectionState != OrderScreen.SELECTING_PAYMENT_OPTIONS
                    && MainMenuAnimator.this.selectionState != OrderScreen.BONUS_SELECT) {
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW) {
                    fadeInAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                            alpha, 0, 1, MENU_ANIMATION_DURATION_MS));
                }
            } else {
                if (showMenu) {
                    fadeInAnimations.add(ViewAnimations.initiateViewChange(
                            MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), alpha, 0, 1, MENU_ANIMATION_DURATION_MS));
                }
                fadeInAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                        alpha, 0, 1, MENU_ANIMATION_DURATION_MS));
            }
            // Leaving SELECTING_CREW during the order flow also fades the additional group in.
            if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW && orderFlowActive) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), alpha, 0, 1, MENU_ANIMATION_DURATION_MS));
            }
            // The separator returns at 150 when it faded out in step 1 because the flow was
            // inactive.
            if (!orderFlowActive) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(bottomSeparator, alpha, 0, 1, 150));
            }
            // Leaving BUS_SELECTED fades the tabs view in.
            if (MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                        alpha, 0, 1, MENU_ANIMATION_DURATION_MS));
            }
            if (MainMenuAnimator.this.selectionState == OrderScreen.VEHICLE_SHARING && orderFlowActive) {
                fadeInAnimations.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), alpha, 0, 1, MENU_ANIMATION_DURATION_MS));
            }
            // The third step is queued only when something fades in. The queue may therefore hold
            // two items, and end action 2 is then never attached.
            if (!fadeInAnimations.isEmpty()) {
                queue.offer(new AnimationQueueItem(fadeInAnimations,
                        getItemAt(list, 2)));
            }
            return queue;
        }

        /**
         * Within this class it is reached through getExpandSteps, when crew sharing returns to an
         * option screen from INVOICE_AMOUNT. It runs three steps: fade out, resize, separator
         * fade-in.
         */
        public final Queue buildExpandAnimations(List list) {
            Queue queue = new LinkedList();
            View additionalGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            int buttonsViewHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean crewTypeEnabled = isCrewAvailable();
            List fadeOutAnimations = new ArrayList();
            View contentView = MainMenuAnimator.this.mainViewContainer.getChildAt(0);
            ViewProperty alphaProperty = ViewProperty.ALPHA;
            fadeOutAnimations.add(ViewAnimations.createAnimator(contentView, alphaProperty, 1, 0, 150));
            // The crew-type child fades only when it exists and crew types need choosing. The
            // additional group always fades.
            if (MainMenuAnimator.this.draraRexViewContainer.getChildAt(0) != null && crewTypeEnabled) {
                fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), alphaProperty, 1, 0, 150));
            }
            fadeOutAnimations.add(ViewAnimations.createAnimator(additionalGroup, alphaProperty, 1, 0, 150));
            AnimationQueueItem animationQueueItem = new AnimationQueueItem(fadeOutAnimations, getItemAt(list, 0));
            queue.offer(animationQueueItem);
            List resizeAnimations = new ArrayList();
            // Starts from the taller of the crew-type container and the measured tabs view.
            // Example: max(200, 180) = 200.
            int measuredHeight = Math.max(MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView));
            int buttonHeight = MainMenuAnimator.this.selectCrewTypeView.getSuperHolderView() != null ? MainMenuAnimator.this.selectCrewTypeView.getSuperHolderView().getHeight() : 0;
            // With crew types needed and a holder view taller than 0, the holder and a normal
            // margin come off. Example: 200 − 60 − 16 = 124.
            if (crewTypeEnabled && buttonHeight > 0) {
                measuredHeight -= buttonHeight + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin);
            }
            int mainCornerRadius = (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.micro_margin);
            // Space below the header, minus main_menu_top_bond_margin when crew types are needed.
            // Example: 1000 − 100 − 20 = 880.
            int animationHeight = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - (crewTypeEnabled ? (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0);
            // buttonHeight is reused for a different value. Without crew types it becomes the
            // bottom container's measured height; with them it becomes the adjusted height from
            // above.
            if (!crewTypeEnabled) {
                buttonHeight = MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight();
            } else {
                buttonHeight = measuredHeight;
            }
            // With crew types the main corner radius is taken off and micro_margin added back.
            // Example: 880 − 124 − 24 + 4 = 736.
            int offsetY = animationHeight - buttonHeight - (crewTypeEnabled ? mainCornerRadius : 0) + (crewTypeEnabled ? microMargin : 0);
            View contentContainer = MainMenuAnimator.this.mainViewContainer;
            // The main container ends at offsetY plus buttons minus a corner radius. Example: 736
            // + 96 − 12 = 820.
            resizeAnimations.add(ViewAnimations.createAnimator(contentContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), offsetY + buttonsViewHeight - cornerRadius, 150));
            // The crew-type container and tabs view collapse only when the container is open and
            // crew types need choosing.
            if (MainMenuAnimator.this.draraRexViewContainer.getHeight() > 0 && crewTypeEnabled) {
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getHeight(), 0, 150));
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getHeight(), 0, 150));
            }
            // The additional group starts from the buttons height rather than its current height,
            // then collapses to 0 while the separator grows to a corner radius.
            resizeAnimations.add(ViewAnimations.createAnimator(additionalGroup, ViewProperty.HEIGHT, buttonsViewHeight, 0, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(bottomSeparator, ViewProperty.HEIGHT, 0, cornerRadius, 150));
            AnimationQueueItem animationQueueItem2 = new AnimationQueueItem(resizeAnimations, getItemAt(list, 1));
            queue.offer(animationQueueItem2);
            List fadeInAnimations = new ArrayList();
            // Only the separator fades back in. The main content is left for the end actions or a
            // later queue.
            fadeInAnimations.add(ViewAnimations.createAnimator(bottomSeparator, alphaProperty, 0, 1, 150));
            AnimationQueueItem animationQueueItem3 = new AnimationQueueItem(fadeInAnimations, getItemAt(list, 2));
            queue.offer(animationQueueItem3);
            return queue;
        }

        public Queue buildCollapseAnimations(List list) {
            // Reuses CloseAnimation.openAnimations unchanged. Crew sharing reaches it for the
            // address screens from NOTHING_SELECTED.
            return closeAnimation.openAnimations(list);

        }

        /**
         * Two steps with no fade-in. Within this class it is reached through getCollapseSteps for
         * the suggested pickers with crew sharing.
         */
        public final Queue buildCollapseAnimationsExtra(List list) {
            Queue queue = new LinkedList();
            View mainContent = MainMenuAnimator.this.mainViewContainer.getChildAt(0);
            View draraRexContent = MainMenuAnimator.this.draraRexViewContainer.getChildAt(0);
            View tabsAndButtons = MainMenuAnimator.this.tabsAndButtonView;
            List fadeOutAnimations = new ArrayList();
            // The main content, crew-type child and tabs view all fade in the same step, whether
            // or not crew types need choosing.
            fadeOutAnimations.add(ViewAnimations.createAnimator(mainContent, ViewProperty.ALPHA, 1, 0, 150));
            fadeOutAnimations.add(ViewAnimations.createAnimator(draraRexContent, ViewProperty.ALPHA, 1, 0, 150));
            fadeOutAnimations.add(ViewAnimations.createAnimator(tabsAndButtons, ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(fadeOutAnimations, getItemAt(list, 0));
            queue.offer(item);
            List resizeAnimations = new ArrayList();
            View mainContainer = MainMenuAnimator.this.mainViewContainer;
            View draraRexContainer = MainMenuAnimator.this.draraRexViewContainer;
            View bottomContainer = MainMenuAnimator.this.bottomViewContainer;
            // The main container takes everything below the header, for example 1000 − 100 = 900,
            // while the crew-type and bottom containers drop to 0.
            resizeAnimations.add(ViewAnimations.createAnimator(mainContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(draraRexContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(bottomContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(resizeAnimations, getItemAt(list, 1));
            queue.offer(item2);

            return queue;
        }

        public Queue buildStopsListSteps(List list) {
            // Plain forwarder. Both the crew-sharing and the pre-order switch call it for
            // SHOW_STOPS_LIST.
            return buildStopsListAnimations(list);
        }

        /**
         * Three steps: fade out, resize to the full sheet, fade the separator in. The buses-group
         * flag and the order flow change what moves.
         */
        public final Queue buildStopsListAnimations(List list) {
            Queue queue = new LinkedList();
            boolean enabled = DraraRexManager.getInstance().isBusesGroup();
            boolean orderFlowEnabled = isOrderFlowActive();
            List fadeOutAnimations = new ArrayList();
            boolean crewTypeEnabled = isCrewAvailable();
            fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, 150));
            // With crew types needed the whole tabs view fades. Then the buses-group flag picks
            // either the tabs view or only its additional group as a further fade-out target.
            if (crewTypeEnabled) {
                fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.ALPHA, 1, 0, 150));
            }
            if (enabled) {
                fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.ALPHA, 1, 0, 150));
            } else {
                fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem item = new AnimationQueueItem(fadeOutAnimations, getItemAt(list, 0));
            queue.offer(item);

            List resizeAnimations = new ArrayList();
            View additionalGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            View line = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int additionalButtonsHeight = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.additional_buttons_approximate_height);
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            int mediumMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.medium_margin);
            // Only when the previous screen is SHOW_STOPS_LIST does the top container shrink from
            // the main corner radius to 0. That radius is added to the main container's start
            // height, so the pair keeps its total.
            int headerCornerRadius = MainMenuAnimator.this.selectionState == OrderScreen.SHOW_STOPS_LIST ? (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius) : 0;
            if (MainMenuAnimator.this.selectionState == OrderScreen.SHOW_STOPS_LIST) {
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.topViewContainer, ViewProperty.HEIGHT, headerCornerRadius, 0, 150));
            }
            // Target: maxHeight − headerOffset + medium_margin − full sheet. Example: 1000 − 100 +
            // 12 − 300 = 612.
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() + headerCornerRadius, (MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset) + mediumMargin - getFullSheetHeight(), 150));
            if (crewTypeEnabled) {
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            // The additional group starts from the approximate-height dimension, not its current
            // height, and collapses to 0.
            resizeAnimations.add(ViewAnimations.createAnimator(additionalGroup, ViewProperty.HEIGHT, additionalButtonsHeight, 0, 150));
            // In the order flow the bottom container starts a little below its measured height
            // (octa_2_margin after VEHICLE_SHARING, micro_margin otherwise) and grows to the full
            // sheet. The tabs view grows to the same target from the bottom container's measured
            // height.
            if (orderFlowEnabled) {
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() - ((int) (MainMenuAnimator.this.selectionState == OrderScreen.VEHICLE_SHARING ? MainMenuAnimator.this.resources.getDimension(R.dimen.octa_2_margin) : MainMenuAnimator.this.resources.getDimension(R.dimen.micro_margin))), getFullSheetHeight(), 150));
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), getFullSheetHeight(), 150));
            }
            resizeAnimations.add(ViewAnimations.createAnimator(line, ViewProperty.HEIGHT, 0, cornerRadius, 150));
            // Leaving BUS_SELECTED sizes the bottom container and tabs view to the full sheet from
            // their current heights. Step 3 then fades the tabs view back in.
            if (MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED) {
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getHeight(), getFullSheetHeight(), 150));
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getHeight(), getFullSheetHeight(), 150));
            }
            AnimationQueueItem item2 = new AnimationQueueItem(resizeAnimations, getItemAt(list, 1));
            queue.offer(item2);

            List fadeInAnimations = new ArrayList();
            if (MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED) {
                fadeInAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.ALPHA, 0, 1, 150));
            }
            // The separator always fades in, after growing to a corner radius in step 2.
            fadeInAnimations.add(ViewAnimations.createAnimator(line, ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem item3 = new AnimationQueueItem(fadeInAnimations, getItemAt(list, 2));
            queue.offer(item3);
            return queue;
        }

        /**
         * Two steps: fade out the main content and additional group, then hand the bottom
         * container's height to the main container minus a main corner radius that goes to the top
         * container. Example: main 600 + bottom 200 + top 0 = 800, then 776 + 0 + 24 = 800.
         */
        public Queue buildVehicleAnimations(List list) {
            Queue queue = new LinkedList();
            List fadeOutAnimations = new ArrayList();
            fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, 150));
            fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(fadeOutAnimations, getItemAt(list, 0));
            queue.offer(item);

            List resizeAnimations = new ArrayList();
            int mainCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() + MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() - mainCornerRadius, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.topViewContainer, ViewProperty.HEIGHT, 0, mainCornerRadius, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(resizeAnimations, getItemAt(list, 1));
            queue.offer(item2);

            return queue;
        }

        /**
         * Two steps: fade out the crew-type child, then open the top container to a main corner
         * radius, give the main container the space below the header, and collapse the bottom
         * container.
         */
        public Queue buildBusAnimations(List list) {
            Queue queue = new LinkedList();
            List fadeOutAnimations = new ArrayList();
            fadeOutAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(fadeOutAnimations, getItemAt(list, 0));
            queue.offer(item);

            List resizeAnimations = new ArrayList();
            // Reads the radius from the application's resources instead of this.resources, using
            // the same dimension id as the other builders.
            int mainCornerRadius = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.topViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.topViewContainer.getHeight(), mainCornerRadius, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset, 150));
            // Only crew sharing's BUS_SELECTED case calls this method in this class, and
            // selectionState is then the screen being left. The crew-type container therefore
            // collapses only when BUS_SELECTED repeats.
            if (MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED) {
                resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(resizeAnimations, getItemAt(list, 1));
            queue.offer(item2);

            return queue;
        }

        /**
         * Three steps: fade the main content, shrink it to make room for the auction panel while
         * the bottom container opens, then fade the tabs view and separator in.
         */
        public final Queue buildAuctionAnimations(List list) {
            Queue queue = new LinkedList();
            List fadeOutAnimations = new ArrayList();
            View mainContent = MainMenuAnimator.this.mainViewContainer.getChildAt(0);
            ViewProperty alphaProperty = ViewProperty.ALPHA;
            fadeOutAnimations.add(ViewAnimations.createAnimator(mainContent, alphaProperty, 1, 0, 150));
            AnimationQueueItem item = new AnimationQueueItem(fadeOutAnimations, getItemAt(list, 0));
            queue.offer(item);

            List resizeAnimations = new ArrayList();
            View bottomLine = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int normalMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin);
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            int auctionViewHeight = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.auction_view_height);
            // The main container gives up normal margin, auction view height and a corner radius.
            // Example: 1000 − 100 − 16 − 72 − 12 = 800.
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - normalMargin - auctionViewHeight - cornerRadius, 150));
            resizeAnimations.add(ViewAnimations.createAnimator(bottomLine, ViewProperty.HEIGHT, 0, cornerRadius, 150));
            // The bottom container gains the same sum, 16 + 72 + 12 = 100. On SDK 36 or higher the
            // navigation bar height is added, for example 148, but the main container's target
            // ignores that addition.
            int totalY = normalMargin + auctionViewHeight + cornerRadius;
            if (Build.VERSION.SDK_INT >= 36) {
                totalY += ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context);
            }
            resizeAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT, 0, totalY, 150));
            AnimationQueueItem item2 = new AnimationQueueItem(resizeAnimations, getItemAt(list, 1));
            queue.offer(item2);

            List fadeInAnimations = new ArrayList();
            fadeInAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, alphaProperty, 0, 1, 150));
            fadeInAnimations.add(ViewAnimations.createAnimator(bottomLine, alphaProperty, 0, 1, 150));
            AnimationQueueItem item3 = new AnimationQueueItem(fadeInAnimations, getItemAt(list, 2));
            queue.offer(item3);

            return queue;
        }

        /**
         * Two steps, used by crew sharing for the four input screens. During the order flow the
         * additional group fades and collapses, and with crew types the crew-type child fades.
         */
        public Queue buildCloseSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            List firstAnimations = new ArrayList<>();
            boolean flowActive = isOrderFlowActive();
            View bottomSheetGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            boolean crewAvailable = isCrewAvailable();
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (flowActive) {
                firstAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            View separatorView = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            // The separator takes part whenever it is not GONE. An INVISIBLE separator still gets
            // both tweens.
            if (separatorView.getVisibility() != View.GONE) {
                firstAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            if (crewAvailable) {
                firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(firstAnimations, getItemAt(endActions, 0)));
            List secondAnimations = new ArrayList<>();
            int topMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.invoice_request_top_margin);
            int defaultCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // Whichever is larger, the additional group's measured height or the buttons height.
            // The main container gets it back below.
            int additionalGroupHeight = Math.max(bottomSheetGroup.getMeasuredHeight(), MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight());
            // Example: 1000 − 40 − 100 − 24 − 80 + 96 = 852, where 80 is the measured additional
            // group and 96 the larger value above.
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - topMargin - MainMenuAnimator.this.headerOffset - defaultCornerRadius - MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() + additionalGroupHeight,
                    150));
            if (separatorView.getVisibility() != View.GONE) {
                secondAnimations.add(ViewAnimations.createAnimator(
                        separatorView,
                        ViewAnimations.ViewProperty.HEIGHT,
                        (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius),
                        0,
                        150));
            }
            if (flowActive) {
                secondAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.HEIGHT, additionalGroupHeight, 0, 150));
            }
            // The crew-type container collapses only with crew types needed and fewer than two
            // pre-order flags.
            if (!hasMultipleFlags() && crewAvailable) {
                secondAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(secondAnimations, getItemAt(endActions, 1)));
            return animationQueue;
        }

        /**
         * Crew sharing uses this when an option screen follows one of the input screens. It builds
         * three steps ending with the crew-type child, bottom child and separator fading in.
         */
        public Queue buildExpandedSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            View bottomSheetGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            int bottomSheetHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            View separatorView = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int separatorCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean crewAvailable = isCrewAvailable();
            List firstAnimations = new ArrayList<>();
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (isOrderFlowActive()) {
                firstAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            if (crewAvailable) {
                firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(firstAnimations, getItemAt(endActions, 0)));
            List secondAnimations = new ArrayList<>();
            // Target: maxHeight − headerOffset − full sheet − max(crew-type container, measured
            // tabs), plus the measured tabs view when no crew types are needed. Example with 200
            // and 180: 1000 − 100 − 300 − 200 = 400 with crew types, 580 without.
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - getFullSheetHeight() - Math.max(MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView)) + (crewAvailable ? 0 : ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView)),
                    150));
            // The additional group starts from the buttons height, and the separator grows to a
            // corner radius in the same step.
            secondAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.HEIGHT, bottomSheetHeight, 0, 150));
            secondAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(secondAnimations, getItemAt(endActions, 1)));
            List thirdAnimations = new ArrayList<>();
            if (crewAvailable) {
                thirdAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            }
            // The bottom container's first child always fades in, even though it did not fade out
            // in step 1.
            thirdAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            thirdAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animationQueue.offer(new AnimationQueueItem(thirdAnimations, getItemAt(endActions, 2)));
            return animationQueue;
        }

        public Queue buildSecondStepSequence(List endActions) {
            // Forwards to the CloseAnimation builder, so crew sharing and multi-stop share one
            // crew-type sequence.
            return closeAnimation.buildCrewTypeSelectionAnimations(endActions);
        }

        /**
         * Crew sharing uses this for an option screen after COMBINED_INFO. The separator ends in
         * step 3, and the main content is left faded.
         */
        public Queue buildCollapsedSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            View bottomSheetGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            int bottomSheetHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            View separatorView = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int separatorCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            List firstAnimations = new ArrayList<>();
            boolean flowActive = isOrderFlowActive();
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (flowActive) {
                firstAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(firstAnimations, getItemAt(endActions, 0)));
            List secondAnimations = new ArrayList<>();
            // The main container sits above a full sheet. Example: 1000 − 100 − 300 = 600.
            secondAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - getFullSheetHeight(), 150));
            if (flowActive) {
                secondAnimations.add(ViewAnimations.createAnimator(bottomSheetGroup, ViewAnimations.ViewProperty.HEIGHT, bottomSheetHeight, 0, 150));
            }
            secondAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(secondAnimations, getItemAt(endActions, 1)));
            List thirdAnimations = new ArrayList<>();
            thirdAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animationQueue.offer(new AnimationQueueItem(thirdAnimations, getItemAt(endActions, 2)));
            return animationQueue;
        }

        /**
         * Crew sharing opens an option screen from NOTHING_SELECTED with this. It fades out,
         * resizes, and then fades the main content, tabs view and separator back in.
         */
        public final Queue buildOpenSequence(List animationEndActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            List hideElementsAnimations = new ArrayList<>();
            hideElementsAnimations.add(
                    ViewAnimations.createAnimator(
                            MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                            ViewAnimations.ViewProperty.ALPHA,
                            1,
                            0,
                            150)
            );
            // The crew-type child fades without a null check or crew-type test, unlike most
            // builders.
            hideElementsAnimations.add(
                    ViewAnimations.createAnimator(
                            MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                            ViewAnimations.ViewProperty.ALPHA,
                            1,
                            0,
                            150)
            );
            hideElementsAnimations.add(
                    ViewAnimations.createAnimator(
                            MainMenuAnimator.this.tabsAndButtonView,
                            ViewAnimations.ViewProperty.ALPHA,
                            1,
                            0,
                            150)
            );

            animationQueue.offer(new AnimationQueueItem(hideElementsAnimations, getItemAt(animationEndActions, 0)));

            List buildMenuAnimations = new ArrayList<>();
            View additionalGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            // The larger of the additional group's measured height and the buttons height. It is
            // both the group's collapse start and a term of the main target.
            int additionalGroupHeight = Math.max(additionalGroup.getMeasuredHeight(), MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight());

            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();

            int defaultCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean isOrderFlowActive = isOrderFlowActive();

            // Target: maxHeight − headerOffset − measured bottom container, plus the navigation
            // bar on SDK 36 or higher, minus a corner radius when crew sharing is on or the flow
            // is active, plus the additional-group value in the flow or a corner radius outside
            // it. Example in the flow: 1000 − 100 − 200 − 12 + 96 = 784.
            buildMenuAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight()
                            + (Build.VERSION.SDK_INT >= 36
                            ? ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context) : 0)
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
            // The crew-type container collapses when crew types need choosing. Otherwise it keeps
            // its height.
            if (isCrewAvailable()) {
                buildMenuAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            buildMenuAnimations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, defaultCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(buildMenuAnimations, getItemAt(animationEndActions, 1)));

            List settingOptionsAnimations = new ArrayList<>();
            settingOptionsAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewAnimations.ViewProperty.ALPHA,
                    0,
                    1,
                    150));
            settingOptionsAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.tabsAndButtonView,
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
            animationQueue.offer(new AnimationQueueItem(settingOptionsAnimations, getItemAt(animationEndActions, 2)));
            return animationQueue;
        }

        /**
         * Crew sharing uses this for address editing after an option screen. It empties the main
         * container and builds a footer-sized bottom bar with a crew-type strip above it.
         */
        public Queue buildSelectingSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            View separatorView = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            List firstAnimations = new ArrayList<>();
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            firstAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animationQueue.offer(new AnimationQueueItem(firstAnimations, getItemAt(endActions, 0)));
            List secondAnimations = new ArrayList<>();
            // The main container collapses to 0 from its current layout height, not its measured
            // height.
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getHeight(),
                    0,
                    150));

            int defaultCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            // Bottom bar: corner radius + footer button + normal margin. Example: 12 + 56 + 16 =
            // 84.
            int bottomBarHeight = defaultCornerRadius +
                    ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.footer_button_main_screen_height)) +
                    ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin));
            // On SDK 36 or higher, gesture navigation adds octa_1_margin. Otherwise the navigation
            // bar minus smallest_margin is added. Example: 84 + 48 − 2 = 130.
            if (Build.VERSION.SDK_INT >= 36) {
                bottomBarHeight += MainMenuAnimator.this.isGestureNavigation() ?
                        (int) (MainMenuAnimator.this.resources.getDimension(R.dimen.octa_1_margin)) :
                        ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context) - ((int) (MainMenuAnimator.this.resources.getDimension(R.dimen.smallest_margin)));
            }
            // The bottom container starts 19 dp below its current height unless the previous
            // screen is NOTHING_SELECTED.
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.bottomViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.bottomViewContainer.getHeight() -
                            (MainMenuAnimator.this.selectionState == OrderScreen.NOTHING_SELECTED ?
                                    0 :
                                    ScreenUtils.dpToPx(19)),
                    bottomBarHeight,
                    150));
            secondAnimations.add(ViewAnimations.createAnimator(separatorView, ViewAnimations.ViewProperty.HEIGHT, 0, defaultCornerRadius, 150));
            // The crew-type container and the tabs view both end at the buttons height. The tabs
            // view starts from the crew-type container's current height.
            int menuButtonsHeightWithTemp = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.draraRexViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getHeight(),
                    menuButtonsHeightWithTemp, 150));
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.tabsAndButtonView,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getHeight(),
                    menuButtonsHeightWithTemp, 150));
            if (MainMenuAnimator.this.headerView != null) {
                ViewGroup.MarginLayoutParams dragHandleLayoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.headerView.getLayoutParams();
                // When the stored screen is SELECTING_CREW_TYPE, the header margin becomes three
                // draggable-container heights plus buttons and normal margin. Example: 3 × 8 + 96
                // + 16 = 136.
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            MainMenuAnimator.this.headerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            dragHandleLayoutParams.bottomMargin,
                            menuButtonsHeightWithTemp +
                                    ViewAnimations.measureHeight(MainMenuAnimator.this.draggableContainer) * 3 +
                                    ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin)),
                            150));
                } else {
                    // Otherwise the current margin loses the main and bottom container heights and
                    // gains the measured additional group and a normal margin. Example: 500 − 400
                    // − 130 + 80 + 16 = 66.
                    secondAnimations.add(ViewAnimations.createAnimator(
                            MainMenuAnimator.this.headerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            dragHandleLayoutParams.bottomMargin,
                            dragHandleLayoutParams.bottomMargin -
                                    MainMenuAnimator.this.mainViewContainer.getHeight() -
                                    MainMenuAnimator.this.bottomViewContainer.getHeight() +
                                    MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() +
                                    ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin)),
                            150));
                }
            }
            if (MainMenuAnimator.this.footerView != null) {
                ViewGroup.MarginLayoutParams shadowViewLayoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.footerView.getLayoutParams();
                // The footer view uses the same two formulas as the header, with its own current
                // margin.
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            MainMenuAnimator.this.footerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            shadowViewLayoutParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.this.draggableContainer) * 3 +
                                    MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight() +
                                    ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin)),
                            150));
                } else {
                    secondAnimations.add(ViewAnimations.createAnimator(
                            MainMenuAnimator.this.footerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            shadowViewLayoutParams.bottomMargin,
                            shadowViewLayoutParams.bottomMargin -
                                    MainMenuAnimator.this.mainViewContainer.getHeight() -
                                    MainMenuAnimator.this.bottomViewContainer.getHeight() +
                                    MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() +
                                    ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin)),
                            150));
                }
            }
            animationQueue.offer(new AnimationQueueItem(secondAnimations, getItemAt(endActions, 1)));
            // A third step exists only after SELECTING_CREW_TYPE (crew-type child) or BUS_SELECTED
            // (tabs view). Otherwise the queue holds two items.
            if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                List thirdAnimations = new ArrayList<>();
                thirdAnimations.add(ViewAnimations.createAnimator(
                        MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                        ViewAnimations.ViewProperty.ALPHA,
                        0,
                        1,
                        150));
                animationQueue.offer(new AnimationQueueItem(thirdAnimations, getItemAt(endActions, 2)));
            } else if (MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED) {
                List thirdAnimations = new ArrayList<>();
                thirdAnimations.add(ViewAnimations.createAnimator(
                        MainMenuAnimator.this.tabsAndButtonView,
                        ViewAnimations.ViewProperty.ALPHA,
                        0,
                        1,
                        150));
                animationQueue.offer(new AnimationQueueItem(thirdAnimations, getItemAt(endActions, 2)));
            }
            return animationQueue;
        }

        /**
         * Crew sharing uses this for an option screen after SELECTING_CREW_TYPE. Two steps give
         * the main container the space left by the crew-type and bottom containers.
         */
        public Queue buildTransitionSequence(List endActions) {
            Queue<AnimationQueueItem> animationQueue = new LinkedList<>();
            List firstAnimations = new ArrayList<>();
            boolean isCrewVisible = isCrewAvailable();
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (isCrewVisible) {
                firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            // The bottom container's first child fades, rather than the tabs view.
            firstAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animationQueue.offer(new AnimationQueueItem(firstAnimations, getItemAt(endActions, 0)));
            List secondAnimations = new ArrayList<>();
            // The main target is maxHeight − headerOffset, minus tiny_margin unless the previous
            // screen is NOTHING_SELECTED. Example: 1000 − 100 − 4 = 896.
            secondAnimations.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer,
                    ViewAnimations.ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - (MainMenuAnimator.this.selectionState != OrderScreen.NOTHING_SELECTED ? (int) (MainMenuAnimator.this.resources.getDimension(R.dimen.tiny_margin)) : 0),
                    150));
            if (isCrewVisible) {
                secondAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            secondAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0, 150));
            animationQueue.offer(new AnimationQueueItem(secondAnimations, getItemAt(endActions, 1)));
            return animationQueue;
        }

        public Queue buildFirstStepSequence(List endActions) {
            // Calls CloseAnimation.buildExpandSteps, which is a different method from
            // OpenAnimation.buildExpandSteps despite the shared name.
            return closeAnimation.buildExpandSteps(endActions);
        }

        public Queue getExpandSteps(List list) {
            // Forwarder used by crew sharing for INVOICE_AMOUNT as the previous screen.
            return buildExpandAnimations(list);
        }

        public Queue getCollapseSteps(List list) {
            // Forwarder used by crew sharing for the suggested-address pickers.
            return buildCollapseAnimationsExtra(list);
        }

    }


    /**
     * Holds most of the queue builders that the three modes share. Like OpenAnimation it keeps no
     * fields and reads the outer animator's views and selectionState.
     */
    public class CloseAnimation {

        /**
         * Two steps, used for INVOICE_AMOUNT in crew-sharing and pre-order modes. Nothing fades
         * back in.
         */
        public Queue createSimpleTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            // During the order flow the additional group fades. The separator fades whenever it is
            // not GONE.
            if (MainMenuAnimator.this.isOrderFlowActive()) {
                cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            if (separator.getVisibility() != View.GONE) {
                cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, getItemAt(listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int invoiceMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.invoice_request_top_margin);
            int stopsMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);
            int contentHeight = MainMenuAnimator.this.mainViewContainer.getMeasuredHeight();
            // Target: maxHeight − invoice top margin − headerOffset − main corner radius −
            // measured additional group. Example: 1000 − 40 − 100 − 24 − 80 = 756.
            int newContentHeight = MainMenuAnimator.this.maxHeight - invoiceMargin - MainMenuAnimator.this.headerOffset - stopsMargin - MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight();
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, contentHeight, newContentHeight, 150));
            // The separator shrinks from a corner radius to 0 under the same not-GONE test as its
            // fade.
            if (separator.getVisibility() != View.GONE) {
                int separatorHeight = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
                cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, separatorHeight, 0, 150));

            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, getItemAt(listeners, 1));
            queue.offer(qItem2);

            return queue;
        }

        /**
         * Used for OFFER in crew-sharing and pre-order modes. The main content fades, space moves
         * from the main to the bottom container, then the separator and tabs view fade in.
         */
        public final Queue createSeparatorTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, getItemAt(listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            // Despite the variable's name, this is the tabs view's measured height. The main
            // container gives it up and the bottom container gains it. Example: 700 − 180 = 520.
            int additionalGroupMeasuredHeight = ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView);
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() - additionalGroupMeasuredHeight, 150));
            // collapseHeight runs on the bottom container immediately, while the queue is built,
            // not as a step. The tween below then grows it from 0.
            ViewAnimations.collapseHeight(MainMenuAnimator.this.bottomViewContainer);
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT, 0, ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView), 150));

            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, getItemAt(listeners, 1));
            queue.offer(qItem2);

            List cycle3 = new ArrayList<>();
            cycle3.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator(), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            cycle3.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, getItemAt(listeners, 2));
            queue.offer(qItem3);

            return queue;
        }

        /**
         * Used for COMBINED_INFO in crew-sharing and pre-order modes. All resizing depends on the
         * order flow.
         */
        public final Queue createAdditionalGroupTransition(List listeners) {
            Queue queue = new LinkedList<>();

            View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int margin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            if (MainMenuAnimator.this.selectionState == OrderScreen.SHOW_STOPS_LIST) {
                // the value is not used
                MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);
            }

            List cycle1 = new ArrayList<>();
            // Without the order flow, step 2 holds only a main-container tween whose start and end
            // are the same, and no step 3 is queued.
            boolean additionalGroupVisible = MainMenuAnimator.this.isOrderFlowActive();
            cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            View target = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            if (additionalGroupVisible) {
                cycle1.add(ViewAnimations.createAnimator(target, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            // The separator fades whenever it is not GONE, but it only shrinks during the flow.
            if (separator.getVisibility() != View.GONE) {
                cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, getItemAt(listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int approximateNewAdditionalHeight = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.additional_buttons_approximate_height);
            // The approximate-height dimension is used instead of a measured height. Example in
            // the flow: 700 − 120 = 580.
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() - (additionalGroupVisible ? approximateNewAdditionalHeight : 0), 150));
            if (additionalGroupVisible) {
                cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, margin, 0, 150));
                cycle2.add(ViewAnimations.createAnimator(target, ViewAnimations.ViewProperty.HEIGHT, 0, approximateNewAdditionalHeight, 150));
                // The tabs view grows by the approximate height minus a corner radius. Example:
                // 300 + 120 − 12 = 408.
                cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getMeasuredHeight(), MainMenuAnimator.this.tabsAndButtonView.getMeasuredHeight() + approximateNewAdditionalHeight - margin, 150));
            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, getItemAt(listeners, 1));
            queue.offer(qItem2);

            if (additionalGroupVisible) {
                List cycle3 = new ArrayList<>();
                cycle3.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
                cycle3.add(ViewAnimations.createAnimator(target, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
                AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, getItemAt(listeners, 2));
                queue.offer(qItem3);
            }

            return queue;
        }

        /**
         * Used for SELECTING_ROUTE, and as the pre-order fallback after COMBINED_INFO. The main
         * content and separator fade, then the additional group opens to the buttons height.
         */
        public final Queue createStateDependentTransition(List listeners) {
            Queue queue = new LinkedList<>();

            View bottomView = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            int buttonsHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            List cycle1 = new ArrayList<>();
            cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, getItemAt(listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            // Target: maxHeight − headerOffset − smallest_margin − bottom container − buttons +
            // corner radius. Example: 1000 − 100 − 2 − 200 − 96 + 12 = 614.
            int newContentHeight = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - (int) MainMenuAnimator.this.resources.getDimension(R.dimen.smallest_margin)
                    - MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() - buttonsHeight + cornerRadius;
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), newContentHeight, 150));
            // The additional group opens from 0 to the buttons height while the separator closes
            // to 0.
            cycle2.add(ViewAnimations.createAnimator(bottomView, ViewAnimations.ViewProperty.HEIGHT, 0, buttonsHeight, 150));
            cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, cornerRadius, 0, 150));
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, getItemAt(listeners, 1));
            queue.offer(qItem2);

            // only input states fade the additional group back in
            if (MainMenuAnimator.this.selectionState != OrderScreen.ADDING_COMMENT && MainMenuAnimator.this.selectionState != OrderScreen.ADDING_PHONE
                    && MainMenuAnimator.this.selectionState != OrderScreen.CODE_INPUT && MainMenuAnimator.this.selectionState != OrderScreen.BONUS_SELECT) {
                return queue;
            }
            List cycle3 = new ArrayList<>();
            cycle3.add(ViewAnimations.createAnimator(bottomView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, getItemAt(listeners, 2));
            queue.offer(qItem3);

            return queue;
        }

        /**
         * Pre-order uses this for AUCTION: fade out, resize with the additional group reopened,
         * then fade the separator and group back in.
         */
        public final Queue createExpandTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            boolean additionalGroupVisible = MainMenuAnimator.this.isOrderFlowActive();
            cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (additionalGroupVisible) {
                cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            cycle1.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, getItemAt(listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            boolean crewAvailable = MainMenuAnimator.this.isCrewAvailable();
            View additionalGroup = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            // The larger of the additional group's measured height and the buttons height. It is
            // added to the main container's start and is the group's open height.
            int additionalHeight = Math.max(additionalGroup.getMeasuredHeight(), MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight());
            int mainCornerRadius = (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.micro_margin);
            // The taller of the top container and the crew-type picker's measured height.
            int upperHeight = Math.max(MainMenuAnimator.this.topViewContainer.getMeasuredHeight(),
                    ViewAnimations.measureHeight(MainMenuAnimator.this.selectCrewTypeView));
            // With crew types: maxHeight − headerOffset − upper height − main corner +
            // micro_margin. Without: maxHeight − headerOffset − bottom container. Example with:
            // 1000 − 100 − 150 − 24 + 4 = 730.
            int newContentHeight = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - (!crewAvailable ? MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() : upperHeight)
                    - (!crewAvailable ? 0 : mainCornerRadius) + (!crewAvailable ? 0 : microMargin);
            // Starts from the measured main height plus the additional height, not the measured
            // height alone.
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() + additionalHeight, newContentHeight, 150));
            cycle2.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.HEIGHT, 0, cornerRadius, 150));
            if (additionalGroupVisible) {
                // The group reopens only during the flow, but step 3 fades it in either way.
                cycle2.add(ViewAnimations.createAnimator(additionalGroup, ViewAnimations.ViewProperty.HEIGHT, 0, additionalHeight, 150));
            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, getItemAt(listeners, 1));
            queue.offer(qItem2);

            List cycle3 = new ArrayList<>();
            cycle3.add(ViewAnimations.createAnimator(separator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            cycle3.add(ViewAnimations.createAnimator(additionalGroup, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            AnimationQueueItem qItem3 = new AnimationQueueItem(cycle3, getItemAt(listeners, 2));
            queue.offer(qItem3);

            return queue;
        }

        /**
         * Used for BECOME_DRIVER in crew-sharing and pre-order modes. Two steps fade out and then
         * grow the main container into the top container's space.
         */
        public final Queue createCollapseTransition(List listeners) {
            Queue queue = new LinkedList<>();

            List cycle1 = new ArrayList<>();
            boolean crewAvailable = MainMenuAnimator.this.isCrewAvailable();
            cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            // With crew types needed the top container's child fades and its container collapses.
            if (crewAvailable) {
                cycle1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.topViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            AnimationQueueItem qItem1 = new AnimationQueueItem(cycle1, getItemAt(listeners, 0));
            queue.offer(qItem1);

            List cycle2 = new ArrayList<>();
            int mainCornerRadius = (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.micro_margin);
            int upperHeight = Math.max(MainMenuAnimator.this.topViewContainer.getMeasuredHeight(),
                    ViewAnimations.measureHeight(MainMenuAnimator.this.selectCrewTypeView));
            int holderHeight;
            if (MainMenuAnimator.this.selectCrewTypeView.getSuperHolderView() != null) {
                holderHeight = MainMenuAnimator.this.selectCrewTypeView.getSuperHolderView().getHeight();
            } else {
                holderHeight = 0;
            }
            // With crew types needed and a holder view taller than 0, the holder and a normal
            // margin come off the upper height. Example: 150 − 60 − 16 = 74.
            int visibleUpperHeight = crewAvailable && holderHeight > 0 ? upperHeight - holderHeight - (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin) : upperHeight;
            // With crew types: 1000 − 100 − 20 − 74 − 24 + 4 = 786. Without: maxHeight −
            // headerOffset − bottom container.
            int newContentHeight = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset
                    - (crewAvailable ? (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0)
                    - (!crewAvailable ? MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() : visibleUpperHeight) - (!crewAvailable ? 0 : mainCornerRadius) + (!crewAvailable ? 0 : microMargin);
            cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), newContentHeight, 150));
            if (crewAvailable) {
                cycle2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.topViewContainer, ViewAnimations.ViewProperty.HEIGHT,
                        MainMenuAnimator.this.topViewContainer.getMeasuredHeight(), 0, 150));
            }
            AnimationQueueItem qItem2 = new AnimationQueueItem(cycle2, getItemAt(listeners, 1));
            queue.offer(qItem2);

            return queue;
        }

        /**
         * Shared by crew sharing (through buildSecondStepSequence), by pre-order without grouping,
         * and by multi-stop. It empties the main container and turns the top container into a
         * bottom band above a crew-type strip.
         */
        public Queue buildCrewTypeSelectionAnimations(final List endActions) {
            final Queue stepsQueue = new LinkedList<>();

            // === Step 1: –––––––––––––––––––––––––––––––––––––

            final View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();

            final List step1Animators = new ArrayList<>();
            // Step 1 fades the main content, the top container's child and the separator, all at
            // DURATION_NORMAL.
            step1Animators.add(createAnimator(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            step1Animators.add(createAnimator(
                    MainMenuAnimator.this.topViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            step1Animators.add(createAnimator(
                    bottomSeparator, ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = (AnimationEndAction) getItemAt(endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            // === Step 2: –––––––––––––––––––––––––––––––––––––

            final List step2Animators = new ArrayList<>();

            // The main container collapses from its current layout height to 0.
            step2Animators.add(createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getHeight(), 0, DURATION_NORMAL));

            // The top container's target: normal margin, with the same SDK 36 navigation
            // adjustment as elsewhere. Example: 16 + 48 − 2 = 62.
            int headerVerticalMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin);

            if (Build.VERSION.SDK_INT >= 36) {

                if (MainMenuAnimator.this.isGestureNavigation()) {
                    headerVerticalMargin += (int) MainMenuAnimator.this.resources.getDimension(R.dimen.octa_1_margin);
                } else {
                    headerVerticalMargin += ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context)
                            - (int) MainMenuAnimator.this.resources.getDimension(R.dimen.smallest_margin);
                }
            }

            step2Animators.add(createAnimator(MainMenuAnimator.this.topViewContainer, ViewProperty.HEIGHT,
                    MainMenuAnimator.this.topViewContainer.getHeight(), headerVerticalMargin, DURATION_NORMAL));

            // The crew-type strip normally ends at the buttons height.
            int draraRexContainerHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();

            final RoutesState routesState = RoutesState.getInstance();

            // With RoutesState enabled it ends at crew_types_items_min_height_2 instead.
            if (routesState.isEnabled()) {
                draraRexContainerHeight = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.crew_types_items_min_height_2);
            }

            step2Animators.add(createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getHeight(), draraRexContainerHeight, DURATION_NORMAL));

            // The tabs view starts from the crew-type container's current height and ends with it.
            step2Animators.add(createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getHeight(), draraRexContainerHeight, DURATION_NORMAL));

            if (MainMenuAnimator.this.headerView != null) {
                final ViewGroup.MarginLayoutParams dragHandleParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.headerView.getLayoutParams();

                // When the stored screen is SELECTING_CREW_TYPE, the header margin becomes three
                // draggable heights plus the crew-type target plus normal margin. Example: 24 + 96
                // + 16 = 136.
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.this.headerView, ViewProperty.MARGIN_BOTTOM,
                            dragHandleParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.this.draggableContainer) * 3
                                    + draraRexContainerHeight
                                    + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                } else {
                    // Otherwise the margin loses the main and top container heights and gains a
                    // normal margin.
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.this.headerView, ViewProperty.MARGIN_BOTTOM,
                            dragHandleParams.bottomMargin,
                            dragHandleParams.bottomMargin - MainMenuAnimator.this.mainViewContainer.getHeight() - MainMenuAnimator.this.topViewContainer.getHeight() + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                }
            }

            if (MainMenuAnimator.this.footerView != null) {

                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.footerView.getLayoutParams();

                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                    // The footer view's target uses the buttons height, even when routes swapped
                    // the crew-type target above.
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.this.footerView, ViewProperty.MARGIN_BOTTOM,
                            layoutParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.this.draggableContainer) * 3
                                    + MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight()
                                    + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                } else {
                    step2Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.this.footerView, ViewProperty.MARGIN_BOTTOM,
                            layoutParams.bottomMargin,
                            layoutParams.bottomMargin - MainMenuAnimator.this.mainViewContainer.getHeight() - MainMenuAnimator.this.topViewContainer.getHeight() + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin), DURATION_NORMAL));
                }
            }

            final AnimationEndAction step2EndAction = (AnimationEndAction) getItemAt(endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step2Animators, step2EndAction));

            // Step 3, fading the crew-type child in, is queued only when the stored screen is
            // SELECTING_CREW_TYPE. Otherwise the queue has two items.
            if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                // === Step 3 ––––––––––––––––––––––––––––––––––––––

                final List step3Animators = new ArrayList<>();
                step3Animators.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 0, 1, DURATION_NORMAL));

                final AnimationEndAction step3EndAction = (AnimationEndAction) getItemAt(endActions, 2);

                stepsQueue.offer(new AnimationQueueItem(step3Animators, step3EndAction));

            }

            return stepsQueue;

        }

        /**
         * Pre-order uses this for an option screen after SELECTING_CREW_TYPE. Two steps fade out
         * and then give the main container almost all the space below the header.
         */
        public Queue buildOpenAnimations(final List endActions) {
            Queue stepsQueue = new LinkedList<>();

            // === Step 0 –––––––––--–––––––––––––––––––––––––
            final List step0Animators = new ArrayList<>();
            final boolean selecting = MainMenuAnimator.this.isCrewAvailable();

            step0Animators.add(
                    createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            if (selecting) {
                step0Animators.add(
                        createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                                ViewProperty.ALPHA,
                                1, 0, DURATION_NORMAL));
            }

            step0Animators.add(
                    createAnimator(MainMenuAnimator.this.topViewContainer.getChildAt(0),
                            ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));

            final AnimationEndAction step0EndAction = (AnimationEndAction) getItemAt(endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step0Animators, step0EndAction));

            // === Step 1 –––––––––––––––––––––––––––––––––––––––
            final List step1Animators = new ArrayList<>();

            // An 8 dp gap stays under the main container. At a density of 3 that is 24 px: 1000 −
            // 100 − 24 = 876.
            final int bottomOffset = ScreenUtils.dpToPx(8);

            step1Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                            MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - bottomOffset,
                            DURATION_NORMAL));

            // The crew-type container collapses only when crew types need choosing. The top
            // container always collapses.
            if (selecting) {
                step1Animators.add(
                        ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT,
                                MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                                DURATION_NORMAL));
            }

            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.topViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.topViewContainer.getMeasuredHeight(), 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = (AnimationEndAction) getItemAt(endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            return stepsQueue;
        }

        /**
         * Pre-order uses this for an option screen after INVOICE_AMOUNT. Two steps fade out and
         * resize, with no fade-in.
         */
        public Queue buildInvoiceRequestAnimations(final List endActions){
            Queue stepsQueue = new LinkedList<>();

            // === Step 0 –––––––––--–––––––––––––––––––––––––
            final List step0Animators = new ArrayList<>();

            step0Animators.add(createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            step0Animators.add(createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));

            final AnimationEndAction step0EndAction = (AnimationEndAction) getItemAt(endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step0Animators, step0EndAction));

            // === Step 1 –––––––––––––––––––––––––––––––––––––––
            final List step1Animators = new ArrayList<>();

            final int invoiceRequestTopMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.invoice_request_top_margin);
            final int mainScreenDefaultCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);

            // Target: maxHeight − invoice margin − headerOffset − main corner − twice the measured
            // additional group + measured crew-type container. Example: 1000 − 40 − 100 − 24 − 160
            // + 150 = 826.
            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                            MainMenuAnimator.this.maxHeight
                                    - invoiceRequestTopMargin
                                    - MainMenuAnimator.this.headerOffset
                                    - mainScreenDefaultCornerRadius
                                    - MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() * 2
                                    + MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(),
                            DURATION_NORMAL));

            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                            DURATION_NORMAL));

            // The bottom container's tween starts from the tabs view's measured height, not its
            // own, and ends at 0.
            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.tabsAndButtonView.getMeasuredHeight(), 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = (AnimationEndAction) getItemAt(endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            return stepsQueue;
        }

        /**
         * Pre-order uses this for an option screen after one of the input screens. Three steps:
         * fade out, swap sizes between the containers, fade back in.
         */
        public Queue buildHideAnimations(final List endActions) {
            Queue stepsQueue = new LinkedList<>();

            final View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();

            final int mainScreenDefaultCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            final boolean selectCan = MainMenuAnimator.this.isOrderFlowActive();

            // === Step 1 –––––––––––––––––––––––––––––––––––––––
            final List step1Animators = new ArrayList<>();

            // Step 1 uses DURATION_FAST, 100.
            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                            ViewProperty.ALPHA,
                            1, 0, DURATION_FAST));

            final AnimationEndAction step1EndAction = (AnimationEndAction) getItemAt(endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            // The first step's list is still extended after it has been queued
            if (!selectCan) {
                // Outside the flow the separator's fade uses DURATION_NORMAL, 150, so step 1 then
                // lasts longer than its 100 content fade.
                step1Animators.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            }

            // === Step 2
            final List step2Animators = new ArrayList<>();

            // The main container gives up the measured tabs view, plus the measured bottom
            // container minus a corner radius in the flow. Example: 180 + 200 − 12 = 368.
            int contentContainerHeight = measureHeight(MainMenuAnimator.this.tabsAndButtonView);

            if (selectCan) {
                contentContainerHeight += measureHeight(MainMenuAnimator.this.bottomViewContainer) - mainScreenDefaultCornerRadius;
            }

            step2Animators.add(
                    createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                            MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() - contentContainerHeight,
                            DURATION_NORMAL));

            step2Animators.add(createAnimator(bottomSeparator, ViewProperty.HEIGHT,
                    mainScreenDefaultCornerRadius, 0, DURATION_NORMAL));

            // collapseHeight runs on the top container while the queue is built, so the tween that
            // follows grows it from 0 to the measured tabs view minus a corner radius.
            collapseHeight(MainMenuAnimator.this.topViewContainer);

            step2Animators.add(
                    createAnimator(MainMenuAnimator.this.topViewContainer, ViewProperty.HEIGHT,
                            0, measureHeight(MainMenuAnimator.this.tabsAndButtonView) - mainScreenDefaultCornerRadius, DURATION_NORMAL));

            // The crew-type container is collapsed the same way at build time, then grows from 0
            // to the bottom container's measured height.
            collapseHeight(MainMenuAnimator.this.draraRexViewContainer);

            step2Animators.add(
                    createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT,
                            0, measureHeight(MainMenuAnimator.this.bottomViewContainer), DURATION_NORMAL));

            final AnimationEndAction step2EndAction = (AnimationEndAction) getItemAt(endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step2Animators, step2EndAction));

            // === Step 3
            final List step3Animators = new ArrayList<>();

            step3Animators.add(createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 0, 1, DURATION_FAST));

            // The bottom container fades in only during the flow. The main content and tabs view
            // always do, at DURATION_FAST.
            if (selectCan) {
                step3Animators.add(createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.ALPHA, 0, 1, DURATION_FAST));
            }

            step3Animators.add(createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.ALPHA, 0, 1, DURATION_FAST));

            final AnimationEndAction step3EndAction = (AnimationEndAction) getItemAt(endActions, 2);

            stepsQueue.offer(new AnimationQueueItem(step3Animators, step3EndAction));

            return stepsQueue;

        }

        /**
         * Pre-order uses this for SELECTING_CREW_TYPE after BUS_SELECTED or VEHICLE_SHARING
         * without grouping. The crew-type strip reopens, taking space from the main container.
         */
        public final Queue buildCollapseAnimations(final List endActions) {
            Queue stepsQueue = new LinkedList<>();

            final View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();

            final int mainScreenDefaultCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            final boolean isOrderCreating = MainMenuAnimator.this.isOrderFlowActive();

            // The result is currently not used
            final boolean needResetVisibleHeaderRoutes = isOrderCreating
                    && !MainMenuAnimator.this.isMenuVisible()
                    && MainMenuAnimator.this.selectionState != OrderScreen.ADDING_COMMENT
                    && MainMenuAnimator.this.selectionState != OrderScreen.PRE_SCREEN;

            final List step1Animators = new ArrayList<>();

            final boolean selectingState = MainMenuAnimator.this.isCrewAvailable();

            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                            ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            step1Animators.add(
                    createAnimator(bottomSeparator, ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            final View draraRexContainerChild = MainMenuAnimator.this.draraRexViewContainer.getChildAt(0);

            // The crew-type child is checked for null before its fade, but steps 2 and 3 use it
            // without that check.
            if (draraRexContainerChild != null) {
                step1Animators.add(
                        createAnimator(draraRexContainerChild, ViewProperty.ALPHA,
                                1, 0, DURATION_NORMAL));
            }

            if (isOrderCreating && !selectingState) {
                step1Animators.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, DURATION_NORMAL));
            }


            // End actions go by position: step 1's list takes index 0, step 4's list takes 1, step
            // 5's list takes 2.
            final AnimationEndAction step3EndAction = (AnimationEndAction) getItemAt(endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step3EndAction));

            // === Step 4
            final List step4Animators = new ArrayList<>();

            // The crew-type child's measured height is what both the container and the child grow
            // to from 0, and what the main container gives up. Example: 700 − 150 = 550.
            final int draraRexContainerHeight = measureHeight(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0));

            final int step4ContainerStartHeight = 0;
            final int step4ContainerEndHeight = draraRexContainerHeight;
            final int step4ContentStartHeight = MainMenuAnimator.this.mainViewContainer.getMeasuredHeight();
            final int step4ContentEndHeight = step4ContentStartHeight - draraRexContainerHeight;

            step4Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT,
                            step4ContainerStartHeight, step4ContainerEndHeight, DURATION_NORMAL));

            step4Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewProperty.HEIGHT,
                            step4ContainerStartHeight, step4ContainerEndHeight, DURATION_NORMAL));

            step4Animators.add( // Changing overall height
                    ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT,
                            step4ContentStartHeight, step4ContentEndHeight, DURATION_NORMAL));

            final AnimationEndAction step4EndAction = (AnimationEndAction) getItemAt(endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step4Animators, step4EndAction));

            // === Step 5
            final List step5Animators = new ArrayList<>();

            step5Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                            ViewProperty.ALPHA, 0, 1,
                            DURATION_NORMAL));

            // In the flow without crew types, the separator fades back in with the crew-type
            // child.
            if (isOrderCreating && !selectingState) {
                step5Animators.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 0, 1, DURATION_NORMAL));
            }

            final AnimationEndAction step5EndAction = (AnimationEndAction) getItemAt(endActions, 2);

            stepsQueue.offer(new AnimationQueueItem(step5Animators, step5EndAction));

            return stepsQueue;

        }

        /**
         * Pre-order uses this for an option screen after NOTHING_SELECTED. It fades out, then
         * sizes the crew-type and bottom containers to the buttons height.
         */
        public Queue buildOrderAnimations(final List endActions) {

            Queue stepsQueue = new LinkedList<>();

            // === Step 1 –––––––––––––––––––––––––––––––––––––––

            final List step1Animators = new ArrayList<>();

            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                            ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            step1Animators.add(
                    createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.ALPHA,
                            1, 0, DURATION_NORMAL));

            final AnimationEndAction step1EndAction = (AnimationEndAction) getItemAt(endActions, 0);

            stepsQueue.offer(new AnimationQueueItem(step1Animators, step1EndAction));

            // === Step 2
            final List step2Animators = new ArrayList<>();

            // The content target is the outer height minus the header offset and the buttons'
            // original height. For example, 1000 − 100 − 150 = 750 px.
            final int innerMenuMargin = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();

            step2Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                            innerMenuMargin,
                            DURATION_NORMAL));

            // The crew-type container ends at the buttons height. The bottom container ends at the
            // same height but starts from the crew-type container's measured height.
            step2Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(),
                            MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight(), DURATION_NORMAL));

            step2Animators.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewProperty.HEIGHT,
                            MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(),
                            MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight(), DURATION_NORMAL));

            final AnimationEndAction step2EndAction = (AnimationEndAction) getItemAt(endActions, 1);

            stepsQueue.offer(new AnimationQueueItem(step2Animators, step2EndAction));

            return stepsQueue;

        }


        /**
         * The three static forwarders take the CloseAnimation explicitly and only call the
         * matching instance builder.
         */
        public static Queue getButtonSteps(CloseAnimation steps, List list) {
            return steps.buildOrderAnimations(list);
        }

        public static Queue getHeaderSteps(CloseAnimation steps, List list) {
            return steps.buildOpenAnimations(list);
        }

        public static Queue getFooterSteps(CloseAnimation steps, List list) {
            return steps.buildHideAnimations(list);
        }

        public Queue getFadeSteps(List list) {
            // Goes through the outer animator to OpenAnimation.buildExpandSteps.
            return openAnimation.buildExpandSteps(list);
        }

        /**
         * Pre-order uses this for SELECTING_CREW_TYPE after BUS_SELECTED or VEHICLE_SHARING with
         * grouping and no selected type. Three steps end with the main content fading back in.
         */
        public Queue buildHideSteps(List list) {
            Queue finalStates = new LinkedList<>();

            // First phase: fade out the current content
            List hideInitial = new ArrayList<>();
            ViewAnimations.ViewProperty alpha = ViewAnimations.ViewProperty.ALPHA;
            hideInitial.add(ViewAnimations.initiateViewChange(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0), alpha, 1, 0, 150));
            // The crew-type child fades without a crew-type check. Only its container's collapse
            // depends on isCrewAvailable.
            hideInitial.add(ViewAnimations.initiateViewChange(
                    MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), alpha, 1, 0, 150));
            finalStates.offer(new AnimationQueueItem(hideInitial,
                    getItemAt(list, 0)));

            // Second phase: handle height animations
            List hideIntermediate = new ArrayList<>();
            int cornerRadius = (int) MainMenuAnimator.this.resources
                    .getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimations.ViewProperty height = ViewAnimations.ViewProperty.HEIGHT;
            // Target: maxHeight − headerOffset, plus the navigation bar on SDK 36 or higher, minus
            // the bottom container, minus a corner radius with crew sharing. Example with sharing
            // off: 1000 − 100 + 48 − 200 = 748.
            hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.mainViewContainer, height,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset
                            + (Build.VERSION.SDK_INT >= 36
                                    ? ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context)
                                    : 0)
                            - MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight()
                            - (!OrderFacade.getInstance().isCrewSharingOn() ? 0 : cornerRadius),
                    150));
            if (MainMenuAnimator.this.isCrewAvailable()) {
                hideIntermediate.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.draraRexViewContainer, height,
                        MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            finalStates.offer(new AnimationQueueItem(hideIntermediate,
                    getItemAt(list, 1)));

            // Third phase: handle final opacity
            List hideFinal = new ArrayList<>();
            hideFinal.add(ViewAnimations.initiateViewChange(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0), alpha, 0, 1, 150));
            finalStates.offer(new AnimationQueueItem(hideFinal,
                    getItemAt(list, 2)));
            return finalStates;
        }

        /**
         * Used by pre-order and multi-stop for SELECTING_CREW_TYPE with crew grouping. It empties
         * the main container, sets a footer-sized bottom bar and a crew-type strip, and moves the
         * header and footer margins.
         */
        public Queue buildHideStepsWithMargins(List list) {
            Queue finalStates = new LinkedList<>();
            View menuBottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();

            // First phase: fade out the current content
            List hideInitial = new ArrayList<>();
            ViewAnimations.ViewProperty alpha = ViewAnimations.ViewProperty.ALPHA;
            hideInitial.add(ViewAnimations.initiateViewChange(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0), alpha, 1, 0, 150));
            hideInitial.add(ViewAnimations.initiateViewChange(menuBottomSeparator, alpha, 1, 0, 150));
            hideInitial.add(ViewAnimations.initiateViewChange(
                    MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), alpha, 1, 0, 150));
            finalStates.offer(new AnimationQueueItem(hideInitial,
                    getItemAt(list, 0)));

            // Second phase: handle height and margin animations
            List hideIntermediate = new ArrayList<>();
            ViewAnimations.ViewProperty height = ViewAnimations.ViewProperty.HEIGHT;
            // The main container collapses from its current layout height to 0.
            hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.mainViewContainer, height,
                    MainMenuAnimator.this.mainViewContainer.getHeight(), 0, 150));

            // Bottom bar: corner radius + footer button + normal margin, for example 12 + 56 + 16
            // = 84. The SDK 36 adjustment below works as in buildSelectingSequence.
            int heightMarginsSum = (int) MainMenuAnimator.this.resources
                    .getDimension(R.dimen.screen_default_corner_radius)
                    + (int) MainMenuAnimator.this.resources
                            .getDimension(R.dimen.footer_button_main_screen_height)
                    + (int) MainMenuAnimator.this.resources
                            .getDimension(R.dimen.normal_margin);
            if (Build.VERSION.SDK_INT >= 36) {
                if (MainMenuAnimator.this.isGestureNavigation()) {
                    heightMarginsSum += (int) MainMenuAnimator.this.resources
                            .getDimension(R.dimen.octa_1_margin);
                } else {
                    heightMarginsSum = heightMarginsSum
                            + ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context)
                            - (int) MainMenuAnimator.this.resources
                                    .getDimension(R.dimen.smallest_margin);
                }
            }
            hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.bottomViewContainer,
                    height, MainMenuAnimator.this.bottomViewContainer.getHeight(), heightMarginsSum, 150));

            // The crew-type container and tabs view both end at the buttons height. The tabs view
            // starts from the crew-type container's current height.
            int menuButtonHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.draraRexViewContainer,
                    height, MainMenuAnimator.this.draraRexViewContainer.getHeight(), menuButtonHeight, 150));
            hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                    height, MainMenuAnimator.this.draraRexViewContainer.getHeight(), menuButtonHeight, 150));

            if (MainMenuAnimator.this.headerView != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.headerView.getLayoutParams();
                // When the stored screen is SELECTING_CREW_TYPE, the header margin becomes three
                // draggable heights + buttons + normal margin. Otherwise it moves by the main and
                // bottom heights, the measured additional group and a normal margin.
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                    hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.headerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            marginLayoutParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.this.draggableContainer) * 3
                                    + menuButtonHeight
                                    + (int) MainMenuAnimator.this.resources
                                            .getDimension(R.dimen.normal_margin),
                            150));
                } else {
                    int bottomMargin = marginLayoutParams.bottomMargin;
                    hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.headerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            bottomMargin,
                            bottomMargin - MainMenuAnimator.this.mainViewContainer.getHeight()
                                    - MainMenuAnimator.this.bottomViewContainer.getHeight()
                                    + MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight()
                                    + (int) MainMenuAnimator.this.resources
                                            .getDimension(R.dimen.normal_margin),
                            150));
                }
            }

            if (MainMenuAnimator.this.footerView != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) MainMenuAnimator.this.footerView.getLayoutParams();
                // The footer view uses the same two formulas, with its own current margin.
                if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                    hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.footerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            marginLayoutParams.bottomMargin,
                            ViewAnimations.measureHeight(MainMenuAnimator.this.draggableContainer) * 3
                                    + MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight()
                                    + (int) MainMenuAnimator.this.resources
                                            .getDimension(R.dimen.normal_margin),
                            150));
                } else {
                    int bottomMargin = marginLayoutParams.bottomMargin;
                    hideIntermediate.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.footerView,
                            ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                            bottomMargin,
                            bottomMargin - MainMenuAnimator.this.mainViewContainer.getHeight()
                                    - MainMenuAnimator.this.bottomViewContainer.getHeight()
                                    + MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight()
                                    + (int) MainMenuAnimator.this.resources
                                            .getDimension(R.dimen.normal_margin),
                            150));
                }
            }
            finalStates.offer(new AnimationQueueItem(hideIntermediate,
                    getItemAt(list, 1)));

            // Third phase: handle final opacity
            if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_CREW_TYPE) {
                List hideFinal = new ArrayList<>();
                hideFinal.add(ViewAnimations.initiateViewChange(
                        MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), alpha, 0, 1, 150));
                finalStates.offer(new AnimationQueueItem(hideFinal,
                        getItemAt(list, 2)));
            } else if (MainMenuAnimator.this.selectionState == OrderScreen.BUS_SELECTED) {
                List hideFinal = new ArrayList<>();
                hideFinal.add(ViewAnimations.initiateViewChange(MainMenuAnimator.this.tabsAndButtonView,
                        alpha, 0, 1, 150));
                finalStates.offer(new AnimationQueueItem(hideFinal,
                        getItemAt(list, 2)));
            }
            return finalStates;
        }

        public Queue getSteps(List list) {
            // Forwarder to buildInvoiceRequestAnimations.
            return buildInvoiceRequestAnimations(list);
        }

        public Queue getFallbackSteps(List list) {
            // Forwarder used by pre-order when an option screen follows COMBINED_INFO.
            return createStateDependentTransition(list);
        }

        /**
         * Three phases: fade out the current content, resize the groups for selectionState, then fade
         * in what the new state shows.
         */
        public Queue buildStateSequence(List animators) {
            final Queue queue = new LinkedList();
            View bottomSeparator = tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            List animatorList = new ArrayList<>();
            boolean isOrderFLowActive = isOrderFlowActive();
            boolean isCrewAvailable = isCrewAvailable();
            // set once the bottom sheet is faded out in the first step
            boolean isDefferedTrip = false;
            // The main content always fades, at NORMAL_ANIMATION_DURATION_MS (150).
            animatorList.add(createAnimator(mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            // In the flow the crew-type child fades. The separator joins when crew types are
            // needed and the previous screen is one of the three option screens.
            if(isOrderFLowActive) {
                animatorList.add(createAnimator(draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
                if (isOrderFLowActive && isCrewAvailable && (selectionState == OrderScreen.SELECTING_REQUIREMENTS
                        || selectionState == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || selectionState == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
                }
            }
            // Leaving FRAME_PARTNER without a partner link fades the tabs view and marks the flag.
            if ((selectionState == OrderScreen.FRAME_PARTNER) && !hasPartnerLink()) {
                isDefferedTrip = true;
                animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            if (OrderFacade.getInstance().isPreOrderTemplateOn() && selectionState == OrderScreen.BUS_SELECTED){
                isDefferedTrip = true;
                animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            // Leaving BUS_SELECTED always fades the separator and the tabs view and marks the
            // flag.
            if (selectionState == OrderScreen.BUS_SELECTED){
                isDefferedTrip = true;
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
                animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            // Leaving SELECTING_CREW_TYPE with a tabs view 0 high fades it, but only when no
            // branch above set the flag.
            if(!isDefferedTrip && tabsAndButtonView.getHeight() == 0 && (selectionState == OrderScreen.SELECTING_CREW_TYPE)) {
                isDefferedTrip = true;
                animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            }
            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 0)));

            animatorList = new ArrayList<>();
            // The main container shrinks to the footer button height.
            animatorList.add(createAnimator(mainViewContainer, ViewProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    getFooterHeight(),
                    NORMAL_ANIMATION_DURATION_MS));
            // Smaller of the bottom container's measured height and the tabs view's current
            // height, compared below with the tabs view's measured height.
            int minSheetHeight = Math.min(bottomViewContainer.getMeasuredHeight(), tabsAndButtonView.getHeight());
            int sheetHeight = measureHeight(tabsAndButtonView);
            // This test excludes the suggested pickers, FRAME_PARTNER, PARTNER without a link, and
            // a flagged SELECTING_CREW_TYPE with a collapsed tabs view. Those take the else
            // branch, which grows the bottom container only if that grows it. Example: min(200, 0)
            // = 0 grows to 180.
            if (selectionState != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && selectionState != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && selectionState != OrderScreen.FRAME_PARTNER
                    && (selectionState != OrderScreen.PARTNER || hasPartnerLink())
                    && (!isDefferedTrip || tabsAndButtonView.getHeight() != 0
                    || selectionState != OrderScreen.SELECTING_CREW_TYPE)) {
                // Without crew types, leaving an option screen collapses the crew-type container.
                if (!isCrewAvailable && (selectionState == OrderScreen.SELECTING_REQUIREMENTS
                        || selectionState == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || selectionState == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    animatorList.add(createAnimator(draraRexViewContainer, ViewProperty.HEIGHT,
                            draraRexViewContainer.getMeasuredHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
                } else if (selectionState == OrderScreen.BUS_SELECTED) {
                    // Leaving BUS_SELECTED lifts the header and footer to footer + buttons +
                    // measured tabs view + normal margin + corner radius. Example: 56 + 96 + 180 +
                    // 16 + 12 = 360.
                    if (headerView != null) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerView
                                .getLayoutParams();
                        animatorList.add(createAnimator(headerView,
                                ViewProperty.MARGIN_BOTTOM,
                                layoutParams.bottomMargin,
                                getFooterHeight() + tabsAndButtonView.getButtonsViewHeight()
                                        + measureHeight(tabsAndButtonView)
                                        + (int) MainMenuAnimator.this.resources
                                        .getDimension(R.dimen.normal_margin)
                                        + cornerRadius,
                                NORMAL_ANIMATION_DURATION_MS));
                    }
                    if (footerView != null) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) footerView
                                .getLayoutParams();
                        animatorList.add(createAnimator(footerView,
                                ViewProperty.MARGIN_BOTTOM,
                                layoutParams.bottomMargin,
                                getFooterHeight() + tabsAndButtonView.getButtonsViewHeight()
                                        + measureHeight(tabsAndButtonView)
                                        + (int) MainMenuAnimator.this.resources
                                        .getDimension(R.dimen.normal_margin)
                                        + cornerRadius,
                                NORMAL_ANIMATION_DURATION_MS));
                    }
                    // With the pre-order template on, the bottom container and tabs view also
                    // shrink to the footer height.
                    if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                        animatorList.add(createAnimator(bottomViewContainer, ViewProperty.HEIGHT,
                                bottomViewContainer.getHeight(), getFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
                        animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.HEIGHT,
                                tabsAndButtonView.getHeight(), getFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
                    }
                }
            } else if (minSheetHeight < sheetHeight) {
                animatorList.add(createAnimator(bottomViewContainer, ViewProperty.HEIGHT,
                        minSheetHeight, sheetHeight, NORMAL_ANIMATION_DURATION_MS));
            }
            // The separator opens to a corner radius in the flow with crew types needed, after an
            // option screen.
            if (isOrderFLowActive && isCrewAvailable && (selectionState == OrderScreen.SELECTING_REQUIREMENTS
                    || selectionState == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || selectionState == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.HEIGHT,
                        0, cornerRadius, NORMAL_ANIMATION_DURATION_MS));
            }
            // With auctions enabled and crew types needed, the crew-type container grows from 0 to
            // its child's measured height.
            if (OrderFacade.getInstance().isAuctionEnabled() && isCrewAvailable) {
                animatorList.add(createAnimator(draraRexViewContainer, ViewProperty.HEIGHT, 0,
                        measureHeight(draraRexViewContainer.getChildAt(0)), NORMAL_ANIMATION_DURATION_MS));
                // After SELECTING_CREW the button container also grows from 0 to the auction view
                // height.
                if (selectionState == OrderScreen.SELECTING_CREW) {
                    animatorList.add(createAnimator(tabsAndButtonView.getButtonContainer(), ViewProperty.HEIGHT, 0,
                            (int) MainMenuAnimator.this.resources.getDimension(R.dimen.auction_view_height),
                            NORMAL_ANIMATION_DURATION_MS));
                }
            }
            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 1)));

            animatorList = new ArrayList<>();
            // For previous screens other than crew type, bus, address editing, FRAME_PARTNER and
            // linkless PARTNER, only the three option screens queue a third step, which fades the
            // separator in.
            if (selectionState != OrderScreen.SELECTING_CREW_TYPE && selectionState != OrderScreen.BUS_SELECTED
                    && selectionState != OrderScreen.EDITING_ALL_ADDRESS && selectionState != OrderScreen.ADDING_ENTRANCE
                    && (selectionState != OrderScreen.FRAME_PARTNER
                    && (selectionState != OrderScreen.PARTNER || hasPartnerLink()))) {
                if (selectionState != OrderScreen.SELECTING_REQUIREMENTS
                        && selectionState != OrderScreen.SELECTING_PAYMENT_OPTIONS
                        && selectionState != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                    if (selectionState == OrderScreen.BUS_SELECTED) {
                        animatorList.add(createAnimator(bottomViewContainer.getChildAt(0), ViewProperty.ALPHA,
                                0, 1, MENU_ANIMATION_DURATION_MS));
                        animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA,
                                0, 1, MENU_ANIMATION_DURATION_MS));
                        queue.offer(new AnimationQueueItem(animatorList,
                                getItemAt(animators, 2)));
                    }
                } else {
                    animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA,
                            0, 1, MENU_ANIMATION_DURATION_MS));
                    queue.offer(new AnimationQueueItem(animatorList,
                            getItemAt(animators, 2)));
                }
            } else {
                // For the excluded screens, the flow fades the crew-type child in, plus the
                // separator if it is below full alpha. The tabs view always fades in.
                if (isOrderFLowActive) {
                    animatorList.add(createAnimator(draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA,
                            0, 1, MENU_ANIMATION_DURATION_MS));
                    if (bottomSeparator.getAlpha() < 1.0F) {
                        animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA,
                                0, 1, MENU_ANIMATION_DURATION_MS));
                    }
                }
                animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.ALPHA, 0, 1, MENU_ANIMATION_DURATION_MS));
                // FRAME_PARTNER, or PARTNER without a link, also fades the tabs view's first child
                // in.
                if (selectionState == OrderScreen.FRAME_PARTNER
                        || selectionState == OrderScreen.PARTNER && !hasPartnerLink()) {
                    animatorList.add(createAnimator(tabsAndButtonView.getChildAt(0), ViewProperty.ALPHA,
                            0, 1, MENU_ANIMATION_DURATION_MS));
                }
                queue.offer(new AnimationQueueItem(animatorList,
                        getItemAt(animators, 2)));
            }
            // joins the last step if the list is already queued above; otherwise it is queued here
            if (OrderFacade.getInstance().isAuctionEnabled() && isCrewAvailable
                    && selectionState == OrderScreen.SELECTING_CREW) {
                animatorList.add(createAnimator(tabsAndButtonView.getButtonContainer(), ViewProperty.ALPHA,
                        0, 1, MENU_ANIMATION_DURATION_MS));
                // Example: leaving SELECTING_CREW takes the first branch, which queues no third
                // step there. The size is then 2, and the button-container fade becomes step 3 on
                // its own.
                if (queue.size() < 3) {
                    queue.offer(new AnimationQueueItem(animatorList,
                            getItemAt(animators, 2)));
                }
            }
            return queue;
        }

        /**
         * Pre-order uses this for VEHICLE_SHARING. Three steps end with the crew-type child fading
         * in.
         */
        public final Queue buildRevealSequence(List animators) {
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            View bottomSeparator = tabsAndButtonView.getBottomSeparator();
            Queue queue = new LinkedList();
            List animatorList = new ArrayList<>();

            animatorList.add(createAnimator(mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA,
                    1, 0, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 0)));


            int contentMarginTop = (int) MainMenuAnimator.this.context.getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            animatorList = new ArrayList<>();
            // The crew-type child's measured height. The container opens to it only with two or
            // more pre-order flags.
            int bottomMarginBottom = measureHeight(draraRexViewContainer.getChildAt(0));
            if (hasMultipleFlags()) {
                animatorList.add(createAnimator(draraRexViewContainer,
                        ViewProperty.HEIGHT,
                        0,
                        bottomMarginBottom, NORMAL_ANIMATION_DURATION_MS));
            }
            animatorList.add(createAnimator(bottomSeparator,
                    ViewProperty.HEIGHT,
                    cornerRadius, 0, NORMAL_ANIMATION_DURATION_MS));

            // The draggable container opens from 0 to a main corner radius, and the main container
            // makes up for it below.
            animatorList.add(createAnimator(draggableContainer,
                    ViewProperty.HEIGHT,
                    0,
                    contentMarginTop, NORMAL_ANIMATION_DURATION_MS));
            // The content group gives up exactly what the other animators in this step add:
            // bottomMarginBottom to draraRexViewContainer (only with multiple flags) and contentMarginTop
            // to the draggable container. It takes back cornerRadius from the separator. Example:
            // 800 - 100 - 16 + 12 = 696, so the total height stays the same.
            animatorList.add(createAnimator(mainViewContainer, ViewProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight()
                            - (!hasMultipleFlags() ? 0 : bottomMarginBottom)
                            - contentMarginTop + cornerRadius,
                    NORMAL_ANIMATION_DURATION_MS));
            // With the pre-order template on, the bottom container and tabs view shrink to the
            // footer height in the same step.
            if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
                animatorList.add(createAnimator(bottomViewContainer, ViewProperty.HEIGHT,
                        bottomViewContainer.getHeight(), getFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
                animatorList.add(createAnimator(tabsAndButtonView, ViewProperty.HEIGHT,
                        tabsAndButtonView.getHeight(), getFooterHeight(), NORMAL_ANIMATION_DURATION_MS));
            }
            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 1)));
            animatorList = new ArrayList<>();
            // Step 3 always fades the crew-type child in, whether or not its container opened.
            animatorList.add(createAnimator(draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 0, 1, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 2)));

            return queue;

        }

        /**
         * Pre-order uses this for SELECTING_CREW_TYPE after FRAME_PARTNER or PARTNER. Fades, a
         * main-container target and the crew-type strip all depend on the pre-order flag count and
         * crew-type availability.
         */
        public final Queue buildExpandSequence(List animators) {
            Queue queue = new LinkedList();
            View bottomSeparator = tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean isCrewAvailable = isCrewAvailable();
            List animatorList = new ArrayList<>();
            boolean isOrderFLowActive = isOrderFlowActive();
            animatorList.add(createAnimator(mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));

            // The crew-type child fades, and its container collapses below, only with crew types
            // needed and fewer than two flags.
            if (!hasMultipleFlags() && isCrewAvailable)
                animatorList.add(createAnimator(draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            // In the flow the separator fades and later shrinks when crew types are needed or the
            // menu is visible.
            if (isOrderFLowActive && (isCrewAvailable || isMenuVisible()))
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));

            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 0)));

            // The crew-type container's measured height, minus the holder view and a normal margin
            // when crew types are needed. Example: 200 − 60 − 16 = 124.
            int buttonHeight = draraRexViewContainer.getMeasuredHeight();
            if (isCrewAvailable) {
                buttonHeight = buttonHeight
                        - (selectCrewTypeView.getSuperHolderView() != null ? selectCrewTypeView.getSuperHolderView().getHeight() : 0)
                        - (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin);
            }
            animatorList = new ArrayList<>();
            // Target content height for the expanded state. With crew available and a single flag,
            // buttonHeight is subtracted and then added back, so it cancels. Example: 1000 - 200 +
            // 8 (small_margin) - 150 (buttonHeight, multiple flags) - 100 (bottomViewContainer) + 12
            // (cornerRadius) = 570.
            int endValue = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset
                    + (int) MainMenuAnimator.this.context.getResources().getDimension(R.dimen.small_margin)
                    - (isCrewAvailable ? buttonHeight
                            : (isOrderFLowActive ? measureHeight(draraRexViewContainer.getChildAt(0)) : 0))
                    + (hasMultipleFlags() || !isCrewAvailable ? 0
                    : buttonHeight)
                    - bottomViewContainer.getMeasuredHeight()
                    + (isOrderFLowActive && !isCrewAvailable && !isMenuVisible() ? tabsAndButtonView.getButtonsViewHeight() : 0)
                    + cornerRadius;

            animatorList.add(createAnimator(mainViewContainer, ViewProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    endValue,
                    NORMAL_ANIMATION_DURATION_MS));
            if (!hasMultipleFlags() && isCrewAvailable)
                animatorList.add(createAnimator(draraRexViewContainer, ViewProperty.HEIGHT, draraRexViewContainer.getMeasuredHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
            if (isOrderFLowActive && (isCrewAvailable || isMenuVisible())) {
                animatorList.add(createAnimator(bottomSeparator, ViewProperty.HEIGHT, cornerRadius, 0, NORMAL_ANIMATION_DURATION_MS));
            }

            if (isCrewAvailable) {
                // In the flow with crew types needed, the bottom container loses a corner radius.
                // Outside the flow the tween's start and end are the same.
                int extraHeightBottom = !isOrderFLowActive ? 0 : cornerRadius;
                animatorList.add(createAnimator(bottomViewContainer, ViewProperty.HEIGHT,
                        measureHeight(bottomViewContainer),
                        measureHeight(bottomViewContainer) - extraHeightBottom,
                        NORMAL_ANIMATION_DURATION_MS));
            }

            queue.offer(new AnimationQueueItem(animatorList,
                    getItemAt(animators, 1)));

            animatorList = new ArrayList<>();
            // Step 3 exists only with multiple flags, and fades the crew-type child back in.
            if (hasMultipleFlags()) {
                animatorList.add(createAnimator(draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 0, 1, NORMAL_ANIMATION_DURATION_MS));
                queue.offer(new AnimationQueueItem(animatorList,
                        getItemAt(animators, 2)));
            }

            return queue;
        }

        /**
         * Two steps: fade out the three groups' first children, then collapse them. draraRexViewContainer
         * collapses only during the order flow; the bottom group always collapses to 0.
         */
        public Queue buildSlideSequence(List animators) {
            Queue queue = new LinkedList();
            List animatorList = new ArrayList<>();
            animatorList.add(createAnimator(mainViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            animatorList.add(createAnimator(bottomViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            animatorList.add(createAnimator(draraRexViewContainer.getChildAt(0), ViewProperty.ALPHA, 1, 0, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList, getItemAt(animators, 0)));
            animatorList = new ArrayList<>();
            // The main container ends at maxHeight itself, without the headerOffset most builders
            // subtract.
            animatorList.add(createAnimator(mainViewContainer, ViewProperty.HEIGHT, mainViewContainer.getHeight(), MainMenuAnimator.this.maxHeight, NORMAL_ANIMATION_DURATION_MS));
            // The crew-type container collapses only during the order flow. The bottom container
            // always collapses.
            if (isOrderFlowActive())
                animatorList.add(createAnimator(draraRexViewContainer, ViewProperty.HEIGHT, draraRexViewContainer.getHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
            animatorList.add(createAnimator(bottomViewContainer, ViewProperty.HEIGHT, bottomViewContainer.getHeight(), 0, NORMAL_ANIMATION_DURATION_MS));
            queue.offer(new AnimationQueueItem(animatorList, getItemAt(animators, 1)));
            return queue;
        }

        /**
         * Used for SELECTING_CREW in crew-sharing and pre-order modes. hasPartnerLink decides
         * which views fade, how the bottom container moves, and whether a third step exists.
         */
        public Queue<AnimationQueueItem> buildCollapseSteps(final List endActions) {
            Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List animations1 = new ArrayList<>();
            final boolean isDraraRexActionsEnabled = isCrewAvailable();

            animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            if (isDraraRexActionsEnabled) {
                animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            // Without a partner link the bottom child fades. With one, the separator fades
            // instead.
            if (!hasPartnerLink()) {
                animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer.getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            } else {
                animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator(),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(animations1, getItemAt(endActions, 0)));

            final List animations2 = new ArrayList<>();

            // The main container starts from at least the footer height and ends at maxHeight,
            // minus the full sheet when a link exists. Example: 1000 − 300 = 700.
            animations2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                    ViewProperty.HEIGHT,
                    Math.max(
                            MainMenuAnimator.this.getFooterHeight(),
                            MainMenuAnimator.this.mainViewContainer.getMeasuredHeight()),
                    MainMenuAnimator.this.maxHeight
                            - (hasPartnerLink() ? getFullSheetHeight() : 0),
                    HEIGHT_ANIMATION_DURATION_MS));

            if (isDraraRexActionsEnabled) {
                animations2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            }

            final View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            // Without a link the bottom container collapses from the full sheet height, not its
            // current height, to 0.
            if (!hasPartnerLink()) {
                animations2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer,
                        ViewProperty.HEIGHT,
                        getFullSheetHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            } else if (MainMenuAnimator.this.bottomViewContainer.getChildAt(0) == null
                    && OrderFacade.getInstance().shouldShowBottomPanel()) {
                animations2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer,
                        ViewProperty.HEIGHT,
                        0,
                        getFullSheetHeight(),
                        HEIGHT_ANIMATION_DURATION_MS));
                final int roundness = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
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

            itemsQueue.offer(new AnimationQueueItem(animations2, getItemAt(endActions, 1)));

            final List animations3 = new ArrayList<>();

            // Only with a partner link does the separator fade back in, as step 3.
            if (hasPartnerLink()) {
                animations3.add(ViewAnimations.createAnimator(separator, ViewProperty.ALPHA,
                        0, 1, ALPHA_ANIMATION_DURATION_MS));
                itemsQueue.offer(new AnimationQueueItem(animations3, getItemAt(endActions, 2)));
            }

            return itemsQueue;
        }

        /**
         * Used by pre-order for address editing after a suggested picker, and by crew sharing
         * through buildFirstStepSequence. Two steps give the main container the whole maxHeight.
         */
        public Queue<AnimationQueueItem> buildExpandSteps(final List endActions) {
            Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List animations1 = new ArrayList<>();
            final boolean isDraraRexActionsEnabled = isCrewAvailable();

            animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));

            if (isDraraRexActionsEnabled) {
                animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }

            // The whole tabs view fades, along with the main content and, when crew types are
            // needed, the crew-type child.
            animations1.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView,
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));

            itemsQueue.offer(new AnimationQueueItem(animations1, getItemAt(endActions, 0)));

            final List animations2 = new ArrayList<>();

            final int requiredCollapsedHeight = MainMenuAnimator.this.maxHeight;
            // On SDK 36 or higher with gesture navigation, the target is maxHeight + navigation
            // bar + octa_1_margin. Otherwise it is maxHeight. Example: 1000 + 48 + 4 = 1052.
            final int collapsedHeight = Build.VERSION.SDK_INT >= 36 && MainMenuAnimator.this.isGestureNavigation() ?
                    requiredCollapsedHeight + ScreenUtils.getNavigationBarHeight(MainMenuAnimator.this.context)
                            + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.octa_1_margin)
                    : requiredCollapsedHeight;

            animations2.add(
                    ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                            ViewProperty.HEIGHT,
                            Math.max(
                                    MainMenuAnimator.this.getFooterHeight(),
                                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight()),
                            collapsedHeight,
                            HEIGHT_ANIMATION_DURATION_MS
                    )
            );

            if (isDraraRexActionsEnabled) {
                animations2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            }

            // The bottom container collapses only when it is open. No third step is queued.
            if (MainMenuAnimator.this.bottomViewContainer.getHeight() > 0) {
                animations2.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.bottomViewContainer.getHeight(),
                        0,
                        HEIGHT_ANIMATION_DURATION_MS
                ));
            }
            itemsQueue.offer(new AnimationQueueItem(animations2, getItemAt(endActions, 1)));

            return itemsQueue;
        }

        /**
         * Pre-order uses this for SELECTING_CREW_TYPE with grouping and a selected type. Two steps
         * fade out, then hand the crew-type strip's height to the main container.
         */
        public Queue<AnimationQueueItem> buildSelectionSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();
            final View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            final int bottomRoundness = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            final List visibilitySteps = new ArrayList<>();
            visibilitySteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            visibilitySteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            visibilitySteps.add(ViewAnimations.createAnimator(separator,
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(visibilitySteps, getItemAt(endActions, 0)));

            // The sheet counts as hidden during the flow when the menu is not visible.
            final boolean hiddenSheet = isOrderFlowActive() && !MainMenuAnimator.this.isMenuVisible();
            // The separator adjustment applies only to a hidden sheet, with no crew-type selection
            // needed, after an option screen.
            final boolean shouldShowSeparator = hiddenSheet
                    && !DraraRexManager.getInstance().needsCrewTypeSelection(true)
                    && (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_PRE_ORDER_TIME
                    || MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_REQUIREMENTS);
            final int mainScreenRoundness = (int) (MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius));
            final int bottomDelta = shouldShowSeparator ? bottomRoundness : 0;

            List contentAnimations = new ArrayList<>();
            // After NOTHING_SELECTED the main target is maxHeight − headerOffset − main corner −
            // footer button − normal margin + nano margin. Example: 1000 − 100 − 24 − 56 − 16 + 2
            // = 806.
            if (MainMenuAnimator.this.selectionState == OrderScreen.NOTHING_SELECTED) {
                final int adjustedBottomHeight = MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset
                        - mainScreenRoundness - (int) (MainMenuAnimator.this.resources.getDimension(R.dimen.footer_button_main_screen_height))
                        - (int) MainMenuAnimator.this.resources.getDimension(R.dimen.normal_margin)
                        + (int) MainMenuAnimator.this.resources.getDimension(R.dimen.nano_margin);
                contentAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                        adjustedBottomHeight,
                        HEIGHT_ANIMATION_DURATION_MS));
                if (isCrewAvailable()) {
                    contentAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer,
                            ViewProperty.HEIGHT,
                            MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                            HEIGHT_ANIMATION_DURATION_MS));
                }
            } else {
                // After any other screen the main container grows by the crew-type container's
                // measured height plus the optional corner delta. Example: 600 + 150 + 12 = 762.
                contentAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                        MainMenuAnimator.this.mainViewContainer.getMeasuredHeight()
                                + MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight() + bottomDelta,
                        HEIGHT_ANIMATION_DURATION_MS));
            }

            // The crew-type container always collapses to 0 in this step.
            contentAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));

            // With the separator adjustment, the bottom container and tabs view each lose a corner
            // radius.
            if (shouldShowSeparator) {
                contentAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(),
                        MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() - bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
                contentAnimations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.tabsAndButtonView.getMeasuredHeight(),
                        MainMenuAnimator.this.tabsAndButtonView.getMeasuredHeight() - bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(contentAnimations, getItemAt(endActions, 1)));
            return itemsQueue;
        }

        /**
         * Used for PRE_SCREEN in crew-sharing and pre-order modes. Three steps: fade out, resize
         * to dragOffset, then an empty step.
         */
        public Queue<AnimationQueueItem> buildDismissSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List visibilitySteps = new ArrayList<>();
            visibilitySteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(visibilitySteps, getItemAt(endActions, 0)));

            final List closePanelSteps = new ArrayList<>();
            final int bottomRoundness = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // The draggable container opens to a main corner radius while the main container goes
            // to dragOffset, whatever that value is.
            closePanelSteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draggableContainer,
                    ViewProperty.HEIGHT, 0, bottomRoundness,
                    HEIGHT_ANIMATION_DURATION_MS));
            closePanelSteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.dragOffset, HEIGHT_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(closePanelSteps, getItemAt(endActions, 1)));

            // the last step only runs its end action
            final ArrayList bottomSteps = new ArrayList<>();
            // Queued even though it holds no tweens, so the queue has three items on every call.
            itemsQueue.offer(new AnimationQueueItem(bottomSteps, getItemAt(endActions, 2)));

            return itemsQueue;
        }

        /**
         * Pre-order uses this for BUS_SELECTED. It fades out, sizes the bottom sheet to its full
         * height, then fades the tabs view back in.
         */
        public Queue<AnimationQueueItem> buildRevealSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List fadeSteps = new ArrayList<>();
            fadeSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            fadeSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            fadeSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.bottomViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(fadeSteps, getItemAt(endActions, 0)));

            final List heightSteps = new ArrayList<>();
            final int margin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.medium_margin);
            final View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            final int bottomRoundness = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            // Target: maxHeight − headerOffset + medium_margin − full sheet. Example: 1000 − 100 +
            // 12 − 300 = 612.
            heightSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.mainViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset + margin - getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            heightSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.draraRexViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));
            heightSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.bottomViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(),
                    getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            // The tabs view starts from the bottom container's measured height and ends at the
            // full sheet.
            heightSteps.add(ViewAnimations.createAnimator(
                    MainMenuAnimator.this.tabsAndButtonView,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(),
                    getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            // When the separator is shorter than a corner radius it grows to one, always starting
            // from 0.
            if (separator.getHeight() < bottomRoundness) {
                heightSteps.add(ViewAnimations.createAnimator(
                        separator,
                        ViewProperty.HEIGHT,
                        0, bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(heightSteps, getItemAt(endActions, 1)));

            final List clearSteps = new ArrayList<>();
            clearSteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView,
                    ViewProperty.ALPHA, 0, 1, ALPHA_ANIMATION_DURATION_MS));
            // The separator fades in only when it is not fully opaque.
            if (separator.getAlpha() != 1) {
                clearSteps.add(ViewAnimations.createAnimator(separator,
                        ViewProperty.ALPHA, 0, 1, ALPHA_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(clearSteps, getItemAt(endActions, 2)));

            return itemsQueue;
        }

        /**
         * Used for PARTNER in crew-sharing and pre-order modes. The separator grows only when a
         * bundle can be created.
         */
        public Queue<AnimationQueueItem> buildDetailSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List hideStep = new ArrayList<>();
            final boolean isDraraRexActionsEnabled = isCrewAvailable();
            final boolean isSeparatorVisible = JaldaToRepository.getInstance().canCreateBundle();
            hideStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            if (isDraraRexActionsEnabled) {
                hideStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(hideStep, getItemAt(endActions, 0)));

            final List baseStep = new ArrayList<>();
            final View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            final int margin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.medium_margin);
            // Same target as buildRevealSteps: 1000 − 100 + 12 − 300 = 612.
            baseStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset + margin - getFullSheetHeight(),
                    ALPHA_ANIMATION_DURATION_MS));
            if (isDraraRexActionsEnabled) {
                baseStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer,
                        ViewProperty.HEIGHT,
                        MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            if (isSeparatorVisible) {
                final int bottomRoundness = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
                // The separator grows from its measured height to a corner radius.
                baseStep.add(ViewAnimations.createAnimator(
                        separator, ViewProperty.HEIGHT,
                        separator.getMeasuredHeight(), bottomRoundness,
                        HEIGHT_ANIMATION_DURATION_MS));
            }
            itemsQueue.offer(new AnimationQueueItem(baseStep, getItemAt(endActions, 1)));

            // The optional third step adds nothing else.
            if (separator.getAlpha() < 1f) { // the separator is not fully visible yet, so fade it in
                final List clearSteps = new ArrayList<>();
                clearSteps.add(ViewAnimations.createAnimator(separator,
                        ViewProperty.ALPHA,
                        0, 1, ALPHA_ANIMATION_DURATION_MS));
                itemsQueue.offer(new AnimationQueueItem(clearSteps, getItemAt(endActions, 2)));
            }

            return itemsQueue;
        }

        /**
         * Used for FRAME_PARTNER in crew-sharing and pre-order modes. Fade out, size the sheet,
         * then fade the separator and tabs view in.
         */
        public Queue<AnimationQueueItem> buildSeparatorSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List hideStep = new ArrayList<>();
            hideStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(hideStep, getItemAt(endActions, 0)));

            final List separatorStep = new ArrayList<>();
            final View separator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            final int bottomRoundness = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            // The tabs view's measured height, used both for the main target and for the bottom
            // container's open height.
            final int cartHeight = ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView);
            // Target: maxHeight − headerOffset − tabs view + small_margin, with small_margin read
            // from tabsView's resources. Example: 1000 − 100 − 180 + 8 = 728.
            separatorStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - cartHeight
                            + (int) MainMenuAnimator.this.tabsView.getResources().getDimension(R.dimen.small_margin),
                    ALPHA_ANIMATION_DURATION_MS));
            // The bottom container opens from 0 only when it is fully closed.
            if (MainMenuAnimator.this.bottomViewContainer.getHeight() == 0) {
                separatorStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer,
                        ViewProperty.HEIGHT,
                        0, cartHeight, HEIGHT_ANIMATION_DURATION_MS));
            }
            separatorStep.add(ViewAnimations.createAnimator(
                    separator, ViewProperty.HEIGHT,
                    0, bottomRoundness, HEIGHT_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(separatorStep, getItemAt(endActions, 1)));

            final List clearSteps = new ArrayList<>();
            clearSteps.add(ViewAnimations.createAnimator(separator, ViewProperty.ALPHA,
                    0, 1, ALPHA_ANIMATION_DURATION_MS));
            clearSteps.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewProperty.ALPHA,
                    0, 1, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(clearSteps, getItemAt(endActions, 2)));

            return itemsQueue;
        }

        /**
         * Pre-order uses this for the four input screens. Two steps with no fade-in.
         */
        public Queue<AnimationQueueItem> buildFadeOutSteps(final List endActions) {
            final Queue<AnimationQueueItem> itemsQueue = new LinkedList<>();

            final List pulseStep = new ArrayList<>();
            pulseStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0),
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            if (isCrewAvailable()) {
                pulseStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0),
                        ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            }
            pulseStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView,
                    ViewProperty.ALPHA, 1, 0, ALPHA_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(pulseStep, getItemAt(endActions, 0)));

            final List cleanupStep = new ArrayList<>();
            // The main container takes everything below the header while the crew-type and bottom
            // containers collapse to 0.
            cleanupStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(),
                    MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset,
                    HEIGHT_ANIMATION_DURATION_MS));
            cleanupStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));
            cleanupStep.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer,
                    ViewProperty.HEIGHT,
                    MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0,
                    HEIGHT_ANIMATION_DURATION_MS));
            itemsQueue.offer(new AnimationQueueItem(cleanupStep, getItemAt(endActions, 1)));

            return itemsQueue;
        }

        /**
         * Fades out the content, crew types and bottom views, then shrinks their containers.
         */
        public Queue openAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));

            animations = new ArrayList<>();

            int margin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.medium_margin);
            // Target: maxHeight − headerOffset + medium_margin. Example: 1000 − 100 + 12 = 912.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset + margin, 150));

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0, 150));
            // The tabs view's collapse starts from the bottom container's measured height, not its
            // own.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            return animationQueue;
        }

        /**
         * Fades out the content, resizes the containers to the bottom sheet height, then fades the sheet back in.
         */
        public Queue closeAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int separatorMargin = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.medium_margin);
            int separatorCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));
            animations = new ArrayList<>();

            // Target: maxHeight − headerOffset − full sheet + medium_margin. Example: 1000 − 100 −
            // 300 + 12 = 612.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - MainMenuAnimator.this.getFullSheetHeight() + separatorMargin, 150));

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight(), MainMenuAnimator.this.getFullSheetHeight(), 150));
            // The bottom container and tabs view both end at the full sheet height, each from its
            // own measured start.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getMeasuredHeight(), MainMenuAnimator.this.getFullSheetHeight(), 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 2)));
            return animationQueue;
        }

        public Queue defaultAnimations(List views) {
            // Forwarder for SELECTING_ROUTE in crew-sharing and pre-order modes.
            return createStateDependentTransition(views);
        }
    }

    /**
     * Durations passed to the tweens. DURATION_FAST is used only by buildHideAnimations.
     */
    public static final int DURATION_NORMAL = 150;

    public static final int DURATION_FAST   = 100;

    /**
     * The slower duration, used for fade-ins in OpenAnimation.buildExpandSteps and
     * buildStateSequence.
     */
    private static final int MENU_ANIMATION_DURATION_MS = 300;

    /**
     * This, HEIGHT_ANIMATION_DURATION_MS and ALPHA_ANIMATION_DURATION_MS all hold 150, so swapping
     * one for another changes no timing.
     */
    private final static int NORMAL_ANIMATION_DURATION_MS = 150;

    private static final int HEIGHT_ANIMATION_DURATION_MS = 150;

    private static final int ALPHA_ANIMATION_DURATION_MS = 150;

    /** The animation queues of the multi-stop special transport mode. */
    public class DragAnimation {

        /**
         * Holds no state. buildJaldaToQueue picks its builders by ordinal, and two of them forward
         * to CloseAnimation.
         */
        public DragAnimation() {}

        /**
         * The static helpers take the DragAnimation instance explicitly and only delegate to it.
         */
        public static Queue stateSequenceOf(DragAnimation stateAnimations, List views) {
            return stateAnimations.stateSequence(views);
        }

        public static Queue selectingJaldaToOf(DragAnimation stateAnimations, List views) {
            return stateAnimations.selectingJaldaToAnimations(views);
        }

        public static Queue slideSequenceOf(DragAnimation stateAnimations, List views) {
            return stateAnimations.slideSequence(views);
        }

        public final Queue stateSequence(List views) {
            // Forwards to CloseAnimation.buildStateSequence, so multi-stop and pre-order share
            // that sequence.
            return closeAnimation.buildStateSequence(views);
        }

        public final Queue slideSequence(List views) {
            // Forwards to CloseAnimation.buildSlideSequence.
            return closeAnimation.buildSlideSequence(views);
        }

        /**
         * Three steps: fade out, collapse the additional group and the action button while the
         * main container grows, then fade the bottom child and separator in.
         */
        public Queue buttonsPanelAnimations(List views) {
            Queue animationQueue = new LinkedList<>();

            View additionalActionsView = MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup();
            int additionalActionsHeight = MainMenuAnimator.this.tabsAndButtonView.getButtonsViewHeight();
            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();

            int slideOffset = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean isPhoneAvailable = MainMenuAnimator.this.hasCrewPhone();
            View actionButton = MainMenuAnimator.this.tabsAndButtonView.getButtonContainer();
            // The action button's height is read once, here. It is both its collapse start and a
            // term added to the main target.
            int actionButtonHeight = actionButton.getHeight();
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            if (MainMenuAnimator.this.isOrderFlowActive()) {
                animations.add(ViewAnimations.createAnimator(additionalActionsView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            if (isPhoneAvailable) {
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animations.add(ViewAnimations.createAnimator(actionButton, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));
            animations = new ArrayList<>();

            // Target: maxHeight − headerOffset − full sheet − max(crew-type container, measured
            // tabs) + action button + corner radius, plus the measured tabs view when there is no
            // crew list. Example with a list: 1000 − 100 − 300 − 200 + 48 + 12 = 460.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - MainMenuAnimator.this.getFullSheetHeight() - Math.max(MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView)) + actionButtonHeight + slideOffset + (isPhoneAvailable ? 0 : ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView)), 150));

            // The additional group starts from the buttons height, not its measured height.
            animations.add(ViewAnimations.createAnimator(additionalActionsView, ViewAnimations.ViewProperty.HEIGHT, additionalActionsHeight, 0, 150));

            animations.add(ViewAnimations.createAnimator(actionButton, ViewAnimations.ViewProperty.HEIGHT, actionButton.getHeight(), 0, 150));
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            animations = new ArrayList<>();

            if (isPhoneAvailable) {
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            }
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.bottomViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 2)));
            return animationQueue;
        }

        /**
         * Three steps: fade out, collapse the additional group and draggable container into the
         * main container, then fade the separator in.
         */
        public Queue expandAdditionalGroup(List views) {
            Queue animationQueue = new LinkedList<>();

            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int separatorCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            int contentCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));
            animations = new ArrayList<>();

            // The main container grows by the measured additional group + main corner −
            // small_margin − corner radius. Example: 600 + 80 + 24 − 8 − 12 = 684.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() + MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() + contentCornerRadius - ((int) MainMenuAnimator.this.resources.getDimension(R.dimen.small_margin)) - separatorCornerRadius, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
            // The draggable container shrinks from a main corner radius to 0 and fades out in the
            // same step.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draggableContainer, ViewAnimations.ViewProperty.HEIGHT, contentCornerRadius, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draggableContainer, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 2)));
            return animationQueue;
        }

        /**
         * Like expandAdditionalGroup, without the draggable container: the main container absorbs
         * the group minus a corner radius that goes to the separator.
         */
        public Queue collapseAdditionalGroup(List views) {
            Queue animationQueue = new LinkedList<>();

            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int separatorCornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));
            animations = new ArrayList<>();

            // Example: 600 + 80 − 12 = 668.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() + MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() - separatorCornerRadius, 150));

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, separatorCornerRadius, 150));
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 2)));
            return animationQueue;
        }

        /**
         * Three steps: fade out, give the main container the space above the bottom container,
         * then fade the main content, tabs view and separator back in.
         */
        public final Queue selectingJaldaToAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            // Leaving SELECTING_AVAILABLE_SPECIAL_TRANSPORT also fades, and then collapses, the
            // additional group.
            if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));
            animations = new ArrayList<>();

            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);

            // Target: maxHeight − headerOffset − bottom container. Leaving that screen, a corner
            // radius comes off and the measured additional group is added. Example: 1000 − 100 −
            // 200 = 700, or 700 − 12 + 80 = 768.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.maxHeight - MainMenuAnimator.this.headerOffset - MainMenuAnimator.this.bottomViewContainer.getMeasuredHeight() - (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? cornerRadius : 0) + (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ? MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight() : 0), 150));
            if (MainMenuAnimator.this.selectionState == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup().getMeasuredHeight(), 0, 150));
                animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, 0, cornerRadius, 150));
            }
            // The crew-type container collapses when crew types need choosing.
            if (MainMenuAnimator.this.isCrewAvailable()) {
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draraRexViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.draraRexViewContainer.getMeasuredHeight(), 0, 150));
            }
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            animations = new ArrayList<>();

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 2)));
            return animationQueue;
        }

        /**
         * Two steps: fade out, then open the additional group while the main container gives up
         * its height.
         */
        public Queue addingJaldaToAnimations(List views) {
            Queue animationQueue = new LinkedList<>();
            List animations = new ArrayList<>();

            View bottomSeparator = MainMenuAnimator.this.tabsAndButtonView.getBottomSeparator();
            int mainContentCorners = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.main_screen_default_corner_radius);

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer.getChildAt(0), ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.ALPHA, 1, 0, 150));
            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 0)));
            animations = new ArrayList<>();

            int cornerRadius = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.screen_default_corner_radius);
            int mrgSmall = (int) MainMenuAnimator.this.resources.getDimension(R.dimen.small_margin);

            // The main container gains a corner radius and loses the measured additional group.
            // Leaving ADDING_SPECIAL_TRANSPORT it also loses a main corner and gains small_margin.
            // Example: 600 + 12 − 24 + 8 − 80 = 516, or 532 otherwise.
            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.mainViewContainer, ViewAnimations.ViewProperty.HEIGHT, MainMenuAnimator.this.mainViewContainer.getMeasuredHeight(), MainMenuAnimator.this.mainViewContainer.getMeasuredHeight() + cornerRadius - (MainMenuAnimator.this.selectionState == OrderScreen.ADDING_SPECIAL_TRANSPORT ? mainContentCorners : 0) + (MainMenuAnimator.this.selectionState != OrderScreen.ADDING_SPECIAL_TRANSPORT ? 0 : mrgSmall) - ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup()), 150));

            animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup(), ViewAnimations.ViewProperty.HEIGHT, 0, ViewAnimations.measureHeight(MainMenuAnimator.this.tabsAndButtonView.getAdditionalGroup()), 150));
            animations.add(ViewAnimations.createAnimator(bottomSeparator, ViewAnimations.ViewProperty.HEIGHT, cornerRadius, 0, 150));
            // Leaving ADDING_SPECIAL_TRANSPORT the draggable container opens to a main corner
            // radius and fades in, which the main container's target allows for.
            if (MainMenuAnimator.this.selectionState == OrderScreen.ADDING_SPECIAL_TRANSPORT) {
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draggableContainer, ViewAnimations.ViewProperty.HEIGHT, 0, mainContentCorners, 150));
                animations.add(ViewAnimations.createAnimator(MainMenuAnimator.this.draggableContainer, ViewAnimations.ViewProperty.ALPHA, 0, 1, 150));
            }

            animationQueue.offer(new AnimationQueueItem(animations, getItemAt(views, 1)));
            return animationQueue;
        }
    }
}
