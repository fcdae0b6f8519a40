/*
 * Returns the TaxiCompanyRepository passed to the constructor, the same instance on every call.
 */
package app.di

import company.cache.TaxiCompanyRepository

class TaxiCompanyRepositoryProviderHolder(@JvmField val provider: TaxiCompanyRepository) {
    fun provideTaxiCompanyRepository() : TaxiCompanyRepository = provider
}
