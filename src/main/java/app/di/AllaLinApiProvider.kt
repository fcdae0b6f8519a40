/*
 * Returns the AllaLinApiService given at construction, the same instance on every call.
 */
package app.di

import com.zenrenix.obsavan.api.double_gis.AllaLinApiService

class AllaLinApiProvider(@JvmField val service: AllaLinApiService) {
    fun provideAllaLinApiService() : AllaLinApiService = service
}
