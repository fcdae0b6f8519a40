/*
 * Holds the signed-in user's client accounts in memory and chooses which one is current. Lists
 * come from ClientInfoLoader through Single-returning fetch methods. fetchClients and
 * loadClientsAsync filter, copy and sort the result into clients, resolve the current client,
 * persist its id under "client_id" and complete loadSubject; paged and employee fetches fill
 * clientSnapshot and employees instead. saveSelectedClient always goes through applyCurrentClient,
 * which may push the client to clientStorage. Create and update calls build a JSON body with
 * buildClientJson and post it with the token read from AuthManager, while lookups such as
 * findClientById and resolveCurrentClient read the clients field as it stands when called.
 */
package clientinfo;

import io.reactivex.rxjava3.processors.PublishProcessor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.internal.ChangeEmployeeRequest;
import com.zenrenix.obsavan.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import com.zenrenix.obsavan.provider.client_info_provider.internal.ClientInfoLoader;
import com.zenrenix.obsavan.provider.client_info_provider.internal.ClientInfoUtils;
import com.zenrenix.obsavan.provider.client_info_provider.internal.ClientPhotoConfig;
import com.zenrenix.obsavan.provider.client_info_provider.internal.ProfileImagePrefs;
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.obsavan.provider.client_info_provider.models.Achievement;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientPhoto;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.utils.ArrayUtils;

import app.drararex.DraraRexManager;
import app.payment.PaymentManager;
import app.preferences.AppPreferences;
import app.promotion.PromoCodeController;
import app.vtm.selection.VtmCityManager;

import config.AuthManager;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.rxjava3.functions.Consumer;

import logging.ErrorLogger;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public class ClientInfoManager {

    /**
     * Created lazily by getInstance; being volatile, a thread that sees a non-null value under the
     * double-checked lock also sees the finished constructor.
     */
    public static volatile ClientInfoManager instance;

    /**
     * Current client list: null until a load finishes and after clearClients. Loads assign a new
     * list rather than editing this one.
     */
    public List<ClientInfo> clients;

    /**
     * Filled only by saveClientSnapshot from paged fetches; it is cleared and refilled in place,
     * so anyone holding the reference sees each new page.
     */
    public List<ClientInfo> clientSnapshot;
    /**
     * Filled in place by storeEmployees; getCurrentEmployee, hasEmployees and getAchievements read
     * it.
     */
    public List<ClientInfo> employees;
    /**
     * Receives the client from applyCurrentClient only when AuthManager reports finished; as a
     * PublishProcessor it reaches only subscribers present at that moment.
     */
    public final PublishProcessor<ClientInfo> clientStorage = PublishProcessor.create();
    /**
     * Completed by the async load handlers; a completed PublishSubject ignores later onComplete
     * calls and completes new subscribers at once, so only the first load is signalled.
     */
    public final PublishSubject loadSubject = PublishSubject.create();
    /**
     * Holds the subscription made by subscribeToClients until clearDisposables disposes it;
     * clear() leaves the container usable for later adds.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by markProfileDirty; the next applyCurrentClient resets it and refreshes payment options
     * once.
     */
    public boolean profileDirty;

    public static ClientInfoManager getInstance() {
        if (instance == null) {
            synchronized (ClientInfoManager.class) {
                if (instance == null) {
                    instance = new ClientInfoManager();
                }
            }
        }
        return instance;
    }

    public PublishSubject getLoadSubject() {
        return loadSubject;
    }

    public PublishProcessor<ClientInfo> getStorage() {
        return clientStorage;
    }

    public void clearDisposables() {
        disposables.clear();
    }

    public void markProfileDirty() {
        profileDirty = true;
    }

    /**
     * Returns the image in the app's files directory only if it exists as a regular file, else
     * null; isProfilePhotoMissing relies on that null.
     */
    public final File getProfilePhotoFile() {
        ObsavanApplication application = ObsavanApplication.getApplication();
        File profileFile = new File(application.getFilesDir(), "profile.jpg");
        if (profileFile.exists() && profileFile.isFile()) {
            return profileFile;
        } else {
            return null;
        }
    }

    /**
     * Removes the preference that saveRefreshToken writes and getRefreshToken reads.
     */
    public void clearSessionData() {
        ProfileImagePrefs.clearProfileImageHash();
    }

    /**
     * Removes the preference that getAccessToken reads; isProfilePhotoMissing then returns false.
     */
    public void clearCache() {
        ProfileImagePrefs.clearProfileImageDateTime();
    }

    /**
     * Null or empty values are ignored rather than stored, so clearing needs clearCache. The value
     * goes into the same preference isProfilePhotoMissing checks.
     */
    public void saveAccessToken(String accessToken) {
        if (accessToken != null && !accessToken.isEmpty()) {
            ProfileImagePrefs.setProfileImageDateTime(accessToken);
        }
    }

    /**
     * Null or empty values are ignored; clearSessionData removes a stored one.
     */
    public void saveRefreshToken(String refreshToken) {
        if (refreshToken != null && !refreshToken.isEmpty()) {
            ProfileImagePrefs.setProfileImageHash(refreshToken);
        }
    }

    public String getAccessToken() {
        return ProfileImagePrefs.getProfileImageDateTime();
    }

    public String getRefreshToken() {
        return ProfileImagePrefs.getProfileImageHash();
    }

    /**
     * The id is persisted before applyCurrentClient runs, so anything it triggers already sees the
     * new id from getSelectedClientId; a null client changes nothing.
     */
    public void saveSelectedClient(ClientInfo client) {
        if (client != null) {
            int clientId = client.getId();
            AppPreferences.putInt("client_id", clientId);
            applyCurrentClient(client);
        }
    }

    /**
     * -1 means no id is stored; resolveCurrentClient also gives 0 its own fallback.
     */
    public int getSelectedClientId() {
        return AppPreferences.getIntOrDefault("client_id", -1);
    }

    /**
     * Resolved again on every call from clients and the stored id; nothing is cached.
     */
    public ClientInfo getCurrentClient() {
        return resolveCurrentClient();
    }

    // The same lookups under the names other callers use.
    public ClientInfo getClientInfo() {
        return getCurrentClient();
    }

    public ClientInfo getCurrentClientInfo() {
        return getCurrentClient();
    }

    public void setCurrentClientInfo(ClientInfo client) {
        saveSelectedClient(client);
    }

    public ClientInfo getClientInfo(int id) {
        return findClientById(id);
    }

    public ClientInfo getClient(int id) {
        return findClientById(id);
    }

    public ClientInfo getClientByGateOwner(String ownerId) {
        return findClientByPaymentOwner(ownerId);
    }

    /** The stored client id, -1 when none is stored. */
    public int getRestoringClientId() {
        return getSelectedClientId();
    }

    /** The current client's id, -1 without one. */
    public int getClientId() {
        ClientInfo client = getCurrentClient();
        return client != null ? client.getId() : -1;
    }

    public boolean isLoggedIn() {
        return getCurrentClient() != null;
    }

    public String getEmail() {
        return getCurrentEmail();
    }

    /**
     * Example with candidates [A id 5 INDIVIDUAL, B id 7 ENTITY]: stored -1 returns B, stored 5
     * returns A, stored 9 returns A as the first candidate, and stored 0 with no id-0 client
     * returns A as the first INDIVIDUAL.
     */
    public ClientInfo resolveCurrentClient() {
        List<ClientInfo> candidates = getClientList();
        int storedId = getSelectedClientId();

        if (storedId == -1) {
            // No stored selection: prefer an entity client
            if (candidates != null && candidates.size() > 0) {
                for (ClientInfo c : candidates) {
                    if (c.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                        return c;
                    }
                }
                // No ENTITY among the candidates, so the first one in sort order is used.
                return candidates.get(0);
            } else {
                return null;
            }
        } else {
            // The id must match in clients and the match must also be in the filtered candidate
            // list, so a client left out by filterAvailableClients falls through to the fallbacks.
            ClientInfo matched = findClientById(storedId);
            if (matched != null && candidates.contains(matched)) {
                return matched;
            }
            if (candidates != null && candidates.size() > 0) {
                // A stored 0 that no longer matches picks the first INDIVIDUAL rather than the
                // first client.
                if (storedId == 0) {
                    for (ClientInfo c : candidates) {
                        if (c.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
                            return c;
                        }
                    }
                }
                return candidates.get(0);
            } else {
                return null;
            }
        }
    }

    /**
     * Order is promo codes, then the one-time payment refresh, then the AuthManager handshake. The
     * refresh runs even for a null client. Emitting on clientStorage and updating happen only when
     * AuthManager reports finished, and the flag is reset first so one finished state yields one
     * emission.
     */
    public final void applyCurrentClient(ClientInfo client) {
        if (client != null) {
            PromoCodeController.getInstance().applyStoredCode();
            PromoCodeController.getInstance().applyReferralCode();
        }

        if (profileDirty) {
            profileDirty = false;
            PaymentManager.getInstance().getPaymentOptions().update();
        }

        AuthManager authManager = AuthManager.getInstance();
        if (client != null) {
            if (authManager.isFinished()) {
                authManager.setFinished(false);
                clientStorage.onNext(client);
                DraraRexManager.getInstance().updateDraraRex();
            } else {
                // Not finished: the cache is released and nothing is emitted.
                DraraRexManager.getInstance().releaseCache();
            }
        }
    }

    /**
     * Applies defaults over the whole clients list, using the family account whose owner id
     * matches the current client's payment gate owner; without a current client nothing happens.
     */
    public void updatePaymentGate() {
        ClientInfo current = resolveCurrentClient();
        if (current != null) {
            String ownerId = current.getPaymentGateOwnerId();
            ClientInfoUtils.applyPaymentDefaults(clients, findClientByPaymentOwner(ownerId));
        }
    }

    /**
     * This is the candidate list resolveCurrentClient chooses from.
     */
    public List<ClientInfo> getClientList() {
        return ClientInfoUtils.filterAvailableClients(getClients());
    }

    public List<ClientInfo> getEntityList() {
        return ClientInfoUtils.getEntityList(getClients());
    }

    public boolean isEntityListEmpty() {
        return ClientInfoUtils.isEntityListEmpty(getEntityList());
    }

    public boolean isEmployeeListEmpty() {
        return ClientInfoUtils.isEmployeeListEmpty(getClients());
    }

    public List<HistoryAddress> getSubClients() {
        return ClientInfoUtils.toHistoryAddresses(getCurrentClient());
    }

    public List<ClientInfo> getClients() {
        return clients;
    }

    public List<ClientInfo> getCachedClients() {
        return employees;
    }

    /**
     * Null entries are skipped and duplicates kept; null or empty clients gives a new empty list,
     * never null.
     */
    public List<Integer> getClientIds() {
        List<Integer> result = new ArrayList<>();
        if (ArrayUtils.isNullOrEmpty(clients)) {
            return result;
        }
        for (ClientInfo client : clients) {
            if (client != null) {
                result.add(client.getId());
            }
        }
        return result;
    }

    /**
     * Same walk as getClientIds but collecting employee ids, one per non-null client, in list
     * order.
     */
    public List<Integer> getEmployeeIds() {
        List<Integer> ids = new ArrayList<>();
        if (ArrayUtils.isNullOrEmpty(clients)) {
            return ids;
        }
        for (ClientInfo client : clients) {
            if (client != null) {
                ids.add(client.getEmployeeId());
            }
        }
        return ids;
    }

    public List getFavourites() {
        ClientInfo current = getCurrentClient();
        if (current != null) {
            return current.getFavourites();
        }
        return null;
    }

    /**
     * Scans a copy, so changes to clients during the loop don't reach the scan; any Throwable from
     * copying or scanning is logged and treated as not found. The first matching id wins.
     */
    public ClientInfo findClientById(int id) {
        try {
            if (clients != null) {
                List<ClientInfo> items = new ArrayList<>(clients);
                if (!items.isEmpty()) {
                    for (ClientInfo c : items) {
                        if (c != null && c.getId() == id) {
                            return c;
                        }
                    }
                }
            }
        } catch (Throwable t1) {
            ErrorLogger.getInstance().logError(t1);
        }
        return null;
    }

    /**
     * Same as findClientById, but matched on employee id.
     */
    public ClientInfo findEmployeeById(int employeeId) {
        try {
            if (clients != null) {
                List<ClientInfo> items = new ArrayList<>(clients);
                if (!items.isEmpty()) {
                    for (ClientInfo c : items) {
                        if (c != null && c.getEmployeeId() == employeeId) {
                            return c;
                        }
                    }
                }
            }
        } catch (Throwable t2) {
            ErrorLogger.getInstance().logError(t2);
        }
        return null;
    }

    /**
     * The loaded employee entry of the current client, matched by employee id.
     */
    public ClientInfo getCurrentEmployee() {
        ClientInfo client = getCurrentClient();
        // The current client's employee id is matched against entries stored by storeEmployees,
        // not against clients.
        if (client != null && employees != null) {
            for (ClientInfo employee : employees) {
                if (employee != null && employee.getEmployeeId() == client.getEmployeeId()) {
                    return employee;
                }
            }
        }
        return null;
    }

    public ClientInfo getDefaultClient() {
        return ClientInfoUtils.getDefaultClient(getClients());
    }

    public ClientInfo findClientByPaymentOwner(String ownerId) {
        return ClientInfoUtils.findFamilyAccountByOwnerId(getClients(), ownerId);
    }

    /**
     * Pipeline: filter entity clients, copy, sort with individuals last, then persist the resolved
     * client through saveSelectedClient and applyCurrentClient, and finally complete loadSubject.
     * response must not be null, because filterEntityClients reads it.
     */
    public void onClientsLoaded(List<ClientInfo> response) {
        List<ClientInfo> filtered = filterEntityClients(response);
        clients = filtered;
        clients = prepareClients(clients);
        Collections.sort(clients, getComparator());
        ClientInfo current = resolveCurrentClient();
        if (current != null) {
            saveSelectedClient(current);
        }
        loadSubject.onComplete();
    }

    /**
     * Same pipeline as onClientsLoaded; fetchClients runs this one.
     */
    public final void onClientsFetched(List<ClientInfo> response) {
        List<ClientInfo> filtered = filterEntityClients(response);
        clients = filtered;
        clients = prepareClients(clients);
        Collections.sort(clients, getComparator());
        ClientInfo current = resolveCurrentClient();
        if (current != null) {
            saveSelectedClient(current);
        }
        loadSubject.onComplete();
    }

    /**
     * The list is ignored; only loadSubject is completed.
     */
    public final void notifyComplete(List<ClientInfo> response) {
        loadSubject.onComplete();
    }

    public Single fetchClientsPage(int page, int limit, int type) {
        // The token is read when this method is called, not when the returned Single runs.
        String token = AuthManager.getInstance().getStoredPhone();
        // fromCallable defers the network call until subscription and turns its IOException into
        // an error signal; map stores the page before passing the same list on.
        return Single.fromCallable(() -> loadClientsPage(token, page, limit, type))
                .map(result -> saveClientSnapshot((List<ClientInfo>) result));
    }

    /**
     * Replaces the contents in place and returns the argument rather than clientSnapshot, so
     * downstream code gets the loaded list itself.
     */
    public final List<ClientInfo> saveClientSnapshot(List<ClientInfo> list) {
        if (clientSnapshot == null) {
            clientSnapshot = new ArrayList<>();
        }
        clientSnapshot.clear();
        clientSnapshot.addAll(list);
        return list;
    }

    public static List loadClientsPage(String token, int page, int limit, int type) throws IOException {
        return ClientInfoLoader.getClientAchievementsPage(token, page, limit, type);
    }

    /**
     * Like fetchClientsPage without paging: the token is read now and the result ends up in
     * employees.
     */
    public Single fetchEmployees(int limit) {
        String token = AuthManager.getInstance().getStoredPhone();
        return Single.fromCallable(() -> loadEmployees(token, limit))
                .map(result -> storeEmployees((List<ClientInfo>) result));
    }

    /**
     * Same in-place replacement as saveClientSnapshot, and the returned list is the argument.
     */
    public final List<ClientInfo> storeEmployees(List<ClientInfo> list) {
        if (employees == null) {
            employees = new ArrayList<>();
        }
        employees.clear();
        employees.addAll(list);
        return list;
    }

    public static List loadEmployees(String token, int limit) throws IOException {
        return ClientInfoLoader.getClientAchievements(token, limit);
    }

    // Reloads the client info, which holds the selected client's family members (getEmployees()).
    public Single loadEmployees() {
        return fetchClients();
    }

    /**
     * Nothing runs until subscription, and the result is not stored here.
     */
    public Single fetchAccountHistory(AccountHistoryItem.AccountKind kind, int limit, int offset, int count) {
        return Single.fromCallable(() -> loadAccountHistory(kind, limit, offset, count));
    }

    public static List loadAccountHistory(AccountHistoryItem.AccountKind kind, int limit, int offset, int count) throws IOException {
        return ClientInfoLoader.getAccountHistory(kind, limit, offset, count);
    }

    public Single fetchClientPhoto(int photoId) {
        return Single.fromCallable(() -> loadClientPhoto(photoId));
    }

    public static ClientPhoto loadClientPhoto(int photoId) throws Exception {
        return ClientInfoLoader.getClientPhoto(photoId);
    }

    /**
     * The flag is passed unchanged to ClientInfoLoader.uploadClientPhoto.
     */
    public Single uploadClientPhoto(ClientPhoto photo, boolean flag) {
        return Single.fromCallable(() -> requestUploadPhoto(photo, flag));
    }

    public static Boolean requestUploadPhoto(ClientPhoto photo, boolean flag) throws Exception {
        return ClientInfoLoader.uploadClientPhoto(photo, flag);
    }

    public Single changeEmployee(ChangeEmployeeRequest request) {
        // Failures are returned as failed Single values rather than thrown.
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("unauthorized access"));
        }
        String token = AuthManager.getInstance().getStoredPhone();
        if (AuthManager.getInstance().hasStoredPhone()) {
            if (request == null) {
                return Single.error(new IOException("request param cannot be empty"));
            }
            // Only this method checks isCorrect; changeFamilyAccount does not.
            if (!request.isCorrect()) {
                return Single.error(new IOException(String.format("request param is invalid %s", request.toString())));
            }
            JsonObject payload = ClientInfoUtils.toJsonObject(request);
            // The call runs on subscription with the token and payload captured here and yields
            // the Integer from ClientInfoLoader.getEmployeeId.
            return Single.fromCallable(() -> requestChangeEmployee(token, payload));
        } else {
            return Single.error(new IOException("auth token cannot be empty"));
        }
    }

    /**
     * Same checks as changeEmployee except isCorrect; on success it yields the Boolean from
     * sendClientRequest.
     */
    public Single changeFamilyAccount(ChangeFamilyAccountRequest request) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("unauthorized access"));
        }
        String token = AuthManager.getInstance().getStoredPhone();
        if (AuthManager.getInstance().hasStoredPhone()) {
            if (request == null) {
                return Single.error(new IOException("request param cannot be empty"));
            }
            JsonObject payload = ClientInfoUtils.toJsonObject(request);
            return Single.fromCallable(() -> requestChangeFamilyAccount(token, payload));
        } else {
            return Single.error(new IOException("auth token cannot be empty"));
        }
    }

    public static Boolean requestChangeFamilyAccount(String token, JsonObject payload) throws IOException {
        return ClientInfoLoader.sendClientRequest(token, payload);
    }

    public static Integer requestChangeEmployee(String token, JsonObject payload) throws IOException {
        return ClientInfoLoader.getEmployeeId(token, payload);
    }

    /**
     * Fails at once with UNAUTHORIZED when no phone is stored. Otherwise it loads on subscription
     * and stores the result through onClientsFetched before the subscriber receives it.
     */
    public Single fetchClients() {
        ErrorLogger.getInstance().logTagged(ClientInfoManager.class, "LOADING", "I started");
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("UNAUTHORIZED"));
        }
        String token = AuthManager.getInstance().getStoredPhone();
        return Single.fromCallable(() -> loadClients(token))
                .doOnSuccess(result -> onClientsFetched((List<ClientInfo>) result));
    }

    public static List loadClients(String token) throws IOException {
        return ClientInfoLoader.getClients(token);
    }

    /**
     * The body holds name, use_email_informing, disable_sms, disable_callback and
     * payment_gate_owner_id when given, email only if sendEmail and birthday only if setVip;
     * favourites are never sent.
     */
    public Single updateClient(String name, String email, String birthday, Boolean isResident, String phoneOwner, Boolean deleteFavourites, Boolean deleteHistory, boolean sendEmail, boolean setVip) {
        String token = AuthManager.getInstance().getStoredPhone();
        // The selected city key is read now and sent with the request.
        String city = VtmCityManager.getInstance().getSelectedVtmKey();

        JsonObject payload = buildClientJson(name, email, birthday, isResident, phoneOwner, null, deleteFavourites, deleteHistory, false, sendEmail, setVip);

        return Single.fromCallable(() -> requestUpdateClient(token, city, payload));
    }

    public static Boolean requestUpdateClient(String token, String city, JsonObject payload) throws IOException {
        return ClientInfoLoader.updateClient(token, city, payload);
    }

    /**
     * Always sends the email and birthday keys, plus favourite_addresses: the given list, else the
     * current client's favourites, else an empty array.
     */
    public Single updateClientFull(String name, String email, String birthday, Boolean isResident, String phoneOwner, List favourites) {
        String token = AuthManager.getInstance().getStoredPhone();
        String city = VtmCityManager.getInstance().getSelectedVtmKey();

        JsonObject payload = buildClientJson(name, email, birthday, isResident, phoneOwner, favourites, null, null, true, true, true);

        return Single.fromCallable(() -> requestUpdateClientFavourites(token, city, payload));
    }

    public static Boolean requestUpdateClientFavourites(String token, String city, JsonObject payload) throws IOException {
        return ClientInfoLoader.updateClient(token, city, payload);
    }

    /**
     * Builds a body with only name, use_email_informing and payment_gate_owner_id as given, then
     * posts it through the same ClientInfoLoader.updateClient call as the update methods.
     */
    public Single createClient(String name, String email, String birthday, Boolean isResident, String phoneOwner, List favourites) {
        String token = AuthManager.getInstance().getStoredPhone();
        String city = VtmCityManager.getInstance().getSelectedVtmKey();

        JsonObject payload = buildClientJson(name, email, birthday, isResident, phoneOwner, favourites, null, null, false, false, false);

        return Single.fromCallable(() -> requestCreateClient(token, city, payload));
    }

    public static Boolean requestCreateClient(String token, String city, JsonObject payload) throws IOException {
        return ClientInfoLoader.updateClient(token, city, payload);
    }

    /**
     * Parameter-to-key map: isResident to use_email_informing, deleteFavourites to disable_sms,
     * deleteHistory to disable_callback, phoneOwner to payment_gate_owner_id. Example: name "",
     * email "" and sendEmail true give {"email": null}, because blanks become null before the keys
     * are written.
     */
    public final JsonObject buildClientJson(String name, String email, String birthday, Boolean isResident, String phoneOwner, List favourites, Boolean deleteFavourites, Boolean deleteHistory, boolean includeFavourites, boolean sendEmail, boolean setVip) {
        // Empty strings become null, so name is dropped while email and birthday are sent as JSON
        // null when their flag is set.
        if (name != null && name.isEmpty()) {
            name = null;
        }
        if (email != null && email.isEmpty()) {
            email = null;
        }
        if (birthday != null && birthday.isEmpty()) {
            birthday = null;
        }

        JsonObject json = new JsonObject();
        if (name != null) {
            json.addProperty("name", name);
        }
        // Written even when null, which Gson stores as a JSON null.
        if (sendEmail) {
            json.addProperty("email", email);
        }
        if (isResident != null) {
            json.addProperty("use_email_informing", isResident);
        }
        if (setVip) {
            json.addProperty("birthday", birthday);
        }
        if (deleteFavourites != null) {
            json.addProperty("disable_sms", deleteFavourites);
        }
        if (deleteHistory != null) {
            json.addProperty("disable_callback", deleteHistory);
        }
        if (includeFavourites) {
            // The fallback reads the current client at build time.
            if (favourites == null) {
                favourites = getFavourites();
            }
            if (favourites != null && !favourites.isEmpty()) {
                // Fields that are final, transient or static are left out of each serialized
                // favourite.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                json.add("favourite_addresses", JsonParser.parseString(gson.toJson(favourites)));
            } else {
                // An empty array is still sent, so the key is present whenever includeFavourites
                // is true.
                json.add("favourite_addresses", new JsonArray());
            }
        }
        if (phoneOwner != null) {
            json.addProperty("payment_gate_owner_id", phoneOwner);
        }
        return json;
    }

    /**
     * Runs on the io scheduler. fetchClients stores the list, then notifyComplete completes
     * loadSubject again, which has no further effect. Errors, including the immediate unauthorized
     * one, go to ErrorLogger, and the subscription is kept in disposables.
     */
    public void subscribeToClients() {
        Single single = fetchClients()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSuccess(result -> notifyComplete((List<ClientInfo>) result));

        // The list is already stored by the time this runs, so it is discarded.
        Consumer onSuccess = result -> ignoreList((List) result);

        ErrorLogger errorLogger = ErrorLogger.getInstance();

        Disposable disposable = single.subscribe(onSuccess, e -> errorLogger.logError((Throwable) e));
        disposables.add(disposable);
    }

    /**
     * Blocking: loads on the calling thread and throws IOException to it. Unlike the async loads
     * it neither copies nor sorts, and completes nothing. The selection is saved again only when
     * none is stored or the stored id is still present; a vanished id stays stored, and
     * resolveCurrentClient falls back on each call.
     */
    public void reloadClients() throws IOException {
        String token = AuthManager.getInstance().getStoredPhone();
        List<ClientInfo> result = ClientInfoLoader.getClients(token);
        clients = filterEntityClients(result);

        int selected = getSelectedClientId();
        if (selected == -1 || containsClientId(selected)) {
            ClientInfo current = resolveCurrentClient();
            saveSelectedClient(current);
        }
    }

    /**
     * After this, findClientById and containsClientId report no match.
     */
    public void clearClients() {
        clients = null;
    }

    /**
     * Like fetchClients, but through ClientInfoLoader.getClientsOrEmpty and onClientsLoaded; the
     * unauthorized error carries no message.
     */
    public Single loadClientsAsync() {
        ErrorLogger.getInstance().logTagged(ClientInfoManager.class, "LOADING", "I started");
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException());
        }
        String token = AuthManager.getInstance().getStoredPhone();
        return Single.fromCallable(() -> loadEmployeeClients(token))
                .doOnSuccess(result -> onClientsLoaded((List<ClientInfo>) result));
    }

    public static List loadEmployeeClients(String token) throws IOException {
        return ClientInfoLoader.getClientsOrEmpty(token);
    }

    /**
     * Returns the copy from ClientInfoUtils.copyClientInfos, which the load pipeline then sorts.
     */
    public final List<ClientInfo> prepareClients(List<ClientInfo> source) {
        return ClientInfoUtils.copyClientInfos(source);
    }

    /**
     * With isFeatureTwelfth on, keeps only ENTITY clients unless there are none, in which case
     * everything is kept. Example: [E3, I4] gives [E3], and [I4] gives [I4]. Every path returns a
     * new list, so sorting the result never reorders source; a null source throws
     * NullPointerException.
     */
    public final List<ClientInfo> filterEntityClients(List<ClientInfo> source) {
        if (PaymentManager.getInstance().isFeatureTwelfth() && !source.isEmpty()) {
            List<ClientInfo> filtered = new ArrayList<>();
            for (ClientInfo client : source) {
                if (client != null && client.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                    filtered.add(client);
                }
            }
            if (!filtered.isEmpty()) {
                return filtered;
            }
            return new ArrayList<>(source);
        }
        return new ArrayList<>(source);
    }

    public boolean isFeatureAvailable() {
        return ClientPhotoConfig.isSaveClientPhotos();
    }

    public double getMaxPhotoSize() {
        return ClientPhotoConfig.getClientPhotoMaxSize();
    }

    public boolean isFeatureEnabled() {
        return ClientPhotoConfig.isBoardingQrCodeEnabled();
    }

    public boolean isSyncDisabled() {
        return !ClientPhotoConfig.isPhotoUploadsToProfileDisabled();
    }

    public String getCurrentEmail() {
        ClientInfo client = getCurrentClient();
        if (client == null) {
            return null;
        }
        return client.getEmail();
    }

    /**
     * True only when the date-time preference holds a non-empty value and getProfilePhotoFile
     * finds no file; with no value it is false.
     */
    public boolean isProfilePhotoMissing() {
        String accessToken = ProfileImagePrefs.getProfileImageDateTime();
        boolean missing = accessToken != null && !accessToken.isEmpty();
        if (missing) {
            File photoFile = getProfilePhotoFile();
            return photoFile == null;
        } else {
            return false;
        }
    }

    public boolean hasEmployees() {
        return !ArrayUtils.isNullOrEmpty(employees);
    }

    /** The achievements that fetchEmployees stored last (ClientInfoLoader.getClientAchievements). */
    @SuppressWarnings("unchecked")
    public List<Achievement> getAchievements() {
        return (List) employees;
    }

    public boolean isAchievementsEnabled() {
        return !ArrayUtils.isNullOrEmpty(getAchievements());
    }

    public boolean canUseDispatcherChat() {
        ClientInfo current = getInstance().getCurrentClient();
        return current != null && current.isCanUseDispatcherChat();
    }

    public Comparator<ClientInfo> getClientComparator() {
        return ClientInfoUtils.employeeComparator();
    }

    /**
     * Wraps compareByClientType for the load pipeline's sort. Collections.sort is stable, so
     * clients keep their received order within each group.
     */
    public final Comparator<ClientInfo> getComparator() {
        return (a, b) -> compareByClientType(a, b);
    }

    // Individual clients are ordered after all other client types
    public static int compareByClientType(ClientInfo a, ClientInfo b) {
        // Nulls, and two clients on the same side, compare equal. Example: [I1, E1, I2] sorts to
        // [E1, I1, I2].
        if (a != null && b != null) {
            if (a.getClientType() == ClientInfo.ClientType.INDIVIDUAL && b.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
                return 1;
            }
            if (b.getClientType() == ClientInfo.ClientType.INDIVIDUAL && a.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
                return -1;
            }
        }
        return 0;
    }

    public List<ClientInfo.Favourite> filterByType(List<HistoryAddress> source) {
        return ClientInfoUtils.toFavourites(source);
    }

    /**
     * A match on either id counts, so an id equal to some client's employee id returns true even
     * if no client has it as its own id.
     */
    public boolean containsClientOrEmployee(int id) {
        if (!ArrayUtils.isNullOrEmpty(clients)) {
            for (ClientInfo client : clients) {
                if (client != null && (client.getId() == id || client.getEmployeeId() == id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * reloadClients uses this to decide whether the stored id is still present.
     */
    public boolean containsClientId(int id) {
        if (clients != null) {
            for (ClientInfo client : clients) {
                if (client != null && client.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All four must hold; resolveCurrentClient runs last and only when the list is non-empty.
     */
    public boolean hasClientsLoaded() {
        return AuthManager.getInstance().hasStoredPhone()
                && clients != null
                && clients.size() > 0
                && resolveCurrentClient() != null;
    }

    /**
     * Counts a copy of clients, null entries included.
     */
    public boolean hasMultipleClients() {
        return (clients != null) && (new ArrayList<>(clients).size() > 1);
    }

    /**
     * Success handler for subscribeToClients.
     */
    public static void ignoreList(List response) {
    }
}
