package com.zenrenix.obsavan.provider.requirements_provider.models;

import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;

import java.util.ArrayList;
import java.util.List;

/**
 * The order requirements (crew properties) a taxi service offers, as one versioned, cacheable list.
 */
public class ListRequirements extends CacheableData {

    private List<Requirement> requirements = new ArrayList<>();

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }
}
