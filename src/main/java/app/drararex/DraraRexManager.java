/*
 * Keeps the app's crew-type lists and the current selection, delegating storage and publishing to
 * a CrewTypeSelector and filtering and tests to CrewTypeUtils. loadDraraRex either reuses the
 * stored list, when the API client's flag is set and a list exists, or fetches one;
 * processDraraRex then marks, indexes, saves, stores and names it. Most queries read through
 * loadFilteredDraraRex, which also refreshes the id-to-name map and ungroupedDraraRex before
 * returning a visible, partner-free copy. Several sorted lists are memoized in fields until
 * clearSortedLists, clearSortedCaches or reset null them. reset also builds a new selector and
 * rebinds both subjects, so callers holding subjects obtained earlier keep the old ones.
 */
package app.drararex;

import android.text.TextUtils;
import android.util.SparseArray;

import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.internal.CrewTypeSelector;
import com.zenrenix.obsavan.provider.crew_types_provider.internal.CrewTypeUtils;
import com.zenrenix.obsavan.provider.crew_types_provider.internal.DraraRexFetcher;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;

import api.client.ObsavanApiClient;
import app.order.OrderFacade;

import clientinfo.ClientInfoManager;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import io.reactivex.rxjava3.core.Single;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jaldato.JaldaToRepository;

public class DraraRexManager {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    public static volatile DraraRexManager instance = null;

    public static DraraRexManager getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (DraraRexManager.class) {
                if (instance == null) {
                    instance = new DraraRexManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static and read by the constructor and by reset when they build a selector, so its value at
     * those moments decides whether the new selector allows hidden types.
     */
    public static boolean offlineMode = false;

    /**
     * Returns the same subject as draraRexObservable, typed for callers; after reset it is the new
     * selector's subject.
     */
    public BehaviorSubject<ListDraraRex> getDraraRexLoading() {
        return draraRexObservable;
    }

    /**
     * Bound to the selector's list relay in the constructor and rebound in reset.
     */
    public BehaviorSubject draraRexObservable;

    /**
     * Bound to the selector's selected-type relay in the constructor and rebound in reset.
     */
    public BehaviorSubject draraRexUpdates;

    /** True until the storage has published its first crew-type list. */
    public boolean isLoading() {
        return !draraRexObservable.hasValue();
    }

    public BehaviorSubject getDraraRexUpdates() {
        return draraRexUpdates;
    }

    /**
     * Both steps are needed: the static flag feeds selectors built later by reset, while
     * setAllowHidden changes the selector already in use.
     */
    public void setOfflineMode(boolean offline) {
        offlineMode = offline;
        storage.setAllowHidden(offline);
    }

    public CrewTypeSelector storage;

    public DraraRexManager() {

        storage = new CrewTypeSelector(offlineMode);

        this.draraRexObservable = storage.draraRexRelay;

        this.draraRexUpdates = storage.selectedCrewTypeRelay;

    }

    /**
     * Keyed by crew type id; fillCrewTypeNames only adds or overwrites entries, so names of types
     * missing from a newer list stay until reset clears the map.
     */
    public SparseArray crewTypeNames = new SparseArray();

    /**
     * Set true by selectCrewType and false by reset; setCrewTypeSelected writes it directly.
     */
    public boolean crewTypeSelected = false;

    /**
     * Only one half of isCombinedOrdersEnabled; the current type must also use combined orders.
     */
    public boolean combinedOrdersEnabled = false;

    /**
     * When non-null it wins over the selector's current type in getSelectedCrewType and the
     * address and cost checks built on it.
     */
    public CrewType selectedCrewType;

    /**
     * Memoized sorted lists: each stays null until first built and is then returned as the same
     * object, so a caller that changes a returned list changes the memo too.
     */
    public List sortedActiveDraraRex;
    public List sortedPartnerDraraRex;
    public List sortedAllDraraRex;
    public List sortedFilteredBothDraraRex;
    public List sortedFilteredNoneDraraRex;
    public List sortedFilteredFirstDraraRex;
    public List sortedFilteredSecondDraraRex;
    /**
     * Overwritten on every loadFilteredDraraRex call with the partner types of the visible list,
     * or null when there is no list.
     */
    public List ungroupedDraraRex;
    public List sortedSpecialDraraRex;

    public CrewType lastSelectedCrewType;

    /**
     * Passes null as fallback, so applyDefaultCrewType receives null when the cache has no hidden
     * type the client may use.
     */
    public void setDefaultCrewType() {
        CrewType hiddenFirst = findHiddenCrewType(null);

        CrewTypeUtils.applyDefaultCrewType(hiddenFirst);
    }

    public void resetStaticDraraRex() {
        CrewTypeUtils.selectJaldaToIfAvailable();
    }

    /**
     * Reads the cache of the object from getInstance, not of this one. Order of cases: no cache or
     * an empty list gives fallback; no client info gives the first entry even if it is visible; an
     * empty or null filter gives the first hidden type; otherwise the first hidden type whose id
     * is in the filter. Example: [3 visible, 5 hidden, 7 hidden] with filter [7] gives 7, and with
     * no filter gives 5.
     */
    public CrewType findHiddenCrewType(CrewType fallback) {

        DraraRexManager draraRexManager = DraraRexManager.getInstance();

        ListDraraRex draraRex = draraRexManager.getDraraRexCache();

        if (draraRex == null) {
            return fallback;
        }

        List<CrewType> types = draraRex.getDraraRex();

        if (types == null || types.isEmpty()) {
            return fallback;
        }

        ClientInfoManager provider = ClientInfoManager.getInstance();

        ClientInfo clientInfo = provider.getClientInfo();

        if (clientInfo == null) {
            return types.get(0);
        }

        List<Integer> filter = clientInfo.getCrewGroupsFilter();

        if (filter == null || filter.isEmpty()) {
            for (CrewType type : types) {
                if (type == null) {
                    continue;
                }
                if (type.isHidden()) {
                    return type;
                }
            }
        } else {
            for (CrewType type : types) {
                if (type == null) {
                    continue;
                }
                if (type.isHidden() && filter.contains(type.getCrewTypeId())) {
                    return type;
                }
            }
        }

        return fallback;
    }

    /**
     * Searches the full stored list, hidden types included, without the name and ungrouped-list
     * side effects of loadFilteredDraraRex.
     */
    public CrewType getCrewTypeById(int crewTypeId) {

        ListDraraRex cachedDraraRex = storage.loadDraraRex();

        return CrewTypeUtils.findCrewTypeById(cachedDraraRex, crewTypeId);
    }

    /**
     * Searches the visible, partner-free copy, so a hidden or partner type yields whatever
     * findCrewTypeById returns for an absent id.
     */
    public CrewType getCrewTypeByIdFromCurrent(int crewTypeId) {

        ListDraraRex oldDraraRex = loadFilteredDraraRex();

        CrewType currentType = CrewTypeUtils.findCrewTypeById(oldDraraRex, crewTypeId);

        return currentType;
    }

    /**
     * Collects the ids of special types from the list filtered with forcePartnerCheck false,
     * returning an empty list when that list is null.
     */
    public List getJaldaToIds() {
        List ids = new ArrayList();

        List<CrewType> types = getCrewTypeList(false);

        if (types == null) {
            return ids;
        }

        for (CrewType type : types) {
            if (type == null) {
                continue;
            }
            if (type.isJaldaTo()) {
                ids.add(type.getCrewTypeId());
            }
        }

        return ids;
    }

    /**
     * Builds a new special type on each call when the client may use it; a null client yields
     * null.
     */
    public CrewType getJaldaToCrewType(ClientInfo clientInfo) {
        if (clientInfo != null && clientInfo.canUseJaldaTo()) {
            return CrewTypeUtils.createJaldaToType();
        }

        return null;
    }

    /**
     * Works on the visible list and, like getJaldaToIds, returns an empty list rather
     * than null.
     */
    public List getNonSpecialCrewTypeIds() {

        List ids = new ArrayList();

        ListDraraRex currentTypes = loadFilteredDraraRex();

        if (currentTypes == null) {
            return ids;
        }

        List<CrewType> types = currentTypes.getDraraRex();

        if (types == null || types.isEmpty()) {
            return ids;
        }

        for (CrewType type : types) {
            if (type == null) {
                continue;
            }
            if (!type.isJaldaTo()) {
                ids.add(type.getCrewTypeId());
            }
        }

        return ids;
    }

    public List getStaticDraraRex() {
        return CrewTypeUtils.getCurrentNonSpecialDraraRex();
    }

    public ListDraraRex getDraraRexCache() {
        return storage.loadDraraRex();
    }

    public ListDraraRex getVisibleDraraRex() {
        return CrewTypeUtils.filterVisibleDraraRex(storage.loadDraraRex(), false);
    }

    public CrewType getLastSelectedCrewType() {
        return lastSelectedCrewType;
    }

    public void setLastSelectedCrewType(CrewType crewType) {
        lastSelectedCrewType = crewType;
    }

    /** The type set over the list (e.g. a route's), else the one the client chose in the list. */
    public CrewType getSelectedCrewType() {
        return selectedCrewType != null ? selectedCrewType : getCurrentCrewType();
    }

    /**
     * The crew type of the crew picked for the new order, which overrides the selected type; null
     * when no crew is picked.
     */
    public CrewType getOverriddenCrewType() {
        CrewInfo crew = OrderFacade.getInstance().getUncreatedOrder().getSelectedCrew();
        return crew != null ? getCrewTypeById(crew.getCrewGroupId()) : null;
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    /**
     * Sets the cache type on the stored object and hands it back to the selector; when nothing is
     * stored, null is passed to updateDraraRex.
     */
    public void setCacheType(CacheableData.CacheDataType type) {

        ListDraraRex currentCache = getDraraRexCache();

        if (currentCache != null) {
            currentCache.setCacheType(type);
        }

        storage.updateDraraRex(currentCache);
    }

    /**
     * This and the other group checks below read the selector's current type, not
     * selectedCrewType, and answer false when there is none.
     */
    public boolean isNormalOrDeliveryGroup() {
        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return
                currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                        || currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY;
    }

    public boolean isDralaRix() {
        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return currentCrewType.isDralaRix();
    }

    public boolean isPartnerGroup() {
        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return (currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER
                || currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER);
    }

    public boolean isBusesGroup() {
        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.BUSES;
    }

    public boolean isDeliveryGroup() {
        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return currentCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY;
    }

    public boolean isJaldaTo() {
        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return currentCrewType.isJaldaTo();
    }

    public boolean isCombinedOrdersEnabled() {

        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        // Requires both the manager-wide flag and the current type's own setting.
        return combinedOrdersEnabled && currentCrewType.isUseCombinedOrders();
    }

    public void setCombinedOrders(boolean value) {
        combinedOrdersEnabled = value;
    }

    public boolean isClientAgreementRequired() {

        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        return currentCrewType.isUseClientAgreement();
    }

    /**
     * A null list is always outdated; otherwise any difference between the two timestamps, newer
     * or older, counts. A null message with a non-null list throws a NullPointerException.
     */
    public static boolean isOutdated(ListDraraRex draraRex, VtmInfo message) {
        if (draraRex == null) {
            return true;
        }
        return draraRex.getTimestamp() != message.getCrewGroupsTimestamp();
    }

    /**
     * Works on the memoized list of getSortedAllDraraRex, so it sees that list as first built
     * until it is cleared.
     */
    public CrewType getMatchingAllCrewType(CrewType crewType) {
        return CrewTypeUtils.findParentSuperGroup(getSortedAllDraraRex(), crewType);
    }

    /**
     * Works on the memoized list of getSortedActiveDraraRex, built from the list filtered with
     * forcePartnerCheck true.
     */
    public CrewType getMatchingCrewType(CrewType crewType) {

        List<CrewType> sortedDraraRex = getSortedActiveDraraRex();

        return CrewTypeUtils.findSuperGroupOf(sortedDraraRex, crewType);
    }

    public List getDraraRexSameGroup(CrewType selectedCrewType) {

        List draraRex = getCrewTypeList(true);

        return CrewTypeUtils.filterBySuperGroup(draraRex, selectedCrewType);
    }

    /**
     * Reads the visible copy, so this call also refreshes names and ungroupedDraraRex.
     */
    public List getDraraRexForGroup(CrewType selectedSuperGroup) {
        ListDraraRex autoTypes = loadFilteredDraraRex();

        return CrewTypeUtils.getSuperGroupMembers(autoTypes, selectedSuperGroup);
    }

    /**
     * The selector is told before the order template, and the template keeps its previous type
     * when the new one is null or special.
     */
    public void selectCrewType(CrewType crewType) {

        crewTypeSelected = true;

        storage.setSelectedCrewType(crewType);


        UncreatedOrderTemplate orderTemplate = UncreatedOrderTemplate.getInstance();
        if (orderTemplate != null) {
            if (crewType != null && !crewType.isJaldaTo()) {
                orderTemplate.setCrewType(crewType);
            }
        }
    }

    /**
     * When the id is not in the stored list, nothing is selected. The visible list is re-applied
     * with false instead of true as in updateDraraRex.
     */
    public void selectCrewTypeById(int id) {

        // The id is looked up in the full stored list, so a hidden type can be selected here.
        CrewType type = getCrewTypeById(id);

        if (type != null) {
            selectCrewType(type);
        } else {

            ListDraraRex staticDraraRex = loadFilteredDraraRex();

            storage.applyDraraRex(staticDraraRex, false);
        }
    }

    /**
     * Re-applies the visible, partner-free copy to the selector with true.
     */
    public void updateDraraRex() {

        ListDraraRex draraRex = loadFilteredDraraRex();

        storage.applyDraraRex(draraRex, true);
    }

    public void releaseCache() {
        storage.applyDefaultCrewGroup();
    }

    public void refreshDraraRex() {
        storage.updateSelectedCrewType();
    }

    public SparseArray getCrewTypeNames() {
        return crewTypeNames;
    }

    /**
     * Entries with no id or no name are skipped, and a later entry with an id already present
     * overwrites the earlier name.
     */
    public final void fillCrewTypeNames(ListDraraRex draraRex) {
        if (draraRex == null) {
            return;
        }

        List<CrewType> list = draraRex.getDraraRex();

        if (list == null) {
            return;
        }

        // The loop walks a copy, not the list held by the stored object.
        list = new ArrayList<>(list);

        try {

            for (CrewType type : list) {

                if (type == null) {
                    continue;
                }

                if (type.getCrewTypeId() == null) {
                    continue;
                }

                if (type.getName() == null) {
                    continue;
                }

                crewTypeNames.put(type.getCrewTypeId(), type.getName());
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    public CrewType getCurrentCrewType() {

        return storage.getCurrentCrewType();
    }

    /**
     * 0 is returned when there is no current type, the same id createDefaultCrewType uses.
     */
    public int getCurrentCrewTypeId() {

        if (storage.getCurrentCrewType() != null) {

            return storage.getCurrentCrewType().getCrewTypeId();
        } else {
            return 0;
        }
    }

    public List getDraraRexGrouped() {
        return CrewTypeUtils.getTopLevelTypes(loadFilteredDraraRex());
    }

    /**
     * Each of the four flag combinations has its own memo field; when that field is set its list
     * is returned without loading.
     */
    public List getFilteredDraraRex(boolean includeNested, boolean includeSuper) {

        if (includeNested && includeSuper && sortedFilteredBothDraraRex != null) {
            return sortedFilteredBothDraraRex;
        }

        if (includeNested && !includeSuper && sortedFilteredFirstDraraRex != null) {
            return sortedFilteredFirstDraraRex;
        }

        if (!includeNested && includeSuper && sortedFilteredSecondDraraRex != null) {
            return sortedFilteredSecondDraraRex;
        }

        if (!includeNested && !includeSuper && sortedFilteredNoneDraraRex != null) {
            return sortedFilteredNoneDraraRex;
        }

        // Builds the list from the visible copy, which also refreshes names and ungroupedDraraRex.
        ListDraraRex draraRex = loadFilteredDraraRex();

        List sortedTypes = CrewTypeUtils.filterByGroupProperties(draraRex, includeNested, includeSuper);

        // A null or empty result is returned as is, unsorted.
        if (sortedTypes == null || sortedTypes.isEmpty()) {
            return sortedTypes;
        }

        // Sorts in place the list returned by filterByGroupProperties.
        Collections.sort(sortedTypes, CrewTypeUtils.crewTypeComparator());

        if (includeNested && includeSuper && sortedFilteredBothDraraRex != null) {
            sortedFilteredBothDraraRex = sortedTypes;
        } else if (includeNested && !includeSuper && sortedFilteredFirstDraraRex != null) {
            sortedFilteredFirstDraraRex = sortedTypes;
        } else if (!includeNested && includeSuper && sortedFilteredSecondDraraRex != null) {
            sortedFilteredSecondDraraRex = sortedTypes;
        } else if (!includeNested && !includeSuper && sortedFilteredNoneDraraRex != null) {
            sortedFilteredNoneDraraRex = sortedTypes;
        }

        return sortedTypes;
    }

    /**
     * True when the visible list has a normal, super-group or delivery type; otherwise the answer
     * comes from the first entry of the full stored list.
     */
    public boolean isJaldaToAvailable() {

        ListDraraRex draraRex = loadFilteredDraraRex();

        if (CrewTypeUtils.hasNormalOrSuperGroupOrDeliveryType(draraRex)) {
            return true;
        }

        return CrewTypeUtils.isFirstTypeVisible(getDraraRexCache());
    }

    public boolean hasMultipleDraraRex() {

        ListDraraRex draraRex = loadFilteredDraraRex();

        return CrewTypeUtils.hasNonJaldaToType(draraRex);
    }

    public boolean hasCrewTypeWithFlag(boolean flag) {

        ListDraraRex draraRex = loadFilteredDraraRex();

        return CrewTypeUtils.hasSelectableType(draraRex, flag);
    }

    public boolean isCrewTypeListValid() {

        ListDraraRex draraRex = loadFilteredDraraRex();

        return CrewTypeUtils.hasAllowedType(draraRex);
    }

    public boolean isInSuperGroup() {

        CrewType currentCrewType = getCurrentCrewType();

        if (currentCrewType == null) {
            return false;
        }

        // TextUtils.isEmpty treats both null and an empty string as empty, so a flagged type with
        // either super-group name gives false.
        return currentCrewType.isInSuperGroup() && !TextUtils.isEmpty(currentCrewType.getSuperGroupName());
    }

    /**
     * Has side effects besides loading. It fills names from the unfiltered list, so hidden types
     * are named too, and it refreshes ungroupedDraraRex from the visible list. Callers get a new
     * wrapper, not the stored object.
     */
    public ListDraraRex loadFilteredDraraRex() {

        // Names are filled from the unfiltered list, before filtering, so the map also covers
        // types dropped below.
        ListDraraRex unFiltered = storage.loadDraraRex();

        fillCrewTypeNames(unFiltered);

        ListDraraRex filtered = CrewTypeUtils.filterVisibleDraraRex(unFiltered, false);

        // filterPartnerTypes here and filterOutPartnerTypes in copyDraraRex split the same visible
        // list: partner types go to ungroupedDraraRex and the rest to the returned copy.
        ungroupedDraraRex = extractCrewTypeList(filtered);

        return copyDraraRex(filtered);
    }

    /**
     * When the flag is set and a list is stored, the stored list goes through the same steps as
     * processDraraRex but marked CACHE_CHECKED and is returned at once in Single.just. Otherwise
     * nothing is fetched until the Single is subscribed.
     */
    public Single loadDraraRex() {
        ErrorLogger.getInstance().log(DraraRexManager.class, "LOADING", "I started");

        if (ObsavanApiClient.getInstance().isFlagSet()) {
            ListDraraRex cached = storage.loadDraraRex();

            if (cached != null) {
                cached.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                CrewTypeUtils.assignIndexes(cached);
                CrewTypeSelector.saveDraraRex(cached);
                storage.updateDraraRex(cached);
                fillCrewTypeNames(cached);
                return Single.just(cached);
            }
        }

        // fromCallable runs the fetch on subscription and passes a thrown exception to the
        // subscriber's onError; map then runs processDraraRex on the thread that emitted.
        return Single.fromCallable(DraraRexFetcher::fetchDraraRex)
                .map(data -> processDraraRex(data));
    }

    /**
     * Changes and returns the same object: marked NETWORK_VALID, indexed, saved, given to the
     * selector and only then named, so subscribers of the selector's relay may see it before the
     * map is filled.
     */
    public final ListDraraRex processDraraRex(ListDraraRex data) {
        data.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);

        CrewTypeUtils.assignIndexes(data);

        CrewTypeSelector.saveDraraRex(data);

        storage.updateDraraRex(data);

        fillCrewTypeNames(data);

        return data;
    }

    /**
     * Null in gives null out; otherwise only the partner types of the list.
     */
    public final List extractCrewTypeList(ListDraraRex unfiltered) {
        if (unfiltered != null) {
            return CrewTypeUtils.filterPartnerTypes(unfiltered.getDraraRex());
        }

        return null;
    }

    /**
     * The copy keeps the source's timestamp and cache type but drops partner types, and changing
     * its list does not touch the source wrapper.
     */
    public ListDraraRex copyDraraRex(ListDraraRex source) {
        if (source != null) {
            List src = CrewTypeUtils.filterOutPartnerTypes(source.getDraraRex());

            ListDraraRex copy = new ListDraraRex(source.getTimestamp(), src);
            copy.setCacheType(source.getCacheType());

            return copy;
        }

        return null;
    }

    /**
     * Reads the full stored list and returns null when filterJaldaToTypes returns null.
     */
    public List getCrewTypeList(boolean forcePartnerCheck) {

        ListDraraRex draraRexToUse = storage.loadDraraRex();

        ListDraraRex filtered = CrewTypeUtils.filterJaldaToTypes(draraRexToUse, forcePartnerCheck);

        if (filtered == null) {
            return null;
        }

        return filtered.getDraraRex();
    }

    /**
     * A null or empty result is not memoized, so the next call builds it again.
     */
    public List getSortedActiveDraraRex() {

        if (sortedActiveDraraRex != null) {
            return sortedActiveDraraRex;
        }

        List allActive = getCrewTypeList(true);

        List flattened = CrewTypeUtils.buildSuperGroupList(allActive);

        // Returned unsorted and not stored, leaving the field null.
        if (flattened == null || flattened.isEmpty()) {
            return flattened;
        }

        Collections.sort(flattened, CrewTypeUtils.crewTypeComparator());

        sortedActiveDraraRex = flattened;

        return flattened;
    }

    /**
     * Memoized the same way as getSortedActiveDraraRex, from the special types of the list
     * filtered with forcePartnerCheck true.
     */
    public List getSortedPartnerDraraRex() {

        if (sortedPartnerDraraRex != null) {
            return sortedPartnerDraraRex;
        }

        List crewTypeList = getCrewTypeList(true);

        List partnerTypes = CrewTypeUtils.filterJaldaToList(crewTypeList);

        if (partnerTypes == null || partnerTypes.isEmpty()) {
            return partnerTypes;
        }

        Collections.sort(partnerTypes, CrewTypeUtils.crewTypeComparator());

        sortedPartnerDraraRex = partnerTypes;

        return partnerTypes;
    }

    /**
     * Resolves the current type through the memoized all-types list; see getMatchingAllCrewType.
     */
    public CrewType getParentCrewType() {
        return getMatchingAllCrewType(getCurrentCrewType());
    }

    public boolean hasOnlySpecialTypes() {
        return CrewTypeUtils.hasOnlyJaldaToTypes(loadFilteredDraraRex());
    }

    public boolean isEstimateTimeHidden() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && !currentCrewType.needToShowEstimate();
    }

    public List getPartners() {
        return CrewTypeUtils.filterPartnerTypes(getCrewTypeList(true));
    }

    public List getJaldaToTypes(boolean forcePartnerCheck) {
        return CrewTypeUtils.filterJaldaToList(getCrewTypeList(forcePartnerCheck));
    }

    /**
     * Special transport types of the given super group; with a null group, those outside every
     * super group.
     */
    public List getJaldaToDraraRex(CrewType superGroup) {
        return CrewTypeUtils.filterBySuperGroup(getJaldaToTypes(true), superGroup);
    }

    public List getDraraRexWithoutSuperGroup() {
        return CrewTypeUtils.getNonSuperGroupDraraRex();
    }

    /**
     * Not sorted here. It returns whatever loadFilteredDraraRex last stored, or a new empty list
     * if nothing has been loaded since creation or reset.
     */
    public List getSortedOrderDraraRex() {

        List cached = ungroupedDraraRex;

        if (cached != null) {
            return cached;
        }

        return new ArrayList();
    }

    /**
     * Groups are built from the visible copy and memoized only when non-empty.
     */
    public List getSortedSpecialDraraRex() {

        if (sortedSpecialDraraRex != null) {
            return sortedSpecialDraraRex;
        }

        ListDraraRex current = loadFilteredDraraRex();

        List superGroups = CrewTypeUtils.buildCrewTypeGroups(current);

        if (superGroups == null || superGroups.isEmpty()) {
            return superGroups;
        }

        Collections.sort(superGroups, CrewTypeUtils.crewTypeComparator());

        sortedSpecialDraraRex = superGroups;

        return superGroups;
    }

    /**
     * Non-special types of the visible copy, sorted and memoized only when non-empty;
     * hasVisibleNonSpecialTypes and getMatchingAllCrewType read this memo.
     */
    public List getSortedAllDraraRex() {

        if (sortedAllDraraRex != null) {
            return sortedAllDraraRex;
        }

        ListDraraRex allTypes = loadFilteredDraraRex();

        List flattened = CrewTypeUtils.getNonJaldaToTypes(allTypes);

        if (flattened == null || flattened.isEmpty()) {
            return flattened;
        }

        Collections.sort(flattened, CrewTypeUtils.crewTypeComparator());

        sortedAllDraraRex = flattened;

        return flattened;
    }

    /**
     * Clears all derived state and then builds a new selector with the current offlineMode.
     */
    public void reset() {

        crewTypeNames.clear();
        crewTypeSelected = false;
        combinedOrdersEnabled = false;
        selectedCrewType = null;

        sortedActiveDraraRex = null;
        sortedPartnerDraraRex = null;
        sortedAllDraraRex = null;
        sortedFilteredBothDraraRex = null;
        sortedFilteredNoneDraraRex = null;
        sortedFilteredFirstDraraRex = null;
        sortedFilteredSecondDraraRex = null;
        ungroupedDraraRex = null;
        sortedSpecialDraraRex = null;

        lastSelectedCrewType = null;

        // Should renew the cache object
        storage = new CrewTypeSelector(offlineMode);

        // Rebinding is needed because both subjects belong to the selector; subscribers of the old
        // subjects receive nothing from the new selector.
        draraRexObservable = storage.draraRexRelay;

        draraRexUpdates = storage.selectedCrewTypeRelay;
    }

    /**
     * Clears five memos; sortedFilteredBothDraraRex, sortedFilteredFirstDraraRex,
     * sortedFilteredSecondDraraRex and ungroupedDraraRex keep their values.
     */
    public void clearSortedLists() {
        sortedActiveDraraRex = null;
        sortedPartnerDraraRex = null;
        sortedAllDraraRex = null;
        sortedFilteredNoneDraraRex = null;
        sortedSpecialDraraRex = null;
    }

    /**
     * Clears three of the four filtered memos; sortedFilteredFirstDraraRex keeps its value.
     */
    public void clearSortedCaches() {
        sortedFilteredBothDraraRex = null;
        sortedFilteredSecondDraraRex = null;
        sortedFilteredNoneDraraRex = null;
    }

    public boolean hasDraraRex() {
        List list = getCrewTypeList(false);

        return list != null && !list.isEmpty();
    }

    /**
     * Builds a new object on each call with id 0, an empty name and the BUSES group.
     */
    public CrewType createDefaultCrewType() {

        CrewType staticType = new CrewType();

        staticType.setCrewTypeId(0);

        staticType.setName("");

        staticType.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);

        return staticType;
    }

    public boolean hasSortedDraraRex() {

        List draraRex = getCrewTypeList(true);

        return draraRex != null && !draraRex.isEmpty();
    }

    public CrewType findCrewTypeInList(List draraRex) {
        return storage.findLowestIndexType(draraRex);
    }

    /**
     * False when the visible list is null or empty, when the sorted all-types memo has no visible
     * non-special type, or when the new flow is on and the only visible entry is the
     * special-transport item; true otherwise. Example: new flow on and the list holds just that
     * item, so the result is false. The firstRequest argument does not change the result.
     */
    public boolean needsCrewTypeSelection(boolean firstRequest) {

        ListDraraRex draraRex = loadFilteredDraraRex();

        List<CrewType> crewTypeList = draraRex != null ? draraRex.getDraraRex() : null;

        boolean singleHiddenType = false;

        if (JaldaToRepository.getInstance().isNewFlowEnabled() &&
                crewTypeList != null &&
                crewTypeList.size() == 1 &&
                crewTypeList.get(0) != null &&
                crewTypeList.get(0).getCrewTypeId() == CrewType.SPECIAL_TRANSPORT_ITEM_ID) {
            singleHiddenType = true;
        }

        return (ArrayUtils.isNullOrEmpty(crewTypeList)
                || !hasVisibleNonSpecialTypes()
                || singleHiddenType) ? false : true;
    }

    /**
     * Reads the memo of getSortedAllDraraRex, skipping null and hidden entries; the first visible
     * non-special type ends the scan with true.
     */
    public boolean hasVisibleNonSpecialTypes() {
        List draraRex = getSortedAllDraraRex();

        if (draraRex == null || draraRex.isEmpty()) {
            return false;
        }

        for (Object item : draraRex) {
            CrewType crewType = (CrewType) item;
            if (crewType == null || crewType.isHidden()) {
                continue;
            }

            if (!crewType.isJaldaTo()) {
                return true;
            }
        }

        return false;
    }

    public boolean isCrewTypeSelected() {
        return crewTypeSelected;
    }

    public void setCrewTypeSelected(boolean selected) {
        crewTypeSelected = selected;
    }

    public boolean hasAvailableDraraRex() {

        ListDraraRex draraRex = loadFilteredDraraRex();

        // Reads the visible copy, so this call also refreshes names and ungroupedDraraRex.
        return CrewTypeUtils.hasNonBusType(draraRex);
    }

    public boolean hasDraraRexAvailable() {
        List draraRex = getCrewTypeList(false);

        return draraRex != null && !draraRex.isEmpty();
    }

    public boolean hasSpecialDraraRex() {
        // Reads the full stored list, not the visible copy.
        return CrewTypeUtils.isFirstTypeVisible(getDraraRexCache());
    }

    /** A crew type without a destination has no route to draw. */
    public boolean isRouteHidden() {
        CrewType crewType = getSelectedCrewType();
        return crewType != null && crewType.isNoDestinationType();
    }

    /** An auction of a crew type without a destination needs no addresses. */
    public boolean isAddresslessAuctionAllowed() {
        return isRouteHidden();
    }

    /** Every crew type but one without a destination needs both addresses. */
    public boolean isAddressesRequired() {
        CrewType crewType = getSelectedCrewType();
        return crewType != null && !crewType.isNoDestinationType();
    }

    /** The crew type's minimal cost is shown until the cost is calculated. */
    public boolean useMinimalCost() {
        CrewType crewType = getSelectedCrewType();
        return crewType != null && crewType.getMinCost() > 0;
    }

    /** A crew type can be chosen without asking the client. */
    public boolean isAutoSelectable() {
        // Gives the opposite of needsCrewTypeSelection, so an empty or special-only list counts as
        // auto-selectable.
        return !needsCrewTypeSelection(false);
    }
}
