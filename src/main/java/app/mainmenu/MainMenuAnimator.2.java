package app.mainmenu;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationQueueItem;
import app.animation.BaseAnimationHelper;
import app.drararex.DraraRexManager;
import app.order.OrderFacade;
import app.payment.PaymentManager;
import requirements.RequirementsRepository;
import app.map.descriptor.OrderScreen;
import jaldato.JaldaToRepository;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsAndButtonView;
import com.zenrenix.obsavan.view.view.main_menu.MainMenuTabsView;
import com.zenrenix.obsavan.view.view.main_menu.MenuSelectCrewTypeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MainMenuAnimator extends BaseAnimationHelper {
    public View headerPanel;
    public View bottomPanel;
    public int panelOffset;
    public OrderScreen selectionState = OrderScreen.NOTHING_SELECTED;
    public final View rootView;
    public final ViewGroup overlayContainer;
    public final ViewGroup contentContainer;
    public final ViewGroup buttonsContainer;
    public final ViewGroup tabsContainer;
    public final MenuSelectCrewTypeView crewTypeView;
    public final MainMenuTabsAndButtonView tabsAndButtonView;
    public final MainMenuTabsView tabsView;
    public final CrewSharingAnimations crewSharingAnimations;
    public final PreOrderAnimations preOrderAnimations;
    public final JaldaToAnimations jaldaToAnimations;

    /**
     * if the crew list needs selection
     *
     * @return true if the crew list needs selection
     */
    public boolean isCrewAvailable() {
        // Always asks with true, whereas shouldShowMenu passes the current pre-order template
        // flag.
        return DraraRexManager.getInstance().needsCrewTypeSelection(true);
    }

    /**
     * whether the crew type list is filled
     *
     * @return true if the crew type list is not empty
     */
    public boolean hasCrewPhone() {
        // A null list counts the same as an empty one.
        return !ArrayUtils.isNullOrEmpty(DraraRexManager.getInstance().getCrewTypeList(true));
    }

    public boolean isSuggestedSelection() {
        // True only while crew sharing is on and the order flow is active, and never on the
        // suggested address, payment or requirements screens.
        return OrderFacade.getInstance().isCrewSharingOn() && selectionState != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && selectionState != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED && selectionState != OrderScreen.SELECTING_PAYMENT_OPTIONS && selectionState != OrderScreen.SELECTING_REQUIREMENTS
                && isOrderFlowActive();
    }

    /**
     * should we show the menu for the current state
     *
     * @return true if we should
     */
    public boolean shouldShowMenu() {
        boolean isCurrentCreationAvailable = DraraRexManager.getInstance().needsCrewTypeSelection(OrderFacade.getInstance().isPreOrderTemplateOn());

        // The order of these checks matters: every early false return happens before crew sharing
        // can force true. For example, a visible non-special crew type hides the menu even with
        // crew sharing on.
        if (!isCurrentCreationAvailable && !JaldaToRepository.getInstance().canCreateBundle()) {
            return false;
        }

        if (ArrayUtils.isNullOrEmpty(DraraRexManager.getInstance().getSortedPartnerDraraRex())
                && JaldaToRepository.getInstance().canCreateBundle()) {
            return false;
        }

        if (DraraRexManager.getInstance().hasVisibleNonSpecialTypes()) {
            return false;
        }

        if (OrderFacade.getInstance().isCrewSharingOn()) {
            return true;
        }

        // In pre-order mode these screens show the menu in addition to the general list below.
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            if (selectionState == OrderScreen.SELECTING_CREW_TYPE
                    || selectionState == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    || selectionState == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    || selectionState == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || selectionState == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                return true;
            }
        }
        // Because && binds tighter than ||, the pre-order clause is a single term. It is true only
        // when the template is on and neither the prior-orders flag nor the payment flag is set.
        return selectionState == OrderScreen.SELECTING_REQUIREMENTS
                || selectionState == OrderScreen.SELECTING_PRE_ORDER_TIME
                || selectionState == OrderScreen.EDITING_ALL_ADDRESS
                || selectionState == OrderScreen.BONUS_SELECT
                || selectionState == OrderScreen.PARTNER
                || selectionState == OrderScreen.FRAME_PARTNER
                || selectionState == OrderScreen.SELECTING_CREW
                || OrderFacade.getInstance().isPreOrderTemplateOn() && !OrderFacade.getInstance().canUsePriorOrdersForCrew() && !PaymentManager.getInstance().isPaymentFlagOn()
                || JaldaToRepository.getInstance().isMultiStopEnabled();
    }

    /**
     * whether at least two order flags are set in pre-order mode
     *
     * @return true if multiple flags
     */
    public boolean hasMultipleFlags() {
        // All five flags are read even when the template is off. For example, payment flag plus
        // requirements gives a count of 2 and returns true in pre-order mode, and false otherwise.
        int count = 0;
        if (OrderFacade.getInstance().canUsePriorOrdersForCrew()) {
            count++;
        }
        if (PaymentManager.getInstance().isPaymentFlagOn()) {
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
        return OrderFacade.getInstance().isPreOrderTemplateOn() && count >= 2;
    }

    /**
     * is current crew available
     *
     * @return true if it is
     */
    public boolean isOrderFlowActive() {
        return OrderFacade.getInstance().isCrewAvailable();
    }

    public boolean isCrewGroupingEnabled() {
        return DraraRexManager.getInstance().isGroupingEnabled();
    }

    public void setBottomPanel(View view) {
        bottomPanel = view;
    }

    public void setHeaderPanel(View view) {
        headerPanel = view;
    }

    public void setPanelOffset(int offset) {
        panelOffset = offset;
    }

    public void setSelectionState(OrderScreen state) {
        this.selectionState = state;
    }

    /**
     * whether the current crew type of a crew group links to a partner site
     *
     * @return true if there is a link
     */
    public boolean hasPartnerLink() {
        // An overridden crew type takes precedence only if it has crew group properties. Otherwise
        // the selected crew type is checked. A type without group properties, or with an empty
        // link, counts as having no link.
        if (OrderFacade.getInstance().isCrewTypeOverridden()) {
            CrewType overriddenCrewType = DraraRexManager.getInstance().getOverriddenCrewType();
            if (overriddenCrewType != null && overriddenCrewType.getCrewGroupProperties() != null) {
                return !TextUtils.isEmpty(overriddenCrewType.getLinkToPartnerSite());
            }
        }
        CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && selectedCrewType.getCrewGroupProperties() != null) {
            return !TextUtils.isEmpty(selectedCrewType.getLinkToPartnerSite());
        }
        return false;
    }

    public final boolean isMenuVisible() {
        boolean isPreOrderScreenShot = OrderFacade.getInstance().isPreOrderTemplateOn();
        // A single hidden crew type makes the menu visible whatever selection is needed. Otherwise
        // it is visible only when no crew type selection is needed.
        CrewType hiddenCrewType = getSingleHiddenCrewType();

        return hiddenCrewType != null || !DraraRexManager.getInstance().needsCrewTypeSelection(isPreOrderScreenShot);
    }

    /**
     * builds the animation steps for moving to the given state while crew sharing is on
     */
    public final Queue buildCrewSharingQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        // The end actions are wrapped read-only so the animation sets cannot change them. With no
        // end actions passed, the list is empty.
        List list = Collections.unmodifiableList(Arrays.asList(endActions));
        Queue queue;
        switch (state) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                queue = CrewSharingAnimations.showSuggestedAddresses(crewSharingAnimations, list);
                break;
            case NOTHING_SELECTED:
                queue = CrewSharingAnimations.showNothingSelected(crewSharingAnimations, list);
                break;
            case PRE_SCREEN:
                queue = crewSharingAnimations.showPreScreen(list);
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                {
                    // The transition depends on the screen being left, so selectionState must be
                    // read here before it is overwritten after the switch. The four input screens
                    // share one transition, and invoice, combined info and crew type each have
                    // their own. Any other previous screen yields a null queue.
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = CrewSharingAnimations.openOptionsFromMain(crewSharingAnimations, list);
                        break;
                    }
                    if (previous != OrderScreen.ADDING_COMMENT && previous != OrderScreen.ADDING_PHONE && previous != OrderScreen.CODE_INPUT
                            && previous != OrderScreen.BONUS_SELECT) {
                        if (previous == OrderScreen.INVOICE_AMOUNT) {
                            queue = CrewSharingAnimations.openOptionsFromInvoice(crewSharingAnimations, list);
                            break;
                        }
                        if (previous == OrderScreen.COMBINED_INFO) {
                            queue = CrewSharingAnimations.openOptionsFromCombinedInfo(crewSharingAnimations, list);
                            break;
                        }
                        if (previous == OrderScreen.SELECTING_CREW_TYPE) {
                            queue = CrewSharingAnimations.openOptionsFromCrewType(crewSharingAnimations, list);
                            break;
                        }
                        queue = null;
                        break;
                    }
                    queue = CrewSharingAnimations.openOptionsFromInput(crewSharingAnimations, list);
                    break;
                }
            case SELECTING_CREW_TYPE:
                queue = CrewSharingAnimations.showDraraRex(crewSharingAnimations, list);
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                queue = CrewSharingAnimations.showInput(crewSharingAnimations, list);
                break;
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                {
                    // Address editing has its own transitions from the main screen, from the
                    // suggested address screens and from the three options screens. Any other
                    // previous screen yields a null queue.
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = CrewSharingAnimations.openAddressEditingFromMain(crewSharingAnimations, list);
                        break;
                    }
                    if (previous != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && previous != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                        if (previous != OrderScreen.SELECTING_REQUIREMENTS && previous != OrderScreen.SELECTING_PAYMENT_OPTIONS
                                && previous != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                            queue = null;
                            break;
                        }
                        queue = crewSharingAnimations.openAddressEditingFromOptions(list);
                        break;
                    }
                    queue = CrewSharingAnimations.openAddressEditingFromSuggested(crewSharingAnimations, list);
                    break;
                }
            case SELECTING_CREW:
                queue = crewSharingAnimations.showCrewSelection(list);
                break;
            case BUS_SELECTED:
                queue = crewSharingAnimations.showBus(list);
                break;
            case INVOICE_AMOUNT:
                queue = crewSharingAnimations.showInvoiceAmount(list);
                break;
            case BECOME_DRIVER:
                queue = crewSharingAnimations.showBecomeDriver(list);
                break;
            case AUCTION:
                queue = crewSharingAnimations.showAuction(list);
                break;
            case OFFER:
                queue = crewSharingAnimations.showOffer(list);
                break;
            case SELECTING_ROUTE:
                queue = crewSharingAnimations.showRouteSelection(list);
                break;
            case SHOW_STOPS_LIST:
                // Coming from route selection uses a different transition than opening the stops
                // list from anywhere else.
                queue = this.selectionState == OrderScreen.SELECTING_ROUTE ? crewSharingAnimations.showStopsFromRoute(list) : crewSharingAnimations.showStops(list);
                break;
            case PARTNER:
                queue = crewSharingAnimations.showPartner(list);
                break;
            case FRAME_PARTNER:
                queue = crewSharingAnimations.showFramePartner(list);
                break;
            case COMBINED_INFO:
                queue = crewSharingAnimations.showCombinedInfo(list);
                break;
            case VEHICLE_SHARING:
                queue = crewSharingAnimations.showDralaRix(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        // This assignment must stay after the switch, because several branches compare against the
        // previous state. The state is stored even when the queue is null or empty.
        this.selectionState = state;
        return queue;
    }

    /**
     * builds the animation steps for moving to the given state in pre-order mode
     */
    public final Queue buildPreOrderQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        List list = Collections.unmodifiableList(Arrays.asList(endActions));
        Queue queue;
        switch (state) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                queue = this.preOrderAnimations.showSuggestedAddresses(list);
                break;
            case NOTHING_SELECTED:
                queue = this.preOrderAnimations.showNothingSelected(list);
                break;
            case PRE_SCREEN:
                queue = this.preOrderAnimations.showPreScreen(list);
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                // Options screens animate only while the order flow is active. Otherwise an empty
                // queue is returned, but the state is still stored below.
                if (isOrderFlowActive()) {
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = PreOrderAnimations.openOptionsFromMain(this.preOrderAnimations, list);
                        break;
                    }
                    if (previous != OrderScreen.ADDING_COMMENT && previous != OrderScreen.ADDING_PHONE && previous != OrderScreen.CODE_INPUT
                            && previous != OrderScreen.BONUS_SELECT) {
                        if (previous == OrderScreen.SELECTING_CREW_TYPE) {
                            queue = PreOrderAnimations.openOptionsFromCrewType(this.preOrderAnimations, list);
                            break;
                        }
                        if (previous == OrderScreen.INVOICE_AMOUNT) {
                            queue = this.preOrderAnimations.openOptionsFromInvoice(list);
                            break;
                        }
                        if (previous == OrderScreen.COMBINED_INFO) {
                            queue = this.preOrderAnimations.openOptionsFromCombinedInfo(list);
                            break;
                        }
                        queue = null;
                        break;
                    }
                    queue = PreOrderAnimations.openOptionsFromInput(this.preOrderAnimations, list);
                    break;
                }
                queue = new LinkedList<>();
                break;
            case SELECTING_CREW_TYPE:
                {
                    // With grouping on, an existing selection takes priority over the grouped
                    // list. The partner screens use one transition regardless of grouping, and
                    // previous screens other than main, partner, bus or vehicle sharing yield a
                    // null queue.
                    boolean grouping = isCrewGroupingEnabled();
                    boolean hasSelected = hasSelectedCrewType();
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = grouping ? hasSelected ? this.preOrderAnimations.showDraraRexWithSelection(list) : this.preOrderAnimations.showGroupedDraraRex(list) : this.preOrderAnimations.showDraraRex(list);
                        break;
                    }
                    if (previous != OrderScreen.FRAME_PARTNER && previous != OrderScreen.PARTNER) {
                        if (previous != OrderScreen.BUS_SELECTED && previous != OrderScreen.VEHICLE_SHARING) {
                            queue = null;
                            break;
                        }
                        queue = grouping ? hasSelected ? this.preOrderAnimations.showDraraRexWithSelection(list) : this.preOrderAnimations.showGroupedDraraRexFromBus(list) : this.preOrderAnimations.showDraraRexFromBus(list);
                        break;
                    }
                    queue = this.preOrderAnimations.showDraraRexFromPartner(list);
                    break;
                }
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                queue = this.preOrderAnimations.showInput(list);
                break;
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                {
                    OrderScreen previous = this.selectionState;
                    if (previous == OrderScreen.NOTHING_SELECTED) {
                        queue = this.preOrderAnimations.openAddressEditingFromMain(list);
                        break;
                    }
                    // Unlike the crew sharing builder, leaving one of the options screens for
                    // address editing is not handled here and yields a null queue.
                    if (previous != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && previous != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                        queue = null;
                        break;
                    }
                    queue = this.preOrderAnimations.openAddressEditingFromSuggested(list);
                    break;
                }
            case SELECTING_CREW:
                // Crew selection, route selection and the stops list reuse the crew sharing
                // animations even in pre-order mode.
                queue = crewSharingAnimations.showCrewSelection(list);
                break;
            case BUS_SELECTED:
                queue = this.preOrderAnimations.showBus(list);
                break;
            case INVOICE_AMOUNT:
                queue = this.preOrderAnimations.showInvoiceAmount(list);
                break;
            case BECOME_DRIVER:
                queue = this.preOrderAnimations.showBecomeDriver(list);
                break;
            case AUCTION:
                queue = this.preOrderAnimations.showAuction(list);
                break;
            case OFFER:
                queue = this.preOrderAnimations.showOffer(list);
                break;
            case SELECTING_ROUTE:
                queue = crewSharingAnimations.showRouteSelection(list);
                break;
            case SHOW_STOPS_LIST:
                queue = this.selectionState == OrderScreen.SELECTING_ROUTE ? crewSharingAnimations.showStopsFromRoute(list) : crewSharingAnimations.showStops(list);
                break;
            case PARTNER:
                queue = this.preOrderAnimations.showPartner(list);
                break;
            case FRAME_PARTNER:
                queue = this.preOrderAnimations.showFramePartner(list);
                break;
            case COMBINED_INFO:
                queue = this.preOrderAnimations.showCombinedInfo(list);
                break;
            case VEHICLE_SHARING:
                queue = this.preOrderAnimations.showDralaRix(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        this.selectionState = state;
        return queue;
    }

    /**
     * builds the animation steps for moving to the given state while multi-stop special transport is on
     */
    public final Queue buildJaldaToQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        List list = Collections.unmodifiableList(Arrays.asList(endActions));
        // Each case label is the ordinal of an OrderScreen constant rather than the constant
        // itself, so inserting, removing or reordering constants in OrderScreen silently changes
        // which branch runs here. Case 12 returns a null queue, and any ordinal not listed gets an
        // empty queue.
        int ordinal = state.ordinal();
        Queue queue;
        // cases are ordinals of OrderScreen
        switch (ordinal) {
            case 4:
            case 2:
                queue = JaldaToAnimations.showSuggestions(jaldaToAnimations, list);
                break;
            case 24:
                queue = JaldaToAnimations.showSharing(jaldaToAnimations, list);
                break;
            case 6:
                queue = isCrewGroupingEnabled() ? preOrderAnimations.showGroupedDraraRex(list) : preOrderAnimations.showDraraRex(list);
                break;
            case 25:
            case 10:
                queue = JaldaToAnimations.showDefaultPanel(jaldaToAnimations, list);
                break;
            case 19:
                queue = jaldaToAnimations.showRoute(list);
                break;
            case 11:
                queue = jaldaToAnimations.showDetails(list);
                break;
            case 12:
                queue = null;
                break;
            case 13:
                queue = jaldaToAnimations.showExtras(list);
                break;
            case 14:
                queue = jaldaToAnimations.showInfo(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        this.selectionState = state;
        return queue;
    }

    /**
     * The modes are checked in a fixed priority: multi-stop special transport wins over crew
     * sharing, which wins over the pre-order template. With none of them on, an empty queue is
     * returned and selectionState is left unchanged, unlike the three builders, which always store
     * the new state.
     */
    public Queue buildQueue(OrderScreen state, ViewPropertyTween.AnimationEndAction... endActions) {
        if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
            return buildJaldaToQueue(state, endActions);
        }
        if (OrderFacade.getInstance().isCrewSharingOn()) {
            return buildCrewSharingQueue(state, endActions);
        }
        if (OrderFacade.getInstance().isPreOrderTemplateOn()) {
            return buildPreOrderQueue(state, endActions);
        }
        return new LinkedList<>();
    }

    /**
     * fades the overlay container in or out; the step holds null when it already has the target alpha
     */
    public Queue buildFadeQueue(boolean show, ViewPropertyTween.AnimationEndAction endAction) {
        // Always returns exactly one item. Its tween list holds null when the overlay already has
        // the target alpha, so consumers must accept null tweens.
        Queue queue = new LinkedList<>();
        List list = new ArrayList<>();
        ViewPropertyTween tween;
        if (show) {
            // Fading in runs whenever alpha is below 1. Fading out runs whenever alpha is above 0.
            if (overlayContainer.getAlpha() < 1.0F) {
                tween = ViewAnimations.createAnimator(overlayContainer, ViewAnimations.ViewProperty.ALPHA, 0, 1, 400);
            } else {
                tween = null;
            }
        } else if (overlayContainer.getAlpha() > 0.0F) {
            tween = ViewAnimations.createAnimator(overlayContainer, ViewAnimations.ViewProperty.ALPHA, 1, 0, 400);
        } else {
            tween = null;
        }
        list.add(tween);
        queue.offer(new AnimationQueueItem(list, endAction));
        return queue;
    }

    public final int getCrewPanelOffset() {
        MenuSelectCrewTypeView crewTypeView = this.crewTypeView;
        if (crewTypeView != null) {
            // Returns 0 when there is no crew type view or no state. Options screens use the
            // measured height of the crew type view, while crew type selection uses the fixed sum
            // from getCrewTypePanelHeight.
            OrderScreen state = this.selectionState;
            if (state != null) {
                switch (state) {
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_REQUIREMENTS:
                        return ViewAnimations.measureHeight(crewTypeView);
                    case SELECTING_CREW_TYPE:
                        return getCrewTypePanelHeight();
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    public int getCrewTypePanelHeight() {
        // Each dimension is truncated to int before summing. For example, 16.6 + 12.4 + 56.9 gives
        // 16 + 12 + 56 = 84, not the 85 of truncating the total.
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.screen_default_corner_radius)
                + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    public final int getAuctionPanelHeight() {
        // Same per-term truncation as getCrewTypePanelHeight, but without the corner radius term.
        return (int) resources.getDimension(R.dimen.normal_margin) + (int) resources.getDimension(R.dimen.auction_view_height);
    }

    public final int getTopPanelHeight() {
        // The extended header takes 120 dp and the normal one 60 dp, both converted to pixels.
        return OrderFacade.getInstance().isExtendedHeader() ? ScreenUtils.dpToPx(120) : ScreenUtils.dpToPx(60);
    }
}
