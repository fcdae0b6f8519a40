package newsitems;

import java.util.Date;

/**
 * One row of the news list: a copy of a news item with the list's own state (expanded, read,
 * marked as the item the screen was opened for).
 */
public class ExpandableNewsItem {
    private final Long itemId;
    private final String header;
    private final String body;
    private final Date createTime;
    private final String vtmKey;
    private final boolean action;
    private final String pictureUrl;
    private boolean expanded;
    private final Date validDate;
    private final Integer version;
    private boolean wasRead;
    private boolean marked;

    public ExpandableNewsItem(Long itemId, String header, String body, Date createTime, String vtmKey,
                              boolean action, String pictureUrl, boolean expanded, Date validDate,
                              Integer version) {
        this.itemId = itemId;
        this.header = header;
        this.body = body;
        this.createTime = createTime;
        this.vtmKey = vtmKey;
        this.action = action;
        this.pictureUrl = pictureUrl;
        this.expanded = expanded;
        this.validDate = validDate;
        this.version = version;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isAction() {
        return action;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Date getValidDate() {
        return validDate;
    }

    public Integer getVersion() {
        return version;
    }

    public boolean isWasRead() {
        return wasRead;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
