/*
 * Gson-mapped answer option of a poll: code, text and enableComment come from the JSON keys
 * "code", "text" and "enable_comment". comment and selected carry no annotation, so they bind to
 * keys of the same names if present, but they are mainly set through setters while the user
 * answers. toString dumps every field for logging.
 */
package com.zenrenix.obsavan.provider.polls_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public class Variant {

    @SerializedName("code")
    private int code;

    @SerializedName("text")
    private String text;

    @SerializedName("enable_comment")
    private boolean enableComment;

    private String comment;

    private boolean selected;

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public boolean isEnableComment() {
        return enableComment;
    }

    public String getComment() {
        return comment;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @NonNull
    @Override
    public String toString() {
        return "Variant{" +
                "code=" + code +
                ", text='" + text + '\'' +
                ", enableComment=" + enableComment +
                ", comment='" + comment + '\'' +
                ", selected=" + selected +
                '}';
    }
}
