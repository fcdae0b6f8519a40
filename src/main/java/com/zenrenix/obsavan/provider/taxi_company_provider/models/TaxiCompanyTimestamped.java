package com.zenrenix.obsavan.provider.taxi_company_provider.models;

import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;

/**
 * The taxi company's details together with the server's version of them, for the file cache.
 */
public class TaxiCompanyTimestamped extends CacheableData {

    private final TaxiCompany taxiCompany;

    public TaxiCompanyTimestamped(long timestamp, TaxiCompany taxiCompany) {
        super(timestamp);
        this.taxiCompany = taxiCompany;
    }

    public TaxiCompany getTaxiCompany() {
        return taxiCompany;
    }
}
