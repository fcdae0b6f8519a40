package modules

import app.analytics.AnalyticsManager
import app.canceling.CancelingRepository
import app.di.AuthManagerProviderHolder
import app.di.ErrorLoggerProviderHolder
import app.di.LanguageManagerProviderHolder
import app.di.LocationStoreProviderHolder
import app.di.MediaCacheProviderHolder
import app.di.ObsavanApiServiceHolder
import app.di.ObsavanApiServiceProvider
import app.di.OrdersHistoryManagerProviderHolder
import app.di.PaymentGateServiceHolder
import app.di.PaymentManagerProviderHolder
import app.di.PushMessageHandlerProviderHolder
import app.di.RequirementsRepositoryProviderHolder
import app.di.SavedAddressesProviderHolder
import app.di.TaxiCompanyRepositoryProviderHolder
import app.drararex.DraraRexManager
import app.geocoding.GeocodingManager
import app.location.LocationStore
import app.media.MediaCache
import app.newaddresses.NewAddressManager
import app.news.NewsManager
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import app.polls.PollStore
import app.promotion.PromoCodeController
import app.push2.PushMessageHandler
import app.routes.RoutesState
import app.sharing.DralaRixOrderManager
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.api.payment.PaymentGateService
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import company.cache.TaxiCompanyRepository
import config.AuthManager
import crew.gps.RoadEventsRepository
import crews.CrewListManager
import dagger.internal.Factory
import history.provider.OrdersHistoryManager
import interactor.Interactor
import jaldato.JaldaToRepository
import language.LanguageManager
import logging.ErrorLogger
import media.MediaContentProvider
import requirements.RequirementsRepository

// Factories that app.di3.AppComponent wraps in DoubleCheck: each reads its module on get().

object AboutInteractorFactory {
    @JvmStatic
    fun create(module: AboutInteractorModule): Factory<Interactor> = Factory { module.provideInteractor() }
}

object AnalyticsManagerFactory {
    @JvmStatic
    fun create(module: AnalyticsManagerModule): Factory<AnalyticsManager> = Factory { module.provideAnalyticsManager() }
}

object AuthManagerFactory {
    @JvmStatic
    fun create(module: AuthManagerProviderHolder): Factory<AuthManager> = Factory { module.provideAuthManager() }
}

object CancelingRepositoryFactory {
    @JvmStatic
    fun create(module: CancelingRepositoryModule): Factory<CancelingRepository> = Factory { module.provideCancelingRepository() }
}

object ClientInfoManagerFactory {
    @JvmStatic
    fun create(module: ClientInfoManagerModule): Factory<ClientInfoManager> = Factory { module.provideClientInfoManager() }
}

object CrewListManagerFactory {
    @JvmStatic
    fun create(module: CrewListManagerModule): Factory<CrewListManager> = Factory { module.provideCrewListManager() }
}

object CrewTypesManagerFactory {
    @JvmStatic
    fun create(module: CrewTypesManagerModule): Factory<DraraRexManager> = Factory { module.provideDraraRexManager() }
}

object ErrorLoggerFactory {
    @JvmStatic
    fun create(module: ErrorLoggerProviderHolder): Factory<ErrorLogger> = Factory { module.provideErrorLogger() }
}

object GeocodingManagerFactory {
    @JvmStatic
    fun create(module: GeocodingManagerModule): Factory<GeocodingManager> = Factory { module.provideGeocodingManager() }
}

object LanguageManagerFactory {
    @JvmStatic
    fun create(module: LanguageManagerProviderHolder): Factory<LanguageManager> = Factory { module.provideLanguageManager() }
}

object LocationStoreFactory {
    @JvmStatic
    fun create(module: LocationStoreProviderHolder): Factory<LocationStore> = Factory { module.provideLocationStore() }
}

object MediaCacheFactory {
    @JvmStatic
    fun create(module: MediaCacheProviderHolder): Factory<MediaCache> = Factory { module.provideMediaCache() }
}

object MediaContentProviderFactory {
    @JvmStatic
    fun create(module: MediaContentProviderModule): Factory<MediaContentProvider> = Factory { module.provideMediaContentProvider() }
}

object NewAddressManagerFactory {
    @JvmStatic
    fun create(module: NewAddressManagerModule): Factory<NewAddressManager> = Factory { module.provideNewAddressManager() }
}

object NewsManagerFactory {
    @JvmStatic
    fun create(module: NewsManagerModule): Factory<NewsManager> = Factory { module.provideNewsManager() }
}

object OrderFacadeFactory {
    @JvmStatic
    fun create(module: OrderFacadeModule): Factory<OrderFacade> = Factory { module.provideOrderFacade() }
}

object OrderTimeManagerFactory {
    @JvmStatic
    fun create(module: OrderTimeManagerModule): Factory<OrderTimeManager> = Factory { module.provideOrderTimeManager() }
}

object OrdersHistoryManagerFactory {
    @JvmStatic
    fun create(module: OrdersHistoryManagerProviderHolder): Factory<OrdersHistoryManager> = Factory { module.provideOrdersHistoryManager() }
}

object PaymentGateDependencyFactory {
    @JvmStatic
    fun create(module: PaymentGateServiceHolder): Factory<PaymentGateService> = Factory { module.providePaymentGateService() }
}

object PaymentManagerFactory {
    @JvmStatic
    fun create(module: PaymentManagerProviderHolder): Factory<PaymentManager> = Factory { module.providePaymentManager() }
}

object PollStoreFactory {
    @JvmStatic
    fun create(module: PollStoreModule): Factory<PollStore> = Factory { module.providePollStore() }
}

object PromoCodeControllerFactory {
    @JvmStatic
    fun create(module: PromoCodeControllerModule): Factory<PromoCodeController> = Factory { module.providePromoCodeController() }
}

object PushMessageHandlerFactory {
    @JvmStatic
    fun create(module: PushMessageHandlerProviderHolder): Factory<PushMessageHandler> = Factory { module.providePushMessageHandler() }
}

object RequirementsRepositoryFactory {
    @JvmStatic
    fun create(module: RequirementsRepositoryProviderHolder): Factory<RequirementsRepository> = Factory { module.provideRequirementsRepository() }
}

object RoadEventsRepositoryFactory {
    @JvmStatic
    fun create(module: RoadEventsRepositoryModule): Factory<RoadEventsRepository> = Factory { module.provideRoadEventsRepository() }
}

object RoutesStateFactory {
    @JvmStatic
    fun create(module: RoutesStateModule): Factory<RoutesState> = Factory { module.provideRoutesState() }
}

object SavedAddressesDependencyFactory {
    @JvmStatic
    fun create(module: SavedAddressesProviderHolder): Factory<SavedAddressesProvider> = Factory { module.provideSavedAddressesProvider() }
}

object SecondaryTaxophoneApiFactory {
    @JvmStatic
    fun create(module: ObsavanApiServiceHolder): Factory<ObsavanApiService> = Factory { module.provideObsavanApiService() }
}

object SpecialTransportRepositoryFactory {
    @JvmStatic
    fun create(module: SpecialTransportRepositoryModule): Factory<JaldaToRepository> = Factory { module.provideJaldaToRepository() }
}

object TaxiCompanyRepositoryFactory {
    @JvmStatic
    fun create(module: TaxiCompanyRepositoryProviderHolder): Factory<TaxiCompanyRepository> = Factory { module.provideTaxiCompanyRepository() }
}

object TaxophoneApiFactory {
    @JvmStatic
    fun create(module: ObsavanApiServiceProvider): Factory<ObsavanApiService> = Factory { module.provideObsavanApiService() }
}

object VehicleSharingOrderManagerFactory {
    @JvmStatic
    fun create(module: VehicleSharingOrderManagerModule): Factory<DralaRixOrderManager> = Factory { module.provideDralaRixOrderManager() }
}

object VtmCityManagerFactory {
    @JvmStatic
    fun create(module: VtmCityManagerModule): Factory<VtmCityManager> = Factory { module.provideVtmCityManager() }
}
