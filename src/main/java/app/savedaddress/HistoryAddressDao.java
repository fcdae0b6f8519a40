/*
 * Room data access for the addresses table, which holds both trip history and favourites. Rows
 * with a null or empty name are history, and rows with a name are favourites. Queries look up by
 * id, title, name, hash or a substring; inserts replace conflicting rows, and updates and deletes
 * go by entity or by id.
 */
package app.savedaddress;

import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.Date;
import java.util.List;

@Dao
public interface HistoryAddressDao {

    @Query("SELECT * FROM addresses")
    List<HistoryAddress> getAll();

    @Query("SELECT * FROM addresses WHERE id = :id")
    HistoryAddress getById(long id);

    /**
     * Without ORDER BY, SQLite decides which row is returned when several share a title.
     */
    @Query("SELECT * FROM addresses WHERE title = :title LIMIT 1")
    HistoryAddress findByTitle(String title);

    /**
     * Substring match on any of the three columns. SQLite LIKE ignores ASCII case by default, and
     * an empty request matches every row. A null request matches none, since concatenating NULL
     * yields NULL.
     */
    @Query("SELECT * FROM addresses WHERE title LIKE '%' || :request || '%' OR subtitle LIKE '%' || :request || '%' OR name LIKE '%' || :request || '%'")
    List<HistoryAddress> search(String request);

    @Query("SELECT * FROM addresses WHERE name = :name AND title = :title LIMIT 1")
    HistoryAddress findByNameAndTitle(String name, String title);

    /** History: the addresses without a name, the latest trip first. */
    @Query("SELECT * FROM addresses WHERE name IS NULL OR name = '' ORDER BY lastTripDate DESC")
    List<HistoryAddress> getRecent();

    /**
     * Most-used first; among equal counts, the latest trip first.
     */
    @Query("SELECT * FROM addresses ORDER BY count DESC, lastTripDate DESC")
    List<HistoryAddress> getAllSorted();

    /**
     * REPLACE deletes any row whose key collides with an incoming one and then inserts the new
     * row, so re-saving an address with an existing id overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertList(List<HistoryAddress> favouriteList);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(HistoryAddress... addresses);

    @Query("INSERT INTO addresses (title, subtitle, entranceNumber, lat, lon, obtainedFrom, count, lastTripDate, name, hash, isPoi, isCleanPoi) "
            + "VALUES (:address, :airport, :houseNumber, :lat, :lng, :geozone, :entrance, :createdAt, :customName, :validationHash, :usageCount, :createTime)")
    void insert(String address, String airport, String houseNumber, double lat, double lng, String geozone,
                int entrance, Date createdAt, String customName, String validationHash, int usageCount, int createTime);

    @Update
    void update(HistoryAddress address);

    @Delete
    void delete(HistoryAddress address);

    @Query("DELETE FROM addresses WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM addresses")
    void clear();

    /** Favorites: the addresses with a name. */
    @Query("SELECT * FROM addresses WHERE name IS NOT NULL AND name != ''")
    List<HistoryAddress> getFavorites();

    @Query("SELECT * FROM addresses WHERE title = :title AND subtitle = :subtitle LIMIT 1")
    HistoryAddress findAddress(String title, String subtitle);

    @Query("SELECT * FROM addresses WHERE hash = :hash LIMIT 1")
    HistoryAddress getAddressByHash(String hash);

    /**
     * Rows match on id only; a null id matches nothing, since a comparison with NULL is never
     * true.
     */
    @Query("UPDATE addresses SET title = :title, subtitle = :subtitle, entranceNumber = :entranceNumber, lat = :lat, lon = :lon, "
            + "obtainedFrom = :obtainedFrom, count = :count, lastTripDate = :lastTripDate, hash = :hash, name = :name, isPoi = :isPoi "
            + "WHERE id = :id")
    void updateAddress(String title, String subtitle, String entranceNumber, double lat, double lon, String obtainedFrom,
                       int count, Date lastTripDate, String hash, String name, int isPoi, Integer id);
}
