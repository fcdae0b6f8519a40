/*
 * Holds a carrier's chat links and contact details, filled by Gson from the JSON keys named in
 * each SerializedName annotation. The eight chat links carry Expose, while phone, mail and site do
 * not and have setters instead. isEmpty looks only at the chat links, so the contact details do
 * not count toward emptiness.
 */
package com.zenrenix.obsavan.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Keep stops the shrinker from removing or renaming the class and its fields, which Gson reads by
 * reflection.
 */
@Keep
public class ChatsLinks {

    @Expose
    @SerializedName("viber")
    private String viberChat;

    @Expose
    @SerializedName("whats_app")
    private String whatsAppChat;

    @Expose
    @SerializedName("telegram")
    private String telegramChat;

    @Expose
    @SerializedName("vk")
    private String vkChat;

    @Expose
    @SerializedName("instagram")
    private String instagramChat;

    @Expose
    @SerializedName("facebook")
    private String facebookChat;

    @Expose
    @SerializedName("ok")
    private String okChat;

    @Expose
    @SerializedName("max")
    private String max;

    /**
     * Without Expose, a Gson built to require that annotation leaves this field, mail and site
     * null, so they are filled through the setters.
     */
    private String phone;

    private String mail;

    private String site;

    public String getViberChat() {
        return viberChat;
    }

    public String getWhatsAppChat() {
        return whatsAppChat;
    }

    public String getTelegramChat() {
        return telegramChat;
    }

    public String getVkChat() {
        return vkChat;
    }

    public String getInstagramChat() {
        return instagramChat;
    }

    public String getFacebookChat() {
        return facebookChat;
    }

    public String getMax() {return max;}

    public String getOkChat() {return okChat;}

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public String getSite() {
        return site;
    }

    /**
     * True when each of the eight chat links is null or zero-length; a whitespace-only link counts
     * as present. An object with only phone set still reports empty.
     */
    public boolean isEmpty() {
        return (viberChat == null || viberChat.isEmpty())
                && (whatsAppChat == null || whatsAppChat.isEmpty())
                && (telegramChat == null || telegramChat.isEmpty())
                && (vkChat == null || vkChat.isEmpty())
                && (instagramChat == null || instagramChat.isEmpty())
                && (facebookChat == null || facebookChat.isEmpty())
                && (max == null || max.isEmpty())
                && (okChat == null || okChat.isEmpty());
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
