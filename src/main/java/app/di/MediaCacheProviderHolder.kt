/*
 * Returns the MediaCache supplied at construction, the same instance on every call.
 */
package app.di

import app.media.MediaCache

class MediaCacheProviderHolder(@JvmField val provider: MediaCache) {
    fun provideMediaCache() : MediaCache = provider
}
