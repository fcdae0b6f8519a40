package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The common part of the main API's replies: the result code, 0 on success.
 */
@Keep
public class ResponseBase {

    @SerializedName("code")
    private int code = -1;

    public boolean isResultSuccess() {
        return code == 0;
    }
}
