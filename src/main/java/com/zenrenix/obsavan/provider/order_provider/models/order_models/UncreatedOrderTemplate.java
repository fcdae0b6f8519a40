package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;

/**
 * The tariff last chosen for a new order, kept while the app runs so that the next order starts
 * with it.
 */
public class UncreatedOrderTemplate {

    private static UncreatedOrderTemplate instance;

    private CrewType crewType;

    private UncreatedOrderTemplate() {
    }

    public static synchronized UncreatedOrderTemplate getInstance() {
        if (instance == null) {
            instance = new UncreatedOrderTemplate();
        }
        return instance;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }
}
