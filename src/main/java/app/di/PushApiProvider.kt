/*
 * Returns the PushApiService supplied at construction, the same instance on every call.
 */
package app.di

import com.zenrenix.obsavan.api.push.PushApiService

class PushApiProvider(@JvmField val service: PushApiService) {
    fun providePushApiService() : PushApiService = service
}
