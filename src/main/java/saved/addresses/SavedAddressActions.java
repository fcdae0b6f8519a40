/*
 * Keeps the address history and named favorites in the table reached through DatabaseHolder's
 * historyAddressDao. The Completable and Single entry points check their argument when called.
 * They then wrap a blocking helper in a chain whose source runs on the single scheduler and whose
 * map step runs on the io scheduler. Database work therefore starts only on subscription, and any
 * exception a helper throws reaches the subscriber as an error. Stored addresses are matched by
 * hash through findExistingAddress. History and favorites share one 30-entry limit.
 */
package saved.addresses;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;

import db.DatabaseHolder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class SavedAddressActions {

    /**
     * Shared cap: trimHistory keeps one fewer than this so that an insert lands on exactly 30, and
     * favorites refuse new entries once they reach it.
     */
    private static final int MAX_HISTORY_SIZE = 30;

    /**
     * The Boolean.TRUE source exists only to trigger the map step, where clearAddresses empties
     * the table on an io thread and yields true.
     */
    public static Single clearAddressesSingle() {
        return Single
                .just(Boolean.TRUE)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .map(result -> clearAddresses(result));
    }

    /**
     * Rejects a null address or an empty title before any database work. The failure is returned
     * as the IOException given to Observable.E, not thrown.
     */
    @NonNull
    public static Completable saveAddress(@Nullable HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null"))
                    .ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty"))
                    .ignoreElements();
        }

        // The name is cleared at call time, before any subscription, so the caller's object loses
        // its name even if the Completable never runs, and the stored row gets a null name.
        address.setName(null);

        // The mapped value is the same object as address, so updateAddressUsage receives one
        // object twice.
        return Single
                .just(address)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .map(saveAddress -> updateAddressUsage(address, saveAddress))
                .ignoreElement();
    }

    public static void trimHistory() throws NoSuchMethodException, InvocationTargetException {
        List<HistoryAddress> addresses = getHistoryAddresses();

        // Remove entries beyond the limit so that a new one fits
        if (addresses.size() >= MAX_HISTORY_SIZE) {
            for (int i = 0; i < addresses.size(); i++) {
                // Rows are in HistoryComparator order, so the first 29 are kept. With 30 rows only
                // index 29 is deleted; with 35 rows indexes 29 to 34 go; with 29 or fewer rows
                // nothing is deleted.
                if (i >= MAX_HISTORY_SIZE - 1) {
                    final HistoryAddress address = addresses.get(i);

                    DatabaseHolder.getInstance().getDatabase().historyAddressDao().delete(address);
                }
            }
        }
    }

    @Nullable
    public static HistoryAddress getSavedAddress(long id)
            throws IOException, NoSuchMethodException, InvocationTargetException {
        // Zero and negative ids are refused with an IOException before the lookup; a positive id
        // with no row may return null.
        if (id <= 0) {
            throw new IOException("Saved address must be grate than 0");
        }

        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getById(id);
    }

    @NonNull
    public static Boolean hasAddress(String title, String description)
            throws NoSuchMethodException, InvocationTargetException {
        // Matches on both title and description; any non-null row counts as present.
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().findAddress(title, description) != null;
    }

    @NonNull
    public static List<HistoryAddress> getHistoryAddresses()
            throws NoSuchMethodException, InvocationTargetException {
        List<HistoryAddress> addresses = DatabaseHolder.getInstance().getDatabase().historyAddressDao().getRecent();

        // Sorts in place, so the DAO must return a mutable list; this order decides which rows
        // trimHistory keeps.
        Collections.sort(addresses, new HistoryAddress.HistoryComparator());

        return addresses;
    }

    @NonNull
    public static List<HistoryAddress> getFavoriteAddresses() throws NoSuchMethodException, InvocationTargetException {
        List<HistoryAddress> addresses = DatabaseHolder.getInstance().getDatabase().historyAddressDao().getFavorites();

        Collections.sort(addresses, new HistoryAddress.FavoritesComparator());

        return addresses;
    }

    public static HistoryAddress findExistingAddress(HistoryAddress address)
            throws NoSuchMethodException, InvocationTargetException {
        // The lookup key is the hash alone, so any two addresses with equal hashes count as one
        // stored entry.
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAddressByHash(address.getHash());
    }

    @NotNull
    public static Completable saveAddresses(List<HistoryAddress> addresses) {
        // A null or empty list gets the same "can't be null" IOException, delivered on
        // subscription, and the table is left untouched.
        if (addresses == null || addresses.isEmpty()) {
            return Observable.error(new IOException("Address can't be null"))
                    .ignoreElements();
        }

        // On subscription, replaceAllAddresses empties the table and refills it with this list.
        return Single
                .just(addresses)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .map(saveAddresses2 -> replaceAllAddresses(addresses, saveAddresses2))
                .ignoreElement();
    }

    /**
     * The argument is ignored, and true is always returned once clear completes.
     */
    @NonNull
    public static Boolean clearAddresses(Boolean result)
            throws NoSuchMethodException, InvocationTargetException {
        DatabaseHolder.getInstance().getDatabase().historyAddressDao().clear();

        return true;
    }

    /**
     * A known hash gets its stored count plus one, written to the row that holds it. An unknown
     * hash first trims history so the new row fits, and the address is inserted. savedAddress is
     * returned unchanged.
     */
    public static HistoryAddress updateAddressUsage(HistoryAddress address, HistoryAddress savedAddress)
            throws NoSuchMethodException, InvocationTargetException {
        HistoryAddress existingAddress = findExistingAddress(address);

        if (existingAddress != null) {
            address.setCount(existingAddress.getCount() + 1);
            // Copying the stored id makes updateAddress target the existing row; for example, a
            // stored count of 4 is written back as 5.
            address.id = existingAddress.getId();
        } else {
            trimHistory();
            DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAll(address);
            return savedAddress;
        }

        DatabaseHolder.getInstance().getDatabase().historyAddressDao()
                .updateAddress(address.getTitle(), address.getSubtitle(), address.getEntranceNumber(),
                        address.getLat(), address.getLon(), address.getObtainedFrom(),
                        address.getCount(), address.getLastTripDate(), address.getHash(),
                        address.getName(), address.getIsPoi(), address.getId());

        return savedAddress;
    }

    public static List<HistoryAddress> replaceAllAddresses(List<HistoryAddress> addresses, List<HistoryAddress> result)
            throws NoSuchMethodException, InvocationTargetException {
        // Clears first and then inserts, so the table ends up holding exactly this list; the
        // second parameter is ignored and the input list is returned.
        DatabaseHolder.getInstance().getDatabase().historyAddressDao().clear();

        DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertList(addresses);

        return addresses;
    }

    /**
     * For a known hash, only address's count is raised and its id is not copied; the write is
     * always an insert of result. When called from addHistoryAddress, result is the same object as
     * address, so it carries the raised count.
     */
    public static HistoryAddress addToHistory(HistoryAddress address, HistoryAddress result)
            throws NoSuchMethodException, InvocationTargetException {
        HistoryAddress existingAddress = findExistingAddress(address);

        if (existingAddress != null) {
            address.setCount(existingAddress.getCount() + 1);
        } else {
            trimHistory();
        }

        DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAll(result);

        return result;
    }

    public static HistoryAddress addFavorite(HistoryAddress input, HistoryAddress result)
            throws IOException, NoSuchMethodException, InvocationTargetException {
        // Checks run in a fixed order: size limit, case-insensitive name clash, same-address
        // clash, then hash lookup. The first failure throws an IOException, so with 30 favorites
        // the limit message wins before any name is compared.
        List<HistoryAddress> addresses = getFavoriteAddresses();

        if (addresses.size() >= MAX_HISTORY_SIZE) {
            throw new IOException("Favorites list limit reached");
        }

        for (HistoryAddress savedAddress : addresses) {
            if (savedAddress != null
                    && savedAddress.getName() != null
                    && savedAddress.getName().equalsIgnoreCase(input.getName())) {
                throw new IOException("Item with the same name exists");
            }
        }

        for (HistoryAddress savedAddress : addresses) {
            if (savedAddress != null && savedAddress.isTheSameAddress(input)) {
                throw new IOException("Item with the same address exists");
            }
        }

        final HistoryAddress existingAddress = findExistingAddress(input);

        // A stored row with the same hash but no name is promoted by taking result's name, keeping
        // its own count and id. A row that already has a name is refused with the same-name
        // message.
        if (existingAddress != null) {
            if (TextUtils.isEmpty(existingAddress.getName())) {
                existingAddress.setName(result.getName());

                DatabaseHolder.getInstance().getDatabase().historyAddressDao()
                        .updateAddress(existingAddress.getTitle(), existingAddress.getSubtitle(), existingAddress.getEntranceNumber(),
                                existingAddress.getLat(), existingAddress.getLon(), existingAddress.getObtainedFrom(),
                                existingAddress.getCount(), existingAddress.getLastTripDate(), existingAddress.getHash(),
                                existingAddress.getName(), existingAddress.getIsPoi(), existingAddress.getId());

                return existingAddress;
            }

            throw new IOException("Item with the same name exists");
        } else {
            // No row has this hash yet, so result is inserted as a new entry.
            DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAll(result);

            return result;
        }
    }


    public static HistoryAddress updateFavorite(HistoryAddress input, Integer oldAddressId, HistoryAddress result)
            throws IOException, NoSuchMethodException, InvocationTargetException {
        List<HistoryAddress> addresses = getFavoriteAddresses();

        // The limit applies to edits too: with 30 favorites stored, this throws before anything
        // changes.
        if (addresses.size() >= MAX_HISTORY_SIZE) {
            throw new IOException("Favorites list limit reached");
        }

        for (HistoryAddress savedAddress : addresses) {
            // A name clash is ignored when it belongs to the row being edited or to the row
            // oldAddressId names. The address check below exempts only input's own id.
            if (savedAddress != null
                    && savedAddress.getName() != null
                    && savedAddress.getName().equalsIgnoreCase(input.getName())
                    && !savedAddress.getId().equals(input.getId())
                    && !savedAddress.getId().equals(oldAddressId)) {
                throw new IOException("Item with the same name exists");
            }
        }

        for (HistoryAddress savedAddress : addresses) {
            if (savedAddress != null
                    && savedAddress.isTheSameAddress(input)
                    && !savedAddress.getId().equals(input.getId())) {
                throw new IOException("Item with the same address exists");
            }
        }

        // With oldAddressId given, that row is deleted first and input's row is then rewritten
        // under its own id. With null, only the update runs.
        if (oldAddressId != null) {
            DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteById(oldAddressId.intValue());
        }

        DatabaseHolder.getInstance().getDatabase().historyAddressDao()
                .updateAddress(input.getTitle(), input.getSubtitle(), input.getEntranceNumber(),
                        input.getLat(), input.getLon(), input.getObtainedFrom(),
                        input.getCount(), input.getLastTripDate(), input.getHash(),
                        input.getName(), input.getIsPoi(), input.getId());

        return result;
    }

    public static Completable addHistoryAddress(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null"))
                    .ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty"))
                    .ignoreElements();
        }

        // Same validation as saveAddress but the name is kept, and addToHistory does the write on
        // subscription.
        return Single
                .just(address)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .map(saveAddress -> addToHistory(address, saveAddress))
                .ignoreElement();
    }

    public static Completable deleteHistoryAddress(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null"))
                    .ignoreElements();
        }

        // Only null is checked here; the delete runs on an io thread when subscribed.
        return Completable
                .fromAction(() -> DatabaseHolder.getInstance().getDatabase().historyAddressDao().delete(address))
                .subscribeOn(Schedulers.io());
    }

    public static Completable addNamedFavorite(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null"))
                    .ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty"))
                    .ignoreElements();
        }

        // A name is required because addFavorite compares it against existing favorites and copies
        // it onto a promoted row.
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty"))
                    .ignoreElements();
        }

        return Single
                .just(address)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .map(saveAddress -> addFavorite(address, saveAddress))
                .ignoreElement();
    }

    public static List<HistoryAddress> getAllAddresses() throws NoSuchMethodException, InvocationTargetException {
        // Returns the DAO list as it comes, with no sorting, unlike the history and favorites
        // getters.
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAll();
    }

    public static List<HistoryAddress> searchAddresses(String searchText) throws NoSuchMethodException, InvocationTargetException {
        // searchText goes to the DAO unchanged, with no null or empty check here.
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().search(searchText);
    }

    /**
     * Same checks as addNamedFavorite; a null oldAddressId means no row is deleted before the
     * update.
     */
    public static Completable updateFavoriteAddress(HistoryAddress address, Integer oldAddressId) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null"))
                    .ignoreElements();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty"))
                    .ignoreElements();
        }

        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty"))
                    .ignoreElements();
        }

        return Single
                .just(address)
                .subscribeOn(Schedulers.single())
                .observeOn(Schedulers.io())
                .map(saveAddress -> updateFavorite(address, oldAddressId, saveAddress))
                .ignoreElement();
    }
}
