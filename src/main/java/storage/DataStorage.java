/*
 * Keeps one process-wide storage over a FileCache and a MemoryCache, each created lazily by its
 * getter. reset and clearCache drop both caches and applyProgramKey drops only the memory one, so
 * the next access makes fresh ones. Getters return the memory value if it is non-null and
 * otherwise the file value; setters write to memory first, then to file. Every call keys its data
 * by a license string.
 */
package storage;

import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;

import app.cache.BaseCache;
import app.cache.FileCache;
import app.cache.MemoryCache;

/**
 * The data is saved to the file cache and to the memory cache; reads try the memory cache first.
 */
public class DataStorage extends BaseCache {

    public FileCache fileCache;
    public MemoryCache memoryCache;

    public static volatile DataStorage instance;

    /**
     * Static method to get the current instance.
     *
     * @return Current instance of the storage
     */
    public static DataStorage getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check keeps two threads from both constructing one.
        if (instance == null) {
            synchronized (DataStorage.class) {
                if (instance == null) {
                    instance = new DataStorage();
                }
            }
        }
        return instance;
    }

    @Override
    public ListDraraRex getDraraRex(String license) {
        ListDraraRex data = getMemoryCache().getDraraRex(license);
        // This method does not copy a file hit into the memory cache, so later reads go to the
        // file again until a setter stores the value.
        return data != null ? data : getFileCache().getDraraRex(license);
    }

    @Override
    public ListRequirements getRequirements(String license) {
        ListRequirements data = getMemoryCache().getRequirements(license);
        return data != null ? data : getFileCache().getRequirements(license);
    }

    @Override
    public void setCustomization(Customization customization, String license) {
        getMemoryCache().setCustomization(customization, license);
        getFileCache().setCustomization(customization, license);
    }

    @Override
    public TaxiCompanyTimestamped getTaxiCompany(String license) {
        TaxiCompanyTimestamped data = getMemoryCache().getTaxiCompany(license);
        // Same lookup order written the other way round: memory first, and the file only when
        // memory returns null.
        return data == null ? getFileCache().getTaxiCompany(license) : data;
    }

    @Override
    public void setDraraRex(ListDraraRex draraRex, String licence) {
        getMemoryCache().setDraraRex(draraRex, licence);
        getFileCache().setDraraRex(draraRex, licence);
    }

    @Override
    public void setRequirements(ListRequirements drivers, String licence) {
        getMemoryCache().setRequirements(drivers, licence);
        getFileCache().setRequirements(drivers, licence);
    }

    @Override
    public Customization getCustomization(String licence) {
        Customization data = getMemoryCache().getCustomization(licence);
        return data != null ? data : getFileCache().getCustomization(licence);
    }

    public void reset() {
        // Drops references only; no files are deleted, and the next access builds new cache
        // objects.
        fileCache = null;
        memoryCache = null;
    }

    /**
     * After the preferences are wiped the program key is stored again (AppPreferences): the memory cache is
     * dropped so that that program's data is read again from its files.
     */
    public void applyProgramKey(String programKey) {
        memoryCache = null;
    }

    public void clearCache(String license) {
        // Deletes files for this license only, but discards the whole memory cache, so other
        // licenses' data is later read back from their files.
        getFileCache().deleteCacheFiles(license);
        // The file cache and the memory cache are re-created on next access.
        fileCache = null;
        memoryCache = null;
    }

    public final FileCache getFileCache() {
        // Created on first use, and again after reset or clearCache has nulled it.
        if (fileCache == null)
            fileCache = new FileCache();
        return fileCache;
    }

    public final MemoryCache getMemoryCache() {
        if (memoryCache == null)
            memoryCache = new MemoryCache();
        return memoryCache;
    }

    public VtmGroupInfo getVtmGroup(String licence) {
        VtmGroupInfo data = getMemoryCache().getVtmGroupInfo(licence);
        return (data != null) ? data : getFileCache().loadVtmGroup(licence);
    }

    public void storeVtmGroup(VtmGroupInfo data, String licence) {
        getMemoryCache().setVtmGroupInfo(data, licence);
        // VTM group files use loadVtmGroup and saveVtmGroup instead of same-named methods, but the
        // memory-then-file order is the same.
        getFileCache().saveVtmGroup(data, licence);
    }

    public void storeTaxiCompany(TaxiCompanyTimestamped data, String licence) {
        getMemoryCache().setTaxiCompany(data, licence);
        getFileCache().saveTaxiCompany(data, licence);
    }
}
