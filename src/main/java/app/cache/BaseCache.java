/*
 * Links the currently selected VTM, as reported by VtmCityManager, to per-key storage: each
 * "current" getter or setter resolves a key and then delegates to the CacheAccess methods that
 * subclasses implement. The fallback differs per kind of data. Customization falls back to the
 * last program key in preferences, and crew groups fall back to the manager's stored city key.
 * Requirements, taxi company and all setters do nothing without a selected VTM.
 */
package app.cache;

import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import app.preferences.AppPreferences;
import app.vtm.selection.VtmCityManager;

public abstract class BaseCache implements CacheAccess{
    /**
     * Возвращает настройки для хранимой ВТМ.
     */
    public Customization getCurrentCustomization() {
        // resolveKey gives the selected VTM's key when it is non-empty and otherwise the
        // preference value; a null or empty result returns null without touching storage.
        String key = resolveKey(VtmCityManager.getInstance().getSelectedVtm());
        if(key==null || key.isEmpty()) return null;
        return getCustomization(key);
    }

    /**
     * Value of the "LastProgramKey" preference, used by resolveKey as the fallback when no usable
     * VTM key exists.
     */
    public final String getLastProgramKey() {
        return AppPreferences.getString("LastProgramKey");
    }

    public final String getCurrentKey() {
        return VtmCityManager.getInstance().getStoredCityKey();
    }

    /**
     * True only for a non-null, non-empty stored city key; getCurrentKey is called twice, so each
     * check asks the manager again.
     */
    public final boolean hasCurrentKey() {
        return getCurrentKey() != null && !getCurrentKey().isEmpty();
    }

    /**
     * Возвращает группы для хранимой ВТМ.
     */
    public ListDraraRex getCurrentDraraRex() {
        // The selected VTM wins even if its key is null or empty; the stored city key is used only
        // when no VTM is selected at all.
        VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
        if(info != null)
            return getDraraRex(info.getKey());
        if(hasCurrentKey())
            return getDraraRex(getCurrentKey());
        return null;
    }

    /**
     * Возвращает требования для хранимой ВТМ.
     */
    public ListRequirements getCurrentRequirements() {
        VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
        if(info != null)
            return getRequirements(info.getKey());
        return null;
    }

    /**
     * Возвращает инфо об компании для хранимой ВТМ.
     */
    public TaxiCompanyTimestamped getCurrentTaxiCompany() {
        VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
        if(info != null)
            return getTaxiCompany(info.getKey());
        return null;
    }
    /**
     * Example: a VTM whose key is "" falls through to the preference value, the same as a null
     * VTM.
     */
    public final String resolveKey(VtmInfo info) {
        if (info != null && info.getKey() != null && !info.getKey().isEmpty())
            return info.getKey();
        return getLastProgramKey();
    }
    /**
     * Сохраняет настройки под своей ВТМ
     */
    public void setCurrentCustomization(Customization customization){
        // With no VTM selected nothing is stored, and the value is not saved under any fallback
        // key either.
        VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
        if(info != null)
            setCustomization(customization, info.getKey());
    }
    /**
     * Сохраняет группы под своей ВТМ
     */
    public void setCurrentDraraRex(ListDraraRex draraRex){
        VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
        if(info != null)
            setDraraRex(draraRex, info.getKey());
    }
    /**
     * Сохраняет требования под своей ВТМ
     */
    public void setCurrentRequirements(ListRequirements requirements){
        VtmInfo info = VtmCityManager.getInstance().getSelectedVtm();
        if(info != null)
            setRequirements(requirements, info.getKey());
    }
}
