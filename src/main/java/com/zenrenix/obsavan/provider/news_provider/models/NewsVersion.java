/*
 * Maps a Gson payload of an overall version and a list of news entries, each entry with its own id
 * and version. From these it derives the highest entry version and one below the lowest. Both
 * derivations sort the shared list in place, so the order seen through getNews changes after each
 * call.
 */
package com.zenrenix.obsavan.provider.news_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class NewsVersion {
    @SerializedName("version")
    private int version;
    @SerializedName("news")
    private List<News> news;

    public static NewsVersion getCurrent(final int version, final List<News> news) {
        final NewsVersion newsVersion = new NewsVersion();
        newsVersion.version = version;
        newsVersion.news = news;
        return newsVersion;
    }

    /**
     * Sorts descending and takes the first entry, so versions 3, 7 and 5 give 7. A null or empty
     * list, or a top version of zero or less, falls back to the outer version.
     */
    public int getMaxVersion() {
        if (news == null || news.isEmpty()) {
            return version;
        }

        Collections.sort(news, getMaxVersionComparator());

        final News maxVersionNews = news.get(0);

        if (maxVersionNews != null && News.versionOf(maxVersionNews) > 0) {
            return News.versionOf(maxVersionNews);
        }

        return version;
    }

    public int getMinVersion() {
        if (news == null || news.isEmpty()) {
            return version;
        }

        Collections.sort(news, getMinVersionComparator());

        final News minVersionNews = news.get(0);

        if (minVersionNews != null && News.versionOf(minVersionNews) > 0) {
            // Returns one below the smallest positive entry version, so 3, 7 and 5 give 2.
            return News.versionOf(minVersionNews) - 1;
        }

        return version;
    }

    public List<News> getNews() {
        return news;
    }

    public int getVersion() {
        return version;
    }

    private static Comparator<News> getMaxVersionComparator() {
        return (news1, news2) -> Integer.compare(News.versionOf(news2), News.versionOf(news1));
    }

    public static Comparator<News> getMinVersionComparator() {
        return (news1, news2) -> Integer.compare(News.versionOf(news1), News.versionOf(news2));
    }

    @Keep
    public static class News {
        @SerializedName("id")
        private int id;
        @SerializedName("version")
        private int version;

        public int getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }

        public static int versionOf(News news) {
            return news.version;
        }
    }
}
