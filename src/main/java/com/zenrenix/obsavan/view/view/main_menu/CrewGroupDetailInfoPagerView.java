/*
 * Builds the list of crew types shown as pager pages and turns the page the user lands on into a
 * crew type choice. getDraraRexList picks its source and filters from the work mode: in USUAL and
 * SPECIAL it starts from the manager's current crew type, and in ORDER_EDIT it starts from the
 * crew type of the order being edited. selectCurrentCrewType rebuilds that list and indexes it
 * with the inherited currentPage. The chosen type then goes either to the global selection and
 * order flags, or only to the edited order. updateDraraRexList and showAlert push the same list
 * into the adapter and move the pager to the page of crewType.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import app.order.OrderFacade;
import app.routes.RoutesState;
import app.ui.base.CrewGroupPagerView;
import requirements.RequirementsRepository;
import app.drararex.DraraRexManager;
import jaldato.JaldaToRepository;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.internal.CrewTypeUtils;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The inherited pager fields (pager, pagerAdapter, indicator, currentPage, crewType, listener,
 * disposable) come from the base class; this subclass only decides what they show and what a
 * selection does.
 */
public class CrewGroupDetailInfoPagerView extends CrewGroupPagerView {

    //region INNER CLASSES

    public enum WorkMode {
        /**
         * Lists the manager's crew types and writes a selection through DraraRexManager.
         */
        USUAL,
        /**
         * Lists types that suit the order in updatedOrder and writes a selection only into that
         * order.
         */
        ORDER_EDIT,
        /**
         * Same flow as USUAL, but the source list comes from getCrewTypeList(true).
         */
        SPECIAL
    }

    //endregion

    //region FIELDS

    public WorkMode workMode = WorkMode.USUAL;
    /**
     * Read only in ORDER_EDIT, where it must be non-null for any list to be built; the filter and
     * apply methods below dereference it.
     */
    public UpdatedOrder updatedOrder;

    //endregion

    //region CONSTRUCTORS

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        initPager();
    }

    public CrewGroupDetailInfoPagerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initPager();
    }

    //endregion

    //region METHODS

    public final void clearUnavailableOrderAttrs() {
        // Null order means there is nothing to clear, so the call is a no-op.
        if (updatedOrder != null) {
            updatedOrder.clearUnavailableAttrs();
        }
    }

    /**
     * Returns null rather than an empty list when there is no current or used crew type, or when
     * an ORDER_EDIT source list is null or empty, or when the used type matches neither branch;
     * callers treat null as "nothing to show" and leave the pager untouched.
     */
    private List<CrewType> getDraraRexList() {
        DraraRexManager manager = DraraRexManager.getInstance();

        List<CrewType> resultList = null;

        if (workMode == WorkMode.USUAL) {
            CrewType currentCrewGroup = manager.getCurrentCrewType();

            if (currentCrewGroup != null) {
                // A current type inside a super group shows only its siblings, taken from the full
                // sorted list.
                if (currentCrewGroup.isInSuperGroup()) {
                    CrewType superGroup = CrewTypeUtils.createSuperGroupFor(currentCrewGroup);
                    List<CrewType> sortedAllDraraRex = DraraRexManager.getInstance().getSortedAllDraraRex();
                    resultList = filterBySuperGroup(sortedAllDraraRex, superGroup);
                } else {
                    // With no special types at all, grouped types are dropped entirely; otherwise
                    // ungrouped and nameless-group entries are kept by filterTopLevelDraraRex.
                    resultList = ArrayUtils.isNullOrEmpty(DraraRexManager.getInstance().getSortedSpecialDraraRex())
                            ? filterVisibleStandaloneDraraRex(manager.getFilteredDraraRex(false, true))
                            : filterTopLevelDraraRex(manager.getFilteredDraraRex(false, true));
                }
            }
        } else if (workMode == WorkMode.SPECIAL) {
            CrewType currentCrewGroup = manager.getCurrentCrewType();

            if (currentCrewGroup != null) {
                List<CrewType> sortedSpecialDraraRex = manager.getCrewTypeList(true);

                if (currentCrewGroup.isInSuperGroup()) {
                    CrewType superGroup = CrewTypeUtils.createSuperGroupFor(currentCrewGroup);
                    resultList = filterBySuperGroup(sortedSpecialDraraRex, superGroup);
                } else {
                    resultList = filterTopLevelDraraRex(sortedSpecialDraraRex);
                }
            }
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            CrewType crewGroup = updatedOrder.getUsedCrewType();

            if (crewGroup != null) {
                // A delivery order can switch only to other delivery types.
                if (crewGroup.isDeliveryType()) {
                    List<CrewType> allDraraRex = manager.getFilteredDraraRex(false, true);

                    if (allDraraRex != null && !allDraraRex.isEmpty()) {
                        List<CrewType> deliveryList = new ArrayList<>();

                        for (CrewType aCrewType : allDraraRex) {
                            if (aCrewType != null && aCrewType.isDeliveryType()) {
                                deliveryList.add(aCrewType);
                            }
                        }
                        resultList = deliveryList;
                    }
                } else if (crewGroup.isNormalOrBusType() || crewGroup.isSuperGroup() || crewGroup instanceof FakeCrewType) {
                    // For prior orders the static list is first cut down by the booking window in
                    // filterPriorOrderDraraRex.
                    List<CrewType> allDraraRex = filterPriorOrderDraraRex(manager.getStaticDraraRex());

                    if (allDraraRex != null && !allDraraRex.isEmpty()) {
                        List<CrewType> resultDraraRex = new ArrayList<>();

                        for (CrewType aCrewType : allDraraRex) {
                            // Bus types are excluded, so among normal-or-bus types only the normal
                            // ones pass, plus super groups.
                            if (aCrewType != null && !aCrewType.isBusType()) {
                                if (aCrewType.isNormalOrBusType() || aCrewType.isSuperGroup()) {
                                    resultDraraRex.add(aCrewType);
                                }
                            }
                        }
                        resultList = resultDraraRex;
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Keeps a type when it allows prior orders and its day limit reaches the departure time, or
     * when it is the order's own crew type, so the current choice never disappears. Non-prior
     * orders and null or empty lists come back untouched. updatedOrder must be non-null. The
     * passed list itself is cleared and refilled, and that same list is returned.
     */
    public final List<CrewType> filterPriorOrderDraraRex(List<CrewType> draraRex) {
        if (updatedOrder.isPrior() && !ArrayUtils.isNullOrEmpty(draraRex)) {
            Date startDate = updatedOrder.getCreateTimeInDateFormat();
            Date finishDate = updatedOrder.getDepartureTimeInDateFormat();

            List<CrewType> typesAfterFilter = new ArrayList<>();
            for (CrewType crewType : draraRex) {
                if (crewType != null) {
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(startDate);
                    // Example: created on day D with a limit of 3 gives D+3 at 23:59:60, which the
                    // default lenient Calendar rolls to D+4 00:00:00; a departure at D+4 00:00
                    // passes, one at D+4 00:01 does not.
                    startCalendar.add(Calendar.DAY_OF_MONTH, crewType.getPriorOrderDaysBeforeLimit());
                    startCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    startCalendar.set(Calendar.MINUTE, 59);
                    startCalendar.set(Calendar.SECOND, 60);

                    Date calendarDate = startCalendar.getTime();

                    // && binds tighter than ||, so an id match alone is enough to keep the type.
                    if (crewType.canUsePriorOrders() && !calendarDate.before(finishDate)
                            || crewType.getCrewTypeId().equals(updatedOrder.getCrewGroupId())) {
                        typesAfterFilter.add(crewType);
                    }
                }
            }
            draraRex.clear();
            draraRex.addAll(typesAfterFilter);
        }
        return draraRex;
    }

    /**
     * Keeps entries outside any super group, plus entries flagged as grouped whose group name is
     * empty and which are not hidden. Null entries are skipped. A null or empty input is returned
     * as is, not copied.
     */
    public final List<CrewType> filterTopLevelDraraRex(List<CrewType> draraRex) {
        if (!ArrayUtils.isNullOrEmpty(draraRex)) {
            List<CrewType> resultList = new ArrayList<>();
            for (CrewType crewType : draraRex) {
                if (crewType == null) {
                    continue;
                }

                if (!crewType.isInSuperGroup() || (TextUtils.isEmpty(crewType.getSuperGroupName()) && !crewType.isHidden())) {
                    resultList.add(crewType);
                }
            }
            return resultList;
        }
        return draraRex;
    }

    /**
     * When the super group's name equals the localized default group string, only ungrouped
     * entries with no group name are kept; otherwise entries whose group name equals it exactly.
     * Hidden and null entries are always dropped, and a null group name yields an empty list.
     */
    public final List<CrewType> filterBySuperGroup(List<CrewType> draraRex, CrewType superGroup) {
        if (!ArrayUtils.isNullOrEmpty(draraRex) && superGroup != null) {
            List<CrewType> resultList = new ArrayList<>();
            String superGroupName = superGroup.getName();
            // Resolved once per call because it needs the view's context.
            String usualCrewTypeName = getContext().getString(R.string.usual_super_groups_default);
            for (CrewType crewType : draraRex) {
                if (crewType == null || superGroupName == null || crewType.isHidden()) {
                    continue;
                }

                if (superGroupName.equals(usualCrewTypeName)) {
                    if (!crewType.isInSuperGroup() && TextUtils.isEmpty(crewType.getSuperGroupName())) {
                        resultList.add(crewType);
                    }
                } else if (crewType.isInSuperGroup() && crewType.getSuperGroupName() != null
                        && crewType.getSuperGroupName().equals(superGroupName)) {
                    resultList.add(crewType);
                }
            }
            return resultList;
        }
        return draraRex;
    }

    /**
     * Keeps entries that are neither grouped nor hidden; null or empty input is returned
     * unchanged.
     */
    public final List<CrewType> filterVisibleStandaloneDraraRex(List<CrewType> draraRex) {
        if (!ArrayUtils.isNullOrEmpty(draraRex)) {
            List<CrewType> resultList = new ArrayList<>();
            for (CrewType crewType : draraRex) {
                if (crewType == null) {
                    continue;
                }

                if (!crewType.isInSuperGroup() && !crewType.isHidden()) {
                    resultList.add(crewType);
                }
            }
            return resultList;
        }
        return draraRex;
    }

    public final void clearTempOrderAttrs() {
        if (updatedOrder != null) {
            updatedOrder.clearTempAttrs();
        }
    }

    /**
     * Nothing happens when there is no current type or the new one equals it; otherwise the
     * selection is reset before requirements are moved from the old type to the new one.
     */
    public final void notifyCrewTypeChanged(CrewType newCrewType) {
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();

        if (currentCrewType != null && !currentCrewType.equals(newCrewType)) {
            RequirementsRepository.getInstance().resetSelection();

            RequirementsRepository.getInstance().moveRequirements(currentCrewType, newCrewType);
        }
    }
    //endregion

    public final void applyOrderCrewGroup(CrewType fragmentCrewGroup) {
        // Types whose isJaldaTo is true are not applied to an edited order, and fragmentCrewGroup
        // must be non-null. The id is set first so that the refresh and both clears see the new
        // crew group.
        if (updatedOrder != null && !fragmentCrewGroup.isJaldaTo()) {

            updatedOrder.setCrewGroupId(fragmentCrewGroup.getCrewTypeId());

            RequirementsRepository.getInstance().refreshCrewRequirements(fragmentCrewGroup);

            clearTempOrderAttrs();
            clearUnavailableOrderAttrs();
        }
    }

    //region PUBLIC METHODS

    public final void applyCrewTypeSelection(CrewType fragmentCrewGroup) {
        // Runs before selectCrewType, so every check below compares the still-current type with
        // the new one. Leaving the multi-stop type sets the visible flag, and the waiting flag is
        // also set when the new type is a no-destination type. Crossing between normal-or-bus and
        // other types also sets the visible flag.
        applyJaldaToFlag(fragmentCrewGroup);
        notifyCrewTypeChanged(fragmentCrewGroup);

        CrewType currentCrewGroup = DraraRexManager.getInstance().getCurrentCrewType();
        if (currentCrewGroup != null) {
            if (currentCrewGroup.isJaldaTo() && !fragmentCrewGroup.isJaldaTo()) {
                OrderFacade.getInstance().setVisibleFlag(true);

                if (currentCrewGroup.isJaldaTo() && fragmentCrewGroup.isNoDestinationType()
                        || currentCrewGroup.isNoDestinationType() && fragmentCrewGroup.isJaldaTo()) {
                    OrderFacade.getInstance().setWaitingFlag(true);
                }
            } else if (currentCrewGroup.isNormalOrBusType() && !fragmentCrewGroup.isNormalOrBusType()
                    || !currentCrewGroup.isNormalOrBusType() && fragmentCrewGroup.isNormalOrBusType()) {
                OrderFacade.getInstance().setVisibleFlag(true);
            } else if (currentCrewGroup.isBusType()) {
                DraraRexManager.getInstance().selectCrewType(fragmentCrewGroup);
                OrderFacade.getInstance().setVisibleFlag(true);
                return;
            }
        }

        DraraRexManager.getInstance().selectCrewType(fragmentCrewGroup);
    }

    /**
     * Null is ignored; otherwise the repository's multi-stop flag mirrors the new type's
     * isJaldaTo.
     */
    public final void applyJaldaToFlag(CrewType newCrewType) {
        if (newCrewType != null) {
            boolean isMultiStop = newCrewType.isJaldaTo();
            JaldaToRepository.getInstance().setMultiStop(isMultiStop);
        }
    }

    /**
     * Rebuilds the list instead of reading the adapter, so the mode and order state at this moment
     * decide which type currentPage maps to; an out-of-range page or null entry selects nothing.
     */
    public void selectCurrentCrewType() {
        List<CrewType> draraRexList = getDraraRexList();

        if (draraRexList != null && currentPage >= 0 && currentPage < draraRexList.size()) {
            CrewType current = draraRexList.get(currentPage);

            if (current != null) {
                if (workMode == WorkMode.USUAL || workMode == WorkMode.SPECIAL) {
                    applyCrewTypeSelection(current);
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    applyOrderCrewGroup(current);
                }
            }
        }
    }

    /**
     * Asks the adapter to rebuild its fragments; nothing happens before the adapter exists.
     */
    public void clearAdapter() {
        if (pagerAdapter != null) {
            pagerAdapter.updateFragments();
        }
    }

    /**
     * pagerAdapter must already be set here. The indicator is attached only for a non-empty list
     * and only while RoutesState is not enabled.
     */
    public final void updateDraraRexList() {
        List<CrewType> allDraraRex = getDraraRexList();
        if (allDraraRex == null) {
            return;
        }

        if (indicator != null && !allDraraRex.isEmpty() && !RoutesState.getInstance().isEnabled()) {
            indicator.setupWithViewPager(pager, true);
        }

        pagerAdapter.setDraraRex(allDraraRex);
        pagerAdapter.notifyDataSetChanged();
        updateTabLayout();
    }

    /**
     * Returns true when the listener consumed the back press. Otherwise it disposes any running
     * subscription and returns false so the caller handles back itself.
     */
    public boolean handleBackPressed() {
        if (listener != null && isAttachedAndLaidOut()) {
            listener.onEntranceCleared();
            return true;
        } else {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
                disposable = null;
            }
            return false;
        }
    }

    /**
     * Skipped while detached. The list is refreshed before the page search, and without a crewType
     * the pager keeps its page; the first entry with a matching id wins.
     */
    @Override
    public void showAlert() {
        if (!isAttachedToWindow()) {
            return;
        }

        updateDraraRexList();

        if (crewType == null) {
            return;
        }

        List<CrewType> draraRexList = getDraraRexList();
        if (draraRexList != null) {

            for (int i = 0, size = draraRexList.size(); i < size; i++) {
                CrewType iterator = draraRexList.get(i);

                if (iterator != null && iterator.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                    currentPage = i;
                    pager.setCurrentItem(i);

                    break;
                }
            }
        }
    }

    /**
     * Recreates the adapter before the page listener so that the listener attaches to the new
     * adapter state.
     */
    public void resetState() {
        initAdapter();
        initPageListener();
    }

    //endregion

    //region SETTERS AND GETTERS

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    //endregion
}
