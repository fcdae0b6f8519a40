/*
 * Wraps any object so that Gson writes it under a single "data" key.
 */
package com.zenrenix.obsavan.provider.core.models;

import com.google.gson.annotations.SerializedName;

public class DataWrapper {

    @SerializedName("data")
    private Object data;

    public DataWrapper(Object data) {
        this.data = data;
    }
}
