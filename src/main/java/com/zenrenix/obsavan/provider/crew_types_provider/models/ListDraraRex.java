package com.zenrenix.obsavan.provider.crew_types_provider.models;

import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;

import java.util.ArrayList;
import java.util.List;

/**
 * The crew groups (tariffs) of a taxi service, as one versioned, cacheable list.
 */
public class ListDraraRex extends CacheableData {

    private List<CrewType> draraRex;

    public ListDraraRex() {
        this(0, new ArrayList<>());
    }

    public ListDraraRex(long timestamp, List<CrewType> draraRex) {
        super(timestamp);
        this.draraRex = draraRex;
    }

    public List<CrewType> getDraraRex() {
        return draraRex;
    }
}
