/*
 * Combines an in-memory crew store with a disk cache. A crew added here goes into the memory list
 * when it is not already present and is always written to disk. Other objects are saved, checked
 * and read on disk under keys built from their runtime class and ids, and history photos are
 * stored under names built from the order id and position. The list getters never return null.
 */
package orders.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;

import io.reactivex.rxjava3.core.Single;

import cache.DiskCache;
import cache.CrewCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderCacheManager {
    public final DiskCache diskCache;
    public final CrewCache crewCache;

    public OrderCacheManager() {
        diskCache = new DiskCache();
        crewCache = new CrewCache();
    }

    /**
     * A null crew is ignored. Duplicates are found by id and driver id, and nothing goes to memory
     * when the store has no list yet; the disk save happens either way.
     */
    public void addCrew(final CrewInfo crew) {
        if (crew == null) return;
        
        final List<CrewInfo> currentCrews = crewCache.getCrews();
        if (currentCrews != null && !containsCrew(crew, currentCrews)) {
            // The crew is added to the same list object that the crew store returned.
            currentCrews.add(crew);
        }
        diskCache.save(crew, buildCacheKey(crew));
    }

    public boolean containsCrew(final CrewInfo crew, final List<CrewInfo> crews) {
        // A null or empty list means not found. Null entries are skipped, and crew itself must be
        // non-null.
        if (crews == null || crews.isEmpty()) return false;
        for (int i = 0; i < crews.size(); i++) {
            final CrewInfo existingCrew = crews.get(i);
            if (existingCrew != null && 
                existingCrew.getId() == crew.getId() && 
                existingCrew.getDriverId() == crew.getDriverId()) {
                return true;
            }
        }
        return false;
    }

    public void clearCrewCache() {
        crewCache.clear();
    }

    public void clearDiskCache() {
        diskCache.clear();
    }

    public void clearDiskCacheFully() {
        diskCache.clearAll();
    }

    public void setCrewList(final List<CrewInfo> list) {
        crewCache.setCrews(list);
    }

    public void cacheItem(final Object object) {
        diskCache.save(object, buildCacheKey(object));
    }

    public void removeFromCache(final Object object) {
        // Only the memory store is changed; any disk copy stays.
        crewCache.remove(object);
    }

    public Single isCached(final Object object) {
        // A null object is reported as cached. Single.just runs the disk check when this method is
        // called, not on subscription.
        if (object == null) return Single.just(true);
        return Single.just(diskCache.contains(buildCacheKey(object)));
    }

    @Nullable
    public String savePhoto(final Bitmap bitmap, final OrdersHistoryItem item, final int inOrder) {
        // Returns null without writing for a null or empty bitmap, a null item or a position below
        // 1; otherwise returns the disk cache's result.
        if (bitmap == null || bitmap.getByteCount() <= 0 || item == null || inOrder <= 0) {
            return null;
        }
        final String fileName = buildPhotoFileName(item, inOrder);
        return diskCache.saveBitmap(bitmap, fileName);
    }

    @Nullable
    public String getPhotoPath(final OrdersHistoryItem item, final int inOrder) {
        if (item == null || inOrder <= 0) {
            return null;
        }
        final String photoName = buildPhotoFileName(item, inOrder);
        return diskCache.getFilePath(photoName);
    }

    @NonNull
    public List<CrewInfo> getCrewList() {
        final List<CrewInfo> list = crewCache.getCrews();
        // A missing or empty list gives a new empty list, so changes to it do not reach the store;
        // a non-empty list is returned exactly as the store gave it.
        return (list != null && !list.isEmpty()) ? list : new ArrayList<>();
    }

    public Single getCachedOrder(final OrdersHistoryItem item) {
        // The disk read happens at call time, before any subscriber. item must be non-null,
        // because building the key calls getClass on it.
        return Single.just(diskCache.readOrder(buildCacheKey(item)));
    }

    @NonNull
    public List getCrewGroups() {
        final List list = crewCache.getCrewGroups();
        return (list != null && !list.isEmpty()) ? list : new ArrayList<>();
    }

    @Nullable
    public CrewInfo getCachedCrew(final CrewInfo crew) {
        // crew must be non-null, because building the key calls methods on it.
        return diskCache.readCrew(buildCacheKey(crew));
    }

    @NonNull
    public final String buildCacheKey(@NonNull final Object object) {
        if (object instanceof OrdersHistoryItem) {
            final OrdersHistoryItem item = (OrdersHistoryItem) object;
            // Uses the runtime class's simple name, so an OrdersHistoryItem with order id 42 gives
            // "OrdersHistoryItem_42", and a subclass gives its own prefix.
            return item.getClass().getSimpleName() + "_" + item.getOrderId();
        }
        else if (object instanceof CrewInfo) {
            final CrewInfo crew = (CrewInfo) object;
            // Crew keys include both ids, matching the duplicate test in containsCrew, so id 7
            // with driver 3 gives "CrewInfo_7_3".
            return crew.getClass().getSimpleName() + "_" + crew.getId() + "_" + crew.getDriverId();
        }
        // Any other object's key is only its class name, so all instances of one class share a
        // single key.
        return object.getClass().getSimpleName();
    }

    @NonNull
    public final String buildPhotoFileName(@NonNull final OrdersHistoryItem item, final int inOrder) {
        // Locale.US keeps the digits ASCII whatever the device locale, so order 42 at position 3
        // gives "photo_42_3.png". getOrderId must return an integral type for %d.
        return String.format(Locale.US, "photo_%d_%d.png", item.getOrderId(), inOrder);
    }
}
