package com.zenrenix.obsavan.provider.crew_types_provider.models;

/**
 * The crew type that stands in where the server named none (or none is selected yet); callers
 * tell it apart by type.
 */
public class FakeCrewType extends CrewType {

    public FakeCrewType() {
        setFake(true);
        // No tariff's id: callers such as DraraRexManager.getCurrentCrewTypeId read 0 for "none".
        setCrewTypeId(0);
    }
}
