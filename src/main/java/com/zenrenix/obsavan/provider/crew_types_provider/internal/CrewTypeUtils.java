/*
 * Static helpers that test, filter, group, order and select crew types held in a ListDraraRex. The
 * predicate methods scan a list for delivery, bus, JaldaTo, hidden or group-property flags. The
 * filter methods build new lists, or new ListDraraRex objects that keep the source timestamp and
 * cache type. The selected city from VtmCityManager and the client's crew group filter from
 * ClientInfoManager decide what filterVisibleDraraRex and filterJaldaToTypes keep, and available
 * JaldaTo types are folded into one synthetic entry. Super groups are synthesised from member
 * names, and compareDraraRex orders them by member indexes, so assignIndexes has to run before
 * sorting; applyDefaultCrewType and selectJaldaToIfAvailable pass their choice to
 * DraraRexManager.selectCrewType.
 */
package com.zenrenix.obsavan.provider.crew_types_provider.internal;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.ApiVersion;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.FakeCitiInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;

import app.drararex.DraraRexManager;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Declared abstract and holds only static methods, so it is not instantiated directly; any state
 * comes from the manager singletons it calls.
 */
public abstract class CrewTypeUtils {
    // True when the list is not empty and every non-null type is a delivery type
    public static boolean hasOnlyDeliveryTypes(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return false;
        }
        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return false;
        }
        for (CrewType type : listTypes) {
            // Null entries are skipped rather than failing the check, so a non-empty list holding
            // only nulls yields true.
            if (type != null && !type.isDeliveryType()) {
                return false;
            }
        }
        return true;
    }

    // True when the list is not empty and every non-null type is special transport
    public static boolean hasOnlyJaldaToTypes(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return false;
        }
        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return false;
        }
        for (CrewType type : listTypes) {
            // As with delivery types, nulls are ignored: a list of [null, JaldaTo type] counts as
            // JaldaTo only.
            if (type != null && !type.isJaldaTo()) {
                return false;
            }
        }
        return true;
    }

    // True when some non-null type is not special transport
    public static boolean hasNonJaldaToType(ListDraraRex listDraraRex) {
        // No emptiness check is needed here: an empty list never enters the loop and so gives
        // false, the same answer as a null list.
        if (listDraraRex == null || listDraraRex.getDraraRex() == null) {
            return false;
        }
        for (CrewType type : listDraraRex.getDraraRex()) {
            if (type != null && !type.isJaldaTo()) {
                return true;
            }
        }
        return false;
    }

    // True when some non-null type is not a bus type
    public static boolean hasNonBusType(ListDraraRex listDraraRex) {
        // Returns at the first non-null type whose bus flag is false; a list of only nulls or only
        // bus types gives false.
        if (listDraraRex == null || listDraraRex.getDraraRex() == null) {
            return false;
        }
        for (CrewType type : listDraraRex.getDraraRex()) {
            if (type != null && !type.isBusType()) {
                return true;
            }
        }
        return false;
    }

    // True when some non-null type is visible, so that it may be chosen
    public static boolean hasAllowedType(ListDraraRex listDraraRex) {
        if (listDraraRex == null || listDraraRex.getDraraRex() == null) {
            return false;
        }
        for (CrewType type : listDraraRex.getDraraRex()) {
            if (type != null && !type.isHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only position 0 is inspected, so a null or hidden first entry gives false even when later
     * entries are visible.
     */
    public static boolean isFirstTypeVisible(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return false;
        }
        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return false;
        }
        CrewType type = listTypes.get(0);
        if (type != null && !type.isHidden()) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first non-null type that is normal, in a super group or delivery; a list where
     * no entry has any of these three flags gives false.
     */
    public static boolean hasNormalOrSuperGroupOrDeliveryType(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return false;
        }
        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return false;
        }
        for (CrewType type : listTypes) {
            if (type != null && (type.isNormalType() || type.isInSuperGroup() || type.isDeliveryType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With includeHidden, a hidden type counts whatever its other flags are; without it, only
     * normal or super-group types count, hidden or not.
     */
    public static boolean hasSelectableType(ListDraraRex listDraraRex, boolean includeHidden) {
        if (listDraraRex == null) {
            return false;
        }
        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return false;
        }
        for (CrewType type : listTypes) {
            if (includeHidden) {
                if (type != null && (type.isNormalType() || type.isInSuperGroup() || type.isHidden())) {
                    return true;
                }
            } else if (type != null && (type.isNormalType() || type.isInSuperGroup())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when either type is null. Two super groups are ordered by the index of their first
     * member. Any other pair is ordered by its own list indexes, but only when at least one side
     * has no group property. Comparing can write the member index back onto both types.
     */
    public static int compareDraraRex(CrewType th, CrewType other) {
        if (th == null || other == null) {
            return 0;
        }
        CrewType.CrewGroupProperties oneGroup = th.getCrewGroupProperties();
        CrewType.CrewGroupProperties twoGroup = other.getCrewGroupProperties();
        if (oneGroup == CrewType.CrewGroupProperties.SUPER_GROUP && twoGroup == CrewType.CrewGroupProperties.SUPER_GROUP) {
            int oneName = th.getFirstUsualCrewGroupIdx();
            int twoName = other.getFirstUsualCrewGroupIdx();

            // -1 marks an index not yet resolved on either side; then both groups are looked up
            // again. Example: cached 3 and -1, lookup gives first members with indexes 2 and 5,
            // both are stored and the result is negative.
            if (oneName == -1 || twoName == -1) {
                List<CrewType> listOne = DraraRexManager.getInstance().getDraraRexForGroup(th);
                List<CrewType> listTwo = DraraRexManager.getInstance().getDraraRexForGroup(other);

                if (!listOne.isEmpty() && !listTwo.isEmpty()) {
                    CrewType oneFirstUsualCrewType = listOne.get(0);
                    CrewType twoFirstUsualCrewType = listTwo.get(0);

                    th.setFirstUsualCrewGroupIdx(oneFirstUsualCrewType.getIndex());
                    other.setFirstUsualCrewGroupIdx(twoFirstUsualCrewType.getIndex());
                    oneName = oneFirstUsualCrewType.getIndex();
                    twoName = twoFirstUsualCrewType.getIndex();

                    return Integer.compare(oneName, twoName);
                } else {
                    // If either group has no members, the pair compares equal and nothing is
                    // stored, so the lookup repeats on the next comparison.
                    return 0;
                }
            } else {
                return Integer.compare(oneName, twoName);
            }
        } else {
            // A super group against a normal type, or two non-super types, ties whenever both
            // carry a group property; list indexes decide only when one property is null.
            if (oneGroup != null && twoGroup != null) {
                return 0;
            } else {
                return Integer.compare(th.getIndex(), other.getIndex());
            }
        }
    }

    /**
     * Always returns a new list, empty for null or empty input; nulls and partner types are
     * dropped. Each element is cast to CrewType, so other element types throw ClassCastException.
     */
    public static List filterOutPartnerTypes(List list) {
        List filtered = new ArrayList();

        if (list == null || list.isEmpty()) return filtered;

        for (Object item : list) {
            CrewType crewType = (CrewType) item;
            if (crewType != null && !crewType.isPartnerType()) {
                filtered.add(crewType);
            }
        }
        return filtered;
    }

    /**
     * Acts only when no type is current or the current one is JaldaTo; a current non-JaldaTo type
     * is left selected. The argument replaces a filtered list that holds a single JaldaTo entry.
     * The first non-JaldaTo type whose id equals the client's default crew group is preferred;
     * otherwise the list's first entry, or a FakeCrewType when nothing is current, is selected.
     */
    public static void applyDefaultCrewType(CrewType list) {
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        if (crewType != null && !crewType.isJaldaTo()) {
            return;
        }

        ListDraraRex listDraraRex = DraraRexManager.getInstance().loadFilteredDraraRex();

        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();

        // Stays 0 when there is no client or the client does not use the crew groups filter, so
        // the loop below can then only match a type with id 0.
        int defaultCrewGroupId = 0;
        if (clientInfo != null && clientInfo.isUseCrewGroupsFilter()){
            defaultCrewGroupId = clientInfo.getDefaultCrewGroup();
        }

        // The early returns come after the client lookup, so nothing is selected when the filtered
        // list is missing or empty.
        if (listDraraRex == null) return;

        List<CrewType> draraRex = listDraraRex.getDraraRex();

        if (draraRex == null || draraRex.isEmpty()) return;

        // The list taken from listDraraRex is cleared and refilled in place, so the given type
        // takes the place of a lone JaldaTo entry before a candidate is chosen.
        if (draraRex.size() == 1 && draraRex.get(0) != null && draraRex.get(0).isJaldaTo()) {
            draraRex.clear();
            draraRex.add(list);
        }
        CrewType candidate = DraraRexManager.getInstance().getCurrentCrewType();
        // At this point the current type is null or JaldaTo; a JaldaTo one is swapped for the
        // first list entry, which after the step above may be the argument.
        if (candidate != null && candidate.isJaldaTo()) candidate = draraRex.get(0);

        // With no current type the FakeCrewType placeholder is used unless the loop finds the
        // default group.
        if (candidate == null) candidate = new FakeCrewType();

        for (CrewType crewType1 : draraRex) {
            if (crewType1 != null && !crewType1.isJaldaTo()) {
                // Example: default group 4 and non-JaldaTo ids [2, 4] selects the type with id 4;
                // with [2, 5] the earlier candidate stays.
                if (crewType1.getCrewTypeId().intValue() == defaultCrewGroupId) {
                    candidate = crewType1;
                    break;
                }
            }
        }

        DraraRexManager.getInstance().selectCrewType(candidate);
    }

    /**
     * Needs a client allowed to use JaldaTo and a non-empty crew type list from the manager;
     * multi-stop is then switched on in JaldaToRepository before a fresh JaldaTo type is selected.
     * Otherwise it does nothing.
     */
    public static void selectJaldaToIfAvailable() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null && client.canUseJaldaTo()) {
            List types = DraraRexManager.getInstance().getCrewTypeList(false);
            if (types != null && !types.isEmpty()) {
                JaldaToRepository.getInstance().setMultiStop(true);
                DraraRexManager.getInstance().selectCrewType(createJaldaToType());
            }
        }
    }

    /**
     * Counts non-null types available in the city and is true only for exactly one. Example: three
     * types with one matching gives true, two matching gives false, and null or empty input gives
     * false.
     */
    public static boolean hasSingleCrewTypeInCity(List types, CityInfo selectedCity) {
        if (types == null || types.isEmpty()) {
            return false;
        } else {
            int availableCount = 0;

            CrewType type;
            // The count is added in the update clause, which runs after the body has read the next
            // type, so each element is tested once, right after it is fetched.
            for (Iterator iterator = types.iterator(); iterator.hasNext(); availableCount += type != null && isAvailableInCity(selectedCity, type) ? 1 : 0) {
                type = (CrewType) iterator.next();
            }

            return availableCount == 1;
        }
    }

    /**
     * Matches on equal name and equal id. A null list or a null item yields true, so callers that
     * add only when absent add nothing. Synthetic super groups share one id, so for them the name
     * alone decides.
     */
    public static boolean containsCrewType(List list, CrewType newItem) {
        if (list == null || newItem == null) return true;
        for (Object item : list) {
            CrewType crewType = (CrewType) item;

            if (crewType != null && crewType.getName().equals(newItem.getName()) && crewType.getCrewTypeId().equals(newItem.getCrewTypeId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isJaldaToAllowed(ClientInfo clientInfo, CrewType crewType) {
        return crewType != null
                && clientInfo != null
                && clientInfo.canUseJaldaTo()
                && crewType.isJaldaTo();
    }

    /**
     * Each call builds a new synthetic super group named from the usual_super_groups_default
     * string resource. It is inserted at position 0 when named super groups and ungrouped types
     * both exist.
     */
    public static CrewType createUsualSuperGroup(boolean jaldaTo) {
        CrewType superGroup = new CrewType();
        superGroup.setCrewGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
        superGroup.setName(ObsavanApplication.instance().getString(R.string.usual_super_groups_default));
        // synthetic id used for super groups
        superGroup.setCrewTypeId(CrewType.SUPER_GROUP_ITEM_ID);
        superGroup.setJaldaTo(jaldaTo);
        return superGroup;
    }

    /**
     * Copies the child's super group name and JaldaTo flag. Every such group shares
     * SUPER_GROUP_ITEM_ID, so only the name tells two groups apart.
     */
    public static CrewType createSuperGroupFor(CrewType child) {
        CrewType superGroup = new CrewType();
        superGroup.setCrewGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
        superGroup.setName(child.getSuperGroupName());
        superGroup.setCrewTypeId(CrewType.SUPER_GROUP_ITEM_ID);
        superGroup.setJaldaTo(child.isJaldaTo());
        return superGroup;
    }

    /**
     * Returns the input itself when it is null or empty. Otherwise it builds a new ListDraraRex
     * with the same timestamp and cache type, holding the non-JaldaTo types available in the city,
     * plus at most one synthetic JaldaTo entry at the end. A missing selected city becomes
     * FakeCitiInfo, which isAvailableInCity accepts for every type.
     */
    public static ListDraraRex filterVisibleDraraRex(ListDraraRex result, boolean auto_mode) {
        if (result != null && result.getDraraRex() != null && !result.getDraraRex().isEmpty()) {
            CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
            if (selectedCity == null) {
                selectedCity = new FakeCitiInfo();
            }

            List<CrewType> draraRex = result.getDraraRex();
            List<CrewType> filteredDraraRex = new ArrayList<>();
            // The size feeds allowHidden: hidden types are kept when the list has one entry,
            // exactly one type is available in the city, no visible type is available, or
            // auto_mode is set. Example: three types, two visible in the city and not auto mode,
            // so hidden types are dropped.
            int crewTypeSize = draraRex.size();

            // Hidden types are shown in auto mode or when nothing else would be selectable
            boolean allowHidden = !(crewTypeSize > 1 && !hasSingleCrewTypeInCity(draraRex, selectedCity) && !noneVisibleInCity(draraRex,selectedCity) && !auto_mode);

            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            // The three branches share one loop shape. No client, no filter list or filter not in
            // use takes all types. An enabled but empty filter also takes all types. A non-empty
            // filter keeps only the types whose id it contains.
            if (client == null || client.getCrewGroupsFilter() == null || !client.isUseCrewGroupsFilter()) {

                boolean jaldaToAllowed = false;
                for (int i = 0; i < crewTypeSize; ++i) {
                    CrewType crewType = draraRex.get(i);

                    // JaldaTo types are never copied themselves; if any one is available in the
                    // city and allowed for the client, the flag is set.
                    if (!crewType.isJaldaTo()) {
                        if (isAvailableInCity(selectedCity, crewType)) {
                            if (!crewType.isHidden() || allowHidden) {
                                filteredDraraRex.add(draraRex.get(i));
                            }
                        }
                    } else if (isAvailableInCity(selectedCity, crewType) && isJaldaToAllowed(client, crewType)) {
                        jaldaToAllowed = true;
                    }
                }

                // Since JaldaTo types were skipped above, the appended synthetic entry is the only
                // JaldaTo item and always comes last.
                if (jaldaToAllowed) {
                    CrewType jaldaTo = createJaldaToType();

                    if (!filteredDraraRex.contains(jaldaTo)) {
                        filteredDraraRex.add(jaldaTo);
                    }
                }

                ListDraraRex filteredResult = new ListDraraRex(result.getTimestamp(), filteredDraraRex);
                filteredResult.setCacheType(result.getCacheType());
                return filteredResult;

            } else {
                // The unmodifiable wrapper keeps this method from changing the client's filter
                // list through this reference.
                List filter = Collections.unmodifiableList(client.getCrewGroupsFilter());
                // An empty filter list is handled the same as having no filter.
                if (filter.isEmpty()) {
                    boolean jaldaToAllowed = false;
                    for (int i = 0; i < crewTypeSize; ++i) {
                        CrewType crewType = draraRex.get(i);

                        if (!crewType.isJaldaTo()) {
                            if (isAvailableInCity(selectedCity, crewType)) {
                                if (!crewType.isHidden() || allowHidden) {
                                    filteredDraraRex.add(draraRex.get(i));
                                }
                            }
                        } else if (isAvailableInCity(selectedCity, crewType) && isJaldaToAllowed(client, crewType)) {
                            jaldaToAllowed = true;
                        }
                    }

                    if (jaldaToAllowed) {
                        CrewType jaldaTo = createJaldaToType();

                        if (!filteredDraraRex.contains(jaldaTo)) {
                            filteredDraraRex.add(jaldaTo);
                        }
                    }

                    ListDraraRex filteredResult = new ListDraraRex(result.getTimestamp(), filteredDraraRex);
                    filteredResult.setCacheType(result.getCacheType());
                    return filteredResult;
                }

                boolean jaldaToAllowed = false;
                for (int i = 0; i < crewTypeSize; ++i) {
                    CrewType crewType = draraRex.get(i);
                    // The id is unboxed here and boxed again as an Integer for contains, which
                    // matches by equals. Example: filter [3, 7] keeps an available type with id 7
                    // and drops id 5.
                    int crewTypeId = crewType.getCrewTypeId();

                    if (!crewType.isJaldaTo()) {
                        if (isAvailableInCity(selectedCity, crewType) && filter.contains(crewTypeId)) {
                            if (!crewType.isHidden() || allowHidden) {
                                filteredDraraRex.add(draraRex.get(i));
                            }
                        }
                    } else if (isAvailableInCity(selectedCity, crewType) && isJaldaToAllowed(client, crewType)) {
                        jaldaToAllowed = true;
                    }
                }

                if (jaldaToAllowed) {
                    CrewType jaldaTo = createJaldaToType();

                    if (!filteredDraraRex.contains(jaldaTo)) {
                        filteredDraraRex.add(jaldaTo);
                    }
                }

                ListDraraRex filteredResult = new ListDraraRex(result.getTimestamp(), filteredDraraRex);
                filteredResult.setCacheType(result.getCacheType());
                return filteredResult;
            }
        }
        // Null or empty input is returned unchanged, not copied.
        return result;
    }

    /**
     * Keeps only JaldaTo types available in the selected city; hidden flags are not consulted.
     * Null or empty input is returned as is, and other results are new ListDraraRex objects with
     * the source timestamp and cache type.
     */
    public static ListDraraRex filterJaldaToTypes(ListDraraRex result, boolean auto_mode) {
        if (result != null && result.getDraraRex() != null && !result.getDraraRex().isEmpty()) {
            CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
            if (selectedCity == null) {
                selectedCity = new FakeCitiInfo();
            }

            List<CrewType> draraRex = result.getDraraRex();
            List<CrewType> filteredDraraRex = new ArrayList<>();
            int crewTypeSize = draraRex.size();

            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            // The crew group filter applies only when the client uses it and auto_mode is true; in
            // every other case all available JaldaTo types pass.
            if (client != null && client.isUseCrewGroupsFilter() && auto_mode) {

                // A null filter becomes an empty list, which takes the branch that keeps every
                // available JaldaTo type.
                List filter = client.getCrewGroupsFilter() != null ? Collections.unmodifiableList(client.getCrewGroupsFilter()) : new ArrayList();

                if (filter.isEmpty()) {
                    for (int i = 0; i < crewTypeSize; ++i) {
                        CrewType crewType =  draraRex.get(i);

                        if (crewType.isJaldaTo() && isAvailableInCity(selectedCity, crewType)) {
                            filteredDraraRex.add(draraRex.get(i));
                        }
                    }
                    ListDraraRex filteredResult = new ListDraraRex(result.getTimestamp(), filteredDraraRex);
                    filteredResult.setCacheType(result.getCacheType());
                    return filteredResult;
                } else {
                    for (int i = 0; i < crewTypeSize; ++i) {
                        CrewType crewType =  draraRex.get(i);
                        int crewTypeId = crewType.getCrewTypeId().intValue();

                        // Example: filter [9] keeps an available JaldaTo type with id 9 and drops
                        // one with id 4.
                        if (crewType.isJaldaTo() && isAvailableInCity(selectedCity, crewType) && filter.contains(crewTypeId)) {
                            filteredDraraRex.add(draraRex.get(i));
                        }
                    }
                    ListDraraRex filteredResult = new ListDraraRex(result.getTimestamp(), filteredDraraRex);
                    filteredResult.setCacheType(result.getCacheType());
                    return filteredResult;
                }
            } else {
                for (int i = 0; i < crewTypeSize; ++i) {
                    CrewType crewType =  draraRex.get(i);

                    if (crewType.isJaldaTo() && isAvailableInCity(selectedCity, crewType)) {
                        filteredDraraRex.add(draraRex.get(i));
                    }
                }
                ListDraraRex filteredResult = new ListDraraRex(result.getTimestamp(), filteredDraraRex);
                filteredResult.setCacheType(result.getCacheType());
                return filteredResult;
            }

        }
        return result;
    }

    /**
     * Reads the manager's raw cache, not the filtered list. Returns null, not an empty list, when
     * the cache or its list is missing or empty.
     */
    public static List getNonSuperGroupDraraRex() {
        ListDraraRex rawData = DraraRexManager.getInstance().getDraraRexCache();
        if (rawData == null) {
            return null;
        } else {
            List<CrewType> allDraraRex = rawData.getDraraRex();
            if (ArrayUtils.isNullOrEmpty(allDraraRex)) {
                return null;
            } else {
                List regularTypes = new ArrayList();

                for (CrewType type : allDraraRex) {
                    // Keeps non-null types that are neither partner nor JaldaTo and are either
                    // outside a super group or have no super group name. So a type flagged as in a
                    // super group but with an empty name still counts as regular.
                    if (type != null && (!type.isInSuperGroup() || type.getSuperGroupName() == null || type.getSuperGroupName().isEmpty()) && !type.isPartnerType() && !type.isJaldaTo()) {
                        regularTypes.add(type);
                    }
                }

                return regularTypes;
            }
        }
    }

    /**
     * Linear search comparing the boxed id with equals; returns the first match or null. The inner
     * list and its entries are not null-checked, so both must be non-null.
     */
    public static CrewType findCrewTypeById(ListDraraRex listDraraRex, int crewTypeId) {
        if (listDraraRex == null) {
            return null;
        }

        List<CrewType> draraRex = listDraraRex.getDraraRex();
        for (CrewType crewType : draraRex) {
            if (crewType.getCrewTypeId().equals(crewTypeId)) {
                return crewType;
            }
        }

        return null;
    }

    /**
     * Looks only at JaldaTo types. Grouped ones yield one synthetic super group per distinct name.
     * Visible ungrouped ones only decide whether the usual group is added. Returns null for null
     * or empty input.
     */
    public static List buildSuperGroupList(List sourceTypes) {
        if (sourceTypes != null && !sourceTypes.isEmpty()) {
            List levelGroups = new ArrayList();
            List childGroups = new ArrayList();

            for (Iterator iterator = sourceTypes.iterator(); iterator.hasNext(); ) {
                CrewType current = (CrewType) iterator.next();
                if (current != null && current.isJaldaTo()) {
                    String superGroupName = current.getSuperGroupName();
                    // Both the name test and the in-super-group flag are needed; a type with a
                    // name but no flag falls to the ungrouped branch.
                    if (superGroupName != null && !superGroupName.isEmpty() && current.isInSuperGroup() && current.isJaldaTo()) {

                        CrewType superGroup = createSuperGroupFor(current);
                        if (!containsCrewType(levelGroups, superGroup)) {
                            levelGroups.add(superGroup);
                        }
                    } else if (!current.isHidden()){
                        childGroups.add(current);
                    }
                }
            }

            // childGroups is never returned. Example: JaldaTo types in groups A, A and B plus one
            // visible ungrouped type give [usual, A, B]; without the ungrouped type, [A, B].
            if (!levelGroups.isEmpty() && !childGroups.isEmpty()) {
                levelGroups.add(0, createUsualSuperGroup(false));
            }

            return levelGroups;
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than an empty list for null or empty input; otherwise nulls and JaldaTo
     * types are dropped, keeping order.
     */
    public static List getNonJaldaToTypes(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return null;
        }

        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return null;
        }

        List<CrewType> filteredTypes = new ArrayList<>();

        for (CrewType type : listTypes) {
            if (type != null && !type.isJaldaTo()) {
                filteredTypes.add(type);
            }
        }

        return filteredTypes;
    }

    // З списка фільтрує тільки ті елементи, які мають флаг спец.транспорту
    public static List filterJaldaToList(List listTypes) {
        // Null or empty input gives null, while input with no JaldaTo types gives an empty list.
        if (listTypes == null || listTypes.isEmpty()) {
            return null;
        }

        List<CrewType> filteredTypes = new ArrayList<>();

        for (CrewType type : (List<CrewType>) listTypes) {
            if (type == null) {
                continue;
            }

            String superGroupName = type.getSuperGroupName();

            if (type.isJaldaTo()) {
                filteredTypes.add(type);
            }
        }

        return filteredTypes;
    }

    /**
     * Always returns a list, empty when either argument is null or the group is not a super group.
     * Members match by exact equality of their super group name with the group's name, the name
     * createSuperGroupFor copies.
     */
    public static List getSuperGroupMembers(ListDraraRex listDraraRex, CrewType superGroup) {
        List<CrewType> members = new ArrayList<>();

        if (listDraraRex == null || superGroup == null) {
            return members;
        }

        if (!superGroup.isSuperGroup()) {
            return members;
        }

        List<CrewType> allTypes = listDraraRex.getDraraRex();
        if (allTypes != null && !allTypes.isEmpty()) {
            for (CrewType type : allTypes) {
                if (type != null
                        && type.isInSuperGroup()
                        && type.getSuperGroupName() != null
                        && type.getSuperGroupName().equals(superGroup.getName())) {
                    members.add(type);
                }
            }
        }

        return members;
    }

    /**
     * NORMAL and BUSES types are always kept, DELIVERY only with includeDelivery, and any other
     * type only when includeSpecial is set and it is JaldaTo. Example: includeSpecial false and
     * includeDelivery true on [NORMAL, DELIVERY, SPECIAL_TRANSPORT] keeps the first two.
     */
    public static List filterByGroupProperties(ListDraraRex listDraraRex, boolean includeSpecial, boolean includeDelivery) {
        if (listDraraRex == null) {
            return null;
        }

        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return null;
        }

        List<CrewType> filteredTypes = new ArrayList<>();

        for (CrewType type : listTypes) {
            if (type == null) {
                continue;
            }

            CrewType.CrewGroupProperties properties = type.getCrewGroupProperties();

            if (properties == CrewType.CrewGroupProperties.NORMAL || properties == CrewType.CrewGroupProperties.BUSES) {
                filteredTypes.add(type);
            } else if (properties == CrewType.CrewGroupProperties.DELIVERY && includeDelivery) {
                filteredTypes.add(type);
            } else if (includeSpecial && type.isJaldaTo()) {
                filteredTypes.add(type);
            }
        }

        return filteredTypes;
    }

    /**
     * Always returns a list. A null group selects types that are both outside a super group and
     * without a name; getNonSuperGroupDraraRex accepts either condition. Otherwise it selects
     * types whose super group name equals the group's name.
     */
    public static List filterBySuperGroup(List sourceTypes, CrewType superGroup) {
        List result = new ArrayList();

        if (sourceTypes == null || sourceTypes.isEmpty()) {
            return result;
        }

        if (superGroup == null) {
            Iterator iterator = sourceTypes.iterator();

            while(iterator.hasNext()) {
                CrewType sourceType = (CrewType)iterator.next();
                if (sourceType != null && !sourceType.isInSuperGroup() && (sourceType.getSuperGroupName() == null || sourceType.getSuperGroupName().isEmpty())) {
                    result.add(sourceType);
                }
            }
        } else {
            Iterator iterator = sourceTypes.iterator();

            while(iterator.hasNext()) {
                CrewType sourceType = (CrewType)iterator.next();
                if (sourceType != null && sourceType.isInSuperGroup() && sourceType.getSuperGroupName() != null && sourceType.getSuperGroupName().equals(superGroup.getName())) {
                    result.add(sourceType);
                }
            }
        }

        return result;
    }

    /**
     * Gives the same result as getNonJaldaToTypes applied to the manager's filtered list,
     * including null when that list is missing or empty.
     */
    public static List getCurrentNonSpecialDraraRex() {
        ListDraraRex listDraraRex = DraraRexManager.getInstance().loadFilteredDraraRex();
        if (listDraraRex == null) {
            return null;
        } else {
            List<CrewType> types = listDraraRex.getDraraRex();
            if (types != null && !types.isEmpty()) {
                List<CrewType> nonSpecialTypes = new ArrayList();
                Iterator iterator = types.iterator();

                while(iterator.hasNext()) {
                    CrewType type = (CrewType)iterator.next();
                    if (type != null && !type.isJaldaTo()) {
                        nonSpecialTypes.add(type);
                    }
                }

                return nonSpecialTypes;
            } else {
                return null;
            }
        }
    }

    /**
     * Works like buildSuperGroupList, but over non-JaldaTo types, and returns only the synthetic
     * groups. Returns null when the input is null or empty.
     */
    public static List buildCrewTypeGroups(ListDraraRex listDraraRex) {
        if (listDraraRex != null) {
            List<CrewType> sourceTypes = listDraraRex.getDraraRex();
            if (sourceTypes != null && !sourceTypes.isEmpty()) {
                List regularDraraRex = new ArrayList();
                List superGroupTypes = new ArrayList();

                for(Iterator iterator = sourceTypes.iterator(); iterator.hasNext(); ) {
                    CrewType current = (CrewType)iterator.next();
                    if (current != null && !current.isJaldaTo()) {
                        String superGroupName = current.getSuperGroupName();
                        if (superGroupName != null && !superGroupName.isEmpty() && current.isInSuperGroup()) {
                            CrewType superGroup = createSuperGroupFor(current);
                            if (!containsCrewType(superGroupTypes, superGroup)) {
                                superGroupTypes.add(superGroup);
                            }
                        } else if (!current.isHidden()){
                            regularDraraRex.add(current);
                        }
                    }
                }

                // The usual group also needs at least one regular type in the manager's raw cache,
                // so the result depends on cache state as well as on the argument.
                if (!superGroupTypes.isEmpty() && !regularDraraRex.isEmpty() && !ArrayUtils.isNullOrEmpty(getNonSuperGroupDraraRex())) {
                    superGroupTypes.add(0, createUsualSuperGroup(false));
                }

                return superGroupTypes;
            }
        }

        return null;
    }

    /**
     * Keeps only partner types, the counterpart of filterOutPartnerTypes; nulls are dropped by
     * both, and the result is always a new list.
     */
    public static List filterPartnerTypes(List sourcesDraraRex) {
        List filtered = new ArrayList();

        if (sourcesDraraRex == null || sourcesDraraRex.isEmpty()) {
            return filtered;
        }

        for (Object obj : sourcesDraraRex) {
            CrewType crewType = (CrewType) obj;
            if (crewType != null && crewType.isPartnerType()) {
                filtered.add(crewType);
            }
        }

        return filtered;
    }

    /**
     * Each call builds a new instance with the synthetic JaldaTo id, prior orders enabled, a fixed
     * map icon id and SPECIAL_TRANSPORT properties.
     */
    public static CrewType createJaldaToType() {
        CrewType crewType = new CrewType();
        crewType.setName(ObsavanApplication.instance().getString(R.string.special_transport_item_item_id));
        // synthetic id used for the special transport entry
        crewType.setCrewTypeId(CrewType.SPECIAL_TRANSPORT_ITEM_ID);
        crewType.setJaldaTo(true);
        crewType.setUsePriorOrders(true);
        crewType.setCrewMapIconId(7);
        crewType.setCrewGroupProperties(CrewType.CrewGroupProperties.SPECIAL_TRANSPORT);
        return crewType;
    }

    public static CrewType findSuperGroupOf(List superGroup, CrewType child) {
        // A NORMAL type with a negative id is returned as itself before any other check, even when
        // the list is null or empty.
        if (child != null
                && child.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                && child.getCrewTypeId() < 0) {
            return child;
        }

        if (superGroup == null || superGroup.isEmpty() || child == null) {
            return null;
        }
        // A child without a super group name has no parent; otherwise the first super group item
        // with a matching name is returned, or null.
        if (child.getSuperGroupName() == null || child.getSuperGroupName().equals("")) {
            return  null;
        }

        for (Object item : superGroup) {
            CrewType superGroupItem = (CrewType) item;

            if (superGroupItem != null
                    && child.getSuperGroupName().equals(superGroupItem.getName())
                    && superGroupItem.isSuperGroup()) {
                return superGroupItem;
            }
        }

        return null;
    }

    /**
     * Applies the same rules as findSuperGroupOf: a negative-id NORMAL type is returned itself,
     * otherwise the first super group whose name matches.
     */
    public static CrewType findParentSuperGroup(List superGroup, CrewType rootItem) {
        if (rootItem != null
                && rootItem.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                && rootItem.getCrewTypeId() < 0) {
            return rootItem;
        }

        if (superGroup == null || superGroup.isEmpty() || rootItem == null) {
            return null;
        }
        if (rootItem.getSuperGroupName() == null || rootItem.getSuperGroupName().equals("")) {
            return  null;
        }
        for (Object item : superGroup) {
            CrewType superGroupItem = (CrewType) item;

            if (superGroupItem != null
                    && rootItem.getSuperGroupName().equals(superGroupItem.getName())
                    && superGroupItem.isSuperGroup()) {
                return superGroupItem;
            }
        }

        return null;
    }

    /**
     * Comparing two super groups can store member indexes on the compared types; see
     * compareDraraRex.
     */
    public static Comparator crewTypeComparator() {
        // A raw Comparator: each element is cast to CrewType, so other element types throw
        // ClassCastException.
        return (th, other) -> {
           return compareDraraRex((CrewType) th, (CrewType) other);
        };
    }

    /**
     * Always returns a list; it uses the same top-level rule as filterBySuperGroup with a null
     * group.
     */
    public static List getTopLevelTypes(ListDraraRex listDraraRex) {
        List<CrewType> topLevelTypes = new ArrayList<>();

        if (listDraraRex == null) {
            return topLevelTypes;
        }

        List<CrewType> allTypes = listDraraRex.getDraraRex();
        if (allTypes == null || allTypes.isEmpty()) {
            return topLevelTypes;
        }

        for (CrewType type : allTypes) {
            if (type != null && !type.isInSuperGroup() && (type.getSuperGroupName() == null || type.getSuperGroupName().isEmpty())) {
                topLevelTypes.add(type);
            }
        }

        return topLevelTypes;
    }

    /**
     * Index equals list position. Null entries keep their slot, so later indexes do not shift.
     * compareDraraRex reads these values, so run this before sorting for positional order.
     */
    public static void assignIndexes(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return;
        }

        List<CrewType> draraRex = listDraraRex.getDraraRex();
        if (draraRex != null && !draraRex.isEmpty()) {
            // Example: [A, null, B] gives A index 0 and B index 2.
            int count = draraRex.size();

            for (int i = 0; i < count; ++i) {
                CrewType crewType = draraRex.get(i);
                if (crewType != null) {
                    crewType.setIndex(i);
                }
            }
        }
    }

    /**
     * True for null or empty input; false as soon as one non-null type is both available in the
     * city and not hidden. This feeds allowHidden in filterVisibleDraraRex.
     */
    public static boolean noneVisibleInCity(List sources, CityInfo city) {
        if (sources == null || sources.isEmpty()) {
            return true;
        }

        for (Object sourceObj : sources) {
            CrewType source = (CrewType) sourceObj;
            if (source != null && isAvailableInCity(city, source) && !source.isHidden()) {
                return false;
            }
        }

        return true;
    }

    // True when the list is not empty and every non-null type is a bus type
    public static boolean hasOnlyBusTypes(ListDraraRex listDraraRex) {
        if (listDraraRex == null) {
            return false;
        }

        List<CrewType> listTypes = listDraraRex.getDraraRex();
        if (listTypes == null || listTypes.isEmpty()) {
            return false;
        }

        for (CrewType type : listTypes) {
            // Nulls are skipped, as in hasOnlyDeliveryTypes, so any single non-bus entry makes the
            // result false.
            if (type != null && !type.isBusType()) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null city or type gives false, and FakeCitiInfo accepts every type. The API version, read
     * on each call, picks the rule. Example: for version 1.5 or later, a type with ids [12, 15] is
     * available in city 15, and a type with an empty list is available in every city.
     */
    public static boolean isAvailableInCity(CityInfo city, CrewType source) {
        if (city == null || source == null) {
            return false;
        }

        if (city instanceof FakeCitiInfo) {
            return true;
        }

        if (ApplicationProvider.getInstance().getApiVersion().lessThen(new ApiVersion(1, 5))) {
            // Below version 1.5 a single geo object id is compared, and 0 on the type matches any
            // city.
            return city.getGeoObjectId() == source.getGeoObjectId() || source.getGeoObjectId() == 0;
        }

        return  source.getGeoObjectIdsList().contains(city.getGeoObjectId()) || source.getGeoObjectIdsList().isEmpty();
    }
}
