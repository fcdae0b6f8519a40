/*
 * Each class takes one object at construction, exposes it to Java as a public field, and hands
 * back that same object from its provide method on every call.
 */
package app.di

import com.zenrenix.obsavan.api.payment.PaymentGateService
import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider

// Holders of the app-wide graph (app.di3.AppComponent) for the API services and two providers.

class ApplicationProviderHolder(@JvmField val provider: ApplicationProvider) {
    /**
     * ApplicationProviderFactory reads this on each get(), so that factory always yields this one
     * provider.
     */
    fun provideApplicationProvider(): ApplicationProvider = provider
}

class ObsavanApiServiceHolder(@JvmField val provider: ObsavanApiService) {
    fun provideObsavanApiService(): ObsavanApiService = provider
}

/**
 * Same shape as ObsavanApiServiceHolder: the service fixed at construction is returned unchanged.
 */
class ObsavanApiServiceProvider(@JvmField val provider: ObsavanApiService) {
    fun provideObsavanApiService(): ObsavanApiService = provider
}

class PaymentGateServiceHolder(@JvmField val provider: PaymentGateService) {
    fun providePaymentGateService(): PaymentGateService = provider
}

class SavedAddressesProviderHolder(@JvmField val provider: SavedAddressesProvider) {
    fun provideSavedAddressesProvider(): SavedAddressesProvider = provider
}

class TmGeoserviceApiServiceHolder(@JvmField val provider: TMGeoserviceApiService) {
    fun provideTMGeoserviceApiService(): TMGeoserviceApiService = provider
}
