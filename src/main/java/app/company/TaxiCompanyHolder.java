package app.company;

import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import io.reactivex.rxjava3.processors.BehaviorProcessor;
import storage.DataStorage;

public class TaxiCompanyHolder {
    public TaxiCompanyTimestamped taxiCompany;
    public final BehaviorProcessor store;

    public TaxiCompanyHolder() {
        // Loads the current company from storage and passes it to store.b only when one exists.
        store = BehaviorProcessor.create();
        taxiCompany = DataStorage.getInstance().getCurrentTaxiCompany();
        if (taxiCompany != null)
            store.onNext(taxiCompany);
    }

    public BehaviorProcessor getStore() {
        return store;
    }

    public TaxiCompanyTimestamped getTaxiCompany() {
        return taxiCompany;
    }

    /**
     * @param vtmInfo details about selected city
     * @return last taxi company info for this city
     */
    public TaxiCompanyTimestamped findTaxiCompany(VtmInfo vtmInfo) {
        // A null vtmInfo returns null without touching storage.
        return vtmInfo != null
                ? DataStorage.getInstance().getTaxiCompany(vtmInfo.getKey())
                : null;
    }

    /**
     * @param item new taxi company info
     * @param vtmKey key of company's city
     */
    public static void saveTaxiCompany(TaxiCompanyTimestamped item, String vtmKey) {
        // Writes to storage only. The held company and the store are left unchanged.
        DataStorage.getInstance().storeTaxiCompany(item, vtmKey);
    }

    /**
     * @param item new taxi company info
     */
    public void setTaxiCompany(TaxiCompanyTimestamped item) {
        // A null item clears the held company, but store.b is not called for it.
        taxiCompany = item;
        if (item != null)
            store.onNext(item);
    }
}
