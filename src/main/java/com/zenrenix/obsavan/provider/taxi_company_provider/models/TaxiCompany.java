/*
 * Carries the taxi company's description and contact fields, filled by Gson from the JSON keys in
 * the annotations. The fields are read only through getters and have no setters. A key missing
 * from the reply leaves its field null.
 */
package com.zenrenix.obsavan.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The taxi company's own details (server key "getTaxiInfo" data), shown on the company screen.
 */
@Keep
public class TaxiCompany {

    @SerializedName("description")
    private String description;

    @SerializedName("email")
    private String email;

    /**
     * The icon location is kept as the server sends it; nothing here resolves it.
     */
    @SerializedName("icon_path")
    private String iconPath;

    @SerializedName("phone")
    private String phone;

    @SerializedName("url")
    private String url;

    @SerializedName("tariffs")
    private String tariffs;

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    public String getTariffs() {
        return tariffs;
    }
}
