/*
 * Keeps every kind of data in one map from VTM key to an InMemoryCacheModel holder, which has one
 * slot per kind. Setters fetch or create the key's holder, fill one slot and put it back, so the
 * other slots for that key keep their values. Getters read one slot and return null when the key
 * has no holder. The contents live only as long as this instance.
 */
package app.cache;

import com.zenrenix.obsavan.provider.cached_parameters_repository.model.InMemoryCacheModel;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache extends BaseCache {
    /**
     * A HashMap: a null key is stored like any other, and access is not synchronized.
     */
    public Map<String, InMemoryCacheModel> cacheMap = new HashMap<>();

    @Override
    public ListDraraRex getDraraRex(String vtmKey) {
        try{
            // A missing key makes get return null and the call throw NullPointerException, which
            // becomes null. The catch covers any exception, so a failure inside the holder's
            // getter also yields null.
            return cacheMap.get(vtmKey).getListDraraRex();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public ListRequirements getRequirements(String vtmKey) {
        try{
            return cacheMap.get(vtmKey).getListRequirements();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void setCustomization(Customization customization, String vtmKey) {
        // Example: setCustomization(c, "a") followed by setDraraRex(d, "a") leaves c and d side by
        // side in the same holder.
        InMemoryCacheModel model = cacheMap.get(vtmKey);
        if(model == null)
            model = new InMemoryCacheModel();
        model.setCustomization(customization);
        // The put matters only for a newly created holder; for an existing one it maps the key to
        // the same object again.
        cacheMap.put(vtmKey, model);
    }

    @Override
    public TaxiCompanyTimestamped getTaxiCompany(String vtmKey) {
        try{
            return cacheMap.get(vtmKey).getTaxiCompanyTimestamped();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void setDraraRex(ListDraraRex draraRex, String vtmKey) {
        InMemoryCacheModel model = cacheMap.get(vtmKey);
        if(model == null)
            model = new InMemoryCacheModel();
        model.setListDraraRex(draraRex);
        cacheMap.put(vtmKey, model);
    }

    @Override
    public void setRequirements(ListRequirements requirements, String vtmKey) {
        InMemoryCacheModel model = cacheMap.get(vtmKey);
        if(model == null)
            model = new InMemoryCacheModel();
        model.setListRequirements(requirements);
        cacheMap.put(vtmKey, model);
    }

    @Override
    public Customization getCustomization(String vtmKey) {
        try{
            return cacheMap.get(vtmKey).getCustomization();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The VTM group accessors and setTaxiCompany go beyond CacheAccess and use the same holder
     * pattern.
     */
    public VtmGroupInfo getVtmGroupInfo(String vtmKey){
        try{
            return cacheMap.get(vtmKey).getVtmGroupInfo();
        } catch (Exception ex) {
            return null;
        }
    }

    public void setVtmGroupInfo(VtmGroupInfo vtmGroupInfo, String vtmKey){
        InMemoryCacheModel model = cacheMap.get(vtmKey);
        if(model == null)
            model = new InMemoryCacheModel();
        model.setVtmGroupInfo(vtmGroupInfo);
        cacheMap.put(vtmKey, model);
    }

    public void setTaxiCompany(TaxiCompanyTimestamped taxiCompanyTimestamped, String vtmKey){
        InMemoryCacheModel model = cacheMap.get(vtmKey);
        if(model == null)
            model = new InMemoryCacheModel();
        model.setTaxiCompanyTimestamped(taxiCompanyTimestamped);
        cacheMap.put(vtmKey, model);
    }
}
