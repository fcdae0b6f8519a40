/*
 * Holds one work type as settable fields: its id and name, the default duration, whether the
 * duration may be changed, and a requirement list that starts empty. The client's chosen duration
 * is kept apart from the default and stays 0 until setDuration is given a value.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * A work type of special transport (read by WorkTypeDeserializer): its default duration, whether
 * the client may change it, and the requirements it offers. duration is the client's choice, 0
 * until made.
 */
@Keep
public class WorkType {

    private int id;
    private String name;
    private int defaultDuration;
    private boolean canChangeDuration;
    /**
     * Begins empty; setRequirements swaps in the given list as it is.
     */
    private List<Requirement> requirements = new ArrayList<>();
    private int duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public void setDefaultDuration(int defaultDuration) {
        this.defaultDuration = defaultDuration;
    }

    public boolean isCanChangeDuration() {
        return canChangeDuration;
    }

    public void setCanChangeDuration(boolean canChangeDuration) {
        this.canChangeDuration = canChangeDuration;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Takes a boxed Integer so a missing value can be passed. setDuration(null) leaves
     * getDuration() at 0, and setDuration(45) gives 45.
     */
    public void setDuration(Integer duration) {
        this.duration = duration == null ? 0 : duration;
    }
}
