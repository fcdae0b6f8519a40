/*
 * Keeps requirement sets per crew type in a lazily created map, plus a separate pool of pending
 * requirements. Requirements are written by updateRequirement, addRequirements and
 * setRequirements, shifted between crew types by moveRequirements, reset by restoreDefaults, and
 * read back as new lists or null. Sets are HashSets, so duplicates are decided by Requirement's
 * equals and hashCode. Reads return the very Requirement objects the sets hold, so later value
 * changes show through.
 */
package com.zenrenix.obsavan.provider.requirements_provider.internal

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement

internal class CrewRequirementsStore {
    /**
     * Null until the first write; reads and removals treat null as having nothing stored.
     */
    private var requirementsByCrewType: MutableMap<CrewType, HashSet<Requirement>>? = null
    /**
     * Null until addPendingRequirements runs and tied to no crew type.
     */
    private var pendingRequirements: HashSet<Requirement>? = null

    fun updateRequirement(crewType: CrewType, requirement: Requirement) {
        val map = requirementsByCrewType
            ?: HashMap<CrewType, HashSet<Requirement>>().also { requirementsByCrewType = it }
        val existing = map[crewType]
        if (existing == null) {
            val newSet = hashSetOf<Requirement>().apply {
                add(Requirement(requirement))
            }
            map[crewType] = newSet
        } else {
            // HashSet.add keeps an existing equal element and ignores the new one, so the old one
            // is removed first to let the new Requirement take its place.
            existing.remove(requirement)
            existing.add(Requirement(requirement))
        }
    }

    /** Adds each requirement to the crew type's set as updateRequirement does, keeping the others. */
    fun addRequirements(crewType: CrewType, requirements: List<Requirement>) {
        requirements.forEach { updateRequirement(crewType, it) }
    }

    fun setRequirements(crewType: CrewType, requirements: List<Requirement>?) {
        val map = requirementsByCrewType
            ?: HashMap<CrewType, HashSet<Requirement>>().also { requirementsByCrewType = it }
        if (map[crewType] != null) {
            map.remove(crewType)
        }
        // A null list leaves the crew type with no entry at all, so getRequirements then returns
        // null for it.
        if (requirements != null) {
            val set = hashSetOf<Requirement>().apply { addAll(requirements) }
            map[crewType] = set
        }
    }

    fun clearPendingRequirements() {
        pendingRequirements?.clear()
    }

    fun clearAllRequirements() {
        requirementsByCrewType?.clear()
    }

    fun removeRequirements(fromCrewType: CrewType?) {
        val map = requirementsByCrewType ?: return
        if (fromCrewType != null) {
            map.remove(fromCrewType)
        } else {
            map.clear()
        }
    }

    fun moveRequirements(
        fromCrewType: CrewType?,
        toCrewType: CrewType?,
        newRequirements: List<Requirement>?
    ) {
        val map = requirementsByCrewType ?: return
        if (fromCrewType == null || toCrewType == null) return
        // With a null or empty list nothing is written for toCrewType, yet fromCrewType is still
        // removed below. Any new requirement equal to one under fromCrewType takes over that one's
        // value.
        if (newRequirements != null && newRequirements.isNotEmpty()) {
            val fromReqs = map[fromCrewType]
            if (fromReqs != null && fromReqs.isNotEmpty()) {
                for (req in newRequirements) {
                    if (fromReqs.contains(req)) {
                        req.value = findExistingValue(fromReqs, req)
                    }
                }
            }
            map[toCrewType] = HashSet(newRequirements)
        }
        map.remove(fromCrewType)
    }

    fun getPendingRequirements(changedOnly: Boolean): List<Requirement>? {
        val pending = pendingRequirements ?: return null
        if (pending.isEmpty()) return null
        val copy = ArrayList(pending)
        return if (changedOnly) {
            copy.filter { it.value.isValueChanged }
        } else {
            copy.filter { true }
        }
    }

    fun getRequirements(crewType: CrewType?, changedOnly: Boolean): List<Requirement>? {
        val map = requirementsByCrewType ?: return null
        val reqs = map[crewType] ?: return null
        if (reqs.isEmpty()) return null
        // Requirements with requirementId of zero or less are dropped, so a non-empty set can
        // still give an empty list.
        val nonDefaults = ArrayList(reqs).filter { it.requirementId > 0 }
        return if (changedOnly) {
            nonDefaults.filter { it.value.isValueChanged }
        } else {
            nonDefaults.filter { true }
        }
    }

    /**
     * Scans the set for an element equal to target, because HashSet has no lookup that returns the
     * stored element; falls back to target's own value.
     */
    private fun findExistingValue(
        requirements: HashSet<Requirement>?,
        target: Requirement
    ): Requirement.Value {
        requirements?.forEach { r ->
            if (r == target) return r.value
        }
        return target.value
    }

    fun restoreDefaults(crewType: CrewType?, requirements: List<Requirement>?) {
        if (requirements.isNullOrEmpty()) return
        val map = requirementsByCrewType
        if (map.isNullOrEmpty()) return
        val current = map[crewType] ?: return
        for (item in current) {
            if (requirements.contains(item)) {
                item.restoreDefault()
            }
        }
    }

    fun addPendingRequirements(newRequirements: List<Requirement>) {
        if (pendingRequirements == null) {
            pendingRequirements = hashSetOf()
        }
        // The set is created even for an empty list, so getPendingRequirements still returns null
        // until something is added.
        if (newRequirements.isNotEmpty()) {
            pendingRequirements!!.addAll(newRequirements)
        }
    }
}
