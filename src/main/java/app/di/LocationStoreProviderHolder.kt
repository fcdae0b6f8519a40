/*
 * Returns the LocationStore passed to the constructor, the same instance on every call.
 */
package app.di

import app.location.LocationStore

class LocationStoreProviderHolder(@JvmField val provider: LocationStore) {
    fun provideLocationStore() : LocationStore = provider
}
