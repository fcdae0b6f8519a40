/*
 * Per-key storage contract for four kinds of cached data, each addressed by a VTM key; BaseCache
 * builds its current-selection logic on it. The taxi company can be read but has no setter here.
 * FileCache and MemoryCache implement it.
 */
package app.cache;

import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

public interface CacheAccess {
    ListDraraRex getDraraRex(String vtmKey);
    ListRequirements getRequirements(String vtmKey);
    void setCustomization(Customization customization, String vtmKey);
    TaxiCompanyTimestamped getTaxiCompany(String vtmKey);
    void setDraraRex(ListDraraRex draraRex, String vtmKey);
    void setRequirements(ListRequirements requirements, String vtmKey);
    Customization getCustomization(String vtmKey);
}
