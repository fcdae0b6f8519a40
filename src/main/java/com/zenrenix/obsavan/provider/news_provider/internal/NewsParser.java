/*
 * parseNewsList copies each object of data.news into a map of its primitive values as text, adds
 * vtm_key, and passes it to parseNewsItemFromMap, the same method a push's data map goes through.
 * Fields are read leniently: missing text becomes "", while missing or unparsable dates and a
 * missing or unparsable version become null. An id that does not parse drops the item.
 */
package com.zenrenix.obsavan.provider.news_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds news items from the server's "news" list (data.news) or from a push's data map. Times
 * are yyyyMMddHHmmss; an item without an id is skipped.
 */
public class NewsParser {

    public NewsItem parseNewsItemFromMap(Map itemData) {
        if (itemData == null) {
            return null;
        }
        // The id gates everything: "42" or " 42 " give 42, while a missing id or "x" make the
        // method return null.
        Long id = parseLong(itemData.get("id"));
        if (id == null) {
            return null;
        }
        // A version outside int range wraps when narrowed below, e.g. 4294967297 becomes 1.
        Long version = parseLong(itemData.get("version"));
        // is_action counts only for the exact text "true". picture_url is taken as it is, so it
        // stays null when missing, unlike header and body, which become "".
        return new NewsItem(id, string(itemData.get("header")), string(itemData.get("body")),
                parseDate(itemData.get("create_time")), string(itemData.get("vtm_key")),
                "true".equals(string(itemData.get("is_action"))), (String) itemData.get("picture_url"),
                parseDate(itemData.get("valid_date")), version != null ? Integer.valueOf(version.intValue()) : null);
    }

    public List parseNewsList(JsonObject response, String vtmName) {
        List<NewsItem> newsList = new ArrayList<>();
        JsonObject data = response.getAsJsonObject("data");
        JsonElement news = data != null ? data.get("news") : null;
        // Missing data, a missing news key or a non-array value all yield an empty list rather
        // than null.
        if (news == null || !news.isJsonArray()) {
            return newsList;
        }
        JsonArray items = news.getAsJsonArray();
        for (JsonElement element : items) {
            if (!element.isJsonObject()) {
                continue;
            }
            Map<String, String> itemData = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Nested objects, arrays and JSON nulls are left out. Numbers become text, so id
                // 42 arrives as "42", which parseLong reads back.
                if (entry.getValue().isJsonPrimitive()) {
                    itemData.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            // Put after the copy, so it overrides any vtm_key the server item carried.
            itemData.put("vtm_key", vtmName);
            NewsItem item = parseNewsItemFromMap(itemData);
            if (item != null) {
                newsList.add(item);
            }
        }
        return newsList;
    }

    private static String string(Object value) {
        return value != null ? value.toString() : "";
    }

    private static Long parseLong(Object value) {
        try {
            // Trims first, so " 17 " parses to 17, while "1.5" or "abc" give null.
            return value != null ? Long.valueOf(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date parseDate(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        try {
            // Read in the device's default time zone. Text that fails to parse from its start
            // gives null, while extra characters after a full match are ignored by
            // DateFormat.parse.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
