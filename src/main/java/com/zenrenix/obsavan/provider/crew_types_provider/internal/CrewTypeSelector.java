/*
 * Chooses and publishes the current crew type from the crew type list (ListDraraRex) kept in
 * DataStorage. applyDraraRex is the main selection path: the constructor runs it on the cached
 * list, and updateDraraRex saves a new list and runs it again. It tries to restore JaldaTo, then
 * the id saved under "PreferdeCrewGroupType", then a lowest-index pick, and falls back to a
 * FakeCrewType placeholder. Selections in this class go through setSelectedCrewType, which saves
 * the id, sets currentCrewType and emits a (previous id, new id) pair. resolveCrewType,
 * updateSelectedCrewType and applyDefaultCrewGroup apply the client's crew group filter and
 * default group from ClientInfo.
 */
package com.zenrenix.obsavan.provider.crew_types_provider.internal;

import app.order.OrderFacade;

import android.util.Pair;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;

import app.drararex.DraraRexManager;
import app.preferences.AppPreferences;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.utils.ArrayUtils;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;
import storage.DataStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class CrewTypeSelector {

    /**
     * Raw-typed relay. setSelectedCrewType pushes an android Pair of (saved preferred id before
     * the change, newly selected id) onto it.
     */
    public BehaviorSubject selectedCrewTypeRelay = BehaviorSubject.create();
    /**
     * Receives the unfiltered list, and only after selection has been applied: from the
     * constructor when the cache is non-null, and from updateDraraRex.
     */
    public BehaviorSubject draraRexRelay = BehaviorSubject.create();
    /**
     * Assigned through setSelectedCrewType, including during construction. Outside code can read
     * it through getCurrentCrewType.
     */
    public CrewType currentCrewType;
    /**
     * When true, resolveCrewType and updateSelectedCrewType choose the entry whose id equals
     * ClientInfo's default crew group before their final fallback.
     */
    public boolean preferDefaultGroup = true;

    /**
     * Makes findPreferredType take the first non-null entry. It also lets the saved-id step in
     * applyDraraRex accept hidden, bus, DralaRix, delivery or partner types.
     */
    public boolean allowHidden = false;

    /**
     * applyDraraRex resets allowHidden to false on its normal exit, so the constructor argument
     * usually affects only this first application. A null cache ends in a FakeCrewType selection.
     */
    public CrewTypeSelector(boolean allowHidden) {
        // Must be assigned before applyDraraRex runs, because both the saved-id check and
        // findPreferredType read it.
        this.allowHidden = allowHidden;
        ListDraraRex cachedTypes = loadDraraRex();
        // The false here reaches resolveCrewType as isSimpleOrder, so a type listed in the crew
        // group filter is kept as it is.
        applyDraraRex(CrewTypeUtils.filterVisibleDraraRex(cachedTypes, false), false);
        if (cachedTypes != null) draraRexRelay.onNext(cachedTypes);
    }

    /**
     * A null or empty list counts as all hidden, and null entries are ignored. For example,
     * [hidden A, null] gives true.
     */
    public static boolean isAllHidden(List<CrewType> list) {
        if (list == null || list.isEmpty()) return true;
        for (CrewType ct : list) {
            if (ct != null && !ct.isHidden()) return false;
        }
        return true;
    }

    /**
     * Writes to the same DataStorage slot that loadDraraRex reads. Unlike updateDraraRex, it
     * neither reapplies the selection nor emits on draraRexRelay.
     */
    public static void saveDraraRex(ListDraraRex list) {
        DataStorage.getInstance().setCurrentDraraRex(list);
    }


    /**
     * True when the current selection is the placeholder even though the filtered stored list has
     * types. updateSelectedCrewType uses this to force a reselection regardless of the client's
     * filter settings.
     */
    public final boolean hasFakeSelectionWithTypes() {
        CrewType current = getCurrentCrewType();
        ListDraraRex stored = CrewTypeUtils.filterVisibleDraraRex(loadDraraRex(), false);
        List<CrewType> types = stored != null ? stored.getDraraRex() : new ArrayList<>();
        return current instanceof FakeCrewType && !types.isEmpty();
    }

    /**
     * The search covers only the list after filterJaldaToTypes. It returns null when the
     * id is absent or nothing is stored.
     */
    public final CrewType findCrewTypeById(int crewTypeId) {
        ListDraraRex stored = CrewTypeUtils.filterJaldaToTypes(
                loadDraraRex(), false);
        List<CrewType> types = stored != null ? stored.getDraraRex() : new ArrayList<>();

        if (!ArrayUtils.isNullOrEmpty(types)) {
            for (CrewType ct : types) {
                if (ct != null && ct.getCrewTypeId() == crewTypeId) {
                    return ct;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null delivery type in list order, or null when the list is null, empty
     * or has none.
     */
    public final CrewType findDeliveryType(List<CrewType> draraRex) {
        if (draraRex == null || draraRex.isEmpty()) return null;
        for (CrewType ct : draraRex) {
            if (ct != null && ct.isDeliveryType()) return ct;
        }
        return null;
    }

    /**
     * With allowHidden set, returns the first non-null entry whatever its kind or index. Otherwise
     * it returns the lowest getIndex among entries that are not delivery, partner, bus or
     * DralaRix; hidden entries are not excluded here. Ties keep the earlier entry because the
     * comparison is strict. For example, indexes [3 delivery, 5, 2] give the index-2 entry.
     */
    public final CrewType findPreferredType(List<CrewType> draraRex) {
        CrewType lowestIndexType = null;
        if (draraRex != null && !draraRex.isEmpty()) {
            for (CrewType ct : draraRex) {
                if (ct != null) {
                    if (allowHidden) {
                        lowestIndexType = ct;
                        break;
                    } else {
                        if (!ct.isDeliveryType()
                                && !ct.isPartnerType()
                                && !ct.isBusType()
                                && !ct.isDralaRix()) {
                            if (lowestIndexType == null || lowestIndexType.getIndex() > ct.getIndex()) {
                                lowestIndexType = ct;
                            }
                        }
                    }
                }
            }
        }
        return lowestIndexType;
    }

    /**
     * Same strict lowest-index pick, but with no type filtering. With equal indexes the first
     * entry in the list wins.
     */
    public CrewType findLowestIndexType(List<CrewType> draraRex) {
        CrewType lowestIndexType = null;
        if (draraRex != null && !draraRex.isEmpty()) {
            for (CrewType ct : draraRex) {
                if (lowestIndexType == null || lowestIndexType.getIndex() > ct.getIndex()) {
                    lowestIndexType = ct;
                }
            }
        }
        return lowestIndexType;
    }

    public ListDraraRex loadDraraRex() {
        return DataStorage.getInstance().getCurrentDraraRex();
    }

    /**
     * Returns -1 for an empty saved value, and also for an unparsable one after logging it. For
     * example, "42" gives 42 and "abc" gives -1. setSelectedCrewType stores "-1" for the
     * placeholder, so that reads back as -1 too.
     */
    public final int getPreferredCrewGroupType() {
        String lastSelectedGroupId = AppPreferences.getString("PreferdeCrewGroupType");
        if (lastSelectedGroupId.equalsIgnoreCase(""))
            return -1;
        int savedCrewTypeId = -1;
        try {
            savedCrewTypeId = Integer.parseInt(lastSelectedGroupId);
        } catch (NumberFormatException ex) {
            ErrorLogger.getInstance().log(ex);
        }
        return savedCrewTypeId;
    }

    public CrewType getCurrentCrewType() {
        return this.currentCrewType;
    }

    /**
     * A null input gives a new placeholder. With no ClientInfo, the filter off, or a default group
     * of 0 or less, the input is returned unchanged. It is also kept when the filter list is empty
     * or contains its id, but only if isSimpleOrder is false. A null filter list skips that keep
     * step. Otherwise the result comes from the filtered stored list: the service's selection,
     * then the default group, then the lowest index, else a placeholder.
     */
    public final CrewType resolveCrewType(CrewType crewType, boolean isSimpleOrder) {
        if (crewType == null) {
            return new FakeCrewType();
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return crewType;
        }

        if (!clientInfo.isUseCrewGroupsFilter())
            return crewType;

        int defaultCrewGroupId = clientInfo.getDefaultCrewGroup();
        if (defaultCrewGroupId <= 0)
            return crewType;

        if (clientInfo.getCrewGroupsFilter() != null) {
            List<Integer> crewGroupIds = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
            if ((crewGroupIds.isEmpty() || crewGroupIds.contains(crewType.getCrewTypeId())) && !isSimpleOrder) {
                return crewType;
            }
        }

        ListDraraRex stored = CrewTypeUtils.filterVisibleDraraRex(loadDraraRex(), false);
        if (stored == null) {
            return new FakeCrewType();
        }

        List<CrewType> draraRex = Collections.unmodifiableList(stored.getDraraRex());
        if (draraRex.isEmpty()) {
            return new FakeCrewType();
        }

        CrewType selectedFromService = DraraRexManager.getInstance().getSelectedCrewType();
        // Uses contains, so the service's choice is taken only when it equals an entry of the
        // filtered list.
        if (selectedFromService != null && draraRex.contains(selectedFromService)) {
            return selectedFromService;
        }

        if (preferDefaultGroup) {
            for (CrewType ct : draraRex) {
                if (ct != null && ct.getCrewTypeId() == defaultCrewGroupId) {
                    return ct;
                }
            }
        }

        CrewType bestCrewType = findLowestIndexType(draraRex);
        return bestCrewType != null ? bestCrewType : new FakeCrewType();
    }

    public final boolean isCurrentHidden() {
        CrewType current = getCurrentCrewType();
        return current != null && current.isHidden();
    }

    /**
     * Does nothing without ClientInfo or in JaldaTo mode. Otherwise it goes on only when the
     * filter is on, or the placeholder is selected while types exist, or the current type is
     * hidden. The last two conditions also let it go past a default group id of 0 or less.
     */
    public void updateSelectedCrewType() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) return;

        if (JaldaToRepository.getInstance().isJaldaToMode()) return;

        if (!clientInfo.isUseCrewGroupsFilter() && !hasFakeSelectionWithTypes() && !isCurrentHidden())
            return;

        int defaultCrewGroupId = clientInfo.getDefaultCrewGroup();
        if (defaultCrewGroupId <= 0 && !hasFakeSelectionWithTypes() && !isCurrentHidden()) {
            return;
        }

        // Passes true to the filter, unlike resolveCrewType and applyDefaultCrewGroup, which pass
        // false.
        ListDraraRex stored = CrewTypeUtils.filterVisibleDraraRex(loadDraraRex(), true);
        if (stored == null) {
            setSelectedCrewType(new FakeCrewType());
            return;
        }

        List<CrewType> draraRex = Collections.unmodifiableList(stored.getDraraRex());
        if (draraRex.isEmpty()) {
            setSelectedCrewType(new FakeCrewType());
            return;
        }

        CrewType selectedFromService = DraraRexManager.getInstance().getSelectedCrewType();
        if (selectedFromService != null && draraRex.contains(selectedFromService)) {
            setSelectedCrewType(selectedFromService);
            return;
        }

        if (preferDefaultGroup) {
            for (CrewType ct : draraRex) {
                if (ct != null && ct.getCrewTypeId() == defaultCrewGroupId) {
                    setSelectedCrewType(ct);
                    return;
                }
            }
        }

        // Unlike resolveCrewType, the final fallback is the first entry in list order, not the
        // lowest index.
        setSelectedCrewType(draraRex.get(0));
    }

    public void setAllowHidden(boolean allowHidden) {
        this.allowHidden = allowHidden;
    }

    /**
     * Null input is ignored entirely: nothing is stored, reselected or emitted. The raw list is
     * stored before filtering, so lookups based on loadDraraRex, such as findCrewTypeById, see
     * every entry. isSimpleOrdersOnly is checked first, so when both modes are on the visible
     * filter is used.
     */
    public void updateDraraRex(ListDraraRex draraRex) {
        if (draraRex != null) {
            DataStorage.getInstance().setCurrentDraraRex(draraRex);
            if (ApplicationProvider.getInstance().isSimpleOrdersOnly()) {
                applyDraraRex(CrewTypeUtils.filterVisibleDraraRex(draraRex, true), false);
            } else if (ApplicationProvider.getInstance().isSpecialMode()) {
                applyDraraRex(CrewTypeUtils.filterJaldaToTypes(draraRex, true), false);
            } else {
                applyDraraRex(CrewTypeUtils.filterVisibleDraraRex(draraRex, true), false);
            }
            draraRexRelay.onNext(draraRex);
        }
    }

    /**
     * crewType must be non-null because its id is read. The previous id is read before being
     * overwritten so that the emitted pair holds both values. The placeholder is saved as "-1",
     * which matches the "none" value of getPreferredCrewGroupType.
     */
    public void setSelectedCrewType(CrewType crewType) {
        int previousPreferredCrewTypeId = getPreferredCrewGroupType();
        if (crewType instanceof FakeCrewType) {
            AppPreferences.putString("PreferdeCrewGroupType", "-1");
        } else {
            AppPreferences.putString("PreferdeCrewGroupType", String.valueOf(crewType.getCrewTypeId()));
        }
        currentCrewType = crewType;
        selectedCrewTypeRelay.onNext(new Pair<Integer, Integer>(previousPreferredCrewTypeId, crewType.getCrewTypeId()));
    }

    public void applyDraraRex(ListDraraRex stored, boolean preferDefaultGroupOnStartAppliance) {
        CrewType crewType = new FakeCrewType();
        if (stored != null) {
            List<CrewType> original = stored.getDraraRex();
            // Read before any setSelectedCrewType call in this method replaces the saved id.
            int preferredCrewTypeGroupId = getPreferredCrewGroupType();
            if (original != null && original.size() > 0) {
                List<CrewType> draraRex;
                // With several entries, hidden ones are dropped unless all are hidden: [hidden A,
                // B] gives [B], while [hidden A, hidden B] keeps both. A single-entry list is
                // copied as it is, even if that entry is hidden.
                if (original.size() > 1) {
                    draraRex = new ArrayList<>(original.size());
                    boolean isAllHidden = isAllHidden(original);
                    for (CrewType crew : original) {
                        if (crew != null && (!crew.isHidden() || isAllHidden)) {
                            draraRex.add(crew);
                        }
                    }
                } else {
                    draraRex = new ArrayList<>(original);
                }
                // The saved id is looked up in the stored list filtered by
                // filterJaldaToTypes, not in draraRex.
                CrewType preferredCrewType = findCrewTypeById(preferredCrewTypeGroupId);
                // Taken when the saved id is SPECIAL_TRANSPORT_ITEM_ID or the saved type is
                // JaldaTo. If the client can use JaldaTo and the list has a JaldaTo entry, it
                // restores the saved type or creates a new JaldaTo type and returns early,
                // skipping the allowHidden reset at the end. Otherwise it clears the JaldaTo
                // selection and skips the saved-id step below.
                if (preferredCrewTypeGroupId == CrewType.SPECIAL_TRANSPORT_ITEM_ID || (preferredCrewType != null && preferredCrewType.isJaldaTo())) {
                    ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
                    if (clientInfo != null && clientInfo.canUseJaldaTo() && hasJaldaTo(stored)) {
                        if (JaldaToRepository.getInstance().shouldRestoreJaldaTo() && preferredCrewType != null) {
                            JaldaToRepository.getInstance().setJaldaToSelected(true);
                            setSelectedCrewType(preferredCrewType);
                            return;
                        } else {
                            CrewType specialType = CrewTypeUtils.createJaldaToType();
                            JaldaToRepository.getInstance().setJaldaToSelected(true);
                            setSelectedCrewType(specialType);
                            return;
                        }
                    } else {
                        JaldaToRepository.getInstance().setJaldaToSelected(false);
                    }
                } else if (preferredCrewTypeGroupId != -1 && (!ApplicationProvider.getInstance().isSpecialMode() || ApplicationProvider.getInstance().isSimpleOrdersOnly())) {
                    for (CrewType ct : draraRex) {
                        if (ct.getCrewTypeId() == preferredCrewTypeGroupId) {
                            if (!ct.isJaldaTo()
                                    && (!ct.isHidden() || (ct.isHidden() && allowHidden))
                                    && (!ct.isBusType() || (ct.isBusType() && allowHidden))
                                    && (!ct.isDralaRix() || (ct.isDralaRix() && allowHidden))
                                    && (!ct.isDeliveryType() || (ct.isDeliveryType() && allowHidden))
                                    && (!ct.isPartnerType() || (ct.isPartnerType() && allowHidden))) {
                                CrewType resolvedCrewType = resolveCrewType(ct, preferDefaultGroupOnStartAppliance);
                                setSelectedCrewType(resolvedCrewType);
                                OrderFacade.getInstance().setYesFlag(ct.isDeliveryType());
                                return;
                            }
                        }
                    }
                }
                // Generic pick, used outside JaldaTo mode and outside special mode (or when simple
                // orders only is on).
                if (!JaldaToRepository.getInstance().isJaldaToMode() && (!ApplicationProvider.getInstance().isSpecialMode() || ApplicationProvider.getInstance().isSimpleOrdersOnly())) {
                    CrewType lowestIndexCrewType = findPreferredType(draraRex);
                    // With allowHidden set, findPreferredType can return a JaldaTo entry. It is
                    // replaced by the first non-JaldaTo entry of a freshly filtered stored list.
                    // If there is none, the JaldaTo choice stays and the createJaldaToType branch
                    // below selects it.
                    if (lowestIndexCrewType != null && lowestIndexCrewType.isJaldaTo()) {
                        ListDraraRex stored2 = CrewTypeUtils.filterVisibleDraraRex(loadDraraRex(), true);
                        List<CrewType> draraRex2 = stored2 != null ? stored2.getDraraRex() : new ArrayList<>();
                        for (CrewType ct : draraRex2) {
                            if (ct != null && !ct.isJaldaTo()) {
                                lowestIndexCrewType = ct;
                                break;
                            }
                        }
                    }
                    // Used only when findPreferredType found nothing, for example when the list
                    // has only delivery, partner and bus types. This pick bypasses resolveCrewType
                    // and leaves the yes flag alone.
                    CrewType deliveryCrewType = findDeliveryType(draraRex);
                    if (lowestIndexCrewType != null) {
                        if (!lowestIndexCrewType.isJaldaTo()) {
                            CrewType resolvedCrewType = resolveCrewType(lowestIndexCrewType, preferDefaultGroupOnStartAppliance);
                            setSelectedCrewType(resolvedCrewType);
                            OrderFacade.getInstance().setYesFlag(lowestIndexCrewType.isDeliveryType());
                        } else {
                            CrewType specialType = CrewTypeUtils.createJaldaToType();
                            setSelectedCrewType(specialType);
                            JaldaToRepository.getInstance().setJaldaToSelected(true);
                        }
                    } else if (deliveryCrewType != null) {
                        setSelectedCrewType(deliveryCrewType);
                    } else {
                        setSelectedCrewType(crewType);
                    }
                } else {
                    // In JaldaTo mode or special mode, only a JaldaTo entry at the front of the
                    // list is selected; anything else leaves the placeholder.
                    if (draraRex.get(0).isJaldaTo()) {
                        setSelectedCrewType(resolveCrewType(draraRex.get(0), preferDefaultGroupOnStartAppliance));
                    } else {
                        setSelectedCrewType(crewType);
                    }
                }
            } else {
                setSelectedCrewType(crewType);
                JaldaToRepository.getInstance().setJaldaToSelected(false);
            }
        } else {
            setSelectedCrewType(crewType);
            JaldaToRepository.getInstance().setJaldaToSelected(false);
        }
        this.allowHidden = false;
    }

    /**
     * Null-safe; returns true at the first JaldaTo entry.
     */
    public final boolean hasJaldaTo(ListDraraRex stored) {
        if (stored == null) return false;
        List<CrewType> draraRex = stored.getDraraRex();
        if (draraRex == null || draraRex.isEmpty()) return false;
        for (CrewType ct : draraRex) {
            if (ct != null && ct.isJaldaTo()) return true;
        }
        return false;
    }

    /**
     * Moves the selection to the client's default group when the current type is not in the filter
     * list. An empty filter list does not keep the current type, unlike resolveCrewType.
     * currentCrewType must be non-null because its id is read. After selecting the placeholder or
     * the default group, it re-emits clientInfo on ClientInfoManager's storage.
     */
    public void applyDefaultCrewGroup() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) return;

        if (!clientInfo.isUseCrewGroupsFilter())
            return;


        CrewType currentCrewType = getCurrentCrewType();

        if (clientInfo.getCrewGroupsFilter() != null) {
            List<Integer> crewGroupIds = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
            if (crewGroupIds.contains(currentCrewType.getCrewTypeId())) {
                return;
            }
        }

        int defaultCrewGroupId = clientInfo.getDefaultCrewGroup();
        if (defaultCrewGroupId <= 0)
            return;

        ListDraraRex stored = CrewTypeUtils.filterVisibleDraraRex(loadDraraRex(), false);
        if (stored == null) {
            setSelectedCrewType(new FakeCrewType());
            ClientInfoManager.getInstance().getStorage().onNext(clientInfo);
            return;
        }

        List<CrewType> draraRex = Collections.unmodifiableList(stored.getDraraRex());
        if (draraRex.isEmpty()) {
            setSelectedCrewType(new FakeCrewType());
            ClientInfoManager.getInstance().getStorage().onNext(clientInfo);
            return;
        }

        // Keeps a JaldaTo special selection while the list still has a JaldaTo entry, so the
        // default group does not replace it.
        if (currentCrewType.getCrewTypeId() == CrewType.SPECIAL_TRANSPORT_ITEM_ID && clientInfo.canUseJaldaTo()) {
            for (CrewType ct : draraRex) {
                if (ct != null && ct.isJaldaTo()) {
                    return;
                }
            }
        }

        // If the default id is not in the list, the method returns without changing the selection
        // or re-emitting.
        for (CrewType ct : draraRex) {
            if (ct != null && ct.getCrewTypeId() == defaultCrewGroupId) {
                setSelectedCrewType(ct);
                ClientInfoManager.getInstance().getStorage().onNext(clientInfo);
                return;
            }
        }
    }
}
