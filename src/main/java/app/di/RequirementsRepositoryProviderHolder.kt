package app.di

import app.requirements2.RequirementsRepository

class RequirementsRepositoryProviderHolder(@JvmField val provider: RequirementsRepository) {
    /**
     * Returns the one RequirementsRepository passed in; the field is read-only.
     */
    fun provideRequirementsRepository() : RequirementsRepository = provider
}
