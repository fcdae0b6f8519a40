/*
 * Holds one news entry with its text, timestamps, read and action flags, picture URL and version,
 * and renders its creation date for display. An item is built by one of two field constructors, or
 * by the no-argument constructor plus setters. The read flag has two getter aliases and two setter
 * aliases over one field. getCreateTimeString needs an Android Context to fetch the localized word
 * for today.
 */
package com.zenrenix.obsavan.provider.news_provider.models;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
public class NewsItem {

    private Long itemId;
    private String header = "";
    private String body = "";
    public Date createTime;
    private boolean wasRead = false;
    private String vtmKey = "";
    private boolean isAction;
    private String pictureUrl;
    public Date validDate;
    private Integer id;
    private Integer version;

    public NewsItem() {
    }

    /**
     * Full constructor; the read flag always starts false here, and id is left null until setId is
     * called.
     */
    public NewsItem(Long itemId, String header, String body, Date createTime, String vtmKey, boolean isAction, String pictureUrl, Date validDate, Integer version) {
        this.itemId = itemId;
        this.header = header;
        this.body = body;
        this.createTime = createTime;
        this.wasRead = false;
        this.vtmKey = vtmKey;
        this.isAction = isAction;
        // An empty picture URL is stored as null, so getPictureUrl returns null for both absent
        // and empty input; setPictureUrl does no such mapping.
        this.pictureUrl = pictureUrl != null && pictureUrl.equals("") ? null : pictureUrl;
        this.validDate = validDate;
        this.version = version;
    }

    /**
     * Shorter constructor that takes the read flag; isAction stays false and pictureUrl,
     * validDate, id and version stay null.
     */
    public NewsItem(Long itemId, String header, String body, Date createTime, boolean wasRead, String vtmKey) {
        this.itemId = itemId;
        this.header = header;
        this.body = body;
        this.createTime = createTime;
        this.wasRead = wasRead;
        this.vtmKey = vtmKey;
    }

    public String getBody() {
        return body;
    }

    public Date getCreateTime() {
        return createTime;
    }


    /**
     * Formats the creation time as dd.MM.yy in the default locale and compares it as text with the
     * current time formatted the same way. On a match it returns the news_provider_date_today
     * string instead. An item created earlier the same day gives that string, while one from the
     * day before gives its own dd.MM.yy text.
     */
    public String getCreateTimeString(Context context) {
        DateFormat format2 = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        String stringDate = format2.format(getCreateTime());
        if (stringDate.equals(format2.format(new Date()))) {
            stringDate = context.getString(R.string.news_provider_date_today);
        }
        return stringDate;
    }

    public String getHeader() {
        return header;
    }

    public Integer getId() {
        return id;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Date getValidDate() {
        return validDate;
    }

    public Integer getVersion() {
        return version;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isAction() {
        return isAction;
    }

    public boolean isWasRead() {
        return wasRead;
    }

    /**
     * Reads the same field as isWasRead.
     */
    public boolean wasItemRead() {
        return wasRead;
    }

    public void setAction(boolean action) {
        isAction = action;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    /**
     * Writes the same field as setWasRead.
     */
    public void setItemWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setValidDate(Date validDate) {
        this.validDate = validDate;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewsItem newsItem = (NewsItem) o;
        // Returns true only when itemId, header, body, vtmKey and picture URL are equal and both
        // flags match. createTime, validDate, id and version are not compared, so items that
        // differ only in those count as equal.
        boolean needUpdate = true;
        boolean notEqualItemId = itemId == null || !itemId.equals(newsItem.getItemId());
        boolean notEqualHeader = header == null || !header.equals(newsItem.getHeader());
        boolean notEqualbody = body == null || !body.equals(newsItem.getBody());
        boolean wasReadNotEqual = this.wasRead != newsItem.wasRead;
        boolean vtmKeyNotEqual = vtmKey == null || !vtmKey.equals(newsItem.getVtmKey());
        boolean isActionNotEqual = this.isAction != newsItem.isAction;
        boolean pictureUrlNotEqual = pictureUrl == null || !pictureUrl.equals(newsItem.pictureUrl);

        if (notEqualItemId || notEqualHeader || notEqualbody || wasReadNotEqual || vtmKeyNotEqual || isActionNotEqual
                || pictureUrlNotEqual) {
            needUpdate = false;
        }
        return needUpdate;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the id, header, read flag and creation date; the date uses the same dd.MM.yy
        // pattern as getCreateTimeString.
        return "NewsItem{" +
                "itemId=" + itemId +
                ", header='" + header + '\'' +
                ", wasRead=" + wasRead +
                ", createTime=" + new SimpleDateFormat("dd.MM.yy").format(createTime) +
                '}';
    }
}
