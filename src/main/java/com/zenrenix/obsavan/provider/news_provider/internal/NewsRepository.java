/*
 * Keeps the news of every VTM as one JSON array under a single preference key, so each change
 * loads the whole list, edits it in memory and writes all of it back. The synchronized methods
 * lock this instance, so one read-modify-write cycle cannot interleave with another on the same
 * repository. updateUnreadCount filters one VTM's items, stores their unread total through
 * UnreadNewsCounter and pushes the same list to the relay. markAsUnread runs a save plus that
 * update on the io scheduler and tracks it in disposables, which clearDisposables cancels.
 */
package com.zenrenix.obsavan.provider.news_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.preferences.AppPreferences;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import logging.ErrorLogger;

/**
 * The news of all VTMs, kept as one JSON list in the app preferences. The relay gets a VTM's list
 * each time its unread count is updated.
 */
public class NewsRepository {

    private static final String NEWS = "NewsItems";

    /**
     * Date fields are written and parsed with this pattern, so changing it would no longer match
     * items already stored.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyyMMddHHmmss").create();
    /**
     * A BehaviorSubject hands its latest list to each new subscriber straight away, not only later
     * emissions.
     */
    private final BehaviorSubject<List<NewsItem>> relay = BehaviorSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private synchronized List<NewsItem> loadAll() {
        // The TypeToken keeps the List<NewsItem> element type that generics erase, so Gson builds
        // NewsItem objects rather than maps.
        List<NewsItem> items = gson.fromJson(AppPreferences.getString(NEWS),
                new TypeToken<List<NewsItem>>() {}.getType());
        // With nothing stored, fromJson gives null, and a new mutable list lets save and delete
        // add or remove items without a null check.
        return items != null ? items : new ArrayList<>();
    }

    private synchronized void saveAll(List<NewsItem> items) {
        AppPreferences.putString(NEWS, gson.toJson(items));
    }

    public synchronized List<NewsItem> getNewsList(String vtmKey) {
        List<NewsItem> result = new ArrayList<>();
        for (NewsItem item : loadAll()) {
            // A null key matches nothing, so getNewsList(null) returns an empty list.
            if (vtmKey != null && vtmKey.equals(item.getVtmKey())) {
                result.add(item);
            }
        }
        return result;
    }

    /** Replaces the stored item with the same id and VTM key, if any. */
    public synchronized void saveItem(NewsItem newsItem) {
        List<NewsItem> items = loadAll();
        // Removing the match first makes a re-saved item replace its old copy, not duplicate it;
        // the new copy goes to the end of the list.
        removeSame(items, newsItem);
        items.add(newsItem);
        saveAll(items);
    }

    public synchronized void deleteItem(NewsItem newsItem) {
        List<NewsItem> items = loadAll();
        removeSame(items, newsItem);
        saveAll(items);
    }

    public synchronized void deleteById(int itemId) {
        List<NewsItem> items = loadAll();
        Iterator<NewsItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next().getItemId();
            // The Long is unboxed and compared with the int widened, so an item with id 5L matches
            // deleteById(5); items without an id are skipped.
            if (id != null && id == itemId) {
                iterator.remove();
            }
        }
        saveAll(items);
    }

    public synchronized void deleteByVtmKey(String vtmKey) {
        List<NewsItem> items = loadAll();
        Iterator<NewsItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            // With a null key nothing is removed, but the list is still written back.
            if (vtmKey != null && vtmKey.equals(iterator.next().getVtmKey())) {
                iterator.remove();
            }
        }
        saveAll(items);
    }

    public synchronized void deleteAll() {
        // Only the news list is dropped; the unread counts kept by UnreadNewsCounter stay as they
        // were.
        AppPreferences.remove(NEWS);
    }

    /** Stores the item as unread in the background, then updates its VTM's count. */
    public void markAsUnread(NewsItem newsItem) {
        // The flag is set on the caller's object at once, before the background save runs.
        newsItem.setItemWasRead(false);
        disposables.add(Completable.fromAction(() -> {
            saveItem(newsItem);
            updateUnreadCount(newsItem.getVtmKey());
        }).subscribeOn(Schedulers.io()).subscribe(() -> {
        }, ErrorLogger.getInstance()::logError));
    }

    public void clearDisposables() {
        // clear disposes pending tasks but keeps the container usable, so markAsUnread can still
        // add work afterwards.
        disposables.clear();
    }

    public void updateUnreadCount(String vtmKey) {
        List<NewsItem> items = getNewsList(vtmKey);
        long unread = 0;
        for (NewsItem item : items) {
            if (!item.isWasRead()) {
                unread++;
            }
        }
        UnreadNewsCounter.setUnreadCount(unread, vtmKey);
        relay.onNext(items);
    }

    public BehaviorSubject getUnreadCountRelay() {
        return relay;
    }

    private static void removeSame(List<NewsItem> items, NewsItem newsItem) {
        Iterator<NewsItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            NewsItem item = iterator.next();
            if (item.getItemId() != null && item.getItemId().equals(newsItem.getItemId())
                    && String.valueOf(item.getVtmKey()).equals(String.valueOf(newsItem.getVtmKey()))) {
                iterator.remove();
            }
        }
    }
}
