/*
 * Returns the AuthManager passed to the constructor, the same instance on every call.
 */
package app.di

import config.AuthManager

class AuthManagerProviderHolder(@JvmField val provider: AuthManager) {
    fun provideAuthManager() : AuthManager = provider
}
