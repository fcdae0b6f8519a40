/*
 * Process-wide access point for taxi company data. It combines a TaxiCompanyHolder cache, a
 * TaxiCompanyHelper that derives the phone, tariff text, chat links and city checks, a
 * DispatcherRequest for client callback requests, and AppConfig for fixed contact strings.
 * loadCompany either reuses the cached company, tagged CACHE_CHECKED, or fetches one by timestamp,
 * tags it NETWORK_VALID, persists it and places it in the holder, whose store is what getSettings
 * hands out. Lookups per VtmInfo go through findTaxiCompany and return null when the group or its
 * cached company is missing.
 */
package company.cache;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import api.client.ObsavanApiClient;

import app.company.AppConfig;
import app.company.DispatcherRequest;
import app.company.TaxiCompanyHelper;
import app.company.TaxiCompanyHolder;
import app.company.TaxiCompanyLoader;

import app.vtm.selection.VtmCityManager;

import config.AuthManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.Date;

import logging.ErrorLogger;

import io.reactivex.rxjava3.processors.BehaviorProcessor;

public class TaxiCompanyRepository {

    public static volatile TaxiCompanyRepository instance;

    /**
     * Double-checked locking: the second null test inside the lock stops two threads from both
     * creating an instance, and volatile makes the fully constructed object visible to threads
     * that skip the lock.
     */
    public static TaxiCompanyRepository getInstance() {
        if (instance == null) {
            synchronized (TaxiCompanyRepository.class) {
                if (instance == null) {
                    instance = new TaxiCompanyRepository();
                }
            }
        }
        return instance;
    }

    public final DispatcherRequest companyLinksCache = new DispatcherRequest();
    public final TaxiCompanyHolder companyCache;
    public final TaxiCompanyHelper companyContacts;
    /**
     * Set once from the holder's store in the constructor; getSettings returns this same
     * reference.
     */
    public final BehaviorProcessor taxiInfoProvider;

    public MapGeoPosition lastPosition;
    public TaxiCompanyRepository() {
        this.companyCache = new TaxiCompanyHolder();
        this.taxiInfoProvider = companyCache.getStore();
        this.companyContacts = new TaxiCompanyHelper();
    }

    public void setPosition(@Nullable MapGeoPosition position) {
        lastPosition = position;
    }

    /**
     * Does nothing when no company is cached for actualInfo; otherwise it retags the cached object
     * and writes it back to the holder.
     */
    public void saveWithCacheType(CacheableData.CacheDataType type, VtmInfo actualInfo){
        TaxiCompanyTimestamped taxiData = getCachedCompany(actualInfo);
        if (taxiData != null){
            taxiData.setCacheType(type);
            companyCache.setTaxiCompany(taxiData);
        }
    }

    /**
     * All three conditions must hold; a null or empty timestamp alone makes the result false.
     */
    public boolean isAvailable(String timestamp) {
        return VtmCityManager.getInstance().getSelectedVtm() != null
                && AuthManager.getInstance().isEmailVerified()
                && !TextUtils.isEmpty(timestamp);
    }

    public boolean hasFeature() {
        return AppConfig.isConnectClientAndDispatcherEnabled();
    }

    /**
     * Nothing is sent until subscription. saveFirstStartTime runs only if loadFromNetwork returns
     * normally; an IOException becomes onError and skips it. This sends the same client request as
     * requestCallback, plus the start-time step.
     */
    public Completable loadAsync(int dispatcherServer) {
        return Completable.fromAction(() -> loadFromNetwork(dispatcherServer))
                .doOnComplete(TaxiCompanyRepository::saveFirstStartTime);
    }

    /** Asks the dispatcher to connect with the given client. */
    public Completable requestCallback(int clientId) {
        return Completable.fromAction(() -> companyLinksCache.sendClientRequest(clientId));
    }

    public String getPrimaryContact() {
        return AppConfig.getAboutSubsectionLink();
    }

    public String getSecondaryContact() {
        return AppConfig.getAboutSubsectionTitle();
    }

    public String getTertiaryContact() {
        return AppConfig.getAboutApp();
    }

    public ChatsLinks getChatsLinks() {
        return companyContacts.parseChatsLinks(AppConfig.getChatsLinks());
    }

    public String getCompanyPhone(VtmInfo group) {
        if (group == null) {
            return null;
        }

        TaxiCompanyTimestamped company = getCachedCompany(group);
        // company may be null here and is passed on unchanged, with the office phone string
        // supplied as the alternative value.
        return companyContacts.resolvePhone(company, getOfficePhone());
    }

    public MapGeoPosition getPosition() {
        return lastPosition;
    }

    @Nullable
    public String getOfficePhone() {
        // Reads a string resource through the application instance, so the application must be
        // initialized before this is called.
        return ObsavanApplication
                .instance()
                .getString(R.string.taxi_office_phone);
    }

    public String getCompanyInfoText(VtmInfo group){
        if (group == null) {
            return null;
        }

        TaxiCompanyTimestamped company = getCachedCompany(group);
        if (company == null) {
            return null;
        }

        return companyContacts.getTariffs(company);
    }

    public String getCompanyEmail(VtmInfo info){
        if (info == null) {
            return null;
        }
        TaxiCompanyTimestamped company = companyCache.findTaxiCompany(info);
        if (company == null) {
            return null;
        }

        TaxiCompany taxiCompany = company.getTaxiCompany();

        if (taxiCompany == null) {
            return null;
        }
        return taxiCompany.getEmail();
    }

    public TaxiCompanyTimestamped getCachedCompany(VtmInfo actual){
        return companyCache.findTaxiCompany(actual);
    }

    @NonNull
    public BehaviorProcessor getSettings() {
        return taxiInfoProvider;
    }

    public boolean hasContacts() {
        String secondary = getSecondaryContact();
        String primary = getPrimaryContact();
        // Both the title and the link must be non-empty; getTertiaryContact plays no part.
        return secondary != null && !secondary.isEmpty()
                && primary != null && !primary.isEmpty();
    }

    public boolean checkAddressAllowed(AddressBeforeCreating address, CityInfo city,
                                       MapGeoPosition lastPosition, int mapZoom) {
        return companyContacts.isWithinCity(address, city, lastPosition, mapZoom);
    }

    public static boolean isStale(@Nullable TaxiCompanyTimestamped company,
                                  @NonNull VtmInfo group) {
        // Stale when nothing is cached or the stored timestamp differs from the group's, such as
        // 100 against 101; equal values mean fresh.
        return company == null || (company.getTimestamp() != group.getTaxiInfoTimestamp());
    }

    public static void saveFirstStartTime() {
        boolean timestampExpired = VtmCityManager.getInstance().isVtmTimeExpiring();
        // The current time is stored only while isVtmTimeExpiring reports false; when it reports
        // true, the saved timestamp is left unchanged.
        if (!timestampExpired) {
            Date vtmTimestamp = new Date();
            VtmCityManager.getInstance().setVtmTimestamp(vtmTimestamp.getTime());
        }
    }

    public static TaxiCompanyTimestamped fetchCompany(@NonNull String timestamp) throws IOException {
        final TaxiCompanyTimestamped result = TaxiCompanyLoader.fetchTaxiCompany(timestamp);
        return result;
    }

    public final TaxiCompanyTimestamped markNetworkValid(@NonNull String timestamp,
                                                         TaxiCompanyTimestamped result) {
        // Mutates result in place, so it must be non-null; the result is persisted under
        // timestamp, then placed in the holder, and the same object is returned.
        result.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        TaxiCompanyHolder.saveTaxiCompany(result, timestamp);
        companyCache.setTaxiCompany(result);
        return result;
    }

    public final void loadFromNetwork(int dispatcherServer) throws IOException {
        companyLinksCache.sendClientRequest(dispatcherServer);
    }

    // Uses the cached company when the API client allows it, otherwise loads it from the network
    public Single loadCompany(@NonNull String timestamp) {
        ErrorLogger.getInstance().log(TaxiCompanyRepository.class, "LOADING","I started");
        // With the flag set and a cached company present, no fetch happens and the Single is built
        // immediately. Otherwise the timestamp-based fetch runs, deferred until subscription.
        if (ObsavanApiClient.getInstance().isFlagSet()){
                TaxiCompanyTimestamped result = companyCache.getTaxiCompany();
                if (result != null){
                    result.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                    companyCache.setTaxiCompany(result);
                    return Single.just(result);
                }
        }
        // An IOException from fetchCompany arrives as onError, and a null loader result also ends
        // in an error because fromCallable does not emit null; markNetworkValid runs only on a
        // real value.
        return Single.fromCallable(() -> fetchCompany(timestamp))
        .map(tc -> markNetworkValid(timestamp, tc));
    }
}
