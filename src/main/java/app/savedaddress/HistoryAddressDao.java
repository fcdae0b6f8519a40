package app.savedaddress;

import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.Date;
import java.util.List;

/**
 * Storage operations for HistoryAddress records. insert takes every field as a separate argument
 * instead of an entity, so callers must pass them in exactly this order.
 */
public interface HistoryAddressDao {

    List<HistoryAddress> getAll();

    HistoryAddress getById(long id);

    HistoryAddress findByTitle(String title);

    List<HistoryAddress> search(String request);

    HistoryAddress findByNameAndTitle(String name, String title);

    List<HistoryAddress> getRecent();

    List<HistoryAddress> getAllSorted();

    void insertList(List<HistoryAddress> favouriteList);

    void insertAll(HistoryAddress... addresses);

    void insert(String address, String airport, String houseNumber, double lat, double lng, String geozone,
                int entrance, Date createdAt, String customName, String validationHash, int usageCount, int createTime);

    void update(HistoryAddress address);

    void delete(HistoryAddress address);

    void deleteById(long id);

    void clear();
}
