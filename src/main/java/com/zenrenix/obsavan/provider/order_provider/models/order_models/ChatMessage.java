/*
 * Holds one chat message, filled either by Gson from the exposed fields (id, sender and receiver
 * types, text, time, sender name, the server's "state" string and the deleted flag) or by the
 * constructors. The typed status is the only field without Gson annotations and is set only by the
 * full constructor or setStatus. Identity rests on id alone: equals and hashCode ignore every
 * other field, so two messages that both still hold NO_ID count as equal. Text is trimmed on each
 * read, and unread state is derived from status.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.utils.DebugLog;

@Keep
public class ChatMessage {

    /**
     * Default id for a message built from text alone, kept until setId or deserialization supplies
     * another; because equals compares ids only, every message still holding it equals every other
     * such message.
     */
    public static final long NO_ID = 0;

    /**
     * Regex source (braces and brackets escaped) matching text wrapped as ###{"coords":[...]}###;
     * group 1 captures the bracket contents, limited to digits, commas, dots, whitespace and minus
     * signs, e.g. "55.7, 37.6".
     */
    public static final String LOCATION_MSG_DETECT = "###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###";

    @Expose
    @SerializedName("id")
    private long id = NO_ID;

    @Expose
    @SerializedName("sender_type")
    private SenderType senderType;

    @Expose
    @SerializedName("receiver_type")
    private SenderType receiverType;

    @Expose
    @SerializedName("text")
    @NonNull
    private String text;

    @Expose
    @SerializedName("time")
    private String time;

    /**
     * Typed delivery state, kept apart from the raw server string in originalStatus.
     */
    private ChatMessage.Status status;

    @Expose
    @SerializedName("sender_name")
    private String senderName;

    @Expose
    @SerializedName("state")
    private String originalStatus;

    @Expose
    @SerializedName("deleted")
    private boolean deleted;

    /**
     * Leaves id at NO_ID and the other fields null or false, so getStatus returns null and
     * isUnread returns false until a status is set.
     */
    public ChatMessage(@NonNull String text) {
        this.text = text;
    }

    public ChatMessage(long id, SenderType senderType, SenderType receiverType, @NonNull String text, String time, ChatMessage.Status status, String senderName) {
        this.id = id;
        this.senderType = senderType;
        this.receiverType = receiverType;
        this.text = text;
        this.time = time;
        this.status = status;
        this.senderName = senderName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ChatMessage that = (ChatMessage) obj;

        // Only the id decides equality, so copies of the same message with different text or
        // status are still equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves, e.g. id 5 gives 5;
        // this matches equals, which also uses only id.
        return (int) (id ^ (id >>> 32));
    }

    public long getId() {
        return id;
    }

    public String getOriginalStatus() {
        return originalStatus;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    public String getSenderName() {
        return senderName;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public ChatMessage.Status getStatus() {
        return status;
    }

    @NonNull
    public String getText() {
        // Trims on every read, while toString prints the stored untrimmed text.
        return text.trim();
    }

    public String getTime() {
        return time;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isUnread() {
        // A null status counts as read; SENDING, DELIVERED and ERROR all count as unread.
        return status != null && status != Status.READ;
    }

    public void setId(long id) {
        DebugLog.log("ChatMessage.setId() " + this.id + " -> " + id);
        this.id = id;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", senderType=" + senderType +
                ", receiverType=" + receiverType +
                ", text='" + text + '\'' +
                ", time='" + time + '\'' +
                ", status=" + status +
                ", senderName=" + senderName +
                ", deleted=" + deleted +
                '}';
    }

    @Keep
    public enum Status {
        DELIVERED,
        READ,
        SENDING,
        ERROR
    }

    @Keep
    public enum SenderType {
        /**
         * These names map the lowercase wire values such as "driver" to the constants in both
         * directions.
         */
        @SerializedName("client")
        CLIENT,
        @SerializedName("driver")
        DRIVER,
        @SerializedName("operator")
        OPERATOR,
        @SerializedName("system")
        SYSTEM,
        @SerializedName("robot")
        ROBOT
    }

}
