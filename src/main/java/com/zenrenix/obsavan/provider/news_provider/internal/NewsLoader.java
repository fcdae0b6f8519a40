package com.zenrenix.obsavan.provider.news_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem;
import com.zenrenix.obsavan.provider.news_provider.models.NewsVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;
import config.AuthManager;
import retrofit2.Response;

/**
 * Fetches the client's news: first their ids and versions (getNewsVersion), then those news
 * (getNews). The reply is getNews' one, its data carrying the news set's version.
 */
public class NewsLoader {

    public JsonObject fetchNews(String vtmName) throws IOException {
        String phone = AuthManager.getInstance().getStoredPhone();
        JsonObject versions = dataReply(ObsavanApiClient.getInstance().getNewsVersion(phone));
        NewsVersion newsVersion = new Gson().fromJson(versions.get("data"), NewsVersion.class);
        List<String> ids = new ArrayList<>();
        if (newsVersion != null && newsVersion.getNews() != null) {
            for (NewsVersion.News news : newsVersion.getNews()) {
                ids.add(String.valueOf(news.getId()));
            }
        }
        JsonObject reply = dataReply(ObsavanApiClient.getInstance().getNews(String.join(",", ids), phone));
        JsonObject data = reply.get("data").getAsJsonObject();
        if (!data.has("version") && newsVersion != null) {
            data.addProperty("version", newsVersion.getMaxVersion());
        }
        return reply;
    }

    /** The item of the list with that id, or null. */
    public NewsItem findItemById(List existingItems, long itemId) {
        if (existingItems != null) {
            for (Object item : existingItems) {
                NewsItem newsItem = (NewsItem) item;
                if (newsItem != null && newsItem.getItemId() != null && newsItem.getItemId() == itemId) {
                    return newsItem;
                }
            }
        }
        return null;
    }

    /** A reply with code 0 and a data object; 187 is a blocked account, anything else an error. */
    private static JsonObject dataReply(Response response) throws IOException {
        if (response == null || !(response.body() instanceof JsonObject)) {
            throw new IOException("request error");
        }
        JsonObject body = (JsonObject) response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code == 187) {
            throw new AuthCooldownHelper.AccountBlockedException();
        }
        if (code != 0 || !body.has("data") || !body.get("data").isJsonObject()) {
            throw new IOException(String.valueOf(code));
        }
        return body;
    }
}
