package com.zenrenix.obsavan.provider.application_provider.models;

/**
 * The server API version the app is built for ("major.minor"); features check it before using
 * requests that older servers lack.
 */
public class ApiVersion {

    private final int major;
    private final int minor;

    public ApiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * An unreadable version counts as older than every real one.
     */
    public static ApiVersion getUnknown() {
        return new ApiVersion(0, 0);
    }

    public boolean lessThen(ApiVersion other) {
        return major < other.major || (major == other.major && minor < other.minor);
    }
}
