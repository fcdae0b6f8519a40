/*
 * Assembles the dependency component that the rest of the app uses to fill its fields, such as
 * those of the adapters and PaymentApi. Each builder setter wraps, in a module or holder, either a
 * singleton taken from getInstance or a freshly created network service, and build runs once all
 * of them are set. The property is initialised at construction, so creating an Injector calls
 * every listed getInstance and builds every API service at once.
 */
package injection

import app.analytics.AnalyticsManager
import app.canceling.CancelingRepository
import app.di.AllaLinApiProvider
import app.di.ApplicationProviderHolder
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
import app.di.PushApiProvider
import app.di.PushMessageHandlerProviderHolder
import app.di.RequirementsRepositoryProviderHolder
import app.di.SavedAddressesProviderHolder
import app.di.TaxiCompanyRepositoryProviderHolder
import app.di.TmGeoserviceApiServiceHolder
import app.di.YandexApiProvider
import app.di3.AppComponent
import app.di3.AppMembersInjector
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
import appcontext.AppModule
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import company.cache.TaxiCompanyRepository
import config.AuthManager
import crew.gps.RoadEventsRepository
import crews.CrewListManager
import history.provider.OrdersHistoryManager
import interactor.Interactor
import jaldato.JaldaToRepository
import language.LanguageManager
import logging.ErrorLogger
import media.MediaContentProvider
import modules.AboutInteractorModule
import modules.AnalyticsManagerModule
import modules.CancelingRepositoryModule
import modules.ClientInfoManagerModule
import modules.CrewListManagerModule
import modules.CrewTypesManagerModule
import modules.GeocodingManagerModule
import modules.MediaContentProviderModule
import modules.NewAddressManagerModule
import modules.NewsManagerModule
import modules.OrderFacadeModule
import modules.OrderTimeManagerModule
import modules.PollStoreModule
import modules.PromoCodeControllerModule
import modules.RoadEventsRepositoryModule
import modules.RoutesStateModule
import modules.SpecialTransportRepositoryModule
import modules.VehicleSharingOrderManagerModule
import modules.VtmCityManagerModule
import network.ApiServiceFactory
import payment.PaymentGateProvider
import requirements.RequirementsRepository

/**
 * The app-wide object graph, built once in ObsavanApplication.onCreate. Callers fill their
 * fields through component, e.g. `injector.component.injectAboutPresenter(this)`.
 */
class Injector(application: ObsavanApplication) {
    /**
     * Exposed as a plain Java field, so Java callers write injector.component, and typed as
     * AppMembersInjector, the type through which callers see the component. ApiServiceFactory is
     * instantiated twice, once for the plain service and once for the one that serializes nulls,
     * so the two services are separate objects. The package-qualified calls near the end name
     * classes that share a simple name with imported holders, such as PushApiProvider and
     * YandexApiProvider.
     */
    @JvmField
    val component: AppMembersInjector = AppComponent.newBuilder()
        .setAppModule(AppModule(application))
        .setVtmCityManagerModule(VtmCityManagerModule(VtmCityManager.getInstance()))
        .setTaxiCompanyRepositoryProviderHolder(TaxiCompanyRepositoryProviderHolder(TaxiCompanyRepository.getInstance()))
        .setLanguageManagerProviderHolder(LanguageManagerProviderHolder(LanguageManager.getInstance()))
        .setErrorLoggerProviderHolder(ErrorLoggerProviderHolder(ErrorLogger.getInstance()))
        .setAuthManagerProviderHolder(AuthManagerProviderHolder(AuthManager.getInstance()))
        .setClientInfoManagerModule(ClientInfoManagerModule(ClientInfoManager.getInstance()))
        .setPushMessageHandlerProviderHolder(PushMessageHandlerProviderHolder(PushMessageHandler.getInstance()))
        .setMediaCacheProviderHolder(MediaCacheProviderHolder(MediaCache.getInstance()))
        .setAnalyticsManagerModule(AnalyticsManagerModule(AnalyticsManager.getInstance()))
        .setNewsManagerModule(NewsManagerModule(NewsManager.getInstance()))
        .setLocationStoreProviderHolder(LocationStoreProviderHolder(LocationStore.getInstance()))
        .setPromoCodeControllerModule(PromoCodeControllerModule(PromoCodeController.getInstance()))
        .setApplicationProviderHolder(ApplicationProviderHolder(ApplicationProvider.getInstance()))
        .setPaymentManagerProviderHolder(PaymentManagerProviderHolder(PaymentManager.getInstance()))
        .setOrderFacadeModule(OrderFacadeModule(OrderFacade.getInstance()))
        // updateClientInfo and updateOrder go through the second service, which sends nulls
        // so that fields can be cleared.
        .setObsavanApiServiceProvider(ObsavanApiServiceProvider(ApiServiceFactory().createService()))
        .setObsavanApiServiceHolder(ObsavanApiServiceHolder(ApiServiceFactory().createServiceSerializingNulls()))
        .setMediaContentProviderModule(MediaContentProviderModule(MediaContentProvider.getInstance()))
        .setSpecialTransportRepositoryModule(SpecialTransportRepositoryModule(JaldaToRepository.getInstance()))
        .setCrewTypesManagerModule(CrewTypesManagerModule(DraraRexManager.getInstance()))
        .setOrderTimeManagerModule(OrderTimeManagerModule(OrderTimeManager.getInstance()))
        .setRequirementsRepositoryProviderHolder(RequirementsRepositoryProviderHolder(RequirementsRepository.getInstance()))
        .setSavedAddressesProviderHolder(SavedAddressesProviderHolder(SavedAddressesProvider.getInstance()))
        .setGeocodingManagerModule(GeocodingManagerModule(GeocodingManager.getInstance()))
        .setTmGeoserviceApiServiceHolder(TmGeoserviceApiServiceHolder(TMGeoserviceApiService.create()))
        .setPaymentGateServiceHolder(PaymentGateServiceHolder(PaymentGateProvider().createPaymentGateService()))
        .setPushApiProvider(PushApiProvider(app.push.PushApiProvider().createService()))
        .setYandexApiProvider(YandexApiProvider(geocode.YandexApiProvider().createApiService()))
        .setAllaLinApiProvider(AllaLinApiProvider(obsavan.allalin.AllaLinApiProvider().apiService))
        .setOrdersHistoryManagerProviderHolder(OrdersHistoryManagerProviderHolder(OrdersHistoryManager.getInstance()))
        .setCrewListManagerModule(CrewListManagerModule(CrewListManager.getInstance()))
        .setAboutInteractorModule(AboutInteractorModule(Interactor.getInstance()))
        .setRoutesStateModule(RoutesStateModule(RoutesState.getInstance()))
        .setPollStoreModule(PollStoreModule(PollStore.getInstance()))
        .setNewAddressManagerModule(NewAddressManagerModule(NewAddressManager.getInstance()))
        .setRoadEventsRepositoryModule(RoadEventsRepositoryModule(RoadEventsRepository.getInstance()))
        .setCancelingRepositoryModule(CancelingRepositoryModule(CancelingRepository.getInstance()))
        .setVehicleSharingOrderManagerModule(VehicleSharingOrderManagerModule(DralaRixOrderManager.getInstance()))
        .build()
}
