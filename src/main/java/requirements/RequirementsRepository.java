/*
 * Shared store of requirements for crew types, built from two collaborating stores.
 * loadRequirements fetches the network list, marks it NETWORK_VALID, saves it and pushes it into
 * dataStore, whose storage subject is exposed as cacheController. dataStore holds that full list,
 * selection state and per-order lookups. requirementsCache keeps per-crew lists plus a common
 * pending list, which the getters merge and filter. Methods given no crew fall back to the current
 * crew from DraraRexManager, or to a FakeCrewType bucket. Several getters sort their result in
 * place by getIndex before returning.
 */
package requirements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.client.ObsavanApiClient;

import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.requirements_provider.internal.CrewRequirementsStore;
import com.zenrenix.obsavan.provider.requirements_provider.internal.RequirementsDataStore;
import com.zenrenix.obsavan.provider.requirements_provider.internal.RequirementsFetcher;
import com.zenrenix.obsavan.provider.requirements_provider.internal.RequirementsUtils;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import app.drararex.DraraRexManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import logging.ErrorLogger;

import app.order.OrderFacade;

public class RequirementsRepository {
    @Nullable
    public static volatile RequirementsRepository instance;

    /**
     * Per-crew lists and the common pending list that the add, move and filtered getter methods
     * work on.
     */
    public final CrewRequirementsStore requirementsCache = new CrewRequirementsStore();
    public final RequirementsDataStore dataStore = new RequirementsDataStore();
    /**
     * Captured once at construction, so it is the same subject for the life of this instance.
     */
    public final BehaviorSubject cacheController = dataStore.getStorage();

    @NonNull
    public static RequirementsRepository getInstance() {
        if (instance == null) {
            synchronized (RequirementsRepository.class) {
                if (instance == null) {
                    instance = new RequirementsRepository();
                }
            }
        }
        return instance;
    }

    /**
     * A reload is needed when any of three holds: there is no list, the stored timestamp differs
     * from the VTM's, or the client flag is set. For example, stored 100 and VTM 120 gives true.
     */
    public static boolean isOutdated(@Nullable ListRequirements requirements, VtmInfo currentVtm) {
        return requirements == null || requirements.getTimestamp() != currentVtm.getRequirementsTimestamp() || ObsavanApiClient.getInstance().isFlagSet();
    }

    /**
     * Passes the current crew as it is, even null. hasRequirements differs by substituting
     * FakeCrewType.
     */
    public boolean hasCurrentRequirements() {
        return !getSortedCopy(DraraRexManager.getInstance().getCurrentCrewType()).isEmpty();
    }

    @Nullable
    public Requirement findByCrewType(@Nullable CrewType crewType) {
        return crewType == null ? null : dataStore.getFirstCrewRequirement(crewType);
    }

    public boolean hasRequirements() {
        CrewType currentCrew = DraraRexManager.getInstance().getCurrentCrewType();
        List requirements = getSortedCopy(currentCrew != null ? currentCrew : new FakeCrewType());
        return requirements != null && !requirements.isEmpty();
    }

    /**
     * The cache type is set before saving, so the persisted copy also carries NETWORK_VALID. After
     * that the in-memory store is updated with the same object.
     */
    public final ListRequirements markNetworkValid(ListRequirements requirementsList) {
        requirementsList.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        RequirementsDataStore.saveRequirements(requirementsList);
        dataStore.updateRequirements(requirementsList);
        return requirementsList;
    }

    public Completable loadRequirements() {
        // The log line fires when this method is called, not on subscription. If the fetch returns
        // null, the Maybe completes empty and nothing is stored.
        ErrorLogger.getInstance().log(RequirementsRepository.class, "LOADING", "I started");
        return Maybe.fromCallable(RequirementsFetcher::fetchRequirements).map(this::markNetworkValid).ignoreElement();
    }

    public void storeRequirements(List list) {
        dataStore.resetRequirementValues(list);
    }

    public void cacheRequirements(@Nullable CrewType crewType, List list) {
        // Null crews and empty lists are ignored, so an existing list for that crew is never
        // overwritten with nothing.
        if (crewType != null && list != null && !list.isEmpty()) {
            requirementsCache.setRequirements(crewType, list);
        }
    }

    public void storeCommonRequirements(List list) {
        requirementsCache.addPendingRequirements(list);
    }

    public void setCacheType(CacheableData.CacheDataType type) {
        // The network list is changed in place and then handed back to dataStore.
        ListRequirements networkRequirements = getNetworkRequirements();
        networkRequirements.setCacheType(type);
        dataStore.updateRequirements(networkRequirements);
    }

    public void setRequirementSelected(Requirement requirement, boolean selected) {
        dataStore.applyRequirement(requirement, selected);
    }

    public void selectRequirements(List requirements) {
        if (requirements == null) {
            return;
        }

        // All the work happens in the loop's update step: each element is selected with true. A
        // null list is a no-op.
        for (Iterator iterator = requirements.iterator(); iterator.hasNext(); setRequirementSelected((Requirement)iterator.next(), true));
    }

    public void resetSelection() {
        dataStore.clearRequirementCache();
    }

    public void clearCache() {
        dataStore.recalculateRequirements();
    }

    public void addRequirement(@Nullable CrewType crewType, @Nullable Requirement requirement) {
        // The crew substitution happens before the null check, but a null requirement still
        // changes nothing.
        if (crewType == null) {
            crewType = new FakeCrewType();
        }

        if (requirement == null) {
            return;
        }

        requirementsCache.updateRequirement(crewType, requirement);
    }

    public void addRequirements(@Nullable CrewType crewType, List list) {
        if (crewType == null) {
            crewType = new FakeCrewType();
        }

        if (list != null && !list.isEmpty()) {
            requirementsCache.addRequirements(crewType, list);
        }
    }

    public boolean needsReload() {
        // A reload is needed if the current crew has requirements, comments are allowed, or the
        // order is not a friend order.
        return hasCurrentRequirements() || OrderFacade.getInstance().isCommentAllowed() || OrderFacade.getInstance().isNotFriendOrder();
    }

    public void clearRequirementsCache() {
        requirementsCache.clearPendingRequirements();
    }

    public void resetCache() {
        requirementsCache.clearPendingRequirements();
        requirementsCache.removeRequirements(null);
    }

    public void clearCrewCache() {
        requirementsCache.clearAllRequirements();
    }

    public void setCurrentCrew(@Nullable CrewType crewType) {
        requirementsCache.removeRequirements(crewType);
    }

    public void moveRequirements(@Nullable CrewType from, @Nullable CrewType to) {
        // A null result from getSortedCopy becomes an empty list, so the cache always gets a
        // mutable list for the target crew.
        List list_sorted = getSortedCopy(to);
        ArrayList requirements = list_sorted != null ? new ArrayList(list_sorted) : new ArrayList();
        requirementsCache.moveRequirements(from, to, requirements);
    }

    public void refreshCrewRequirements(@Nullable CrewType source) {
        RequirementsUtils.applyToOtherDraraRex(requirementsCache, source);
        RequirementsUtils.refreshAccelerations(requirementsCache, source);
    }

    public void release() {
        // Callers that still hold the old reference keep using a cleared repository.
        clearCache();
        instance = null;
    }

    public List getRequirements(@Nullable CrewType crewType) {
        List abc;
        // A null crew resolves to the current crew. Whatever list the store returns is sorted in
        // place.
        if (crewType == null) {
            CrewType crewType2 = DraraRexManager.getInstance().getCurrentCrewType();
            abc = dataStore.getCrewRequirements(crewType2);
        } else {
            abc = dataStore.getCrewRequirements(crewType);
        }

        if (abc != null) {
            Collections.sort(abc, getComparator());
        }

        return abc;
    }

    public final List applyFilter(List requirements) {
        // The filter applies only when there are pending order stops and a non-empty list;
        // otherwise the input comes back unchanged.
        return RequirementsUtils.hasPendingOrderStops() && requirements != null && !requirements.isEmpty() ? RequirementsUtils.excludeUsedRequirements(requirements) : requirements;
    }

    public List getCommonRequirements(Boolean includeDispatcher) {
        List cachedRequirements = requirementsCache.getPendingRequirements(includeDispatcher);
        // An empty pending list falls back to the current crew's available requirements. A
        // non-empty result is stored as pending so the next call uses it directly. With no current
        // crew, the empty or null pending result is returned.
        if (cachedRequirements == null || cachedRequirements.isEmpty()) {
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                cachedRequirements = fetchRequirementsForCrew(currentCrewType);
                if (cachedRequirements != null && !cachedRequirements.isEmpty())
                    requirementsCache.addPendingRequirements(cachedRequirements);
            }
        }

        if (cachedRequirements != null) {
            Collections.sort(cachedRequirements, getComparator());
        }

        return cachedRequirements;
    }

    public List fetchRequirementsForCrew(CrewType crewType) {
        // Sorted without a null check, so the store must return a list.
        List memesWithDoge = dataStore.getAvailableRequirements(crewType, true);
        Collections.sort(memesWithDoge, getComparator());
        return memesWithDoge;
    }

    public List getCombinedRequirements(CrewType crewType, Boolean showDispatchable) {
        // The result is a new, unsorted list: common entries first, then the filtered crew
        // entries. For example, common [A] and crew [B, C] give [A, B, C].
        List completeSet = new ArrayList<>();
        List universalList = requirementsCache.getPendingRequirements(showDispatchable);
        List gatedList = applyFilter(requirementsCache.getRequirements(crewType, showDispatchable));
        if (universalList != null && !universalList.isEmpty())
            completeSet.addAll(universalList);
        if (gatedList != null && !gatedList.isEmpty())
            completeSet.addAll(gatedList);

        return completeSet;
    }

    @Nullable
    public Requirement getRequirementByIndex(int index) {
        return dataStore.findOrderBundleRequirement(index);
    }

    public ListRequirements getNetworkRequirements() {
        return dataStore.getCachedRequirements();
    }

    public BehaviorSubject getCacheController() {
        return cacheController;
    }

    @Nullable
    public Requirement getRequirementById(int id) {
        return dataStore.findRequirementById(id);
    }

    public List getSortedCopy(CrewType crewType) {
        // The store's list is sorted, then each non-null entry is copied with the Requirement copy
        // constructor, so callers can edit the copies without touching the store. An empty list is
        // returned as it is rather than copied.
        List requirements = dataStore.getRequirementsForOrder(crewType, false);
        Collections.sort(requirements, getComparator());
        List result = new ArrayList<>();
        if (requirements != null && !requirements.isEmpty()) {
            for (Iterator iterator = requirements.iterator(); iterator.hasNext(); ) {
                Requirement next = (Requirement) iterator.next();
                if (next != null) {
                    result.add(new Requirement(next));
                }
            }

            return result;
        }

        return requirements;
    }

    @NonNull
    public Comparator getComparator() {
        // Every sort in this class uses this order, ascending by getIndex through compareByIndex.
        return (Comparator<Requirement>) (requirement1, requirement2) -> {
            return compareByIndex(requirement1, requirement2);
        };
    }

    public List getRequirementsFiltered(@Nullable CrewType crewType, boolean includeDispatcher, boolean bypassFilter) {
        if (crewType == null) {
            crewType = new FakeCrewType();
        }

        List requirements = requirementsCache.getRequirements(crewType, includeDispatcher);
        // Passing true for bypassFilter skips the pending-stop exclusion but still sorts.
        if (!bypassFilter) {
            requirements = applyFilter(requirements);
        }

        if (requirements != null) {
            Collections.sort(requirements, getComparator());
        }

        return requirements;
    }

    public List getRequirementsOrEmpty(CrewType crewType) {
        List requirements = dataStore.getRequirementsByCrewType(crewType);
        // Never returns null, so callers can iterate the result directly.
        return requirements == null ? new ArrayList<>() : requirements;
    }

    public static int compareByIndex(Requirement lhs, Requirement rhs) {
        // Ascending by index. For example, indexes 2 and 5 give -3, so index 2 sorts first.
        return lhs.getIndex() - rhs.getIndex();
    }
}
