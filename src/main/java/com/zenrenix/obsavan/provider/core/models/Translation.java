package com.zenrenix.obsavan.provider.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * One language's text of a translated server value.
 */
public class Translation {

    @SerializedName("language_code")
    public String languageCode;

    @SerializedName("name")
    public String name;
}
