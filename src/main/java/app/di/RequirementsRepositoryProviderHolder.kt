/*
 * Returns the RequirementsRepository supplied at construction, the same instance on every call.
 */
package app.di

import requirements.RequirementsRepository

class RequirementsRepositoryProviderHolder(@JvmField val provider: RequirementsRepository) {
    fun provideRequirementsRepository() : RequirementsRepository = provider
}
