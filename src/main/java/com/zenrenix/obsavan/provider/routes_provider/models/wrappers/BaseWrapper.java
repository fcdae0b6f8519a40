package com.zenrenix.obsavan.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

/**
 * Cached routes data with the version of the server's data set it was loaded under.
 */
@Keep
public class BaseWrapper {

    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
