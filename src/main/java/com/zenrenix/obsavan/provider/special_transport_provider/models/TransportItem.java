/*
 * Pairs a crew type with an optional crew, a start and finish time and a status flag, and compares
 * items by value. equals and hashCode use the crew type's id, the status and both times, but
 * ignore crewInfo. As a result, items that differ only in crew count as duplicates in hash-based
 * collections.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;

import java.util.Date;
import java.util.Objects;

@Keep
public class TransportItem {
    public static final boolean SUCCESS = true;
    public boolean status;
    public CrewType crewType;
    public CrewInfo crewInfo;
    public Date startTime;
    public Date finishTime;

    public TransportItem(CrewType crewType, CrewInfo crewInfo, Date startTime, Date finishTime, boolean status) {
        this.crewType = crewType;
        this.status = status;
        this.crewInfo = crewInfo;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    /**
     * Leaves status false, and leaves crewInfo and both times null.
     */
    public TransportItem(CrewType crewType) {
        this.crewType = crewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransportItem that = (TransportItem) o;
        // An item without a crew type never equals another instance, even one with identical
        // fields; only the identity check above can make it equal.
        if (crewType == null || that.crewType == null) return false;
        boolean statusEquals = status == that.status;

        boolean startTimeEquals;
        if (startTime != null && that.startTime != null) {
            startTimeEquals = startTime.equals(that.startTime);
        } else {
            // Two null times count as equal; one null time and one set time do not.
            startTimeEquals = startTime == null && that.startTime == null;
        }
        boolean finishTimeEquals;
        if (finishTime != null && that.finishTime != null) {
            finishTimeEquals = finishTime.equals(that.finishTime);
        } else {
            finishTimeEquals = finishTime == null && that.finishTime == null;
        }
        // Example: the same crew type id, status true on both sides, equal start times and null
        // finish times on both gives true, whatever crewInfo holds.
        return (crewType.getCrewTypeId().equals(that.crewType.getCrewTypeId())
                && statusEquals
                && startTimeEquals
                && finishTimeEquals);
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, so equal items get equal hashes; a null
        // crew type hashes as a null id.
        return Objects.hash(crewType == null ? null : crewType.getCrewTypeId(), status, startTime, finishTime);
    }
}
