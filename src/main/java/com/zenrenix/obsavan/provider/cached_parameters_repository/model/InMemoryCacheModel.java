/*
 * A plain holder with one slot per kind of cached server data for a taxi service. Each getter
 * returns whatever the matching setter last stored, and a slot nobody has set reads as null, so
 * callers must treat null as "not in memory".
 */
package com.zenrenix.obsavan.provider.cached_parameters_repository.model;

import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;

/**
 * Everything the memory cache holds for one taxi service.
 */
public class InMemoryCacheModel {

    /**
     * The crew groups list. Being a CacheableData, it carries a cache type, so isCachedDataValid
     * tells whether this copy may be used yet.
     */
    private ListDraraRex listDraraRex;
    private ListRequirements listRequirements;
    /**
     * Also a CacheableData. Its data object may itself be null, which Customization reports as
     * NoData.
     */
    private Customization customization;
    private TaxiCompanyTimestamped taxiCompanyTimestamped;
    /**
     * Like the other slots, it starts null and is replaced whole by its setter, never merged.
     */
    private VtmGroupInfo vtmGroupInfo;

    public ListDraraRex getListDraraRex() {
        return listDraraRex;
    }

    public void setListDraraRex(ListDraraRex listDraraRex) {
        this.listDraraRex = listDraraRex;
    }

    public ListRequirements getListRequirements() {
        return listRequirements;
    }

    public void setListRequirements(ListRequirements listRequirements) {
        this.listRequirements = listRequirements;
    }

    public Customization getCustomization() {
        return customization;
    }

    public void setCustomization(Customization customization) {
        this.customization = customization;
    }

    public TaxiCompanyTimestamped getTaxiCompanyTimestamped() {
        return taxiCompanyTimestamped;
    }

    public void setTaxiCompanyTimestamped(TaxiCompanyTimestamped taxiCompanyTimestamped) {
        this.taxiCompanyTimestamped = taxiCompanyTimestamped;
    }

    public VtmGroupInfo getVtmGroupInfo() {
        return vtmGroupInfo;
    }

    public void setVtmGroupInfo(VtmGroupInfo vtmGroupInfo) {
        this.vtmGroupInfo = vtmGroupInfo;
    }
}
