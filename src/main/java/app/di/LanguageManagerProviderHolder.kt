/*
 * Returns the LanguageManager given at construction, the same instance on every call.
 */
package app.di

import language.LanguageManager

class LanguageManagerProviderHolder(@JvmField val provider: LanguageManager) {
    fun provideLanguageManager() : LanguageManager = provider
}
