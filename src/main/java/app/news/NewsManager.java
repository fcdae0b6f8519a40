package app.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.news_provider.internal.NewsLoader;
import com.zenrenix.obsavan.provider.news_provider.internal.NewsParser;
import com.zenrenix.obsavan.provider.news_provider.internal.NewsRepository;
import com.zenrenix.obsavan.provider.news_provider.internal.UnreadNewsCounter;
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.vtm.selection.VtmCityManager;

import logging.ErrorLogger;

/**
 * Shared holder for news loading, storage and parsing, plus flags for the last list it examined.
 * The flags are plain fields that updateFlags, mergeRemoteNews and parseNewsResponse overwrite.
 */
public class NewsManager {
    public static volatile NewsManager instance;
    public final NewsLoader loader = new NewsLoader();
    public final NewsRepository storage = new NewsRepository();
    public final NewsParser parser = new NewsParser();
    public boolean hasActionItems;
    public boolean hasNonActionItems;
    public Long lastItemId;
    public String lastCursor;
    public boolean loaded;
    public boolean hasItems;

    /**
     * Creates the shared instance on first use. The second null check inside the lock stops two
     * callers that race past the first check from each creating one.
     */
    public static NewsManager getInstance() {
        if (instance == null) {
            synchronized (NewsManager.class) {
                if (instance == null) {
                    instance = new NewsManager();
                }
            }
        }
        return instance;
    }

    public final List loadCachedNews(String vtmName) throws NoSuchMethodException, InvocationTargetException {
        return this.getCachedNews(vtmName);
    }

    /**
     * Recomputes all three flags from the given list and returns that same list so it can be
     * chained. newsItems must not be null. An empty list leaves every flag false, and a list of
     * only action items leaves hasNonActionItems false.
     */
    public final List updateFlags(List newsItems) {
        this.hasActionItems = false;
        this.hasNonActionItems = false;
        this.hasItems = !newsItems.isEmpty();
        if (!newsItems.isEmpty()) {
            Iterator iterator = newsItems.iterator();
            while (iterator.hasNext()) {
                NewsItem newsItem = (NewsItem) iterator.next();
                if (newsItem.isAction()) {
                    this.hasActionItems = true;
                    continue;
                }
                this.hasNonActionItems = true;
            }
        }
        return newsItems;
    }

    public final JsonObject fetchRemoteNews(String vtmName) throws IOException, NoSuchMethodException, InvocationTargetException {
        return this.loader.fetchNews(vtmName);
    }

    /**
     * The flags are reset first because parseNewsResponse only ever raises them to true.
     */
    public final List mergeRemoteNews(String vtmName, JsonObject response) throws NoSuchMethodException, InvocationTargetException {
        this.hasActionItems = false;
        this.hasNonActionItems = false;
        // mergeItems returns the list re-read from storage after saving, so the flags below
        // describe everything stored for the key, not just the fetched items.
        List mergedNews = this.mergeItems(this.storage.getNewsList(vtmName), this.parseNewsResponse(response), vtmName);
        if (mergedNews != null) {
            Iterator iterator = mergedNews.iterator();
            while (iterator.hasNext()) {
                NewsItem newsItem = (NewsItem) iterator.next();
                if (newsItem.isAction()) {
                    this.hasActionItems = true;
                    continue;
                }
                this.hasNonActionItems = true;
            }
            this.hasItems = !mergedNews.isEmpty();
            this.storage.updateUnreadCount(vtmName);
            return mergedNews;
        }
        // When no merged list comes back, the cached list is read again and the flags come from it
        // instead.
        List cachedNews = this.storage.getNewsList(vtmName);
        Iterator iterator2 = cachedNews.iterator();
        while (iterator2.hasNext()) {
            NewsItem newsItem2 = (NewsItem) iterator2.next();
            if (newsItem2.isAction()) {
                this.hasActionItems = true;
                continue;
            }
            this.hasNonActionItems = true;
        }
        this.hasItems = !cachedNews.isEmpty();
        // The unread count is refreshed on both return paths.
        this.storage.updateUnreadCount(vtmName);
        return cachedNews;
    }

    public Single loadRemoteNews() {
        ErrorLogger.getInstance().log(NewsManager.class, "LOADING", "I started");
        // The key passed to fetch and merge is read once here, while parseNewsResponse still reads
        // the current selection itself.
        String vtmName = VtmCityManager.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() ->
                this.fetchRemoteNews(vtmName)).map(response ->
                this.mergeRemoteNews(vtmName, response));
    }

    /**
     * Only deletes the item from storage; nothing is saved back.
     */
    public void updateItem(NewsItem newsItem) {
        this.storage.deleteItem(newsItem);
    }

    public synchronized void addItem(NewsItem newsItem) {
        this.storage.markAsUnread(newsItem);
    }

    public void markAsRead(NewsItem newsItem) {
        newsItem.setItemWasRead(true);
        this.storage.saveItem(newsItem);
    }

    public void clearItems() {
        this.storage.clearDisposables();
    }

    public NewsItem parseItem(Map itemData) {
        return this.parser.parseNewsItemFromMap(itemData);
    }

    public void deleteCache(String vtmName) {
        // Only decrements the stored unread counter for the key; no cached items are removed.
        UnreadNewsCounter.decrementUnreadCount(vtmName);
    }

    public void resetStorage() throws NoSuchMethodException, InvocationTargetException {
        this.storage.deleteAll();
    }

    public void removeItemById(int itemId) throws NoSuchMethodException, InvocationTargetException {
        this.storage.deleteById(itemId);
    }

    public void removeItemsFor(String vtmName) throws NoSuchMethodException, InvocationTargetException {
        this.storage.deleteByVtmKey(vtmName);
    }

    public Single loadCachedNewsAsync(String vtmName) {
        return Single.fromCallable(() ->
                this.loadCachedNews(vtmName)).map(newsItems ->
                this.updateFlags(newsItems));
    }

    public List getCachedNews(String vtmName) throws NoSuchMethodException, InvocationTargetException {
        return this.storage.getNewsList(vtmName);
    }

    public Long getLastItemId() {
        return this.lastItemId;
    }

    public String getLastCursor() {
        return this.lastCursor;
    }

    public BehaviorSubject getChanges() {
        return this.storage.getUnreadCountRelay();
    }

    // Stores new items and replaces stored ones whose version is older than the fetched one.
    public final List mergeItems(List existingItems, List newItems, String vtmName) throws NoSuchMethodException, InvocationTargetException {
        // A null or empty fetched list leaves storage untouched and just returns the stored list.
        if (newItems != null && !newItems.isEmpty()) {
            Iterator iterator = newItems.iterator();
            while (iterator.hasNext()) {
                NewsItem newsItem = (NewsItem) iterator.next();
                // Items without an id are looked up as -1.
                long itemId = newsItem.getItemId() != null ? newsItem.getItemId().longValue() : -1L;
                NewsItem existingItem = this.loader.findItemById(existingItems, itemId);
                if (existingItem != null) {
                    // Only a strictly newer version replaces the stored copy. An equal version, or
                    // a missing version on either side, keeps what is stored.
                    if (existingItem.getVersion() != null && newsItem.getVersion() != null && existingItem.getVersion().intValue() < newsItem.getVersion().intValue()) {
                        long deletingId = newsItem.getItemId() != null ? newsItem.getItemId().longValue() : 0L;
                        // The stored row is removed by id before the newer item is saved.
                        this.storage.deleteById((int) deletingId);
                        this.storage.saveItem(newsItem);
                    }
                    continue;
                }
                this.storage.saveItem(newsItem);
            }
        }
        return this.storage.getNewsList(vtmName);
    }

    /**
     * Stores the value as the unread count for the selected city, clamped at zero, so -3 is stored
     * as 0. Nothing is stored when no city is selected.
     */
    public void saveLastItemId(long unreadCount) {
        String vtmName = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmName != null && !vtmName.isEmpty()) {
            UnreadNewsCounter.setUnreadCount(Math.max(unreadCount, 0L), vtmName);
        }
    }

    // Returns null when the response has no usable "data.version" or the version is -100.
    public final List parseNewsResponse(JsonObject response) {
        String vtmName = VtmCityManager.getInstance().getSelectedVtmKey();
        JsonElement element = response.get("data");
        // Every level must be a JSON object, so a missing, null or non-object "data" yields null.
        if (element != null && element.isJsonObject() && !element.isJsonNull()) {
            JsonObject data = element.getAsJsonObject();
            if (data != null && data.isJsonObject() && !data.isJsonNull()) {
                JsonElement versionElement = data.get("version");
                if (versionElement != null && versionElement.isJsonPrimitive() && !versionElement.isJsonNull()) {
                    // A non-numeric primitive makes getAsInt throw rather than return null.
                    int version = versionElement.getAsInt();
                    if (version != -100) {
                        // The parser receives the whole response, not only "data", keyed by the
                        // currently selected city.
                        List newsList = this.parser.parseNewsList(response, vtmName);
                        Iterator iterator;
                        // Flags are only raised here, never cleared, and hasItems is false for a
                        // null list.
                        if (newsList != null) {
                            iterator = newsList.iterator();
                            while (iterator.hasNext()) {
                                NewsItem newsItem = (NewsItem) iterator.next();
                                if (newsItem.isAction()) {
                                    this.hasActionItems = true;
                                    continue;
                                }
                                this.hasNonActionItems = true;
                            }
                        }
                        this.hasItems = newsList != null && !newsList.isEmpty();
                        return newsList;
                    }
                }
            }
        }
        return null;
    }

    public void setCursor(Long cursorLong, String cursorString) {
        this.lastItemId = cursorLong;
        this.lastCursor = cursorString;
    }

    /**
     * Returns the stored unread count for the key.
     */
    public long loadLastId(String vtmName) {
        return UnreadNewsCounter.getUnreadCount(vtmName);
    }

    /** True when the selected city has unread news. */
    public boolean hasUnreadNews() {
        String vtmName = VtmCityManager.getInstance().getSelectedVtmKey();
        return vtmName != null && !vtmName.isEmpty() && loadLastId(vtmName) > 0;
    }

    public boolean hasActionItems() {
        return this.hasActionItems;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean hasItems() {
        return this.hasItems;
    }

    public boolean hasNonActionItems() {
        return this.hasNonActionItems;
    }

    public void setLoaded(boolean isLoaded) {
        this.loaded = isLoaded;
    }
}
