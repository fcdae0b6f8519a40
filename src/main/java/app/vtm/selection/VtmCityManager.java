/*
 * Keeps one shared, in-memory VTM group and answers every city and VTM question from it, so the
 * list and selection methods return only empty results until requestVtmGroup has set the group.
 * Selection lives in the selected flags of the CityInfo and VtmInfo objects inside the group. The
 * select methods flip those flags and record the choice in VtmPreferences, and getSelectedCity and
 * getSelectedVtm read them back. Choosing a VTM also pushes it on the bus subject. Two 60-second
 * countdowns are stored per selected VTM key, so they switch with the selected VTM.
 */
package app.vtm.selection;

import android.text.TextUtils;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.network2.ApiClient;
import app.preferences.AppPreferences;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import exceptions.NoKeyException;

import storage.CityStorage;
import storage.DataStorage;
import storage.VtmGroupLoader;
import storage.VtmPreferences;
import io.reactivex.rxjava3.core.Completable;

public class VtmCityManager {
    /**
     * Created lazily by getInstance; several methods go through getInstance() rather than this,
     * which is the same object once it exists.
     */
    public static VtmCityManager instance;

    /**
     * Receives each VtmInfo that selectVtm or selectVtmPersisted marks as selected; as a
     * PublishSubject it delivers only to subscribers present at that moment.
     */
    public final PublishSubject bus = PublishSubject.create();

    /**
     * Source of all city and VTM queries; null until storeVtmGroup assigns it during
     * requestVtmGroup.
     */
    public VtmGroupInfo vtmGroup;

    /**
     * Held only in memory; needsCitySelection fills it when exactly one city exists and none is
     * selected, and needsVtmChoice and hasMultipleVtmsForCity read it.
     */
    public CityInfo lastSelectedCity;
    public VtmInfo lastSelectedVtm;

    public boolean autoSelectDisabled;
    public boolean vtmSelectionLocked;
    public boolean cityChangePending;
    public boolean pendingSync;
    /**
     * Set only by lockCityList, with no reset in this class; once true, needsVtmSwitch returns
     * false.
     */
    public boolean cityListLocked;

    public static VtmCityManager getInstance() {
        if (instance == null) {
            instance = new VtmCityManager();
        }
        return instance;
    }

    public boolean isVtmTimeExpiring() {
        // Expiring means the saved time is 0 to 59 whole seconds old: 30 s gives true, 60 s gives
        // false, and a future timestamp gives a negative value and false. A stored null or -1
        // gives null elapsed time and false.
        Long expired = getVtmElapsedSeconds();
        return expired != null && expired >= 0 && expired < 60;
    }

    // Remaining time of a 60-second countdown, formatted as mm:ss
    public String getVtmTimeLeftText() {
        Long timeSaved = getVtmTimestamp();
        if (timeSaved == null) {
            return "";
        }
        Date date = new Date(timeSaved);
        Date now = new Date();
        // Elapsed milliseconds are divided down to whole seconds, truncating. Example: saved 45.7
        // s ago gives 60 - 45 = 15 and "00:15". At 70 s timeLeft is -10, so both -10 / 60 and -10
        // % 60 are clamped to 0 and the text is "00:00". A stored -1 is not filtered here and also
        // ends at "00:00".
        long timeLeft = 60 - (now.getTime() - date.getTime()) / 1000;
        long m = Math.max(0, timeLeft / 60);
        long s = Math.max(0, timeLeft % 60);
        return String.format(Locale.US, "%1$02d:%2$02d", m, s);
    }

    public boolean isCityTimeExpiring() {
        Long expired = getCityElapsedSeconds();
        return expired != null && expired >= 0 && expired < 60;
    }

    public String getCityTimeLeftText() {
        Long timeSaved = getCityTimestamp();
        if (timeSaved == null) {
            return "";
        }
        Date date = new Date(timeSaved);
        Date now = new Date();
        // Same countdown arithmetic as the VTM version, but it reads the city timestamp of the
        // selected VTM.
        long timeLeft = 60 - (now.getTime() - date.getTime()) / 1000;
        long m = Math.max(0, timeLeft / 60);
        long s = Math.max(0, timeLeft % 60);
        return String.format(Locale.US, "%1$02d:%2$02d", m, s);
    }

    public void setVtmTimestamp(long time) {
        // Stored under the key of the currently selected VTM, which is null when no VTM is
        // selected, so the VTM should be selected before saving.
        CityStorage.saveVtmTimestamp(time, getSelectedVtmKey());
    }

    public Long getVtmTimestamp() {
        return CityStorage.getVtmTimestamp(getSelectedVtmKey());
    }

    public Long getVtmElapsedSeconds() {
        Long timeSaved = getVtmTimestamp();
        // -1 is treated as "no timestamp", the same as null.
        if (timeSaved == null || timeSaved == -1) {
            return null;
        }
        Date date = new Date(timeSaved);
        Date now = new Date();
        return (now.getTime() - date.getTime()) / 1000;
    }

    public void setCityTimestamp(long time) {
        CityStorage.saveCityTimestamp(time, getSelectedVtmKey());
    }

    public Long getCityTimestamp() {
        return CityStorage.getCityTimestamp(getSelectedVtmKey());
    }

    public void clearCityCache() {
        VtmPreferences.clearCityCache();
    }

    public Long getCityElapsedSeconds() {
        Long timeSaved = getCityTimestamp();
        if (timeSaved == null || timeSaved == -1) {
            return null;
        }
        Date date = new Date(timeSaved);
        Date now = new Date();
        return (now.getTime() - date.getTime()) / 1000;
    }


    public boolean hasMultipleCities() {
        // Counts visible cities after deduplication, so one city offered by two VTMs still gives
        // false.
        List<CityInfo> cities = getCities(true);
        return cities.size() > 1;
    }

    public Single loadVtmGroup() {
        // The ApiClient flag is switched on when this method is called, not at subscription.
        // VtmGroupLoader.prepare(true) runs only when the Single is subscribed.
        VtmCityManager.this.setLoadingEnabled(true);
        return Single.fromCallable(VtmCityManager::trueSupplier);
    }

    public Single loadVtmGroupOffline() {
        // Unlike loadVtmGroup, this leaves the ApiClient flag unchanged.
        return Single.fromCallable(VtmCityManager::falseSupplier);
    }

    public static Boolean trueSupplier() {
        return VtmGroupLoader.prepare(true);
    }

    public static Boolean falseSupplier() {
        return VtmGroupLoader.prepare(false);
    }

    public void setVtmSelectionLocked(boolean locked) {
        vtmSelectionLocked = locked;
    }

    public boolean isVtmSelectionLocked() {
        return vtmSelectionLocked;
    }

    public boolean isSingleVtmForSelectedCity() {
        List<VtmInfo> vtmList = Collections.unmodifiableList(getVtmList());
        CityInfo selectedCity = getSelectedCity();

        if (selectedCity == null) {
            // With no selected city, counts the deduplicated VTMs of the whole group instead: one
            // VTM gives true, two give false.
            return vtmList.size() == 1;
        }

        List<VtmInfo> vtmsWithThisCity = new ArrayList<>();
        // Only visible entries of the selected city count, as getVtmsContainingCity filters hidden
        // ones.
        vtmsWithThisCity = getVtmsContainingCity(selectedCity);

        return vtmsWithThisCity.size() == 1;
    }

    public boolean hasCityWithName(String cityName) {
        List<CityInfo> cities = getCities(true);
        return CityStorage.containsCityNamed(cities, cityName);
    }

    public List<CityInfo> getCities(boolean removeDuplicates) {
        // Gathers every visible, non-null city of every non-null VTM, so a city offered by two
        // VTMs appears twice unless removeDuplicates is set.
        List<CityInfo> cityInfos = new ArrayList<>();
        // Read before the loop, so the flags written below are compared against the selection as
        // it was on entry.
        CityInfo selectedCity = getSelectedCity();
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null && vtm.getCities() != null) {
                    List<CityInfo> cities = vtm.getCities();
                    for (CityInfo city : cities) {
                        if (city != null) {
                            if (!city.isVisible()) {
                                continue;
                            }
                            cityInfos.add(city);
                        }
                    }
                }
            }
            if (removeDuplicates && !cityInfos.isEmpty()) {
                List<CityInfo> uniqueCities = new ArrayList<>();
                int citiesCount = cityInfos.size();

                // Duplicates are found with equals, and of equal cities the one with the lowest
                // position is kept, in the slot of the first one seen. Example: A at position 3
                // from one VTM, then an equal A at position 1 from another, leaves the second A.
                // Kept items get their selected flag from a geo object id match with the selected
                // city, which changes the flags that getSelectedCity reads.
                for (int i = 0; i < citiesCount; i++) {
                    CityInfo currentItem = cityInfos.get(i);
                    if (!uniqueCities.contains(currentItem)) {
                        uniqueCities.add(currentItem);
                        currentItem.setSelected(selectedCity != null && selectedCity.getGeoObjectId() == currentItem.getGeoObjectId());
                    } else {
                        CityInfo lastItem = (CityInfo) ArrayUtils.findItem(uniqueCities, currentItem);
                        if (lastItem != null) {
                            int lastPosition = lastItem.getPosition();
                            int currentPosition = currentItem.getPosition();
                            if (currentPosition < lastPosition) {
                                int lastIndex = indexOfCity(lastItem, uniqueCities);
                                uniqueCities.set(lastIndex, currentItem);
                                currentItem.setSelected(selectedCity != null && selectedCity.getGeoObjectId() == currentItem.getGeoObjectId());
                            }
                        }
                    }
                }

                // Both branches sort with CityInfoComparator; with no group loaded the empty list
                // is returned as built.
                Collections.sort(uniqueCities, new CityInfo.CityInfoComparator());
                return uniqueCities;
            } else {
                Collections.sort(cityInfos, new CityInfo.CityInfoComparator());
            }
        }
        return cityInfos;
    }

    /**
     * Returns the index of the first element equal to city, or 0 when none is; getCities calls it
     * only with an item found in that same list.
     */
    public final int indexOfCity(CityInfo city, List<CityInfo> cities) {
        int count = cities.size();
        for (int i = 0; i < count; i++) {
            CityInfo item = cities.get(i);
            if (item.equals(city)) {
                return i;
            }
        }
        return 0;
    }

    public boolean hasVtms() {
        List<VtmInfo> vtmInfos = getVtmList();
        return !vtmInfos.isEmpty();
    }

    public List<VtmInfo> getVtmList() {
        // Skips null entries and keeps one entry per equal VTM, in group order; a new list is
        // built on every call.
        List<VtmInfo> vtmInfos = new ArrayList<>();
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null) {
                    if (!vtmInfos.contains(vtm)) {
                        vtmInfos.add(vtm);
                    }
                }
            }
        }
        return vtmInfos;
    }

    public List<VtmInfo> getVtmsContainingCity(CityInfo cityInfo) {
        List<VtmInfo> vtmsWithCity = new ArrayList<>();
        // Null yields an empty list, so callers that pass getSelectedCity or getLastSelectedCity
        // get size 0 when nothing is chosen.
        if (cityInfo == null) {
            return vtmsWithCity;
        }
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null && vtm.getCities() != null) {
                    List<CityInfo> cities = vtm.getCities();
                    for (CityInfo city : cities) {
                        // A VTM is added once however many equal visible cities it has; a hidden
                        // equal city alone does not add it.
                        if (city != null && city.equals(cityInfo)) {
                            if (!city.isVisible()) {
                                continue;
                            }
                            if (!vtmsWithCity.contains(vtm)) {
                                vtmsWithCity.add(vtm);
                            }
                        }
                    }
                }
            }
        }
        return vtmsWithCity;
    }


    public List<VtmInfo> getVtmsForCity(CityInfo city) {
        return CityStorage.getVtmsForCity(city, getVtmList());
    }

    public CityInfo getFirstCity() {
        // Taken after deduplication and sorting, so this is the first city in comparator order, or
        // null when no visible city exists.
        List<CityInfo> cities = getCities(true);
        if (!ArrayUtils.isNullOrEmpty(cities)) {
            return cities.get(0);
        }
        return null;
    }

    public void selectCity(CityInfo targetCity) {
        // Walks VTMs in group order and stops at the first city with the same geo object. Cities
        // checked before it lose their selected flag; later ones are not visited and keep theirs.
        // The match is recorded with VtmPreferences.saveCity.
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null && vtm.getCities() != null) {
                    List<CityInfo> cities = vtm.getCities();
                    for (CityInfo city : cities) {
                        if (city == null) {
                            continue;
                        }
                        if (city.isTheSameGeoObject(targetCity)) {
                            city.setSelected(true);
                            VtmPreferences.saveCity(city);
                            return;
                        } else {
                            city.setSelected(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as selectCity; the match is recorded with VtmPreferences.persistCity instead.
     */
    public void selectCityPersisted(CityInfo targetCity) {
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null && vtm.getCities() != null) {
                    List<CityInfo> cities = vtm.getCities();
                    for (CityInfo city : cities) {
                        if (city == null) {
                            continue;
                        }
                        if (city.isTheSameGeoObject(targetCity)) {
                            city.setSelected(true);
                            VtmPreferences.persistCity(city);
                            return;
                        } else {
                            city.setSelected(false);
                        }
                    }
                }
            }
        }
    }

    public String getStoredCityKey() {
        return VtmPreferences.getCityKey();
    }

    public boolean isCityFlagSaved() {
        return VtmPreferences.isCityFlagSaved();
    }

    public void selectOnlyVtmForCity() {
        // Selects a VTM only when exactly one VTM holds the selected visible city; with no
        // selected city the list is empty and nothing changes.
        List<VtmInfo> vtmsWithThisCity = getVtmsContainingCity(getSelectedCity());
        if (vtmsWithThisCity.size() == 1) {
            VtmInfo selectedVtm = vtmsWithThisCity.get(0);
            selectVtm(selectedVtm);
        }
    }

    public MapGeoPosition getCityCenterPosition() {
        // Returns null when no city is selected, the city has no circle, or the circle has no
        // center. Otherwise the center coordinates are copied into a new MapGeoPosition.
        CityInfo selectedCity = getSelectedCity();
        if (selectedCity == null) {
            return null;
        }
        CityInfo.CityCircle cityCircle = selectedCity.getCityCircle();
        if (cityCircle == null) {
            return null;
        }
        if (!cityCircle.centerExists()) {
            return null;
        }
        MapGeoPosition mapGeoPosition = new MapGeoPosition();
        mapGeoPosition.setLongitude(cityCircle.getLongitude());
        mapGeoPosition.setLatitude(cityCircle.getLatitude());
        return mapGeoPosition;
    }

    public VtmInfo findVtmByKey(String key) {
        // Returns the first VTM whose key equals key, or null when the group is not loaded or
        // nothing matches.
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtmInfo : vtmGroup.getVtmList()) {
                if (vtmInfo != null && vtmInfo.getKey().equals(key)) {
                    return vtmInfo;
                }
            }
        }
        return null;
    }

    public void selectVtmByKey(String key) {
        VtmInfo vtmInfo = findVtmByKey(key);
        if (vtmInfo != null) {
            selectVtm(vtmInfo);
        }
    }

    public String getStoredVtmKey() {
        return VtmPreferences.getVtmKey();
    }

    public void selectVtm(VtmInfo targetVtm) {
        // Every non-null VTM is visited. The one equal to targetVtm becomes selected, is saved
        // through VtmPreferences.saveVtm and is pushed on the bus, and all others are deselected.
        // A null target deselects every VTM without emitting anything.
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null) {
                    if (vtm.equals(targetVtm)) {
                        vtm.setSelected(true);
                        VtmPreferences.saveVtm(vtm);
                        bus.onNext(vtm);
                    } else {
                        vtm.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Same as selectVtm, except the match is stored with VtmPreferences.persistVtm.
     */
    public void selectVtmPersisted(VtmInfo targetVtm) {
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null) {
                    if (vtm.equals(targetVtm)) {
                        vtm.setSelected(true);
                        VtmPreferences.persistVtm(vtm);
                        bus.onNext(vtm);
                    } else {
                        vtm.setSelected(false);
                    }
                }
            }
        }
    }

    public String getCompanyName(String key) {
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null && vtm.getKey().equals(key)) {
                    return vtm.getCompanyName();
                }
            }
        }
        // Returns an empty string, not null, when no VTM has the key.
        return "";
    }

    public PublishSubject getEventBus() {
        return bus;
    }

    public CityInfo getSelectedCity() {
        // Returns the first city in group order that is both selected and visible; a selected but
        // hidden city is skipped.
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm == null) {
                    continue;
                }
                if (vtm.getCities() == null) {
                    continue;
                }
                for (CityInfo city : vtm.getCities()) {
                    if (city == null) {
                        continue;
                    }
                    if (!city.isSelected()) {
                        continue;
                    }
                    if (city.isVisible()) {
                        return city;
                    }
                }
            }
        }
        return null;
    }

    public void selectCityOnly(CityInfo targetCity) {
        VtmCityManager vtmCityManager = getInstance();
        // Only visible cities are touched, since getCities(false) filters hidden ones. Nothing is
        // saved and no event is sent, and a null target leaves every flag unchanged.
        List<CityInfo> cities = vtmCityManager.getCities(false);
        if(targetCity != null) {
            for (CityInfo city : cities) {
                city.setSelected(city.getGeoObjectId() == targetCity.getGeoObjectId());
            }
        }
    }

    public CityInfo getSelectedCityOfSelectedVtm() {
        VtmCityManager vM = getInstance();
        VtmInfo vtmInfo = vM.getSelectedVtm();
        // Takes the first selected city of the selected VTM without checking visibility, unlike
        // getSelectedCity.
        if (vtmInfo != null && vtmInfo.getCities() != null) {
            List<CityInfo> list = vtmInfo.getCities();
            if (list != null) {
                for (CityInfo item : list) {
                    if (item != null) {
                        if (item.isSelected()) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    public VtmInfo getSelectedVtm() {
        // CityStorage.findSelectedVtm reads the selection from the group; when no VTM is selected
        // the result is null.
        return CityStorage.findSelectedVtm(vtmGroup);
    }

    public VtmGroupInfo getVtmGroup() {
        return vtmGroup;
    }

    public String getSelectedVtmKey() {
        if (getSelectedVtm() != null) {
            return getSelectedVtm().getKey();
        }
        return null;
    }

    public void setAutoSelectDisabled(boolean disabled) {
        autoSelectDisabled = disabled;
    }

    public boolean isAutoSelectDisabled() {
        return autoSelectDisabled;
    }

    public void setCityChangePending(boolean isPending) {
        cityChangePending = isPending;
    }

    public boolean isCityChangePending() {
        return cityChangePending;
    }

    public boolean isCityListLocked() {
        return cityListLocked;
    }

    public void lockCityList() {
        cityListLocked = true;
    }

    public boolean allCitiesShareName() {
        // Names are compared after trim, and a null city or name counts as a match and becomes the
        // new reference. Example: "A " then "A" gives true, while "A" then "B" gives false; an
        // empty list gives true.
        List<CityInfo> cities = getCities(false);
        if (!ArrayUtils.isNullOrEmpty(cities)) {
            // Side effect: a lone city is selected through selectCity before returning true.
            if (cities.size() == 1) {
                selectCity(cities.get(0));
                return true;
            }
            CityInfo firstCity = null;
            for (CityInfo city : cities) {
                if (firstCity == null || city == null || firstCity.getName() == null || city.getName() == null
                        || firstCity.getName().trim().equals(city.getName().trim())) {
                    firstCity = city;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isMultipleCitiesSelectable() {
        List<CityInfo> cities = getCities(true);
        return cities.size() > 1;
    }

    public boolean needsVtmChoice() {
        // Returns whether the user still has to pick a VTM, and selects automatically when only
        // one choice exists. The candidates are the VTMs holding the last selected city, or all
        // VTMs when none was set.
        CityInfo lastCity = getLastSelectedCity();
        List<VtmInfo> vtms;
        if (lastCity != null) {
            vtms = getVtmsContainingCity(lastCity);
        } else {
            vtms = getVtmList();
        }
        // With one candidate and no selected VTM, the last city (if any) and that VTM are
        // selected, and no choice is needed.
        if (vtms.size() == 1 && getSelectedVtm() == null) {
            if (lastCity != null) {
                selectCity(lastCity);
            }
            selectVtm(vtms.get(0));
            return false;
        }

        // Reaching here with one candidate means a VTM is already selected. The same
        // auto-selection happens only when no city is selected and exactly one visible city
        // exists; otherwise the result depends on whether a VTM is selected.
        if (vtms.size() == 1 && getSelectedCity() == null) {
            List<CityInfo> cities = getCities(true);
            if (cities.size() == 1) {
                if (lastCity != null) {
                    selectCity(lastCity);
                }
                selectVtm(vtms.get(0));
                return false;
            }
        }
        return getSelectedVtm() == null;
    }

    // A single city is remembered as the last selected one instead of asking the user
    public boolean needsCitySelection() {
        List<CityInfo> cities = getCities(true);
        // Zero or one visible city never needs a choice; with two or more, a choice is needed only
        // when no visible city is selected.
        if (cities.size() <= 1) {
            if (cities.size() == 1 && getSelectedCity() == null) {
                setLastSelectedCity(cities.get(0));
            }
            return false;
        }
        return getSelectedCity() == null;
    }

    public boolean needsCitySelectionAfterLoad() {
        // True only when hasVtmsSharingCity is true and no city key is stored, meaning null or
        // empty.
        String storedKey = getStoredCityKey();
        return hasVtmsSharingCity() && (storedKey == null || storedKey.isEmpty());
    }

    public boolean needsVtmSwitch() {
        // All three conditions must hold; after lockCityList this is false for the rest of the
        // instance's life.
        return VtmPreferences.isVtmSwitchEnabled() && !cityListLocked && hasVtmsSharingCity();
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public void setPendingSync(boolean pending) {
        pendingSync = pending;
    }

    public boolean isLimitedModeAvailable() {
        return vtmGroup != null && vtmGroup.isCanUseLimitedMode();
    }

    public boolean isVtmAuthorized() {
        VtmCityManager vM = getInstance();
        VtmInfo vtmInfo = vM.getSelectedVtm();
        if (vtmInfo != null) {
            // Looks up the company email for the selected VTM in TaxiCompanyRepository, and its
            // availability gives the result; no selected VTM gives false.
            String email = TaxiCompanyRepository.getInstance().getCompanyEmail(vtmInfo);
            return TaxiCompanyRepository.getInstance().isAvailable(email);
        }
        return false;
    }

    public boolean hasMultipleVtmsForCity() {
        // Counts VTMs with a visible entry for the last selected city; with none set the list is
        // empty and the result is false.
        List<VtmInfo> vtmsWithThisCity = getVtmsContainingCity(getLastSelectedCity());
        return vtmsWithThisCity.size() > 1;
    }

    public boolean hasCities() {
        List<CityInfo> cities = getCities(true);
        return !cities.isEmpty();
    }

    public void resetSelection() {
        getInstance().selectCity(null);
        // selectVtm(null) clears the selected flag of every VTM and emits nothing on the bus.
        getInstance().selectVtm(null);
    }

    public void autoSelectCityIfNeeded() {
        CityInfo selectedCity = getSelectedCity();
        if (selectedCity == null) {
            // The list is taken before allCitiesShareName, which may select a lone city itself.
            // Then the first city of the sorted, non-deduplicated list is selected.
            List<CityInfo> cities = getCities(false);
            if (allCitiesShareName()) {
                getInstance().selectCity(!cities.isEmpty() ? cities.get(0) : null);
            }
        }
    }

    public boolean hasVtmsSharingCity() {
        VtmCityManager vM = getInstance();
        List<VtmInfo> listV = vM.getVtmList();
        CityInfo selectedCity = getSelectedCity();
        // With a selected city and more than one VTM, counts the VTMs that hold any city with the
        // same trimmed name, hidden ones included, each VTM once. Example: three VTMs, two of them
        // listing "A" while "A" is selected, gives true. Without a selected city it only checks
        // whether more than one VTM exists.
        if (selectedCity != null && listV != null && listV.size() > 1) {
            List<VtmInfo> vtmsWithThisCity = new ArrayList<>();
            for (VtmInfo vtm : listV) {
                if (vtm != null) {
                    List<CityInfo> cities = vtm.getCities();
                    if (cities != null && !cities.isEmpty()) {
                        for (CityInfo city : cities) {
                            if (city != null && city.getName() != null && selectedCity.getName() != null) {
                                if (city.getName().trim().equals(selectedCity.getName().trim())) {
                                    vtmsWithThisCity.add(vtm);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return vtmsWithThisCity.size() > 1;
        }
        return listV != null && listV.size() > 1;
    }

    public boolean isVtmKeyEmptyWithServiceOn() {
        VtmCityManager vM = getInstance();
        VtmInfo vtmInfo = vM.getSelectedVtm();
        if (vtmInfo != null) {
            // True only for a selected VTM whose company email is empty while AuthManager reports
            // a verified email.
            String email = TaxiCompanyRepository.getInstance().getCompanyEmail(vtmInfo);
            if (AuthManager.getInstance().isEmailVerified() && TextUtils.isEmpty(email)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasStoredVtmKey() {
        VtmCityManager vM = getInstance();
        VtmInfo vtmInfo = vM.getSelectedVtm();
        if (vtmInfo != null) {
            // The result comes from the company phone of the selected VTM being non-null and
            // non-empty.
            String phone = TaxiCompanyRepository.getInstance().getCompanyPhone(vtmInfo);
            return (phone != null && !phone.isEmpty());
        }
        return false;
    }

    public void setLastSelectedCity(CityInfo city) {
        lastSelectedCity = city;
    }

    public CityInfo getLastSelectedCity() {
        return lastSelectedCity;
    }

    public CityInfo syncCityGeoId(CityInfo city) {
        // Changes and returns the passed city. When the selected VTM has an equal city, that
        // city's geo object id is copied over and the passed city is marked selected; otherwise
        // the city is returned unchanged.
        VtmCityManager vM = getInstance();
        VtmInfo vtm = vM.getSelectedVtm();
        if (vtm == null) {
            return city;
        }
        List<CityInfo> cities = vtm.getCities();
        if (cities == null) {
            return city;
        }
        for (CityInfo c : cities) {
            if (c != null && c.equals(city)) {
                city.setGeoObjectId(c.getGeoObjectId());
                city.setSelected(true);
                return city;
            }
        }
        return city;
    }

    public void setLastSelectedVtm(VtmInfo vtm) {
        lastSelectedVtm = vtm;
    }

    public VtmInfo getLastSelectedVtm() {
        return lastSelectedVtm;
    }

    public boolean hasDuplicateCityName(CityInfo city) {
        List<VtmInfo> vtms = getVtmList();
        int duplicateCount = 0;
        // Counts VTMs, not cities: each VTM adds at most one for an exact, untrimmed name match,
        // so a name listed twice in one VTM still gives false.
        if (!ArrayUtils.isNullOrEmpty(vtms) && city != null && city.getName() != null) {
            for (VtmInfo vtm : vtms) {
                if (vtm != null) {
                    List<CityInfo> cities = vtm.getCities();
                    if (!ArrayUtils.isNullOrEmpty(cities)) {
                        for (CityInfo c : cities) {
                            if (c != null && c.getName() != null && c.getName().equals(city.getName())) {
                                duplicateCount++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return duplicateCount > 1;
    }

    public Completable requestVtmGroup(boolean force) {
        // Without force and with a group already loaded, this completes at once and loads nothing.
        if (!force && vtmGroup != null) {
            return Observable.empty().ignoreElements();
        }
        // The order of steps matters. A successful load is written to DataStorage first, and any
        // error, including one from that step, is replaced by the group cached under the virtual
        // services key. The result then becomes vtmGroup and the memory cache entry, and only
        // after that can checkLastProgramKey read the selected VTM from the new group. A null from
        // VtmGroupLoader.load makes the Maybe empty, so the later steps are skipped and the
        // Completable just completes.
        return Maybe.fromCallable(VtmGroupLoader::load).doOnSuccess(this::applyVtmGroupInfo)
                .onErrorReturn(this::fallbackToCachedGroup)
                .map(this::storeVtmGroup)
                .map(this::checkLastProgramKey).ignoreElement();
    }

    public void clearStoredKeys() {
        VtmPreferences.clearKeys();
    }

    public void clearVtmKey() {
        // Keys are scoped to the selected VTM, so this must run before the selection changes.
        CityStorage.clearVtmKey(getSelectedVtmKey());
    }

    public void clearCityKey() {
        CityStorage.clearCityKey(getSelectedVtmKey());
    }

    public void clearStoredSelection() {
        VtmPreferences.clearSelection();
    }

    public void clearStoredCity() {
        VtmPreferences.clearCity();
    }

    public List<CityInfo> getCitiesByVtmKey(String k) {
        // VTMs with no city list are skipped before the key is compared, so a matching VTM without
        // cities leads to null. Otherwise the result is whatever that VTM's getCities returns.
        if (vtmGroup != null && vtmGroup.getVtmList() != null) {
            for (VtmInfo vtm : vtmGroup.getVtmList()) {
                if (vtm != null) {
                    if (vtm.getCities() == null) {
                        continue;
                    }
                    if (!vtm.getKey().equals(k)) {
                        continue;
                    }
                    return vtm.getCities();
                }
            }
        }
        return null;
    }

    public boolean isVtmGroupMissing() {
        return vtmGroup == null;
    }

    public final VtmGroupInfo fallbackToCachedGroup(Throwable e) {
        // Discards the error itself; requestVtmGroup uses this so that any load failure falls back
        // to the cached group.
        return getVirtualServicesGroup();
    }

    public final VtmGroupInfo checkLastProgramKey(VtmGroupInfo vtmGroups) throws NoKeyException {
        // A selected VTM with a null or empty key fails the chain with NoKeyException; otherwise
        // its key is saved under "LastProgramKey". With no selected VTM the group passes through
        // unchanged.
        VtmInfo vtmInfo = getSelectedVtm();
        if (vtmInfo != null) {
            if (vtmInfo.getKey() == null || vtmInfo.getKey().isEmpty()) {
                throw new NoKeyException();
            }
            AppPreferences.putString("LastProgramKey", vtmInfo.getKey());
        }
        return vtmGroups;
    }

    public final VtmGroupInfo storeVtmGroup(VtmGroupInfo vtmGroups) {
        // The field is set first, so getSelectedVtm in the following checkLastProgramKey step
        // already sees the new group.
        vtmGroup = vtmGroups;
        DataStorage.getInstance().getMemoryCache().setVtmGroupInfo(vtmGroups, getVirtualServicesKey());
        return vtmGroups;
    }

    public final String getVirtualServicesKey() {
        // This string resource is the key used both for the DataStorage copy and for the memory
        // cache entry.
        return ObsavanApplication.instance().getString(R.string.virtual_services_list_key);
    }

    public final VtmGroupInfo getVirtualServicesGroup() {
        return DataStorage.getInstance().getVtmGroup(getVirtualServicesKey());
    }

    public final void applyVtmGroupInfo(VtmGroupInfo vtmGroups) {
        // A null group is not written.
        if (vtmGroups != null) {
            DataStorage.getInstance().storeVtmGroup(vtmGroups, getVirtualServicesKey());
        }
    }

    public boolean isLoadingEnabled() {
        // Reads the ApiClient alternate URL flag, which loadVtmGroup turns on.
        return ApiClient.getInstance().isAlternateUrl();
    }

    public void setLoadingEnabled(boolean enabled) {
        ApiClient.getInstance().setAlternateUrl(enabled);
    }

    public static class VtmGroupException extends IOException {

    }
}
