package com.zenrenix.obsavan.provider.cached_parameters_repository.model;

/**
 * Server data that is also kept in the file cache. The timestamp is the server's version of the
 * data; the cache type says where the copy came from and whether it was checked against that
 * version.
 */
public abstract class CacheableData {

    public enum CacheDataType {
        /** Just loaded from the server. */
        NETWORK_VALID,
        /** Read from the file cache, its version not yet compared with the server's. */
        CACHE_UNCHECKED,
        /** Read from the file cache and found to match the server's version. */
        CACHE_CHECKED
    }

    private long timestamp;
    private transient CacheDataType cacheType = CacheDataType.NETWORK_VALID;

    public CacheableData() {
    }

    public CacheableData(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Data can be used when it exists and is not an unchecked cache copy.
     */
    public static boolean isCachedDataValid(CacheableData data) {
        return data != null && data.cacheType != null && data.cacheType != CacheDataType.CACHE_UNCHECKED;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CacheDataType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheDataType cacheType) {
        this.cacheType = cacheType;
    }
}
